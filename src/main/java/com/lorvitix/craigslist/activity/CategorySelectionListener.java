/*
 * Handles a pick in the section quick-action menu: it remembers the section in the default
 * preferences, reloads the list for that section and selects its first category.
 */
package com.lorvitix.craigslist.activity;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.lorvitix.craigslist.state.Listing;

import greendroid.widget.QuickActionWidget;

/**
 * Listens the selection of a section in the category activity.
 */
final class CategorySelectionListener
		implements QuickActionWidget.OnQuickActionClickListener {
	/** the parent activity */
	private CategoryActivity activity;
	
	/**
	 * Constructor with parent activity. 
	 * 
	 * @param activity
	 */
	CategorySelectionListener(CategoryActivity activity) {
		this.activity = activity;		
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see {@link greendroid.widget.QuickActionWidget.OnQuickActionClickListener#onQuickActionClicked(int)}.
	 */
    @Override
	public void onQuickActionClicked(final int position) {
        //
        // Saves the selected section in the preferences
        //
    	final String section = (String)activity.categories[position].mTitle;
	    // The title of the picked action, looked up by position in the activity's categories
	    // array, is the section name stored here; commit writes synchronously, so it is stored
	    // before the list is rebuilt.
	    final SharedPreferences prefs = PreferenceManager.
	    		getDefaultSharedPreferences(activity);
	    final Editor editor = prefs.edit();
	    editor.putString("SELECTED_SECTION", section);
	    editor.commit();

	    //
	    // Shows the categories
	    //
    	activity.showSection(section);
    	// Runs before categoryList is read below, which relies on the list having been refilled
    	// for this section.
    	activity.loadCategoriesFromDb();
    	
    	// Scrolls back to the first row after any header.
    	activity.getListView().setSelectionAfterHeaderView();
    	
    	// An empty section selects nothing and shows no toast; otherwise its first category is
    	// saved as the current one.
    	if (activity.categoryList.size() > 0) {
            final Listing category = (Listing)activity.categoryList.get(0);
            if (category != null) {
            	Toast toast = Toast.makeText(activity,
            			"Category \"" + category.label + "\" selected",  Toast.LENGTH_SHORT);
            	toast.show();
    			activity.saveCategory(category);
            }
    	}

    }
}
