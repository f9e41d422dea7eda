/*
 * Supplies an IStatusBarService.Stub binder in which each method shown returns at once with an
 * empty body; the class holds no fields, so calls leave no trace and their order does not matter.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.os.IBinder;

import com.android.internal.statusbar.IStatusBarService;

@SuppressWarnings("unused")
public final class MockStatusBarService extends IStatusBarService.Stub {

	public final void expand() {}

    public final void collapse() {}

    /**
     * The token and package passed to disable are ignored, so no status bar feature is actually
     * disabled.
     */
    public final void disable(final int what, final IBinder token, final String pkg) {}

    public final void setIcon(final String slot, final String iconPackage, final int iconId, final int iconLevel) {}
	
	public final void setIconVisibility(final String slot, final boolean visible) {}

	public final void setTipDefaultSimCanShow() {}
	
	public final void removeIcon(final String slot) {}
	
	public final void setIconWithVisible(final String slot) {}
	
	public final void showSIMIndicator(final String sIMName) {}
	
	public final void hideSIMIndicator() {}
	
    public final void onPanelRevealed() {}

    public final void onNotificationClick(final String pkg, final String tag, final int id) {}
	
    public final void onNotificationError(final String pkg, final String tag,
    		final int id, final int uid, final int initialPid, final String message){}

	public final void onClearAllNotifications() {}

	/**
	 * The slot-numbered and network-type variants take extra slot arguments but, like setIcon, do
	 * nothing with them.
	 */
	public final void setIconBySlot(final String slot, final String iconPackage, final int iconId, final int iconLevel,
			final int slotNum) {}
	
	public final void setIconWithNetworkType(final String slot, final String iconPackage,
			final int slotNum, final int iconId) {}

}
