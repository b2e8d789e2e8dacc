package com.melleren.phonemodelfinder;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Persian text helpers: the font that holds Persian letters and digits, and digit conversion.
 */
public class Farsi
{
    public static Typeface GetFarsiFont(Context context)
    {
        return Typeface.createFromAsset(context.getAssets(), "DejaVuSans.ttf");
    }

    /**
     * Puts the Persian digits ۰ to ۹ in place of 0 to 9 and leaves every other character as it is.
     */
    public static String Convert(String text)
    {
        // Each char maps to exactly one char, so the length is unchanged. text must not be null.
        StringBuilder builder = new StringBuilder(text.length());
        for (char c : text.toCharArray())
        {
            if (c >= '0' && c <= '9')
                c = (char) ('۰' + (c - '0'));
            builder.append(c);
        }
        return builder.toString();
    }
}
