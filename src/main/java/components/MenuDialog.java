package components;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.taltelio.android.wp7ui.Theme;
import com.taltelio.android.wp7ui.app.WPDialog;
import com.taltelio.android.wp7ui.statusbar.ColorTarget;
import com.taltelio.android.wp7ui.widget.WPTextView;

/**
 * The WP7 menu that WPActivity shows in place of the options menu: a dialog that lists the
 * activity's own options-menu items. Choosing one closes the dialog and runs the activity's
 * onOptionsItemSelected.
 */
public class MenuDialog implements ColorTarget {

	/** Told when the menu opens and closes. */
	public interface Callback {
		public void onTargetOpened(ColorTarget target);
		public void onTargetClosed(ColorTarget target);
	}

	private final Activity activity;
	private final LinearLayout items;
	private final WPDialog dialog;
	private Callback callback;

	public MenuDialog(final Activity activity) {
		this.activity = activity;
		this.dialog = new WPDialog(activity) {
			@Override
			protected void onStart() {
				super.onStart();
				// Reports follow the dialog's own start and stop, so every way of closing, back
				// included, reaches the callback.
				if (callback != null) callback.onTargetOpened(MenuDialog.this);
			}

			@Override
			protected void onStop() {
				super.onStop();
				if (callback != null) callback.onTargetClosed(MenuDialog.this);
			}
		};
		this.items = new LinearLayout(activity);
		this.items.setOrientation(LinearLayout.VERTICAL);
		this.dialog.setMessageView(this.items);
	}

	public void setCallback(final Callback callback) {
		this.callback = callback;
	}

	/** Lists the activity's options-menu items, then shows the dialog. */
	public void show() {
		// The PopupMenu only supplies an empty Menu for the activity to fill; it is never shown.
		final Menu menu = new PopupMenu(this.activity, this.activity.getWindow().getDecorView()).getMenu();
		// The activity's own onCreateOptionsMenu fills it, so the dialog lists the same items that
		// method adds.
		this.activity.onCreateOptionsMenu(menu);
		// Cleared first so showing again, as restore does, doesn't duplicate rows.
		this.items.removeAllViews();
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			// Hidden items get no row.
			if (!item.isVisible()) continue;
			final WPTextView view = new WPTextView(this.activity);
			view.setText(item.getTitle());
			view.setTextSize(TypedValue.COMPLEX_UNIT_PT, 10);
			view.setTextColor(Theme.isDarkTheme() ? 0xFFFFFFFF : 0xFF000000);
			// Padding is in pixels, not dp.
			view.setPadding(24, 12, 24, 12);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The menu closes before the activity handles the item.
					dismiss();
					MenuDialog.this.activity.onOptionsItemSelected(item);
				}
			});
			this.items.addView(view);
		}
		this.dialog.show();
	}

	public boolean isShowing() {
		return this.dialog.isShowing();
	}

	public void dismiss() {
		this.dialog.dismiss();
	}

	/**
	 * Closes the dialog.
	 * 
	 * @return whether it was showing.
	 */
	public boolean hide() {
		final boolean showing = isShowing();
		if (showing) dismiss();
		return showing;
	}

	/** Shows the dialog again, after a configuration change. */
	public void restore() {
		// Rebuilds the rows from the menu, so items are listed as onCreateOptionsMenu makes them
		// now.
		show();
	}

	@Override
	public void setColor(final int newColor) {
		this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(newColor));
	}
}
