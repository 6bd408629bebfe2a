/*
 * Decides which screen to open at startup and hands the result to an OnDispatcherListener as an
 * Intent. The startup Bundle is checked first: a game name or a screen id gives a
 * StreamingModeActivity intent at once. Otherwise a token in the bundle is saved to
 * SharedStbPreference and the stored token is read back. If one exists, the listener gets
 * onPreNetworkAccess and then, asynchronously, onDispatcherEnd with either a streaming intent
 * built from the session reply or null. With no token the path only logs, and the listener is not
 * called.
 */
package jp.co.tb.kan4.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import jp.co.tb.kan4.activity.StreamingModeActivity;
import jp.co.tb.kan4.context.SharedStbPreference;
import jp.co.tb.kan4.cts.R;
import jp.ralrerio.app.SharedApplication;
import jp.ralrerio.pairing.GCClientAPI;
import jp.ralrerio.pairing.HTAsyncTask;
import jp.ralrerio.pairing.Session;
import jp.ralrerio.pairing.SessionInfo;
import jp.ralrerio.util.DeviceInfo;
import jp.ralrerio.util.Log;
import jp.ralrerio.util.NetworkUtil;

/**
 * <h3>画面遷移先の決定</h3>
 *
 * インテントを受け取り、遷移先を決定する。
 * パラメータを元にサーバアクセスの必要有無も判断する。
 */
public class TransitionDispatcher{

	private final Handler handler = new Handler();
	private OnDispatcherListener listener;
	/** 初回起動時パラメータ */
	private Bundle startupParameters;
	private String streamingToken;

	/**
	 * コンストラクター。
	 * @param listener 遷移先決定後の処理
	 */
	public TransitionDispatcher(OnDispatcherListener listener){
		this.listener = listener;
	}

	/**
	 * コンストラクター。
	 * @param listener 遷移先決定後の処理
	 * @param startupParameters 起動時パラメータ
	 */
	public TransitionDispatcher(OnDispatcherListener listener, Bundle startupParameters){
		this.listener = listener;
		this.startupParameters = startupParameters;
	}

	/**
	 * 遷移先を決定する。
	 */
	public void execute(){
		executeDispatcher();
	}

	/**
	 * 遷移先を決定し、リスナーに通知する。
	 */
	private void executeDispatcher(){

		Log.d("executeDispatcher()");

		// An empty bundle counts as absent, so both startup-parameter checks below are skipped.
		boolean isStartupParameters = (startupParameters != null && startupParameters.size() > 0);

		final Context context = SharedApplication.getInstance().getApplicationContext();

		final Intent intent;

		/*
		 * gamenameとscreenidがあれば遷移する
		 */
		if (isStartupParameters){
			final String startGameName = startupParameters.getString(TransitionDispatcher.START_GAME_NAME);
			final String startScreenId = startupParameters.getString(TransitionDispatcher.START_SCREEN_ID);
			// Either key is enough. For example, with only startScreenId set, streaming still
			// starts and startGameName is put into the intent as null.
			if (hasParameter(startGameName) || hasParameter(startScreenId)){
				Log.d("route", "遷移先決定:ストリーミングモード画面(ptn130)");
				intent = new Intent(context, StreamingModeActivity.class);
				intent.putExtra(TransitionDispatcher.START_GAME_NAME, startGameName);
				intent.putExtra(TransitionDispatcher.START_SCREEN_ID, startScreenId);
				intent.putExtra("restart_game", true);

				// Returning here skips the token handling, so a token passed together with a game
				// name or screen id is not saved.
				listener.onDispatcherEnd(intent);
				return;
			}
		}


		/*
		 * 起動パラメータにtokenがあれば保存する
		 * 保存済みのtokenをメンバ変数に持つ
		 */
		if (isStartupParameters){
			final String tempstreamingToken = startupParameters.getString(TransitionDispatcher.TOKEN);
			if (hasParameter(tempstreamingToken)) {
				SharedStbPreference.getInstance().setStreamingToken(tempstreamingToken);
			}
		}
		// Read back from preferences rather than from the bundle, so a token saved on an earlier
		// launch still leads to the session request when this launch passes none.
		streamingToken = SharedStbPreference.getInstance().getStreamingToken();

		/*
		 * tokenがあればネットワークアクセス前の処理を呼ぶ
		 */
		if (streamingToken != null){
			listener.onPreNetworkAccess();
			requestSession(context);
			return;
		}

		/*
		 * 遷移先はログイン画面(ログ出力のみ)
		 */
		Log.d("route", "遷移先決定:ログイン画面(ptn110)");
	}

