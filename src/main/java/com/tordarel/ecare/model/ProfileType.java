/*
 * Defines the subscriber profile variants and converts between them and two textual forms.
 * fromString turns a two-letter code into a constant, and fromProfileType collapses a constant
 * into a broad family name. The two methods are not inverses: fromString reads the short codes
 * held in the private constants, while fromProfileType emits words such as "BUSINESS" that
 * fromString does not match.
 */
package com.tordarel.ecare.model;

public enum ProfileType {
    PREPAID,
    BUSINESS_BASIC,
    BUSINESS_ADVANCED,
    BUSINESS_MASTER,
    RESIDENTIAL_ADVANCED,
    RESIDENTIAL_MASTER,
    VPN_BASIC,
    VPN_ADVANCED,
    VPN_MASTER,
    /**
     * UNKNOWN is the fallback for any code fromString cannot match, and fromProfileType maps it to
     * an empty family name.
     */
    UNKNOWN;

    /**
     * Codes are matched case-sensitively with equals, so "bb" or " BB" yields UNKNOWN rather than
     * BUSINESS_BASIC.
     */
    private static final String PROFILE_BUSINESS_ADVANCED = "BA";
    private static final String PROFILE_BUSINESS_BASIC = "BB";
    private static final String PROFILE_BUSINESS_MASTER = "BM";
    private static final String PROFILE_PREPAID = "PP";
    private static final String PROFILE_RESIDENTIAL_ADVANCED = "RA";
    private static final String PROFILE_RESIDENTIAL_MASTER = "RM";
    private static final String PROFILE_VPN_ADVANCED = "VA";
    private static final String PROFILE_VPN_BASIC = "VB";
    private static final String PROFILE_VPN_MASTER = "VM";

    public static ProfileType fromString(final String s) {
        // equals is called on the argument, so a null code throws NullPointerException instead of
        // returning UNKNOWN.
        if (s.equals(PROFILE_PREPAID)) {
            return PREPAID;
        } else if (s.equals(PROFILE_BUSINESS_BASIC)) {
            return BUSINESS_BASIC;
        } else if (s.equals(PROFILE_BUSINESS_ADVANCED)) {
            return BUSINESS_ADVANCED;
        } else if (s.equals(PROFILE_BUSINESS_MASTER)) {
            return BUSINESS_MASTER;
        } else if (s.equals(PROFILE_RESIDENTIAL_ADVANCED)) {
            return RESIDENTIAL_ADVANCED;
        } else if (s.equals(PROFILE_RESIDENTIAL_MASTER)) {
            return RESIDENTIAL_MASTER;
        } else if (s.equals(PROFILE_VPN_BASIC)) {
            return VPN_BASIC;
        } else if (s.equals(PROFILE_VPN_ADVANCED)) {
            return VPN_ADVANCED;
        } else if (s.equals(PROFILE_VPN_MASTER)) {
            return VPN_MASTER;
        } else {
            return UNKNOWN;
        }
    }

    public static String fromProfileType(ProfileType type) {
        // Switching on a null type throws NullPointerException. Levels within a family collapse to
        // one name; for example, VPN_ADVANCED gives "VPN".
        switch (type) {
            case PREPAID:
                return "PREPAID";
            case VPN_BASIC:
            case VPN_ADVANCED:
            case VPN_MASTER:
                return "VPN";
            case RESIDENTIAL_ADVANCED:
            case RESIDENTIAL_MASTER: {
                return "RESIDENTIAL";
            }
            case BUSINESS_BASIC:
            case BUSINESS_ADVANCED:
            case BUSINESS_MASTER: {
                return "BUSINESS";
            }
            // Only UNKNOWN reaches this branch, and it gets an empty string rather than null.
            default:
                return "";
        }
    }
}
