/*
 * Passes the launch extras to TransitionDispatcher, which calls onPreNetworkAccess before going to
 * the network and onDispatcherEnd with the next screen's intent. On a non-null intent this screen
 * starts that screen and closes itself.
 */
package jp.co.tb.kan4.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import jp.co.tb.kan4.app.MyFragmentActivity;
import jp.co.tb.kan4.app.TransitionDispatcher;
import jp.co.tb.kan4.context.ErrorCodeManager;
import jp.co.tb.kan4.cts.R;

/**
 * 起動画面
 * 起動パラメータから遷移先を決め、その画面を開く。
 */
public class StartupActivity extends MyFragmentActivity implements TransitionDispatcher.OnDispatcherListener{

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		new TransitionDispatcher(this, getIntent().getExtras()).execute();
	}

	@Override
	public void onPreNetworkAccess(){
		showProgressDialog();
	}

	@Override
	public void onDispatcherEnd(Intent intent){
		dismissProgressDialog();
		// 遷移先がない場合はエラーを表示してこの画面に留まる
		if (intent == null){
			new AlertDialog.Builder(this, R.style.GlusterDialogStyle)
					.setTitle(ErrorCodeManager.getCommonErrorTitle())
					.setMessage(ErrorCodeManager.getCommonErrorMessage())
					.setIcon(R.drawable.ic_launcher)
					.setPositiveButton(R.string.general_ok, null)
					.show();
			return;
		}
		startActivity(intent);
		// Finishing removes the startup screen from the back stack, so pressing back on the next
		// screen does not return here.
		finish();
	}
}
