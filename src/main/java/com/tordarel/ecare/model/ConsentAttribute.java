package com.tordarel.ecare.model;

import java.util.List;

/**
 * One attribute of a consent: code, description, minimum and maximum bounds, and a list of
 * ConsentAttributeListValue entries, exposed through getters and setters that hold no logic.
 */
public class ConsentAttribute {
    private String attributeCode;
    private String attributeDescription;
    /**
     * Both bounds are stored as strings, so they must be parsed before any numeric comparison, and
     * either may be null.
     */
    private String minimumRequired;
    private String maximumAllowed;
    /**
     * The field name starts with a capital letter; getListValueList and setListValueList are its
     * accessors. The setter keeps the caller's list reference.
     */
    private List<ConsentAttributeListValue> ListValueList;

    public String getAttributeCode() {
        return attributeCode;
    }

    public void setAttributeCode(String attributeCode) {
        this.attributeCode = attributeCode;
    }

    public String getAttributeDescription() {
        return attributeDescription;
    }

    public void setAttributeDescription(String attributeDescription) {
        this.attributeDescription = attributeDescription;
    }

    public String getMinimumRequired() {
        return minimumRequired;
    }

    public void setMinimumRequired(String minimumRequired) {
        this.minimumRequired = minimumRequired;
    }

    public String getMaximumAllowed() {
        return maximumAllowed;
    }

    public void setMaximumAllowed(String maximumAllowed) {
        this.maximumAllowed = maximumAllowed;
    }

    public List<ConsentAttributeListValue> getListValueList() {
        return ListValueList;
    }

    public void setListValueList(List<ConsentAttributeListValue> listValueList) {
        ListValueList = listValueList;
    }
}
