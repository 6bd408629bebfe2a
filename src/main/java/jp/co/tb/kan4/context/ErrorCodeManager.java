/*
 * Turns an error source and code into a localized message and title. It builds a string resource
 * name and looks it up at run time in the application package, falling back to shared generic
 * strings when no such resource exists. Both public lookups use makeResourceName; the title name
 * adds a ".title" suffix.
 */
package jp.co.tb.kan4.context;

import android.content.Context;
import android.content.res.Resources;

import jp.co.tb.kan4.cts.R;
import jp.ralrerio.app.SharedApplication;
import jp.ralrerio.util.ApplicationInfo;

public class ErrorCodeManager{
	private static final String ERROR_RESOURCE_NAME_PREFIX = "error_message";
	private static final String RESOURCE_TYPE = "string";
	private static final int COMMON_ERROR_TITLE_ID = R.string.login_error_dialog_header;
	private static final int COMMON_ERROR_MESSAGE_ID = R.string.error_normal;

	/**
	 * エラーメッセージを取得する。
	 * @param source エラー発生元
	 * @param code エラーコード
	 * @return エラーメッセージ
	 */
	public static String getErrorMessage(String source, String code){
		// For source "login" and code "E01" the name is error_message.login.E01. A null source or
		// code is appended as the text null, which then usually matches no resource and so yields
		// the common message.
		String messageResourceName = makeResourceName(source, code).toString();
		String rtn = getStringByResourceName(messageResourceName);
		if (rtn == null){
			// 対応するメッセージがない場合は共通メッセージを返却する。
			return getCommonErrorMessage();
		}
		return rtn;
	}

	/**
	 * エラータイトルを取得する。
	 * @param source エラー発生元
	 * @param code エラーコード
	 * @return エラータイトル
	 */
	public static String getErrorTitle(String source, String code){
		String messageResourceName = makeTitleResourceName(source, code).toString();

		String rtn = getStringByResourceName(messageResourceName);
		if (rtn == null){
			// 対応するメッセージがない場合は共通メッセージを返却する。
			return getCommonErrorTitle();
		}
		return rtn;
	}

	/**
	 * 指定したリソース名を持つ文字列を取得する。
	 * リソース存在していればそのデータを返す。
	 * ただし、存在しなければ、NotFoundExceptionが発生するが、そのときはnullを返す。
	 * @param resourceName リソース名
	 * @return 文字列
	 */
	private static String getStringByResourceName(String resourceName){
		Context context = SharedApplication.getInstance();
		// getIdentifier returns 0 for an unknown name, and getString(0) then throws the
		// NotFoundException caught below.
		int id = context.getResources().getIdentifier(resourceName, RESOURCE_TYPE, ApplicationInfo.getApplicationPackageName());
		String rtn = null;
		try{
			rtn = context.getString(id);
		}
		catch (Resources.NotFoundException e){
			// 対応する文字列がない場合は何もせずにNULLを返す。
		}

		return rtn;
	}

	public static String getCommonErrorTitle(){
		return SharedApplication.getInstance().getString(COMMON_ERROR_TITLE_ID);
	}

	public static String getCommonErrorMessage(){
		return SharedApplication.getInstance().getString(COMMON_ERROR_MESSAGE_ID);
	}

	/**
	 * リソースIDのベースとなる名前を生成する。
	 * 
	 * アクセスする場合は以下のように<code>R.string</code>をつけてください。<br>
	 * <code>R.string.<i>resource_id_name</i></code>
	 * 
	 * @param source エラー発生元
	 * @param code エラーコード
	 * @return リソースID名
	 */
	private static StringBuilder makeResourceName(String source, String code){
		StringBuilder rtn = new StringBuilder();
		rtn.append(ERROR_RESOURCE_NAME_PREFIX).append(".").append(source).append(".").append(code);
		return rtn;
	}

	private static StringBuilder makeTitleResourceName(String source, String code){
		StringBuilder rtn = new StringBuilder();
		// For the same source and code this gives error_message.login.E01.title.
		rtn.append(makeResourceName(source, code)).append(".").append("title");
		return rtn;
	}
}
