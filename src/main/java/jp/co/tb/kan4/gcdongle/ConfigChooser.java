/*
 * Picks the EGL configuration for a GLSurfaceView in two stages. EGL first narrows the choice to
 * OpenGL ES 2 renderable configs with at least 4 bits per colour channel. The second chooseConfig
 * then keeps the first of those whose depth and stencil sizes are at least the requested ones and
 * whose red, green, blue and alpha sizes equal the requested ones exactly.
 */
package jp.co.tb.kan4.gcdongle;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

class ConfigChooser implements GLSurfaceView.EGLConfigChooser{
	private static int EGL_OPENGL_ES2_BIT = 4;
	private static int[] s_configAttribs2 =
		{
		                EGL10.EGL_RED_SIZE, 4,
		                EGL10.EGL_GREEN_SIZE, 4,
		                EGL10.EGL_BLUE_SIZE, 4,
		                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
		                EGL10.EGL_NONE
		};

	public ConfigChooser(int r,int g,int b,int a,int depth,int stencil){
	    mRedBits = r;
	    mGreenBits = g;
	    mBlueBits = b;
	    mAlphaBits = a;
	    mDepthBits = depth;
	    mStencilBits = stencil;
	}

	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display){
	
		int[] num_config = new int[1];
		// This first call passes no array and only counts the matching configs; the array for the
		// second call is sized to that count.
		egl.eglChooseConfig(display, s_configAttribs2, null, 0, num_config);
	
		int numConfigs = num_config[0];
	
		if (numConfigs <= 0){
			// Raised when the display offers no ES 2 config with the minimum colour depth.
			throw new IllegalArgumentException("No matching specs");
		}
	
		EGLConfig[] configs = new EGLConfig[numConfigs];
		egl.eglChooseConfig(display, s_configAttribs2, configs, numConfigs, num_config);
	
		return chooseConfig(egl, display, configs);
	}
	
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display,
	                EGLConfig[] configs){
	    for (EGLConfig config : configs){
	        int d = findConfigAttrib(egl, display, config,
	                        EGL10.EGL_DEPTH_SIZE, 0);
	        int s = findConfigAttrib(egl, display, config,
	                        EGL10.EGL_STENCIL_SIZE, 0);
	        // With (8, 8, 8, 8, 0, 0), a config with 24 depth bits passes the depth test, but an
	        // RGB565 config fails the exact colour match and is skipped.
	        if ((d >= mDepthBits) && (s >= mStencilBits)){
	            int r = findConfigAttrib(egl, display, config,
	                            EGL10.EGL_RED_SIZE, 0);
	            int g = findConfigAttrib(egl, display, config,
	                            EGL10.EGL_GREEN_SIZE, 0);
	            int b = findConfigAttrib(egl, display, config,
	                            EGL10.EGL_BLUE_SIZE, 0);
	            int a = findConfigAttrib(egl, display, config,
	                            EGL10.EGL_ALPHA_SIZE, 0);
	            if ((r == mRedBits) && (g == mGreenBits)
	                            && (b == mBlueBits) && (a == mAlphaBits)){
	                return config;
	            }
	        }
	    }
	    // Returns null when no config matches exactly; the case with no candidates at all throws
	    // instead.
	    return null;
	}
	
	private int findConfigAttrib(EGL10 egl, EGLDisplay display,
	                                EGLConfig config, int attribute, int defaultValue){
	
	    // Writes into the shared one-element mValue array; an attribute EGL cannot report gives
	    // defaultValue, which is 0 in every call here.
	    if (egl.eglGetConfigAttrib(display, config, attribute, mValue)){
	        return mValue[0];
	    }
	    return defaultValue;
	}
	private int[] mValue = new int[1];

	// Subclasses can adjust these values:
	protected int mRedBits;
	protected int mGreenBits;
	protected int mBlueBits;
	protected int mAlphaBits;
	protected int mDepthBits;
	protected int mStencilBits;
}
