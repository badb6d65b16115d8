/*
 * Holds a server reply, mapped from JSON by Gson through @SerializedName keys, saying whether the
 * app is blocked, whether data migration is allowed, and a list of per-region announcements with a
 * home and a store message.
 */
package com.renvibex.androidapp.model;

import com.google.gson.annotations.SerializedName;

public class DecommissionResponse {

    /**
     * Static holder shared across the app; this class never assigns it, so it stays null until
     * some caller stores a parsed reply.
     */
    public static DecommissionResponse sInstance;
    @SerializedName("isApplicationBlocked")
    public boolean applicationBlocked;

    @SerializedName("canMigrateData")
    public boolean migrationEnabled;

    @SerializedName("annonces")
    public Announce[] announces;


    public static class Announce {
        @SerializedName("accueil")
        public Content home;
        @SerializedName("achat")
        public Content store;
        @SerializedName("regionId")
        public String regionId;

        /**
         * type is kept as a raw string, so values other than the three TYPE_ constants pass
         * through unchanged.
         */
        public static class Content {
            public static final String TYPE_LEVEL_1  = "lvl1";
            public static final String TYPE_LEVEL_2  = "lvl2";
            public static final String TYPE_BLOCKING = "blocking";

            @SerializedName("typeAffichage")
            public String type;

            @SerializedName("annonce")
            public String message;
        }
    }

}
