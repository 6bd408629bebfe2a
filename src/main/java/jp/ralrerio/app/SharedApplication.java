/*
 * onCreate stores the running Application in a static field. The static helpers use it to reach a
 * private SharedPreferences file named after the package name plus this class's simple name. Both
 * savers write with apply, which updates memory at once and writes the file in the background.
 */
package jp.ralrerio.app;

import android.app.Application;
import android.content.SharedPreferences;

/**
 * アプリケーションクラス
 * どこからでもアプリケーションのコンテキストを取得できるようにする。
 */
public class SharedApplication extends Application{

	private static SharedApplication instance;

	/** 最終終了時刻を保存しているキー */
	private final static String LAST_TIME = "last_time";

	/** クラッシュ検知フラグを保存しているキー */
	private final static String CRASH_CHECK = "crash_check";

	@Override
	public void onCreate(){
		super.onCreate();
		instance = this;
	}

	/**
	 * インスタンスを取得する。
	 * @return アプリケーション
	 */
	public static SharedApplication getInstance(){
		return instance;
	}

	/**
	 * 現在時刻を最終終了時刻として保存する。
	 */
	public static void saveLastTime(){
		// Stores the current time in milliseconds since the epoch.
		getPreferences().edit().putLong(LAST_TIME, System.currentTimeMillis()).apply();
	}

	/**
	 * クラッシュ検知フラグを保存する。
	 * @param check ストリーミング中ならtrue
	 */
	public static void saveCrashCheck(boolean check){
		getPreferences().edit().putBoolean(CRASH_CHECK, check).apply();
	}

	private static SharedPreferences getPreferences(){
		// instance is null until onCreate runs, so the helpers throw NullPointerException if
		// called before that.
		return instance.getSharedPreferences(instance.getPackageName() + "." + SharedApplication.class.getSimpleName(), MODE_PRIVATE);
	}
}
