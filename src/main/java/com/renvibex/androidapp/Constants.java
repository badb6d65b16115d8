/*
 * Collects the app's shared constants in one place: string keys for passing and storing values,
 * string tags that name fragments and popups, preference keys, integer codes for errors, options
 * and requests, distances and durations, and Android resource ids. Nothing here computes anything
 * or holds mutable state, and every field is static final, so callers read the fields directly and
 * no call order applies. String and primitive fields set from literals are compile-time constants,
 * so the Java compiler copies their values into the classes that use them, and a changed value
 * only reaches classes that are recompiled afterwards. Most string values start with the package
 * name, which keeps them apart from keys that lack that prefix.
 */
package com.renvibex.androidapp;

/**
 * Declared abstract so it cannot be created with new; it has no instance members, and its fields
 * are reached through the class name, though a subclass could still be declared and would see the
 * same static fields.
 */
public abstract class Constants {

    /**
     * Keys are matched by their text, not their field name, so two keys only clash if their full
     * strings are equal.
     */
    public static final String
            KEY_ENTRY_POINT = "com.renvibex.androidapp.key_entry_point",
            KEY_RADIO = "com.renvibex.androidapp.key_radio";

    /**
     * These three values differ only in their last segment; a typo there silently makes a new,
     * distinct key instead of causing an error.
     */
    public static final String
            KEY_RESERVATIONS = "com.renvibex.androidapp.key_reservations",
            KEY_BOARD_SERVICES = "com.renvibex.androidapp.key_board_services",
            KEY_SERVICES = "com.renvibex.androidapp.key_services";

    /**
     * Field names and values do not always line up: KEY_TRAIN_NUMBER ends in key_number, and
     * KEY_VAD_AREA and KEY_VAD_ID_PRODUCT use a tag_ segment. Renaming a field leaves the key
     * unchanged, while editing a string changes it for every writer and reader at once.
     * KEY_REGION_LIST, KEY_REGION_LIST2 and KEY_REGION_LIST3 are three separate keys.
     */
    public static final String
            KEY_DEPARTURE = "com.renvibex.androidapp.key_departure",
            KEY_ARRIVAL = "com.renvibex.androidapp.key_arrival",
            KEY_TRAIN_NUMBER = "com.renvibex.androidapp.key_number",
            KEY_TRAIN_DATE = "com.renvibex.androidapp.key_train_date",
            KEY_DEPARTURE_STREET_DESEMB = "com.renvibex.androidapp.key_departure_street_desemb",
            KEY_DEPARTURE_CITY_DESEMB = "com.renvibex.androidapp.key_departure_city_desemb",
            KEY_ARRIVAL_STREET_DESEMB = "com.renvibex.androidapp.key_arrival_street_desemb",
            KEY_STATION_NAME = "com.renvibex.androidapp.key_station_name",
            KEY_STATION_INDEX = "com.renvibex.androidapp.key_station_index",
            KEY_NAME = "com.renvibex.androidapp.key_name",
            KEY_ARRIVAL_CITY_DESEMB = "com.renvibex.androidapp.key_arrival_city_desemb",
            KEY_UNIVERSE = "com.renvibex.androidapp.key_universe",
            KEY_UniversifiedStopS = "com.renvibex.androidapp.key_UniversifiedStops",
            KEY_UNIVERSE_DESEMB = "com.renvibex.androidapp.key_universe_desemb",
            KEY_DESEMB_FROM_AUTOCOMPLETE = "com.renvibex.androidapp.key_desemb_fromautocomplete",
            KEY_UIC = "com.renvibex.androidapp.key_uic",
            KEY_STATION = "com.renvibex.androidapp.key_station",
            KEY_SATISFACTION_TYPE = "com.renvibex.androidapp.key_satisfaction_type",
            KEY_CONTACT_UNIQUE = "com.renvibex.androidapp.key_contact_unique",
            KEY_ROUTE = "com.renvibex.androidapp.route_key",
            KEY_ROUTE_PARAMS = "com.renvibex.androidapp.route_key_params",
            KEY_ROUTE_SEARCH_REMOVE_LINK = "com.renvibex.androidapp.key_remove_link",
            KEY_BULLETIN_DELAY_PARAMS = "com.renvibex.androidapp.bulletin_delay_key_params",
            KEY_BULLETIN_DETAIL_DELAY_PARAMS = "com.renvibex.androidapp.bulletin_detail_delay_key_params",
            KEY_BULLETIN_NO_RESULT_PARAMS = "com.renvibex.androidapp.bulletin_no_result_key_params",
            KEY_STEPS = "com.renvibex.androidapp.key_steps",
            KEY_TAG_ARRIVAL= "com.renvibex.androidapp.key_tag_arrival",
            KEY_TAG_DEPARTURE= "com.renvibex.androidapp.key_tag_departure",
            KEY_TAG_TYPE = "com.renvibex.androidapp.key_tag_type",
            KEY_VAD_RESULT = "com.renvibex.androidapp.key_vad_result",
            KEY_FROM_FAVORITE_REGION = "com.renvibex.androidapp.key_from_favorite_region",
            KEY_FAVORITE = "com.renvibex.androidapp.key_favorite",
            KEY_VAD_AREA = "com.renvibex.androidapp.tag_vad_area",
            KEY_VAD_ID_PRODUCT = "com.renvibex.androidapp.tag_vad_area_id",
            KEY_DRAW_COLOR = "com.renvibex.androidapp.draw_color",
            KEY_TRAIN = "com.renvibex.androidapp.key_train",
            KEY_WIDTH = "com.renvibex.androidapp.key_width",
            KEY_HEIGHT = "com.renvibex.androidapp.key_height",
            KEY_RADIUS = "com.renvibex.androidapp.key_radius",
            KEY_REGION_LIST = "com.renvibex.androidapp.key_region_list",
            KEY_REGION_LIST2 = "com.renvibex.androidapp.key_region_list2",
            KEY_REGION_LIST3 = "com.renvibex.androidapp.key_region_list3",
            KEY_TEXT_FIELD_SELECTOR = "com.renvibex.androidapp.key_text_field_selector",
            KEY_AREA_VAD_LIST = "com.renvibex.androidapp.tag_vad_area_list",
            KEY_POPUP_AUTOCOMPLETION = "com.renvibex.androidapp.key_pop_up_autocompletion",
            KEY_SELECTED_FILTER = "com.renvibex.androidapp.key_selected_filter";


