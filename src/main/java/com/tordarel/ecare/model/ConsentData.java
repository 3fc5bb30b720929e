package com.tordarel.ecare.model;

import com.tordarel.ecare.util.ConsentUtil;

import java.util.List;

/**
 * Public fields for one consent setting: a ConsentUtil.ConsentCode value, checked state as text,
 * group and attribute codes, and the list values for switches.
 */
public class ConsentData {
    public ConsentUtil.ConsentCode consentCode;
    public String isChecked;
    public String groupCode;
    public String attributeCode;
    public List<ConsentAttributeListValue> switchesState;
}
