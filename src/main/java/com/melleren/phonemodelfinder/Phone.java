/*
 * Holds a device model's name and image URL, with a round trip to and from a JSONObject under the
 * keys "name" and "url".
 */
package com.melleren.phonemodelfinder;

import org.json.JSONObject;

public class Phone
{

    private String url = "";
    private String name = "";

    public Phone()
    {
    }

    public Phone(String name)
    {
        this.name = name;
    }

    public Phone(String name, String url)
    {
        this.name = name;
        this.url = url;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Returns null instead of throwing if put fails. Both fields start as empty strings, so a
     * default Phone serializes to empty values.
     */
    public JSONObject getJSON()
    {
        JSONObject jsonObject = null;
        try
        {
            jsonObject = new JSONObject();
            jsonObject.put("name", name);
            jsonObject.put("url", url);
        }
        catch (Exception e)
        {
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * If either key is missing, getString throws and null is returned instead of a half-filled
     * Phone.
     */
    public static Phone LoadFromJSON(JSONObject jsonPhone)
    {
        Phone phone = null;
        try
        {
            phone = new Phone();
            phone.setName(jsonPhone.getString("name"));
            phone.setUrl(jsonPhone.getString("url"));
        }
        catch (Exception e)
        {
            phone = null;
        }
        return phone;
    }

}
