/*
 * Collects a username and password, saves them in the default SharedPreferences and runs a
 * LoginPage login whose outcome arrives through LoginCallback. login saves the fields, resets
 * AppSession cookies, reads the saved values back, checks that both are non-empty, then starts the
 * login and shows a progress dialog. When a captcha is required, VerificationActivity is opened
 * with the iframe source, and its returned code is used to retry through loginWithCaptcha. On
 * success the activity finishes with RESULT_FIRST_USER and "loginStatue" set to true.
 */
package com.lorvitix.craigslist.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvitix.craigslist.R;
import com.lorvitix.craigslist.net.LoginCallback;
import com.lorvitix.craigslist.net.LoginPage;
import com.lorvitix.craigslist.state.AppSession;

import greendroid.app.GDActivity;

public class LoginActivity extends GDActivity implements LoginCallback
{
	/**
	 * Last known credentials: read from preferences in onCreate, taken from the fields in login,
	 * and reused by the captcha retry.
	 */
	String username = null;
	String password = null;

	/**
	 * Shown once startLogin has been called; each callback cancels it.
	 */
	private ProgressDialog loginDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setActionBarContentView(R.layout.login);
		setTitle("Login");

		/* Grab saved credentials in GUI. */
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
		// Saved values prefill the fields, and empty ones are skipped.
		username = prefs.getString("LOGIN_NAME", null);
		password = prefs.getString("LOGIN_PASS", null);

		EditText nameText = (EditText) findViewById(R.id.loginName);
		if (nameText != null)
		{
			if (username != null && username.length() > 0)
			{
				nameText.setText(username);
			}	
			nameText.addTextChangedListener(new LoginUsernameWatcher(this, nameText));
		}
		
		EditText passwordText = (EditText) findViewById(R.id.loginPassword);
		if (passwordText != null)
		{
			if (password != null && password.length() > 0)
			{
				passwordText.setText(password);
			}
			passwordText.addTextChangedListener(new LoginPasswordWatcher(this, passwordText));
			passwordText.setOnEditorActionListener(new LoginEditorActionListener(this));
		}
		
		/* On show, set focus. */
		EditText focusText  = (EditText)findViewById(R.id.loginName);
		// Focuses the name field and asks for the soft keyboard.
		focusText.requestFocus();
		InputMethodManager mgr = (InputMethodManager)
		this.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(focusText, InputMethodManager.SHOW_IMPLICIT);
	}
	
	/* View selectors called by layout. */
	public void cancel(View v)
	{
		finish();
	}
	
	public void login(View v)
	{
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
    	
		EditText loginName = (EditText)findViewById(R.id.loginName);
		if (loginName != null)
		{
			username = loginName.getText().toString();
		}
		EditText password = (EditText)findViewById(R.id.loginPassword);
		if (password != null)
		{
			this.password = password.getText().toString();
		}
		
		SharedPreferences.Editor editor = prefs.edit();
		// Empty values are removed instead of saved, so the read-back below returns null for them.
		if (username != null && username.length() > 0)
		{			
			editor.putString("LOGIN_NAME", username);
		}
		else
		{
			editor.remove("LOGIN_NAME");
		}
		if (this.password != null && this.password.length() > 0)
		{
			editor.putString("LOGIN_PASS", this.password);
		}
		else
		{
			editor.remove("LOGIN_PASS");
		}
		// commit writes synchronously, so the values read back below are the ones just saved.
		editor.commit();

		AppSession.resetCookies();

		TextView statusText = (TextView)findViewById(R.id.loginStatus);
		statusText.setText("Login ....");

		/* Load the username and password as saved. */
    	SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this); 

    	String finalName = prefs2.getString("LOGIN_NAME", null);
    	String finalPassword = prefs2.getString("LOGIN_PASS", null);
    	
    	// Checks the saved values rather than the fields; an empty name stops the login before any
    	// request.
    	if (finalName == null || finalName.length() == 0)
    	{
    		statusText.setText("Please Enter username");
    		return;
    	}
    	if (finalPassword == null || finalPassword.length() == 0)
    	{
    		statusText.setText("Please Enter password");
    		return;
    	}
    	
		LoginPage loginPage = new LoginPage();
    	// The dialog is shown right after the login starts; the callbacks cancel it later.
    	loginPage.startLogin(finalName, finalPassword, this);

    	loginDialog = ProgressDialog.show(this, "", "Logging in, please wait...", true, true);
	}
	
	/* LoginCallback methods. */
	@Override
	public final void onLoginResult(boolean success, String errorMsg) {
		// On success the result is returned and the activity closes; on failure the message is
		// shown, with "Login failed" when none is given.
		if (success) {
			Toast t = Toast.makeText(getApplicationContext(), "Successfully login", Toast.LENGTH_SHORT);
			t.show();
			Intent data = new Intent();
	    	Bundle extra = new Bundle();
	    	extra.putBoolean("loginStatue", true);
	    	data.putExtras(extra);
	        setResult(RESULT_FIRST_USER, data);
			finish();
		} else {
			TextView statusText = (TextView)findViewById(R.id.loginStatus);
			if (errorMsg == null)
			{
				errorMsg = "Login failed";
			}
			statusText.setText(errorMsg);
		}
		
		// Runs on both branches, so loginDialog must already be set when the callback arrives.
		loginDialog.cancel();
	}
	

	/**
	 * Cancels the dialog, then opens VerificationActivity with the iframe source under request
	 * code 1200; without a source only a status message is shown.
	 */
	@Override
	public final void onCaptchaRequired(LoginPage page)
	{	
		{
			loginDialog.cancel();
			
	    	String iframeSource = page.getIframeSource();
	    	if (iframeSource != null)
	    	{
				Intent intent = new Intent(this, VerificationActivity.class);
				
				Bundle bundle = new Bundle();
				bundle.putString("VerificationUrl", iframeSource);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1200);
				return;
	    	}
	    	else
	    	{
	    		TextView statusText = (TextView)findViewById(R.id.loginStatus);
	    		statusText.setText("Please verifiy your account using a Browser");
	    	}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
    	// Acts on any returned data whatever its request code, retrying with the kept username and
    	// password plus the returned verificationCode.
    	if (intent != null)
    	{
    		Bundle b = intent.getExtras();
	        String text = b.getString("verificationCode");
	        
	       LoginPage captchaLogin = new LoginPage();
	       captchaLogin.loginWithCaptcha(username, password, this, text);

	       loginDialog = ProgressDialog.show(this, "", "Logging in, please wait...", true, true);
    	}
	}
}
