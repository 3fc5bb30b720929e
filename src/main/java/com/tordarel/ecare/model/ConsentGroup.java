package com.tordarel.ecare.model;

import java.util.List;

/**
 * One entry of GetConsents.ConsentGroupList, parsed with Gson.
 */
public class ConsentGroup {
    private String groupCode;
    /**
     * The field name is capitalised as in the JSON, while the getter uses consentList.
     */
    private List<Consent> ConsentList;

    public String getGroupCode() {
        return groupCode;
    }

    public List<Consent> getConsentList() {
        return ConsentList;
    }
}
