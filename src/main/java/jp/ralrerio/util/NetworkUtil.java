/*
 * Uses the Android connectivity service to report whether the active network is connected, and
 * builds GET URLs with encoded query parameters.
 */
package jp.ralrerio.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import jp.ralrerio.app.SharedApplication;

/**
 * ネットワークユーティリティ
 *
 */
public class NetworkUtil {
	
	/**
	 * ネットワーク情報取得
	 * @return ネットワーク情報
	 */
	public static NetworkInfo getNetworkInfo(){
		ConnectivityManager connectionManager 
			= (ConnectivityManager)SharedApplication
				.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
				
		// Null when there is no active network.
		return connectionManager.getActiveNetworkInfo();
	}
	
	/**
	 * オンライン状態か判定
	 * @return オンラインなら true
	 */
	public static boolean isOnline() {
		NetworkInfo networkInfo = NetworkUtil.getNetworkInfo();
		ConnectivityManager connectionManager 
			= (ConnectivityManager)SharedApplication
				.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// Being online needs both the earlier lookup and a fresh one to be non-null; the fresh
		// one's isConnected decides the result.
		if (networkInfo != null && connectionManager != null && connectionManager.getActiveNetworkInfo() != null){
			return connectionManager.getActiveNetworkInfo().isConnected();
		}
		
		return false;
	}

	/**
	 * オフライン状態か判定
	 * @return オフラインなら true
	 */
	public static boolean isOffline() {
		return !NetworkUtil.isOnline();
	}
	
	/**
	 * GETクエリ用のURLのエンコード
	 * @param url URL
	 * @param queryParam URLに付加する cgi 引数(URL 部分はエンコードしない)
	 * @return URLエンコード後の文字列 失敗した場合 null
	 */
	public static String getEncodedUrlWithGetQueryParameters(String url, Map<String, String> queryParam){
		String encodedUrl = null;

		try {
			URI paramURI = new URI(url);
			
			Uri.Builder builder = new Uri.Builder();
			builder.scheme(paramURI.getScheme());
			builder.encodedAuthority(paramURI.getRawAuthority());
			builder.path(paramURI.getPath());
			for(Map.Entry<String, String> param :queryParam.entrySet()){
				builder.appendQueryParameter(param.getKey(), param.getValue());
			}
			
			encodedUrl = builder.toString();
		} catch (URISyntaxException e) {
			Log.stackTrace(e);
		}
		
		return encodedUrl;
		
	}
	
	/**
	 * ネットワークユーティリティの宣言
	 */
	private NetworkUtil(){};
}
