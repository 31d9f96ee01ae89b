// Stand-in for the Cocos2d-x engine's activity. The engine is not rebuilt: without it there is no
// GL thread, so runOnGLThread runs the task at once on the calling thread.
package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Unlike the engine's activity, creating this one loads no native library.
 */
public class Cocos2dxActivity extends Activity {
  public void runOnGLThread(Runnable runnable) {
    runnable.run();
  }
}
