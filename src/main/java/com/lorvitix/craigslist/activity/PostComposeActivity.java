/*
 * Builds and submits a classified-ad post from a form page fetched earlier and stored in the app
 * session under POST_PAGE. onCreate reads which inputs that page has and adds only the matching
 * rows to the list. submitPost maps the user's values onto the page's input names and sends the
 * first multipart request. Each reply comes to onTaskFinished, which uses the state field (SUBMIT,
 * CONFIRM, VALID) to pick the next request or the final message. Pictures come back through
 * onActivityResult into the slot saved in pictureIndex.
 */
package com.lorvitix.craigslist.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lorvitix.craigslist.R;
import com.lorvitix.craigslist.net.FormEncoding;
import com.lorvitix.craigslist.net.PageFetcher;
import com.lorvitix.craigslist.net.PostFormPage;
import com.lorvitix.craigslist.net.PostPageType;
import com.lorvitix.craigslist.net.TaskListener;
import com.lorvitix.craigslist.state.AppSession;
import com.lorvitix.craigslist.state.KeyValue;
import com.lorvitix.craigslist.text.RegexScanner;

import greendroid.app.GDListActivity;
import greendroid.widget.ActionBarItem;

import org.apache.commons.text.StringEscapeUtils;

import java.io.File;
import java.util.ArrayList;

import static greendroid.widget.ActionBarItem.Type.Export;

public class PostComposeActivity extends GDListActivity implements TaskListener{
	/**
	 * The first form page: submitPost gets every input name, the hidden field and the form action
	 * from it, so every method after onCreate relies on it being non-null.
	 */
	private PostFormPage postPage;
	ArrayList items;
	private PostComposeAdapter adapter;
	
	/**
	 * Read by submitPost: an empty or null title or description stops submission, and a null
	 * location or price is sent as an empty string.
	 */
	String title = null;
	String email = null;
	String location = null;
	String price = null;
	String description = null;
	String visibility = null;
	/**
	 * Four picture slots, allocated in onCreate; index 0 to 3 matches imgfile1 to imgfile4 and
	 * btnPicture0 to btnPicture3.
	 */
	Bitmap [] pictures = null;
	
	/**
	 * Set by showMessage and by the success dialog; finishWithResult closes the activity only
	 * while this is true.
	 */
	private boolean finishOnSuccess = false;
	private ProgressDialog progressDialog = null;
	private String photoPath = null;
	/**
	 * Slot chosen in showPictureDialog and read when the camera or gallery result arrives. Being a
	 * single field, it tracks one pending pick at a time.
	 */
	int pictureIndex;

	/**
	 * Page object used for every request after the first; each reply replaces what fetch,
	 * getPageType and getFormInputs return.
	 */
	private PostFormPage postRequest;
	/**
	 * Tells onTaskFinished which reply it is waiting for.
	 */
	private PostComposeStep state = PostComposeStep.INITIAL;
	/**
	 * Progress text held until onResume, because the verification result arrives before the
	 * activity is shown again.
	 */
	private String pendingMessage = null;
	
	private boolean hasLocationField = true;
	private boolean hasImageFields = true;
	private boolean loggedIn = false;
	
    /**
     * Reads only the image size first, then decodes with a power-of-two sample size so that
     * neither side is above about 600 pixels. Example: 2448x3264 halves to 1224x1632, then
     * 612x816, then 306x408, giving inSampleSize 8.
     */
    private static Bitmap decodeSampledBitmap(String path){
		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(path, options);
	    
	    final int REQ_SIZE = 600;
	    int outWidth = options.outWidth;
	    int outHeight = options.outHeight;
	    int inSampleSize = 1;
	    
	    while (outWidth > REQ_SIZE || outHeight > REQ_SIZE){
	    	outWidth /= 2;
	    	outHeight /= 2;
	    	inSampleSize *= 2;
	    }
	    
	    // New options object so that inJustDecodeBounds is false and the second call decodes real
	    // pixels.
	    options = new BitmapFactory.Options();
	    options.inSampleSize = inSampleSize;
	    return BitmapFactory.decodeFile(path, options);
	}
	
