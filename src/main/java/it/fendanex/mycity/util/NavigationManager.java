/*
 * Builds intents that callers start: a view intent for a deep-link string, and an explicit intent
 * for the home screen.
 */
package it.fendanex.mycity.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import it.fendanex.mycity.controllers.activities.HomeActivity;

public class NavigationManager {

    public static Intent resolveDeepLink(String deeplink, Activity activity) {
        // Uri.parse does not validate, so any string yields an intent.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
    }

    public static Intent startHomeActivity(Activity activity) {
        return new Intent(activity, HomeActivity.class);
    }
}
