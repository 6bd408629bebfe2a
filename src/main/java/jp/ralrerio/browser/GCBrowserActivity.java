/*
 * Registers a receiver for STOP_WEB_SESSION_BROADCAST_NAME in onCreate and unregisters it in
 * onDestroy, so a broadcast with that action finishes the activity while it exists.
 */
package jp.ralrerio.browser;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * 設定画面とWebViewから戻る画面。ストリーミング終了の通知で閉じる。
 */
public class GCBrowserActivity extends Activity {

	public static final String STOP_WEB_SESSION_BROADCAST_NAME = "jp.ralrerio.browser.stopWebSession";

	private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(stopReceiver, new IntentFilter(STOP_WEB_SESSION_BROADCAST_NAME));
	}

	@Override
	protected void onDestroy() {
		// Must pair with the register call in onCreate; otherwise Android reports a leaked
		// receiver when the activity is destroyed.
		unregisterReceiver(stopReceiver);
		super.onDestroy();
	}
}
