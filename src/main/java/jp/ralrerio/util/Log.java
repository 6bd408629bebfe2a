package jp.ralrerio.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * ログ出力
 *
 */
public class Log {
	/**
	 * ログ出力先、デバックタグ
	 */
	private static final String TAG = "DebugLog";
	
	/**
	 *  パッケージ名
	 */
	public static final String PACKAGE_NAME = "jp.co.tb.kan4";
	
	/**
	 *  ログ有効・無効
	 */
	public static final boolean ENABLE_LOG = false;

	/**
	 * コンストラクタ
	 */
	protected Log(){
		
	}
	
	/**
	 * スタックトレースを出力
	 * @param e 例外
	 */
	public static String stackTrace(final Throwable e) {
		// Formats the full trace, including causes, into one string.
		final StringWriter w = new StringWriter();
		e.printStackTrace(new PrintWriter(w));
		final String strtrace = w.toString();
		// d writes nothing here. The text is still returned so callers can use it.
		d(strtrace);
		return strtrace;
	}
	
	/**
	 * デバック有効・無効
	 * @param tag　デバックタグ
	 * @param level　レベル
	 * @return　有効：true　無効：false
	 */
	public static boolean isLoggable(String tag, int level){
		// Unlike the other methods, this one asks the platform log.
		return android.util.Log.isLoggable(tag, level);
	}
	
	/**
	 * トレース
	 * @return -1
	 */
	public static int trace()
	{
		//未使用
		return -1;
	}
	
	/**
	 * コールスタック情報の取得
	 */
	private static String getCallMethodName(){
		// Index 0 is this method and 1 is the logging method that called it. Index 2 is the code
		// that called that logging method.
		final StackTraceElement element = new Throwable().getStackTrace()[2];
		// The package prefix is removed. For example, class jp.co.tb.kan4.Foo and method bar give
		// ".Foo/bar".
		return element.getClassName().replace(PACKAGE_NAME, "") + '/' + element.getMethodName();
	}
	
	/**
	 * デバグログ
	 * @param msg 表示するメッセージ
	 * @return -1
	 */
	public static int d(String msg){
		//未使用
	    return -1;
	}
	
	/**
	 * デバグログ
	 * @param tag タグ
	 * @param msg メッセージ
	 * @return -1
	 */
	public static int d(String tag, String msg){
		//未使用
	    return -1;
	}
	
	/**
	 * デバグログ
	 * @param tag タグ
	 * @param msg メッセージ
	 * @param tr 例外
	 * @return -1
	 */
	public static int d(String tag, String msg, Throwable tr){
		//未使用
		return -1;
	}
	
	/**
	 * エラーログ
	 * @param tag タグ
	 * @param msg メッセージ
	 * @return -1
	 */
	public static int e(String tag, String msg){
		//未使用
		return -1;
	}
	
	/**
	 * エラーログ
	 * @param tag タグ
	 * @param msg メッセージ
	 * @param tr 例外
	 * @return -1
	 */
	public static int e(String tag, String msg, Throwable tr){
		//未使用
		return -1;
	}

	/**
	 * 例外情報の取得
	 * @param tr 例外
	 * @return null
	 */
	public static String getStackTraceString(Throwable tr){
		//未使用
		return null;
	}
	
	/**
	 * 情報ログ
	 * @param tag タグ
	 * @param msg メッセージ
	 * @return -1
	 */
	public static int i(String tag, String msg){
		//未使用
		return -1;
	}
	
	/**
	 * 情報ログ
	 * @param tag タグ
	 * @param msg メッセージ
	 * @param tr 例外
	 * @return -1
	 */
	public static int i(String tag, String msg, Throwable tr){
		//未使用
		return -1;
	}

	/**
	 * printlnログ
	 * @param priority VERBOSE,DEBUG,INFO,WARN,ERROR,ASSERT
	 * @param tag タグ
	 * @param msg メッセージ
	 * @return -1
	 */
	public static int println(int priority, String tag, String msg){
		//未使用
		return -1;
	}
	
	/**
	 * 開発ログ
	 * @param tag タグ
	 * @param msg メッセージ
	 * @return -1
	 */
	public static int v(String tag, String msg){
		//未使用
		return -1;
	}
	
	/**
	 * 開発ログ
	 * @param tag タグ
	 * @param msg メッセージ
	 * @param tr 例外
	 * @return -1
	 */
	public static int v(String tag, String msg, Throwable tr){
		//未使用
		return -1;
	}
	
	/**
	 * 警告ログ
	 * @param tag タグ
	 * @param msg メッセージ
	 * @return -1
	 */
	public static int w(String tag, String msg){
		//未使用
		return -1;
	}

	/**
	 * 警告ログ
	 * @param tag タグ
	 * @param tr 例外
	 * @return -1
	 */
	public static int w(String tag, Throwable tr){
		//未使用
		return -1;
	}
	
	/**
	 * 警告ログ
	 * @param tag タグ
	 * @param msg メッセージ
	 * @param tr 例外
	 * @return -1
	 */
	public static int w(String tag, String msg, Throwable tr){
		//未使用
		return -1;
	}
	
	/**
	 * 致命的なエラーログ
	 * @param tag タグ
	 * @param msg メッセージ
	 * @return -1
	 */
	public static int wtf(String tag, String msg){
		//未使用
		return -1;
	}
	
	/**
	 * 致命的なエラーログ
	 * @param tag タグ
	 * @param tr 例外
	 * @return -1
	 */
	public static int wtf(String tag, Throwable tr){
		//未使用
		return -1;
	}
	
	/**
	 * 致命的なエラーログ
	 * @param tag タグ
	 * @param msg メッセージ
	 * @param tr 例外
	 * @return -1
	 */
	public static int wtf(String tag, String msg, Throwable tr){
		//未使用
		return -1;
	}
}
