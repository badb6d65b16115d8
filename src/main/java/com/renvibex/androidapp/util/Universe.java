/*
 * Maps each screen section of the app to the Android color, drawable and layout resource ids that
 * theme it, so UI code can take one Universe value and read every themed asset through its
 * getters. Each constant passes 24 positional ints to the single constructor, which copies them
 * into private fields that nothing shown reassigns afterwards. A slot holding 0 means that section
 * has no resource for it. Since 0 is not a valid Android resource id, such a getter result cannot
 * be passed to a resource lookup as it is.
 */
package com.renvibex.androidapp.util;

import com.renvibex.androidapp.R;

public enum Universe {
    /**
     * Complete red theme: all 24 slots are non-zero, including the centre tabs, go button, popup
     * background, validate button and checkbox.
     */
    STATION(0, R.color.red, R.drawable.background_station, R.color.lightRed, R.drawable.bg_popup_top_red_xr, R.drawable.ico_arrow_rouge, R.drawable.ico_triangle_rouge_right, R.drawable.ico_triangle_rouge,
                R.drawable.img_parcour_debut_red, R.drawable.img_parcour_middle_red, R.drawable.img_parcour_final_red,
                R.drawable.tab_left_red_trains, R.drawable.tab_left_white_trains, R.drawable.tab_right_red_trains, R.drawable.tab_right_white_trains, R.drawable.tab_middle_red_multimodaux,
                R.drawable.tab_middle_white_multimodaux, R.drawable.text_area_bg_select_red, R.drawable.btn_rechercher_red_selector, R.layout.item_suggested_share_station_option, R.drawable.btn_y_aller,
                R.drawable.bg_popup_red_xr, R.drawable.btn_valid_filters_red, R.drawable.checkbox_red),

    /**
     * Purple theme with route images and left and right tabs, but 0 for both centre tab slots and
     * for the last four slots (go button, popup background, validate button, checkbox).
     */
    ROUTE(1, R.color.purple, R.drawable.background_route, R.color.lightPurple, R.drawable.bg_popup_top_violet_xr, R.drawable.ico_arrow_violet, R.drawable.ico_triangle_violet_right, R.drawable.ico_triangle_violet,
                  R.drawable.img_parcour_debut_purple, R.drawable.img_parcour_middle_purple, R.drawable.img_parcour_final_purple, R.drawable.tab_left_purple_trains, R.drawable.tab_left_white_purple_trains,
                  R.drawable.tab_right_purple_trains, R.drawable.tab_right_white_purple_trains, 0, 0, R.drawable.text_area_bg_select_purple,  R.drawable.btn_rechercher_purple_selector, R.layout.item_suggested_share_route_option, 0, 0, 0, 0),

    /**
     * Shares id 1 with ROUTE, so getId alone cannot tell these two apart. It uses cherry for both
     * the main and the light colour, reuses ROUTE's background drawable, and leaves the route
     * images, every tab and the last four slots at 0.
     */
    TFT(1, R.color.cherry, R.drawable.background_route, R.color.cherry, R.drawable.bg_popup_top_cherry_xr, R.drawable.ico_arrow_cherry, R.drawable.ico_triangle_cherry_right, R.drawable.ico_triangle_cherry,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, R.drawable.text_area_bg_select_cherry, R.drawable.btn_rechercher_cherry_selector, R.layout.item_suggested_tft_option, 0, 0, 0, 0),

