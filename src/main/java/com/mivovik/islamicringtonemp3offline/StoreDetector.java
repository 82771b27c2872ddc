/*
 * Store checks ask the package manager, through the application context, which installer this
 * app's package records. Link opening first asks the package manager whether some activity can
 * view a uri, and only then starts it.
 */
package com.mivovik.islamicringtonemp3offline;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Tells which store installed the app, and opens store links.
 */
final class StoreDetector {

    private static final String AMAZON_INSTALLER = "com.amazon.venezia";
    private static final String GOOGLE_PLAY_INSTALLER = "com.android.vending";

    private StoreDetector() {
    }

    private static String installer() {
        Context context = AndromoApplication.appContext;
        // Returns null when no installer is recorded for the package.
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    static boolean isAmazonStore() {
        return AMAZON_INSTALLER.equals(installer());
    }

    /**
     * Any installer but Amazon and Google Play; no installer means Google Play.
     */
    static boolean isOtherStore() {
        String installer = installer();
        return installer != null && !AMAZON_INSTALLER.equals(installer)
                && !GOOGLE_PLAY_INSTALLER.equals(installer);
    }

    /**
     * The id after "id=" in a link such as "details?id=com.x", or "" when there is none.
     */
    static String extractId(String url) {
        // The first "id=" is taken. For example, "details?id=com.x&hl=en" gives "com.x", and
        // "details?id=com.x" with no '&' gives the rest of the string.
        int start = url.indexOf("id=");
        if (start < 0) {
            return "";
        }
        String id = url.substring(start + 3);
        int end = id.indexOf('&');
        return end < 0 ? id : id.substring(0, end);
    }

    private static boolean canView(Context context, String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                .resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * The market:// link for url when an installed activity handles it, else null.
     */
    static String resolveStoreId(Context context, String url) {
        String marketUrl = "market://" + url;
        return canView(context, marketUrl) ? marketUrl : null;
    }

    /**
     * Views uri, or fallbackUri when nothing handles uri, or toasts when neither opens.
     */
    static void openStoreLink(Context context, String uri, String fallbackUri) {
        // Both links are checked before any start, so startActivity is only called with a link
        // that some activity handles.
        String target = canView(context, uri) ? uri : canView(context, fallbackUri) ? fallbackUri : null;
        if (target == null) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        } else {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
        }
    }
}
