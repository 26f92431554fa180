package com.zalrafen.driviantasks;

import com.zalrafen.driviantasks.api.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestBase {

    @Test
    public void seededUserSignsIn() {
        signInDevice();
        assertEquals("van01", User.getCurrentUser().getLogin());
    }
}
