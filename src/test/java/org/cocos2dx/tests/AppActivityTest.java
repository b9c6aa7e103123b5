/*
 * Checks that launching the app with a VK session already stored fetches the user's profile
 * without a new sign-in. The name and avatar end up in the JSON that VKShare.getUserInfo hands to
 * the game.
 */
package org.cocos2dx.tests;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.vk.sdk.VKAccessToken;

import org.cocos2dx.cpp.VKShare;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vk.VKServer;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void launchWithSavedSessionFetchesUserInfo() throws Exception {
        VKServer vk = new VKServer();
        vk.addUser(7, "Ivan", "Petrov", "https://vk.com/ivan.jpg");
        // The token is saved before the activity is built, so the activity starts with a session
        // already stored.
        VKAccessToken.tokenFromUrlString(vk.tokenData(7)).save();

        // Launches the manifest's launcher activity, as Android does.
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Resolving the activity class from the launch intent tests the manifest wiring as well as
        // the activity itself.
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup();

        VKShareTest.await(() -> !VKShare.getUserInfo().isEmpty());
        assertEquals("{\"name\":\"Ivan Petrov\", \"avatar\":\"https://vk.com/ivan.jpg\"}", VKShare.getUserInfo());
    }
}
