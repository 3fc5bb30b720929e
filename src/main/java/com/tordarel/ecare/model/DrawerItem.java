package com.tordarel.ecare.model;

/**
 * One row of the login drawer: a drawable resource id and its text.
 */
public class DrawerItem {
    private final int icon;
    private final String text;

    public DrawerItem(int icon, String text) {
        this.icon = icon;
        this.text = text;
    }

    public int getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }
}
