package com.taltelio.android.wp7ui.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.taltelio.android.wp7ui.Theme;
import com.taltelio.android.wp7ui.widget.WPTextView;

/**
 * Shows a popup with the current volume level.
 */
public final class VolumePopupHandler extends Handler {
	/**
	 * This represents the logging tag
	 * for all debug messages brought from
	 * this Class.
	 */
	public static final String TAG = VolumePopupHandler.class.getSimpleName();
	
	/**
	 * This runnable, when run, shows the volume
	 * popup or refreshes it if it is already shown.
	 */
	private final Runnable showRunnable = new Runnable() {
		// Shows the popup, or refreshes it if it is already visible.
		public void run() {
			VolumePopupHandler.this.show();
		}
	};	
	
    private final Context context;

    /** This {@link VolumePopup} shows a popup window with the current volume. */
	private final VolumePopup popup;
	
	public VolumePopupHandler(final Context context) {
		this.context = context;
		this.popup = new VolumePopup(context);
	}
	
	/**
	 * <p>This method will handle the showing of the {@link VolumePopup}.
	 * If it is already visible, then this just refreshes the
	 * {@code VolumeView} and schedules a hide.
	 */
	public void show() {
		// A visible popup refreshes its value, which also extends the hide timer. Otherwise a new
		// window is built.
		if(this.popup.isVisible()) {
			this.popup.refreshVolume();
		} else {
			this.popup.show();
		}
	}
	
	/**
	 * A {@link PopupWindow} showing the volume level that hides itself after a delay.
	 */
	private final static class VolumePopup implements PopupWindow.OnDismissListener {
		/**
		 * This represents the logging tag
		 * for all debug messages brought from
		 * this Class.
		 */
		public static final String TAG = VolumePopup.class.getSimpleName();
		
		/** This holds the main container in the {@link PopupWindow}. */
		private LinearLayout container;
		
		/** This {@link VolumeTextView} displays the current volume level as a formatted string. */
		private VolumeTextView volumeView;
		
	    /** This is an instance of {@link AudioManager} to retrieve volume data. */
	    private final AudioManager audioManager;
	    
		/** This {@link Handler} handles our scheduled events for hiding the {@link PopupWindow}. */
		private final Handler handler = new Handler();
		
		/**
		 * This runnable when started will hide
		 * the volume {@link PopupWindow}.
		 */
		private final Runnable hideRunnable = new Runnable() {
			public void run() {
				VolumePopup.this.hide();
			}
		};	
		
		/** This tracks whether the {@link VolumePopup} is on screen */
		private boolean visible;
		
		/** This is a {@link PopupWindow} that holds the content in the volume popup. */
		private PopupWindow popupWindow;
		
		private Context context;
		
		/**
		 * Construct a new {@link VolumePopup} instance.
		 * 
		 * @param context
		 */
		public VolumePopup(final Context context) {
			this.context = context;
			this.audioManager = (AudioManager)context
				.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		}
		
		/**
		 * <p>This method will create and show the {@link PopupWindow}.
		 * If a {@link PopupWindow} already exists, then this just
		 * schedules a hide.
		 */
		public synchronized void show() {
			// If there's already a window shown, then reschedule the hide Runnable and return.
			if(this.popupWindow != null) {
				// If a window already exists, only the hide timer is extended.
				scheduleHide();
				return;
			} else {
				this.visible = true;
			}
			
			this.container = new LinearLayout(this.context);
			this.container.setOrientation(LinearLayout.HORIZONTAL);
			this.container.setPadding(12,12,12,12);
	        
	        // Setup a simple TextView for the volume.
	        this.volumeView = new VolumeTextView(this.context);
	        this.volumeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,24);
	        refreshVolume();
	        this.container.addView(this.volumeView);
	        
	        // Assign the content view.
	        this.popupWindow = new PopupWindow(this.container,
	        		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
	        this.popupWindow.setBackgroundDrawable(new ColorDrawable(Theme.darkBackgroundColor));
	        this.popupWindow.setOutsideTouchable(true);
	        this.popupWindow.setOnDismissListener(this);
	        // Position and show the PopupWindow over the activity's window, whose token it needs.
	        this.popupWindow.showAtLocation(((Activity)this.context).getWindow().getDecorView(),
	        		Gravity.TOP, 0, 0);

	        // Schedule when to hide the PopupWindow.
	        scheduleHide();
		}
		
		/**
		 * Hides the popup five seconds from now, replacing any earlier schedule.
		 */
		public void scheduleHide() {
			this.handler.removeCallbacks(this.hideRunnable);
			// 5000 ms. Each call replaces the earlier one, so the popup hides five seconds after
			// the last change.
			this.handler.postDelayed(this.hideRunnable,5000);
		}
		
		/**
		 * <p>Hides this popup if it is still marked as visible.
		 * 
		 * @see android.widget.PopupWindow.OnDismissListener#onDismiss()
		 */
		@Override
		public void onDismiss() {
			// Covers dismissal from an outside touch. The visible check stops recursion: hide()
			// clears visible before its own dismiss() calls back here.
			if(this.visible) hide();
		}		
		
