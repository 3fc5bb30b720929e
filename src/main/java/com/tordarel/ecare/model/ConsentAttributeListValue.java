package com.tordarel.ecare.model;

/**
 * One channel of a consent attribute, e.g. {"value":"SMS","checked":"YES"}. checked is a string,
 * compared with ConsentUtil.ConsentChecked.
 */
public class ConsentAttributeListValue {
    private String value;
    private String checked;

    public String getValue() {
        return value;
    }

    public String getChecked() {
        return checked;
    }
}
