/*
 * Drives the status bar under Robolectric. Each test resets the monitor singletons and builds the
 * themed activity. It then changes system state through shadows, settings and broadcasts, and runs
 * the paused main looper for a few milliseconds so the monitors' callbacks reach the views.
 * Results are read from view text and visibility, or from private fields by reflection where a
 * view keeps its state only internally. The state classes are also checked directly for equality
 * and hashing.
 */
package com.taltelio.android.wp7ui.statusbar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.taltelio.android.wp7calculator.R;
import com.taltelio.android.wp7calculator.ThemeActivity;

import com.taltelio.android.wp7ui.widget.WPDigitalClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The tests depend on the main looper being paused: posted work and broadcast delivery only run
 * when idle() advances its clock.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusBarTest {

    /**
     * Set in setUp. activity is set by bar() or by the icons test, and view() needs it set first.
     */
    Context app;
    Activity activity;

    /**
     * Runs before every test, so every monitor's getInstance builds a fresh monitor against this
     * test's application.
     */
    @Before public void setUp() {
        // The monitors are process-wide singletons; each test is a new process for them.
        for (Class<?> monitor : new Class<?>[] {AlarmStateMonitor.class, BatteryStateMonitor.class, BluetoothStateMonitor.class,
                CarrierNameMonitor.class, LanguageMonitor.class, LocationMonitor.class, PhoneStateMonitor.class,
                RingerStateMonitor.class, TimeStatusMonitor.class, WifiStatusMonitor.class})
            ReflectionHelpers.setStaticField(monitor, "instance", null);
        app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the preference is in place before bar() builds the
        // activity and inflates the views.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Status_Show", true).commit();
    }

    /** The accent screen with its status bar, as the app inflates it. */
    StatusBarView bar() {
        // setup() takes the activity through create, start, resume and visible, so the views are
        // attached and their monitors registered before the idle lets posted work run.
        activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        idle(10);
        return activity.findViewById(R.id.wp_statusbar);
    }

    /**
     * idleFor moves the looper clock forward and runs every task due within that time. 10 ms is
     * enough for work posted with no delay, which is how broadcasts and listener callbacks arrive
     * here.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    <T extends View> T view(int id) { return activity.findViewById(id); }

    /**
     * The type argument comes from the caller's target, so a mismatch throws ClassCastException at
     * the call site. Primitive fields come back boxed, hence the (int) casts in the tests.
     */
    static <T> T field(Object view, String name) { return ReflectionHelpers.getField(view, name); }

    /**
     * sendBroadcast only queues delivery on the main looper; the idle that follows delivers it
     * before the test asserts.
     */
    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle(10);
    }

    TelephonyManager telephony() { return (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE); }

    /**
     * Only the GSM part carries a reading; every other cell type is left empty. The shadow hands
     * the new strength to the registered listener, which is also how network-type and roaming
     * changes set on the shadow reach the monitor.
     */
    void signal(int rssi) {
        SignalStrength strength = new SignalStrength(new android.telephony.CellSignalStrengthCdma(), new CellSignalStrengthGsm(rssi, 0, Integer.MAX_VALUE),
                new android.telephony.CellSignalStrengthWcdma(), new android.telephony.CellSignalStrengthTdscdma(),
                new android.telephony.CellSignalStrengthLte(), new android.telephony.CellSignalStrengthNr());
        shadowOf(telephony()).setSignalStrength(strength);
        idle(10);
    }

    /** Adds a second listener to the monitor and removes it again, as a second view's attach and detach do. */
    static <T> void addAndRemoveAnother(StatusNotifier<T> monitor) {
        // A no-op listener, so the monitor has two listeners while it notifies.
        StatusNotifier.StatusListener<T> other = state -> { };
        monitor.addListener(other);
        idle(10);
        // Removed only after the idle, so the monitor has told both listeners. The view's own
        // listener must keep working afterwards, which the calling tests go on to check.
        monitor.removeListener(other);
    }

    /** Lays the view out at its measured size within w x h, as its parent would. */
    static void layout(View view, int w, int h) {
        // EXACTLY specs make the measured size w by h for views that honour the spec, so the field
        // assertions can compare against those numbers.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * The minute before is also accepted, in case the minute rolled over between the clock's
     * update and this check. For example, a clock set at 9:59:59.9 is checked at 10:00:00.1.
     */
    static boolean showsNow(TextView clock, String pattern) {
        String before = new java.text.SimpleDateFormat(pattern).format(new java.util.Date(System.currentTimeMillis() - 60000));
        String now = new java.text.SimpleDateFormat(pattern).format(new java.util.Date());
        String text = clock.getText().toString();
        return text.equals(now) || text.equals(before);
    }

    @Test public void clockShowsTheTimeIn12And24HourFormat() {
        // Written before bar(), so the clock's first reading is already 24-hour and shows e.g.
        // "9:05" via H:mm.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        bar();
        TextView clock = view(R.id.sb_clock);
        assertTrue(clock.getText().toString(), showsNow(clock, "H:mm"));
        assertTrue(field(TimeStatusMonitor.getInstance(app).state, "is24Hour"));
        // A listener that removes itself while told: the rest are still told, and still updated.
        final TimeStatusMonitor time = TimeStatusMonitor.getInstance(app);
        final List<TimeState> after = new ArrayList<>();
        // An anonymous class, not a lambda, because it has to pass itself to removeListener.
        StatusNotifier.StatusListener<TimeState> once = new StatusNotifier.StatusListener<TimeState>() {
            @Override public void onChanged(TimeState state) { time.removeListener(this); }
        };
        StatusNotifier.StatusListener<TimeState> next = after::add;
        time.addListener(once);
        time.addListener(next);
        idle(10);
        // Non-empty shows the listener added after the self-removing one was still told during the
        // same round.
        assertFalse(after.isEmpty());
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        // Writing the setting alone notifies no one here; notifyChange fires the content observers
        // watching the system settings, which re-read the format.
        app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        idle(10);
        assertTrue(clock.getText().toString(), showsNow(clock, "h:mm"));
        assertFalse(field(TimeStatusMonitor.getInstance(app).state, "is24Hour"));

        // Hidden and shown again, the clock takes its width and margin back with the next tick.
        ((WPDigitalClock) clock).setVisibility2(View.GONE);
        ((WPDigitalClock) clock).setVisibility2(View.VISIBLE);
        // setVisibility2 returns nothing to check, so a time tick plus a longer idle lets the
        // clock re-measure. A positive width and right margin show that hiding did not leave it at
        // zero.
        broadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle(100);
        assertTrue(clock.getWidth() > 0);
        assertTrue(((android.view.ViewGroup.MarginLayoutParams) clock.getLayoutParams()).rightMargin > 0);
    }

    @Test public void batteryFollowsTheBatteryBroadcastIncludingCharging() {
        bar();
        // 114 of a scale of 200 gives 57, expected both as the "57%" label and the glyph's level;
        // plugged 0 means not charging.
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 114)
                .putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        assertEquals("57%", ((TextView) view(R.id.sb_battery_percent)).getText().toString());
        BatteryView glyph = view(R.id.sb_battery);
        assertEquals(57, (int) field(glyph, "level"));
        assertFalse(field(glyph, "charging"));
        // With no scale extra, the expected 40% equals the raw level taken out of 100.
        // BATTERY_PLUGGED_AC, being non-zero, counts as charging.
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        assertEquals("40%", ((TextView) view(R.id.sb_battery_percent)).getText().toString());
        assertTrue(field(glyph, "charging"));
    }

    @Test public void signalBarsFollowTheStrengthAndNoServiceCrossesThem() {
        bar();
        SignalView bars = view(R.id.sb_signal);
        // -53 dBm is expected to map to the full level of 100, and -107 dBm to something below it.
        signal(-53);
        assertEquals(100, (int) field(bars, "signalLevel"));
        signal(-107);
        assertTrue((int) field(bars, "signalLevel") < 100);
        assertFalse(field(bars, "noService"));
        // Only the service state changes, so the cross is driven by service alone; the signal
        // level stays as it was.
        ServiceState out = new ServiceState();
        out.setState(ServiceState.STATE_OUT_OF_SERVICE);
        shadowOf(telephony()).setServiceState(out);
        idle(10);
        assertTrue(field(bars, "noService"));
    }

    @Test public void dataLabelFollowsTheNetworkTypeAndRoamingShowsItsTriangle() {
        bar();
        TextView data = view(R.id.sb_data);
        View roaming = view(R.id.sb_roaming);
        shadowOf(telephony()).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        // The strength alternates between -53 and -55, so each call differs from the reading
        // before it and carries the newly set network type with it.
        signal(-53);
        assertEquals("E", data.getText().toString());
        shadowOf(telephony()).setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        signal(-55);
        assertEquals("3G", data.getText().toString());
        shadowOf(telephony()).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        signal(-53);
        assertEquals("4G", data.getText().toString());
        // Not roaming, so the triangle starts hidden.
        assertEquals(View.GONE, roaming.getVisibility());
        ((RoamingView) roaming).setVisibility2(View.GONE);
        shadowOf(telephony()).setIsNetworkRoaming(true);
        signal(-55);
        ((RoamingView) roaming).setVisibility2(View.VISIBLE);
        // Roaming arrives while the view is hidden by setVisibility2. A non-null path after
        // unhiding shows the shape was built then. An empty data label means the label gives way
        // to the triangle.
        assertNotNull("roaming that began while hidden shows once unhidden", field(roaming, "path"));
        assertEquals(View.VISIBLE, roaming.getVisibility());
        assertEquals("", data.getText().toString());
    }

    @Test public void wifiShowsBarsWhenConnectedAndNothingWhenOff() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        bar();
        View icon = view(R.id.sb_wifi);
        // Listener churn first, so the later updates prove the view's own listener survived
        // another listener's removal.
        addAndRemoveAnother(WifiStatusMonitor.getInstance(app));
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(-50);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        // RSSI_CHANGED_ACTION makes the monitor re-read connection info. -50 dBm on a completed
        // connection is expected to give a level above 50 on the view.
        broadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertTrue((int) field(icon, "level") > 50);
        wifi.setWifiEnabled(false);
        // Disabling wifi on the shadow manager isn't seen until a state broadcast triggers a
        // re-read; the icon is then gone.
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        assertEquals(View.GONE, icon.getVisibility());
    }

    @Test public void bluetoothRuneAppearsWhenOnAndFillsWhenConnected() {
        bar();
        BluetoothView rune = view(R.id.sb_bluetooth);
        addAndRemoveAnother(BluetoothStateMonitor.getInstance(app));
        // The adapter shadow and the broadcast are set together, so the view hides whether the
        // monitor reads the extra or the adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals(View.GONE, rune.getVisibility());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals(View.VISIBLE, rune.getVisibility());
        assertFalse(field(rune, "active"));
        // An ACL connection with the adapter on fills the rune, seen as its active flag.
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        assertTrue(field(rune, "active"));
    }

    @Test public void ringerShowsSilentAndVibrate() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Normal mode is set before the bar exists, so the first reading hides the icon.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        bar();
        View ringer = view(R.id.sb_ringer);
        assertEquals(View.GONE, ringer.getVisibility());
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        broadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        assertEquals(View.VISIBLE, ringer.getVisibility());
        // The view stores the platform's ringer mode constant as its state.
        assertEquals(AudioManager.RINGER_MODE_SILENT, (int) field(ringer, "state"));
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        broadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, (int) field(ringer, "state"));
    }

    @Test public void alarmBellShowsWhenAnAlarmIsSet() {
        bar();
        View bell = view(R.id.sb_alarm);
        assertEquals(View.GONE, bell.getVisibility());
        // Any non-empty next-alarm text, followed by a change notification on the system settings,
        // is expected to show the bell.
        Settings.System.putString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "Mon 7:00");
        app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        idle(10);
        assertEquals(View.VISIBLE, bell.getVisibility());
    }

    @Test public void carrierNameComesFromTheSpnBroadcast() {
        bar();
        addAndRemoveAnother(CarrierNameMonitor.getInstance(app));
        // A raw action string, matched by the monitor's receiver; showSpn must be true for spn to
        // be used. The assertion expects a four-letter upper-case label, not the full name.
        broadcast(new Intent("android.provider.Telephony.SPN_STRINGS_UPDATED")
                .putExtra("showSpn", true).putExtra("spn", "Taltel Mobile"));
        assertEquals("TALT", ((TextView) view(R.id.sb_carrier)).getText().toString());
    }

    @Test public void languageShowsTheLocaleOrGpsWhileLocationIsOn() {
        // The default locale is process-wide; it is restored to English at the end so later tests
        // see a known locale.
        java.util.Locale.setDefault(java.util.Locale.FRENCH);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        bar();
        LanguageView language = view(R.id.sb_language);
        assertEquals("FR", language.getText().toString());
        // ROOT has an empty language, and the indicator is expected to hide rather than show blank
        // text.
        java.util.Locale.setDefault(java.util.Locale.ROOT);
        broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertEquals(View.GONE, language.getVisibility());
        java.util.Locale.setDefault(java.util.Locale.GERMAN);
        broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertEquals(View.VISIBLE, language.getVisibility());
        assertEquals("DE", language.getText().toString());
        assertFalse(field(language, "gpsEnabled"));
        // Churn on the location monitor before GPS turns on, so the update proves the view is
        // still registered.
        addAndRemoveAnother(LocationMonitor.getInstance(app));
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        broadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertTrue(field(language, "gpsEnabled"));
        java.util.Locale.setDefault(java.util.Locale.ENGLISH);
    }

    @Test public void aTapDropsTheBarInAndItCollapsesAfterItsDelay() {
        StatusBarView bar = bar();
        final int[] drops = {0};
        bar.setOnDropListener(() -> drops[0]++);
        // DOWN at (10,5) and UP at (10,6) 100 ms later form a tap: one pixel of movement in a
        // short time. The drop starts on UP.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, 6, 0));
        assertTrue("dropping", field(bar, "animating"));
        // 1500 ms covers the drop animation; the listener is called once and the bar is expanded.
        idle(1500);
        assertEquals(1, drops[0]);
        assertTrue(field(bar, "expanded"));
        // getDropDuration is multiplied by 1000, so it is in seconds. The extra 1500 ms covers the
        // collapse animation after the hold.
        idle(bar.getDropDuration() * 1000L + 1500);
        assertFalse(field(bar, "expanded"));
        assertFalse(field(bar, "animating"));
        // With child 0 already pulled in, the drop still ends.
        assertTrue(bar.pullChildInAt(0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, 6, 0));
        idle(1500);
        assertEquals(2, drops[0]);
        assertTrue(field(bar, "expanded"));
    }

    @Test public void aColorFromTheLayoutReachesTheChildrenAndChildrenCanGoBeforeLayout() {
        // A light theme, yet the clock is still expected to be white, so the colour comes from the
        // layout itself.
        Context light = new android.view.ContextThemeWrapper(app, android.R.style.Theme_Material_Light);
        StatusBarView bar = (StatusBarView) android.view.LayoutInflater.from(light).inflate(R.layout.wp_statusbar, null);
        assertEquals(0xFFFFFFFF, ((TextView) bar.findViewById(R.id.sb_clock)).getCurrentTextColor());
        // Removed without any measure or layout pass. Eleven left means the layout holds twelve
        // children.
        bar.removeView(bar.findViewById(R.id.sb_clock));
        assertEquals(11, bar.getChildCount());
    }

    @Test public void iconsBuildTheirShapesForTheirSizeAndWhenShownAgain() {
        // A plain Activity, since these icons are built directly and the status bar layout isn't
        // needed.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888));
        // Each state arrives before the first layout, as at attach; the layout then sizes the shape.
        AlarmView alarm = new AlarmView(activity, null);
        alarm.setVisibility2(View.GONE);
        alarm.onChanged(new AlarmState(true, "7:00"));
        alarm.setVisibility2(View.VISIBLE);
        // Drawing before the first layout must not fail, though the shape has no size yet.
        alarm.draw(canvas);
        layout(alarm, 20, 20);
        assertEquals(20f, (float) field(alarm, "width"), 0f);

        BluetoothView rune = new BluetoothView(activity);
        rune.onChanged(new BluetoothState(true, false, false));
        layout(rune, 10, 20);
        assertEquals(10f, ((android.graphics.RectF) field(rune, "bounds")).right, 0f);

        RingerView ringer = new RingerView(activity, null);
        ringer.onChanged(new RingerState(android.media.AudioManager.RINGER_MODE_SILENT));
        layout(ringer, 12, 20);
        assertEquals(12f, (float) field(ringer, "width"), 0f);

        SignalView bars = new SignalView(activity);
        // A colour set with no state yet; the layout alone must still size the icon, its height
        // taking the 24 px given.
        bars.setColor(0xFFFF0000);
        layout(bars, 18, 24);
        assertEquals(24f, (float) field(bars, "iconHeight"), 0f);

        WifiView wifi = new WifiView(activity);
        // A WifiState built directly, so the view is tested without the wifi monitor.
        wifi.onChanged(new WifiState(70, true, 2, false));
        layout(wifi, 18, 18);
        assertEquals(18f, (float) field(wifi, "width"), 0f);
    }

    @Test public void setAllColorsRecoloursIconsAndTextAndTheBackgroundReachesListeners() {
        StatusBarView bar = bar();
        // One call recolours both text (the clock) and drawn icons, through their color fields.
        bar.setAllColors(0xFFFF0097);
        assertEquals(0xFFFF0097, ((TextView) view(R.id.sb_clock)).getCurrentTextColor());
        assertEquals(0xFFFF0097, (int) field(view(R.id.sb_bluetooth), "color"));
        assertEquals(0xFFFF0097, (int) field(view(R.id.sb_signal), "color"));
        // The background colour is passed on separately, as the bluetooth active fill and the
        // language indicator.
        bar.setBackgroundColor(0xFF1BA1E2);
        assertEquals(0xFF1BA1E2, (int) field(view(R.id.sb_bluetooth), "activeColor"));
        assertEquals(0xFF1BA1E2, (int) field(view(R.id.sb_language), "indicatorColor"));
    }

    @Test public void phoneStateReadsLevelRoamingAndServiceAsTheMonitorBuildsThem() {
        bar();
        // Roaming is set before the strength call, so the state the strength call builds carries
        // it; it reads as both network and data roaming.
        shadowOf(telephony()).setIsNetworkRoaming(true);
        signal(-53);
        PhoneState state = field(PhoneStateMonitor.getInstance(app), "state");
        assertEquals(100, state.getSignalLevel());
        assertTrue(state.isRoaming());
        assertTrue(state.isDataRoaming());
        assertFalse(state.hasNoService());
        ServiceState off = new ServiceState();
        off.setState(ServiceState.STATE_POWER_OFF);
        // Power-off counts as no service, just as out-of-service does.
        shadowOf(telephony()).setServiceState(off);
        idle(10);
        state = field(PhoneStateMonitor.getInstance(app), "state");
        assertTrue(state.hasNoService());
        assertNotEquals(PhoneState.NETWORK_TYPE_OTHER, PhoneState.NETWORK_TYPE_UNKNOWN);
        // The bound stops one short of the end, so the last entry in networkTypes is exempt. Every
        // earlier entry must differ from NETWORK_TYPE_OTHER.
        for (int i = 0; i < PhoneState.networkTypes.length - 1; i++) assertNotEquals(PhoneState.NETWORK_TYPE_OTHER, PhoneState.networkTypes[i]);
    }

    @Test public void statesAreEqualWhenTheySayTheSame() {
        // The two differ only in their last four booleans, so those flags take part in equality.
        assertNotEquals(new PhoneState(0, 0, 0, 0, 100, 1, 0, false, true, true, false),
                new PhoneState(0, 0, 0, 0, 100, 1, 0, false, false, true, true));
        AlarmState noAlarm = new AlarmState(false, null);
        assertEquals(noAlarm, new AlarmState(false, null));
        // A null and an empty label hash the same when no alarm is set.
        assertEquals(noAlarm.hashCode(), new AlarmState(false, "").hashCode());
        assertNotNull(noAlarm.toString());
        assertEquals(new LanguageState(null), new LanguageState(null));
        // A null language hashes apart from "FR", so the code is part of the hash.
        assertNotEquals(new LanguageState(null).hashCode(), new LanguageState("FR").hashCode());
        assertEquals(new LocationState(true), new LocationState(true));
        assertNotEquals(new LocationState(true), new LocationState(false));
        assertEquals(new LocationState(false).hashCode(), new LocationState(false).hashCode());
    }
}
