/*
 * Runs a three-step web session against a remote Wicket page to read the device models recorded
 * for a phone number. getCaptcha must run first: it replaces the shared httpClient, cuts the
 * session id out of the landing page into jSessionId, posts the number and downloads the captcha
 * image into captchaBitmap. getPhones then posts the user's captcha answer over that same client
 * and session id, parses the device items from the first result page, fetches any further pages
 * and fills phoneList. Both methods report through the returned status string, "OK" on success,
 * and never throw.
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

public class MTN extends Operator
{


    public MTN(String number)
    {
        super(number);
    }

    @Override
    public String getCaptcha()
    {
        String Status = "";
        try
        {
            // Shuts down the previous client's connection manager before the client is replaced,
            // so a repeated captcha request does not leave the old connections open.
            if (httpClient != null)
                httpClient.getConnectionManager().shutdown();
            httpClient = new DefaultHttpClient();
            // Sends requests through the JVM's default ProxySelector, so any system proxy setting
            // applies.
            httpClient.setRoutePlanner(new ProxySelectorRoutePlanner(httpClient.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
            String URL = "http://92.42.49.87:8080/mtn_ir-dms-scw/page/";
            // Cleared before any request, so if a call below throws, callers see neither the old
            // session id nor the old captcha image.
            jSessionId = "";
            captchaBitmap = null;
            HttpGet httpGet = new HttpGet(URL);
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            String responseBody = httpClient.execute(httpGet, responseHandler);
            // The id starts 11 characters after "jsessionid=" and runs to the next "?", so
            // ";jsessionid=ABC?wicket..." gives ABC. With no marker, startIdx is -1 and the cut
            // begins at offset 10 instead.
            int startIdx = responseBody.indexOf("jsessionid=");
            int endIdx = responseBody.indexOf("?", startIdx);
            jSessionId = responseBody.substring(startIdx + 11,endIdx);
            // The cookie store serves requests that pass localContext and, through setCookieStore,
            // those that don't; the same value is also set as an explicit Cookie header on each
            // request.
            BasicCookieStore cookieStore = new BasicCookieStore();
            BasicClientCookie cookie = new BasicClientCookie("Cookie", "JSESSIONID=" + jSessionId + "; BIGipServerlb-int-dms34-frontend-pool=3966534666.36895.0000");
            cookieStore.addCookie(cookie);
            HttpContext localContext = new BasicHttpContext();
            localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
            httpClient.setCookieStore(cookieStore);
            // The reply to this GET is discarded. BasicResponseHandler still throws on a status of
            // 300 or more, which ends the method through the catch.
            httpGet = new HttpGet(URL + "?wicket:interface=:0:1:::0:&random=0.2663405458442867");
            responseHandler = new BasicResponseHandler();
            httpGet.setHeader("Cookie", "JSESSIONID=" + jSessionId + "; BIGipServerlb-int-dms34-frontend-pool=3966534666.36895.0000");
            httpClient.execute(httpGet, responseHandler);
            // Posts the number as a form field in a Wicket Ajax request. The session id sits in
            // the path, and getRandom supplies the digits after "0." in the random parameter.
            HttpPost httppost = new HttpPost(URL + ";jsessionid=" + jSessionId + ("?wicket:interface=:0:3:::0:&wicket:ignoreIfNotActive=true&random=0." + getRandom()));
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("number", number));
            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params);
            httppost.setEntity(ent);
            // The Wicket-Ajax header, together with Accept text/xml, marks this as an Ajax call to
            // the server.
            httppost.setHeader("Accept", "text/xml");
            httppost.setHeader("Accept-Language", "en-US,en;q=0.8");
            httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
            httppost.setHeader("Origin", "http://92.42.49.87:8080");
            httppost.setHeader("Referer", "http://92.42.49.87:8080/mtn_ir-dms-scw/page/");
            httppost.setHeader("Wicket-Ajax", "true");
            HttpResponse response = httpClient.execute(httppost, localContext);
            String result = EntityUtils.toString(response.getEntity());
            // Two known English error texts are checked before any parsing. Each maps to its own
            // fixed status message, and in those cases no captcha is loaded.
            if (result.contains("Sorry, invalid or unknown phone number"))
                Status = "شماره وارد شده اشتباه است";
            else if (result.contains("Sorry, your GPRS service is not enabled"))
                Status = "دیتای این شماره فعال نمی باشد";
            else
            {
                // The Ajax reply wraps its HTML in CDATA sections. Stripping the markers lets
                // Jsoup parse the inner markup as ordinary elements.
                result = result.replace("<![CDATA[", "");
                result = result.replace("]]>", "");
                Document doc = Jsoup.parse(result);
                Elements captchaImages = doc.getElementsByAttributeValue("id", "id14");
                // Takes the first element whose id is "id14" and drops the first 44 characters of
                // its src, then appends the rest to the page URL. If no such element exists,
                // get(0) throws and the status becomes the connection-error message.
                String imageSrc = captchaImages.get(0).attr("src").substring(44);
                HttpGet httpGetImg = new HttpGet(URL + imageSrc);
                httpGetImg.setHeader("Cookie", "JSESSIONID=" + jSessionId);
                HttpResponse responseImg = httpClient.execute(httpGetImg, localContext);
                HttpEntity resEntityImg = responseImg.getEntity();
                InputStream instreamImg = resEntityImg.getContent();
                // decodeStream returns null when the bytes cannot be decoded, so captchaBitmap can
                // be null even when the status is OK.
                captchaBitmap = BitmapFactory.decodeStream(instreamImg);
                instreamImg.close();
                Status = "OK";
            }
        }
        catch (Exception e)
        {
            // Any network, parsing or indexing exception gives the same connection-error message.
            // The details go only to the stack trace.
            e.printStackTrace();
            Status = "خطا در ارتباط با سرور";
        }
        return Status;
    }

    @Override
    public String getPhones(String captcha)
    {
        String Status = "";
        try
        {
            // Depends on the httpClient and jSessionId left by getCaptcha. If it is called first,
            // httpClient is null and the NullPointerException ends in the catch.
            HttpPost httppost = new HttpPost("http://92.42.49.87:8080/mtn_ir-dms-scw/page/?wicket:interface=:0:8:::0:-1&wicket:ignoreIfNotActive=true&random=0." + getRandom());
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The answer is sent together with an empty hidden form field.
            params.add(new BasicNameValuePair("captcha", captcha));
            params.add(new BasicNameValuePair("captchaForm_hf_0", ""));
            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params);
            httppost.setEntity(ent);
            httppost.setHeader("Accept", "text/xml");
            httppost.setHeader("Accept-Language", "en-US,en;q=0.8");
            httppost.setHeader("Cookie", "JSESSIONID=" + jSessionId + "; BIGipServerlb-int-dms34-frontend-pool=3966534666.36895.0000");
            httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
            httppost.setHeader("Origin", "http://92.42.49.87:8080");
            httppost.setHeader("Referer", "http://92.42.49.87:8080/mtn_ir-dms-scw/page/");
            httppost.setHeader("Wicket-Ajax", "true");
            httppost.setHeader("Connection", "keep-alive");
            httppost.setHeader("Host", "92.42.49.87:8080");
            httppost.setHeader("Cache-Control", "no-cache");
            httppost.setHeader("Pragma", "no-cache");
            // Unlike getCaptcha, this call passes no localContext, so the session comes from the
            // client's cookie store and the explicit Cookie header.
            HttpResponse response = httpClient.execute(httppost);
            String result = EntityUtils.toString(response.getEntity());
            // A zero-device reply returns a fixed message and leaves phoneList untouched.
            if (result.contains("The search found 0 device(s)"))
                Status = "برای این شماره گوشی ثبت نشده است";
            else
            {
                // Reads the characters after "We have " up to the next space as the total count.
                // For example, "We have 12 device(s)" gives 12 and "We have 7 device(s)" gives 7.
                int nRes = Integer.parseInt(result.substring(result.indexOf("We have") + 8, result.indexOf(" ", result.indexOf("We have") + 8)).trim());
                // Results come five to a page, so 12 devices give ceil(2.4) = 3 pages. The first
                // page comes with this reply and the loop below fetches 2 more.
                double pages = Math.ceil(nRes/5.0);
                result = result.replace("<![CDATA[", "");
                result = result.replace("]]>", "");
                Document doc = Jsoup.parse(result);
                Elements values = doc.getElementsByAttributeValue("class", "deviceItem");
                // A new list replaces any earlier results, so phoneList holds only this search's
                // devices.
                phoneList = new ArrayList<Phone>();
                for (Element element : values)
                {
                    // Each deviceItem must contain a deviceImage element. Its src becomes the
                    // image URL and its alt text the model name, and if it is absent, get(0)
                    // throws.
                    Elements phoneImage = element.getElementsByAttributeValue("class", "deviceImage");
                    String phoneImgUrl = phoneImage.get(0).attr("src");
                    String name = phoneImage.get(0).attr("alt");
                    phoneList.add(new Phone(name, phoneImgUrl));
                }
                // Runs pages - 1 times, so with 3 pages i takes 0 and 1. Each request has the same
                // URL apart from the random value, so which page comes back depends on the
                // server's session state.
                for(int i = 0; i < pages - 1; i++)
                {
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    HttpGet httpGet = new HttpGet("http://92.42.49.87:8080/mtn_ir-dms-scw/page/?wicket:interface=:0:21:::0:-1&random=0." + getRandom());
                    httpGet.setHeader("Wicket-Ajax", "true");
                    httpGet.setHeader("Cookie", "JSESSIONID=" + jSessionId + "; BIGipServerlb-int-dms34-frontend-pool=3966534666.36895.0000");
                    String responseBody = httpClient.execute(httpGet, responseHandler);
                    responseBody = responseBody.replace("<![CDATA[", "");
                    responseBody = responseBody.replace("]]>", "");
                    doc = Jsoup.parse(responseBody);
                    values = doc.getElementsByAttributeValue("class", "deviceItem");
                    for (Element element : values)
                    {
                        Elements phoneImage = element.getElementsByAttributeValue("class", "deviceImage");
                        String phoneImgUrl = phoneImage.get(0).attr("src");
                        String name = phoneImage.get(0).attr("alt");
                        phoneList.add(new Phone(name, phoneImgUrl));
                    }
                }
                Status = "OK";
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Status = "خطا در ارتباط با سرور";
        }
        return Status;
    }

}
