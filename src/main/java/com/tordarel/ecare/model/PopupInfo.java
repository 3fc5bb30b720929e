package com.tordarel.ecare.model;

/**
 * Popup attributes as strings that start empty rather than null, plus an overdueamount flag that
 * starts false.
 */
public class PopupInfo {

    public String bpoName = "";
    public String promoId = "";
    public String promoSegment = "";
    public String typeOfPopup = "";
    public String popupHW = "";
    public boolean overdueamount = false;

}
