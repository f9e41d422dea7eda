package compat;

import android.content.Context;
import android.content.Intent;

/**
 * Reaches a themed status bar drawn outside this app, through a broadcast as the wp7ui broadcasts
 * are. It is available only when an installed receiver handles that broadcast.
 */
public final class StatusBarHelper {

	public static final String ACTION = "com.example.android.wp7ui.action.STATUSBAR";

	private final Context context;

	public StatusBarHelper(Context context) {
		// The application context, so the helper keeps no activity alive.
		this.context = context.getApplicationContext();
	}

	public boolean isAvailable() {
		// Queried on each call, so installing or removing a receiver takes effect at once.
		return !context.getPackageManager().queryBroadcastReceivers(new Intent(ACTION), 0).isEmpty();
	}

	/** Asks the outside status bar to draw itself dark or light. */
	public void applyTheme(boolean dark) {
		context.sendBroadcast(new Intent(ACTION).putExtra("dark", dark));
	}
}
