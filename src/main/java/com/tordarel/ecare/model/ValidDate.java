/*
 * Holds a validity moment as string parts and formats it.
 */
package com.tordarel.ecare.model;

import java.io.Serializable;

public class ValidDate implements Serializable {

    // Fields
    public String hour;
    public String day;
    public String month;
    public String year;

    /**
     * Produces "day.month.year - hour:00 " with a trailing space. Parts are not padded, and null
     * parts print as "null".
     */
    public String getValidDate(){ return (day+'.'+month+'.'+year+" - "+hour+":00 "); }

    public String getValidDateWithoutHour(){ return (day+'.'+month+'.'+year); }
}
