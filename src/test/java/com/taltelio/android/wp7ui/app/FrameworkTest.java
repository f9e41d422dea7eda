/*
 * Drives the wp7ui framework through HomeActivity and a small WPListActivity subclass. It covers
 * the menu key's dialog, back handling, rotation, deferred starts and finishes, state broadcasts,
 * dialogs and the volume popup. Much of the framework animates, so idle moves the main looper
 * clock on by a set time. key sends a down and up pair through the decor view and then idles 10
 * ms. texts returns which of the wanted strings occur under a view, so assertions can compare
 * lists. HomeActivity's surface and dialog fields are read by reflection.
 */
package com.taltelio.android.wp7ui.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taltelio.android.wp7calculator.HomeActivity;
import com.taltelio.android.wp7ui.Theme;

import components.CollapsibleSurface;
import components.MenuDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void key(Activity activity, int code) {
        View decor = activity.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(10);
    }

    static List<String> texts(View root, String... wanted) {
        List<String> found = new ArrayList<>();
        for (String text : wanted) {
            ArrayList<View> views = new ArrayList<>();
            // Matching is case-insensitive and by substring, so a longer label that contains the
            // text also counts.
            root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
            if (!views.isEmpty()) found.add(text);
        }
        return found;
    }

    @Test public void menuKeyShowsTheActivitysItemsAndRunsTheChosenOne() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        key(activity, KeyEvent.KEYCODE_MENU);
        // The menu is a dialog, reached as the latest one Robolectric recorded.
        View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of("accent color", "clear history"), texts(menu, "accent color", "clear history"));
        ArrayList<View> item = new ArrayList<>();
        menu.findViewsWithText(item, "accent color", View.FIND_VIEWS_WITH_TEXT);
        // Clicking an item closes the menu at once; the activity it starts appears only after a
        // second of idling.
        item.get(0).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        idle(1000);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void backClosesTheDialogAndSurfaceBeforeTheActivity() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        CollapsibleSurface surface = ReflectionHelpers.getField(activity, "surface");
        key(activity, KeyEvent.KEYCODE_MENU);
        // setLevel(0.5f) half-opens the surface, which already counts as expanded.
        surface.setLevel(0.5f);
        assertTrue(surface.isExpanded());
        // The first back closes both the menu and the surface and leaves the activity running; the
        // second finishes it once the exit delay has passed.
        key(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(surface.isExpanded());
        assertFalse(activity.isFinishing());
        key(activity, KeyEvent.KEYCODE_BACK);
        idle(1000);
        assertTrue(activity.isFinishing());
    }

    @Test public void anOpenDialogReopensAfterARotation() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        key(controller.get(), KeyEvent.KEYCODE_MENU);
        ((CollapsibleSurface) ReflectionHelpers.getField(controller.get(), "surface")).setEnabled(true);
        controller.recreate();
        idle(10);
        // The new instance's dialog field holds a menu that is showing again.
        MenuDialog menu = ReflectionHelpers.getField(controller.get(), "dialog");
        assertTrue(menu.isShowing());
        assertTrue("the surface stays enabled", ((CollapsibleSurface) ReflectionHelpers.getField(controller.get(), "surface")).disable());
    }

    @Test public void exitAnimationDefersStartAndFinish() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(1000);
        activity.startActivity(new Intent(activity, HomeActivity.class));
        assertNull("the start waits for the exit animation", shadowOf(activity).getNextStartedActivity());
        idle(1000);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The deferred start's intent carries FLAG_ACTIVITY_NO_ANIMATION.
        assertEquals(Intent.FLAG_ACTIVITY_NO_ANIMATION, started.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // finish is deferred the same way: isFinishing stays false until the looper moves on.
        activity.finish();
        assertFalse(activity.isFinishing());
        idle(1000);
        assertTrue(activity.isFinishing());
    }

    @Test public void startAndPauseBroadcastTheActivityState() {
        Theme.setAccentColor(0xFFE51400);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        controller.pause();
        List<Intent> sent = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("com.example.android.wp7ui.action.ACTIVITY".equals(i.getAction())) sent.add(i);
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).getBooleanExtra("active", false));
        assertFalse(sent.get(1).getBooleanExtra("active", true));
        assertEquals(0xFFE51400, sent.get(0).getIntExtra("accent", 0));
        assertEquals("com.taltelio.android.wp7calculator", sent.get(0).getStringExtra("package"));
    }

    /** Records the opening and closing that the menu and the surface report. */
    static final class Events extends ArrayList<String> implements MenuDialog.Callback, CollapsibleSurface.Listener {
        /**
         * Each callback only appends its word, so the list records the order of events.
         */
        @Override public void onTargetOpened(com.taltelio.android.wp7ui.statusbar.ColorTarget t) { add("opened"); }
        @Override public void onTargetClosed(com.taltelio.android.wp7ui.statusbar.ColorTarget t) { add("closed"); }
    }

    @Test public void hideAndDisableReportWhatWasOpen() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        MenuDialog menu = new MenuDialog(activity);
        Events menuEvents = new Events();
        menu.setCallback(menuEvents);
        // hide() on a menu that is not showing returns false; after show it returns true, and the
        // menu reports opened and then closed.
        assertFalse(menu.hide());
        menu.show();
        idle(10);
        assertTrue(menu.hide());
        idle(10);
        assertFalse(menu.isShowing());
        assertEquals(List.of("opened", "closed"), menuEvents);

        CollapsibleSurface surface = new CollapsibleSurface(activity);
        Events events = new Events();
        surface.setListener(events);
        // disable() also returns false while the surface is collapsed; setLevel(0.7f) keeps that
        // exact level and opens the surface, and disable() then collapses it and returns true.
        assertFalse(surface.disable());
        surface.setLevel(0.7f);
        assertEquals(0.7f, surface.getLevel(), 0f);
        assertTrue(surface.disable());
        assertFalse(surface.isExpanded());
        assertEquals(List.of("opened", "closed"), events);
    }

    /**
     * Records the position passed to onListItemClick, so the test can see that the click reached
     * it.
     */
    public static class Rows extends WPListActivity {
        int clicked = -1;
        @Override protected void onListItemClick(ListView list, View view, int position, long id) { clicked = position; }
    }

    @Test public void listActivityShowsRowsOrItsEmptyViewAndReportsClicks() {
        Rows activity = Robolectric.buildActivity(Rows.class).setup().get();
        LinearLayout content = new LinearLayout(activity);
        ListView list = new ListView(activity);
        // The platform list and empty ids let WPListActivity find these views in content set by
        // the caller.
        list.setId(android.R.id.list);
        TextView empty = new TextView(activity);
        empty.setId(android.R.id.empty);
        content.addView(list, new LinearLayout.LayoutParams(300, 300));
        content.addView(empty);
        activity.setContentView(content);
        // An empty adapter leaves the empty view visible; the two-row adapter then sets it to GONE
        // and lays out two rows.
        activity.setListAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>()));
        idle(10);
        assertEquals(View.VISIBLE, empty.getVisibility());
        activity.setListAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] {"a", "b"}));
        idle(10);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(2, list.getChildCount());
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(1, activity.clicked);
    }

    @Test public void dialogShowsTitleMessageAndButtonsThatReportWhich() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WPDialog dialog = new WPDialog(activity);
        final List<Integer> which = new ArrayList<>();
        DialogInterface.OnClickListener listener = (d, w) -> which.add(w);
        dialog.setTitle("Clear history");
        dialog.setMessage("All rows go.");
        dialog.setPositiveButton("ok", listener);
        dialog.setNegativeButton("cancel", listener);
        dialog.show();
        idle(10);
        View root = dialog.getWindow().getDecorView();
        // All four strings appear somewhere in the dialog's window.
        assertEquals(List.of("Clear history", "All rows go.", "ok", "cancel"), texts(root, "Clear history", "All rows go.", "ok", "cancel"));
        ArrayList<View> buttons = new ArrayList<>();
        root.findViewsWithText(buttons, "cancel", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        buttons.clear();
        root.findViewsWithText(buttons, "ok", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        assertEquals("WPDialog's own which codes, negative then positive", List.of(-2445, -1984), which);
        Intent last = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("com.example.android.wp7ui.action.DIALOG".equals(i.getAction())) last = i;
        // The last DIALOG broadcast reports an active dialog with Theme.darkBackgroundColor as its
        // background.
        assertTrue(last.getBooleanExtra("active", false));
        assertEquals(Theme.darkBackgroundColor, last.getIntExtra("background", 0));
    }

    @Test public void volumeKeysShowTheVolumeAndItHidesFiveSecondsAfterTheLastChange() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Maximum 15 and ring volume 7 give the text 07/15, with the volume padded to two digits.
        shadowOf(audio).setStreamMaxVolume(15);
        audio.setStreamVolume(AudioManager.STREAM_RING, 7, 0);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        key(activity, KeyEvent.KEYCODE_VOLUME_UP);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(List.of("07/15"), texts(popup.getContentView(), "07/15"));
        // The popup is still up 4000 ms after the first key. The second key restarts the wait, so
        // the popup still shows 4000 ms after that key and is hidden after 1100 ms more, 5100 ms
        // after the last change.
        idle(4000);
        key(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        idle(4000);
        assertTrue("the second key restarted the timer", popup.isShowing());
        idle(1100);
        assertFalse(popup.isShowing());
    }
}
