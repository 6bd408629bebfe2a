/*
 * Lazily created singleton over one private SharedPreferences file that holds the streaming token,
 * a pairing access token and a pairing server number. getInstance must run before any accessor,
 * because it is what opens the static preferences. Streaming-token writes and every removal use
 * apply, which returns before the disk write; both pairing setters use commit, which writes
 * synchronously.
 */
package jp.co.tb.kan4.context;

import android.content.Context;
import android.content.SharedPreferences;

import jp.ralrerio.app.SharedApplication;
import jp.ralrerio.util.ApplicationInfo;
import jp.ralrerio.util.Log;

/**
 * 
 * <h1>SharedStbPreference</h1>
 *
 * <h2>context</h2>
 *
 * <h3>概要</h3>
 * 永続データ(トークン、ペアリング情報)を保管します。<br>
 */
public class SharedStbPreference{

	private static SharedPreferences sharedPreferences;

	private static SharedStbPreference instance;

	/** 
	 * シングルトンを保証するため、#getInstance()を使う
	 */
	private SharedStbPreference(){
	}

	/***
	 * シングルトンを保証するため、本メソッドを使用する
	 * @return インスタンス
	 */
	public static SharedStbPreference getInstance(){
		if (instance == null){
			instance = new SharedStbPreference();
			// The file name is the package name plus ".SharedStbPreference".
			String prefName = ApplicationInfo.getApplicationPackageName() + "."
					+ SharedStbPreference.class.getSimpleName();
			sharedPreferences = SharedApplication.getInstance().getSharedPreferences(prefName, Context.MODE_PRIVATE);
		}
		return instance;
	}

	/***
	 * Streamingトークンを取得する。
	 * @return Streamingトークン(未保存の場合はnull)
	 */
	public String getStreamingToken(){
		return sharedPreferences.getString(STREAMING_TOKEN, null);

	}

	/***
	 * Streamingトークンを保存する。
	 * 空の場合は保存しない。
	 */
	public void setStreamingToken(String streamingToken){
		// Blank values such as "  " are skipped, so an existing token is kept rather than
		// overwritten; removeStreamingToken is the way to clear it.
		if (streamingToken == null || streamingToken.trim().equals("")){
			Log.d("empty streamingToken");
			return;
		}
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(STREAMING_TOKEN, streamingToken);
		editor.apply();
	}

	/***
	 * Streamingトークンを削除する。
	 */
	public void removeStreamingToken(){
		sharedPreferences.edit().remove(STREAMING_TOKEN).apply();
	}

	public void setPairingAccesstoken(String accessToken){
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Passing null removes the stored key, after which getPairingAccesstoken returns null.
		editor.putString(PAIRING_ACCESSTOKEN, accessToken);
		editor.commit();
	}

	public String getPairingAccesstoken(){
		return sharedPreferences.getString(PAIRING_ACCESSTOKEN, null);
	}

	public void removePairingAccesstoken(){
		sharedPreferences.edit().remove(PAIRING_ACCESSTOKEN).apply();
	}

	public void setPairingServer(int server){
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(PAIRING_SERVER, server);
		editor.commit();
	}

	public int getPairingServer(){
		// -1 means no server has been saved.
		return sharedPreferences.getInt(PAIRING_SERVER, -1);
	}

	/** Streamingトークンを保存しているキー */
	private final static String STREAMING_TOKEN = "streaming_token";

	/** Pairingアクセストークンを保存しているキー */
	private final static String PAIRING_ACCESSTOKEN = "pair_accesstoken";

	/** Pairingサーバを保存しているキー */
	private final static String PAIRING_SERVER = "pair_server";

}
