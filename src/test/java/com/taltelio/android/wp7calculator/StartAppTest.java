/*
 * The test clicks keys on whatever activity the manifest marks as launcher and draws its window on
 * a fixed 360 by 640 dp screen. Its helpers are shared with other tests. find walks the view tree
 * depth first and returns the first CalcButton whose text equals the key. press clicks that button
 * and idles the main looper, so work posted by the click finishes before the caller reads the
 * display. The result is checked only when no keys property is set.
 */
package com.taltelio.android.wp7calculator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host as the launcher does, presses the keys of the "keys" property
 * (default "7 × 6 =") and writes a screenshot to the "screenshot" property's path.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartAppTest {

    /** Starts the manifest's launcher activity. */
    public static Activity launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class name from the launch intent is loaded and narrowed to Activity, so Robolectric
        // can build it with that same intent.
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, launcher).setup().get();
    }

    /** Clicks the CalcButton whose text is the key. */
    public static void press(Activity activity, String key) {
        CalcButton button = find(activity.getWindow().getDecorView(), key);
        // A missing key fails with its label instead of silently clicking nothing.
        if (button == null) throw new IllegalArgumentException("no key " + key);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static CalcButton find(View view, String key) {
        // Matching is on the exact text, so a label with extra spaces or in another case is not
        // found.
        if (view instanceof CalcButton && key.equals(((CalcButton) view).getText().toString())) return (CalcButton) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CalcButton found = find(((ViewGroup) view).getChildAt(i), key);
                if (found != null) return found;
            }
        return null;
    }

    public static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Running view animations are drawn at the host's current time.
        org.robolectric.util.ReflectionHelpers.setField(org.robolectric.util.ReflectionHelpers.getField(root, "mAttachInfo"),
                "mDrawingTime", android.os.SystemClock.uptimeMillis());
        // The bitmap takes the decor view's laid-out size, so the view must already have been
        // measured and laid out, as setup() does in launch.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test public void startsAndCalculates() throws Exception {
        String keys = System.getProperty("keys", "7 × 6 =");
        Activity activity = launch();
        // Unlike CalculatorTest.press, any run of whitespace separates keys here, and blank pieces
        // are skipped.
        for (String key : keys.trim().split("\\s+")) if (!key.isEmpty()) press(activity, key);
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(activity, System.getProperty("screenshot", "target/screenshot.png"));
        // A custom sequence only produces a screenshot; 42 is expected only from the default keys.
        if (System.getProperty("keys") == null)
            assertEquals("42", ((TextView) activity.findViewById(R.id.display)).getText().toString());
    }
}