    TRAIN(2, R.color.blue, R.drawable.background_train, R.color.lightBlue, R.drawable.bg_popup_top_blue_xr, R.drawable.ico_arrow_bleue, R.drawable.ico_triangle_bleue_right, R.drawable.ico_triangle_bleue,
            R.drawable.img_parcour_debut_blue, R.drawable.img_parcour_middle_blue, R.drawable.img_parcour_final_blue,
            R.drawable.tab_left_blue_trains, R.drawable.tab_left_white_blue_trains, R.drawable.tab_right_blue_trains, R.drawable.tab_right_white_blue, R.drawable.tab_middle_blue_multimodaux,
            R.drawable.tab_middle_white_multimodaux, R.drawable.text_area_bg_select_blue,  R.drawable.btn_rechercher_blue_selector, R.layout.item_suggested_share_train_option, R.drawable.btn_multimodal_map_y_aller_bleu,
            R.drawable.bg_popup_bleu_xr, R.drawable.btn_valid_filters_blue, R.drawable.checkbox_blue),
    /**
     * Differs from TRAIN only in its id, its green main and light colours and its background.
     * Every other slot reuses TRAIN's blue resources.
     */
    BUY(3, R.color.green, R.drawable.background_acheter, R.color.green, R.drawable.bg_popup_top_blue_xr, R.drawable.ico_arrow_bleue, R.drawable.ico_triangle_bleue_right, R.drawable.ico_triangle_bleue,
                R.drawable.img_parcour_debut_blue, R.drawable.img_parcour_middle_blue, R.drawable.img_parcour_final_blue,
                R.drawable.tab_left_blue_trains, R.drawable.tab_left_white_blue_trains, R.drawable.tab_right_blue_trains, R.drawable.tab_right_white_blue, R.drawable.tab_middle_blue_multimodaux,
                R.drawable.tab_middle_white_multimodaux, R.drawable.text_area_bg_select_blue,  R.drawable.btn_rechercher_blue_selector, R.layout.item_suggested_share_train_option, R.drawable.btn_multimodal_map_y_aller_bleu,
                R.drawable.bg_popup_bleu_xr, R.drawable.btn_valid_filters_blue, R.drawable.checkbox_blue),

    /**
     * Only the id, main colour, background, popup top and the three arrow slots are set. The light
     * colour and all sixteen slots from the route start image onward are 0.
     */
    SERVICES(4, R.color.cherry, R.drawable.background_services, 0, R.drawable.bg_popup_top_cherry_xr, R.drawable.ico_arrow_cherry, R.drawable.ico_triangle_cherry_right, R.drawable.ico_triangle_cherry,
             0, 0, 0, 0, 0, 0,
             0, 0, 0, 0, 0, 0, 0, 0, 0, 0),

    /**
     * Reuses ROUTE's purple images and tabs but takes the cherry edit text and search button. It
     * passes ico_arrow_cherry rather than a triangle into the eighth slot, which the constructor
     * stores as the down arrow.
     */
    RETARD(5, R.color.delayUniverse, R.drawable.background_route, R.color.lightPurple, R.drawable.bg_popup_top_violet_xr, R.drawable.ico_arrow_violet, R.drawable.ico_triangle_violet_right, R.drawable.ico_arrow_cherry,
                    R.drawable.img_parcour_debut_purple, R.drawable.img_parcour_middle_purple, R.drawable.img_parcour_final_purple, R.drawable.tab_left_purple_trains, R.drawable.tab_left_white_purple_trains,
                    R.drawable.tab_right_purple_trains, R.drawable.tab_right_white_purple_trains, 0, 0, R.drawable.text_area_bg_select_cherry, R.drawable.btn_rechercher_cherry_selector, R.layout.item_suggested_share_route_option,
                    0, 0, 0, 0);
    /**
     * Numeric key of the universe; it is not unique, because ROUTE and TFT both hold 1.
     */
    private int mId;
    /**
     * Holds a color resource id from R.color, not a packed ARGB value, so it must be resolved
     * through Resources before use as a colour.
     */
    private int mMainColor;
    /**
     * Holds a drawable resource id, even though the name says Color.
     */
    private int mMainColorBackground;
    private int mLightColor;
    private int mPopupTop;
    private int mArrowUp;
    private int mArrowDown;
    private int mArrowRight;
    private int mRouteStart;
    private int mRouteMiddle;
    private int mRouteEnd;
    private int mTabLeftSelected;
    private int mTabLeftUnselected;
    private int mTabRightSelected;
    private int mTabRightUnselected;
    private int mTabCenterSelected;
    private int mTabCenterUnselected;
    private int mEditTextBackground;
    private int mSearchButton;
    /**
     * Holds a layout resource id from R.layout, not a drawable.
     */
    private int mShareLayout;
    private int mGoButton;
    private int mPopupBg;
    private int mValideButton;
    private int mCheckButton;