    /**
     * The web service error codes run from 0x1 to 0x6 with no gaps, and 0 is not among them. The
     * same declaration goes on with unrelated limits. ALIVE_MAX_DURATION is 86400000 ms, which is
     * 86400 s or 24 hours. It is an int, so multiplying it by 25 or more in int arithmetic
     * overflows (25 × 86400000 = 2160000000, above 2147483647). The RADIUS_ values are in metres,
     * as their names show, for example RADIUS_25KM = 25000 m = 25 km.
     */
    public static final int
            WS_ERROR_MISSING_PARAMS = 0x1,
            WS_ERROR_INVALID_PARAMS = 0x2,
            WS_ERROR_NAVITIA_UNAVAILABLE = 0x3,
            WS_ERROR_NAVITIA_FAILURE = 0x4,
            WS_ERROR_INVALID_NAVITIA_RESPONSE = 0x5,
            WS_ERROR_INVALID_NAVITIA_DATA = 0x6,

    ALIVE_MAX_DURATION = 86400000 , // in millisecond
    ENTRY_POINT_REQUEST = 12,
    RADIUS_25KM = 25000,
    RADIUS_20KM = 20000,
    RADIUS_10KM = 10000,
    RADIUS_5KM = 5000,
    MAX_ENTRY_POINT = 10;

    /**
     * INFO_MESSAGE carries the package prefix, while SECTION_KEY is a bare string that could
     * collide with any other key of the same text.
     */
    public static final String
            INFO_MESSAGE = "com.renvibex.androidapp.tag_info_message",
            SECTION_KEY = "section_bundle_key";

    /**
     * Holds the generated id of a string resource, not its text, so the text has to be fetched
     * through a Resources or Context lookup. Because the number comes from the build-generated R
     * class, it can differ between builds and should not be stored as data.
     */
    public static final int SECTION_TAG = R.string.section_tag;
    /**
     * Three option codes, 1, 2 and 3, are each distinct, and 0 is not one of them.
     */
    public static final int LE_PLUS_RAPIDE = 1;
    public static final int LE_MOINS_DE_CORRESPONDANCE = 2;
    public static final int LE_MOINS_DE_MARCHE_A_PIED = 3;



