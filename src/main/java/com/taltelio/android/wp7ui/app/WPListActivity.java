package com.taltelio.android.wp7ui.app;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListAdapter;

import android.widget.AdapterView;
import android.widget.ListView;

/**
 * <p>An Activity that hosts a {@link ListView} bound to a {@code ListAdapter},
 * similar to Android's {@code android.app.ListActivity}.
 */
public class WPListActivity extends WPActivity {
	/**
	 * <p>The {@link ListView} of this Activity, created by {@link #ensureListView()}
	 * if the content has none.
	 */
	protected ListView listView;
	
	/** This {@code ListAdapter} is used to bind the data in the {@link ListView}. */
	protected ListAdapter adapter;
	
	/** Posts the focus request after the layout is set. */
	private Handler handler = new Handler();

	/** This {@code boolean} defines whether the main content layout
     * has been initialized. */
	private boolean contentInitialized = false;
	
	/** This is a runnable that will be used in the {@link Handler} to focus on the {@link ListView}. */
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted rather than called directly, so it runs after the layout has been set.
            listView.focusableViewAvailable(listView);
        }
    };
    
    /**
     * <p>This is the click listener to handle the click event on items
     * in the {@link ListView}. This will just call {@link #onListItemClick(ListView, View, int, long)}.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            onListItemClick((ListView) parent, v, position, id);
        }
    };

    /**
     * This method needs to be overriden by users
     * to handle a click in the {@link ListView}.
     * 
     * @param list
     * @param view
     * @param position
     * @param id
     */
    protected void onListItemClick(
    		final ListView list, 
    		final View view,
    		final int position, 
    		final long id) { }
    
	/**
	 * @param savedInstanceState
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // The list must exist before super restores view state; otherwise the saved list state
        // would have no view to go to.
        ensureListView();
        super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Drops a pending focus request so it cannot touch the list after destroy.
		this.handler.removeCallbacks(this.focusRunnable);
		super.onDestroy();
	}
	
	/**
	 * @see android.app.Activity#onContentChanged()
	 */
	@Override
    public void onContentChanged() {
        super.onContentChanged();
        final View emptyView = findViewById(android.R.id.empty);
        this.listView = (ListView)findViewById(android.R.id.list);
        // Content without a ListView carrying the android.R.id.list id is rejected.
        if(this.listView == null) {
            throw new RuntimeException("Your content must have a ListView"
            		+" whose id attribute is 'android.R.id.list'");
        }
        if(emptyView != null) {
            this.listView.setEmptyView(emptyView);
        }
        this.listView.setOnItemClickListener(this.itemClickListener);
        // On later content changes the stored adapter is bound to the new list. On the first
        // change the caller sets the adapter.
        if(this.contentInitialized) {
            setListAdapter(this.adapter);
        }
        // Request focus only after the layout has been set up.
        this.handler.post(this.focusRunnable);
        this.contentInitialized = true;
    }

    /**
	 * <p>Set the adapter that will render the {@link #listView list}.
	 * @param adapter 
	 */
	public void setListAdapter(final ListAdapter adapter) {
        synchronized(this) {
            ensureListView();
            this.adapter = adapter;
            this.listView.setAdapter(adapter);
        }
    }
    
	/**
	 * <p>If the member variable {@link #listView} is {@code null}, this sets it to a
	 * newly constructed {@link ListView} and uses it as the content view.
	 * <p>{@code drawSelectorOnTop} is set to be {@code true}
	 * and the {@code id} of the instance is set to be android.R.id.list.
	 */
	private void ensureListView() {
        // Creates the list only when there is none. setContentView triggers onContentChanged,
        // which finds this view by its id.
        if (this.listView == null) {
            this.listView = new ListView(this);
            this.listView.setDrawSelectorOnTop(true);
            this.listView.setId(android.R.id.list);
            setContentView(this.listView);
        }
    }
}
