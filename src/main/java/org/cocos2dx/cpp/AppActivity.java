/*
 * Creates a VKShare tied to this activity when the activity is created and initializes it.
 * Activity results go to VKShare first, and only results it does not handle reach the superclass.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AppActivity extends Activity {
    VKShare mVKShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVKShare = new VKShare(this);
        mVKShare.initShare();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!mVKShare.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
