/*
 * Shows the search result held in MainActivity.operator: the number as the title, the header in
 * the operator's color, the count of phones found and the list of them. onCreate reads that static
 * field directly, so operator and its phoneList must be set before this screen starts. The back
 * image only finishes the activity.
 */
package com.melleren.phonemodelfinder;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class ResultActivity extends ActionBarActivity
{
    ImageView backImageView;
    ListView phoneListView;
    ScrollView mainScrollView;
    TextView phoneTitleTextView;
    TextView titleTextView;
    TextView countTextView;
    RelativeLayout headerLayout;
    RelativeLayout phoneLayout;
    RelativeLayout mainLayout;
    RelativeLayout advLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, since window features must be requested before content
        // is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_result);
        // Find Controls
        phoneListView = (ListView) this.findViewById(R.id.phoneListView);
        mainScrollView = (ScrollView) this.findViewById(R.id.mainScrollView);
        titleTextView = (TextView) this.findViewById(R.id.titleTextView);
        countTextView = (TextView) this.findViewById(R.id.countTextView);
        phoneLayout = (RelativeLayout) this.findViewById(R.id.phoneLayout);
        mainLayout = (RelativeLayout) this.findViewById(R.id.mainLayout);
        phoneTitleTextView = (TextView) this.findViewById(R.id.phoneTitleTextView);
        advLayout = (RelativeLayout) this.findViewById(R.id.advLayout);
        headerLayout = (RelativeLayout) this.findViewById(R.id.headerLayout);
        backImageView = (ImageView) this.findViewById(R.id.backImageView);
        Typeface farsiFont = Farsi.GetFarsiFont(this);
        titleTextView.setTypeface(farsiFont);
        phoneTitleTextView.setTypeface(farsiFont);
        countTextView.setTypeface(farsiFont);
        // Set Texts
        phoneTitleTextView.setText(Farsi.Convert("تعداد گوشی های ثبت شده "));
        // phoneList is assigned only by a successful, non-empty getPhones. If it is still null,
        // size() throws and the activity fails to start.
        countTextView.setText(Farsi.Convert(String.valueOf(MainActivity.operator.phoneList.size())));
        // Set Adaptor
        PhoneArrayAdaptor phoneArrayAdaptor = new PhoneArrayAdaptor(getBaseContext(), MainActivity.operator.phoneList);
        titleTextView.setText(Farsi.Convert("0" + MainActivity.operator.number));
        headerLayout.setBackgroundColor(MainActivity.operator.color);
        phoneListView.setAdapter(phoneArrayAdaptor);
        phoneArrayAdaptor.notifyDataSetChanged();
        // Runs after setAdapter so the helper sees the adapter's rows.
        MainActivity.SetListViewHeightBasedOnChildren(phoneListView);
        // Add Listeners
        backImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }



}
