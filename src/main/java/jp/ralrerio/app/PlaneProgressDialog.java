/*
 * A Dialog subclass that adds nothing beyond the context constructor.
 */
package jp.ralrerio.app;

import android.app.Dialog;
import android.content.Context;

/**
 * 装飾のないプログレスダイアログ
 */
public class PlaneProgressDialog extends Dialog{

	public PlaneProgressDialog(Context context){
		super(context);
	}
}
