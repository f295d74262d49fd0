/*
 * Binds each city row to a metro: it reuses a recycled row only when it has the expected item
 * layout, otherwise inflates one. It shows the default marker for the default metro and alternates
 * row backgrounds. The row count comes from the list passed to the constructor, but each row reads
 * activity.metros, so both must hold the same entries in the same order.
 */
package com.lorvitix.craigslist.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvitix.craigslist.R;
import com.lorvitix.craigslist.state.Metro;

import java.util.List;

final class CityListAdapter extends ArrayAdapter {

  public CityListAdapter(CityActivity activity, Context context, List objects) {
    super(context, 0, objects);
    this.activity = activity;
  }

  public final int getCount() {
    return super.getCount();
  }

  public final View getView(int position, View convertView, ViewGroup parent) {
    View row = null;

    if (convertView != null && convertView.getId() == R.id.city_item_layout) {
      row = convertView;
    }

    if (row == null) {
      LayoutInflater inflater = activity.getLayoutInflater();
      row = inflater.inflate(R.layout.city_list_item, parent, false);
    }

    TextView textView = (TextView) row.findViewById(R.id.city_item_text);
    ImageView imageView = (ImageView) row.findViewById(R.id.city_item_default_image);
    Metro metro = (Metro) activity.metros.get(position);

    // INVISIBLE rather than GONE keeps the marker's space, so names line up whether or not a row
    // is the default.
    if (metro.isDefault) {
      imageView.setVisibility(View.VISIBLE);
    } else {
      imageView.setVisibility(View.INVISIBLE);
    }

    textView.setText(metro.name);

    // Even indexes get the "odd" drawable: position 0 uses city_item_bg_odd, position 1
    // city_item_bg_even, position 2 odd again.
    int drawableId = (position % 2 == 0) ? R.drawable.city_item_bg_odd : R.drawable.city_item_bg_even;

    row.setBackgroundDrawable(activity.getResources().getDrawable(drawableId));
    return row;
  }

  private CityActivity activity;

}
