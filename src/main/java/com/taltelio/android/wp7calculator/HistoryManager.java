/*
 * Keeps the calculator history as a list of expression/result pairs, capped at 100, and stores it
 * in one text file through FileHelper with one "expression,result" line per entry. The list is
 * loaded in the first constructor and written only when save is called. addEntry and clear change
 * the list in place, then notify the cached adapter, if one was created, and the static listener.
 * The adapter wraps that same list object, so it shows each change once it is notified.
 */
package com.taltelio.android.wp7calculator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.taltelio.android.wp7ui.Theme;

import java.io.IOException;
import java.util.ArrayList;

public final class HistoryManager {

	/**
	 * Static, so one listener is shared by every HistoryManager instance; it is called after each
	 * change only when non-null.
	 */
	private static OnChangeListener listener;
	
	public interface OnChangeListener {
		public void onChanged();
	}
	
	private static final String TAG = HistoryManager.class.getSimpleName();
	/**
	 * Evaluates to "HistoryManager.data"; save writes this one file and load reads it.
	 */
	private static final String DATA_FILE = TAG + ".data";
	
	private ArrayList<HistoryEntry> entries;
	
	private Context context;
	
	public HistoryManager(Context context) {
		
		this.context = context;
		
		// A missing, unreadable or empty file gives an empty list, so entries is never null after
		// this constructor.
		entries = load();
	}
	
	public ArrayList<HistoryEntry> getEntries() { return entries; }

	public HistoryManager(Context context, ArrayList<HistoryEntry> entries) {
		
		this.context = context;
		
		// The given list is stored without copying, so the caller and this manager share it; a
		// null list would make addEntry and save throw.
		this.entries = entries;
	}
	
	public void addEntry(HistoryEntry entry) {
		
		// At 100 entries the oldest one, at index 0, is removed before the new one is appended, so
		// the size never goes above 100.
		if(entries.size() >= 100) 
			entries.remove(0);

		entries.add(entry);
		
		if(adapter != null)
			adapter.notifyDataSetChanged();
		if(listener != null)
			listener.onChanged();
	}
	
	public void clear() {
		
		entries.clear();
		
		if(adapter != null)
			adapter.notifyDataSetChanged();
		if(listener != null)
			listener.onChanged();
	}
	
	public void save() {
		
		// Each entry becomes one line; for example, expression "2+3" with result "5" gives
		// "2+3,5\n". An empty list writes an empty string.
		String historyData = "";
		
		int l = entries.size();
		for(int i = 0; i < l; i++)
			historyData += entries.get(i).expression + ","
					+ entries.get(i).result + "\n";
		
		FileHelper.writeFile(DATA_FILE, historyData, context);
	}
	

	public ArrayList<HistoryEntry> load() {
		
		ArrayList<HistoryEntry> entries = new ArrayList<HistoryEntry>();
		
		String data = "";
		
		try {
			data = FileHelper.readFile(DATA_FILE, context);
		} catch(IOException e) {
			// A read error is treated as having no history.
			return entries;
		}
		
		if(data == null || data.equals(""))
			return entries;
		
		String[] items = data.split("\n");
		if(items == null) return entries;
		
		for(String s : items) {
			String[] split = s.split(",");
			// Only lines that split into exactly two comma fields are kept; for example,
			// "1,000+1,1001" gives three fields and is skipped.
			if(split == null || split.length != 2) continue;
			
			entries.add(new HistoryEntry(split[0], split[1]));
		}
		
		return entries;
	}
	
	public static final class HistoryEntry {
		
		public String expression, result;
		
		public HistoryEntry(String expression, String result) {
			
			// Both fields are trimmed, so spaces around the comma in the file are dropped; null is
			// passed through unchanged.
			this.expression = expression != null ? expression.trim() : expression;
			this.result = result != null ? result.trim() : result;
		}
		
	}
	
	public static final class HistoryAdapter extends ArrayAdapter<HistoryEntry> {
		
		private int layoutResId;
		
		private final LayoutInflater inflater;
		
		public HistoryAdapter(Context context, int layoutResId, 
				ArrayList<HistoryEntry> entries) {
			
			super(context, layoutResId, entries);
			
			this.layoutResId = layoutResId;
			
			inflater = (LayoutInflater)context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * Views are recycled. A new row is inflated only when convertView is null, and only then
		 * are its TextViews looked up, colored and cached in a ViewHolder tag. A reused row takes
		 * its holder from the tag and only gets new text.
		 */
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			
			final boolean viewIsNull = convertView == null;
			
			convertView = viewIsNull ? inflater.inflate(layoutResId, null) : convertView;
			
			HistoryEntry entry = getItem(position);
			
			ViewHolder vh = null;
			
			if(viewIsNull) {
				
				vh = new ViewHolder();
				
				vh.expressionView = 
						(TextView)convertView.findViewById(R.id.history_item_expression);
				
				vh.resultView = 
						(TextView)convertView.findViewById(R.id.history_item_result);
				
				// White text on the dark theme, black otherwise; the color is set once per
				// inflated row, so a row keeps the color it was given when it was created.
				int c = (Theme.isDarkTheme()) ?
						0xFFFFFFFF : 0xFF000000;
				
				vh.expressionView.setTextColor(c);
				vh.resultView.setTextColor(c);
				
				convertView.setTag(vh);
			}
			else {
				vh = (ViewHolder)convertView.getTag();
			}
			
			vh.expressionView.setText(entry.expression);
			vh.resultView.setText(entry.result);

			return convertView;
		}
		
		public static final class ViewHolder {
			
			TextView expressionView, resultView;
			
		}
		
	}
	
	private HistoryAdapter adapter;
	
	/**
	 * The adapter is created once and cached; later calls ignore layoutResId and return the first
	 * adapter.
	 */
	public HistoryAdapter createAdapter(int layoutResId) {
		if(adapter == null)
			adapter = new HistoryAdapter(context, layoutResId, entries);
		
		return adapter;
	}
	
}
