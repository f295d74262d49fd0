/*
 * Receives the outcome of a LoginPage sign-in, or a captcha request.
 */
package com.lorvitix.craigslist.net;

public interface LoginCallback {
    void onLoginResult(final boolean success, final String errorMessage);

    void onCaptchaRequired(final LoginPage loginPage);
}
