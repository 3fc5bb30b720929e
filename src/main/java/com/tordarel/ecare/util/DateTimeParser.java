/*
 * Reformats a "yyyy-MM-dd HH:mm:ss" timestamp as "dd.MM.yyyy", parsing and printing in the
 * device's default zone and locale, so the time part is dropped and no zone shift occurs.
 */
package com.tordarel.ecare.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeParser {
    public static String parseSwapDateToDate(String swapDate) {
        Date date = null;

        SimpleDateFormat dateParse = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        dateParse.setTimeZone(TimeZone.getDefault());

        try {
            date = dateParse.parse(swapDate);
        } catch (ParseException ignored) {
            // An unparseable string, and null (parse throws NullPointerException into the next
            // catch), both yield today's date rather than the input; date is never null below, so
            // swapDate comes back only if formatting fails.
            date = new Date();
        } catch (Exception e) {
            e.printStackTrace();
            date = new Date();
        }

        if (date != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getDefault());
            String formattedDate = null;

            try {
                formattedDate = dateFormat.format(date);
            } catch (Exception ignored) {
            }

            if (formattedDate != null) {
                return formattedDate;
            }
        }

        return swapDate;
    }
}
