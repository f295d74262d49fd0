/*
 * Handles the picture dialog choices for PostComposeActivity: choice 0 starts the camera, 1 opens
 * the gallery, and 2 clears the picture at the activity's current pictureIndex and resets that
 * slot's button to its empty look; other choices do nothing.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;
import android.widget.Button;

import com.lorvitix.craigslist.R;

final class PictureDialogListener 
implements DialogInterface.OnClickListener {

	private PostComposeActivity activity;
	
	PictureDialogListener(PostComposeActivity activity) {
		this.activity = activity;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		Button btn;
		int key;
		if (which == 0) {
			activity.launchCamera();
		}
		else if (which == 1){
			activity.pickFromGallery();
		}
		else if (which == 2){
			activity.pictures[activity.pictureIndex] = null;
			// Only slots 0 to 3 have a button, so any other index returns after clearing the array
			// entry without touching a button.
			switch (activity.pictureIndex) {
			case 0:
				key = R.id.btnPicture0;
				break;
			case 1:
				key = R.id.btnPicture1;
				break;
			case 2:
				key = R.id.btnPicture2;
				break;
			case 3:
				key = R.id.btnPicture3;
				break;
			default:
				return;
			}
			btn = ((Button)activity.findViewById(key));
			btn.setText("Add Picture");
			btn.setBackgroundResource(R.drawable.graygradient);
		}
	}
}
