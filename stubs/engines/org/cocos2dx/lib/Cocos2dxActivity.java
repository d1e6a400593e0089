/*
 * Stand-in for Cocos's org.cocos2dx.lib.Cocos2dxActivity, the activity a Cocos game runs in: the
 * members the SDK reaches by reflection. Its "GL thread" is the caller's.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
    public static Cocos2dxActivity sContext;

    /**
     * Runs the task before returning, where Cocos queues it.
     */
    public void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
