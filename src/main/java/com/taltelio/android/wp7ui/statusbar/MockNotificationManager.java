/*
 * Extends INotificationManager.Stub with methods whose bodies are empty, so enqueue and cancel
 * calls through this binder are accepted while nothing is posted, removed or written into idOut.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.app.INotificationManager;
import android.app.Notification;

@SuppressWarnings("unused")
public final class MockNotificationManager extends INotificationManager.Stub {

	public final void enqueueNotification(String pkg, int id, Notification notification, int[] idOut) {}

	public final void enqueueNotificationWithTag(String pkg, String tag, int id, Notification notification, int[] idOut)  {}

	public final void cancelNotification(String pkg, int id) {}

	public final void cancelNotificationWithTag(String pkg, String tag, int id)  {}

	public final void cancelAllNotifications(String pkg) {}

}
