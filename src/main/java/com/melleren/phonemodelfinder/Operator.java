/*
 * Holds the state shared by the number-specific lookups, plus static helpers that normalize a
 * phone number and classify it by prefix. The constructor derives type and color from the number.
 * Subclasses fill the public session fields (httpClient, jSessionId, captchaBitmap) and phoneList
 * through getCaptcha and getPhones.
 */
package com.melleren.phonemodelfinder;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.impl.client.DefaultHttpClient;

public abstract class Operator
{
    public DefaultHttpClient httpClient;
    public Type type;
    public int color;
    public Bitmap captchaBitmap;
    public String captchaWicket;
    public String jSessionId;
    // Phone List
    public List<Phone> phoneList;
    public Date date;
    public String number, name = "";

    protected Operator(String number)
    {
        this.number = number;
        // Init
        type = GetType(number);
        color = GetColor(type);
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public enum Type
    {
        MCI,
        MTN,
        Rightel,
        Unknown
    }

    public abstract String getPhones(String captcha);

    public abstract String getCaptcha();

    /**
     * The loop body always runs exactly once: x starts at 0, and nextInt(9000) + 1000 lies in
     * 1000..9999. The result is x times 99999999, so 1234 gives 123399998766.
     */
    public String getRandom()
    {
        int x = 0;
        Random random = new Random();
        while (x < 1000)
            x = random.nextInt(9000) + 1000;
        return String.valueOf(99999999L * x);
    }

    public static Type GetType(String number)
    {
        Type type = Type.Unknown;
        // Classification uses the normalized form, so "0912 345 6789" becomes "9123456789" and
        // matches "91".
        number = MakeNumber(number);
        if (number.startsWith("91"))
            type = Type.MCI;
        else if (number.startsWith("92"))
            type = Type.Rightel;
        else if (number.startsWith("93"))
            type = Type.MTN;
        return type;
    }

    /**
     * Each Type maps to a fixed ARGB color. The String overload repeats the same table after
     * classifying the number.
     */
    public static int GetColor(Type type)
    {
        int color = 0;
        switch (type)
        {
            case MCI:
                color = Color.parseColor("#54c5d0");
                break;
            case MTN:
                color = Color.parseColor("#ffbd00");
                break;
            case Rightel:
                color = Color.parseColor("#be0578");
                break;
            case Unknown:
                color = Color.parseColor("#cccccc");
                break;
        }
        return color;
    }

    public static int GetColor(String number)
    {
        int color = 0;
        switch (GetType(number))
        {
            case MCI:
                color = Color.parseColor("#54c5d0");
                break;
            case MTN:
                color = Color.parseColor("#ffbd00");
                break;
            case Rightel:
                color = Color.parseColor("#be0578");
                break;
            case Unknown:
                color = Color.parseColor("#cccccc");
                break;
        }
        return color;
    }

    /**
     * Strips brackets, dashes and spaces, then a country prefix, then one leading zero. For
     * example, "+98 (912) 345-6789" becomes "+989123456789" and then "9123456789", and
     * "00989123456789" passes the "0098" check and gives the same result.
     */
    public static String MakeNumber(String num)
    {
        num = num.replace("(", "");
        num = num.replace(")", "");
        num = num.replace("-", "");
        num = num.replace(" ", "");
        if (num.startsWith("+98"))
            num = num.replace("+98", "");
        if (num.startsWith("98"))
            num = num.substring(2);
        if (num.startsWith("0098"))
            num = num.substring(4);
        if (num.startsWith("0"))
            num = num.substring(1);
        return num;
    }

    public static boolean ValidateNumber(String number)
    {
        // Only the length is checked, so any ten-character string passes. A raw "09123456789" has
        // 11 characters and fails until MakeNumber removes its zero.
        return number.length() == 10;
    }


}
