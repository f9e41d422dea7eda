// Compile-only shape of the platform's hidden IBatteryStats; at run time android-all's own class is loaded.
package com.android.internal.app;

public interface IBatteryStats extends android.os.IInterface {
    /**
     * No static asInterface or onTransact here, unlike AIDL-generated stubs.
     */
    abstract class Stub extends android.os.Binder implements IBatteryStats {
        public android.os.IBinder asBinder() { return this; }
    }
}
