/*
 * Holds a survey's questions plus its title, hash, state, submit label, timeout, colours as ints,
 * finish flag and error text.
 */
package com.tordarel.ecare.model;

import java.io.Serializable;
import java.util.List;

public class Survey implements Serializable {

    public List<SurveyQuestion> questions;
    public String title;
    public String hash;
    public String state;
    public String submitText;
    public int timeout;
    public int submitTextColor;
    public int submitBackgroundColor;
    public int popupBackgroundColor;
    public int popupTextColor;
    public boolean finish;
    public String error;
}