	/**
	 * tokenでセッションを要求し、応答の先頭のセッションでストリーミングモード画面に遷移する。
	 * 応答がない、またはセッションがない場合は遷移先なし(null)を通知する。
	 */
	private void requestSession(final Context context){
		Map<String, String> query = new HashMap<String, String>();
		// The token is sent as a GET query parameter on the session start URL taken from
		// resources.
		query.put(TransitionDispatcher.TOKEN, streamingToken);
		final String startUrl = NetworkUtil.getEncodedUrlWithGetQueryParameters(context.getString(R.string.session_start_url), query);

		new HTAsyncTask<Void, Void, SessionInfo>(new HTAsyncTask.AsyncTaskCallback(){
			@Override
			public void onTaskEnd(boolean result, int tag, Object data){
				SessionInfo sessionInfo = (SessionInfo)data;
				// No data, a false result flag or an empty session list each end with a null
				// intent.
				if (sessionInfo == null || !sessionInfo.isResult() || sessionInfo.getSessions().isEmpty()){
					listener.onDispatcherEnd(null);
					return;
				}
				// Only the first session is used; the intent carries its host, port and security
				// token, plus the current time and the system type.
				Session session = sessionInfo.getSessions().get(0);
				Log.d("route", "遷移先決定:ストリーミングモード画面");
				Intent intent = new Intent(context, StreamingModeActivity.class);
				intent.putExtra("hostname", session.getHost());
				intent.putExtra("port", session.getPort());
				intent.putExtra("securitytoken", session.getSecurityToken());
				intent.putExtra("starttime", System.currentTimeMillis());
				// userinfo is the hhId startup value, or null when the dispatcher was built
				// without parameters.
				intent.putExtra("userinfo", startupParameters == null ? null : startupParameters.getString(TransitionDispatcher.HOUSE_HOLD_ID));
				intent.putExtra("systemtype", DeviceInfo.getSystemType());
				listener.onDispatcherEnd(intent);
			}
		}, 0){
			@Override
			protected SessionInfo doInBackground(Void... params){
				GCClientAPI api = new GCClientAPI();
				// A rejected start URL ends the task with null, which the callback turns into
				// onDispatcherEnd(null).
				if (!api.setStartData(startUrl)) {
					return null;
				}
				api.start();
				try {
					// The API runs on its own thread; joining it keeps this background task
					// waiting until that thread ends. If the wait is interrupted, the stack trace
					// is logged and whatever mSessionInfo holds at that point is returned.
					api.join();
				} catch (InterruptedException e) {
					Log.stackTrace(e);
				}
				return api.mSessionInfo;
			}
		}.execute();
	}

	/**
	 * 渡された文字列が空でないか
	 * @param obj
	 * @return 真偽値
	 */
	private boolean hasParameter(final String obj){
		// Whitespace counts as a value: a single space passes here, though setStreamingToken later
		// refuses to store it.
		return obj != null && !obj.isEmpty();
	}

	/** 遷移先決定後の処理 */
	public interface OnDispatcherListener{
		/**
		 * 遷移先が決定後に発生
		 * @param intent 遷移先のインテント
		 */
		void onDispatcherEnd(Intent intent);

		/**
		 * ネットワークアクセス前に発生
		 */
		void onPreNetworkAccess();
	}

	/** 初回起動時パラメータのキー */
	public static final String START_GAME_NAME = "startGameName";
	public static final String START_SCREEN_ID = "startScreenId";
	public static final String TOKEN = "token";
	public static final String HOUSE_HOLD_ID = "hhId";

}
