/*
 * Application subclass that turns on ACRA crash reporting at startup unless the default shared
 * preferences hold "acra.enable" set to false; a missing key counts as true, so reporting is on by
 * default.
 */
package com.taltelio.android.wp7calculator;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        formKey = "",
        formUri = "http://www.bugsense.com/api/acra?api_key=YOUR_API_KEY"
)
public final class CalcApplication extends Application {

    @Override
    public void onCreate() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // ACRA.init runs before super.onCreate(), so the preference check and crash-reporter setup
        // happen first in the application's startup.
        if (preferences.getBoolean("acra.enable", true)) {
            ACRA.init(this);
        } // End if ACRA enabled.

        super.onCreate();
    } // onCreate() method.

} // CalcApplication class.
