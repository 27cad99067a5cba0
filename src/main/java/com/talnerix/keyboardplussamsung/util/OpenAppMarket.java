package com.talnerix.keyboardplussamsung.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talnerix.keyboardplussamsung.utils.Log;

/**
 * Opens an app's page in the Samsung store app, or on the store's web site when no app handles
 * the store link.
 */
public final class OpenAppMarket {
    private static final String TAG = "KPlus_OpenAppMarket";

    private static final String STORE_APP_PAGE = "samsungapps://ProductDetail/";
    private static final String STORE_WEB_PAGE = "https://galaxystore.samsung.com/detail/";

    private OpenAppMarket() {
    }

    /**
     * @param appOrLink a package name, or a store link (anything with a scheme)
     */
    public static void openOnSamsungMarket(Context context, String appOrLink) {
        final String storeLink;
        final String webPage;
        if (appOrLink.contains("://")) {
            storeLink = appOrLink;
            // e.g. samsungapps://ProductDetail/<package>: the package is the last segment
            webPage = STORE_WEB_PAGE + Uri.parse(appOrLink).getLastPathSegment();
        } else {
            storeLink = STORE_APP_PAGE + appOrLink;
            webPage = STORE_WEB_PAGE + appOrLink;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink)));
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "No app handles " + storeLink + ", opening " + webPage);
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webPage)));
        }
    }
}
