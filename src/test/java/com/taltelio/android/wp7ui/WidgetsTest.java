/*
 * Exercises the wp7ui widgets one at a time under Robolectric's native graphics, reading colours
 * by drawing drawables into small bitmaps. A plain Activity is built before each test. widget()
 * inflates the test_widgets layout into it on first use and caches it in layout, so all widgets in
 * one test come from the same inflation and are looked up by id name at run time. touch,
 * focusReported and pixel are the shared probes. touch makes a synthetic event at (5,5),
 * focusReported requests focus on a view given a 50 by 50 size, and pixel reads one colour from a
 * drawable drawn at 40 by 40.
 */
package com.taltelio.android.wp7ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import app.drawable.DrawableFactory;
import com.taltelio.android.wp7ui.app.WPDialog;
import com.taltelio.android.wp7ui.extras.WPDialerButton;
import com.taltelio.android.wp7ui.widget.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    Activity activity;

    @Before public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A widget of the test layout, inflated as a caller's layout is. */
    @SuppressWarnings("unchecked")
    <T extends View> T widget(String name) {
        // The layout is attached to the activity and the looper idled, so it is measured before
        // any widget is returned; later calls reuse the cached view.
        if (layout == null) {
            layout = activity.getLayoutInflater().inflate(
                    activity.getResources().getIdentifier("test_widgets", "layout", activity.getPackageName()), null);
            activity.setContentView(layout);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (T) layout.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }
    View layout;

    static MotionEvent touch(int action) {
        // Down time and event time are both 0 and no meta state is set; callers only need the
        // action.
        return MotionEvent.obtain(0, 0, action, 5, 5, 0);
    }

    /** Focuses the view and tells whether its focus listener heard of it. */
    static boolean focusReported(View view) {
        // The array lets the lambda write the flag; it ends true only if the last focus change
        // reported focus gained.
        final boolean[] heard = {false};
        view.setOnFocusChangeListener((v, focused) -> heard[0] = focused);
        view.setFocusableInTouchMode(true);
        view.layout(view.getLeft(), view.getTop(), view.getLeft() + 50, view.getTop() + 50); // a sized view takes focus
        view.requestFocus();
        return heard[0];
    }

    static int pixel(Drawable d, int x, int y) {
        // Drawables are drawn at 40 by 40, so callers sample (20,20) for the middle and (1,1) for
        // the edge.
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 40, 40);
        d.draw(new Canvas(b));
        return b.getPixel(x, y);
    }

    @Test public void textViewSwitchesBetweenTheFiveFonts() {
        WPTextView view = widget("t_text");
        FontManager fonts = FontManager.getInstance();
        // A WPTextView starts in the regular face.
        assertSame(fonts.getRegular(), view.getTypeface());
        int[] codes = {-5937, -2837, -4752, -3853, -1349};
        Object[] faces = {fonts.getLight(), fonts.getSemiLight(), fonts.getRegular(), fonts.getSemiBold(), fonts.getBold()};
        // Each code in codes must select the face at the same index of faces.
        for (int i = 0; i < codes.length; i++) {
            view.setFont(codes[i]);
            assertSame(faces[i], view.getTypeface());
        }
        // Distinct light and bold faces keep the assertSame checks meaningful; if every getter
        // returned one shared face, they would all pass.
        assertNotSame(fonts.getLight(), fonts.getBold());
        // A code outside the five still gives the bold face.
        view.setFont(42);
        assertSame(fonts.getBold(), view.getTypeface());
    }

    @Test public void buttonShowsNormalTouchedAndDisabledLooks() {
        WPButtonView button = widget("t_button");
        assertEquals(WPButtonView.BUTTON_NORMAL, button.getState());
        // In the normal state the text is white; the middle fill colour is kept to compare against
        // after touching.
        assertEquals(0xFFFFFFFF, button.getCurrentTextColor());
        int normalFill = pixel(button.getBackground(), 20, 20);

        // ACTION_DOWN moves the button to BUTTON_TOUCHED, with black text and a different middle
        // fill.
        button.onTouchEvent(touch(MotionEvent.ACTION_DOWN));
        assertEquals(WPButtonView.BUTTON_TOUCHED, button.getState());
        assertEquals(0xFF000000, button.getCurrentTextColor());
        assertNotEquals(normalFill, pixel(button.getBackground(), 20, 20));

        // ACTION_UP brings back the white text, and the button can then take focus.
        button.onTouchEvent(touch(MotionEvent.ACTION_UP));
        assertEquals(0xFFFFFFFF, button.getCurrentTextColor());
        assertTrue(focusReported(button));

        // Disabling switches to BUTTON_DISABLED, which uses Theme.disabledTextColor and draws
        // Theme.outlineColor at the edge pixel.
        button.setEnabled(false);
        assertEquals(WPButtonView.BUTTON_DISABLED, button.getState());
        assertEquals(Theme.disabledTextColor, button.getCurrentTextColor());
        assertEquals(Theme.outlineColor, pixel(button.getBackground(), 1, 1));
    }

    @Test public void buttonInADialogReportsItsWhich() {
        WPButtonView button = widget("t_dialog_button");
        WPDialog dialog = new WPDialog(activity);
        final int[] got = {0};
        button.setDialogClickListener(new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int which) { got[0] = which; }
        }, DialogInterface.BUTTON_POSITIVE);
        button.performClick();
        assertEquals("no dialog, no click", 0, got[0]);
        // Once a dialog is set, the click passes BUTTON_POSITIVE, the which given with the
        // listener, and the middle fill becomes Theme.highlightColor.
        button.setDialog(dialog);
        button.performClick();
        assertEquals(DialogInterface.BUTTON_POSITIVE, got[0]);
        assertEquals(Theme.highlightColor, pixel(button.getBackground(), 20, 20));
    }

    @Test public void uriButtonOpensItsUri() {
        UriButtonView button = widget("t_uri");
        button.performClick();
        // The click starts an ACTION_VIEW intent carrying the button's uri from the test layout.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://localhost/help", started.getDataString());
        // checkActivities(true) makes Robolectric require an activity that resolves each started
        // intent, so the second click meets the case where nothing can handle the uri.
        shadowOf(activity.getApplication()).checkActivities(true);
        button.performClick(); // no activity takes the uri: nothing opens, nothing throws
    }

    @Test public void commandButtonShowsTwoLines() {
        WPCommandButtonView button = widget("t_command");
        // Both lines sit in one text, joined by a newline.
        assertEquals("WP7 Calculator\nsettings", button.getText().toString());
    }

    @Test public void checkBoxAndRadioButtonDrawCheckedAndUnchecked() {
        WPRadioButton radio = widget("t_radio");
        WPCheckBox check = widget("t_check");
        for (android.widget.CompoundButton button : new android.widget.CompoundButton[] {radio, check}) {
            Drawable drawable = button.getButtonDrawable();
            // The drawable's intrinsic width sets the bitmap size, and it must be positive for a
            // bitmap to be created.
            int size = drawable.getIntrinsicWidth();
            assertTrue(size > 0);
            Bitmap unchecked = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            // getCurrent() is read again after setChecked, since the checked state can select a
            // different current drawable of the state list.
            drawable.getCurrent().setBounds(0, 0, size, size);
            drawable.getCurrent().draw(new Canvas(unchecked));
            button.setChecked(true);
            Bitmap checked = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            drawable.getCurrent().setBounds(0, 0, size, size);
            drawable.getCurrent().draw(new Canvas(checked));
            // The class name in the message tells which of the two controls drew the same image
            // twice.
            assertFalse(button.getClass().getSimpleName(), checked.sameAs(unchecked));
        }
        // The radio's checked dot is black in the middle of the control-coloured disc.
        int middle = WPRadioButton.iconSize / 2;
        assertEquals(0xFF000000, pixel(radio.getButtonDrawable().getCurrent(), middle, middle));
        // Unchecked, the middle pixel shows only the disc's Theme.controlColor.
        radio.setChecked(false);
        assertEquals(Theme.controlColor, pixel(radio.getButtonDrawable().getCurrent(), middle, middle));
    }

    @Test public void listPickerDropsDownItsEntriesAndTakesTheChosenOne() {
        WPListPicker picker = widget("t_picker");
        final int[] selected = {-1};
        picker.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> p, View v, int pos, long id) { selected[0] = pos; }
            @Override public void onNothingSelected(android.widget.AdapterView<?> p) { }
        });
        // Children are read by position: 0 holds the label, 1 the value shown, and 2 the
        // AutoCompleteTextView that owns the drop-down.
        WPTextView value = (WPTextView) picker.getChildAt(1);
        AutoCompleteTextView edit = (AutoCompleteTextView) picker.getChildAt(2);
        assertEquals("None", value.getText().toString());
        // The save and restore round trip must keep the empty text set just before it.
        picker.setEmptyText("Nothing");
        android.util.SparseArray<android.os.Parcelable> saved = new android.util.SparseArray<>();
        picker.saveHierarchyState(saved);
        picker.restoreHierarchyState(saved);
        assertEquals("Nothing", value.getText().toString());
        // Clicking the value opens the edit's popup once the looper has run.
        value.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(edit.isPopupShowing());
        // The popup's list is reached through the edit's private mPopup field.
        android.widget.ListView drop = ((android.widget.ListPopupWindow)
                org.robolectric.util.ReflectionHelpers.getField(edit, "mPopup")).getListView();
        assertEquals(3, drop.getAdapter().getCount());
        // Clicking position 2 reports 2 to the listener and shows that entry, GRAD, as the value.
        drop.performItemClick(drop.getAdapter().getView(2, null, drop), 2, 2);
        assertEquals(2, selected[0]);
        assertEquals("GRAD", value.getText().toString());
        ((android.widget.Filterable) edit.getAdapter()).getFilter().filter("R");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("filtering keeps every position", 3, edit.getAdapter().getCount());
        // The first child still shows Angle after selecting and filtering.
        assertEquals("Angle", ((WPTextView) picker.getChildAt(0)).getText().toString());
    }

    @Test public void jumpViewReportsATappedLetterAndHides() {
        WPJumpView jump = widget("t_jump");
        ((android.view.ViewGroup) layout).removeView(jump);
        assertEquals(27, jump.getChildCount());
        WindowManager wm = activity.getWindowManager();
        wm.addView(jump, new WindowManager.LayoutParams());
        final List<Object> events = new ArrayList<>();
        jump.setOnLetterSelectListener(new WPJumpView.OnLetterSelectListener() {
            @Override public void onLetterSelected(Character letter) { events.add(letter); }
            @Override public void onSelectionChanged(boolean changed) { events.add(changed); }
        });
        // Clicking child 3 reports the letter c and then onSelectionChanged(true), in that order,
        // and afterwards the view has left the window.
        jump.getChildAt(3).performClick();
        assertEquals('c', events.get(0));
        assertEquals(true, events.get(1));
        assertFalse(jump.isAttachedToWindow());
    }

    @Test public void listViewScalesAPressedRow() {
        WPListView list = widget("t_list");
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] {"1", "2"}));
        shadowOf(Looper.getMainLooper()).idle();
        final List<Float> scales = new ArrayList<>();
        // This Canvas subclass records the x factor of every scale call while still drawing
        // normally.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
            @Override public void scale(float sx, float sy) { scales.add(sx); super.scale(sx, sy); }
        };
        list.draw(canvas);
        // With no row pressed, drawing makes no scale call.
        assertTrue(scales.isEmpty());
        // Pressing the first row makes the next draw scale by Theme.getPressedScale() in its first
        // scale call.
        list.getChildAt(0).setPressed(true);
        list.draw(canvas);
        assertEquals(Float.valueOf(Theme.getPressedScale()), scales.get(0));
        assertTrue(Theme.getPressedScale() < 1 && Theme.getMaxScale() > 1);
    }

    @Test public void menuIconSwapsToSrcDownWhilePressed() {
        WPMenuView.Icon icon = widget("t_icon");
        // Index 1 of the compound drawables is the top drawable.
        Drawable up = icon.getCompoundDrawables()[1];
        // While the icon is pressed, its top image comes from ic_menu_delete, and ACTION_UP puts
        // back a new drawable made from ic_menu_add.
        icon.onTouchEvent(touch(MotionEvent.ACTION_DOWN));
        Drawable down = icon.getCompoundDrawables()[1];
        assertEquals(android.R.drawable.ic_menu_delete, shadowOf(down).getCreatedFromResId());
        icon.onTouchEvent(touch(MotionEvent.ACTION_UP));
        assertEquals(android.R.drawable.ic_menu_add, shadowOf(icon.getCompoundDrawables()[1]).getCreatedFromResId());
        assertNotSame(up, down);
        // The text size is 6 scaled by the screen density, compared within 0.01.
        assertEquals(6 * activity.getResources().getDisplayMetrics().density, icon.getTextSize(), 0.01f);
        // Icons without a src, from a layout or from code, have no image and take touches.
        new WPMenuView.Icon(activity, Robolectric.buildAttributeSet().build());
        WPMenuView.Icon plain = new WPMenuView.Icon(activity);
        plain.onTouchEvent(touch(MotionEvent.ACTION_DOWN));
        plain.onTouchEvent(touch(MotionEvent.ACTION_UP));
        assertNull(plain.getCompoundDrawables()[1]);
    }

    @Test public void slidingImageViewSlidesToTheNextBitmap() {
        WPSlidingImageView view = widget("t_slider");
        final Bitmap[] bitmaps = {Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)};
        view.setAdapter(new WPSlidingImageView.ImageAdapter() {
            @Override public Bitmap getBitmap(int position) { return bitmaps[position]; }
            @Override public int getCount() { return bitmaps.length; }
        });
        // run() is called once while locked and once unlocked; after the scroll has played out,
        // the view is on bitmap 1.
        view.lock();
        view.run();
        view.unlock();
        view.run();
        // The wall clock and the looper both move on 500 ms, so the scroll has run its course
        // before computeScroll applies it.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 500);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        view.computeScroll();
        assertEquals(1, view.getCurrentIndex());
        view.run();
        view.computeScroll();
        assertEquals("not endless: stays on the last bitmap", 1, view.getCurrentIndex());

        // The timer's slides start on the UI thread.
        final List<Thread> threads = new ArrayList<>();
        // The private listener field is replaced by reflection to record the thread on which each
        // slide starts.
        org.robolectric.util.ReflectionHelpers.setField(view, "listener", new WPSlidingImageView.SlideListener() {
            @Override public void onSlideStarted() { threads.add(Thread.currentThread()); }
            @Override public void onSlideFinished() { }
        });
        view.setSelection(0);
        // A 20 ms interval with the view unlocked lets the timer fire during the 200 ms sleep;
        // idling then runs what it posted to the main looper.
        view.setImageInterval(20);
        view.unlock();
        try { Thread.sleep(200); } catch (InterruptedException e) { }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(threads.isEmpty());
        for (Thread thread : threads) assertSame(Looper.getMainLooper().getThread(), thread);
        // Locking again, then waiting and idling, lets any last timer tick finish before the test
        // ends.
        view.lock();
        try { Thread.sleep(100); } catch (InterruptedException e) { }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void dialerButtonShowsLargeAndSmallText() {
        WPDialerButton button = widget("t_dialer");
        // getText joins the large and small texts with a space.
        assertEquals("2 ABC", button.getText().toString());
        assertTrue(focusReported(button));
        assertEquals(0xFF000000, button.getCurrentTextColor());
    }

    @Test public void spaceTakesRoomAndDrawsNothing() {
        Space space = widget("t_space");
        // The layout measures the space at 50 by 30.
        assertEquals(50, space.getMeasuredWidth());
        assertEquals(30, space.getMeasuredHeight());
        // Even with a red background set, drawing leaves the pixel fully transparent, 0.
        space.setBackgroundColor(0xFFFF0000);
        Bitmap b = Bitmap.createBitmap(50, 30, Bitmap.Config.ARGB_8888);
        space.draw(new Canvas(b));
        assertEquals(0, b.getPixel(10, 10));
    }

    @Test public void resolveStringTurnsRawAttributesIntoText() {
        android.content.res.Resources res = activity.getResources();
        String pkg = activity.getPackageName();
        // null passes through, plain text comes back unchanged, and both @string/name and @
        // followed by the numeric id resolve to the string.
        assertNull(Theme.resolveString(res, pkg, null));
        assertEquals("plain", Theme.resolveString(res, pkg, "plain"));
        assertEquals("WP7 Calculator", Theme.resolveString(res, pkg, "@string/app_name"));
        int id = res.getIdentifier("app_name", "string", pkg);
        assertEquals("WP7 Calculator", Theme.resolveString(res, pkg, "@" + id));
    }

    @Test public void paddedShapesTellTheButtonStatesApart() {
        // Dark codes 1-4 and light codes 5-8: fill in the middle, outline at the edge.
        int[][] expected = {
            {0xFF000000, 0xFFFFFFFF}, {0xFFFFFFFF, 0xFFFFFFFF}, {0xFF000000, Theme.outlineColor}, {Theme.highlightColor, 0xFFFFFFFF},
            {0xFFFFFFFF, 0xFF000000}, {0xFF000000, 0xFF000000}, {Theme.controlColor, Theme.controlColor}, {Theme.buttonColor, 0xFF000000}};
        for (int code = 1; code <= 8; code++) {
            // Each code builds a shape with 4 and 4 as its last two arguments; drawn at 40 by 40,
            // (20,20) samples the fill and (1,1) the outline.
            Drawable d = DrawableFactory.createPaddedShape(code, 4, 4);
            assertEquals("fill " + code, expected[code - 1][0], pixel(d, 20, 20));
            assertEquals("outline " + code, expected[code - 1][1], pixel(d, 1, 1));
        }
        // The default accent is entry index 7 of Theme.ACCENTS.
        assertEquals(Theme.ACCENTS[7], Theme.getAccentColor());
    }
}
