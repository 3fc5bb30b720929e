package com.tordarel.ecare.model;

import java.util.ArrayList;

/**
 * One support ticket category from the "new_dropdown_items" text, parsed with Gson. The spinner
 * shows toString, which is the name.
 */
public class Category {

    private String name;
    private String type;
    private ArrayList<CategoryOptions> options;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public ArrayList<CategoryOptions> getOptions() {
        return options;
    }

    @Override
    public String toString() {
        return name;
    }
}
