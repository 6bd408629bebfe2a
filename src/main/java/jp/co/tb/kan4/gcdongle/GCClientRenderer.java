/*
 * Renderer that passes YUV setup, resizing, scaling and drawing to GCRender. closeRenderer drops
 * its view reference, after which each GL callback skips its GCRender work while mView is null.
 */
package jp.co.tb.kan4.gcdongle;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.tb.kan4.nativeInterface.GCRender;
import jp.ralrerio.util.GameInfo;
import jp.ralrerio.util.Log;

class GCClientRenderer implements GLSurfaceView.Renderer
{

	public int screenWidth = 0;
	public int screenHeight = 0;
	public float focusX;
	public float focusY;
	public boolean bRender = false;

	public GCClientRenderer(GCClientBufferView view)
	{
		super();
		mView = view;
	}

	public void setScale(float argX, float argY, float argZ)
	{
		GCRender.setScale(argX, argY, argZ);
	}

	/** 外部からレンダリングを停止する */
	public void closeRenderer()
	{
		mView = null;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		if(mView == null) {
			return;
		}

		// Sets up with the game aspect ratio each time the surface is created.
		GCRender.init_YUV(GameInfo.getGameAspect());
	}

	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		// The sizes are stored before the mView check, so they are updated even after closing.
		screenWidth = width;
		screenHeight = height;
		if(mView == null) {
			return;
		}
		Log.d("Change");
		GCRender.resizeScreen(screenWidth, screenHeight);
	}

	public void onDrawFrame(GL10 gl)
	{
		// A closed renderer draws nothing and leaves bRender alone; during a draw, bRender is true
		// from before the clear until after the flush, which is the flag exitView waits on.
		if(mView == null) {
			return;
		}
		// レンダリング中
		bRender = true;

		// バッファ消去
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		// レンダリング　
		GCRender.render_YUV();
		// 処理完了まで待つ
		GLES20.glFlush();
		// レンダリング完了
		bRender = false;
	}

	private GCClientBufferView mView = null;
}
