/*
 * Drives full lookups through the UI against the shared RegistryServer, which the app reaches as
 * its HTTP proxy. Each test gets that server and a fresh MainActivity, and tearDown waits until no
 * app thread is still running. The tests cover a successful lookup per carrier, the carriers'
 * error texts after a search or a wrong captcha, an unreachable proxy, and picture caching on
 * disk.
 */
package com.melleren.phonemodelfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import registry.RegistryServer;

@RunWith(RobolectricTestRunner.class)
public class LookupTest
{
    /**
     * The same text appears when MainActivity refuses a number locally, and in
     * carrierMessagesShowAsReturned when the server rejects a number that passed the local check.
     */
    static final String WRONG_NUMBER = "شماره وارد شده اشتباه است";
    static final String NO_DATA = "دیتای این شماره فعال نمی باشد";
    static final String SERVER_ERROR = "خطا در ارتباط با سرور";

    RegistryServer registry;
    MainActivity main;

    @Before
    public void setUp() throws Exception
    {
        registry = Ui.registry();
        main = Ui.launch();
    }

    @After
    public void tearDown() throws Exception
    {
        // Keeps a lookup thread or image download from the previous test running into the next
        // one.
        Ui.awaitAppThreads();
    }

    /** Looks the number up from the captcha to the result screen and checks all its models show. */
    void lookUp(String number, Operator.Type type, int count, String lastModel) throws Exception
    {
        // Null means the captcha was shown, not an error message.
        assertNull(Ui.search(main, number));
        assertEquals(type, MainActivity.operator.type);
        assertSame(MainActivity.operator.captchaBitmap, ((BitmapDrawable) main.captchaImageView.getDrawable()).getBitmap());
        // Reads the right answer from the server's session, keyed by the session id the operator
        // holds.
        ResultActivity result = Ui.send(main, registry.captchaText(MainActivity.operator.jSessionId));
        ListView list = result.phoneListView;
        assertEquals(count, list.getAdapter().getCount());
        assertEquals(lastModel, ((Phone) list.getAdapter().getItem(count - 1)).getName());
        // Row pictures load in the background, so this polls until every visible row holds a
        // bitmap.
        Ui.await(() -> list.getChildCount() == count && java.util.stream.IntStream.range(0, count).allMatch(i ->
                ((ImageView) list.getChildAt(i).findViewById(R.id.phoneImageView)).getDrawable() instanceof BitmapDrawable));
        assertEquals(1, main.historyListView.getAdapter().getCount());
        // The saved number is the normalised form, not the text as typed.
        assertEquals(Operator.MakeNumber(number), ImageLoader.LoadPhone().get(0).number);
    }

    @Test
    public void mciLookup() throws Exception
    {
        // Each carrier test types its number differently (spaces, dashes, +98) to exercise
        // normalisation.
        lookUp("0912 123 4567", Operator.Type.MCI, 7, "Huawei P6");
    }

    @Test
    public void mtnLookup() throws Exception
    {
        lookUp("0935-123-4567", Operator.Type.MTN, 6, "LG Nexus 4");
    }

    @Test
    public void rightelLookup() throws Exception
    {
        lookUp("+98 920 123 4567", Operator.Type.Rightel, 8, "Lenovo A369");
    }

    @Test
    public void carrierMessagesShowAsReturned() throws Exception
    {
        // These numbers pass the local checks. The error comes back from the server as unknown,
        // and the app shows it as a wrong number.
        for (String number : new String[] {"09129999999", "09359999999", "09209999999"})
            assertEquals(WRONG_NUMBER, Ui.search(main, number));
        // These numbers have GPRS off on the server.
        assertEquals(NO_DATA, Ui.search(main, "09120000001"));
        assertEquals(NO_DATA, Ui.search(main, "09350000001"));
        // Rightel does not check for GPRS; the missing captcha ends as its connection error.
        assertEquals(SERVER_ERROR, Ui.search(main, "09200000001"));
        // A wrong captcha: MCI and MTN fail to read a count, Rightel reports no data.
        String[][] wrongCaptcha = {{"09121234567", SERVER_ERROR}, {"09351234567", SERVER_ERROR}, {"09201234567", NO_DATA}};
        for (String[] carrier : wrongCaptcha)
        {
            assertNull(Ui.search(main, carrier[0]));
            // The answer "0" never matches a five-digit captcha, so send returns null and the
            // toast carries the error.
            assertNull(Ui.send(main, "0"));
            assertEquals(carrier[1], ShadowToast.getTextOfLatestToast());
        }
        // This number has no models registered, so the lookup fails after a correct captcha.
        assertNull(Ui.search(main, "09350000002"));
        assertNull(Ui.send(main, registry.captchaText(MainActivity.operator.jSessionId)));
        assertEquals("برای این شماره گوشی ثبت نشده است", ShadowToast.getTextOfLatestToast());
        // None of the failed lookups above reached the history.
        assertEquals(0, main.historyListView.getAdapter().getCount());
    }

    @Test
    public void unreachableServer() throws Exception
    {
        String port = System.getProperty("http.proxyPort");
        // Opening and closing a socket leaves a free local port that nothing listens on, so every
        // connection through it is refused.
        try (ServerSocket closed = new ServerSocket(0))
        {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try
        {
            assertEquals(SERVER_ERROR, Ui.search(main, "09121234567"));
        }
        finally
        {
            // Restores the proxy port even if the assertion fails, so later tests still reach the
            // server.
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void pictureIsDownloadedOnceAndKeptInImgFolder() throws Exception
    {
        String url = "http://151.235.0.11/mcci-dms-scw/img/Nokia 1100.png";
        // The server is shared across tests, so the request count is compared with its value now
        // rather than with zero.
        int before = registry.pictureRequests("Nokia 1100");
        assertNotNull(ImageLoader.getBitmapFromURL("Nokia 1100", url));
        assertTrue(new File(ImageLoader.PATH + "img/Nokia 1100").isFile());
        assertNotNull(ImageLoader.getBitmapFromURL("Nokia 1100", url));
        // The second call is served from the saved file: the server saw only one request.
        assertEquals(before + 1, registry.pictureRequests("Nokia 1100"));

        // A name that climbs out of the img folder gives null, writes no file outside it and makes
        // no request.
        assertNull(ImageLoader.getBitmapFromURL("../Nokia 1100", url));
        assertFalse(new File(ImageLoader.PATH + "Nokia 1100").exists());
        assertEquals(before + 1, registry.pictureRequests("Nokia 1100"));

        // A reply that is not an image gives no picture.
        assertNull(ImageLoader.getBitmapFromURL("Page", "http://151.235.0.11/mcci-dms-scw/page"));
    }
}
