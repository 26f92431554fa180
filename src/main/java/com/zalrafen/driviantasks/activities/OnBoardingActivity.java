/*
 * Decides at launch whether to show a six-page intro or skip straight to the login or main screen,
 * based on a "firstTime" flag in the "firstTimeLaunched" preferences. On a first launch the inner
 * adapter fills the pager with tip fragments. A page-change listener restyles the bottom button.
 * Each button tap moves one page forward until the last page, where the flag is stored as false
 * and login opens in a fresh task. On later launches no adapter is attached, and whether a current
 * user exists decides between login and the main screen.
 */
package com.zalrafen.driviantasks.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.fragments.OnBoardingTipFragment;
import com.zalrafen.driviantasks.login.LoginActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class OnBoardingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Called before the layout is set and before User.getCurrentUser() is consulted further
        // down.
        Utils.initDB(this);

        setContentView(R.layout.activity_on_boarding);

        SharedPreferences prefs = getSharedPreferences("firstTimeLaunched", Context.MODE_PRIVATE);
        // Defaults to true when the key was never written, so a fresh install sees the intro
        // pages.
        Boolean firstTime = prefs.getBoolean("firstTime", true);
        RelativeLayout buttonLayout = findViewById(R.id.buttonLayout);
        final ViewPager pager = findViewById(R.id.pager);

        // Attached in both branches; on later launches the pager has no adapter, but this activity
        // is replaced at once by the redirect below.
        buttonLayout.setOnClickListener(view -> {
            // 5 is the last page index, matching getCount() returning 6; changing the page count
            // means changing this check and the one in onPageSelected.
            if (pager.getCurrentItem() == 5) {
                SharedPreferences firstLaunchPrefs = getSharedPreferences("firstTimeLaunched", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = firstLaunchPrefs.edit();
                // clear() wipes every key in this preferences file before the flag is written, so
                // afterwards the file holds only "firstTime".
                editor.clear();
                editor.putBoolean("firstTime", false);
                editor.apply();

                final Intent intentLogin = new Intent(this, LoginActivity.class);
                // NEW_TASK with CLEAR_TASK removes this activity and everything under it, so Back
                // from login cannot return to the intro.
                intentLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intentLogin);

            } else {
                // On pages 0 to 4 a tap advances one page; onPageSelected then restyles the button
                // for the new page.
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });

        if(!firstTime){
            // Returning launch: with no current user go to login, otherwise go to the main screen.
            // Both use the same task-clearing flags.
            if(User.getCurrentUser() == null){
                final Intent intentLogin = new Intent(this, LoginActivity.class);
                intentLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intentLogin);
            }else{
                Intent launchNextActivity = new Intent(this, MainActivity.class);
                launchNextActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(launchNextActivity);
            }
        }
        else{
            // Registered only on a first launch, before the adapter is set. The page 0 button look
            // therefore comes from the layout until a page change fires.
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    RelativeLayout buttonLayout = findViewById(R.id.buttonLayout);

                    ImageView buttonImage = findViewById(R.id.buttonImage);
                    TextView buttonText = findViewById(R.id.buttonText);

                    // Last page: red button showing the login text with the image hidden. Any
                    // other page restores the white button with the image and empty text, so
                    // swiping back from 5 to 4 undoes the change.
                    if (position == 5) {
                        buttonLayout.setBackground(ContextCompat.getDrawable(OnBoardingActivity.this, R.drawable.rounded_red_button));
                        buttonText.setText(R.string.login);
                        buttonImage.setVisibility(View.GONE);
                    }else{
                        buttonLayout.setBackground(ContextCompat.getDrawable(OnBoardingActivity.this, R.drawable.background_white_button));
                        buttonText.setText("");
                        buttonImage.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            setupViewPager(pager);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the ViewPump library can intercept view inflation for this
        // activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
    }

    /**
     * Serves a fixed list of six pages. A FragmentStatePagerAdapter drops off-screen fragments and
     * keeps their saved state, so getItem can be called again for a position that scrolls back
     * into range.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            final Fragment page;

            // Pages 0 and 5 pass 0 as the last argument, where pages 1 to 4 pass an icon drawable.
            switch (position) {
                case 0:
                    page = OnBoardingTipFragment.newInstance(getResources().getString(R.string.onboarding_intro_fragment_title),
                            getResources().getString(R.string.onboarding_intro_fragment_description),
                            R.drawable.logo_vertical_red_background, 0);
                    break;
                case 1:
                    page = OnBoardingTipFragment.newInstance(getResources().getString(R.string.onboarding_dashboard_fragment_title),
                            getResources().getString(R.string.onboarding_dashboard_fragment_description),
                            R.drawable.onboarding_dashboard_image, R.drawable.onboarding_dashboard_icon);
                    break;
                case 2:
                    page = OnBoardingTipFragment.newInstance(getResources().getString(R.string.onboarding_tasks_fragment_title),
                            getResources().getString(R.string.onboarding_tasks_fragment_description),
                            R.drawable.onboarding_tasks_image, R.drawable.onboarding_tasks_icon);
                    break;
                case 3:
                    page = OnBoardingTipFragment.newInstance(getResources().getString(R.string.onboarding_expenses_fragment_title),
                            getResources().getString(R.string.onboarding_expenses_fragment_description),
                            R.drawable.onboarding_expenses_image, R.drawable.onboarding_expenses_icon);
                    break;
                case 4:
                    page = OnBoardingTipFragment.newInstance(getResources().getString(R.string.onboarding_driving_fragment_title),
                            getResources().getString(R.string.onboarding_driving_fragment_description),
                            R.drawable.onboarding_driving_image, R.drawable.onboarding_driving_icon);
                    break;
                case 5:
                    page = OnBoardingTipFragment.newInstance(getResources().getString(R.string.onboarding_start_fragment_title),
                            getResources().getString(R.string.onboarding_start_fragment_description),
                            R.drawable.onboarding_start_image, 0);
                    break;
                default:
                    // Unreached while getCount() is 6, because the pager asks only for positions 0
                    // to count-1.
                    page = null;
                    break;
            }

            return page;
        }

        @Override
        public int getCount() {
            return 6;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every page has an empty title.
            return "";
        }
    }
}
