/*
 * Holds one message as plain mutable fields that callers fill through setters and read back
 * through getters, with no checks, parsing or copying in between, so any value, including null, is
 * stored as given.
 */
package com.tordarel.ecare.model;

/**
 * One inbox notification, filled from an InboxList entry. expanded is local UI state. The offer
 * fields are read for "offers" messages but nothing sets them, so they stay null and 0.
 */
public class InboxMessage {
    /**
     * Kept as the raw strings passed to the setters; nothing here parses or compares these bounds,
     * so their format and meaning are up to the callers.
     */
    private String validTo;
    private String validFrom;
    private String msgType;
    private String title;
    private String body;
    private String url;
    private String openScreen;
    private String fcmId;
    private String offerId;
    private String offerImageUrl;
    private int offerSelected;
    /**
     * Both flags start false, so a new message counts as unread and collapsed until setRead or
     * setExpanded says otherwise.
     */
    private boolean read;
    private boolean expanded;

    public String getValidTo() {
        return validTo;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getOpenScreen() {
        return openScreen;
    }

    public void setOpenScreen(String openScreen) {
        this.openScreen = openScreen;
    }

    public String getFcmId() {
        return fcmId;
    }

    public void setFcmId(String fcmId) {
        this.fcmId = fcmId;
    }

    public String getOfferId() {
        return offerId;
    }

    public String getOfferImageUrl() {
        return offerImageUrl;
    }

    public int getOfferSelected() {
        return offerSelected;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Only the field changes and nothing is notified, so whatever shows the row must be refreshed
     * by the caller.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
