package com.zalrafen.driviantasks.termsAndPrivacy;

import com.zalrafen.driviantasks.R;

/**
 * Shows the app's terms of use from the string resource R.string.terms_text, on the same screen
 * as the privacy policy.
 */
public class TermsActivity extends PrivacyPolicyActivity {

    @Override
    protected int getTitleRes() {
        return R.string.terms_title;
    }

    @Override
    protected int getTextRes() {
        return R.string.terms_text;
    }
}
