/*
 * Static helpers called from across the app: mailing a debug log, reporting non-fatal exceptions
 * to an analytics tracker, mapping month numbers to keys, filtering menu and category lists,
 * building default offer cards, comparing version strings, opening an app store and shifting a
 * validity date. Several methods read shared state from App.getApplication(), namely the profile
 * type and whether the current number is fixed, so the same input can give different results
 * depending on the current subscriber, and the App must already be set up when they run.
 * isMobileNumber feeds getPromoUserType, isInClosedRange feeds getDigitalTreeGrowthNumber, and
 * isPackageInstalled decides which store openAppStore targets. Both offer builders use the same
 * rule: one string resource holds the name and the description separated by a blank line.
 */
package com.tordarel.ecare.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.model.ProfileType;
import com.tordarel.ecare.model.TargetedOffer;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Various utils
 */

public class Utils {

    /**
     * The attachment is always logEcare.file at the external storage root, shared through the
     * app's FileProvider. The file is attached without checking that it exists.
     */
    static public void sendMail(Context context) {
        String path = Environment.getExternalStorageDirectory().getPath() + "/";
        // Prints the full log path to standard output so the location being attached can be
        // checked in the device log.
        System.out.println("File directory: " + path +"logEcare.file");

        File file = new File(path ,"logEcare.file");
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"debug@mail.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "MojVipLog");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Debug");
            // getUriForFile only works if a FileProvider with the authority
            // "<package>.fileprovider" is declared and its paths cover external storage; otherwise
            // it throws IllegalArgumentException, which the catch below does not handle.
            emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file));
            // The receiving mail app needs this grant to read the content URI; without it the
            // attachment cannot be opened by the other app.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Wrapping the intent in a chooser lets the user pick among all apps that handle
            // ACTION_SEND.
            context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch(ActivityNotFoundException e) {
            Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public static void sendException(Context context, Tracker tracker, Exception e) {
        tracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(
                        new StandardExceptionParser(context, null) // Context and optional collection of package names
                                // to be used in reporting the exception.
                                .getDescription(Thread.currentThread().getName(), e))
                .setFatal(false)
                .build());
    }

    /**
     * Returns a string key, not a localized name, so the caller must resolve it. Months 1 to 9 are
     * accepted with or without a leading zero; "10" to "12" only in their two-digit form. Null,
     * "00", "13" or any other text all give "".
     */
    public static String getMonthAsString(String month) {
        if (month == null) {
            return "";
        }
        switch (month) {
            case "1":case "01":
                return "month_name_1";
            case "2":case "02":
                return "month_name_2";
            case "3":case "03":
                return "month_name_3";
            case "4":case "04":
                return "month_name_4";
            case "5":case "05":
                return "month_name_5";
            case "6":case "06":
                return "month_name_6";
            case "7":case "07":
                return "month_name_7";
            case "8":case "08":
                return "month_name_8";
            case "9":case "09":
                return "month_name_9";
            case "10":
                return "month_name_10";
            case "11":
                return "month_name_11";
            case "12":
                return "month_name_12";
            default:
                return "";
        }
    }

    public static boolean isMobileNumber(String MSISDN){
        // Null and empty input give false through TextUtils.isEmpty before any prefix test runs.
        // Otherwise the number counts as mobile if it starts with any of the four listed prefixes;
        // anything else is treated as a fixed line by getPromoUserType.
        boolean ret = !TextUtils.isEmpty(MSISDN) &&
                (MSISDN.startsWith("+3897") || MSISDN.startsWith("3897") || MSISDN.startsWith("07") || MSISDN.startsWith("003897"));
        return ret;
    }

    /**
     * Determine sub type of different user user types.
     *
     * @param MSISDN Subscriber MSISDN
     * @return Prepaid, postpaid, or fixed user sub type
     */
    public static String getPromoUserType(String MSISDN){
        String ret;

        if (!isMobileNumber(MSISDN)){
            // This means that current user is fixed line subscriber.
            ret = "fixed";
        } else {
            // Only consulted for numbers that passed isMobileNumber, so a fixed-line number is
            // never reported as prepaid even if the profile type says PREPAID.
            if (App.getApplication().getProfileType().equals(ProfileType.PREPAID)) {
                // Subscriber is mobile and prepaid... for sure!
                ret = "prepaid";
            } else {
                // Subscriber is rather mobile postpaid, or business postpaid... we are currently just returning
                // mobile postpaid
                ret = "postpaid";
            }
        }
        return ret;
    }

    public static TargetedOffer getDefaultTargetedOfferForProfileType(App application){
        TargetedOffer targetedOffer = new TargetedOffer();
        String offerNameAndDescription;
        String offerImageKey;
        // The branch is chosen from App.getApplication()'s profile type, not from the application
        // argument, which is only used to look up strings. Profile types without a case, such as
        // residential basic or postpaid, fall to the default keys.
        switch (App.getApplication().getProfileType()){
            case RESIDENTIAL_ADVANCED:
                offerNameAndDescription = application.getString("mcare_offer_ra_text");
                offerImageKey = application.getString("mcare_offer_ra_img");
                break;
            case RESIDENTIAL_MASTER:
                offerNameAndDescription = application.getString("mcare_offer_rm_text");
                offerImageKey = application.getString("mcare_offer_rm_img");
                break;
            case BUSINESS_BASIC:
                offerNameAndDescription = application.getString("mcare_offer_bb_text");
                offerImageKey = application.getString("mcare_offer_bb_img");
                break;
            case BUSINESS_ADVANCED:
                offerNameAndDescription = application.getString("mcare_offer_ba_text");
                offerImageKey = application.getString("mcare_offer_ba_img");
                break;
            case BUSINESS_MASTER:
                offerNameAndDescription = application.getString("mcare_offer_bm_text");
                offerImageKey = application.getString("mcare_offer_bm_img");
                break;
            case PREPAID:
                offerNameAndDescription = application.getString("mcare_offer_pp_text");
                offerImageKey = application.getString("mcare_offer_pp_img");
                break;
            default:
                offerNameAndDescription = application.getString("no_targeted_offers_found");
                offerImageKey = application.getString("mcare_offer");
        }
        // An empty resource string yields an offer with empty name and description instead of
        // splitting.
        if (!offerNameAndDescription.isEmpty()){
            // Name and description are separated by a blank line. Example: "Offer A\n\nDetails"
            // gives name "Offer A" and description "Details". Text with no blank line gives one
            // part, so the whole text is the name; three or more parts keep only the first as name
            // and leave the description empty.
            String[] offerArr = offerNameAndDescription.split("\n\n");
            if (offerArr.length == 2) {
                targetedOffer.description = offerArr[1];
            } else {
                targetedOffer.description = "";
            }
            targetedOffer.name = offerArr[0];
        } else {
            targetedOffer.name = "";
            targetedOffer.description = "";
        }
        targetedOffer.imageKey = offerImageKey;
        // A null id marks this offer as the built-in default for the profile type.
        targetedOffer.id = null;
        return targetedOffer;
    }

    /**
     * Same name and description split as getDefaultTargetedOfferForProfileType, but both string
     * keys come from the caller and the id is the fixed value "banner_offer".
     */
    public static TargetedOffer geDefaultBannerOffer(App application, String bannerImgKey, String bannerOfferKey){
        TargetedOffer targetedOffer = new TargetedOffer();
        String offerNameAndDescription = application.getString(bannerOfferKey);
        String offerImageKey = application.getString(bannerImgKey);

        if (!offerNameAndDescription.isEmpty()){
            String[] offerArr = offerNameAndDescription.split("\n\n");
            if (offerArr.length == 2) {
                targetedOffer.description = offerArr[1];
            } else {
                targetedOffer.description = "";
            }
            targetedOffer.name = offerArr[0];
        } else {
            targetedOffer.name = "";
            targetedOffer.description = "";
        }
        targetedOffer.imageKey = offerImageKey;
        targetedOffer.id = "banner_offer";
        return targetedOffer;
    }

    /**
     * A null activity, or any exception while reading package info, gives an empty string, so
     * callers never see the exception.
     */
    public static String getVersionString(@Nullable Activity activity) {
        if(activity != null){
            try {
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                return pInfo.versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
        return "";
    }

    /**
     * Remove options for fixed number that don't have anything to do with fixed number
     * If current number is mobile it will delete options that are fix
     * If current number is fix it will delete options that are not fix
     *
     * @param list List of options for a side menu
     * @return cleaned array
     */
    public static List<String> cleanArrayForFixedNumber(List<String> list){
        // Builds a new list and leaves the input unchanged; order and duplicates of kept entries
        // are preserved.
        List<String> newArray = new ArrayList<>();
        // keep only fix related options if current number is fixed
        if (App.getApplication().isMsisdnFixed()){
            for (int i = 0; i < list.size(); i++){
                // Exact case-insensitive matches only. For a fixed number five keys survive,
                // "active" among them; everything else is dropped.
                if (list.get(i).equalsIgnoreCase("active") || list.get(i).equalsIgnoreCase("fixed") || list.get(i).equalsIgnoreCase("media_services_fix") || list.get(i).equalsIgnoreCase("tv_paketi") || list.get(i).equalsIgnoreCase("insurance_fix")){
                    newArray.add(list.get(i));
                }
            }
        } else {
            // this is to filter out fix services if current number is mobile
            for (int i = 0; i < list.size(); i++){
                // For a mobile number the four fixed-only keys are dropped; "active" is not among
                // them, so it is kept in both modes.
                if (!(list.get(i).equalsIgnoreCase("fixed") || list.get(i).equalsIgnoreCase("media_services_fix") || list.get(i).equalsIgnoreCase("tv_paketi") || list.get(i).equalsIgnoreCase("insurance_fix"))){
                    newArray.add(list.get(i));
                }
            }
        }
        return newArray;
    }

    /**
     * Unlike cleanArrayForFixedNumber this matches substrings of the lowercased name. Any name
     * containing "fix" matches, which already covers "fixed", so "Media Fix services" is kept for
     * a fixed number and removed for a mobile one.
     */
    public static List<String> cleanCategoryNamesForFixedNumber(List<String> list){
        List<String> newArray = new ArrayList<>();
        // is MSISDN fixed
        if (App.getApplication().isMsisdnFixed()){
            for (int i = 0; i < list.size(); i++){
                if (list.get(i).toLowerCase().contains("active") || list.get(i).toLowerCase().contains("fixed") || list.get(i).toLowerCase().contains("fix") || list.get(i).toLowerCase().contains("tv_paketi")){
                    newArray.add(list.get(i));
                }
            }
        } else {
            // this is to filter out fix services if current number is mobile
            for (int i = 0; i < list.size(); i++){
                if (!(list.get(i).toLowerCase().contains("fix") || list.get(i).toLowerCase().contains("fixed") || list.get(i).toLowerCase().contains("tv_paketi"))){
                    newArray.add(list.get(i));
                }
            }
        }
        return newArray;
    }

    /**
     * Case-insensitive match on the parent category name decides the analytics type; a null
     * parentName throws NullPointerException. Every unmatched parent, and every unmatched child
     * under "Available services", ends up as BARRINGS.
     */
    public static FirebaseLogHelper.PurchasingOfServicesType getCategoryType(String parentName, String childName){
        FirebaseLogHelper.PurchasingOfServicesType type;
        if (parentName.equalsIgnoreCase("Fixed bundles")){
            type = FirebaseLogHelper.PurchasingOfServicesType.FIXED;
        } else if (parentName.equalsIgnoreCase("Active services")){
            type = FirebaseLogHelper.PurchasingOfServicesType.FIXED; // Also fixed
        } else if (parentName.equalsIgnoreCase("Available services")){
            // The child name is accepted in three spellings, including Cyrillic, so the same
            // category maps to one type whatever the display language.
            if (childName.equalsIgnoreCase("Nacionale") || childName.equalsIgnoreCase("National") || childName.equalsIgnoreCase("Национални")){
                type = FirebaseLogHelper.PurchasingOfServicesType.AVAILABLE_NATIONAL;
            } else if (childName.equalsIgnoreCase("Roaming") || childName.equalsIgnoreCase("Роаминг")){
                type = FirebaseLogHelper.PurchasingOfServicesType.AVAILABLE_ROAMING;
            } else {
                type = FirebaseLogHelper.PurchasingOfServicesType.BARRINGS;
            }
        } else if (parentName.equalsIgnoreCase("Promotional services")){
            type = FirebaseLogHelper.PurchasingOfServicesType.PROMO;
        } else if (parentName.equalsIgnoreCase("Media Mob services")){
            type = FirebaseLogHelper.PurchasingOfServicesType.MEDIA_MOB;
        } else if (parentName.equalsIgnoreCase("Media Fix services")){
            type = FirebaseLogHelper.PurchasingOfServicesType.MEDIA_FIX;
        } else if (parentName.equalsIgnoreCase("Security services")){
            type = FirebaseLogHelper.PurchasingOfServicesType.SECURITY;
        } else if (parentName.equalsIgnoreCase("Tv_paketi services")){
            type = FirebaseLogHelper.PurchasingOfServicesType.TV_PAKETI;
        } else if (parentName.equalsIgnoreCase("Insurance Fix services")){
            type = FirebaseLogHelper.PurchasingOfServicesType.INSURANCE_FIX;
        } else if (parentName.equalsIgnoreCase("Insurance Mob services")){
            type = FirebaseLogHelper.PurchasingOfServicesType.INSURANCE_MOB;
        } else { // All unknows are barrings
            type = FirebaseLogHelper.PurchasingOfServicesType.BARRINGS;
        }
        return type;
    }

    /**
     * Both ends are inclusive: 10 is in [1,10] and so is 1. The Integer arguments are unboxed, so
     * a null throws NullPointerException.
     */
    public static boolean isInClosedRange(Integer value, Integer low, Integer high){
        return low <= value && value <= high;
    }

    /**
     * For 1 to 100 the stage is the percentage divided by ten, rounded up: 35 falls in 31..40 and
     * gives 4, and 100 gives 10. Only exactly 0 gives stage 0.
     */
    public static int getDigitalTreeGrowthNumber(int digitalTreePercentage){
        if (isInClosedRange(digitalTreePercentage,1,10)){
            return 1;
        } else if (isInClosedRange(digitalTreePercentage,11,20)){
            return  2;
        } else if (isInClosedRange(digitalTreePercentage,21,30)){
            return 3;
        } else if (isInClosedRange(digitalTreePercentage,31,40)){
            return 4;
        } else if (isInClosedRange(digitalTreePercentage,41,50)){
            return 5;
        } else if (isInClosedRange(digitalTreePercentage,51,60)){
            return 6;
        } else if (isInClosedRange(digitalTreePercentage,61,70)){
            return 7;
        } else if (isInClosedRange(digitalTreePercentage,71,80)){
            return 8;
        } else if (isInClosedRange(digitalTreePercentage,81,90)){
            return 9;
        } else if (isInClosedRange(digitalTreePercentage,91,100)){
            return 10;
        } else if (digitalTreePercentage == 0) {
            return 0;
        }
        // values outside 0..100 fall back to the first stage
        return 1;
    }

    /**
     * Compare App versions given as String
     *
     * @param version1 first
     * @param version2 second
     * @return (-1) if second is higher, (0) if they are equal (+1) if first is higher
     */
    public static int compareVersions(String version1, String version2) {
        // The dot is escaped because split takes a regular expression; an unescaped "." would
        // match every character.
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        
        int length = Math.min(parts1.length, parts2.length);
        
        for (int i = 0; i < length; i++) {
            // Segments are compared as numbers, so "1.2.10" is higher than "1.2.9" even though it
            // sorts lower as text. A non-numeric segment such as "1.2-beta" throws
            // NumberFormatException to the caller.
            int part1 = Integer.parseInt(parts1[i]);
            int part2 = Integer.parseInt(parts2[i]);
            
            if (part1 < part2) {
                return -1;
            } else if (part1 > part2) {
                return 1;
            }
        }
        
        // When all shared segments are equal the longer version wins, so "1.2" compared with
        // "1.2.0" returns -1.
        return Integer.compare(parts1.length, parts2.length);
    }

    /**
     * Open Play Store or Huawei App Store based on whether the Play Store is installed
     * @param context context
     */
    public static void openAppStore(@NonNull Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String packageName = context.getPackageName();

        // If Google Play Store is installed, it uses that intent
        if (isPackageInstalled(context, "com.android.vending")) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        } else {
            // Else try to open Huawei App Store
            intent.setData(Uri.parse("appmarket://details?id=" + packageName));
            intent.setPackage("com.huawei.appmarket");
        }

        // If neither store can handle the intent, the exception is only printed and the user sees
        // nothing.
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            anfe.printStackTrace();
        }
    }

    private static boolean isPackageInstalled(@NonNull Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException for a package it cannot find, which is
            // turned into false.
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Subtract one day from the date that follows the "<validity_to>" tag.
     * @param validityText text containing the tag followed by a date in dd.MM.yyyy format
     * @return Original received string but with a date -1
     */
    public static String updateValidityToDate(String validityText) {
        String validityToTag = "<validity_to>";
        // Without the tag the text comes back unchanged.
        int index = validityText.indexOf(validityToTag);

        if (index != -1) {
            index += validityToTag.length();
            // Everything after the tag is trimmed and parsed as dd.MM.yyyy; parsing starts at the
            // first character, so leading text other than spaces causes a ParseException.
            String dateString = validityText.substring(index).trim();

            try {
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                Date date = sdf.parse(dateString);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // Calendar handles month and year rollover, so the first day of a month becomes
                // the last day of the previous month.
                calendar.add(Calendar.DATE, -1);

                String updatedDateString = sdf.format(calendar.getTime());

                // The result is the text up to and including the tag, one space, then the new
                // date; anything after the date in the input is not kept.
                return validityText.substring(0, index) + " " + updatedDateString;

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Reached when the tag is missing or the date does not parse, for example when nothing
        // follows the tag.
        return validityText;
    }

}
