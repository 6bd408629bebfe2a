/*
 * Base activity that sends the back key to an overridable hook and keeps one spinner progress
 * dialog in step with the lifecycle. isForeground is true from onCreate or onResume until onPause.
 * While it is false, showProgressDialog does nothing, and a dismissal requested then is repeated
 * by onResume through isDismissRequested. onDestroy dismisses any dialog still held so it does not
 * outlive the activity.
 */
package jp.co.tb.kan4.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import jp.co.tb.kan4.cts.R;
import jp.ralrerio.app.PlaneProgressDialog;

/**
 * Fragmentと通常のプログレスダイアログに対応したActivity基底クラス
 */
public class MyFragmentActivity extends FragmentActivity{

	private PlaneProgressDialog planeProgressDialog = null;
	private ProgressDialog progressDialog = null;
	private boolean isForeground = true;
	private boolean isDismissRequested = false;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		isForeground = true;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume(){
		isForeground = true;
		if (isDismissRequested){
			dismissProgressDialog();
			isDismissRequested = false;
		}
		super.onResume();
	}

	@Override
	protected void onPause(){
		// While paused, progress dialogs are neither shown nor dismissed; onResume repeats a
		// dismissal that was asked for meanwhile.
		isForeground = false;
		super.onPause();
	}

	@Override
	protected void onDestroy(){
		if (progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}

	/**
	 * キー操作イベント
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		// バックキーイベントをラップ
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			// Only the ACTION_DOWN of BACK is caught and reported as handled, so the hook runs
			// once per press; every other event, including the matching key-up, goes to the
			// default dispatch.
			onPressBackKey();
			return true;
		}
		else{
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * アンドロイドデバイスのバックキーが押された場合に発生する。(キーイベントの拡張)
	 */
	protected void onPressBackKey(){
		//何もしない
	}

	/**
	 * プログレスダイアログの表示
	 */
	protected void showProgressDialog(){
		// 二重に表示しない
		if (isForeground && progressDialog == null){
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.progress_dialog_message));
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Not cancelable, so the spinner stays until dismissProgressDialog or onDestroy
			// removes it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * プログレスダイアログの非表示
	 */
	protected void dismissProgressDialog(){
		if (isForeground){
			if (progressDialog != null){
				progressDialog.dismiss();
				progressDialog = null;
			}
		}

		// Set whether or not the dialog was dismissed just now, so the next onResume calls
		// dismissProgressDialog again; with progressDialog already null that repeat does nothing.
		isDismissRequested = true;
	}
}
