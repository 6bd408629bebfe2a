/*
 * GLSurfaceView that draws frames through GCClientRenderer on an ES 2 context, with an 8-bit RGBA
 * config and a translucent surface. Rendering is on demand. startRenderer installs the renderer
 * and asks for one frame, and onConfigUpdated asks for another. exitView waits for any frame in
 * progress before detaching the renderer.
 */
package jp.co.tb.kan4.gcdongle;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

public class GCClientBufferView extends GLSurfaceView
{

	public GCClientBufferView(Context context)
	{
		super(context);
		setEGLContextFactory(new ContextFactory());
		setEGLConfigChooser(new ConfigChooser(8, 8, 8, 8, 0, 0));

		/** 透過処理　*/
		getHolder().setFormat(PixelFormat.TRANSLUCENT);

		mRenderer = null;
	}

	public void startRenderer()
	{
		mRenderer = new GCClientRenderer(this);
		setRenderer(mRenderer);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		onConfigUpdated();

	}

	/**
	 * View終了処理
	 * 非同期のレンダリングスレッドが終了するのを待ち、レンダラーを解放する。
	 */
	public void exitView()
	{
		if(mRenderer == null) {
			return;
		}
		// Polls bRender every 10 ms until the current frame has finished, then closes the
		// renderer.
		while(mRenderer.bRender) {
			// レンダリングが終了するのを待ち、バッファが参照された状態で解放されないようにする。
			try {
				Thread.sleep(10);
			} catch(InterruptedException e) {
			}
		}
		mRenderer.closeRenderer();
		mRenderer = null;
	}

	/**
	 * レンダリングスレッドを一時停止させる
	 */
	@Override
	public void onPause()
	{
		super.onPause();

	}

	/**
	 * レンダリングスレッドを再開させる
	 */
	@Override
	public void onResume()
	{
		super.onResume();
	}

	private GCClientRenderer mRenderer = null;

	public void onConfigUpdated()
	{
		// レンダリングは1回のみ行う。再度リクエストするまで待つ
		if(mRenderer != null) {
			requestRender();
		}
	}

	/** スケール設定 */
	public void setScale(float argX, float argY, float argZ)
	{
		// Needs startRenderer first; mRenderer is null before that call and after exitView.
		mRenderer.setScale(argX, argY, argZ);
	}
}
