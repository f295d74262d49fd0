/*
 * Runs a two-request image verification. onCreate loads the verification page; on success
 * loadCaptcha shows the challenge image and focuses the input. verify posts the typed answer
 * through the same page object. If the reply carries a code in its text area, it is returned to
 * the caller; otherwise a new image is shown. The step field tells onTaskFinished which request
 * ended, so it is set before each load.
 */
package com.lorvitix.craigslist.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lorvitix.craigslist.R;
import com.lorvitix.craigslist.state.KeyValue;
import com.lorvitix.craigslist.net.CaptchaPage;
import com.lorvitix.craigslist.net.PageFetcher;
import com.lorvitix.craigslist.net.TaskListener;

import greendroid.app.GDActivity;
import greendroid.widget.AsyncImageView;
import greendroid.widget.c;

import java.util.ArrayList;

public class VerificationActivity extends GDActivity implements TaskListener, c {

  /**
   * Non-null only while a load is running; onTaskFinished cancels and clears it.
   */
  private ProgressDialog progressDialog = null;

  /**
   * Used for both the initial load and the verify post, so the challenge and image values come
   * from the latest page.
   */
  private CaptchaPage captchaPage = null;

  /**
   * Tells onTaskFinished which request just finished, so it is set before every load.
   */
  private VerificationStep step;

  private void focusInput() {
    EditText editText = (EditText) findViewById(R.id.verify_verificationcode_input);
    editText.requestFocus();
    // Clears any earlier attempt before showing the keyboard.
    editText.setText("");

    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

    // Set on each call, so only one listener stays attached to the box.
    editText.setOnEditorActionListener(new VerificationEditorActionListener(this));
  }

  private void loadCaptcha() {
    String url = captchaPage.getCaptchaImageUrl();

    // With no image URL there is nothing to answer, and OK closes the screen.
    if (url == null) {
      // Cannot load the verification code.
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage("Cannot load the verification words, please go back and try again.")
          .setCancelable(false).setPositiveButton("OK", new VerificationCloseListener(this));
      AlertDialog alert = builder.create();
      alert.show();
    } else {
      // Update.
      url = "http://www.google.com/recaptcha/api/" + url;
      AsyncImageView imageView = (AsyncImageView) findViewById(R.id.verify_verification_image);
      imageView.setUrl(url);

      // Focus on input.
      focusInput();
    }
  }

  @Override
  public final void a() {
    // Refocuses the input box when called through interface c.
    focusInput();
  }

  @Override
  public final void onTaskFinished(PageFetcher pageTask) {
    // Closed before checking the outcome, so a failed load does not leave the dialog spinning.
    if (progressDialog != null) {
      progressDialog.cancel();
      progressDialog = null;
    }

    if (!pageTask.succeeded) {
      // A failed load stops here and leaves the screen as it was, without a message.
      return;
    }

    switch (step) {
      case DOWNLOAD_VERIFICATION_IMAGE:
        loadCaptcha();
        break;
      case GET_VERIFICATION_CODE:
        String verificationCode = captchaPage.getTextareaContent();

        if (verificationCode == null) {
          // Reload image for another try.
          loadCaptcha();
        } else {
          // There is already a code in text area.
          Intent intent = new Intent();
          Bundle bundle = new Bundle();
          bundle.putString("verificationCode", verificationCode);
          intent.putExtras(bundle);
          // RESULT_FIRST_USER tells the caller a code is in the extras under "verificationCode".
          setResult(RESULT_FIRST_USER, intent);
          finish();
        }

        break;
      default:
        break;
    }
  }

  public void cancel(View view) {
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setActionBarContentView(R.layout.verification);

    // Get URL address for verification page.
    Bundle bundle = getIntent().getExtras();
    String url = bundle.getString("VerificationUrl");

    // Load verification Url.
    step = VerificationStep.DOWNLOAD_VERIFICATION_IMAGE;
    captchaPage = new CaptchaPage(url);
    captchaPage.load(this);

    setTitle("Words Verification");

    // Show progress bar.
    progressDialog = ProgressDialog.show(VerificationActivity.this, "", "Loading. Please wait...",
        true, true);
  }

  public void verify(View view) {
    // Change local status flag.
    step = VerificationStep.GET_VERIFICATION_CODE;

    // Get input verification code.
    String input = ((EditText) findViewById(R.id.verify_verificationcode_input)).getText().toString();

    // Get parameters for verification.
    ArrayList params = new ArrayList();
    params.add(new KeyValue("recaptcha_challenge_field", captchaPage.getChallengeValue()));
    // Spaces become '+', as in form encoding; the submit value is written already encoded.
    params.add(new KeyValue("recaptcha_response_field", input.replace(" ", "+")));
    params.add(new KeyValue("submit", "I%27m+a+human"));
    captchaPage.setParams(params);

    // Load verification Url.
    captchaPage.load(this);

    // Show progress bar.
    progressDialog = ProgressDialog.show(VerificationActivity.this, "", "Verifying. Please wait...",
        true, true);
  }

}
