/*
 * Ordered collection of name/value items usable in for-each loops through Iterable. add appends to
 * an internal ArrayList, keeping duplicates and nulls, and iteration follows insertion order.
 */
package com.tordarel.ecare.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProfileInfo implements Iterable<ProfileInfo.ProfileInfoItem> {

    private List<ProfileInfoItem> mProfileInfoItems;

    public ProfileInfo() {
        mProfileInfoItems = new ArrayList<>();
    }

    public void add(ProfileInfoItem profileInfoItem) {
        mProfileInfoItems.add(profileInfoItem);
    }

    /**
     * Returns the list's own iterator, so calling remove through it deletes items from this
     * collection.
     */
    @Override
    public Iterator<ProfileInfoItem> iterator() {
        return mProfileInfoItems.iterator();
    }

    /**
     * Static nested pair of public name and value strings, so it can be created without a
     * ProfileInfo instance.
     */
    public static class ProfileInfoItem {
        public String mName;
        public String mValue;
    }
}
