package com.mivovik.islamicringtonemp3offline;

import android.content.Context;
import android.widget.Toast;

public class Market141800 {

    public void runIntent(Context context) {
        String url = context.getApplicationContext().getResources().getString(R.string.Market141800_sublink);

            if (StoreDetector.isAmazonStore()) {
                // Amazon Appstore
                String amazonId = StoreDetector.extractId(url);
                // With no id extracted, only a toast shows and no store opens.
                if (amazonId.length() > 0) {
                    StoreDetector.openStoreLink(context,
                            "amzn://apps/" + amazonId,
                            "http://www.amazon.com/gp/mas/dl/" + amazonId);
                } else {
                    Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
                }
            } else if (StoreDetector.isOtherStore()) {
                // Other store
                String resolved = StoreDetector.resolveStoreId(context, url);
                // A null or empty result opens nothing and shows no message.
                if (resolved != null && !resolved.equals("")) {
                    StoreDetector.openStoreLink(context, resolved, resolved);
                }
            } else {
                // Google Play — market:// link with a web fallback
                String marketUrl;
                String fallbackUrl;

                if (url.startsWith("details?") || url.startsWith("developer?")) {
                    marketUrl = "market://" + url;
                    fallbackUrl = "http://play.google.com/store/apps/" + url;
                } else if (url.startsWith("dev?")) {
                    marketUrl = "market://" + url;
                    fallbackUrl = "https://play.google.com/store/apps/" + url;
                } else {
                    // Other prefixes go under store/ without apps/, and only the dev? branch above
                    // uses https.
                    marketUrl = "market://" + url;
                    fallbackUrl = "http://play.google.com/store/" + url;
                }

                StoreDetector.openStoreLink(context, marketUrl, fallbackUrl);
            }

    }
}
