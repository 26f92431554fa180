/*
 * Checks the first-run tips: the pager has six pages. Each tap on the button moves one page
 * forward without starting anything, and on the last page the button reads "login" and starts
 * LoginActivity.
 */
package com.zalrafen.driviantasks;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zalrafen.driviantasks.activities.OnBoardingActivity;
import com.zalrafen.driviantasks.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstRunShowsTipsAndTheLastPageOpensLogin() {
        OnBoardingActivity activity = Robolectric.setupActivity(OnBoardingActivity.class);
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(6, pager.getAdapter().getCount());
        // Five taps move from page 0 to page 5. Before each tap, no activity has been started.
        for (int page = 0; page < 5; page++) {
            assertNull(shadowOf(activity).getNextStartedActivity());
            activity.findViewById(R.id.buttonLayout).performClick();
        }
        assertEquals(5, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.login),
                ((TextView) activity.findViewById(R.id.buttonText)).getText().toString());
        activity.findViewById(R.id.buttonLayout).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
