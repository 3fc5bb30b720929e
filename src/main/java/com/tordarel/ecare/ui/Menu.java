/*
 * Wraps a JSON menu tree and answers lookups against it. findMenuItem walks a dotted id such as
 * "2.3.1" down through each node's "menuItem" child array. menuItemFromJson turns a found node
 * into a flat MenuItem of flags, and isMenuItemVisible checks those flags for one ProfileType. The
 * enumerate methods list the visible children of a parent, either as ids in source order or as
 * tags or screen titles sorted into a fixed order. The tree is held as raw JSON and can be saved
 * and restored as text with serialize and deserialize; until a tree is set, every lookup finds
 * nothing.
 */
package com.tordarel.ecare.ui;

import com.tordarel.ecare.model.ProfileType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Menu {
    /**
     * Flat copy of one menu node's flags. mId holds the node's "order" value, and each boolean is
     * true only when the matching JSON string was exactly "1".
     */
    public static class MenuItem {
        public String mId;
        public String mTag;
        public String mScreen;

        public boolean mIsHidden;

        /**
         * Profile flags read from the "profileAccess" object, in order from the keys PP, BB, BA,
         * BM, RA and RM; the VPN flags below come from VB, VA and VM.
         */
        public boolean mIsVisibleForPrepaid;
        public boolean mIsVisibleForBusinessBasic;
        public boolean mIsVisibleForBusinessAdvanced;
        public boolean mIsVisibleForBusinessMaster;
        public boolean mIsVisibleForResidentialAdvanced;
        public boolean mIsVisibleForResidentialMaster;

        public boolean mIsVisibleForVpnBasic;
        public boolean mIsVisibleForVpnAdvanced;
        public boolean mIsVisibleForVpnMaster;
    }

    /**
     * Top-level array of menu nodes; each node has its own full "order" id and may hold children
     * in a "menuItem" array. Stays null after the no-argument constructor until deserialize
     * succeeds.
     */
    private JSONArray mRootMenuNode;

    public Menu(JSONArray rootMenuNode) {
        mRootMenuNode = rootMenuNode;
    }

    public Menu() {
    }

    /**
     * Every key read here is required. A node lacking any of them, or lacking the profileAccess
     * object, throws and comes back as null rather than as a partly filled item; isMenuItemVisible
     * then treats that null as not visible.
     */
    private static MenuItem menuItemFromJson(JSONObject jsonMenuNode) {
        try {
            MenuItem menuItem = new MenuItem();
            menuItem.mId = jsonMenuNode.getString("order");
            menuItem.mTag = jsonMenuNode.getString("tag");
            menuItem.mScreen = jsonMenuNode.getString("screen");
            menuItem.mIsHidden = jsonMenuNode.getString("isHidden").equals("1");

            JSONObject profileAccess = jsonMenuNode.getJSONObject("profileAccess");
            menuItem.mIsVisibleForPrepaid = profileAccess.getString("PP").equals("1");
            menuItem.mIsVisibleForBusinessBasic = profileAccess.getString("BB").equals("1");
            menuItem.mIsVisibleForBusinessAdvanced = profileAccess.getString("BA").equals("1");
            menuItem.mIsVisibleForBusinessMaster = profileAccess.getString("BM").equals("1");
            menuItem.mIsVisibleForResidentialAdvanced = profileAccess.getString("RA").equals("1");
            menuItem.mIsVisibleForResidentialMaster = profileAccess.getString("RM").equals("1");

            menuItem.mIsVisibleForVpnBasic = profileAccess.getString("VB").equals("1");
            menuItem.mIsVisibleForVpnAdvanced = profileAccess.getString("VA").equals("1");
            menuItem.mIsVisibleForVpnMaster = profileAccess.getString("VM").equals("1");

            return menuItem;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Scans one level for the first child whose "order" equals id exactly, so children are matched
     * by their full dotted id, not by the last segment. A child without "order" throws and ends
     * the scan with null, even if a later child would match.
     */
    private static JSONObject findMenuItemAtNode(JSONArray node, String id) {
        if (node == null) {
            return null;
        }

        try {
            for (int i = 0; i < node.length(); ++i) {
                JSONObject child = node.getJSONObject(i);
                if (child.getString("order").equals(id)) {
                    return child;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * isHidden overrides every profile flag, and any profile type not listed in the switch falls
     * to false.
     */
    public static boolean isMenuItemVisible(MenuItem menuItem, ProfileType profileType) {
        if (menuItem == null) {
            return false;
        }

        if (menuItem.mIsHidden) {
            return false;
        }

        switch (profileType) {
            case PREPAID:
                return menuItem.mIsVisibleForPrepaid;
            case BUSINESS_BASIC:
                return menuItem.mIsVisibleForBusinessBasic;
            case BUSINESS_ADVANCED:
                return menuItem.mIsVisibleForBusinessAdvanced;
            case BUSINESS_MASTER:
                return menuItem.mIsVisibleForBusinessMaster;
            case RESIDENTIAL_ADVANCED:
                return menuItem.mIsVisibleForResidentialAdvanced;
            case RESIDENTIAL_MASTER:
                return menuItem.mIsVisibleForResidentialMaster;
            case VPN_BASIC:
                return menuItem.mIsVisibleForVpnBasic;
            case VPN_ADVANCED:
                return menuItem.mIsVisibleForVpnAdvanced;
            case VPN_MASTER:
                return menuItem.mIsVisibleForVpnMaster;
            default:
                return false;
        }
    }

    /**
     * Produces the text that deserialize reads back; returns null when no tree is held.
     */
    public String serialize() {
        if (mRootMenuNode == null) {
            return null;
        }

        return mRootMenuNode.toString();
    }

    /**
     * On malformed text the exception is only logged and the previous tree, possibly null, is
     * kept.
     */
    public void deserialize(String menu) {
        try {
            mRootMenuNode = new JSONArray(menu);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when the path leads nowhere and when the node found lacks a required key.
     */
    public MenuItem findMenuItemById(String id) {
        JSONObject menuItem = findMenuItem(id);
        if (menuItem == null) {
            return null;
        }
        return Menu.menuItemFromJson(menuItem);
    }

    /**
     * Keeps only children visible for profileType; a child that cannot be read is skipped and the
     * loop goes on. Known tags are placed by fixed slot, and unknown tags are appended wherever
     * the list ends at that moment, so their final place depends on arrival order.
     */
    public List<String> enumerateTagsFromDynamicItemsForParent(String parentId, ProfileType profileType) {
        List<String> result = new ArrayList<>();
        JSONArray dynamicItems = enumerateDynamicItemsForParent(parentId);
        for (int i = 0; i < dynamicItems.length(); ++i) {
            try {
                JSONObject menuNode = dynamicItems.getJSONObject(i);
                MenuItem menuItem = Menu.menuItemFromJson(menuNode);
                if (Menu.isMenuItemVisible(menuItem, profileType)) {
                    String tag = menuNode.getString("tag");
                    // Slot for each known tag, 0 to 10; -1 marks a tag without a slot, which is
                    // appended instead.
                    int index = -1;
                    switch (tag) {
                        case "active":
                            index = 0;
                            break;
                        case "promo":
                            index = 1;
                            break;
                        case "available":
                            index = 2;
                            break;
                        case "fixed":
                            index = 3;
                            break;
                        case "tv_paketi":
                            index = 4;
                            break;
                        case "security":
                            index = 5;
                            break;
                        case "media_services_mob":
                            index = 6;
                            break;
                        case "media_services_fix":
                            index = 7;
                            break;
                        case "insurance_fix":
                            index = 8;
                            break;
                        case "insurance_mob":
                            index = 9;
                            break;
                        case "barrings":
                            index = 10;
                            break;
                    }

                    // Example: seeing "barrings" and then "active" pads the list to 11 entries,
                    // with active at 0, nulls at 1 to 9 and barrings at 10. The padding is
                    // stripped below, leaving [active, barrings]. An unknown tag already in the
                    // slot moves to the end, and a repeated known tag appears once.
                    if (index != -1) {
                        // Grows the list until the slot exists; for example, index 3 on an empty
                        // list adds four nulls.
                        while (result.size() <= index) {
                            // pad with nulls to resize
                            result.add(null);
                        }
                        String previous = result.set(index, tag);
                        if (previous != null && !previous.equals(tag)) {
                            result.add(previous);
                        }
                    } else {
                        result.add(tag);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Removes every padding null at once, closing the gaps left by unused slots.
        result.removeAll(Collections.singleton(null));
        return result;
    }

    /**
     * Uses the same slot algorithm as the tag version, keyed on the "screen" title. Example:
     * "Fixed bundles" pads to [null, null, null, Fixed bundles], then "Roaming" is appended at 4,
     * then "Active services" fills slot 0. Stripping the nulls leaves [Active services, Fixed
     * bundles, Roaming]. A later "Tv_paketi services" would take slot 4 and push Roaming to the
     * end.
     */
    public List<String> enumerateTagsTitlesFromDynamicItemsForParent(String parentId, ProfileType profileType) {
        List<String> result = new ArrayList<>();
        JSONArray dynamicItems = enumerateDynamicItemsForParent(parentId);
        for (int i = 0; i < dynamicItems.length(); ++i) {
            try {
                JSONObject menuNode = dynamicItems.getJSONObject(i);
                MenuItem menuItem = Menu.menuItemFromJson(menuNode);
                if (Menu.isMenuItemVisible(menuItem, profileType)) {
                    String screen = menuNode.getString("screen");
                    int index = -1;
                    switch (screen) {
                        case "Active services":
                            index = 0;
                            break;
                        case "Promotional services":
                            index = 1;
                            break;
                        case "Available services":
                            index = 2;
                            break;
                        case "Fixed bundles":
                            index = 3;
                            break;
                        case "Tv_paketi services":
                            index = 4;
                            break;
                        case "Security services":
                            index = 5;
                            break;
                        case "Media Mob services":
                            index = 6;
                            break;
                        case "Media Fix services":
                            index = 7;
                            break;
                        case "Insurance Fix services":
                            index = 8;
                            break;
                        case "Insurance Mob services":
                            index = 9;
                            break;
                        case "Barrings":
                            index = 10;
                            break;
                    }

                    if (index != -1) {
                        while (result.size() <= index) {
                            // pad with nulls to resize
                            result.add(null);
                        }
                        String previous = result.set(index, screen);
                        if (previous != null && !previous.equals(screen)) {
                            result.add(previous);
                        }
                    } else {
                        result.add(screen);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        result.removeAll(Collections.singleton(null));
        return result;
    }


    /**
     * Returns the "order" ids of the visible children in source order, with no slot sorting and no
     * removal of duplicates.
     */
    public List<String> enumerateCarouselFromDynamicItemsForParent(String parentId, ProfileType profileType) {
        List<String> result = new ArrayList<>();
        JSONArray dynamicItems = enumerateDynamicItemsForParent(parentId);
        for (int i = 0; i < dynamicItems.length(); ++i) {
            try {
                JSONObject menuNode = dynamicItems.getJSONObject(i);
                MenuItem menuItem = Menu.menuItemFromJson(menuNode);
                if (Menu.isMenuItemVisible(menuItem, profileType)) {
                    result.add(menuNode.getString("order"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public JSONArray getCategoriesDropdown(String parentId) {
        return null;
    }

    /**
     * Never returns null. A missing parent, or one without a "menuItem" array, yields an empty
     * array, so callers can loop without checks.
     */
    private JSONArray enumerateDynamicItemsForParent(String parentId) {
        JSONArray dynamicItems = new JSONArray();

        JSONObject parent = findMenuItem(parentId);
        if (parent != null) {
            try {
                dynamicItems = parent.getJSONArray("menuItem");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return dynamicItems;
    }

    /**
     * Resolves a dotted path level by level. For "2.3.1" it finds "2" in the root, then "2.3"
     * among that node's children, and after the last dot the final lookup finds "2.3.1" there. An
     * id without a dot is looked up in the root only. A missing level, or one without a "menuItem"
     * array, gives null.
     */
    private JSONObject findMenuItem(String id) {
        try {
            JSONArray currentNode = mRootMenuNode;
            // dotIndex starts at -1 so the first search begins at position 0; each later pass
            // starts one past the previous dot.
            for (int dotIndex = -1; (dotIndex = id.indexOf(".", ++dotIndex)) != -1; ) {
                String currentId = id.substring(0, dotIndex);
                JSONObject currentChild = findMenuItemAtNode(currentNode, currentId);
                if (currentChild == null) {
                    return null;
                }
                currentNode = currentChild.getJSONArray("menuItem");
            }

            return findMenuItemAtNode(currentNode, id);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unknown ids and unreadable nodes count as not visible.
     */
    public boolean isMenuItemVisible(String id, ProfileType profileType) {
        return Menu.isMenuItemVisible(findMenuItemById(id), profileType);
    }
}