    /**
     * Two of these tags are bare words, and the rest carry the package prefix.
     */
    public static final String
            TAG_TRAINS_SEARCH_FRAGMENT = "trainsSearchFragment",
            TAG_ROUTES_SEARCH_FRAGMENT = "routesSearchFragment",
            TAG_AUTOCOMPLETION_FRAGMENT = "com.renvibex.androidapp.autocompletionfragment",
            TAG_GEOLOC_FRAGMENT = "com.renvibex.androidapp.geolocfragment",
            KEY_POPUP = "com.renvibex.androidapp.key_popup",
            MENU_FRAGMENT = "menuFragment";



    /**
     * A plain int with no unit in its name; read as milliseconds, 900000 is 900 s, or 15 minutes.
     */
    public static final int AUTO_REFRESH_INTERVAL = 900000;

    /**
     * Declared long, unlike most numeric fields here; read as milliseconds, 2000 is 2 seconds.
     */
    public static final long SPLASH_DURATION = 2000;

    public static final int DEVICE_ANDROID = 3;

    /**
     * The two switch keys are distinct strings, so each switch keeps its own stored value.
     */
    public static final String MASTER_ALERTS_SWITCH = "com.renvibex.androidapp.master_alerts_switch.prefs_key";
    public static final String TFT_MASTER_ALERTS_SWITCH = "com.renvibex.androidapp.tft_master_alerts_switch.prefs_key";

    /**
     * These switch indices start at 0 and use a different numbering from the ALERT_TYPE_ strings
     * below. Strike is 2 in both, but issue is 0 here against "3" there, and construction is 1
     * here against "4" there, so one kind of value cannot stand in for the other.
     */
    public static final int ATTR_SWITCH_ISSUE = 0,
            ATTR_SWITCH_CONSTRUCTION = 1, ATTR_SWITCH_STRIKE = 2;
    /**
     * Alert types are Strings, not ints, so they must be compared with equals; "1" has no matching
     * switch index above.
     */
    public static final String ALERT_TYPE_TRAFIC = "1",
            ALERT_TYPE_STRIKE = "2", ALERT_TYPE_ISSUE = "3",
            ALERT_TYPE_CONSTRUCTION = "4";

    /**
     * TER_REGION_POSITION_1 to _3 give three fixed slots, and TER_NB_REGION_SELECTED is a separate
     * key for the count.
     */
    public static final String
            TER_SHOW_TUTORIAL = "com.renvibex.androidapp.ter_show_tutorial",
            TER_APPLICATION_LAST_OPEN_TIME = "com.renvibex.androidapp.key_last_open_time",
            TER_FIRST_VISIT = "com.renvibex.androidapp.ter_first_visit",
            TER_STATIONS_UPDATE_TIME = "com.renvibex.androidapp.ter_stations_update_time",
            TER_REGION_POSITION_1 = "com.renvibex.androidapp.ter_region_position_1",
            TER_REGION_POSITION_2 = "com.renvibex.androidapp.ter_region_position_2",
            TER_REGION_POSITION_3 = "com.renvibex.androidapp.ter_region_position_3",
            TER_NB_REGION_SELECTED = "com.renvibex.androidapp.ter_nb_region_selected",
            TER_LAST_REGION = "com.renvibex.androidapp.ter_last_region",
            GO_TO_RADIO_KEY="com.renvibex.androidapp.goto_radio_key";

    /**
     * The four filter list keys each end in a different segment.
     */
    public static final String
            KEY_LINES_FILTER_LIST = "com.renvibex.androidapp.key_lines_list",
            KEY_MODES_FILTER_LIST = "com.renvibex.androidapp.key_modes_list",
            KEY_NETWORKS_FILTER_LIST = "com.renvibex.androidapp.key_networks_list",
            KEY_TRAIN_FILTER_LIST = "com.renvibex.androidapp.key_trains_list";

    public static final int CIRCLE_STROKE = 10;
    public static final int LINES_STROKE = 8;

