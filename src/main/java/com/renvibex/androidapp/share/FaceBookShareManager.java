package com.renvibex.androidapp.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Shares on Facebook without its SDK: the web share page is opened in the browser, already filled
 * in, and the user posts from there.
 */
public class FaceBookShareManager {

    private static final FaceBookShareManager INSTANCE = new FaceBookShareManager();

    private static final String FEED_DIALOG_URL = "https://www.facebook.com/dialog/feed";

    private String mAppId;

    private FaceBookShareManager() {
    }

    public static FaceBookShareManager getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the Facebook application id sent with every share.
     */
    public void initialize(String appId) {
        mAppId = appId;
    }

    /**
     * Opens the share page for link, with the given text, picture and title. The page leads back
     * to the link once posted, and the browser's result reaches the activity's onActivityResult
     * with requestCode.
     */
    public void postOnWall(Activity activity, int requestCode, String link, String text, String pictureUrl, String name) {
        Uri uri = Uri.parse(FEED_DIALOG_URL).buildUpon()
                .appendQueryParameter("app_id", mAppId)
                .appendQueryParameter("display", "touch")
                .appendQueryParameter("link", link)
                .appendQueryParameter("name", name)
                .appendQueryParameter("description", text)
                .appendQueryParameter("picture", pictureUrl)
                .appendQueryParameter("redirect_uri", link)
                .build();
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, uri), requestCode);
    }

    /**
     * Called with the result of the share page. The post is done or dropped on the page itself, so
     * nothing is left to complete here.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }
}
