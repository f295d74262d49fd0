/*
 * Feeds the category list one row per entry of the activity's categoryList, plus a trailing "More
 * Categories ..." row that CategoryItemClickListener answers by showing the grid. Rows are
 * recycled when possible, colored by label and striped by position, and sections are fixed blocks
 * of ten positions.
 */
package com.lorvitix.craigslist.activity;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lorvitix.craigslist.R;
import com.lorvitix.craigslist.state.Listing;

import java.util.List;

final class CategoryAdapter extends ArrayAdapter implements SectionIndexer {
	/** the parent Activity */
	private CategoryActivity activity;
	
	/**
	 * The constructor
	 * 
	 * @param activity
	 */
	public CategoryAdapter(CategoryActivity activity, Context context, List objects) {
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
		// One more than the backing list, for the trailing "More Categories ..." row; with 12
		// categories the list shows 13 rows, and position 12 is the extra one.
		return super.getCount() + 1;
	}
	
	/**
	 * (non-Javadoc)
	 * 
	 * @see {@link SectionIndexer#getPositionForSection(int)}.
	 */
	@Override
	public int getPositionForSection(int section) {
		// Sections are fixed blocks of ten positions: section 2 maps to position 20, and
		// getSectionForPosition maps 25 back to 2.
		return section * 10;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see {@link SectionIndexer#getSectionForPosition(int)}.
	 */
	@Override
	public int getSectionForPosition(int position) {
		return position / 10;
	}

	/**
	 * Returns an array with all possible sections
	 * 
	 * @see {@link SectionIndexer#getSections()}.
	 */
	@Override
	public Object[] getSections() {
		return new String[]{"For Sale", "Services", "Community", "Housing", "Gigs", "Resume", "Personals", "Jobs"};
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see {@link ArrayAdapter#getView(int, View, ViewGroup)}.
	 */
	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View row = null;
		
		if (convertView != null) {
			// A recycled row is reused only if its root id is row_category_list; any other view is
			// dropped and a new row inflated.
			switch ( convertView.getId() ) {
			case R.id.row_category_list:
				row = convertView;
				break;
				
			default:
				row = null;
				break;
			}
		}
		if (row == null) {
			row = activity.getLayoutInflater().inflate(R.layout.row_category_list, parent, false);
		}

		TextView textView = (TextView)row.findViewById(R.id.row_category_list_first);
		ImageView imageView = (ImageView)row.findViewById(R.id.row_category_list_second);
		// Tested against categoryList rather than the adapter's own list, so that list must hold
		// the same entries in the same order.
		if (position < activity.categoryList.size()) {
			Listing item = (Listing)activity.categoryList.get(position);
			textView.setText(item.label);
			imageView.setVisibility(View.INVISIBLE);
			// Labels containing "ALL" get a fixed color of their own; all other labels are black.
			if (item.label.indexOf("ALL") >= 0) {
				textView.setTextColor(Color.argb(255, 56, 0, 97)); 
			} else {
				textView.setTextColor(Color.BLACK); 
			}
		} else {
			// the last row opens the grid with more categories
			textView.setText("More Categories ...");
			textView.setTextColor(Color.argb(255, 88, 0, 129));
			imageView.setVisibility(View.VISIBLE);
		}

		int bgrId;
		if (position % 2 == 0) {
			bgrId = R.drawable.table_cell_bgr;
		} else {
			bgrId = R.drawable.table_cell_var_bgr;
		}
		row.setBackgroundDrawable(activity.getResources().getDrawable(bgrId));
		
		return row;
	}
	
}
