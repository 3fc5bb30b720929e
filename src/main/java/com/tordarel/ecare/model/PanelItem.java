package com.tordarel.ecare.model;

/**
 * One tile of the home panel. title and icon are string-table keys; index is the sort position.
 */
public class PanelItem {
    private final int index;
    private final String title;
    private final String icon;

    public PanelItem(int index, String title, String icon) {
        this.index = index;
        this.title = title;
        this.icon = icon;
    }

    public int getIndex() {
        return index;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }
}
