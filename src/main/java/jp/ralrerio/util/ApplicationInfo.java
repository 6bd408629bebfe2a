/*
 * Static helpers that read the package name and version through SharedApplication's instance, so
 * they work only after the application's onCreate.
 */
package jp.ralrerio.util;

import android.content.pm.PackageManager;

import jp.ralrerio.app.SharedApplication;

/**
 * アプリケーション情報
 */
public class ApplicationInfo {

	/**
	 * パッケージ名を取得する。
	 * @return パッケージ名
	 */
	public static String getApplicationPackageName(){
		return SharedApplication.getInstance().getPackageName();
	}

	/**
	 * バージョン名を取得する。
	 * @param packageName パッケージ名
	 * @return バージョン名 取得できない場合 null
	 */
	public static String getAppVersionName(String packageName){
		try {
			return SharedApplication.getInstance().getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package is logged and reported as null rather than thrown.
			Log.stackTrace(e);
			return null;
		}
	}

	/**
	 * The private constructor keeps the class from being instantiated.
	 */
	private ApplicationInfo(){}
}
