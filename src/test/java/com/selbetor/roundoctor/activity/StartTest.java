/*
 * A fresh install is walked through its launch screens under Robolectric. The splash shows the app
 * name, and after two simulated seconds it starts the guide and finishes. The guide's start button
 * then opens login and clears the first-use flag kept in PreferUtils.
 */
package com.selbetor.roundoctor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.testsupport.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A clean install: splash, then the guide on first use, then login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstUseGoesThroughTheGuideToLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(Screens.texts(splash).contains(splash.getString(R.string.app_name)));

        // Two seconds of idle time let the splash screen's delayed hand-over run before the next
        // screen is read.
        Screens.idle(2000);
        Activity guide = Screens.follow(splash);
        assertEquals(GuideActivity.class, guide.getClass());
        assertTrue(splash.isFinishing());

        guide.findViewById(R.id.guide_start).performClick();
        assertEquals(LoginActivity.class, Screens.follow(guide).getClass());
        assertFalse(PreferUtils.getIntance().getIsFirstUse());
    }
}
