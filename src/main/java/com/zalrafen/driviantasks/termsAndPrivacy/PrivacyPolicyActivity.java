/*
 * Sets up the toolbar (title, white title text, back arrow) and the content text from the two
 * resource ids that getTitleRes and getTextRes return. Subclasses override those two methods to
 * show other text on the same layout, as TermsActivity does.
 */
package com.zalrafen.driviantasks.termsAndPrivacy;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalrafen.driviantasks.R;

/**
 * Shows the app's privacy policy from the string resource R.string.privacy_policy_text,
 * in a scrolling text under the toolbar.
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.contentText)
    TextView contentText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        // Binding must come after setContentView, because the bound views have to be in the layout
        // already.
        ButterKnife.bind(this);
        Context context = this;

        toolbar.setTitle(getTitleRes());
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // The back arrow behaves like the system Back key and leaves the screen.
        toolbar.setNavigationOnClickListener(v -> ((AppCompatActivity) context).onBackPressed());

        contentText.setText(getTextRes());
    }

    protected int getTitleRes() {
        return R.string.privacy_policy_title;
    }

    protected int getTextRes() {
        return R.string.privacy_policy_text;
    }
}
