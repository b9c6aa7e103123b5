/*
 * Declares an activity that adds no behaviour to Android's Activity.
 */
package org.cocos2dx.cpp.notification;

import android.app.Activity;

public class NotificationActivity extends Activity {
}
