/*
 * Loads SystemUI's own code into this process and drives its status-bar policy class by reflection
 * to turn a SignalStrength and ServiceState into a signal level. The constructor wraps a SystemUI
 * package context in MockServiceContext and builds a PathClassLoader over the SystemUI package
 * when it is a system app. getSignalLevel resolves the class once (StatusBarPolicy, else
 * NetworkController), instantiates it once with the wrapped context, swaps its battery-stats
 * field, writes the inputs into its private fields, invokes its update method and reads the level
 * back, falling back to an icon-table search. Integer.MAX_VALUE throughout means no level was
 * found.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.android.internal.app.IBatteryStats;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

public final class SystemUiSignalReader {

    public static final String TAG = 
            SystemUiSignalReader.class.getSimpleName();
    
    /**
     * Context handed to the SystemUI object so the managers it asks for carry replaced internals:
     * for "notification" the manager's sService field is set to a new MockNotificationManager, and
     * for the status bar service name its mService field is set to a new MockStatusBarService.
     * When replacement fails for either of these two names, null is returned instead of the
     * unmodified manager; every other name passes straight through.
     */
    public final static class MockServiceContext extends ContextWrapper {
        
        /**
         * Name of the status bar service, looked up lazily.
         */
        private String mServiceName;
        
        MockServiceContext(Context base) {
            super(base);
        }
        
        @Override
        public Object getSystemService(String name) {
            final Object service;
            if ("notification".equals(name)) {
                try {
                    service = super.getSystemService(name);
                    if (service != null) {
                        Field f = 
                            service.getClass().getDeclaredField("sService");
                        if (f != null) {
                            f.setAccessible(true);
                            f.set(service, new MockNotificationManager());
                            return service;
                        }
                    }
                } catch (Throwable ignored) { }
                return null;
            }
            else {
                // Cached once found; while getServiceName returns null, it is asked again on every
                // lookup.
                if (mServiceName == null)
                    mServiceName = StatusBarView.getServiceName(this);
                if (mServiceName != null && mServiceName.equals(name)) {
                    try {
                        // Initialize the original service so we can fix it.
                        service = super.getSystemService(name);
                        if (service != null) {
                            Field f = 
                                service.getClass().getDeclaredField("mService");
                            if (f != null) {
                                f.setAccessible(true);
                                f.set(service, new MockStatusBarService());
                                return service;
                            }
                        }
                    } catch (Throwable ignored) { }
                    return null;
                }
                else return super.getSystemService(name);
            }
        }
    }
    
    /**
     * First writes a field named sService; if the class or field is missing or the write throws, a
     * second pass writes every declared field whose type is IBatteryStats. Both writes pass null
     * as the target, so only static fields can take the value, and in the second pass one throwing
     * write ends the loop.
     */
    private static final void initBatteryStats() {
        boolean created = false;
        try {
            Class<?> batteryStatsService = 
                    Class.forName("com.android.server.am.BatteryStatsService");
            if (batteryStatsService != null) {
                Field f = batteryStatsService.getDeclaredField("sService");
                if (f != null) {
                    f.setAccessible(true);
                    f.set(null, new MockBatteryStats());
                    created = true;
                }
            }
        }
        catch (Throwable ignored) { }
        if (!created) {
            try {
                Class<?> batteryStatsService = 
                        Class.forName("com.android.server.am.BatteryStatsService");
                if (batteryStatsService != null) {
                    Field[] fields = batteryStatsService.getDeclaredFields();
                    for (Field f : fields) {
                        f.setAccessible(true);
                        if (IBatteryStats.class.equals(f.getType()))
                            f.set(null, new MockBatteryStats());
                    }
                }
            }
            catch (Throwable ignored) { }
        }
    }
    
    static {
        // Runs once when the class is initialized, before any reader is constructed.
        initBatteryStats();
    }
    
    /**
     * Always the MockServiceContext, never the caller's context; the SystemUI object is
     * constructed with it and unregisterListeners uses it.
     */
    private final Context ctx;
    
    /**
     * Field lookups for findSignalLevel keyed by field name; cleared whenever unregisterListeners
     * runs.
     */
    private WeakHashMap<String, Field> fieldCache =
            new WeakHashMap<String, Field>();
    
    private ApplicationInfo systemUiInfo = null;
    private boolean systemApp = false;
    private boolean batteryStatsPatched = false;
    private String sourceDir = null;
    private PathClassLoader cl = null;
    private Class<?> clazz = null;
    private Object object = null;
    
    /**
     * If com.android.systemui can't be found, the wrapper falls back to the caller's context and
     * sourceDir stays null.
     */
    public SystemUiSignalReader(Context ctx) {
        Context systemUiContext = null;
        try {
            systemUiContext =
                ctx.createPackageContext("com.android.systemui",
                    Context.CONTEXT_IGNORE_SECURITY |
                    Context.CONTEXT_INCLUDE_CODE |
                    Context.CONTEXT_RESTRICTED);
        } catch (PackageManager.NameNotFoundException e) {
            systemUiContext = ctx;
        }
        this.ctx = new MockServiceContext(systemUiContext);
        try {
            systemUiInfo = ctx.getPackageManager().getApplicationInfo(
                    "com.android.systemui", PackageManager.GET_META_DATA);
            // Masks one bit: any flags value with FLAG_SYSTEM set gives true, whatever other bits
            // are present.
            systemApp = (systemUiInfo.flags & ApplicationInfo.FLAG_SYSTEM)
                            == ApplicationInfo.FLAG_SYSTEM;
            if (systemApp) sourceDir = systemUiInfo.sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
        }
        try {
            // With the system class loader as parent, framework classes come from the boot path
            // and SystemUI classes from sourceDir; if construction throws, cl stays null,
            // findPolicyClass does nothing and every getSignalLevel returns Integer.MAX_VALUE.
            cl = new PathClassLoader(this.sourceDir,
                    ClassLoader.getSystemClassLoader());
        } catch (Throwable t) { }
    }
    
    /**
     * Attempt to find the signal strength level (0 - N) in a
     * somewhat understandable way.
     *
     * @param plmnSignalStrength
     * The signal strength to set to the policy object.
     * @param serviceState
     * The service state to set to the policy object.
     *
     * @return
     * The level, or Integer.MAX_VALUE if it could not be found.
     */
    public final int getSignalLevel(SignalStrength plmnSignalStrength,
            ServiceState serviceState) {
        // Resolves clazz at most once; after that clazz is fixed for the life of the reader.
        findPolicyClass();
        int signalLevel = Integer.MAX_VALUE;
        if (clazz != null) {
            try {
                // Create the object.
                if (clazz != null && object == null &&
                    "StatusBarPolicy".equals(clazz.getSimpleName())) {
                    Constructor<?> c =
                            clazz.getConstructor(Context.class);
                    if (c != null) {
                        c.setAccessible(true);
                        object = c.newInstance(ctx);
                    }
                }
            }
            catch (Throwable ignored) { }
            
            try {
                // Runs before the inputs are written so the object's battery-stats calls reach the
                // replacement; it returns at once after a successful replacement.
                if (object != null) patchBatteryStats(object);
            }
            catch (Throwable t) { }
            
            try {
                if (object != null &&
                    "StatusBarPolicy".equals(object.getClass().getSimpleName())) {
                    // getDeclaredField and getDeclaredMethod throw instead of returning null, so a
                    // missing required field or method ends this block in the catch below with
                    // signalLevel still Integer.MAX_VALUE.
                    Field mSignalStrength =
                        clazz.getDeclaredField("mSignalStrength");
                    Field mServiceState =
                        clazz.getDeclaredField("mServiceState");
                    Field mLastWimaxSignalLevel = null;
                    try {
                        mLastWimaxSignalLevel =
                                clazz.getDeclaredField("mLastWimaxSignalLevel");
                    }
                    catch (Throwable t) { }
                    // Either name may be absent; with neither, the level comes only from
                    // findSignalLevel.
                    if (mLastWimaxSignalLevel == null) {
                        try {
                            mLastWimaxSignalLevel =
                                clazz.getDeclaredField("mWimaxSignal");
                        }
                        catch (Throwable t) { }
                    }
                    Method updateSignalStrength =
                        clazz.getDeclaredMethod("updateSignalStrength");
                    if (object == null ||
                        mSignalStrength == null || mServiceState == null ||
                        updateSignalStrength == null)
                        signalLevel = Integer.MAX_VALUE;
                    else {
                        mSignalStrength.setAccessible(true);
                        mServiceState.setAccessible(true);
                        updateSignalStrength.setAccessible(true);
                        if (mLastWimaxSignalLevel != null)
                            mLastWimaxSignalLevel.setAccessible(true);
                        
                        // Inputs must be written before the update method runs, because that
                        // method computes the level from these fields.
                        mSignalStrength.set(object, plmnSignalStrength);
                        mServiceState.set(object, serviceState);
                        updateSignalStrength.invoke(object);
                        if (mLastWimaxSignalLevel != null) {
                            try {
                                // A value that isn't an Integer throws ClassCastException, which
                                // leaves signalLevel at Integer.MAX_VALUE.
                                signalLevel =
                                    (Integer) mLastWimaxSignalLevel.get(object);
                            }
                            catch (ClassCastException ignored) { }
                        }
                        else signalLevel = Integer.MAX_VALUE;
                        // A missing, zero or negative value falls back to the icon search; a WiMAX
                        // level of 0 on a phone without WiMAX, for example, is resolved through
                        // findSignalLevel.
                        if (signalLevel == Integer.MAX_VALUE || signalLevel <= 0)
                            signalLevel = findSignalLevel(object);
                    }
                }
            }
            catch (Throwable t) {
            }
            
            try {
                // For a StatusBarPolicy object this is a no-op once the first patch succeeded.
                if (object != null) patchBatteryStats(object);
            }
            catch (Throwable t) { }

            try {
                // Create the object.
                if (clazz != null && object == null &&
                    "NetworkController".equals(clazz.getSimpleName())) {
                    Constructor<?> c =
                            clazz.getConstructor(Context.class);
                    if (c != null) {
                        c.setAccessible(true);
                        object = c.newInstance(ctx);
                    }
                }
            }
            catch (Throwable ignored) { }
            
            try {
                if (object != null &&
                    "NetworkController".equals(object.getClass().getSimpleName())) {
                    Field mSignalStrength =
                        clazz.getDeclaredField("mSignalStrength");
                    Field mServiceState =
                        clazz.getDeclaredField("mServiceState");
                    // Required here, unlike the WiMAX field, because it is the second source in
                    // the fallback chain below.
                    Field mLastSignalLevel =
                        clazz.getDeclaredField("mLastSignalLevel");
                    Field mWimaxSignal = null;
                    try {
                        mWimaxSignal =
                            clazz.getDeclaredField("mWimaxSignal");
                    }
                    catch (Throwable t) { }
                    Method updateTelephonySignalStrength =
                        clazz.getDeclaredMethod("updateTelephonySignalStrength");
                    if (!(object == null ||
                        mSignalStrength == null || mServiceState == null ||
                        mLastSignalLevel == null || updateTelephonySignalStrength == null)) {
                        mSignalStrength.setAccessible(true);
                        mServiceState.setAccessible(true);
                        mLastSignalLevel.setAccessible(true);
                        updateTelephonySignalStrength.setAccessible(true);
                        if (mWimaxSignal != null)
                            mWimaxSignal.setAccessible(true);
                        
                        mSignalStrength.set(object, plmnSignalStrength);
                        mServiceState.set(object, serviceState);
                        updateTelephonySignalStrength.invoke(object);
                        if (mWimaxSignal != null) {
                            try {
                                signalLevel = (Integer) mWimaxSignal.get(object);
                            }
                            catch (ClassCastException ignored) { }
                        }
                        // Chain: the WiMAX value if positive, else mLastSignalLevel, else the icon
                        // search only when the result is still Integer.MAX_VALUE or exactly 0; for
                        // WiMAX 0 and mLastSignalLevel 3 the result is 3, and a negative
                        // mLastSignalLevel is returned as it is.
                        if (signalLevel == Integer.MAX_VALUE || signalLevel <= 0)
                            signalLevel = (Integer) mLastSignalLevel.get(object);
                        if (signalLevel == Integer.MAX_VALUE || signalLevel == 0)
                            signalLevel = findSignalLevel(object);
                    }
                }
            }
            catch (Throwable t) {
            }
        
            // From Honeycomb on, the object's phone and broadcast registrations are undone after
            // every reading so it stops receiving system events between calls; the object itself
            // is kept for the next call.
            if (object != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                unregisterListeners();
        }
        return signalLevel;
    }
    
    /**
     * Tries a field named mBatteryStats first, then every declared IBatteryStats field of the
     * object's own class, superclasses excluded. batteryStatsPatched is set only when a write
     * succeeds, so a failed attempt is retried on the next call.
     */
    private final void patchBatteryStats(Object object) {
        if (!batteryStatsPatched) {
            boolean created = false;
            try {
                Field mBatteryStats =
                        object.getClass().getDeclaredField("mBatteryStats");
                if (mBatteryStats != null) {
                    mBatteryStats.setAccessible(true);
                    mBatteryStats.set(object, new MockBatteryStats());
                    created = true;
                    this.batteryStatsPatched = true;
                }
            }
            catch (Throwable t) { }
            if (!created) {
                try {
                    Field[] fields = object.getClass().getDeclaredFields();
                    for (Field f : fields) {
                        try {
                            f.setAccessible(true);
                            if (IBatteryStats.class.equals(f.getType())) {
                                f.set(object, new MockBatteryStats());
                                this.batteryStatsPatched = true;
                            }
                        }
                        catch (Throwable ignored) {}
                    }
                }
                catch (Throwable ignored) {}
            }
        }
    }
    
    /**
     * Static icon tables searched in this order; the first one holding the current icon id decides
     * the level, and names absent from the class are skipped.
     */
    private final static String[] signalFieldNames = {
        "sSignalImages",
        "sSignalImages_r",
        "sDataNetType_g",
        "sDataNetType_3g",
        "sDataNetType_e",
        "sDataNetType_h",
        "sDataNetType_3g_plus",
        "sDataNetType_4g",
        "sDataNetType_lte",
        "sDataNetType_3_5g",
        "sDataNetType_2g",
        "sSignalImages_5bar",
        "sSignalImages_6bar",
        "sSignalImages_r_5bar",
        "sSignalImages_r_6bar",
        "sSignalImages_cdma",
        "sSignalImages_cdma_r",
        "sSignalImages_cdma_r_flash",
        "sDataNetType_h_plus",
        "sDataNetType_1x",
        "sWimaxSignalImages",
        "sWifiSignalImages",
        "sWifiAPSignalImages"
    };
    
    /**
     * Try again, using a more brute-force approach.
     *
     */
    private final int findSignalLevel(Object object) {
        int signalLevel = Integer.MAX_VALUE;
        int phoneSignalIconId = Integer.MAX_VALUE;
        try {
            Field mPhoneSignalIconId =
                object.getClass().getDeclaredField("mPhoneSignalIconId");
            if (mPhoneSignalIconId != null) {
                mPhoneSignalIconId.setAccessible(true);
                phoneSignalIconId = (Integer) mPhoneSignalIconId.get(object);
            }
            if (mPhoneSignalIconId == null ||
                    phoneSignalIconId == Integer.MAX_VALUE)
                return signalLevel;
        }
        catch (Throwable t) {
            return signalLevel;
        }
        
        search:
        for (String fieldName : signalFieldNames) {
            try {
                Field field = null;
                // A missing name throws from getDeclaredField and is skipped by the catch, so only
                // names that exist are cached, and missing ones are looked up again on every call.
                if (fieldCache.containsKey(fieldName))
                    field = fieldCache.get(fieldName);
                else
                    field = 
                        object.getClass().getDeclaredField(fieldName);
                if (field != null) {
                    field.setAccessible(true);
                    fieldCache.put(fieldName, field);
                    int[][] images = null;
                    try {
                        // Works for static fields whatever object is passed; a field of another
                        // type throws ClassCastException and is treated as no table.
                        images = (int[][]) field.get(object);
                    }
                    catch (ClassCastException t) {
                        images = null;
                    }
                    if (images != null && images.length > 0) {
                        for (int i = 0; i < images.length; i++) {
                            // A null row throws, which the outer catch turns into moving on to the
                            // next field name.
                            for (int j = 0; j < images[i].length; j++) {
                                // The column of the current icon is the level.
                                if (phoneSignalIconId == images[i][j]) {
                                    signalLevel = j;
                                    break search;
                                }
                            }
                        }
                    }
                }
            }
            catch (Throwable ignored) {
            }
        }
        return signalLevel;
    }
    
    /**
     * Undoes three registrations, each in its own try so one failure doesn't skip the rest: the
     * object's mPhoneStateListener is set to LISTEN_NONE on the TelephonyManager, its
     * mIntentReceiver is unregistered, and the object itself is unregistered when it is a
     * BroadcastReceiver (otherwise the cast throws and is ignored). Does nothing before an object
     * exists.
     */
    public final void unregisterListeners() {
        if (this.object != null) {
            fieldCache.clear();
            try {
                final Field mPhoneStateListenerF =
                    clazz.getDeclaredField("mPhoneStateListener");
                if (mPhoneStateListenerF != null) {
                    mPhoneStateListenerF.setAccessible(true);
                    PhoneStateListener mPhoneStateListener =
                            (PhoneStateListener) mPhoneStateListenerF.get(object);
                    TelephonyManager telephonyManager =
                        (TelephonyManager) ctx.getSystemService(
                                Context.TELEPHONY_SERVICE);
                    if (mPhoneStateListener != null) {
                        telephonyManager.listen(mPhoneStateListener,
                                PhoneStateListener.LISTEN_NONE);
                    }
                }
            }
            catch (Throwable ignored) { }
            try {
                final Field mIntentReceiverF =
                    clazz.getDeclaredField("mIntentReceiver");
                if (mIntentReceiverF != null) {
                    mIntentReceiverF.setAccessible(true);
                    BroadcastReceiver mIntentReceiver =
                        (BroadcastReceiver)
                            mIntentReceiverF.get(object);
                    if (mIntentReceiver != null)
                        ctx.unregisterReceiver(mIntentReceiver);
                }
            }
            catch (Throwable ignored) { }
            try {
                ctx.unregisterReceiver(
                        (BroadcastReceiver) object);
            }
            catch (Throwable ignored) { }
        }
    }
    
    /**
     * Class.forName with initialize true runs the found class's static initializers in this
     * process. While neither class is found, clazz stays null and both lookups are tried again on
     * every call.
     */
    private final void findPolicyClass() {
        if (cl != null && clazz == null) {
            try {
                clazz = Class.forName("com.android.systemui.statusbar.policy.StatusBarPolicy",
                    true, cl);
                return;
            }
            catch (ClassNotFoundException e) { }
            catch (Throwable t) { }
            try {
                clazz = Class.forName("com.android.systemui.statusbar.policy.NetworkController",
                    true, cl);
            }
            catch (ClassNotFoundException ex) { }
            catch (Throwable t) { }
        }
    }

}
