/*
 * Stand-in for the native streaming client library (libgcclient) that
 * jp.co.tb.kan4.nativeInterface binds to. The real library talks to the game
 * server and decodes video and audio; it can't be had. This one keeps only the
 * connection state that the Java side relies on, does no network or decoding,
 * and prints one line per call that would reach the game ("gcclient: NAME
 * args") on stdout, and also appends it to the file named by GCCLIENT_LOG when
 * that is set, so a run shows what reached the game.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char server_host[256];
static int server_port;
static char security_token[256];
static int connected;

static void say(const char *fmt, ...)
{
	va_list ap;
	const char *path = getenv("GCCLIENT_LOG");

	printf("gcclient: ");
	va_start(ap, fmt);
	vprintf(fmt, ap);
	va_end(ap);
	printf("\n");
	fflush(stdout);
	if (path != NULL && *path != '\0') {
		FILE *f = fopen(path, "a");
		if (f != NULL) {
			fprintf(f, "gcclient: ");
			va_start(ap, fmt);
			vfprintf(f, fmt, ap);
			va_end(ap);
			fprintf(f, "\n");
			fclose(f);
		}
	}
}

static void copy_string(JNIEnv *env, jstring s, char *dst, size_t size)
{
	const char *c;

	dst[0] = '\0';
	if (s == NULL)
		return;
	c = (*env)->GetStringUTFChars(env, s, NULL);
	strncpy(dst, c, size - 1);
	dst[size - 1] = '\0';
	(*env)->ReleaseStringUTFChars(env, s, c);
}

#define GAMEPAD(name) Java_jp_co_tb_kan4_nativeInterface_GCGamePad_##name
#define RENDER(name) Java_jp_co_tb_kan4_nativeInterface_GCRender_##name

JNIEXPORT jboolean JNICALL GAMEPAD(sendInput)(JNIEnv *env, jclass c, jint axis, jint value)
{
	if (connected)
		say("sendInput %d %d", axis, value);
	return connected ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL GAMEPAD(sendMouse)(JNIEnv *env, jclass c, jint axisx, jint x, jint axisy, jint y)
{
	if (connected)
		say("sendMouse %d %d %d %d", axisx, x, axisy, y);
	return connected ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL GAMEPAD(sendMultitouchMove)(JNIEnv *env, jclass c, jint axis, jint x, jint y, jint touch)
{
	if (connected)
		say("sendMultitouchMove %d %d %d %d", axis, x, y, touch);
	return connected ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL GAMEPAD(sendAppMessage)(JNIEnv *env, jclass c, jstring message)
{
	char text[1024];

	copy_string(env, message, text, sizeof text);
	if (connected)
		say("sendAppMessage %s", text);
	return connected ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL GAMEPAD(sendDeviceAnalogAxis)(JNIEnv *env, jclass c, jint device, jint axis, jint value)
{
	if (connected)
		say("sendDeviceAnalogAxis %d %d %d", device, axis, value);
}

JNIEXPORT void JNICALL GAMEPAD(sendDevicePlugged)(JNIEnv *env, jclass c, jint device, jstring name, jint axes)
{
	char text[256];

	copy_string(env, name, text, sizeof text);
	if (connected)
		say("sendDevicePlugged %d %s %d", device, text, axes);
}

JNIEXPORT void JNICALL GAMEPAD(sendDeviceUnplugged)(JNIEnv *env, jclass c, jint device)
{
	if (connected)
		say("sendDeviceUnplugged %d", device);
}

JNIEXPORT void JNICALL GAMEPAD(Pause)(JNIEnv *env, jclass c, jint mode)
{
	say("Pause %d", mode);
}

JNIEXPORT void JNICALL GAMEPAD(setOpenslesAudio)(JNIEnv *env, jclass c, jint rate, jint frames)
{
	say("setOpenslesAudio %d %d", rate, frames);
}

JNIEXPORT void JNICALL GAMEPAD(set_1decoder_1type)(JNIEnv *env, jclass c, jint view, jint decoder)
{
	say("set_decoder_type %d %d", view, decoder);
}

JNIEXPORT void JNICALL GAMEPAD(setServerAddress)(JNIEnv *env, jclass c, jstring host, jint port)
{
	copy_string(env, host, server_host, sizeof server_host);
	server_port = port;
	say("setServerAddress %s %d", server_host, port);
}

JNIEXPORT void JNICALL GAMEPAD(setSecurityToken)(JNIEnv *env, jclass c, jstring token)
{
	copy_string(env, token, security_token, sizeof security_token);
	say("setSecurityToken %s", security_token);
}

JNIEXPORT void JNICALL GAMEPAD(setTouchInputName)(JNIEnv *env, jclass c, jstring name)
{
	char text[256];

	copy_string(env, name, text, sizeof text);
	say("setTouchInputName %s", text);
}

JNIEXPORT jint JNICALL GAMEPAD(CreateClient)(JNIEnv *env, jclass c)
{
	connected = server_host[0] != '\0' && server_port > 0 && security_token[0] != '\0';
	say("CreateClient %s", connected ? "connected" : "refused");
	return connected ? 0 : -1;
}

JNIEXPORT void JNICALL GAMEPAD(stopClient)(JNIEnv *env, jclass c)
{
	connected = 0;
	say("stopClient");
}

JNIEXPORT void JNICALL GAMEPAD(DestroyClient)(JNIEnv *env, jclass c)
{
	connected = 0;
}

JNIEXPORT jint JNICALL GAMEPAD(getServerSideCloseReason)(JNIEnv *env, jclass c)
{
	return 0;
}

JNIEXPORT jint JNICALL GAMEPAD(getServerSideCloseKey)(JNIEnv *env, jclass c)
{
	return 0;
}

JNIEXPORT void JNICALL RENDER(setScale)(JNIEnv *env, jclass c, jfloat scale, jfloat x, jfloat y)
{
}

JNIEXPORT void JNICALL RENDER(init_1YUV)(JNIEnv *env, jclass c, jint aspect)
{
}

JNIEXPORT void JNICALL RENDER(resizeScreen)(JNIEnv *env, jclass c, jint width, jint height)
{
}

JNIEXPORT void JNICALL RENDER(render_1YUV)(JNIEnv *env, jclass c)
{
}

JNIEXPORT jint JNICALL Java_jp_co_tb_kan4_gcdongle_GCAudioThread_gc_1feed_1audio(JNIEnv *env, jclass c, jbyteArray buf, jint size)
{
	return 0;
}

JNIEXPORT void JNICALL Java_jp_co_tb_kan4_gcdongle_GCAudioThread_gc_1init_1native_1audio(JNIEnv *env, jclass c)
{
}

JNIEXPORT void JNICALL Java_jp_co_tb_kan4_activity_StreamingModeActivity_gc_1set_1object(JNIEnv *env, jclass c)
{
}