    /**
     * Arguments are positional, and their order differs from the field order. arrowRight comes
     * before arrowDown, and each tab pair lists the unselected id before the selected one, so the
     * 12th argument lands in mTabLeftUnselected and the 13th in mTabLeftSelected. All slots are
     * plain ints, so reordering either list without the other swaps resources with no compile
     * error.
     */
    Universe(int id, int mainColor, int mainColorBackground, int lightColor, int popupTop, int arrowUp, int arrowRight, int arrowDown, int routeStart, int routeMiddle,
             int routeEnd, int tabLeftUnselected, int tabLeftSelected, int tabRightUnselected, int tabRightSelected, int tabCenterUnselected,
             int tabCenterSelected, int editTextBackground, int searchButton, int shareLayout, int goButton, int popupBg,
             int valideButton, int checkButton) {
        this.mId = id;
        this.mMainColor = mainColor;
        this.mMainColorBackground = mainColorBackground;
        this.mLightColor = lightColor;
        this.mPopupTop = popupTop;
        this.mArrowUp = arrowUp;
        this.mArrowDown = arrowDown;
        this.mArrowRight = arrowRight;
        this.mRouteStart = routeStart;
        this.mRouteMiddle = routeMiddle;
        this.mRouteEnd = routeEnd;
        this.mTabLeftSelected = tabLeftSelected;
        this.mTabLeftUnselected = tabLeftUnselected;
        this.mTabRightSelected = tabRightSelected;
        this.mTabRightUnselected = tabRightUnselected;
        this.mTabCenterSelected = tabCenterSelected;
        this.mTabCenterUnselected = tabCenterUnselected;
        this.mEditTextBackground = editTextBackground;
        this.mSearchButton = searchButton;
        this.mShareLayout = shareLayout;
        this.mGoButton = goButton;
        this.mPopupBg = popupBg;
        this.mValideButton = valideButton;
        this.mCheckButton = checkButton;
    }

    public int getId()                      { return this.mId; }
    public int getMainColor()               { return this.mMainColor; }
    /**
     * Returns the drawable stored in mMainColorBackground; the method name is spelled Backgound.
     */
    public int getMainColorBackgound()      { return this.mMainColorBackground; }
    public int getLightColor()              { return this.mLightColor; }
    public int getPopupTop()                { return this.mPopupTop; }
    public int getArrowUp()                 { return this.mArrowUp; }
    public int getArrowDown()               { return this.mArrowDown; }
    public int getArrowRight()              { return this.mArrowRight; }
    public int getRouteStart()              { return this.mRouteStart; }
    public int getRouteMiddle()             { return this.mRouteMiddle; }
    public int getRouteEnd()                { return this.mRouteEnd; }
    /**
     * Each tab getter returns the field it is named after. For STATION, getTabLeftUnselected gives
     * tab_left_red_trains and getTabLeftSelected gives tab_left_white_trains.
     */
    public int getTabLeftUnselected()       { return this.mTabLeftUnselected; }
    public int getTabLeftSelected()         { return this.mTabLeftSelected; }
    public int getTabRightUnselected()      { return this.mTabRightUnselected; }
    public int getTabRightSelected()        { return this.mTabRightSelected; }
    public int getTabCenterUnselected()     { return this.mTabCenterUnselected; }
    public int getTabCenterSelected()       { return this.mTabCenterSelected; }
    public int getEditTextBackground()      { return this.mEditTextBackground; }
    public int getSearchButton()            { return this.mSearchButton; }
    public int getShareLayout()             { return this.mShareLayout; }
    public int getGoButton()                { return this.mGoButton; }
    public int getPopupBg()                 { return this.mPopupBg; }
    public int getValideButton()            { return this.mValideButton; }
    public int getCheckButton()             { return this.mCheckButton; }
}
