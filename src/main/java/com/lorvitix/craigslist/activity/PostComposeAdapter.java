/*
 * Builds the rows of the post compose form, where each entry of the activity's items list is the
 * layout resource id of one row. Each row is inflated fresh, and every known field found in it is
 * filled from the matching activity field and given a watcher or listener that writes edits back.
 * The activity fields therefore hold the form state each time the rows are rebuilt. Picture
 * buttons show any bitmap already chosen.
 */
package com.lorvitix.craigslist.activity;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorvitix.craigslist.R;

import java.util.List;

final class PostComposeAdapter extends ArrayAdapter {
	/** the parent Activity */
	private PostComposeActivity activity;
	
	/**
	 * The constructor
	 * 
	 * @param activity
	 */
	public PostComposeAdapter(PostComposeActivity activity, Context context, List objects) {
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
		// Counts the list given to the constructor, while getView reads activity.items at the same
		// position, so both lists must match.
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
		
		// The entry is unboxed to a layout id; a null entry would throw here.
		int rowId = (Integer)activity.items.get(position);
		// convertView is ignored and a new row is inflated on every call, so each call also
		// attaches new watchers to the new fields.
		row = activity.getLayoutInflater().inflate(rowId, parent, false);

		//
        // Sets the text fields
        //
		{
	        EditText field = (EditText)row.findViewById(R.id.post_compose_title_field);
	        // A lookup returns null when this row's layout lacks the field, which is how one
	        // adapter serves rows of different layouts.
	        if (field != null) {
	        	// Stored text is put back before the watcher is added, so the restore itself is
	        	// not reported to the watcher.
	        	if (activity.title != null) {
	        		field.setText(activity.title);
	        	}
	        	field.addTextChangedListener(new PostComposeTitleWatcher(activity, field));
	        }
		}
		
		//
        // Sets the text fields
        //
		{
	        EditText field = (EditText)row.findViewById(R.id.post_compose_email_field);
	        if (field != null) {
	        	if (activity.email != null) {
	        		field.setText(activity.email);
	        	}
	        	field.addTextChangedListener(new PostComposeEmailWatcher(activity, field));
	        }
		}
		
		//
        // Sets the spinners
        //
		{
	        Spinner spinner = (Spinner)row.findViewById(R.id.post_compose_show_number);
	        if (spinner != null) {
	            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
	            		activity, R.array.post_compose_show_mobile_number, android.R.layout.simple_spinner_item);
	            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	            spinner.setAdapter(adapter);
	        	if (activity.visibility != null) {
	        		// Selects the entry whose text equals the stored visibility; the loop does not
	        		// stop at a match, so if several match the last one wins, and with no match
	        		// the spinner stays on its first entry.
	        		for (int i=0; i<adapter.getCount(); i++) {
	        			if (activity.visibility.compareTo(adapter.getItem(i).toString()) == 0) {
			        		spinner.setSelection(i);	                    		
	        			}
	        		}
	        	}
	        	spinner.setOnItemSelectedListener(new PostComposeItemSelectedListener(activity));
	        }
		}

		{
	        EditText field = (EditText)row.findViewById(R.id.post_compose_location_field);
	        if (field != null) {
	        	if (activity.location != null) {
	        		field.setText(activity.location);
	        	}
	        	field.addTextChangedListener(new PostComposeLocationWatcher(activity, field));
	        }
		}
		
		//
        // Sets the text fields
        //
		{
	        EditText field = (EditText)row.findViewById(R.id.post_compose_price_field);
	        if (field != null) {
	        	if (activity.price != null) {
	        		field.setText(activity.price);
	        	}
	        	field.addTextChangedListener(new PostComposePriceWatcher(activity, field));
	        }
		}
		
		//
        // Sets the text fields
        //
		{
	        EditText field = (EditText)row.findViewById(R.id.post_compose_description_field);
	        if (field != null) {
	        	if (activity.description != null) {
	        		field.setText(activity.description);
	        	}
	        	field.addTextChangedListener(new PostComposeDescriptionWatcher(activity, field));
	        }
		}
		
		//
        // Sets the picture buttons
        //
		{
	        Button button = (Button) row.findViewById(R.id.btnPicture0);
	        if (button != null) {
	        	// A chosen picture replaces the button background and clears its label; slots 0 to
	        	// 3 of pictures map to the four buttons, and a null slot leaves the button as laid
	        	// out.
	        	if (activity.pictures[0] != null) {
	        		button.setBackgroundDrawable(new BitmapDrawable(activity.pictures[0]));
	        		button.setText("");
	        	}
	        }
		}
		{
	        Button button = (Button) row.findViewById(R.id.btnPicture1);
	        if (button != null) {
	        	if (activity.pictures[1] != null) {
	        		button.setBackgroundDrawable(new BitmapDrawable(activity.pictures[1]));
	        		button.setText("");
	        	}
	        }
		}
		{
	        Button button = (Button) row.findViewById(R.id.btnPicture2);
	        if (button != null) {
	        	if (activity.pictures[2] != null) {
	        		button.setBackgroundDrawable(new BitmapDrawable(activity.pictures[2]));
	        		button.setText("");
	        	}
	        }
		}
		{
	        Button button = (Button) row.findViewById(R.id.btnPicture3);
	        if (button != null) {
	        	if (activity.pictures[3] != null) {
	        		button.setBackgroundDrawable(new BitmapDrawable(activity.pictures[3]));
	        		button.setText("");
	        	}
	        }
		}
		
		return row;
	}
	
}
