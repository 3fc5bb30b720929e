/*
 * Maps the consent enums to the strings the backend uses and pulls one consent out of a consents
 * JSON response. parseData walks GetConsents and then ConsentGroupList, and deserializes that list
 * with Gson into ConsentGroup objects. It then scans the groups and their consents in list order
 * for the first consent whose code matches the requested ConsentCode. It copies that consent's
 * checked flag, group code and switch values into a fresh ConsentData. getConsentSource reads the
 * profile type from the App singleton on each call, so its result follows the current profile.
 */
package com.tordarel.ecare.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tordarel.ecare.App;
import com.tordarel.ecare.model.Consent;
import com.tordarel.ecare.model.ConsentAttribute;
import com.tordarel.ecare.model.ConsentAttributeListValue;
import com.tordarel.ecare.model.ConsentData;
import com.tordarel.ecare.model.ConsentGroup;
import com.tordarel.ecare.model.ProfileType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConsentUtil {
    /**
     * Each enum here overrides toString to return its wire string, so code that needs the backend
     * value must call toString(), not name().
     */
    public enum ConsentSource {
        POSTPAID("SUGAR-POP"),
        PREPAID("SUGAR-PRP");

        private final String source;
        ConsentSource(String source) {
            this.source = source;
        }

        @Override
        public String toString() {
            return source;
        }
    }

    public enum ConsentCode {
        PROFILING("PROFILING"),
        DM("DM");

        private final String code;
        ConsentCode(String code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return code;
        }
    }

    public enum ConsentAttributeValue {
        CALL("CALL"),
        E_MAIL("E_MAIL"),
        POST("POST"),
        SMS("SMS"),
        APP("APP"),
        SOCIAL("SOCIAL");

        private final String value;
        ConsentAttributeValue(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public enum ConsentChecked {
        YES("YES"),
        NO("NO"),
        /**
         * NAN is the only constant in these enums whose string differs from its name: it yields
         * "N/A".
         */
        NAN("N/A");

        private final String status;
        ConsentChecked(String status) {
            this.status = status;
        }

        @Override
        public String toString() {
            return status;
        }
    }


    public static String getConsentSource() {
        // Only ProfileType.PREPAID gives the prepaid source; every other profile type, and null
        // since the check uses ==, gives the postpaid source.
        return App.getApplication().getProfileType() == ProfileType.PREPAID ? ConsentSource.PREPAID.toString() : ConsentSource.POSTPAID.toString();
    }

    /**
     * Always returns a non-null ConsentData with consentCode set; the other fields keep their
     * defaults when GetConsents or ConsentGroupList is absent, when nothing matches, or when
     * parsing throws before a match.
     */
    public static ConsentData parseData(JSONObject jsonObject, ConsentCode consentCode) {
        ConsentData consentData = new ConsentData();
        consentData.consentCode = consentCode;
        if (jsonObject.has("GetConsents")) {
            try {
                // getJSONObject and getJSONArray throw when the value has another JSON type; those
                // errors and Gson syntax errors fall into the empty catch below, which leaves
                // consentData as it was.
                JSONObject getConsentsJsonObject = jsonObject.getJSONObject("GetConsents");
                if (getConsentsJsonObject != null && getConsentsJsonObject.has("ConsentGroupList")) {
                    JSONArray consentGroupListJsonArray = getConsentsJsonObject.getJSONArray("ConsentGroupList");
                    if (consentGroupListJsonArray != null) {
                        Gson gson = new Gson();
                        // The anonymous TypeToken subclass keeps the generic List<ConsentGroup>
                        // type at runtime, so Gson builds ConsentGroup elements instead of generic
                        // maps.
                        Type listType = new TypeToken<List<ConsentGroup>>() {
                        }.getType();
                        List<ConsentGroup> consentGroups = gson.fromJson(consentGroupListJsonArray.toString(), listType);
                        if (consentGroups != null) {
                            for (ConsentGroup group : consentGroups) {
                                if (group != null && group.getConsentList() != null) {
                                    for (Consent consent : group.getConsentList()) {
                                        // Matching ignores case, so a consent coded "dm" matches
                                        // ConsentCode.DM; the first match in list order wins, and
                                        // later consents and groups are not examined.
                                        if (consent != null && consent.getConsentCode() != null && consent.getConsentCode().equalsIgnoreCase(consentCode.toString())) {
                                            // A new list is filled rather than keeping the
                                            // attribute's own list; if the consent has no
                                            // attributes, or none with list values, switchesState
                                            // becomes this empty list, not null.
                                            List<ConsentAttributeListValue> switchesState = new ArrayList<>();
                                            if (consent.getAttributeList() != null) {
                                                // Only the first attribute that has list values is used
                                                for (ConsentAttribute attribute : consent.getAttributeList()) {
                                                    if (attribute.getListValueList() != null) {
                                                        consentData.attributeCode = attribute.getAttributeCode();
                                                        switchesState.addAll(attribute.getListValueList());
                                                        break;
                                                    }
                                                }
                                            }
                                            consentData.switchesState = switchesState;
                                            consentData.isChecked = consent.getChecked();
                                            consentData.groupCode = group.getGroupCode();
                                            return consentData;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        return consentData;
    }
}
