package com.taltelio.android.wp7calculator;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 *
 * Backup agent that backs up the app's default shared preferences.
 *
 */
public final class PreferencesBackupAgent extends BackupAgentHelper {

    @Override
    public void onCreate(){

        // This is the file name PreferenceManager uses for the default shared preferences, so the
        // helper backs up the same store the app reads.
        final String prefsString = getPackageName() + "_preferences";

        BackupHelper prefs =
               new SharedPreferencesBackupHelper(this, prefsString);

        // The name of this 'helper' can be anything.
        addHelper("prefs", prefs);

    } // onCreate() method.

} // PreferencesBackupAgent class.
