/*
 * Looks up the devices recorded for a phone number by driving a Wicket web form on the operator's
 * server in two steps. getCaptcha starts a fresh HTTP client and session, submits the number and
 * fetches the captcha image into captchaBitmap. getPhones must follow it, reusing the same
 * httpClient and jSessionId to post the user's captcha answer and scrape device names and image
 * URLs into phoneList. It requests further result pages as needed. Both return "OK" on success and
 * otherwise a message string; any exception becomes a fixed server-error message.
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
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MCI extends Operator
{
    public MCI(String number){
        super(number);
    }
    @Override
    public String getCaptcha(){
        String result;

        try{
            // Shutting down the previous client drops its connections and cookies, so each
            // getCaptcha call starts a new session.
            if(httpClient != null)
                httpClient.getConnectionManager().shutdown();
            httpClient = new DefaultHttpClient();
            // Routes requests through the system default ProxySelector, so device proxy settings
            // apply.
            httpClient.setRoutePlanner(new ProxySelectorRoutePlanner(httpClient.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
            // Cleared first so a failed run leaves no session id or captcha image from an earlier
            // attempt.
            jSessionId = "";
            captchaBitmap = null;

            HttpGet getRequest = new HttpGet("http://151.235.0.11/mcci-dms-scw/page");
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            String response = httpClient.execute(getRequest, responseHandler);
            // Session id sits between "jsessionid=" (11 chars) and the next '?'
            int i = response.indexOf("jsessionid=");
            int j = response.indexOf("?", i);
            jSessionId = response.substring(i + 11, j);

            BasicHttpContext localContext = new BasicHttpContext();
            CookieStore cookieStore = new BasicCookieStore();
            // The same cookie value is also set as an explicit Cookie header on the next request.
            BasicClientCookie cookie = new BasicClientCookie("Cookie", "JSESSIONID=" + jSessionId + "; BIGipServerlb-int-dms34-frontend-pool=3966534666.36895.0000");
            cookieStore.addCookie(cookie);
            localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
            httpClient.setCookieStore(cookieStore);

            getRequest = new HttpGet("http://151.235.0.11/mcci-dms-scw/page/?wicket:interface=:0:1:::0:&random=0.2663405458442867");
            responseHandler = new BasicResponseHandler();
            getRequest.setHeader("Cookie", "JSESSIONID=" + jSessionId + "; BIGipServerlb-int-dms34-frontend-pool=3966534666.36895.0000");
            response = httpClient.execute(getRequest, responseHandler);

            HttpPost postRequest = new HttpPost("http://151.235.0.11/mcci-dms-scw/page/;jsessionid=" + jSessionId + "?wicket:interface=:0:2:1::0:&wicket:ignoreIfNotActive=true&random=0.2959170180838555");

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // The form takes the number with "98" in front, so a stored number 9120000000 is sent
            // as 989120000000.
            nameValuePairs.add(new BasicNameValuePair("number", "98" + number));
            postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            postRequest.setHeader("Accept", "text/xml");
            postRequest.setHeader("Accept-Language", "en-US,en;q=0.8");
            postRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
            postRequest.setHeader("Origin", "http://151.235.0.11");
            postRequest.setHeader("Referer", "http://151.235.0.11/mcci-dms-scw/page/");
            postRequest.setHeader("Wicket-Ajax", "true");
            postRequest.setHeader("Connection", "keep-alive");
            postRequest.setHeader("Host", "151.235.0.11");
            HttpResponse httpResponse = httpClient.execute(postRequest, localContext);
            String dataString = EntityUtils.toString(httpResponse.getEntity());

            // These server messages are checked before any parsing; each returns a message that is
            // not "OK", so callers must compare the result with "OK".
            if(dataString.contains("Sorry, invalid or unknown phone number")){
                result = "شماره وارد شده اشتباه است";
                return result;
            }
            if(dataString.contains("Sorry, your GPRS service is not enabled")){
                result = "دیتای این شماره فعال نمی باشد";
                return result;
            }
            // Cut the captcha image path out of the returned form markup
            i = dataString.indexOf("<img id=") + 20;
            // Fixed character offsets are cut from the markup, so any change in the server's HTML
            // shifts the extracted path or throws.
            j = dataString.indexOf("</form>") - 14;
            String imageUrlPart = dataString.substring(i, j);
            imageUrlPart = imageUrlPart.substring(44);
            getRequest = new HttpGet("http://151.235.0.11/mcci-dms-scw/page/" + imageUrlPart);
            // Only the session id is sent as a cookie for the image request.
            getRequest.setHeader("Cookie", "JSESSIONID=" + jSessionId);
            httpResponse = httpClient.execute(getRequest, localContext);
            HttpEntity entity = httpResponse.getEntity();
            InputStream inputStream = entity.getContent();
            // decodeStream returns null for a body that is not an image; captchaBitmap is then
            // null while the result is still "OK".
            captchaBitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            result = "OK";
        }catch (Exception e){
            e.printStackTrace();
            result = "خطا در ارتباط با سرور";
        }
        return result;
    }
    @Override
    public String getPhones(String captcha) {
        String result;

        try{
            // Depends on httpClient and jSessionId from the last getCaptcha call; the captcha
            // answer is only meaningful for that same session.
            HttpPost postRequest = new HttpPost("http://151.235.0.11/mcci-dms-scw/page/?wicket:interface=:0:9:1::0:-1&wicket:ignoreIfNotActive=true&random=0.3700249926187098");
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("captcha", captcha));
            nameValuePairs.add(new BasicNameValuePair("captchaForm_hf_0", ""));
            postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            postRequest.setHeader("Accept", "text/xml");
            postRequest.setHeader("Accept-Language", "en-US,en;q=0.8");
            postRequest.setHeader("Cookie", "JSESSIONID=" + jSessionId);
            postRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
            postRequest.setHeader("Origin", "http://151.235.0.11");
            postRequest.setHeader("Referer", "http://151.235.0.11/mcci-dms-scw/page/");
            postRequest.setHeader("Wicket-Ajax", "true");
            postRequest.setHeader("Connection", "keep-alive");
            postRequest.setHeader("Host", "151.235.0.11");
            postRequest.setHeader("Cache-Control", "no-cache");
            postRequest.setHeader("Pragma", "no-cache");
            HttpResponse httpResponse = httpClient.execute(postRequest);
            HttpEntity entity = httpResponse.getEntity();
            String dataString = EntityUtils.toString(entity);

            // Device count runs from "We have " to the next space; the server lists 5 per page
            int i = dataString.indexOf("We have") + 8;
            int j = dataString.indexOf(" ", i);
            String countStr = dataString.substring(i, j).trim();
            int count = Integer.parseInt(countStr);
            // Five devices per page: count 12 gives 12 / 5.0 = 2.4, rounded up to 3 pages. The
            // first page arrives with this response, so the loop fetches 2 more, and a count of 0
            // fetches none.
            int pages = (int) Math.ceil(count / 5.0);
            // The Ajax reply wraps its HTML in CDATA sections; stripping the markers lets Jsoup
            // parse the inner markup as elements instead of text.
            dataString = dataString.replace("<![CDATA[", "");
            dataString = dataString.replace("]]>", "");
            Document doc = Jsoup.parse(dataString);
            // Matches the whole class attribute value, so an element carrying extra classes
            // besides "deviceItem" is not found.
            Elements phoneContainers = doc.getElementsByAttributeValue("class", "deviceItem");
            // Replaced on every call, so results never accumulate across lookups.
            phoneList = new ArrayList<Phone>();
            for(Element element : phoneContainers){
                Elements phoneImages = element.getElementsByAttributeValue("class", "deviceImage");
                // get(0) throws when an item has no "deviceImage" element, which aborts the method
                // with the error message and discards the pages already read.
                String imgUrl = phoneImages.get(0).attr("src");
                String phoneName = phoneImages.get(0).attr("alt");
                Phone phone = new Phone(phoneName, imgUrl);
                phoneList.add(phone);
            }
            // The same request is repeated for each remaining page, relying on the server-side
            // session to advance to the next page each time.
            for(int idx=0; idx < pages-1; idx++){
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                HttpGet getRequest = new HttpGet("http://151.235.0.11/mcci-dms-scw/page/?wicket:interface=:0:20:::0:-1&random=0.16913916100747883");
                getRequest.setHeader("Wicket-Ajax", "true");
                getRequest.setHeader("Cookie", "JSESSIONID=" + jSessionId + "; BIGipServerlb-int-dms34-frontend-pool=3966534666.36895.0000");
                dataString = httpClient.execute(getRequest, responseHandler);

                dataString = dataString.replace("<![CDATA[", "");
                dataString = dataString.replace("]]>", "");

                doc = Jsoup.parse(dataString);
                phoneContainers = doc.getElementsByAttributeValue("class", "deviceItem");
                for(Element element : phoneContainers){
                    Elements phoneImages = element.getElementsByAttributeValue("class", "deviceImage");
                    String imgUrl = phoneImages.get(0).attr("src");
                    String phoneName = phoneImages.get(0).attr("alt");
                    Phone phone = new Phone(phoneName, imgUrl);
                    phoneList.add(phone);
                }
            }
            result = "OK";
        }catch (Exception e){
            e.printStackTrace();
            result = "خطا در ارتباط با سرور";
        }
        return result;
    }
}
