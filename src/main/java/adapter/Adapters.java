package adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

/** Adapters shared by the wp7ui widgets. */
public final class Adapters {

	private Adapters() { }

	/**
	 * Suggestions for an AutoCompleteTextView. Its filter keeps every entry, so a position is
	 * always the index in the given array.
	 */
	public static class SuggestionAdapter extends ArrayAdapter<String> {

		public SuggestionAdapter(Context context, String[] suggestions) {
			super(context, android.R.layout.simple_dropdown_item_1line, suggestions);
		}

		@Override
		public Filter getFilter() {
			return new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					final FilterResults results = new FilterResults();
					// Counts every entry and narrows nothing, so typed text never hides a
					// suggestion and each position stays an index in the given array.
					results.count = getCount();
					return results;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Refreshes the dropdown with the same, unfiltered entries.
					notifyDataSetChanged();
				}
			};
		}
	}
}
