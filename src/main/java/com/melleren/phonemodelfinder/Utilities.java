package com.melleren.phonemodelfinder;

import android.icu.util.Calendar;
import android.icu.util.ULocale;

import java.util.Date;
import java.util.Locale;

public class Utilities
{
    /**
     * Returns the date in the Persian solar calendar as yyyy/MM/dd. For example, 2021-03-21 gives
     * 1400/01/01.
     */
    public static String getSolarDate(Date date)
    {
        // The Persian calendar month is zero-based here as well, hence the + 1 below.
        Calendar calendar = Calendar.getInstance(new ULocale("fa_IR@calendar=persian"));
        calendar.setTime(date);
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.ENGLISH, "%04d/%02d/%02d", calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }
}