	private void hideKeyboard(View v){
		InputMethodManager imm =
	        (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	/**
	 * The index is saved before the dialog opens so the later result lands in this slot. An empty
	 * slot gets a two-choice dialog, and a filled one adds "Remove Picture" through a different
	 * listener.
	 */
	private void showPictureDialog(View v, int pictureIndex){
		hideKeyboard(v);
		this.pictureIndex = pictureIndex;
		
		if(pictures[this.pictureIndex] == null){
			final String items[] = {"Take Picture", "Pick from Gallery"};
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle("Add Picture");
		    builder.setItems(items, new PostComposeChoiceListener(this));
		    AlertDialog alert = builder.create();
		    alert.show();
		} else {
			final String items[] = {"Take New Picture", "Pick from Gallery", "Remove Picture"};
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle("Add/Replace Picture");
		    builder.setItems(items, new PictureDialogListener(this));
		    AlertDialog alert = builder.create();
		    alert.show();
		}
	}
	
	/**
	 * The finishOnly flag is kept in finishOnSuccess, so the OK listener can later decide through
	 * finishWithResult whether to close.
	 */
	private void showMessage(String message, boolean finishOnly){
		finishOnSuccess = finishOnly;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
               .setCancelable(true)
               .setPositiveButton("OK", new PostComposeOkListener(this));
        AlertDialog alert = builder.create();
        alert.show();
	}

	/**
	 * Input names are found on postPage by attribute snippets: size 30 for title, size 4 or 3 for
	 * location, size 20 for price, and "checked" for the email visibility box, which gets "A" when
	 * visibility is "Hide" and "C" otherwise. The list is posted as multipart to the page's form
	 * action.
	 */
	private void submitPost(){
		ArrayList request = new ArrayList();
		String name;
		
		// A missing title or description shows a message and sends nothing.
		if(title == null || title.length() == 0){
			showMessage("Please enter a title", false);
			return;
		}
		
		if(description == null || description.length() == 0){
			showMessage("Please enter a description", false);
			return;
		}

		// Defaults to empty so the location and price inputs are still sent when the user left
		// them blank.
		if(location == null) location = "";
		if(price == null) price = "";

		
		/** Title **/
		if ((name = postPage.findInputName("size=\"30\"")) != null)
			request.add(new KeyValue(name, title));
		
		/** Location **/
		name = postPage.findInputName("size=\"4\"");
		// Same size 4 then size 3 lookup as onCreate, so the location is sent exactly when the
		// location row was shown.
		if (name == null) name = postPage.findInputName("size=\"3\"");
		if (name != null) request.add(new KeyValue(name, location));

		/** Price **/
		if ((name = postPage.findInputName("size=\"20\"")) != null)
			request.add(new KeyValue(name, price));

		/** Confirm email **/
		if (postPage.findInputValue("ConfirmEMail") != null) {
			// When the page asks for ConfirmEMail, the typed email is required and sent in both
			// fields. Otherwise the stored LOGIN_NAME is used, and without it the method returns
			// without a message.
			if (email == null || email.length() == 0) {
				showMessage("Please enter your email", false);
				return;
			} else {
				request.add(new KeyValue("FromEMail", email));
				request.add(new KeyValue("ConfirmEMail", email));
			}
		} else {// Confirm email not found
			// Get email address from login name
			email = PreferenceManager.getDefaultSharedPreferences(this)
					.getString("LOGIN_NAME", null);
			if (email == null) // not logged in.
				return;
			request.add(new KeyValue("FromEMail", email));
		}
		
		/** Hide My Email **/
		if (visibility != null && visibility.compareTo("Hide") == 0)
			request.add(new KeyValue(postPage.findInputName("checked"), "A"));
		else
			request.add(new KeyValue(postPage.findInputName("checked"), "C"));
		
		/** Description **/
		{
			// The posted description is the user's text followed by a fixed footer.
			String text = description + "\n\n----\nPosted from Craigslist Mobile for Android\n"
					+ "https://market.android.com/details?id=com.example.craigslistfree";

			// Remove newlines:
			String htmlText = postPage.fetch().replaceAll("[\n\r]", "");

			// Look for description field:
			name = RegexScanner.extractGroup(htmlText,
					"<textarea[^<>]*name=\"([^\"]*)\"");
			
			// name is the name attribute of the first textarea in the page; newlines were removed
			// so a tag split across lines still matches.
			request.add(new KeyValue(name, text));
		}

		/** Picture **/
		{
			// For each of the four slots, the imgaddN input is set to "change" when the page has
			// it, and the bitmap is sent as imgfileN only if that slot holds a picture.
			if ((name = postPage.findInputName("id=\"imgadd1\"")) != null)
				request.add(new KeyValue(name, "change"));
			if (pictures[0] != null)
				request.add(new KeyValue("imgfile1", pictures[0]));

			if ((name = postPage.findInputName("id=\"imgadd2\"")) != null)
				request.add(new KeyValue(name, "change"));
			if (pictures[1] != null)
				request.add(new KeyValue("imgfile2", pictures[1]));

			if ((name = postPage.findInputName("id=\"imgadd3\"")) != null)
				request.add(new KeyValue(name, "change"));
			if (pictures[2] != null)
				request.add(new KeyValue("imgfile3", pictures[2]));

			if ((name = postPage.findInputName("id=\"imgadd4\"")) != null)
				request.add(new KeyValue(name, "change"));
			if (pictures[3] != null)
				request.add(new KeyValue("imgfile4", pictures[3]));

		}

		/** Continue button **/
		request.add(new KeyValue(postPage.findSubmitName(), "Continue"));
		
		/** Hidden field **/
		KeyValue hiddenField = postPage.getHiddenField();
		// Added only when the page has a hidden field.
		if(hiddenField != null){
			request.add(hiddenField);
		}
		
		// The step is set before loading so onTaskFinished treats the response as the first
		// submission.
		state = PostComposeStep.SUBMIT;
		// A new page object carries the rest of the chain, leaving postPage as the original
		// compose form.
		this.postRequest = new PostFormPage();
		this.postRequest.setRequest(request, FormEncoding.MULTIPART, postPage.getFormAction());
		// load runs with this activity as listener, and onTaskFinished cancels the progress dialog
		// shown next.
		this.postRequest.load(this);
		
		// create progress dialog
		progressDialog = ProgressDialog.show(this, "",
				"Posting. This could take a while ...", true, true);
	}
	
	/**
	 * Returns RESULT_FIRST_USER with an empty intent and closes, but only when finishOnSuccess is
	 * set; otherwise it does nothing.
	 */
	final void finishWithResult(){
		if(finishOnSuccess){
			 Intent data = new Intent();
			 setResult(RESULT_FIRST_USER, data);
			 finish();
		 }
	}

	/**
	 * Cancels the current progress dialog, then reads the reply and its page type and branches on
	 * state.
	 */
	@Override
	public final void onTaskFinished(PageFetcher currentPost) {
		progressDialog.cancel();
		// A failed post has no reply to judge; the task's toast tells of it and the form stays open.
		if (!currentPost.succeeded)
			return;
		ArrayList request = null;
		// Reply body, matched against fixed phrases in the CONFIRM and VALID branches.
		String htmlText = this.postRequest.fetch();
		
		// After the first submission only a confirm page moves on. Its inputs plus the Continue
		// button go back to its own action with state CONFIRM. A compose page coming back means
		// the site rejected the fields.
		if(state == PostComposeStep.SUBMIT){
			if(this.postRequest.getPageType() == PostPageType.POST_PAGE_CONFIRM){
				request = this.postRequest.getFormInputs();
			} else {
				if(this.postRequest.getPageType() == PostPageType.POST_PAGE_COMPOSE){
					showMessage("Please fill in all fields", false);
					return;
				}
				showMessage("Unknown State error", false);
				return;
			}

			request.add(new KeyValue(this.postRequest.findSubmitName(), "Continue"));
			
			state = PostComposeStep.CONFIRM;
			this.postRequest.setRequest(request, FormEncoding.MULTIPART, this.postRequest.getFormAction());
			this.postRequest.load(this);
			progressDialog = ProgressDialog.show(this, "",
					"Confirming. Please wait...", true, true);
		}else if(state == PostComposeStep.CONFIRM){
			// A verification page opens VerificationActivity with the iframe source as request
			// 1338, and onActivityResult sends the result. A terms page is sent again with the
			// accept value while state stays CONFIRM, so the next reply is judged by this same
			// branch.
			if(this.postRequest.getPageType() == PostPageType.POST_PAGE_VERIFICATION){
				// verification is required:
				Intent intent = new Intent(this, VerificationActivity.class);
	        	
	        	Bundle bundle = new Bundle();
	        	bundle.putString("VerificationUrl", this.postRequest.getIframeSrc());
	        	
	        	intent.putExtras(bundle);
	        	startActivityForResult(intent, 1338);
			} else if(this.postRequest.getPageType() == PostPageType.POST_PAGE_TERM_OF_USE){
				// term of use is required:
				request = this.postRequest.getFormInputs();
				request.add(new KeyValue(this.postRequest.findSubmitName(), "ACCEPT the terms of use"));
				this.postRequest.setRequest(request, FormEncoding.MULTIPART, this.postRequest.getFormAction());
				this.postRequest.load(this);
				progressDialog = ProgressDialog.show(this, "",
						"Posting. Please wait...", true, true);
			} else if(this.postRequest.getPageType() == PostPageType.POST_PAGE_PHONE_VERIFICATION){
				// unfortunate, a phone verification is required :(
				showMessage("Craigslist requires an account, verified by phone, for posting in this categorie. Please visit Craigslist website to verify your account.", true);
			} else if(htmlText.indexOf("You will receive an email shortly") >= 0){
				//email confirmation
				showMessage("You will receive an email shortly containing a link to publish your ads.", true);
			} else { // bad luck, have to show the error message
				// Tags are stripped and entities unescaped so the site's error text is readable,
				// e.g. "<p>Bad &amp; wrong</p>" becomes "Bad & wrong". The form stays open.
				showMessage(StringEscapeUtils.unescapeHtml4(htmlText.replaceAll("<[^>]*>", "")).trim(), false);
			}
		}else if(state == PostComposeStep.VALID){
			if(htmlText.indexOf("You will receive an email shortly") >= 0){
				//email confirmation
				showMessage("You will receive an email shortly containing a link to publish your ads.", true);
			} else
			if (htmlText.indexOf("Your posting can be seen") >= 0) { // post live success
				boolean doneRating = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("DONE_RATING", false);
				finishOnSuccess = true; // return to previous page.
				String message = "Post Success! Your post should be live in about 15 minutes.";
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				String okText = "OK";
				if(!doneRating){
					message += "\n\nLike Craigslist Mobile? Please leave a review on Android Market. Thanks!";
					okText = "Later";
					builder.setNeutralButton("Review it!", new ReviewListener(this));
				}
				
				builder.setMessage(message)
				       .setCancelable(true)
				       .setPositiveButton(okText, new PostComposeDoneListener(this));
				AlertDialog alert = builder.create();
				alert.show();
			} else { // bad luck, have to show the error message
				// Unlike the CONFIRM branch, an error here closes the form once OK is pressed.
				showMessage(StringEscapeUtils.unescapeHtml4(htmlText.replaceAll("<[^>]*>", "")).trim(), true);
			}
		}
	}

	@Override
	public final boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		// The Export item added in onCreate sits at position 0 and starts submission.
		switch (position) {
		case 0:
			submitPost();
			return true;
		default:
			return super.onHandleActionBarItemClick(item, position);
		}		
	}

    /**
     * Each of the four picture buttons opens the dialog for its own slot.
     */
    public void addPicture0(View v){
    	showPictureDialog(v, 0);
    }

    public void addPicture1(View v){
    	showPictureDialog(v, 1);
    }

    public void addPicture2(View v){
    	showPictureDialog(v, 2);
    }

    public void addPicture3(View v){
    	showPictureDialog(v, 3);
    }
    
    /**
     * The camera writes the full image to a file on external storage named by the current time in
     * milliseconds; onActivityResult decodes it, then deletes it.
     */
    final void launchCamera(){
    	photoPath = Environment.getExternalStorageDirectory() + "/" + System.currentTimeMillis() + ".JPG";
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
		
		startActivityForResult(intent, 1337);
    }
    
    /**
     * The picked image comes back under request 1339.
     */
    final void pickFromGallery(){
		Intent galleryPicker = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(galleryPicker, 1339);
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
    	Bitmap  picture = null;
    	
    	// Request code 1337 is the camera and 1339 is the gallery. Both fall through to the slot
    	// update below when a picture was taken or picked, while 1338 returns early.
    	if ((requestCode == 1337 || requestCode == 1339) && resultCode == RESULT_OK) {
    		
    		// The temporary camera file is deleted once decoded, so only the scaled bitmap is
    		// kept.
    		if(requestCode == 1337) { // camera
    			if(photoPath != null){
					picture = decodeSampledBitmap(photoPath);
					new File(photoPath).delete();
    			}
    		} else { // gallery
    			if(result != null){
					Uri imageUri = result.getData();
					if(imageUri != null){
	    				// Turns the content Uri into a file path through the DATA column, then
	    				// decodes it. The cursor is closed whether a row was found or not, and
	    				// picture stays null if none was.
	    				String[] file = {MediaStore.Images.Media.DATA};
	    				Cursor cursor = getContentResolver().query(imageUri, file, null, null, null);
	    				if(cursor != null && cursor.moveToFirst()){
			                int index = cursor.getColumnIndex(file[0]);
			                picture = decodeSampledBitmap(cursor.getString(index));
	    				}
	    				if(cursor != null)
	    					cursor.close();
					}
    			}
    		}
    	} else if (requestCode == 1338 && result != null){
    		// verify reCaptcha
    		String verificationCode = result.getExtras().getString("verificationCode");
    		// The verification code is added to the current page's inputs and sent with state
    		// VALID. The progress text waits in pendingMessage until onResume.
    		ArrayList request = this.postRequest.getFormInputs();

    		request.add(new KeyValue("recaptcha_challenge_field", verificationCode));

    		request.add(new KeyValue(this.postRequest.findSubmitName(), "Contineu"));
    		
    	    state = PostComposeStep.VALID;
    		this.postRequest.setRequest(request, FormEncoding.MULTIPART, this.postRequest.getFormAction());
    		this.postRequest.load(this);
    		pendingMessage = "Posting, almost done...";
    		return;
    	} else {
    		// Cancelled or unknown results leave every slot untouched.
    		return;
    	}
    	
		int btnPictureId;
		
		// A null picture from a failed decode still overwrites the chosen slot.
		switch(pictureIndex){
		case 0:
			btnPictureId = R.id.btnPicture0;
			pictures[0] = picture;
			break;
		case 1:
			btnPictureId = R.id.btnPicture1;
			pictures[1] = picture;
			break;
		case 2:
			btnPictureId = R.id.btnPicture2;
			pictures[2] = picture;
			break;
		case 3:
			btnPictureId = R.id.btnPicture3;
			pictures[3] = picture;
			break;
		default:
			return;
		}

		// The button background is replaced only when a bitmap exists, and its label is cleared so
		// the picture shows.
		if(picture != null){
			Button btnPicture = (Button)findViewById(btnPictureId);
			btnPicture.setBackgroundDrawable(new BitmapDrawable(getResources(), picture));
			btnPicture.setText("");
		}
    }
    
	/**
	 * Finishes at once when no page is stored under POST_PAGE. Otherwise it builds the rows from
	 * the page's inputs and allocates the picture slots.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        this.postPage = (PostFormPage)AppSession.removeValue("POST_PAGE");
        if(this.postPage == null){
        	finish();
        	return;
        }

		items = new ArrayList();
		adapter = new PostComposeAdapter(this, this, items);

		setListAdapter(adapter);
		
		String name;
		
		/** Location field present **/
		if((name = postPage.findInputName("size=\"4\"")) == null)
			name = postPage.findInputName("size=\"3\"");
		// Same lookup as submitPost, so the location row matches the field that will be sent.
		hasLocationField = name != null;
		
		/** Picture fields present **/
		if((name = postPage.findInputName("id=\"imgadd1\"")) != null)
			hasImageFields = true; // This page has fanCy Images.
		else
			hasImageFields = false; // This page has ancient Images.
		
		/** Want to check if this is a new session. **/
		loggedIn = AppSession.isSessionFresh();
		
		// Rows are added in display order. When the session is not fresh, the title row that also
		// has an email field is used.
		adapter.add(R.layout.post_category);	// Category

		if (loggedIn)
			adapter.add(R.layout.post_title);
		else
			adapter.add(R.layout.post_title_w_email);
		if(hasLocationField)
			adapter.add(R.layout.post_location);	// Location
		
		adapter.add(R.layout.post_private_email);	// Show Email
		if(hasImageFields)
			adapter.add(R.layout.post_picture);		// Picture
		
		adapter.add(R.layout.post_description);	// content
		adapter.add(R.layout.post_preview_button);	// preview
		adapter.add(R.layout.post_footer);
		
        ListView lv = this.getListView();
        
        lv.setDivider(new ColorDrawable(Color.WHITE));
        lv.setDividerHeight(1);
        lv.setBackgroundResource(R.drawable.gradient_white_to_blue);
        
		setTitle("Compose New Post");
		
		this.addActionBarItem(Export);	// Export action bar item.
		
		// Must exist before showPictureDialog or submitPost index into it.
		pictures = new Bitmap[4];
		
		// Gives the action bar preview button the send image.
		ImageButton btnPreviewButton = (ImageButton) this.getGDActionBar().findViewById(R.id.btnPreviewButton);
		btnPreviewButton.setImageDrawable(this.getResources().getDrawable(R.drawable.send_button));

	}

	/**
	 * Back asks for confirmation in a dialog that cannot be cancelled, and returns true so the
	 * activity does not close at once. Other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Are you sure to cancel the post?")
			       .setCancelable(false)
			       .setPositiveButton("Yes", new PostComposeExitListener(this))
			       .setNegativeButton("No", new PostComposeCancelListener(this));
			AlertDialog alert = builder.create();
			alert.show();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Shows the saved progress text once, then clears it so a later resume does not show it again.
	 */
	@Override
	protected void onResume(){
		super.onResume();
		
		if(pendingMessage != null){
			progressDialog = ProgressDialog.show(this, "",
						pendingMessage, true, true);
			pendingMessage = null;
		}
	}

    /**
     * Button handler that hides the keyboard before submitting.
     */
    public void postAds(View view){
    	hideKeyboard(view);
    	submitPost();
    }
}
