package com.tordarel.ecare.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An option entry with id, name, type, description, price, validity, remaining units, nested
 * sub-options, a tag and several flags. The two constructors fill different subsets of fields, and
 * the rest are set through setters or directly, since every field is public. toString prints every
 * field, nesting the sub-options' own output.
 */
public class Option implements Serializable {

    public String id;
    public String name;
    public String type;
    public String description;
    public boolean isEditable;
    public boolean status;
    public String price;
    public String validityType;
    public String validity;
    /**
     * Nested options of the same type, so an Option can form a tree; null unless the second
     * constructor or direct assignment sets it.
     */
    public ArrayList<Option> options;
    public String tag;
    public String categoryName;
    public String remainingUnits;
    public String vaultMilestone;
    /**
     * Filled from the first constructor's sufficientAmountPAYG parameter; it has no setter and is
     * false otherwise.
     */
    public boolean sufficientAmountPP;
    /**
     * Starts true, so options built without calling setNetSefOptionAvailable count as available.
     */
    public boolean isNetSefOptionAvailable = true;
    /**
     * Starts false and has no setter; only the first constructor or direct assignment changes it.
     */
    public boolean isNetflixOptionActive = false;
    public String termsOfUseKey;

    /**
     * Each setter assigns one field. categoryName, options, sufficientAmountPP and
     * isNetflixOptionActive have no setter and are assigned directly.
     */
    public void setId(String id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setType(String type) { this.type = type; }
    public void setEditable(boolean isEditable) { this.isEditable = isEditable; }
    public void setStatus(boolean status) { this.status = status; }
    public void setDescription(String description) { this.description = description; }
    public void setRemainingUnits(String remainingUnits) { this.remainingUnits = remainingUnits; }
    public void setValidityType(String validityType) { this.validityType = validityType; }
    public void setValidity(String validity) { this.validity = validity; }
    public void setPrice(String price) { this.price = price; }
    public void setVaultMilestone(String vaultMilestone) { this.vaultMilestone = vaultMilestone; }
    public void setTermsOfUseKey(String termsOfUseKey) { this.termsOfUseKey = termsOfUseKey; }
    public void setTag(String tag) { this.tag = tag; }
    public void setNetSefOptionAvailable(boolean isNetSefOptionAvailable) { this.isNetSefOptionAvailable = isNetSefOptionAvailable; }





    /**
     * Leaves every string and the nested list null, the plain boolean flags false, and
     * isNetSefOptionAvailable true.
     */
    public Option() {

    }

    /**
     * Sets no nested options, tag, vault milestone, category name or terms key, so those stay
     * null, and isNetSefOptionAvailable keeps its default true.
     */
    public Option(String id, String name, String type, String description, boolean isEditable, boolean status, String price, String validityType, String validity, String remainingUnits,boolean sufficientAmountPAYG, boolean isNetflixOptionActive) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.description = description;
        this.isEditable = isEditable;
        this.status = status;
        this.price = price;
        this.validityType = validityType;
        this.validity = validity;
        this.remainingUnits = remainingUnits;
        this.sufficientAmountPP = sufficientAmountPAYG;
        this.isNetflixOptionActive = isNetflixOptionActive;

    }

    /**
     * Takes nested options, tag and vault milestone but not the sufficient-amount or
     * isNetflixOptionActive flags, so both stay false. The list reference is stored as given.
     */
    public Option(String id, String name, String type, String description, boolean isEditable, boolean status, String price, String validityType, String validity, ArrayList<Option> options, String tag,String remainingUnits, String vaultMilestone) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.description = description;
        this.isEditable = isEditable;
        this.status = status;
        this.price = price;
        this.validityType = validityType;
        this.validity = validity;
        this.options = options;
        this.tag = tag;
        this.remainingUnits = remainingUnits;
        this.vaultMilestone = vaultMilestone;
    }

    @Override
    public String toString() {
        // String fields and sufficientAmountPP are wrapped in single quotes, while the other
        // booleans and termsOfUseKey are not. Example: id "7" begins "Option{id='7'". Nested
        // options print through ArrayList.toString, which calls each child's toString, so deep
        // trees give long output.
        return "Option{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", description='" + description + '\'' +
                ", isEditable=" + isEditable +
                ", status=" + status +
                ", price='" + price + '\'' +
                ", validityType='" + validityType + '\'' +
                ", validity='" + validity + '\'' +
                ", options=" + options +
                ", tag='" + tag + '\'' +
                ", categoryName='" + categoryName + '\'' +
                ", remainingUnits='" + remainingUnits + '\'' +
                ", vaultMilestone='" + vaultMilestone + '\'' +
                ", sufficientAmountPP='" + sufficientAmountPP + '\'' +
                ", isNetSefOptionAvailable=" + isNetSefOptionAvailable +
                ", isNetflixOptionActive=" + isNetflixOptionActive +
                ", termsOfUseKey=" + termsOfUseKey +
                '}';
    }
}
