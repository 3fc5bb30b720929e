/*
 * Converts hash sets, hash maps and ProfileInfo lists to JSON strings and back. Serialization
 * stores everything as JSON text. Deserialization rebuilds typed values through caller-supplied
 * StringConverter instances, so keys and elements round-trip only as far as their stored text can
 * be parsed back.
 */
package com.tordarel.ecare.util;

import com.tordarel.ecare.model.ProfileInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SerializationUtils {

    private SerializationUtils() {
        // empty
    }

    // <editor-fold defaultstate="collapsed" desc="HashSets">

    public static <T> String serializeHashSet(HashSet<T> set) {
        // Each element goes through JSONArray.put, so numbers and booleans stay JSON primitives;
        // deserializeHashSet reads them back with getString before converting.
        JSONArray array = new JSONArray();
        for (T item : set) {
            array.put(item);
        }
        return array.toString();
    }

    /**
     * Null or malformed JSON yields null rather than an empty set, and elements that convert to
     * equal values collapse into one. Exceptions thrown by the converter, such as
     * NumberFormatException, are not caught.
     */
    public static <T> HashSet<T> deserializeHashSet(String jsonSet, StringConverter<T> converter) {
        if (jsonSet == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(jsonSet);
            HashSet<T> set = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                String item = array.getString(i);
                set.add(converter.fromString(item));
            }
            return set;
        } catch (JSONException e) {
            return null;
        }
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="HashMaps">

    public static <K, V> String serializeHashMap(HashMap<K, V> map) {
        JSONObject object = new JSONObject();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            try {
                // Both key and value are stored as their toString text. A null key or value throws
                // NullPointerException, which this catch does not handle.
                object.put(entry.getKey().toString(), entry.getValue().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return object.toString();
    }

    /**
     * Handles null input the same way as deserializeHashSet. Each JSON value is read as text and
     * both sides pass through their converters; if two keys convert to equal values, only the last
     * one put is kept.
     */
    public static <K, V> HashMap<K, V> deserializeHashMap(String jsonMap, StringConverter<K> keyConverter, StringConverter<V> valueConverter) {
        if (jsonMap == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(jsonMap);
            HashMap<K, V> map = new HashMap<>();
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = object.getString(key);
                K mapKey = keyConverter.fromString(key);
                V mapValue = valueConverter.fromString(value);
                map.put(mapKey, mapValue);
            }
            return map;
        } catch (JSONException e) {
            return null;
        }
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="ProfileInfo">

    public static String serializeProfileInfo(ProfileInfo profileInfo) {
        // Each item becomes an object with name and value members, kept in iteration order.
        JSONArray array = new JSONArray();
        for (ProfileInfo.ProfileInfoItem item : profileInfo) {
            try {
                JSONObject object = new JSONObject();
                object.put(NAME_KEY, item.mName);
                object.put(VALUE_KEY, item.mValue);
                array.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array.toString();
    }

    /**
     * Unlike the set and map readers, malformed JSON returns the ProfileInfo built so far,
     * possibly empty, instead of null. A bad item stops the loop but keeps the items read before
     * it.
     */
    public static ProfileInfo deserializeProfileInfo(String jsonProfileInfo) {
        ProfileInfo profileInfo = new ProfileInfo();
        try {
            JSONArray array = new JSONArray(jsonProfileInfo);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                ProfileInfo.ProfileInfoItem item = new ProfileInfo.ProfileInfoItem();
                item.mName = object.getString(NAME_KEY);
                item.mValue = object.getString(VALUE_KEY);
                profileInfo.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return profileInfo;
    }

    /**
     * Member names shared by serializeProfileInfo and deserializeProfileInfo; changing one of them
     * makes previously stored data unreadable.
     */
    private static final String NAME_KEY = "name";
    private static final String VALUE_KEY = "value";

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="StringConverters">

    public interface StringConverter<T> {
        T fromString(String value);
    }

    public static class NullStringConverter implements StringConverter<String> {
        @Override
        public String fromString(String value) {
            return value;
        }
    }

    public static class StringToIntegerConverter implements StringConverter<Integer> {
        @Override
        public Integer fromString(String value) {
            // Throws NumberFormatException for non-numeric text, which the deserializers let
            // propagate.
            return Integer.parseInt(value);
        }
    }

    // </editor-fold>
}
