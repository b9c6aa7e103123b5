/*
 * Bridges native game code to the VK Android SDK: it logs in, posts shares to the user's wall,
 * fetches the user's name and avatar, lists friends, sends invites and joins groups. The
 * constructor stores the instance in the static gVK, which the static entry points other than
 * isLoggedIn dereference, so an instance must be built before any of them is called. A share waits
 * in mMessage while a login runs, and onActivityResult posts it once the login succeeds. Results
 * go back asynchronously through the native onShareCallback and onEventCallback, the latter with
 * JSON strings keyed by "name".
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUser;
import com.vk.sdk.api.model.VKWallPostResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKShare {
    /**
     * Latest instance, set by the constructor and read by the static methods; building a second
     * instance replaces the first.
     */
    static VKShare gVK;
    Activity mActivity;
    /**
     * Pending share text in JSON form, set by share() and cleared by wallPost(); empty when no
     * share is waiting.
     */
    String mMessage;
    /**
     * Cached JSON with the user's name and avatar; empty until updateUserInfo completes and again
     * after logout.
     */
    public String mUserInfo;

    public VKShare(Activity activity) {
        mActivity = activity;
        gVK = this;
        mMessage = "";
        mUserInfo = "";
    }

    public void initShare() {
        // If a session is already stored, the user info is fetched at once, so getUserInfo has
        // data without a new login.
        VKSdk.initialize(mActivity.getApplicationContext());
        if (VKSdk.isLoggedIn()) {
            updateUserInfo();
        }
    }

    /**
     * The activity must forward its results here so the login started by login() completes. A new
     * token refreshes the user info and posts any share waiting in mMessage. A login error reports
     * a failed share whether or not one was waiting.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("VK", "ACTIV");
        return VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
                @Override
                public void onResult(VKAccessToken res) {
                    Log.i("VK", "RES");
                    updateUserInfo();
                    // An empty mMessage means the login was not started by share(), so nothing is
                    // posted.
                    if (!mMessage.isEmpty()) {
                        wallPost();
                    }
                }
                @Override
                public void onError(VKError error) {
                    onShareCallback(false);
                }
            });
    }

    /**
     * mMessage is expected to be JSON with "msg", "url" and "tittle", e.g.
     * {"msg":"Hi","url":"u","tittle":"T"} posts "T\nHi" with "u" attached. Keys are read in order,
     * so a missing "url" keeps the parsed msg but default url and title.
     */
    protected void wallPost() {
        String msg = "Error message";
        String url = "http://facebook.com";
        String title = "Error";

        // If mMessage is not valid JSON, the constructor throws and all three defaults stay, so
        // the post text is "Error\nError message".
        try {
            JSONObject dataJsonObj = new JSONObject(mMessage);
            msg = dataJsonObj.getString("msg");
            url = dataJsonObj.getString("url");
            title = dataJsonObj.getString("tittle");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String message = title + "\n" + msg;
        // Cleared before the request is sent, so a later login result does not post the same share
        // again.
        mMessage = "";

        // The url goes out as the post's attachment, and title plus msg as its text. The listener
        // reports success or failure to native code.
        VKRequest post = VKApi.wall().post(VKParameters.from("attachments", url, "message", message));
        post.setModelClass(VKWallPostResult.class);
        post.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    onShareCallback(true);
                }

                @Override
                public void onError(VKError error) {
                    onShareCallback(false);
                }
            });
    }

    /**
     * Fetches the logged-in user asynchronously and, on success, rebuilds mUserInfo as
     * {"name":"First Last", "avatar":"<photo_100 url>"}. Until the response arrives, getUserInfo
     * returns the previous value.
     */
    public void updateUserInfo() {
        Log.i("VK", "UUI");
        VKRequest userinfo = VKApi.users().get(VKParameters.from("fields", "photo_100"));
        Log.i("VK", "UUI2");
        userinfo.executeWithListener(new VKRequest.VKRequestListener() {
                // Errors leave mUserInfo unchanged.
                public void onError(VKError error) {

                }

                public void onComplete(VKResponse response) {
                    Log.i("VK", response.json.toString());

                    try {
                        // Only the first element of the response array is read.
                        JSONObject resp = response.json.getJSONArray("response").getJSONObject(0);
                        mUserInfo = "{";
                        mUserInfo += "\"name\":\"";
                        mUserInfo += resp.getString("first_name");
                        mUserInfo += " ";
                        mUserInfo += resp.getString("last_name");
                        mUserInfo += "\"";
                        mUserInfo += ", \"avatar\":\"";
                        mUserInfo += resp.getString("photo_100");
                        mUserInfo += "\"";
                        mUserInfo += "}";
                    } catch (Exception e) {
                        Log.i("VK", "parse user info error");
                    }
                }
            });
    }
    /**
     * Implemented in native code; receives JSON event strings whose "name" matches the command
     * sent through sendEvent.
     */
    public native void onEventCallback(String event);

    /**
     * Requests up to 100 invitable friends with avatars and sends native code one event, e.g.
     * {"name":"get_friends", "users":[{"id":"7","avatar":"...","name":"Ann Lee"}]}. Errors and
     * parse failures are only logged, and no event is sent then.
     */
    public void getFriends() {

        VKRequest request = new VKRequest("apps.getFriendsList", VKParameters.from(
                                              "extended", 1, "count",
                                              100, "type", "invite", "fields", "photo_100"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
                public void onError(VKError error) {
                    Log.i("VK", "ERROR " + error.errorMessage);
                }

                public void onComplete(VKResponse response) {
                    Context c = mActivity.getApplicationContext();

                    if (c != null) {
                        try {
                            Log.i("VK", response.responseString);

                            String resp = "{\"name\":\"get_friends\", \"users\":[";

                            JSONArray jsonArray = response.json.getJSONObject("response").getJSONArray("items");
                            int numberOfItems = jsonArray.length();

                            for (int i = 0; i < numberOfItems; i++) {
                                VKApiUser vkApiUser = new VKApiUser(jsonArray.getJSONObject(i));
                                // The numeric id is written as a JSON string. Avatar and name go
                                // through JSONObject.quote, so quotes in them are escaped.
                                resp += "{\"id\":\"" + vkApiUser.id + "\",";
                                resp += "\"avatar\":" + JSONObject.quote(vkApiUser.photo_100) + ",";
                                resp += "\"name\":" + JSONObject.quote(vkApiUser.first_name + " " + vkApiUser.last_name) + "},";
                            }

                            // drop the trailing comma after the last user
                            if (resp.charAt(resp.length() - 1) == ',') {
                                resp = resp.substring(0, resp.length() - 1);
                            }

                            // With no items the last character is '[', so nothing is dropped and
                            // the result ends "users":[]}.
                            resp += "]}";

                            onEventCallback(resp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
    }

    /**
     * Sends an invite request to one user. Success gives native code a fixed invite event whose id
     * is "0", not the given id; on error nothing is sent.
     */
    public void inviteFriend(String id) {
        Log.i("VK", "invite " + id);
        VKRequest request = new VKRequest("apps.sendRequest", VKParameters.from("user_id", id, "type", "invite"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            public void onError(VKError error) {
                Log.i("VK", "ERROR " + error.toString() + " " + error.errorCode);
            }

            public void onComplete(VKResponse response) {
                onEventCallback("{\"name\":\"invite\", \"id\":\"0\",\"status\":\"ok\"}");
            }
        });
    }

    public void joinGroup(String id) {
        Log.i("VK", "join " + id);
        VKRequest request = new VKRequest("groups.join", VKParameters.from("group_id", id));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            public void onError(VKError error) {
                Log.i("VK", "ERROR " + error.toString() + " " + error.errorCode);
            }

            public void onComplete(VKResponse response) {
                onEventCallback("{\"name\":\"join\", \"id\":\"todo\",\"status\":\"ok\"}");
            }
        });
    }

    /**
     * Dialog labels from the latest inviteFriends response. They are written on the network
     * callback and read on the UI thread, and each call replaces them.
     */
    CharSequence[] vkApiUsersNames;
    /**
     * Lists up to 100 invitable friends in an Android dialog. Tapping a name sends that user an
     * app request of type "request", and its result is ignored.
     */
    public void inviteFriends() {
        VKRequest request = new VKRequest("apps.getFriendsList", VKParameters.from(
                                              "extended", 1, "count",
                                              100, "type", "invite"
                                          ));
        request.executeWithListener(new VKRequest.VKRequestListener() {
                public void onComplete(VKResponse response) {
                    Context c = mActivity.getApplicationContext();

                    if (c != null) {
                        try {
                            Log.i("VK", response.responseString);
                            // The dialog needs the activity itself as its context; the application
                            // context above is only checked for null.
                            final Context context = mActivity;
                            JSONArray jsonArray = response.json.getJSONObject("response").getJSONArray("items");
                            int numberOfItems = jsonArray.length();
                            // vkApiUsers holds the users in the same order as the names, so the
                            // dialog's index which picks the matching user.
                            final VKApiUser vkApiUsers[] = new VKApiUser[numberOfItems];
                            vkApiUsersNames = new CharSequence[numberOfItems];

                            for (int i = 0; i < numberOfItems; i++) {
                                VKApiUser vkApiUser = new VKApiUser(jsonArray.getJSONObject(i));
                                vkApiUsers[i] = vkApiUser;
                                vkApiUsersNames[i] = vkApiUser.first_name + " " + vkApiUser.last_name;
                            }

                            Log.i("VK", "OK");

                            // The dialog is built and shown on the UI thread, in the activity's window.
                            mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog alertDialog = new AlertDialog.Builder(context)
                                            .setTitle("Invite")
                                            .setItems(vkApiUsersNames, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    VKRequest request = new VKRequest("apps.sendRequest", VKParameters.from("user_id", vkApiUsers[which].id, "type", "request"));
                                                    request.executeWithListener(new VKRequest.VKRequestListener() {
                                                        public void onComplete(VKResponse response) {
                                                        }
                                                    });
                                                }
                                            })
                                            .create();
                                        alertDialog.show();
                                    }
                                });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
    }

    /**
     * Entry point for native code that dispatches a JSON command by its "name"; e.g.
     * {"name":"invite","id":"42"} calls inviteFriend("42"). Unknown names are ignored. Bad JSON or
     * a missing id is logged and nothing runs.
     */
    public static void sendEvent(String event) {
        try {

            JSONObject dataJsonObj = new JSONObject(event);
            String name = dataJsonObj.getString("name");

            if (name.equals("get_friends")) {
                gVK.getFriends();
            } else if (name.equals("invite")) {
                String id = dataJsonObj.getString("id");
                gVK.inviteFriend(id);
            } else if (name.equals("join")) {
                String id = dataJsonObj.getString("id");
                gVK.joinGroup(id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Permissions requested from VK at login.
     */
    private static final String[] sMyScope = new String[] {
        "offline", "friends", "wall", "messages", "groups",
    };

    /**
     * Starts the VK login UI; its result arrives through onActivityResult.
     */
    public static void login() {
        VKSdk.login(gVK.mActivity, sMyScope);
    }

    public static void logout() {
        VKSdk.logout();
        // Clears the cached user so getUserInfo returns an empty string.
        gVK.mUserInfo = "";
    }

    public static boolean isLoggedIn() {
        return VKSdk.isLoggedIn();
    }

    public static String getUserInfo() {
        return gVK.mUserInfo;
    }

    /**
     * The message is stored before the branch, so after a login onActivityResult can post it once
     * the token arrives.
     */
    public void share(String message) {
        mMessage = message;

        if (!VKSdk.isLoggedIn()) {
            login();
        } else {
            wallPost();
        }
    }

    public static void shareMessage(String message) {
        gVK.share(message);
    }

    /**
     * Implemented in native code; receives true after a successful wall post and false after a
     * post or login error.
     */
    public native void onShareCallback(boolean success);
}