    // STATION PART
    public static final String ENTRYPOINT_TYPE_CITY = "ci",
            ENTRYPOINT_TYPE_ADDRESS = "ad",
            ENTRYPOINT_TYPE_STATION = "st",
            DISPLAY_ARRIVALS_KEY = "com.renvibex.androidapp.display_arrivals_key",
            AUTOCOMPLETION_DISPLAY_ALL_STATIONS_ENTRY
            = "com.renvibex.androidapp.autocompletion_from_via",
            AUTOCOMPLETE_STATIONS_LIST_ETAG = "stations_list_etag";

    /**
     * Together with the next field, this gives two distinct codes, 1 and 2.
     */
    public static final int A_PARTIR_DE_LA_DATE_INDIQUEE = 1;

    public static final int ARRIVEE_AVANT_LA_DATE_INDIQUEE= 2;
    /**
     * TAG_ALERT_MESSAGE_FRAGMENT holds the same text as TAG_FAVORITES_FRAGMENT, and
     * TAG_GEOLOC_MAP_FRAGMENT holds the same text as TAG_GEOLOC_FRAGMENT. String equals therefore
     * treats each of these pairs as a single tag.
     */
    public static final String
            // internal tag
            TAG_CITY_DESEMBIGUITY_FRAGMENT = "com.renvibex.androidapp.CityDesembiguityFragment",

            TAG_GEOLOC_MAP_FRAGMENT = "com.renvibex.androidapp.geolocfragment",
            TAG_GEOLOC_REGION_FIND_FRAGMENT = "com.renvibex.androidapp.tag_region_find",
            TAG_BULLETIN_DELAY_FRAGMENT = "com.renvibex.androidapp.BulletinDelayFragment",
            TAG_BULLETIN_DETAIL_DELAY_FRAGMENT = "com.renvibex.androidapp.BulletinDelayDetailFragment",
            TAG_CONTACTS_LIST_FRAGMENT = "com.renvibex.androidapp.ContactsListFragment",
            TAG_CONTACT_DETAIL_FRAGMENT = "com.renvibex.androidapp.ContactsdetailFragment",
            TAG_FAVORITES_FRAGMENT = "com.renvibex.androidapp.FavoritesFragment",
            TAG_ALERT_MESSAGE_FRAGMENT = "com.renvibex.androidapp.FavoritesFragment",

            TAG_SERVICES_DIALOG_FRAGMENT = "com.renvibex.androidapp.servicesdialogfragment",
            TAG_GO_TO_STATION_MAP_FRAGMENT = "com.renvibex.androidapp.GoToStationsMapFragment",
            TAG_STATION_MAP_FRAGMENT = "com.renvibex.androidapp.StationsMapFragment",
            TAG_LIGHT_COLOR = "com.renvibex.androidapp.tag_light_color",
            TAG_ROUTE_MAP_FRAGMENT = "com.renvibex.androidapp.RouteMapFragment",
            TAG_TRAIN_PANEL_FRAGMENT = "com.renvibex.androidapp.TrainPanelFragment",
            TAG_ROUTE_PANEL_FRAGMENT = "com.renvibex.androidapp.RoutePanelFragment",
            TAG_STATION_PANEL_FRAGMENT = "com.renvibex.androidapp.StationPanelFragment",
            TAG_POPUP_MORE_CRITERIA_FRAGMENT = "com.renvibex.androidapp.fragments.routes.PopupMoreCriteria",
            TAG_GEOPOINT = "com.renvibex.androidapp.tag_geopoint",
            TAG_MULTIMODAL_FILTER_FRAGMENT = "com.renvibex.androidapp.FiltersFragment",
            TAG_STATION_FRAGMENT = "com.renvibex.androidapp.stationfragment",
            TAG_LAYOUT_ID = "com.renvibex.androidapp.tag_layout_id";

