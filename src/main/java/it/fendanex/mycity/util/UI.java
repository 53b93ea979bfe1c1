/*
 * Toast and progress-dialog helpers. One static ProgressDialog is shared, so at most one is
 * tracked at a time.
 */
package it.fendanex.mycity.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import it.fendanex.mycity.R;

public class UI {

    private static ProgressDialog progressDialog;

    public static void showMessage(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    public static void showMessage(Activity activity, int message) {
        showMessage(activity, activity.getString(message));
    }

    public static void showProgressDialog(Activity activity) {
        // Closing the previous dialog first keeps it from staying open after the field is
        // overwritten.
        hideProgressDialog(activity);
        // Indeterminate spinner with no title.
        progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.progress_wait), true);
    }

    public static void hideProgressDialog(Activity activity) {
        // Does nothing when no dialog is tracked, so it can be called on every path.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
