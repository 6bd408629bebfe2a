/*
 * On the GL thread, creates an external OES texture, wraps it in a SurfaceTexture and publishes a
 * Surface on StreamingModeActivity.gcSurface for the native decoder to draw into. Each new frame
 * calls requestRender on the view. onDrawFrame then latches the frame with updateTexImage and,
 * when native rendering is on, has GCRender draw it. setmView must be called before the first
 * frame arrives.
 */
package jp.co.tb.kan4.gcdongle;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.tb.kan4.activity.StreamingModeActivity;
import jp.co.tb.kan4.nativeInterface.GCRender;

/**
 * ネイティブのデコーダが描画するサーフェスを用意するレンダラー
 */
class GcRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener
{
	private GLSurfaceView mView = null;
	private SurfaceTexture mSurfaceTexture = null;
	/** サーフェスが用意できたか */
	private boolean mSurfaceFlag = false;
	/** ネイティブ側で描画するか */
	private boolean mNativeRendering = false;

	public GcRenderer()
	{
		super();
	}

	public void setmView(GLSurfaceView view)
	{
		mView = view;
	}

	public boolean getSurfaceFlag()
	{
		return mSurfaceFlag;
	}

	public void setNativeRendering(boolean nativeRendering)
	{
		mNativeRendering = nativeRendering;
	}

	public SurfaceTexture getSurfaceTexture()
	{
		return mSurfaceTexture;
	}

	public void setScale(float argX, float argY, float argZ)
	{
		GCRender.setScale(argX, argY, argZ);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// 外部テクスチャを作り、デコーダの出力先のサーフェスとして公開する
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		mSurfaceTexture = new SurfaceTexture(textures[0]);
		mSurfaceTexture.setOnFrameAvailableListener(this);
		StreamingModeActivity.gcSurface = new Surface(mSurfaceTexture);
		// getSurfaceFlag reports true from here on, so callers can tell when the Surface is ready.
		mSurfaceFlag = true;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		// Passes the new view size to the native renderer.
		GCRender.resizeScreen(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		// updateTexImage needs the GL context that owns the texture, which is current in
		// onDrawFrame.
		mSurfaceTexture.updateTexImage();
		if(mNativeRendering) {
			GCRender.render_YUV();
		}
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture)
	{
		// The frame callback can arrive on another thread; requestRender asks the GL thread to
		// draw, and that thread then latches the frame.
		mView.requestRender();
	}
}
