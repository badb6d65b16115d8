/*
 * Helpers that open another installed app or fall back to its store page, read the saved default
 * region, and pick region-specific text out of a DecommissionResponse. The four home/store getters
 * all go through getAnnounce, which matches the region id against each announce's regionId. A
 * blocked application overrides any announce: message getters then return null and type getters
 * return "blocking". getDefaultRegion builds a Region from the saved list position, so its result
 * can be passed straight into those getters.
 */
package com.renvibex.androidapp.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solsafen.bkdroid.util.SharedPreferenceManager;
import com.renvibex.androidapp.R;
import com.renvibex.androidapp.model.DecommissionResponse;
import com.renvibex.androidlib.model.Region;

/**
 * Decommission utils
 */
public class DecommissionUtils {

    /**
     * Shared prefs
     */
    public static final String PREFS_NAME = "decommission";
    public static final String KEY_UUID = "uuid";
    public static final String KEY_RESPONSE = "response";

    /**
     * Launch sncf app
     */
    public static void launchSncfApp(@NonNull Context context, boolean fromEffiaApp, @Nullable Region region) {
        final String packageName = "com.sncf.fusion";
        // getLaunchIntentForPackage returns null when the package is not installed, which is what
        // triggers the store fallback below.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW);
            // The store link carries a fixed referrer; the flag and region only append extra
            // suffixes to it.
            StringBuilder urlBuilder = new StringBuilder()
                    .append("https://play.google.com/store/apps/details?id=com.sncf.fusion&referrer=")
                    .append("utm_source%3Dter-mobile%26utm_medium%3Dter-mobile%26utm_campaign%3Dmigration");
            if (fromEffiaApp) {
                urlBuilder.append("-Effia");
            }
            // Example: with the flag set and a region named "Alsace", the referrer ends with the
            // flag suffix followed by "-Alsace"; a region with a null name adds nothing.
            if (region != null && region.getName() != null) {
                urlBuilder.append("-").append(region.getName());
            }
            intent.setData(Uri.parse(urlBuilder.toString()));
        }
        // NEW_TASK is required when the context is not an Activity, since startActivity from a
        // plain context otherwise throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If nothing can handle the intent, the call is silently dropped and the user stays where
        // they are.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Activity not found, do nothing
        }
    }

    /**
     * Launch book app
     */
    public static void launchBookApp(@NonNull Context context) {
        final String packageName = "sncf.elivre";
        // Same pattern as the method above: launch the installed app, else open a fixed store link
        // with no region suffix.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=sncf.elivre&hl=fr&utm_source=popinter&utm_campaign=popin_TER_2016&utm_medium=mail"));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Activity not found, do nothing
        }
    }

    /**
     * Get default region
     */
    @Nullable
    public static Region getDefaultRegion(@NonNull Context context) {
        // A missing preference yields position 0, so the first region in the resource arrays is
        // used by default.
        final int regionPos = SharedPreferenceManager.getDefaultSharedPreferences(context).getInt("com.renvibex.androidapp.ter_region_position_1", 0);
        String[] regionsNames = context.getResources().getStringArray(R.array.regionsNames);
        int[] regionsCodes = context.getResources().getIntArray(R.array.regionsCodes);
        // The position is checked against both arrays because they can differ in length; e.g. 5
        // names, 4 codes and position 4 gives null.
        if (regionPos >= 0 && regionPos < regionsNames.length && regionPos < regionsCodes.length) {
            return new Region(regionsNames[regionPos], regionsCodes[regionPos]);
        }
        return null;
    }

    /**
     * Get home message from response
     */
    @Nullable
    public static String getHomeMessage(@Nullable DecommissionResponse response, @Nullable Region region) {
        DecommissionResponse.Announce announce;
        // Null is returned when blocked, when response or region is null, when no announce matches
        // the region, or when the matched announce has no home section.
        return (response != null && response.applicationBlocked) ? null : (announce = getAnnounce(response, region)) != null && announce.home != null ? announce.home.message : null;
    }

    /**
     * Get home type from response
     */
    @Nullable
    public static String getHomeType(@Nullable DecommissionResponse response, @Nullable Region region) {
        DecommissionResponse.Announce announce;
        // Unlike the message getter, a blocked response yields "blocking" even if it has no
        // announces or the region is null.
        return (response != null && response.applicationBlocked) ? "blocking" : (announce = getAnnounce(response, region)) != null && announce.home != null ? announce.home.type : null;
    }

    /**
     * Get store message from response
     */
    @Nullable
    public static String getStoreMessage(@Nullable DecommissionResponse response, @Nullable Region region) {
        DecommissionResponse.Announce announce;
        // Store counterpart of getHomeMessage, with the same null cases applied to the store
        // section.
        return (response != null && response.applicationBlocked) ? null : (announce = getAnnounce(response, region)) != null && announce.store != null ? announce.store.message : null;
    }

    /**
     * Get store type from response
     */
    @Nullable
    public static String getStoreType(@Nullable DecommissionResponse response, @Nullable Region region) {
        DecommissionResponse.Announce announce;
        // Store counterpart of getHomeType; blocked still wins over any store type in the
        // announce.
        return (response != null && response.applicationBlocked) ? "blocking" : (announce = getAnnounce(response, region)) != null && announce.store != null ? announce.store.type : null;
    }

    /**
     * Get announce
     */
    @Nullable
    private static DecommissionResponse.Announce getAnnounce(@Nullable DecommissionResponse response, @Nullable Region region) {
        // Any missing piece (response, announce list, region or region id) yields null rather than
        // throwing.
        if (response != null && response.announces != null && region != null && region.getId() != null) {
            // The id is compared as text because regionId is a String; e.g. id 12 matches only
            // "12".
            String regionIdStr = region.getId().toString();
            // The first matching announce wins, so later duplicates for the same region are
            // ignored; an announce with null regionId never matches.
            for (DecommissionResponse.Announce announce : response.announces) {
                if (regionIdStr.equals(announce.regionId)) {
                    return announce;
                }
            }
        }
        return null;
    }
}
