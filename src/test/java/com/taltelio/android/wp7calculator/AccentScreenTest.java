/*
 * Robolectric tests of the accent screen and the status bar. They cover choosing an accent through
 * Home's menu, leaving the screen without a choice, inflating the in-app status bar and handing
 * over to an outside one. Helpers drive the main looper, find views by text and read solid
 * background colours. Each test starts from the blue accent.
 */
package com.taltelio.android.wp7calculator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltelio.android.wp7ui.Theme;
import com.taltelio.android.wp7ui.statusbar.StatusBarView;
import com.taltelio.android.wp7ui.widget.WPThemeView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccentScreenTest {

    /**
     * BLUE is ACCENTS[7], the default; TEAL is ACCENTS[2], the third row of the accent list.
     */
    static final int BLUE = 0xFF1BA1E2, TEAL = 0xFF00ABA9;
    SharedPreferences prefs;

    @Before public void setUp() {
        // Theme keeps the accent in a static field that outlives a single test, so each test
        // resets it.
        Theme.setAccentColor(BLUE);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void idle() {
        // One second of looper time covers the 250 ms animations and any posted work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Presses the menu key and chooses an item of WPActivity's menu dialog. */
    static void chooseMenuItem(Activity activity, String title) {
        View decor = activity.getWindow().getDecorView();
        // A full down and up of the menu key, which WPActivity answers by showing its menu dialog;
        // that dialog is then the latest one.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        idle();
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), title).performClick();
        idle();
    }

    static int background(View view) {
        // Throws ClassCastException unless the background is a plain colour.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    ActivityController<ThemeActivity> openFromHome(ActivityController<HomeActivity> home) {
        chooseMenuItem(home.get(), "accent color");
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(ThemeActivity.class.getName(), next.getComponent().getClassName());
        // Home is paused and stopped, as when another screen covers it, so the later restart
        // follows a valid lifecycle.
        home.pause().stop();
        return Robolectric.buildActivity(ThemeActivity.class, next).setup();
    }

    @Test public void choosingAnAccentStoresItAndRecoloursHome() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ThemeActivity screen = openFromHome(home).get();
        WPThemeView themes = screen.findViewById(R.id.theme_view);
        // One row per accent; child 0 of a row is the swatch and child 1 is the name.
        assertEquals(10, themes.getChildCount());
        ViewGroup tealRow = (ViewGroup) themes.getChildAt(2);
        assertEquals("teal", ((TextView) tealRow.getChildAt(1)).getText().toString());
        assertEquals(TEAL, background(tealRow.getChildAt(0)));

        tealRow.performClick();
        // A single tap both finishes the screen and stores the colour, in the preference and in
        // Theme.
        assertTrue(screen.isFinishing());
        assertEquals(TEAL, prefs.getInt("Accent_Color", 0));
        assertEquals(TEAL, Theme.getAccentColor());

        // Home comes back to the front with window focus before its = key is checked.
        home.restart().start().resume().windowFocusChanged(true);
        assertEquals(TEAL, background(StartAppTest.find(home.get().getWindow().getDecorView(), "=")));

        Theme.setAccentColor(BLUE); // a new process starts with the default
        // The new Home reads Accent_Color in onCreate, so the stored teal wins over the reset
        // static value.
        HomeActivity restarted = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(TEAL, background(StartAppTest.find(restarted.getWindow().getDecorView(), "=")));
    }

    @Test public void backAndFinishCloseWithoutChangingTheAccent() {
        ThemeActivity screen = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        // Only the down event is sent. The screen stays open while its exit animation runs and
        // finishes once the looper idles.
        screen.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse("the exit animation runs first", screen.isFinishing());
        idle();
        assertTrue(screen.isFinishing());
        assertFalse("accent 0 is never stored", prefs.contains("Accent_Color"));

        // Animations are off for the second screen, which is then finished directly; neither path
        // stores an accent.
        prefs.edit().putBoolean("Animation_Mode", false).commit();
        screen = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        screen.finish();
        assertTrue(screen.isFinishing());
        assertEquals(BLUE, Theme.getAccentColor());
        assertFalse(prefs.contains("Accent_Color"));
    }

    @Test public void statusShowInflatesTheColouredBarAtTheTop() {
        ThemeActivity screen = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        // Without Status_Show, the bar stays as its unexpanded stub.
        assertNull(screen.findViewById(R.id.wp_statusbar));
        assertNotNull(screen.findViewById(R.id.wp_statusbar_stub));

        prefs.edit().putBoolean("Status_Show", true).commit();
        screen = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        StatusBarView bar = screen.findViewById(R.id.wp_statusbar);
        assertNotNull(bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The inflated bar is the first child of its parent, so it sits at the top, and its clock
        // text is white.
        assertEquals(0, ((ViewGroup) bar.getParent()).indexOfChild(bar));
        assertEquals(0xFFFFFFFF, ((TextView) bar.findViewById(R.id.sb_clock)).getCurrentTextColor());
    }

    @Test public void outsideStatusBarTakesOverWhenInstalled() {
        Context app = RuntimeEnvironment.getApplication();
        compat.StatusBarHelper helper = new compat.StatusBarHelper(app);
        // No receiver handles the broadcast yet, so the outside bar is unavailable.
        assertFalse(helper.isAvailable());

        ResolveInfo receiver = new ResolveInfo();
        receiver.activityInfo = new ActivityInfo();
        receiver.activityInfo.packageName = "com.example.statusbar";
        receiver.activityInfo.name = "Receiver";
        // Registering a receiver for ACTION makes queryBroadcastReceivers return it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(compat.StatusBarHelper.ACTION), receiver);
        assertTrue(helper.isAvailable());

        prefs.edit().putBoolean("Status_Show", true).commit();
        ThemeActivity screen = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        // With the outside bar present, the in-app bar is kept but made invisible. A broadcast
        // asks for the dark style, matching the default dark theme.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.wp_statusbar).getVisibility());
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> compat.StatusBarHelper.ACTION.equals(i.getAction())).findFirst().get();
        assertTrue(sent.getBooleanExtra("dark", false));
    }
}