    /**
     * Alert tags; TAG_INFO_TRAFIC_FRAGMENT follows the FragmentName-style suffix, while the others
     * use lower-case tag_ segments.
     */
    public static final String TAG_ALERT_SERVICE = "com.renvibex.androidapp.tag_alert_service",
            TAG_ALERT_TYPE = "com.renvibex.androidapp.tag_alert_type",
            TAG_ALERT_TYPE_ISSUE = "com.renvibex.androidapp.tag_alert_type_issue",
            TAG_ALERT_AREA = "com.renvibex.androidapp.tag_alert_area",
            TAG_AREA_CODE = "com.renvibex.androidapp.tag_area_code",
            TAG_ALERT_LINK = "com.renvibex.androidapp.tag_alert_link",
            TAG_ALERTS_LIST = "com.renvibex.androidapp.tag_alerts_list",
            TAG_INFOTRAFIC_ENVELOPE = "com.renvibex.androidapp.tag_infotrafic_envelope",
            TAG_INFO_TRAFIC_FRAGMENT = "com.renvibex.androidapp.InfoTraficFragment";

    /**
     * TAG_LAST_DATE_CALL closes this declaration, even though its comment starts a different
     * group.
     */
    public static final String
            TAG_RADIO_PLAYER = "com.renvibex.androidapp.tag_radio_player",
            TAG_RADIO_LIST_FRAGMENT = "com.renvibex.androidapp.tag_radio_list", //Radio Player

    TAG_INFO_MESSAGE_LIST = "com.renvibex.androidapp.tag_info_message_list",

    MESSAGE_LIST = "com.renvibex.androidapp.tag_message_list",

    // Alerts
    TAG_LAST_DATE_CALL = "com.renvibex.androidapp.last_date_call";

    /**
     * These are resource ids, just like SECTION_TAG: integers from R, not the string text.
     */
    public static final int
            ITEM_TAG = R.string.item_tag,
            FAVORITE_REGION_TAG1 = R.string.favorite_region_tag1,
            FAVORITE_REGION_TAG2 = R.string.favorite_region_tag2;

    /**
     * The only field in this declaration, and it is package-prefixed like most tags.
     */
    public static final String
            TAG_MODIFY_TFT_FRAGMENT = "com.renvibex.androidapp.modify_tft_fragment";



    /**
     * The four TFT alert type codes are short bare values rather than package-prefixed keys, and
     * they are matched exactly as written, case included.
     */
    public static final String

            // TER TFT ALERT MANAGEMENT
            TAG_SUSPEND_SMS_TFT_FRAGMENT = "com.renvibex.androidapp.SuspendSMSTFTAlertFragment",
            TAG_TFT_ALERT_DATE = "com.renvibex.androidapp.tag_tft_alert_date",
            TAG_TFT_ALERT_TYPE = "com.renvibex.androidapp.tag_tft_alert_type",
            TAG_TFT_ALERT_TYPE_COC = "COC",
            TAG_TFT_ALERT_TYPE_COG = "COG",
            TAG_TFT_ALERT_TYPE_IRE = "IRE",
            TAG_TFT_ALERT_TYPE_RAT = "RAT",
            TAG_TFT_ALERT_TRAIN = "com.renvibex.androidapp.tag_tft_alert_train",
            TAG_TFT_ALERT_MESSAGE = "com.renvibex.androidapp.tag_tft_alert_message",
            TAG_TFT_ALERT_SURV_ID = "com.renvibex.androidapp.tag_tft_aler_surv_id",
            TAG_TFT_ROUTE_PANEL_FRAGMENT = "com.renvibex.androidapp.TFTRoutePanelFragment",
            TFT_SMS_SUSPENDED = "com.renvibex.androidapp.tft_sms_suspended";


    /**
     * Mixes popup tags, fragment tags and the TFT alert names. CREATE_TFT_TRAIN_DETAIL_TAG,
     * CREATE_TFT_ROUTE_DETAIL_TAG and TRAIN_DETAIL_TAG are bare strings, unlike the rest.
     */
    public static final String
            // Popup et boite de dialogue
            TAG_LEGAL_POPUP = "com.renvibex.androidapp.tag_legal_popup",
            TAG_ABOUT_POPUP = "com.renvibex.androidapp.tag_about_popup",

