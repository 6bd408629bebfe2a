/*
 * Base class whose static initializer loads the native library before any subclass's native
 * methods can run.
 */
package jp.co.tb.kan4.nativeInterface;

import jp.ralrerio.util.DeviceInfo;

/**
 * ネイティブのストリーミングクライアントライブラリを読み込む基底クラス。
 * ライブラリ名は端末リストのlib_list(SDKごと)から決まり、読み込みはプロセスで一度だけ行われる。
 */
public class GCLibrary {

	static {
		System.loadLibrary(DeviceInfo.getLibName());
	}
}
