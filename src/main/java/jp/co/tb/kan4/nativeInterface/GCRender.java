/*
 * Native calls for the video renderer: YUV setup, viewport resize, zoom and scroll, and per-frame
 * YUV drawing.
 */
package jp.co.tb.kan4.nativeInterface;

/**
 * ゲーム映像の描画のネイティブ呼び出し
 */
public class GCRender extends GCLibrary {

	public static native void setScale(float scale, float scrollx, float scrolly);

	public static native void init_YUV(int aspect);

	public static native void resizeScreen(int width, int height);

	public static native void render_YUV();
}
