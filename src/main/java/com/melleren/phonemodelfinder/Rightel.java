/*
 * Looks up the devices tied to a phone number by driving a Wicket web page over HTTP and scraping
 * its HTML with Jsoup. getCaptcha opens a fresh client, reads a session id from the first page,
 * posts the number and decodes the returned captcha image into captchaBitmap. getPhones then posts
 * the user's captcha answer with the client and session id that getCaptcha left behind, collects
 * device titles and image URLs into phoneList, and fetches any further result pages. Both methods
 * return "OK" on success and a fixed message otherwise; every exception is caught and turned into
 * that message.
 */
package com.melleren.phonemodelfinder;

import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Rightel extends Operator {

    /**
     * The number is kept by Operator and later sent as the "number" form field of the lookup
     * request.
     */
    public Rightel(String number) {
        super(number);
    }

    @Override
    public String getCaptcha() {
        // The result stays "OK" unless the number is rejected or any step throws; on "OK" the
        // decoded image is in captchaBitmap.
        String result = "OK";
        try {
            // Shutting down the previous client's connection manager drops an earlier attempt's
            // connections, so every call starts a new session.
            if (httpClient != null)
                httpClient.getConnectionManager().shutdown();
            httpClient = new DefaultHttpClient();
            String URL = "http://203.0.113.10:8080/tamin_ir-dms-scw/page/";
            // Routes requests through the JVM's default ProxySelector, so the system proxy
            // settings apply.
            httpClient.setRoutePlanner(new ProxySelectorRoutePlanner(httpClient.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
            // Both are cleared first, so a failure below never leaves the previous session id or
            // captcha image in place.
            jSessionId = "";
            captchaBitmap = null;
            HttpGet httpget = new HttpGet(URL);
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            String responseBody = httpClient.execute(httpget, responseHandler);
            // The id is the text after the first "jsessionid=" (11 characters, hence the +11), up
            // to the next "?".
            int sessionStart = responseBody.indexOf("jsessionid=");
            int sessionEnd = responseBody.indexOf("?", sessionStart);
            jSessionId = responseBody.substring(sessionStart + 11, sessionEnd);
            HttpContext localContext = new BasicHttpContext();
            CookieStore cookieStore = new BasicCookieStore();
            // The same session cookie is kept in the store, which the context and the client
            // share, and is also set as an explicit header on later requests.
            cookieStore.addCookie(new BasicClientCookie("Cookie", "JSESSIONID=" + jSessionId + "; BIGipServerlb-int-dms34-frontend-pool=3966534666.36895.0000"));
            localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
            httpClient.setCookieStore(cookieStore);

            // The body of this request is discarded.
            httpget = new HttpGet("http://203.0.113.10:8080/tamin_ir-dms-scw/page/?wicket:interface=:0:1:::0:&random=0.2663405458442867");
            ResponseHandler<String> responseHandler2 = new BasicResponseHandler();
            httpget.setHeader("Cookie", "JSESSIONID=" + jSessionId + "; BIGipServerlb-int-dms34-frontend-pool=3966534666.36895.0000");
            httpClient.execute(httpget, responseHandler2);

            String loginURL = "http://203.0.113.10:8080/tamin_ir-dms-scw/page/;jsessionid=" + jSessionId + "?wicket:interface=:0:2:::0:&wicket:ignoreIfNotActive=true&random=0.2959170180838555";
            HttpPost httppost = new HttpPost(loginURL);

            // The number is form-encoded and sent with the headers of a Wicket Ajax request; the
            // reply is XML wrapping HTML.
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("number", number));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            httppost.setHeader("Accept", "text/xml");
            httppost.setHeader("Accept-Language", "en-US,en;q=0.8");
            httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
            httppost.setHeader("Origin", "http://203.0.113.10:8080");
            httppost.setHeader("Referer", "http://203.0.113.10:8080/tamin_ir-dms-scw/page/");
            httppost.setHeader("Wicket-Ajax", "true");
            httppost.setHeader("Connection", "keep-alive");
            httppost.setHeader("Host", "203.0.113.10:8080");

            HttpResponse httpResponse = httpClient.execute(httppost, localContext);
            String response_txt = EntityUtils.toString(httpResponse.getEntity());
            // The rejection text is matched literally; any other reply is treated as containing
            // the captcha form.
            if (response_txt.contains("Sorry, invalid or unknown phone number")) {
                result = "شماره وارد شده اشتباه است";
            } else {
                // parse the response with jsoup
                String cleanupHTML = response_txt.replace("<![CDATA[", "");
                cleanupHTML = cleanupHTML.replace("]]>", "");
                Document doc = Jsoup.parse(cleanupHTML);
                // If no element has id "id13", get(0) throws and the caller gets the connection
                // error message.
                Elements captcha = doc.getElementsByAttributeValue("id", "id13");
                String srcattr = captcha.get(0).attr("src");
                // The first 44 characters of src are dropped, and the rest is appended to the base
                // page URL.
                String captchaURI = srcattr.substring(44);

                // now get the captcha image
                HttpGet httpget2 = new HttpGet(URL + captchaURI);
                httpget2.setHeader("Cookie", "JSESSIONID=" + jSessionId);
                httpResponse = httpClient.execute(httpget2, localContext);
                HttpEntity resEntity = httpResponse.getEntity();
                InputStream content = resEntity.getContent();
                // BitmapFactory returns null for data it cannot decode, so "OK" can be returned
                // with a null captchaBitmap.
                captchaBitmap = BitmapFactory.decodeStream(content);
                content.close();
            }
        } catch (Exception e) {
            // Network, parsing and index failures all map to this one message.
            result = "خطا در ارتباط با سرور";
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String getPhones(String captchaResult) {
        String result;
        try {
            String loginURL = "http://203.0.113.10:8080/tamin_ir-dms-scw/page/?wicket:interface=:0:7:::0:-1&wicket:ignoreIfNotActive=true&random=0.3700249926187098";
            HttpPost httppost = new HttpPost(loginURL);

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("captcha", captchaResult));
            nameValuePairs.add(new BasicNameValuePair("captchaForm_hf_0", ""));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            httppost.setHeader("Accept", "text/xml");
            httppost.setHeader("Accept-Language", "en-US,en;q=0.8");
            httppost.setHeader("Cookie", "JSESSIONID=" + jSessionId);
            httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
            httppost.setHeader("Origin", "http://203.0.113.10:8080");
            httppost.setHeader("Referer", "http://203.0.113.10:8080/tamin_ir-dms-scw/page/");
            httppost.setHeader("Wicket-Ajax", "true");
            httppost.setHeader("Connection", "keep-alive");
            httppost.setHeader("Host", "203.0.113.10:8080");
            httppost.setHeader("Cache-Control", "no-cache");
            httppost.setHeader("Pragma", "no-cache");

            HttpResponse httpResponse = httpClient.execute(httppost);
            String response_txt = EntityUtils.toString(httpResponse.getEntity());

            // "We have" marks a result page; without it the number is treated as having no data.
            if (response_txt.contains("We have")) {
                // Reads the characters that follow "We have " up to the next space as the device
                // count, whatever its number of digits.
                String countStr = response_txt.substring(response_txt.indexOf("We have") + 8, response_txt.indexOf(" ", response_txt.indexOf("We have") + 8));
                // Non-numeric text here makes parseInt throw, which ends in the connection error
                // message.
                int totalDeviceCount = Integer.parseInt(countStr.trim());

                // For example, 12 devices give 12 / 5 = 2.4, which rounds up to 3 pages, and 0
                // devices give 0 pages.
                int totalPages = (int) Math.ceil((double) totalDeviceCount / 5); // 5 devices per result page

                // parse the response with jsoup
                String cleanupHTML = response_txt.replace("<![CDATA[", "");
                cleanupHTML = cleanupHTML.replace("]]>", "");
                Document doc = Jsoup.parse(cleanupHTML);
                // Items on the first result page come straight from the captcha reply.
                Elements deviceItems = doc.getElementsByAttributeValue("class", "deviceItem");

                // phoneList is replaced on each successful lookup, so results from an earlier
                // lookup are dropped.
                phoneList = new ArrayList<Phone>();
                for (Element element : deviceItems) {
                    // Each deviceItem must contain a deviceImage element, whose alt gives the
                    // title and whose src gives the image URL; if it is missing, get(0) throws.
                    Elements image = element.getElementsByAttributeValue("class", "deviceImage");
                    String imageURL = image.get(0).attr("src");
                    String title = image.get(0).attr("alt");
                    phoneList.add(new Phone(title, imageURL));
                }

                // The first page is already parsed from the captcha reply, so only
                // totalPages - 1 further requests are made; with 3 pages that is 2 GETs.
                // With 0 or 1 page the loop does not run.
                for (int i = 0; i < (totalPages - 1); i++) {    //minus 1 bcoz first page of result already parsed!
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    // Every iteration sends the identical request, and items from each reply are
                    // appended in the order the replies arrive.
                    HttpGet httpget = new HttpGet("http://203.0.113.10:8080/tamin_ir-dms-scw/page/?wicket:interface=:0:20:::0:-1&random=0.16913916100747883");
                    httpget.setHeader("Wicket-Ajax", "true");
                    httpget.setHeader("Cookie", "JSESSIONID=" + jSessionId + "; BIGipServerlb-int-dms34-frontend-pool=3966534666.36895.0000");
                    String responseBody = httpClient.execute(httpget, responseHandler);

                    // The same CDATA stripping as for the first page is applied before each later
                    // page is parsed.
                    cleanupHTML = responseBody.replace("<![CDATA[", "");
                    cleanupHTML = cleanupHTML.replace("]]>", "");
                    doc = Jsoup.parse(cleanupHTML);
                    deviceItems = doc.getElementsByAttributeValue("class", "deviceItem");
                    for (Element element : deviceItems) {
                        Elements image = element.getElementsByAttributeValue("class", "deviceImage");
                        String imageURL = image.get(0).attr("src");
                        String title = image.get(0).attr("alt");
                        phoneList.add(new Phone(title, imageURL));
                    }
                }

                // "OK" is returned only after all pages have been fetched and parsed.
                result = "OK";

            } else {
                // phoneList is left as it was before this call when the marker is absent.
                result = "دیتای این شماره فعال نمی باشد";
            }
        } catch (Exception e) {
            // If a later page fails, phoneList keeps the items parsed so far, even though the
            // error message is returned.
            result = "خطا در ارتباط با سرور";
            e.printStackTrace();
        }
        return result;
    }
}
