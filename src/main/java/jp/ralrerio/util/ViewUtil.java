package jp.ralrerio.util;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * ビューユーティリティ
 */
public class ViewUtil {

	/**
	 * WebViewを親レイアウトから外して破棄する。
	 * @param context コンテキスト
	 * @param parent WebViewを含むレイアウト
	 * @param webView 破棄するWebView
	 */
	public static void cleanupWebView(Context context, ViewGroup parent, WebView webView){
		if (webView == null){
			return;
		}
		webView.stopLoading();
		if (parent != null){
			parent.removeView(webView);
		}
		webView.removeAllViews();
		webView.destroy();
	}

	private ViewUtil(){}
}
