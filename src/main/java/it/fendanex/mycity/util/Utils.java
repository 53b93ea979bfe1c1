/*
 * Screen and privacy-policy helpers. They cover the screen size in pixels, whether the user's last
 * policy acceptance covers the city's last update, and a non-cancelable accept/decline policy
 * dialog.
 */
package it.fendanex.mycity.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.View;

import it.fendanex.mycity.R;

import org.joda.time.DateTime;

public class Utils {

    public static int[] getScreenSizePx(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Returned as {width, height}.
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * Whether the user accepted the policy on or after its last update.
     */
    public static boolean checkPrivacyUser(String lastAcceptance, String lastUpdate) {
        // With no recorded update there is nothing to accept, so the check passes even when no
        // acceptance exists.
        if (lastUpdate == null || lastUpdate.isEmpty())
            return true;
        if (lastAcceptance == null || lastAcceptance.isEmpty())
            return false;
        // Timestamps are compared as instants. An acceptance at 01:00+02:00 is 23:00 UTC the
        // previous day, so it precedes an update at 00:00Z and fails. Equal instants pass.
        return !DateTime.parse(lastAcceptance).isBefore(DateTime.parse(lastUpdate));
    }

    public static void showPrivacyUser(Activity activity, View.OnClickListener accept, View.OnClickListener decline) {
        DialogInterface.OnClickListener onClick = (dialog, which) -> {
            // Both buttons share this listener; the pressed Button view is passed on to the View
            // listener.
            View button = ((AlertDialog) dialog).getButton(which);
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Opened before accept runs and never hidden here, so the accept path must call
                // UI.hideProgressDialog.
                UI.showProgressDialog(activity);
                accept.onClick(button);
            } else {
                decline.onClick(button);
            }
        };
        new AlertDialog.Builder(activity)
                .setTitle(R.string.privacy_title)
                .setMessage(R.string.privacy_text)
                .setCancelable(false)
                .setPositiveButton(R.string.privacy_accept, onClick)
                .setNegativeButton(R.string.privacy_decline, onClick)
                .create().show();
    }
}
