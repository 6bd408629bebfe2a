/*
 * Creates and destroys the EGL context for a GLSurfaceView, asking for an OpenGL ES 2 context that
 * shares resources with no other context.
 */
package jp.co.tb.kan4.gcdongle;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

class ContextFactory implements GLSurfaceView.EGLContextFactory{

	private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

	public EGLContext createContext(EGL10 egl, EGLDisplay display,
	                EGLConfig config){
	
		// EGL_CONTEXT_CLIENT_VERSION set to 2 selects ES 2, and EGL_NONE ends the list.
		int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
	
		return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
						attrib_list);
	}

	public void destroyContext(EGL10 egl, EGLDisplay display,
	                EGLContext context){
		egl.eglDestroyContext(display, context);
	}
}
