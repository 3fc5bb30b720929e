package com.tordarel.ecare.model;

import java.io.Serializable;
import java.util.Locale;

/**
 * Serializable day, month and year kept as separate strings, with toString joining them with dots.
 */
public class Date implements Serializable {

    public String mDay;
    public String mMonth;
    public String mYear;

    public Date()
    {

    }

    @Override
    public String toString() {
        // Locale.US keeps the format independent of the device locale. Example: mDay "1", mMonth
        // "2", mYear "3" gives "1.2.3"; an unset part prints as "null".
        return String.format(Locale.US,"%s.%s.%s",mDay, mMonth,mYear);
    }
}
