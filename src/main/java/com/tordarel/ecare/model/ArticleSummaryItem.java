/*
 * Pair of an article's identifier and title as public strings, both null until assigned.
 */
package com.tordarel.ecare.model;

public class ArticleSummaryItem {

    public String mId;
    public String mTitle;

}
