/*
 * Fetches a posting's reply page and scans the fetched content with regular expressions. After a
 * load, getVerificationUrl returns the first iframe src. setVerificationCode then sets URL-encoded
 * form parameters for the next load, and getEmail reads the first mailto address from whatever
 * page was last loaded. Both getters return null before any content exists.
 */
package com.lorvitix.craigslist.net;

import com.lorvitix.craigslist.state.KeyValue;
import com.lorvitix.craigslist.text.RegexScanner;
import java.util.ArrayList;

/**
 * Loads a posting's reply page. Its word verification frame is answered elsewhere; the code is
 * then posted back here, and the page that answers shows the seller's address.
 */
public final class ItemUrlTask extends PageFetcher {
    /**
     * Group 1 is the src value up to the next double quote. [^<]* keeps the match from running
     * past the end of the iframe tag.
     */
    private static String iframeSrcPattern = "<iframe[^<]*src=\"([^\"]*)\"";
    /**
     * Group 1 stops at a double quote or a question mark, so a trailing query such as ?subject=...
     * is left out.
     */
    private static String mailtoPattern = "mailto:([^\"?]*)";

    public ItemUrlTask(String url) {
        super(url);
    }

    /**
     * Null when the reply page has not loaded.
     */
    public final String getVerificationUrl() {
        if (content == null)
            return null;
        // Only the first iframe counts. A page with no iframe gives whatever extractGroup returns
        // for no match.
        return RegexScanner.extractGroup(content, iframeSrcPattern);
    }

    /**
     * Makes the next load post the code to the reply page, as LoginPage.loginWithCaptcha does.
     */
    public final void setVerificationCode(String code) {
        ArrayList params = new ArrayList();
        params.add(new KeyValue("recaptcha_challenge_field", code));
        params.add(new KeyValue("recaptcha_response_field", "manual_challenge"));
        // Replaces any parameters set before, so only the latest code is sent on the next load.
        setParamsWithEncoding(params, FormEncoding.URL_ENCODED);
    }

    /**
     * The first mailto address on the last page loaded; null when there is none.
     */
    public final String getEmail() {
        if (content == null)
            return null;
        return RegexScanner.extractGroup(content, mailtoPattern);
    }
}
