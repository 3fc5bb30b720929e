package com.tordarel.ecare.model;

import java.util.Locale;

/**
 * Day, month, year and hour strings. toString joins only the first three with hyphens, so "1",
 * "2", "3" gives "1-2-3" and mHour never appears.
 */
public class DateAndHour {

    public String mDay;
    public String mMonth;
    public String mYear;
    public String mHour;

    public DateAndHour() {

    }

    @Override
    public String toString() {

        return String.format(Locale.US, "%s-%s-%s", mDay, mMonth, mYear);

    }
}
