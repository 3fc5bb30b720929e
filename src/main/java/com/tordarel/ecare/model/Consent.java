package com.tordarel.ecare.model;

import java.util.List;

/**
 * Consent entry with code, description, user question, checked state and a list of
 * ConsentAttribute entries, exposed through getters and setters that store and return the given
 * values as they are.
 */
public class Consent {
    private String consentCode;
    private String consentDescription;
    private String userQuestion;
    /**
     * Checked state is a String rather than a boolean, so callers compare its text and must handle
     * null.
     */
    private String checked;
    /**
     * The field name starts with a capital letter; getAttributeList and setAttributeList are its
     * accessors, and the list reference is shared, not copied.
     */
    private List<ConsentAttribute> AttributeList;

    public String getConsentCode() {
        return consentCode;
    }

    public void setConsentCode(String consentCode) {
        this.consentCode = consentCode;
    }

    public String getConsentDescription() {
        return consentDescription;
    }

    public void setConsentDescription(String consentDescription) {
        this.consentDescription = consentDescription;
    }

    public String getUserQuestion() {
        return userQuestion;
    }

    public void setUserQuestion(String userQuestion) {
        this.userQuestion = userQuestion;
    }

    public String getChecked() {
        return checked;
    }

    public void setChecked(String checked) {
        this.checked = checked;
    }

    public List<ConsentAttribute> getAttributeList() {
        return AttributeList;
    }

    public void setAttributeList(List<ConsentAttribute> attributeList) {
        AttributeList = attributeList;
    }
}
