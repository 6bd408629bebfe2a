/*
 * Declares the native calls of the streaming client: sending input (keys, mouse, multitouch, app
 * messages, external controller plug, axis and unplug events), setting up the client (server
 * address, token, audio, decoder, touch name), the client lifecycle, and the server's close reason
 * and key. Because the class extends GCLibrary, initializing it first runs GCLibrary's static
 * initializer, which loads the native library.
 */
package jp.co.tb.kan4.nativeInterface;

/**
 * ストリーミングクライアントの入力と接続のネイティブ呼び出し
 */
public class GCGamePad extends GCLibrary {

	public static native boolean sendInput(int axis, int value);

	public static native boolean sendMouse(int axisx, int x, int axisy, int y);

	public static native boolean sendMultitouchMove(int axis, int x, int y, int touch);

	public static native boolean sendAppMessage(String message);

	public static native void sendDeviceAnalogAxis(int deviceId, int axis, int value);

	public static native void sendDevicePlugged(int deviceId, String name, int axisCount);

	public static native void sendDeviceUnplugged(int deviceId);

	public static native void Pause(int mode);

	public static native void setOpenslesAudio(int sampleRate, int frameCount);

	public static native void set_decoder_type(int viewType, int decoderType);

	public static native void setServerAddress(String hostname, int port);

	public static native void setSecurityToken(String securityToken);

	public static native void setTouchInputName(String name);

	public static native int CreateClient();

	public static native void stopClient();

	public static native void DestroyClient();

	public static native int getServerSideCloseReason();

	public static native int getServerSideCloseKey();
}
