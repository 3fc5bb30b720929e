/*
 * Holds UI strings as key-to-text pairs, filled from a JSON object or restored from a serialized
 * form, and returns a visible placeholder for any key it lacks.
 */
package com.tordarel.ecare.ui;

import com.tordarel.ecare.util.SerializationUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StringTable {
    /**
     * Replaced as a whole by deserialize.
     */
    private HashMap<String, String> mStrings;

    public StringTable() {
        mStrings = new HashMap<String, String>();
    }

    /**
     * Copies each key of the JSON object as text; a key whose value cannot be read as a string is
     * logged and skipped, so the table may be partial.
     */
    public StringTable(JSONObject jsonObject) {

        this();

        Iterator<String> keys = jsonObject.keys();

        while (keys.hasNext()) {
            try {
                final String key = keys.next();
                addString(key, jsonObject.getString(key));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void addString(String key, String value) {
        // the first value stored for a key is kept
        if (mStrings.containsKey(key)) {
            return;
        }
        mStrings.put(key, value);
    }

    /**
     * Never returns null: an absent key, or a null map, gives a marker such as "<greeting
     * missing>" for the key greeting.
     */
    public String getString(String key) {
        if (mStrings != null) {
            final String value = mStrings.get(key);
            return (value == null ? String.format(Locale.US, "<%s missing>", key) : value);
        }

        return String.format(Locale.US, "<%s missing>", key);
    }

    public String serialize() {
        return SerializationUtils.serializeHashMap(mStrings);
    }

    public void deserialize(String serialized) {
        final SerializationUtils.NullStringConverter converter = new SerializationUtils.NullStringConverter();
        mStrings = SerializationUtils.deserializeHashMap(serialized, converter, converter);
    }

    public boolean isStringTableEmpty() {
        return mStrings == null || mStrings.isEmpty();
    }

    /**
     * Always the opposite of isStringTableEmpty.
     */
    public boolean hasStrings() {
        return mStrings != null && mStrings.size() > 0;
    }
}
