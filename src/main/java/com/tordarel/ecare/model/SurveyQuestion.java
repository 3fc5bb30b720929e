/*
 * Describes one survey question: id, required as an int, type, render_type, text, number, spans,
 * header and error.
 */
package com.tordarel.ecare.model;

import java.util.List;

public class SurveyQuestion {
    public int id;
    public int required;
    public String type;
    public String render_type;
    public String description;
    public int number;
    public List<String> spans;
    public String header;
    public boolean start_from_0;
    public String error;
}
