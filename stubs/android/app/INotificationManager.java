// Compile-only shape of the platform's hidden INotificationManager; at run time android-all's own class is loaded.
package android.app;

public interface INotificationManager extends android.os.IInterface {
    /**
     * No static asInterface or onTransact here, unlike AIDL-generated stubs.
     */
    abstract class Stub extends android.os.Binder implements INotificationManager {
        public android.os.IBinder asBinder() { return this; }
    }
}
