/*
 * Turns the activity's list of Item objects into list rows and adds one footer row after them.
 * getCount reports one more than the backing list whenever that list is non-empty. getView treats
 * any position at or past activity.items.size() as the footer and labels it by the activity's
 * search mode. Every other row gets display strings derived from its Item (a location-and-date
 * line, a coarse age, cleaned description text, one image URL), bound into a recycled or new row
 * view. getView reads activity.items rather than the adapter's own list, so both must hold the
 * same entries for the footer to fall on the last position.
 */
package com.lorvitix.craigslist.activity;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorvitix.craigslist.R;
import com.lorvitix.craigslist.state.Item;

import greendroid.widget.AsyncImageView;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;

final class ItemListAdapter 
extends ArrayAdapter<Item> {

	/**
	 * Supplies the items list, search mode and layout inflater that getView depends on.
	 */
	private ItemListActivity activity;
	
	public ItemListAdapter(ItemListActivity activity, Context context,
			List<Item> objects) {
		super(context, 0, objects);
		this.activity = activity;
	}
	
	@Override
	public int getCount() {
		// Ten items report 11 rows, the last being the footer; an empty list reports 0, so no
		// footer appears.
		int count = super.getCount();
		if (count > 0) {
			count++;
		}
		return count;
	}
	
	public View getView(int position, 
			View convert, ViewGroup parent) {
		
		if (position >= activity.items.size()) {
			// The footer view is inflated anew each time instead of reusing convert.
			convert = activity.getLayoutInflater().inflate(
					R.layout.load, parent, false);
			TextView item_title = (TextView) convert
					.findViewById(R.id.itemlist_load_more);
			// In favorites mode the footer offers to clear them all; otherwise it offers to load
			// more.
			if (activity.mode == SearchMode.FAVORITE) {
				item_title.setText("Clear All Favorites");
			}
			else {
				item_title.setText("Load More Items ...");
			}
			return convert;
		}
		
		TextView tv_title, tv_detail, tv_age, tv_price, tv_description;
    	AsyncImageView aiv_icon;
    	String str_title;
    	String image_url = null;
    	String str_detail;
    	String str_age;
    	String price;
    	String description;
    	
    	// Reuse the row view only if it is an item row
        if (convert == null || convert.getId() != R.id.itemlist_layout) {
        	convert = activity.getLayoutInflater().inflate(
        			R.layout.item_list_row, parent, false);
        }
      
        tv_title = (TextView) convert.findViewById(R.id.title_row);
        tv_detail = (TextView) convert.findViewById(R.id.detail_row);
        tv_age = (TextView) convert.findViewById(R.id.age_row);
        tv_price = (TextView) convert.findViewById(R.id.price_row);
        tv_description = (TextView) convert.findViewById(R.id.body_row);
        aiv_icon = (AsyncImageView) convert.findViewById(R.id.row_icon);
        
        Item item = (Item) activity.items.get(position);
        str_title = item.title;
        if (item.time == null) {
        	str_detail = item.location;
        }
        else {
	        SimpleDateFormat sdf = 
	        	new SimpleDateFormat("yyyy-MM-dd, hh:mma zzz");
			// Parsing with a ParsePosition returns null instead of throwing on a bad string, so an
			// unparsable time falls back to the location alone.
			Date dateAtom = sdf.parse(item.time, new ParsePosition(0));
			if (dateAtom == null) {
				str_detail = item.location;
			}
			else {
				// A parsed time is shown again as month and day, giving the location, a separator
				// and then "Mar 3"; with no location only the date remains.
				sdf = new SimpleDateFormat("MMM d");
				String strDate = sdf.format(dateAtom);
				if (item.location != null) {
					str_detail = item.location + " \u2727 ";
				}
				else {
					str_detail = "";
				}
				str_detail += ((strDate != null) ? strDate : "");
			}
        }
        if (item.time == null) {
        	str_age = "";
        }
        else {
	        SimpleDateFormat sdf = new SimpleDateFormat(
	        		"yyyy-MM-dd, hh:mma zzz");
			// The time is parsed again on its own here, and a failed parse leaves the age empty.
			Date dateAtom = sdf.parse(item.time, new ParsePosition(0));
	        if (dateAtom == null) {
	        	str_age = "";
	        }
	        else {
	        	long time = dateAtom.getTime();
	        	// Whole seconds since the posting time; a time in the future is clamped to 0 secs
	        	// below.
	        	int age = 
	        		(int) ((System.currentTimeMillis() - time) / 1000);
	        	if (age < 0) {
	        		age = 0;
	        	}
	        	// Each branch divides the seconds further: 5400 s is 90 min, 60 or more, so "1
	        	// hours"; 200000 s is 55 hours, 48 or more, so "2 days"; 3000000 s is 34 days, 14
	        	// or more, so "4 weeks"; 5 weeks or more is shown in whole 30-day months.
	        	if (age < 60) {
	        		str_age = age + " secs";
	        	}
	        	else if (age / 60 < 60) {
	        		str_age = age / 60 + " mins";
	        	}
	        	else if (age / 60 / 60 < 48) {
	        		str_age = age / 60 / 60 + " hours";
	        	}
	        	else if (age / 60 / 60 / 24 < 14) {
	        		str_age = age / 60 / 60 / 24 + " days";
	        	}
	        	else if (age / 60 / 60 / 24 / 7 < 5) {
	        		str_age = (age / 60 / 60 / 24 / 7) + " weeks";
	        	}
	        	else {
	        		str_age = (age / 60 / 60 / 24 / 30) + " months";
	        	}
	        }
        }
        
        if (item.price == null || item.price.length() == 0) {
        	price = item.price;
        }
        else {
        	price = item.price;
        }
        
        if (item.description == null) {
        	description = "";
        }
        else {
        	// Entities are decoded before tags are stripped, so "&lt;b&gt;Hi" becomes "<b>Hi" and
        	// then "Hi"; the lazy pattern removes each shortest <...> span, and newlines are
        	// dropped so the text stays on one run.
        	description = StringEscapeUtils.unescapeHtml4(item.description);
        	description = description.replaceAll("\\<.*?\\>", "");
        	description = description.replaceAll("\n", "");
        }
        
        // The first listed image is used, the body image is the fallback, and with neither
        // image_url stays null so the icon is hidden.
        if (item.imageUrls != null && item.imageUrls.size() > 0) {
			image_url = (String) item.imageUrls.get(0);
        } else if (item.bodyImageUrl != null) {
        	image_url = item.bodyImageUrl;
        }
        else {
        	image_url = null;
        }
        
        // A zero shadow radius turns the title's text shadow off.
        tv_title.setShadowLayer(0, 0, 0, Color.parseColor("#444444"));
        tv_title.setText(str_title); 
        tv_detail.setText(str_detail);
        tv_age.setText(str_age);
        
        // Price shows only with at least two characters, so "$5" appears while "" or one character
        // hides the field.
        if (price != null && price.length() >= 2) {
        	tv_price.setVisibility(View.VISIBLE);
        	tv_price.setText(price);
        }
        else {
        	tv_price.setVisibility(View.GONE);
        }
        
        tv_description.setText(description);
        
        // The icon may be absent from the row layout; with no URL setUrl(null) is still called so
        // a recycled row does not keep the previous item's URL.
        if (aiv_icon != null) {
	        if (image_url != null && image_url.length() > 0) {
	        	aiv_icon.setVisibility(View.VISIBLE);
	        	aiv_icon.setUrl(image_url); 
	        }
	        else {
	        	aiv_icon.setVisibility(View.GONE);
	        	aiv_icon.setUrl(null); 
	        }
        }
        
		return convert; 
	}
}
