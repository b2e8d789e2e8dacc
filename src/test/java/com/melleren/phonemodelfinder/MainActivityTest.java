/*
 * Checks the screens and number rules without the captcha flow by saving lookups directly through
 * ImageLoader.SavePhone, as MainActivity does after a result. It covers the result screen, the
 * history rows with their Persian digits, dates and carrier icons, clearing the history, local
 * refusal of numbers, and the accepted number forms. Rows are opened by clicking them and building
 * ResultActivity from the intent MainActivity started.
 */
package com.melleren.phonemodelfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Month index 2 is March, since GregorianCalendar counts months from 0. That day is 1400/01/01
     * in the Persian calendar, as checked below.
     */
    static final Date NOWRUZ_1400 = new GregorianCalendar(2021, 2, 21, 12, 0).getTime();

    @After
    public void tearDown() throws Exception
    {
        Ui.awaitAppThreads();
    }

    /** Saves a lookup as MainActivity does after a result. */
    static void save(Operator operator, String... models)
    {
        // save can run before any activity exists, so ImageLoader is set up here first.
        ImageLoader.Init(RuntimeEnvironment.getApplication());
        operator.date = NOWRUZ_1400;
        operator.phoneList = new ArrayList<Phone>();
        for (String model : models)
            operator.phoneList.add(new Phone(model, "http://151.235.0.11/mcci-dms-scw/img/" + model + ".png"));
        ImageLoader.SavePhone(operator);
    }

    static ResultActivity open(MainActivity main, int row)
    {
        shadowOf(main.historyListView).performItemClick(row);
        // Builds ResultActivity from the intent the click produced, the way the app would start
        // it.
        return Robolectric.buildActivity(ResultActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void resultScreen() throws Exception
    {
        Ui.registry();
        // The number is stored without its leading 0; the title shows it with the 0 added and in
        // Persian digits.
        save(new MTN("9351234567"), "HTC One", "LG G2");
        ResultActivity result = open(Ui.launch(), 0);
        assertEquals(Operator.GetColor(Operator.Type.MTN), ((ColorDrawable) result.headerLayout.getBackground()).getColor());
        assertEquals("۰۹۳۵۱۲۳۴۵۶۷", result.titleTextView.getText().toString());
        assertEquals("۲", result.countTextView.getText().toString());
        assertEquals(2, result.phoneListView.getChildCount());
        for (int i = 0; i < 2; i++)
            assertEquals(new String[] {"HTC One", "LG G2"}[i],
                    ((TextView) result.phoneListView.getChildAt(i).findViewById(R.id.phoneTextView)).getText().toString());
        // The second row's picture arrives in the background, so the test polls for it.
        Ui.await(() -> ((ImageView) result.phoneListView.getChildAt(1).findViewById(R.id.phoneImageView)).getDrawable() instanceof BitmapDrawable);
        result.backImageView.performClick();
        assertTrue(result.isFinishing());
    }

    @Test
    public void historyListsSavedLookupsAndOpensThem() throws Exception
    {
        save(new MCI("9121234567"), "Nokia 1100", "HTC One");
        save(new Rightel("9201234567"), "LG G2");
        // The same number again replaces its entry.
        save(new MCI("9121234567"), "Sony Xperia Z");
        MainActivity main = Ui.launch();
        ListAdapter history = main.historyListView.getAdapter();
        assertEquals(2, history.getCount());
        for (int i = 0; i < 2; i++)
        {
            // The row order isn't assumed: each row is checked against the carrier its own
            // operator has.
            Operator operator = (Operator) history.getItem(i);
            View row = history.getView(i, null, main.historyListView);
            boolean mci = operator.type == Operator.Type.MCI;
            assertEquals(NOWRUZ_1400, operator.date);
            assertEquals(mci ? "۰۹۱۲۱۲۳۴۵۶۷" : "۰۹۲۰۱۲۳۴۵۶۷", ((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
            assertEquals("۱۴۰۰/۰۱/۰۱", ((TextView) row.findViewById(R.id.dateTextView)).getText().toString());
            // Only the row's own carrier icon is visible; the MTN icon is hidden in both rows.
            assertEquals(mci ? View.VISIBLE : View.GONE, row.findViewById(R.id.mciImageView).getVisibility());
            assertEquals(mci ? View.GONE : View.VISIBLE, row.findViewById(R.id.rightelImageView).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.mtnImageView).getVisibility());
            ResultActivity result = open(main, i);
            assertEquals(mci ? "Sony Xperia Z" : "LG G2", ((Phone) result.phoneListView.getAdapter().getItem(0)).getName());
            assertEquals("۱", result.countTextView.getText().toString());
        }
    }

    @Test
    public void clearHistory() throws Exception
    {
        save(new MCI("9121234567"), "Nokia 1100");
        MainActivity main = Ui.launch();
        assertEquals(1, main.historyListView.getAdapter().getCount());
        main.clearButton.performClick();
        assertEquals(0, main.historyListView.getAdapter().getCount());
        // Clearing empties the stored history as well as the list on screen.
        assertEquals(0, ImageLoader.LoadPhone().size());
    }

    @Test
    public void numbersRefusedBeforeAnyRequest() throws Exception
    {
        MainActivity main = Ui.launch();
        // Only nine digits after the 0, so the number is refused and operator stays null.
        assertEquals("شماره وارد شده اشتباه است", Ui.search(main, "0912 123 456"));
        assertNull(MainActivity.operator);
        assertEquals("اپراتور این شماره پشتیبانی نمی شود", Ui.search(main, "0990 123 4567"));
        assertNull(MainActivity.operator);
        main.numberEditText.setText("0935");
        // The header colour is set from a partial number, before any search.
        assertEquals(Operator.GetColor(Operator.Type.MTN), ((ColorDrawable) main.headerLayout.getBackground()).getColor());
    }

    @Test
    public void numberForms()
    {
        // International forms with a +98 or 0098 prefix, brackets, dashes, or 98 without a plus
        // all resolve to MCI.
        for (String number : new String[] {"+98 912-123-4567", "0098 912 123 4567", "(0912) 123 4567", "989121234567"})
            assertEquals(Operator.Type.MCI, Operator.GetType(number));
        assertEquals("9121234567", Operator.MakeNumber("0098 912 123 4567"));
        assertEquals(Operator.Type.Unknown, Operator.GetType("0990 123 4567"));
    }
}
