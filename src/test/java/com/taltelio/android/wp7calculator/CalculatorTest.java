/*
 * Drives HomeActivity under Robolectric by clicking its keys, then reads the display and the
 * history list. It also calls the static evaluator, the template functions, HistoryManager's file
 * and the backup agent directly. press and historyRow are shared helpers. press splits a key
 * string on spaces and hands each key to StartAppTest.press, which clicks and idles the main
 * looper, so the display text read afterwards reflects every key. startApplication rebuilds
 * CalcApplication by hand, so ACRA set-up runs again inside one test, and CrashReportTest reuses
 * it.
 */
package com.taltelio.android.wp7calculator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.acra.ACRA;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

    /**
     * Keys are split on single spaces, so a label that itself holds a space cannot be pressed
     * through here; the returned text is the display after the last key.
     */
    static String press(HomeActivity activity, String keys) {
        for (String key : keys.split(" ")) StartAppTest.press(activity, key);
        return ((TextView) activity.findViewById(R.id.display)).getText().toString();
    }

    /**
     * Reads the row from the list adapter rather than from drawn child views, so any position the
     * adapter holds can be checked, in the form expression=result.
     */
    static String historyRow(HomeActivity activity, int position) {
        HistoryManager.HistoryEntry entry = (HistoryManager.HistoryEntry)
                ((ListView) activity.findViewById(R.id.history)).getAdapter().getItem(position);
        return entry.expression + "=" + entry.result;
    }

    @Test public void keysCalculateAndFillTheHistory() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // 2 + 3 × 4 giving 14 rather than 20 shows that × is applied before +.
        assertEquals("42", press(activity, "7 × 6 ="));
        assertEquals("14", press(activity, "2 + 3 × 4 ="));
        // A function key wraps the current entry in its template and shows the unevaluated text,
        // here (5)^2; the = that follows evaluates it to 25.
        assertEquals("(5)^2", press(activity, "5 x²"));
        assertEquals("25", press(activity, "="));
        // With no angle key pressed, sin emits the sind template, and sind(90) evaluates to 1.
        assertEquals("sind(90)", press(activity, "9 0 sin"));
        assertEquals("1", press(activity, "="));
        // Four = presses gave four rows, with the oldest, 7×6, at position 0 and the sin row at
        // position 3.
        assertEquals(4, ((ListView) activity.findViewById(R.id.history)).getAdapter().getCount());
        assertEquals("7×6=42", historyRow(activity, 0));
        assertEquals("sind(90)=1", historyRow(activity, 3));
    }

    @Test public void historySurvivesARestartAndClears() {
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
        press(first.get(), "1 + 1 =");
        // The first activity is taken through its full teardown before the second is built, so the
        // second sees only what that lifecycle left stored.
        first.pause().stop().destroy();
        HomeActivity second = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("1+1=2", historyRow(second, 0));
        // The history is cleared through the options menu, as a user would do it, and the adapter
        // count then drops to zero.
        AccentScreenTest.chooseMenuItem(second, "clear history");
        assertEquals(0, ((ListView) second.findViewById(R.id.history)).getAdapter().getCount());
    }

    @Test public void badInputShowsTheErrorAndTheNextKeyStartsAfresh() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A trailing operator leaves an incomplete expression, so the display shows
        // HomeActivity.ERROR; the next digit then replaces the error text instead of appending to
        // it.
        assertEquals(HomeActivity.ERROR, press(activity, "5 + ="));
        assertEquals("8", press(activity, "8"));
        // Division by zero also ends in ERROR, and an operator key pressed after the error shows
        // just that operator.
        assertEquals(HomeActivity.ERROR, press(activity, "1 ÷ 0 ="));
        assertEquals("−", press(activity, "−"));
        // Neither failed calculation added a history row.
        assertEquals(0, ((ListView) activity.findViewById(R.id.history)).getAdapter().getCount());
        // C clears first, so 2 × 3 = gives 6, and the + that follows builds on 6.
        assertEquals("after a result, an operator goes on from it", "6+", press(activity, "C 2 × 3 = +"));
    }

    @Test public void angleKeySwitchesTheTrigTemplates() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("sind(90)", press(activity, "9 0 sin"));
        // The angle key's label changes with each press, so every press here finds the key by the
        // label it shows at that moment: DEG leads to the plain cos template, RAD to tang, and
        // GRAD back to sind.
        assertEquals("cos(0)", press(activity, "C DEG 0 cos"));
        assertEquals("tang(50)", press(activity, "C RAD 5 0 tan"));
        assertEquals("1", press(activity, "="));
        assertEquals("sind(0)", press(activity, "C GRAD sin"));
        assertEquals("a digit after a result and the angle key starts afresh", "cos(0)", press(activity, "= DEG 0 cos"));
        assertEquals("1", press(activity, "="));
    }

    @Test public void templatesAndTheFunctionsTheyEmit() {
        // square puts its argument in parentheses before ^2, while powerOfTen puts it inside 10^(
        // ), so an argument like 2+1 stays grouped either way.
        assertEquals("(5)^2", CalcTemplates.square.apply("5"));
        assertEquals("10^(2+1)", CalcTemplates.powerOfTen.apply("2+1"));
        assertEquals("(4)!", CalcTemplates.factorial.apply("4"));
        // The factorial gives 24 for 4 and 1 for 0, while 2.5 and 0-3 make evaluate return null.
        assertEquals("24", HomeActivity.evaluate("(4)!"));
        assertEquals("1", HomeActivity.evaluate("(0)!"));
        assertNull(HomeActivity.evaluate("(2.5)!"));
        assertNull(HomeActivity.evaluate("(0-3)!"));
        assertEquals("2", HomeActivity.evaluate("log(100)"));
        assertEquals("1", HomeActivity.evaluate("ln(" + Math.E + ")"));
        assertEquals("3", HomeActivity.evaluate("sqrt(9)"));
        assertEquals("1000", HomeActivity.evaluate("10^(3)"));
        assertEquals("1", HomeActivity.evaluate("cosg(0)"));
        assertEquals("1", HomeActivity.evaluate("sing(100)"));
        assertEquals("1", HomeActivity.evaluate("tand(45)"));
        assertEquals("0.5", HomeActivity.evaluate("1÷2"));
        // In doubles 0.1+0.2 is 0.30000000000000004, so "0.3" shows the result is rounded before
        // it becomes text; whole results such as 24 carry no decimal point, while 1÷2 keeps its
        // 0.5.
        assertEquals("0.3", HomeActivity.evaluate("0.1+0.2"));
        // ln(0) and the unbalanced (( both come back as null instead of throwing.
        assertNull(HomeActivity.evaluate("ln(0)"));
        assertNull(HomeActivity.evaluate("(("));
    }

    @Test public void historyFileRoundTripSkipsMalformedLines() throws Exception {
        // The two-argument constructor starts from the given empty list, so after save the file
        // holds only the two rows added here.
        HistoryManager manager = new HistoryManager(RuntimeEnvironment.getApplication(), new ArrayList<HistoryManager.HistoryEntry>());
        manager.addEntry(new HistoryManager.HistoryEntry("2+2", "4"));
        manager.addEntry(new HistoryManager.HistoryEntry("3×3", "9"));
        manager.save();
        String saved = FileHelper.readFile("HistoryManager.data", RuntimeEnvironment.getApplication());
        // A line with no comma is appended to the saved text; reloading must skip it and still
        // return the two entries in their saved order.
        FileHelper.writeFile("HistoryManager.data", saved + "no comma here\n", RuntimeEnvironment.getApplication());
        ArrayList<HistoryManager.HistoryEntry> loaded = new HistoryManager(RuntimeEnvironment.getApplication()).getEntries();
        assertEquals(2, loaded.size());
        // 3×3 at index 1 shows that the order is kept and that the non-ASCII × survives the write
        // and the read.
        assertEquals("3×3", loaded.get(1).expression);
        assertEquals("9", loaded.get(1).result);
    }

    @Test public void backupAgentBacksUpTheDefaultPreferences() {
        // The manifest must name PreferencesBackupAgent as the application's backup agent.
        assertEquals(PreferencesBackupAgent.class.getName(), RuntimeEnvironment.getApplication().getApplicationInfo().backupAgentName);
        PreferencesBackupAgent agent = Robolectric.buildBackupAgent(PreferencesBackupAgent.class).create().get();
        // The dispatcher's helper map and the preference group list are private framework fields,
        // read by reflection; the helper under the key prefs must list exactly one file, the
        // default shared preferences name.
        java.util.Map<String, Object> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        String[] files = ReflectionHelpers.getField(helpers.get("prefs"), "mPrefGroups");
        String defaultFile = PreferenceManager.getDefaultSharedPreferencesName(RuntimeEnvironment.getApplication());
        assertArrayEquals(new String[] {defaultFile}, files);
    }

    /** Starts a new CalcApplication, as a new process does. */
    static CalcApplication startApplication() {
        // Clearing ACRA's static mApplication lets the callers tell whether this start-up set it
        // again; attachBaseContext is protected, so it is called by reflection with Robolectric's
        // application as the base context before onCreate runs the app's own start-up.
        ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
        CalcApplication app = new CalcApplication();
        ReflectionHelpers.callInstanceMethod(android.content.ContextWrapper.class, app, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(android.content.Context.class, RuntimeEnvironment.getApplication()));
        app.onCreate();
        return app;
    }

    @Test public void acraEnableFalseKeepsReportsAndAnalyticsOff() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        CalcApplication app = startApplication();
        // With default preferences, start-up registers the new app with ACRA, and building an
        // activity then writes lines under the FlurryAgent log tag.
        assertSame(app, ReflectionHelpers.getStaticField(ACRA.class, "mApplication"));
        ShadowLog.clear();
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertFalse(ShadowLog.getLogsForTag("FlurryAgent").isEmpty());

        // commit writes synchronously, so the flag is stored before the next start-up; with
        // acra.enable false, ACRA holds no application and the activity logs nothing under that
        // tag.
        prefs.edit().putBoolean("acra.enable", false).commit();
        startApplication();
        assertNull(ReflectionHelpers.getStaticField(ACRA.class, "mApplication"));
        ShadowLog.clear();
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").isEmpty());
    }
}
