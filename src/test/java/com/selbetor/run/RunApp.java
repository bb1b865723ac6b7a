package com.selbetor.run;

import android.app.Activity;

import com.selbetor.roundoctor.activity.SplashActivity;
import com.selbetor.testsupport.Screens;
import com.selbetor.testsupport.ServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, at its launcher against a running stand-in server and prints
 * the screen that it reaches (README: "Start the stand-in server and the app"). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void start() {
        String url = System.getProperty("app.server", "http://127.0.0.1:8089/roundoctor");
        ServerTest.pointAppAt(url);

        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Screens.idle(2500);
        for (Activity next = Screens.follow(screen); next != null; next = Screens.follow(screen)) {
            screen = next;
            Screens.idle(1000);
        }
        System.out.println("Screen reached: " + screen.getClass().getSimpleName() + " " + Screens.texts(screen));
    }
}
