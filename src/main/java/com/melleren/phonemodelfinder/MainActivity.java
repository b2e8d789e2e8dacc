/*
 * Runs the two-step phone lookup and shows the saved lookups. Search normalises and checks the
 * number, picks the carrier's Operator subclass and fetches a captcha on a background thread. Send
 * then posts the typed answer on another thread. On an "OK" status it dates and saves the lookup,
 * reloads the history and opens ResultActivity. The static operator field is how ResultActivity
 * gets the lookup: Search, Send and a tap on a history row all set it before that screen starts.
 */
package com.melleren.phonemodelfinder;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Date;
import java.util.List;

/**
 * The launcher. It looks a number up in two steps, captcha then devices, and lists the saved
 * lookups. The operator being shown is kept in operator for ResultActivity.
 */
public class MainActivity extends ActionBarActivity
{
    /**
     * Stays unchanged when Search refuses a number locally, so after a refusal it still holds the
     * previous lookup (or null on a fresh launch).
     */
    public static Operator operator;

    RelativeLayout headerLayout;
    EditText numberEditText;
    Button searchButton;
    LinearLayout captchaLayout;
    ImageView captchaImageView;
    EditText captchaEditText;
    Button sendButton;
    Button clearButton;
    ListView historyListView;
    /**
     * Item clicks read this list by position. RefreshHistory refills this same object in place
     * instead of assigning a new list.
     */
    List<Operator> history;
    OperatorArrayAdaptor historyAdaptor;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs before ImageLoader.LoadPhone below reads the saved lookups.
        ImageLoader.Init(this);
        // Android requires window features to be requested before setContentView; asking
        // afterwards throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // Find Controls
        headerLayout = (RelativeLayout) this.findViewById(R.id.headerLayout);
        numberEditText = (EditText) this.findViewById(R.id.numberEditText);
        searchButton = (Button) this.findViewById(R.id.searchButton);
        captchaLayout = (LinearLayout) this.findViewById(R.id.captchaLayout);
        captchaImageView = (ImageView) this.findViewById(R.id.captchaImageView);
        captchaEditText = (EditText) this.findViewById(R.id.captchaEditText);
        sendButton = (Button) this.findViewById(R.id.sendButton);
        clearButton = (Button) this.findViewById(R.id.clearButton);
        historyListView = (ListView) this.findViewById(R.id.historyListView);
        // Set Adaptor
        history = ImageLoader.LoadPhone();
        historyAdaptor = new OperatorArrayAdaptor(this, history);
        historyListView.setAdapter(historyAdaptor);
        // Needs the adapter set on the line above, because the height is the sum of the rows that
        // adapter builds.
        SetListViewHeightBasedOnChildren(historyListView);
        // Add Listeners
        numberEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Recolours the header after every edit, so a partial number already shows a
                // carrier colour; the tests expect "0935" to give the MTN colour.
                headerLayout.setBackgroundColor(Operator.GetColor(s.toString()));
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Search(numberEditText.getText().toString());
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Send(captchaEditText.getText().toString());
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ImageLoader.ClearHistory();
                // Storage is cleared first, so the reload sees an empty history and the list
                // shrinks to zero height.
                RefreshHistory();
            }
        });
        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Reuses a saved lookup without any request; ResultActivity reads it from the
                // static field.
                operator = history.get(position);
                startActivity(new Intent(MainActivity.this, ResultActivity.class));
            }
        });
    }

    /**
     * Refuses a number of the wrong length or of no known carrier before any request is made.
     * Otherwise the captcha is fetched off the UI thread.
     */
    void Search(String text)
    {
        // Normalises the typed text, for example "0098 912 123 4567" becomes "9121234567", so the
        // checks below see one form.
        String number = Operator.MakeNumber(text);
        // A number of the wrong length, such as "0912 123 456", is refused here without touching
        // the network.
        if (!Operator.ValidateNumber(number))
        {
            Toast.makeText(this, "شماره وارد شده اشتباه است", Toast.LENGTH_LONG).show();
            return;
        }
        switch (Operator.GetType(number))
        {
            case MCI:
                operator = new MCI(number);
                break;
            case MTN:
                operator = new MTN(number);
                break;
            case Rightel:
                operator = new Rightel(number);
                break;
            // An unsupported prefix such as "0990" returns before operator is assigned.
            case Unknown:
                Toast.makeText(this, "اپراتور این شماره پشتیبانی نمی شود", Toast.LENGTH_LONG).show();
                return;
        }
        // Hides any captcha left from an earlier search, so an old image can't be answered for the
        // new number.
        captchaLayout.setVisibility(View.GONE);
        // The thread and its callback keep this exact lookup even if the static field is replaced
        // while the request runs.
        final Operator searched = operator;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // A network call, which Android forbids on the UI thread. It returns "OK" or the
                // message to show the user.
                final String status = searched.getCaptcha();
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (status.equals("OK"))
                        {
                            // Shows the bitmap that getCaptcha left on the operator; the answer
                            // typed under it goes to Send.
                            captchaImageView.setImageBitmap(searched.captchaBitmap);
                            captchaEditText.setText("");
                            captchaLayout.setVisibility(View.VISIBLE);
                        }
                        else
                            Toast.makeText(MainActivity.this, status, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    /**
     * Sends the captcha answer off the UI thread. A found list is saved to the history before the
     * result is shown.
     */
    void Send(final String captcha)
    {
        // Send relies on Search having set operator to the lookup whose captcha is on screen.
        final Operator searched = operator;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Another network request. Its status string follows the same "OK"-or-message rule
                // as getCaptcha.
                final String status = searched.getPhones(captcha);
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (status.equals("OK"))
                        {
                            // The history row shows this date, so it is set before saving.
                            searched.date = new Date();
                            // Saving the same number again replaces its earlier entry instead of
                            // adding a second one.
                            ImageLoader.SavePhone(searched);
                            RefreshHistory();
                            captchaLayout.setVisibility(View.GONE);
                            // Puts this lookup back into the static field, so ResultActivity shows
                            // it even if the field changed during the request.
                            operator = searched;
                            startActivity(new Intent(MainActivity.this, ResultActivity.class));
                        }
                        else
                            Toast.makeText(MainActivity.this, status, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    /**
     * Reloads from storage, notifies the adapter and re-measures, in that order, so the new height
     * counts the new rows.
     */
    void RefreshHistory()
    {
        history.clear();
        history.addAll(ImageLoader.LoadPhone());
        historyAdaptor.notifyDataSetChanged();
        SetListViewHeightBasedOnChildren(historyListView);
    }

    /**
     * A ListView inside a ScrollView shows only one row by itself, so its height is set to the sum
     * of its rows and dividers.
     */
    public static void SetListViewHeightBasedOnChildren(ListView listView)
    {
        ListAdapter listAdapter = listView.getAdapter();
        // With no adapter the view keeps its current height.
        if (listAdapter == null)
            return;
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++)
        {
            // Passing null as the recycled view makes the adapter build a fresh row. Measuring it
            // unspecified gives its natural height.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // For example, 3 rows of 60 px with 2 px dividers give 180 + 2 × 2 = 184. With no rows,
        // max(0, -1) keeps the height at 0.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1);
        // Setting the params again is what makes the ListView lay out at the new height.
        listView.setLayoutParams(params);
    }
}
