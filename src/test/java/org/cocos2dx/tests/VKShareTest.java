/*
 * Exercises VKShare's static entry points against VKServer, with the native callbacks replaced by
 * the NativeGame shadow, which records what the C++ game would receive. Each test starts from a
 * logged-out SDK, a fresh server with three users and a newly set-up AppActivity. login and signIn
 * answer the SDK's sign-in activity. SDK replies arrive asynchronously, so await keeps idling the
 * main looper until a condition holds.
 */
package org.cocos2dx.tests;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import com.vk.sdk.VKSdk;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.VKShare;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import vk.VKServer;

/**
 * instrumentedPackages makes Robolectric instrument the app's own VKShare class, which it would
 * otherwise leave alone, so that NativeGame can stand in for its native methods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.cocos2dx.cpp", shadows = VKShareTest.NativeGame.class)
public class VKShareTest {
    /** The C++ game's side of VKShare's native callbacks. */
    @Implements(VKShare.class)
    public static class NativeGame {
        /**
         * The lists are static so that the test can read the shadow's records; start clears them
         * before every test.
         */
        static final List<String> events = new ArrayList<>();
        static final List<Boolean> shares = new ArrayList<>();

        @Implementation
        protected void onEventCallback(String event) {
            events.add(event);
        }

        @Implementation
        protected void onShareCallback(boolean success) {
            shares.add(success);
        }
    }

    private VKServer vk;
    private AppActivity activity;

    /** Runs the main looper until done holds, as the SDK's callbacks arrive. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // It gives up after 500 rounds of about 10 ms, roughly five seconds, and then fails on the
        // assertion below.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void start() throws Exception {
        NativeGame.events.clear();
        NativeGame.shares.clear();
        vk = new VKServer();
        vk.addUser(1, "Ivan", "Petrov", "ivan.jpg");
        vk.addUser(2, "Anna", "Ivanova", "anna.jpg");
        vk.addUser(3, "Oleg", "Sidorov", "oleg.jpg");
        VKSdk.logout(); // VKSdk's session outlives a test
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /**
     * Starts the SDK's sign-in and answers it as the given user; VKServer refuses an id it does
     * not know.
     */
    private void login(int userId) {
        VKShare.login();
        vk.signIn(activity, userId);
    }

    @Test
    public void loginFillsUserInfoAndLogoutEndsIt() throws Exception {
        VKShare.login();
        // the sign-in asks for no right to call the API over plain HTTP
        assertFalse(shadowOf(activity).peekNextStartedActivityForResult().intent
                .getStringArrayListExtra("arg2").contains("nohttps"));
        vk.signIn(activity, 1);
        assertTrue(VKShare.isLoggedIn());
        await(() -> !VKShare.getUserInfo().isEmpty());
        assertEquals("{\"name\":\"Ivan Petrov\", \"avatar\":\"ivan.jpg\"}", VKShare.getUserInfo());

        VKShare.logout();
        assertFalse(VKShare.isLoggedIn());
        assertEquals("", VKShare.getUserInfo());

        login(9); // refused
        // A refused sign-in reaches the game as a single failed share.
        assertEquals(List.of(false), NativeGame.shares);
        assertFalse(VKShare.isLoggedIn());
    }

    /**
     * The share input JSON; the assertions below show the post text built from the "tittle" value,
     * a newline and "msg", with "url" as the attachment.
     */
    private static final String MESSAGE = "{\"msg\":\"Hi\",\"url\":\"http://game.example\",\"tittle\":\"T\"}";

    @Test
    public void shareMessagePostsToWallOrFails() throws Exception {
        login(1);
        VKShare.shareMessage(MESSAGE);
        // Each shareMessage reports exactly once through onShareCallback, so the length of shares
        // marks when each post has finished.
        await(() -> NativeGame.shares.size() == 1);
        assertEquals("T\nHi", vk.wall.get(0).getString("message"));
        assertEquals("http://game.example", vk.wall.get(0).getString("attachments"));

        vk.tokens.clear(); // the stand-in refuses the next post
        VKShare.shareMessage(MESSAGE);
        await(() -> NativeGame.shares.size() == 2);
        assertEquals(List.of(true, false), NativeGame.shares);
        // The wall still holds one post, so the refused share wrote nothing.
        assertEquals(1, vk.wall.size());
    }

    @Test
    public void shareMessageLoggedOutSignsInThenPosts() throws Exception {
        // Called while logged out, shareMessage first starts a sign-in; answering it as user 2
        // lets the post go out under that user's id.
        VKShare.shareMessage(MESSAGE);
        vk.signIn(activity, 2);
        await(() -> !NativeGame.shares.isEmpty());
        assertEquals(List.of(true), NativeGame.shares);
        assertEquals(2, vk.wall.get(0).getInt("owner_id"));
        assertEquals("T\nHi", vk.wall.get(0).getString("message"));
    }

    @Test
    public void getFriendsSendsFriendsOrNone() throws Exception {
        login(1);
        VKShare.sendEvent("{\"name\":\"get_friends\"}");
        // The first get_friends runs before any friendship exists, which gives the empty users
        // array expected below.
        await(() -> NativeGame.events.size() == 1);
        vk.befriend(1, 2);
        vk.befriend(1, 3);
        VKShare.sendEvent("{\"name\":\"get_friends\"}");
        await(() -> NativeGame.events.size() == 2);
        assertEquals(List.of("{\"name\":\"get_friends\", \"users\":[]}",
                "{\"name\":\"get_friends\", \"users\":[{\"id\":\"2\",\"avatar\":\"anna.jpg\",\"name\":\"Anna Ivanova\"},"
                        + "{\"id\":\"3\",\"avatar\":\"oleg.jpg\",\"name\":\"Oleg Sidorov\"}]}"),
                NativeGame.events);
    }

    @Test
    public void inviteSendsAppRequest() throws Exception {
        login(1);
        VKShare.sendEvent("{\"name\":\"invite\",\"id\":\"2\"}");
        await(() -> !NativeGame.events.isEmpty());
        assertEquals("{\"name\":\"invite\", \"id\":\"0\",\"status\":\"ok\"}", NativeGame.events.get(0));
        // The stored request shows that the invite went from the signed-in user 1 to user 2, with
        // type invite.
        assertEquals("{\"from\":1,\"user_id\":2,\"type\":\"invite\"}", vk.requests.get(0).toString());
    }

    @Test
    public void joinJoinsGroup() throws Exception {
        // Group 5 has to exist on the server, or groups.join is answered with an error.
        vk.groups.put(5, new HashSet<>());
        login(1);
        VKShare.sendEvent("{\"name\":\"join\",\"id\":\"5\"}");
        await(() -> !NativeGame.events.isEmpty());
        assertEquals("{\"name\":\"join\", \"id\":\"todo\",\"status\":\"ok\"}", NativeGame.events.get(0));
        assertEquals(Set.of(1), vk.groups.get(5));
    }

    @Test
    public void inviteFriendsSendsRequestToChosenFriend() throws Exception {
        vk.befriend(1, 2);
        vk.befriend(1, 3);
        login(1);
        Field instance = VKShare.class.getDeclaredField("gVK"); // the instance native code calls
        instance.setAccessible(true);
        ((VKShare) instance.get(null)).inviteFriends();
        // The dialog appears only after the friend list has been fetched, so the test waits for
        // it.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // a device shows the dialog only in a window that has a token
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().getWindow().getAttributes().token);
        // Item 1 is the second friend listed, which the stored request shows to be user 3.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        await(() -> !vk.requests.isEmpty());
        assertEquals("{\"from\":1,\"user_id\":3,\"type\":\"request\"}", vk.requests.get(0).toString());
    }

    @Test
    public void sendEventWithBadInputSendsNothing() throws Exception {
        login(1);
        await(() -> vk.calls.size() == 2); // the login's users.get and stats.trackVisitor
        // Clearing the calls made at login leaves only calls caused by the events below.
        vk.calls.clear();
        // Unparseable JSON, a missing name, a missing id and an unknown name must each reach no
        // API method.
        VKShare.sendEvent("not json");
        VKShare.sendEvent("{\"id\":\"5\"}");
        VKShare.sendEvent("{\"name\":\"invite\"}");
        VKShare.sendEvent("{\"name\":\"join\"}");
        VKShare.sendEvent("{\"name\":\"dance\",\"id\":\"5\"}");
        VKShare.sendEvent("{\"name\":\"join\",\"id\":\"5\"}"); // reaches the stand-in, which refuses it
        // The bad events were sent before the valid join, so any call they made would appear in
        // the list ahead of groups.join.
        await(() -> vk.calls.contains("groups.join"));
        assertEquals(List.of("groups.join"), vk.calls);
        // The refused join also produces no event for the game.
        assertTrue(NativeGame.events.isEmpty());
    }
}
