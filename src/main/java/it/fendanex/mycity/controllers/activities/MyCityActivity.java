/*
 * Base activity for the app's screens. It wraps the base context with ViewPump so view
 * interceptors apply, and keeps a reference to the application.
 */
package it.fendanex.mycity.controllers.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import it.fendanex.mycity.MyCityApplication;

public class MyCityActivity extends Activity {

    public MyCityApplication myCityApplication;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses must call super.onCreate before using myCityApplication, which is null until
        // this line runs.
        myCityApplication = (MyCityApplication) getApplication();
    }
}
