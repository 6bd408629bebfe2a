/*
 * GLSurfaceView that hosts a GcRenderer on an ES 2 context and renders on demand, passing surface
 * texture, surface state and scale calls to it. startRenderer must run before getSurfaceTexture or
 * setScale, because both need mRenderer set. getSurfaceFlag reports false while no renderer
 * exists.
 */
package jp.co.tb.kan4.gcdongle;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import jp.ralrerio.util.Log;

public class GCClientNativeBufferView extends GLSurfaceView
{

	public GCClientNativeBufferView(Context context)
	{
		this(context, null);
		init();
	}

	public GCClientNativeBufferView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	/** サーフェスの状態を取得 */
	public boolean getSurfaceFlag()
	{
		if(mRenderer != null) {
			return mRenderer.getSurfaceFlag();
		} else {
			return false;
		}
	}

	private void init()
	{
		Log.d("gcclient", "Enter init of GCClientNativeBufferView");
		setEGLContextClientVersion(2);
	}

	public void startRenderer()
	{
		Log.d("gcclient", "Enter startRenderer of GCClientNativeBufferView");
		mRenderer = new GcRenderer();
		// The renderer is given a reference back to this view before it is installed.
		mRenderer.setmView(GCClientNativeBufferView.this);
		setRenderer(mRenderer);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		// In RENDERMODE_WHEN_DIRTY this request gives the first frame; later frames come from
		// onConfigUpdated.
		requestRender();
	}

	GcRenderer mRenderer = null;

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.d("gcclient", "Enter surfaceDestroyed of GCClientNativeBufferView");
		super.surfaceDestroyed(holder);
	}

	// 画面を消去してからレンダラーを開始し、ネイティブレンダリングの有無を設定する
	public void startRenderer(boolean nativeRendering)
	{
		// 画面を空にする(ちらつき防止)
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		// 処理完了まで待つ
		GLES20.glFlush();
		// Each call puts a new GcRenderer in mRenderer, so setNativeRendering goes to the renderer
		// just created.
		startRenderer();
		// レンダリング処理
		mRenderer.setNativeRendering(nativeRendering);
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

	public SurfaceTexture getSurfaceTexture()
	{
		return mRenderer.getSurfaceTexture();
	}

	public void onConfigUpdated()
	{
		requestRender();

	}

	/** スケール設定 */
	public void setScale(float argX, float argY, float argZ)
	{
		mRenderer.setScale(argX, argY, argZ);
	}
}
