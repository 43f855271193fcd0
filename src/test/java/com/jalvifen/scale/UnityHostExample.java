/*
 * Plays one in-app message from start to finish, driven by system properties. It registers a
 * Robolectric activity as Unity's, starts the message through the same static entry Unity calls,
 * and then launches the intent that the call recorded. With -Daction it drives presentation and
 * one action directly. Otherwise it lets three seconds of main-looper time pass. It then prints
 * whether the message activity is finishing.
 */
package com.jalvifen.scale;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.jalvifen.scale.inappmessages.InAppMessageFullScreenActivity;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the Unity host's part on Robolectric and prints the Android log, where the
 * messages that Unity gets show under the tag "Unity". Run by the README's command, not by the
 * plain test run. Robolectric's WebView runs no script, so -Daction=id,type,auto,payload stands in
 * for the page calling onPresented() and then onAction(...).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        String filePath = System.getProperty("filePath");
        if (filePath == null) {
            throw new IllegalArgumentException("Give the message file: -DfilePath=...");
        }
        // Copies every log line, the Unity-tagged ones included, to standard output so the run's
        // results can be read.
        ShadowLog.stream = System.out;

        Activity unityActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unityActivity;
        ScaleSDK.getInstance();
        InAppMessageFullScreenActivity.startInAppMessageFullScreenActivity(
                UnityPlayer.currentActivity,
                System.getProperty("campaignId", "campaign-1"),
                System.getProperty("instanceId", "instance-1"),
                filePath,
                Integer.getInteger("callbackId", 1));
        // getNextStartedActivity removes and returns the intent the start call recorded; building
        // from it takes the message activity through create, start and resume.
        InAppMessageFullScreenActivity message = Robolectric.buildActivity(
                InAppMessageFullScreenActivity.class,
                shadowOf(unityActivity).getNextStartedActivity()).setup().get();

        String action = System.getProperty("action");
        if (action != null) {
            // A limit of 4 keeps every comma after the third inside the payload; fewer than four
            // parts throws ArrayIndexOutOfBoundsException. For example,
            // buy,button,true,{"a":1,"b":2} gives the payload {"a":1,"b":2}.
            String[] parts = action.split(",", 4);
            message.onPresented();
            message.onAction(parts[0], parts[1], parts[2], parts[3]);
        } else {
            // Three seconds reaches the presentation timeout that the tests see fire at 3000 ms,
            // so a page that never reports is shown as failed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        System.out.println("Message closed: " + message.isFinishing());
    }
}
