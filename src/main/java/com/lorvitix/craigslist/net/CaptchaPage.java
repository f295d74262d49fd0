/*
 * Reads captcha details out of a loaded page's content with regex groups: the image URL, the
 * reCAPTCHA challenge value and a textarea's text. Each getter depends on a load having already
 * filled content.
 */
package com.lorvitix.craigslist.net;

import com.lorvitix.craigslist.text.RegexScanner;

public final class CaptchaPage extends PageFetcher {
    private static String textareaPattern = "<textarea[^>]*>([^>]*)</textarea>";

    private String imagePattern = null;
    private String challengePattern = null;

    public CaptchaPage(String url) {
        super(url);
        imagePattern = "src=\"([^\"]*)\"></center>";
        challengePattern = "id=\"recaptcha_challenge_field\" value=\"([^\"]*)\"";
    }

    public final String getCaptchaImageUrl() {
        if (content == null)
            return null;
        return RegexScanner.extractGroup(content, imagePattern);
    }

    public final String getChallengeValue() {
        // Unlike the other two getters, this one gives an empty string rather than null when
        // nothing has been loaded yet.
        if (content == null)
            return "";
        return RegexScanner.extractGroup(content, challengePattern);
    }

    public final String getTextareaContent() {
        if (content == null)
            return null;
        return RegexScanner.extractGroup(content, textareaPattern);
    }
}
