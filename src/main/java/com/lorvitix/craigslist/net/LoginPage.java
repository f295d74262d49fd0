/*
 * Signs in to the Craigslist accounts site as a two-step state machine driven by its own load
 * completions. startLogin issues a GET for the accounts page. When that completes, onTaskFinished
 * posts the credential form; when the post completes, it classifies the response text and reports
 * to the callback. A reCAPTCHA response hands this page back through onCaptchaRequired, and
 * loginWithCaptcha then posts the form again with the challenge fields. The session's last-update
 * time is set to now on success and to zero on failure; a captcha request leaves it unchanged.
 */
package com.lorvitix.craigslist.net;

import com.lorvitix.craigslist.state.AppSession;
import com.lorvitix.craigslist.state.KeyValue;
import com.lorvitix.craigslist.text.RegexScanner;
import java.util.ArrayList;

public final class LoginPage extends PageFetcher implements TaskListener {
    private static String iframeSrcPattern = "<iframe[^<]*src=\"([^\"]*)\"";
    private String email = null;
    private String password = null;
    private LoginCallback listener = null;
    /**
     * Holds the request currently in flight; onTaskFinished reads it to tell the page load apart
     * from the form post.
     */
    private HttpMethod requestMode;

    public LoginPage() {
        // Starts with no URL; each login method sets one before loading.
        super(null);
    }

    /**
     * Calls fetch() itself and returns the src attribute of the first iframe tag matched.
     */
    public final String getIframeSource() {
        return RegexScanner.extractGroup(fetch(), iframeSrcPattern);
    }

    @Override
    public final void onTaskFinished(PageFetcher fetcher) {
        // The initial GET loads the login page; the form is then posted
        if(requestMode == HttpMethod.GET) {
            ArrayList params = new ArrayList();
            params.add(new KeyValue("step", "confirmation"));
            params.add(new KeyValue("originalURI", "/"));
            params.add(new KeyValue("rt", ""));
            params.add(new KeyValue("rp", ""));
            params.add(new KeyValue("inputEmailHandle", this.email));
            params.add(new KeyValue("inputPassword", password));
            setParamsWithEncoding(params, FormEncoding.URL_ENCODED);

            // The mode changes before the next load so that its completion takes the result branch
            // instead of posting again.
            requestMode = HttpMethod.POST;

            load(this);
        } else {
            // Success is recognized either by the exact phrase "home of" followed by the email, or
            // by both pieces appearing anywhere in the page.
            String emailHeader = "home of " + this.email;
            String content = fetch();

            if (content == null) {
                AppSession.setLastUpdate(0);
                listener.onLoginResult(false, null);
                return;
            }

            if (content.indexOf(emailHeader) >= 0) {
                AppSession.setLastUpdate(System.currentTimeMillis());
                listener.onLoginResult(true, null);
                return;
            }

            if ((content.indexOf("home of") >= 0) && (content.indexOf(this.email) >= 0)) {
                AppSession.setLastUpdate(System.currentTimeMillis());
                listener.onLoginResult(true, null);
                return;
            }

            // reCAPTCHA markup means the post needs a captcha. The callback receives this same
            // page so it can call loginWithCaptcha on it.
            if (content.indexOf("www.google.com/recaptcha/api") >= 0) {
                listener.onCaptchaRequired(this);
                return;
            }

            if (content.indexOf("You must reset your account password") >= 0) {
                AppSession.setLastUpdate(0);
                listener.onLoginResult(false, "The server requests yout to reset your account password.");
                return;
            }

            AppSession.setLastUpdate(0);
            listener.onLoginResult(false, null);
        }
    }

    public final void startLogin(String email, String password, LoginCallback listener) {
        this.email = email;
        this.password = password;
        this.listener = listener;
        requestMode = HttpMethod.GET;
        url = "https://accounts.craigslist.org/";
        load(this);
    }

    /**
     * Skips the initial GET: the mode is already POST, so the completion goes straight to checking
     * the response.
     */
    public final void loginWithCaptcha(String email, String password, LoginCallback listener, String challengeValue) {
        this.email = email;
        this.password = password;
        this.listener = listener;
        requestMode = HttpMethod.POST;

        ArrayList params = new ArrayList();
        params.add(new KeyValue("step", "confirmation"));
        params.add(new KeyValue("originalURI", "/"));
        params.add(new KeyValue("rt", ""));
        params.add(new KeyValue("rp", ""));
        params.add(new KeyValue("recaptcha_challenge_field", challengeValue));
        params.add(new KeyValue("recaptcha_response_field", "manual_challenge"));
        params.add(new KeyValue("inputEmailHandle", email));
        params.add(new KeyValue("inputPassword", password));

        url = "https://accounts.craigslist.org/";
        setParamsWithEncoding(params, FormEncoding.URL_ENCODED);
        load(this);
    }
}
