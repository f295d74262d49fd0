/*
 * Edits the five search filters kept in default shared preferences, shown as a fixed list of rows
 * that ends with a row of buttons. loadSettings copies the stored values into package-visible
 * fields, and persistSettings writes those fields back. The back key asks whether to save only
 * when the changed flag is set. Reset clears the stored keys right away and sets that flag.
 */
package com.lorvitix.craigslist.activity;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.lorvitix.craigslist.R;

import greendroid.app.GDListActivity;

import java.util.ArrayList;

public class SearchSettingActivity extends GDListActivity {

    ArrayList items;
    private SearchSettingAdapter adapter;
    
    /**
     * Working copies of the stored filters; null means the string value is not set.
     */
    String priceMax = null;
    String priceMin = null;
    int hasImage = 0;
    String scope = null;
    String sortOrder = null;
    /**
     * Read by onKeyDown to decide whether leaving the screen should ask about saving.
     */
    boolean changed = false;
    
    private void loadSettings() {
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
      priceMax = pref.getString("SEARCH_PRICE_MAX", null);
      priceMin = pref.getString("SEARCH_PRICE_MIN", null);
      hasImage = pref.getInt("SEARCH_HAS_IMAGE", 0);
      sortOrder = pref.getString("SEARCH_SORT_ORDER", null);
      scope = pref.getString("SEARCH_SCOPE", null);    	
    }
    
    /**
     * Null strings are skipped rather than removed, so an earlier stored value stays; has-image is
     * written every time.
     */
    final void persistSettings() {
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences.Editor editor = pref.edit();
      if (priceMax != null)
        editor.putString("SEARCH_PRICE_MAX", priceMax);
      if (priceMin != null)
        editor.putString("SEARCH_PRICE_MIN", priceMin);
      editor.putInt("SEARCH_HAS_IMAGE", hasImage);
      if (scope != null)
        editor.putString("SEARCH_SCOPE", scope);
      if (sortOrder != null)
        editor.putString("SEARCH_SORT_ORDER", sortOrder);
      editor.commit();
      
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        items = new ArrayList();
        adapter = new SearchSettingAdapter(this, this, items);
        setListAdapter(adapter);
        
        // Rows are added as layout resources in display order: the two prices, has-image, scope,
        // sort order, then the buttons.
        adapter.add(R.layout.search_setting_row_max_price);
        adapter.add(R.layout.search_setting_row_min_price);
        adapter.add(R.layout.search_setting_row_has_image);
        adapter.add(R.layout.search_setting_row_scope);
        adapter.add(R.layout.search_setting_row_sort_order);  
        adapter.add(R.layout.search_setting_row_buttons);
      
        ListView list = getListView();
        list.setDivider(new ColorDrawable(Color.WHITE));
        list.setDividerHeight(1);
        list.setBackgroundResource(R.drawable.settings_list_bg);
        
        loadSettings();
        this.setTitle("Search Settings");
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      // The save prompt appears only when changed is set, and then the prompt's buttons close the
      // screen; otherwise the back key goes on to the default handling.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        // With a pending change, the key is consumed and the dialog's buttons decide whether to
        // save.
        if (this.changed) {
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setMessage("Do you want to save the new search settings?").setCancelable(false)
                 .setPositiveButton("Yes", new SaveDialogListener(this))
                 .setNegativeButton("No", new DismissDialogListener(this));
          builder.create().show();
          return true;
        }
      }
      return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Removes all five keys at once, reloads the fields (strings become null and has-image becomes
     * 0), and redraws the rows; changed is set so that back asks before leaving.
     */
    public void resetSettings(View view) {
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences.Editor editor = pref.edit();
      editor.remove("SEARCH_PRICE_MAX");
      editor.remove("SEARCH_PRICE_MIN");
      editor.remove("SEARCH_HAS_IMAGE");
      editor.remove("SEARCH_SCOPE");
      editor.remove("SEARCH_SORT_ORDER");      
      editor.commit();
      
      loadSettings();
      adapter.notifyDataSetChanged();
      changed = true;
    }
    
    public void saveSettings(View view) {
      // Writes the fields to preferences before closing, so the search screen reads the new values
      // when it redraws its summary on return.
      persistSettings();
      finish();
    }
}