		/**
		 * Updates the shown volume and reschedules the hide.
		 */
		public void refreshVolume() {
	        // volumeView is null before the first show, so nothing happens then.
	        if(this.volumeView != null) {
	        	scheduleHide();
	    		this.volumeView.setVolume(getCurrentVolume());
	    		this.volumeView.setMaxVolume(getMaxVolume());
	        }
		}
		
		/**
		 * Dismisses the popup.
		 */
		public synchronized void hide() {
			this.visible = false;
			// Dismiss the current PopupWindow.
			if(this.popupWindow != null) {
				this.popupWindow.dismiss();
				this.popupWindow = null;
			}
		}
		
        public boolean isVisible() {
        	return this.visible;
        }
        
        /**
    	 * <p>Returns the music volume while music plays, else the ringer volume.
         * 
         * @return
         */
        public int getCurrentVolume() {
            // The stream is chosen at call time, so current and max volume can come from different
            // streams if music starts between the two calls.
            return this.audioManager.getStreamVolume(
            		this.audioManager.isMusicActive()
            		? AudioManager.STREAM_MUSIC
            		: AudioManager.STREAM_RING);
        }

        /**
         * <p>Returns the maximum of the stream chosen as in {@link #getCurrentVolume()}.
         * 
         * @return
         */
        public int getMaxVolume() {
        	return this.audioManager.getStreamMaxVolume(
        			this.audioManager.isMusicActive()
        			? AudioManager.STREAM_MUSIC
        			: AudioManager.STREAM_RING);
        }
		
	}
	
	/**
	 * <p>This {@link VolumeTextView} is a {@link WPTextView} that displays a
	 * {@code current volume level} out of the {@code maximum volume} formatted
	 * nicely and styled.
	 */
	private final static class VolumeTextView extends WPTextView {
		/**
		 * This represents the logging tag
		 * for all debug messages brought from
		 * this Class.
		 */
		public static final String TAG = VolumeTextView.class.getSimpleName();
		
		/**
		 * <p>This {@code color span} colors the {@code maximum volume level}.
		 */
		private final static ForegroundColorSpan maxColorSpan =
				new ForegroundColorSpan(Color.rgb(0x00,0x0B,0xFF));

		/**
		 * <p>This {@code color span} colors the {@code current volume level}.
		 */		
		private final static ForegroundColorSpan volumeColorSpan =
				new ForegroundColorSpan(Color.rgb(255,176,0));
		
		/**
		 * <p>This {@code size span} shrinks the {@code maximum volume level}.
		 */
		private final static RelativeSizeSpan maxSizeSpan =
				new RelativeSizeSpan(0.40f);
		
		/** This {@code Spannable.Factory} instance creates our {@code span instance}. */
		private final static Spannable.Factory spannableFactory =
				Spannable.Factory.getInstance();
		
		private int volume, maxVolume;
		
		public VolumeTextView(final Context context) {
			super(context);
		}			
		
		/**
		 * Formats the volume as "volume/max", both padded to two digits, and styles it.
		 */
		private void updateText() {
			// Pads one digit to two, so 7 of 15 shows as "07/15". Values of three digits are left
			// unchanged.
			final String volumeText = (volume < 10 ? "0" : "")
				+ Integer.toString(volume);
			final String maxText = (maxVolume < 10 ? "0" : "")
				+ Integer.toString(maxVolume);
			
	        // Setup our spans.
	        final Spannable span = spannableFactory
	        		.newSpannable(volumeText + "/" + maxText);
	        final int length = span.length();
	        // The max spans run from volumeText.length() to the end and cover the "/" too. In
	        // "07/15" that is indices 2 to 5, and the volume span covers 0 to 2.
	        span.setSpan(maxColorSpan, volumeText.length(), length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        span.setSpan(volumeColorSpan, 0, volumeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        span.setSpan(maxSizeSpan, volumeText.length(), length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        super.setText(span);
		}
		
        public void setVolume(int volume) {
        	// Each setter re-renders, so between the two calls the text shows the new volume with
        	// the old max.
        	this.volume = volume;
            updateText();
        }
        
        public void setMaxVolume(int maxVolume) {
        	this.maxVolume = maxVolume;
            updateText();
        }
		
		/**
		 * @see android.widget.TextView#onSaveInstanceState()
		 */
		@Override
		public Parcelable onSaveInstanceState() {
			final Bundle bundle = new Bundle();
			bundle.putParcelable("superstate",super.onSaveInstanceState());
			bundle.putInt("volume",this.volume);
			bundle.putInt("maxvolume",this.maxVolume);
			return bundle;
		}

		/**
		 * @see android.widget.TextView#onRestoreInstanceState(android.os.Parcelable)
		 */
		@Override
		public void onRestoreInstanceState(final Parcelable state) {
			// Expects the Bundle that onSaveInstanceState produces.
			final Bundle bundle = (Bundle)state;
			super.onRestoreInstanceState(bundle.getParcelable("superstate"));
			setVolume(bundle.getInt("volume"));
			setMaxVolume(bundle.getInt("maxvolume"));			
		}		
		
	}

}
