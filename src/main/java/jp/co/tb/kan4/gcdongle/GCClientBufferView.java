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
		// Requires exactly RGBA8888 and sets no depth or stencil requirement.
		setEGLConfigChooser(new ConfigChooser(8, 8, 8, 8, 0, 0));

		/** 透過処理　*/
		getHolder().setFormat(PixelFormat.TRANSLUCENT);

		mRenderingThread = null;
	}

	public void startRenderer()
	{
		mRenderingThread = new GCClientRenderer(this);
		setRenderer(mRenderingThread);
		// In this mode a frame is drawn only when requestRender is called, as onConfigUpdated
		// does.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		onConfigUpdated();

	}

	/**
	 * View終了処理
	 * 非同期のレンダリングスレッドが終了するのを待ち、レンダラーを解放する。
	 */
	public void exitView()
	{
		if(mRenderingThread == null) {
			return;
		}
		// Polls every 10 ms until the current frame ends. Interrupts are ignored and the wait
		// continues.
		while(mRenderingThread.bRender) {
			// レンダリングが終了するのを待ち、バッファが参照された状態で解放されないようにする。
			try {
				Thread.sleep(10);
			} catch(InterruptedException e) {
			}
		}
		// After this, the renderer's callbacks return immediately.
		mRenderingThread.closeRenderer();
		mRenderingThread = null;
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

	private GCClientRenderer mRenderingThread = null;

	public void onConfigUpdated()
	{
		// レンダリングは1回のみ行う。再度リクエストするまで待つ
		if(mRenderingThread != null) {
			requestRender();
		}
	}

	/** スケール設定 */
	public void setScale(float argX, float argY, float argZ)
	{
		// Requires startRenderer to have run first.
		mRenderingThread.setScale(argX, argY, argZ);
	}
}