            TAG_ABOUT_FRAGMENT = "com.renvibex.androidapp.AboutFragment",
            TAG_LEGAL_FRAGMENT = "com.renvibex.androidapp.LegalFragment",
            TAG_REGIONS_LIST = "com.renvibex.androidapp.tag_regions_list",
            TAG_MY_REGIONS_FRAGMENT = "com.renvibex.androidapp.MyRegionFragment",
            TAG_CONTACT_LIST = "com.renvibex.androidapp.tag_contact_list",
            TAG_CONTACT = "com.renvibex.androidapp.tag_contact",

            // TER TFT ALERT
            TAG_CREATE_TFT_FRAGMENT = "com.renvibex.androidapp.CreateTFTAlertFragment",
            CREATE_TFT_TRAIN_DETAIL_TAG = "create_tft_train_detail_tag",
            CREATE_TFT_ROUTE_DETAIL_TAG = "create_tft_route_detail_tag",
            TRAIN_DETAIL_TAG = "train_detail_tag",
            TFT_NOTIF_ACTION_SEE = "com.renvibex.androidapp.tft_notif_action_see",
            TFT_KEEP_NOTIF_ON = "com.renvibex.androidapp.tft_keep_notif_on",

    //starting infotrafic alert message
    TAG_MY_ALERTS_INFOTRAFIC_FRAGMENT = "com.renvibex.androidapp.MyAlertsInfoTraficFragment",

    TAG_MY_ALERTS_TFT_FRAGMENT = "com.renvibex.androidapp.MyAlertsTFTFragment";

    //TER GEOLOC CODES

    public static final String
            MY_LATITUDE_TAG = "come.ter.androidapp.mylatitude",
            MY_LONGITUDE_TAG = "come.ter.androidapp.mylongitude"
    ;//end geoloc const


    //widgets codes
    public static final String
            WIDGETS_IDS_EXTRA ="com.renvibex.androidapp.widgets_ids",
            WIDGET_DISPLAYING_ARRIVALS ="com.renvibex.androidapp.widgets_displaying_arrivals",
            WIDGET_CLICK_UPDATE ="com.renvibex.androidapp.widgets_update_clicked",
            WIDGET_CLICK_NEXT ="com.renvibex.androidapp.widgets_click_next",
            WIDGET_CLICK_PREVIOUS ="com.renvibex.androidapp.widgets_click_previous",
            WIDGET_TRAIN_POSITION ="com.renvibex.androidapp.widgets_train_position",
            WIDGET_OPEN_TRAIN = "com.renvibex.androidapp.widgets_train_clicked",
            WIDGET_STATION_CLICK = "com.renvibex.androidapp.widgets_station_clicks",
            WIDGET_CLICK_DEPARTURES = "com.renvibex.androidapp.widgets_departures",
            WIDGET_CLICK_ARRIVALS= "com.renvibex.androidapp.widgets_arrivals",
            WIDGET_STATION_UIC = "com.renvibex.androidapp.widgets_station_uic",
            WIDGET_BUNDLE = "com.renvibex.androidapp.widgets_bundle",
            WIDGET_STATION_DATA = "com.renvibex.androidapp.widgets_station_data",
            TRAIN_NUMBER_KEY = "com.renvibex.androidapp.train_number_key";


    /**
     * TABS_VISIBILITY belongs to the same declaration as the registration id key, despite the
     * blank line between them.
     */
    public static final String
            KEY_NOTIFICATION_REGISTRATION_ID
                    = "com.renvibex.androidapp.notification_registration_id",

    TABS_VISIBILITY = "com.renvibex.androidapp.tag_tabs_visibility";

    /**
     * Private, so it is visible only inside this class.
     */
    private static final String TAG = "Constant";

    /**
     * Preference key for the tutorial version value.
     */
    public static final String
            PREF_TUTORIAL_VERSION = "com.renvibex.androidapp.tutorial.version";
    /**
     * The copy-done flag and the asset version below are two separate preference keys, so each can
     * be read or reset on its own.
     */
    public static final String
            PREF_COPY_ASSET_DONE = "com.renvibex.androidapp.dbdone";
    public static final String
            PREF_COPY_ASSET_VERSION = "com.renvibex.androidapp.db.asset.version";

    /**
     * A relative path with no leading slash, so it resolves against whatever base location the
     * reading code supplies.
     */
    public static final String
        JSON_AUTOCOMPLETION_SOURCE_ADDRESS="repository/gares.json";

}
