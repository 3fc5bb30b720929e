package com.tordarel.ecare.model;

import java.util.ArrayList;

/**
 * Exposes a label and a Category list without setters. types is package-private, so only
 * same-package code can assign it directly.
 */
public class CategoriesSupport {

    private String label;
    ArrayList<Category> types;

    public String getLabel() {
        return label;
    }

    public ArrayList<Category> getCategories() {
        return types;
    }
}
