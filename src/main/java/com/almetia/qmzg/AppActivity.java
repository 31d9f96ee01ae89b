/*
 * Two lifecycle hooks: each result reaches the bridge after the engine activity's own handling,
 * and the bridge is ended before the engine activity's teardown.
 */
package com.almetia.qmzg;

import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity. It hands Play's purchase results and its own end to the billing bridge;
 * init, startPay and payend come from the game's native side.
 */
public class AppActivity extends Cocos2dxActivity {
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Every result is passed on, whatever its request code.
    GoogleIInAppBillingUtils.getInstance().onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy() {
    GoogleIInAppBillingUtils.getInstance().onDestory();
    super.onDestroy();
  }
}
