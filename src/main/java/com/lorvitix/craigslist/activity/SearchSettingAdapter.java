/*
 * Builds the rows of the search setting screen, where each entry of the activity's items list is
 * the layout resource id of one row. Each row is inflated fresh, and every setting control found
 * in it is set from the activity's fields. Each control then gets a listener that writes changes
 * back, so those fields carry the current values when SaveDialogListener calls persistSettings.
 */
package com.lorvitix.craigslist.activity;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorvitix.craigslist.R;

import java.util.List;

/**
 * Custom array adapter for the search setting list.
 */
final class SearchSettingAdapter extends ArrayAdapter {
	/** the parent Activity */
	private SearchSettingActivity activity;
	/**
	 * The constructor
	 * 
	 * @param activity
	 */
	public SearchSettingAdapter(SearchSettingActivity activity, Context context, List objects) {
		super(context, 0, objects);
		this.activity = activity;
		
	}
	/**
	 * (non-Javadoc)
	 * 
	 * @see {@link ArrayAdapter#getCount()}.
	 */
	@Override
	public int getCount() {
		// Counts the constructor's list while getView reads activity.items, so the two must match.
		return super.getCount();
	}
	/**
	 * (non-Javadoc)
	 * 
	 * @see {@link ArrayAdapter#getView(int, View, ViewGroup)}.
	 */
	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View row = null;
		// Each entry unboxes to a layout id; convertView is ignored, so listeners are attached
		// anew to each inflated row.
		int rowId = (Integer)activity.items.get(position);
		row = activity.getLayoutInflater().inflate(rowId, parent, false);
	    //
        // Sets the text fields
        //
		{
	        EditText field = (EditText)row.findViewById(R.id.search_setting_first_field);
	        // Null means this row's layout has no such field.
	        if (field != null) {
	        	// The value is restored before the listeners are set, so the restore does not
	        	// mark the settings changed.
	        	if (activity.priceMax != null) {
	        		field.setText(activity.priceMax);
	        	}
	              // One object serves as both key listener and text watcher for the max price
	              // field.
	              MaxPriceKeyListener l = new MaxPriceKeyListener(activity, field); 
	              field.setOnKeyListener(l);
	              field.addTextChangedListener(l);
	        }
		}
		
		{
	        EditText field = (EditText)row.findViewById(R.id.search_setting_second_field);
	        if (field != null) {
	        	if (activity.priceMin != null) {
	        		field.setText(activity.priceMin);
	        	}
	              // Same pairing as the max field, for the min price.
	              MinPriceKeyListener l = new MinPriceKeyListener(activity, field); 
	              field.setOnKeyListener(l);
	              field.addTextChangedListener(l);
	        }
		}

	    //
	    // Sets the check box
	    //
		{
	        CheckBox checkBox = (CheckBox)row.findViewById(R.id.search_setting_has_image);
	        if (checkBox != null) {
		        // Zero means unchecked; any other value checks the box.
		        if (activity.hasImage == 0) {
		            checkBox.setChecked(false);
		        } else {
		            checkBox.setChecked(true);
		        }
		        // A click listener, not a checked-change listener, so the setChecked call above
		        // does not reach CheckBoxClickListener and does not set changed.
		        OnClickListener l = new CheckBoxClickListener(activity); 
	            checkBox.setOnClickListener(l);
	        }
	    }

	    //
	    // Sets the spinners
	    //
	    {
	        Spinner spinner = (Spinner)row.findViewById(R.id.search_setting_scope);
	        if (spinner != null) {
	            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
	            		activity, R.array.search_setting_scope, android.R.layout.simple_spinner_item);
	            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	            spinner.setAdapter(adapter);
	        	if (activity.scope != null) {
	        		// Selects the entry whose text equals the stored scope; with no match the
	        		// spinner stays on its first entry, and if several match the last one is
	        		// selected.
	        		for (int i=0; i<adapter.getCount(); i++) {
	        			if (activity.scope.compareTo(adapter.getItem(i).toString()) == 0) {
			        		spinner.setSelection(i);	                    		
	        			}
	        		}
	        	}
	        	spinner.setOnItemSelectedListener(new ScopeSpinnerListener(activity));
	        }
		}
		{
	        Spinner spinner = (Spinner)row.findViewById(R.id.search_setting_sort_order);
	        if (spinner != null) {
	            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
	            		activity, R.array.search_setting_sort_order, android.R.layout.simple_spinner_item);
	            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	            spinner.setAdapter(adapter);
	        	// Same text match as for scope, against the sort order entries.
	        	if (activity.sortOrder != null) {
	        		for (int i=0; i<adapter.getCount(); i++) {
	        			if (activity.sortOrder.compareTo(adapter.getItem(i).toString()) == 0) {
			        		spinner.setSelection(i);	                    		
	        			}
	        		}
	        	}
	        	spinner.setOnItemSelectedListener(new SortOrderSpinnerListener(activity));
	        }
		}
		return row;
	}
}
