// Compile-only shape of the platform's hidden IStatusBarService; at run time android-all's own class is loaded.
package com.android.internal.statusbar;

public interface IStatusBarService extends android.os.IInterface {
    /**
     * No static asInterface or onTransact here, unlike AIDL-generated stubs.
     */
    abstract class Stub extends android.os.Binder implements IStatusBarService {
        public android.os.IBinder asBinder() { return this; }
    }
}
