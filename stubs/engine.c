/*
 * Stand-in for the app's native engine (the libraries that App loads as "starter" and "1cem").
 * It is not the engine: it only lets the Java shell run. The build compiles this one file into
 * both libstarter.so and lib1cem.so. Every native method that the Java code declares is here; each
 * call writes one line with its arguments to the file named by ENGINE_LOG (else to stderr) and
 * returns a plain value. coloredTIFFEncoding does its real work: per pixel row, the red, green and
 * blue bit planes, each PackBits-compressed (TIFF 4.0, PCL's compression mode 2).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Appends s to buf (of size cap) with backslashes, control and non-ASCII bytes escaped. */
static size_t escape(char *buf, size_t pos, size_t cap, const unsigned char *s, size_t n)
{
	for (size_t i = 0; i < n && pos + 5 < cap; i++) {
		unsigned char c = s[i];
		if (c == '\\')
			pos += sprintf(buf + pos, "\\\\");
		else if (c < 0x20 || c >= 0x7f)
			pos += sprintf(buf + pos, "\\x%02x", c);
		else
			buf[pos++] = (char)c;
	}
	buf[pos] = 0;
	return pos;
}

static void writeLine(const char *line)
{
	const char *name = getenv("ENGINE_LOG");
	FILE *f = name != NULL ? fopen(name, "a") : NULL;
	fprintf(f != NULL ? f : stderr, "%s\n", line);
	if (f != NULL)
		fclose(f);
}

/*
 * Logs "name(arg, arg, ...)". The format has one letter an argument: i int, j long, z boolean,
 * s String, o any object (its String.valueOf), b a byte[] and then its length as an int.
 */
static void logCall(JNIEnv *env, const char *name, const char *format, ...)
{
	size_t cap = 1 << 16;
	char *buf = malloc(cap);
	size_t pos = snprintf(buf, cap, "%s(", name);
	va_list args;
	va_start(args, format);
	for (const char *f = format; *f; f++) {
		if (f != format)
			pos += snprintf(buf + pos, cap - pos, ", ");
		if (*f == 'i') {
			pos += snprintf(buf + pos, cap - pos, "%d", va_arg(args, jint));
		} else if (*f == 'j') {
			pos += snprintf(buf + pos, cap - pos, "%lld", (long long)va_arg(args, jlong));
		} else if (*f == 'z') {
			pos += snprintf(buf + pos, cap - pos, "%s", va_arg(args, jint) ? "true" : "false");
		} else if (*f == 'b') {
			jbyteArray data = va_arg(args, jbyteArray);
			jint length = va_arg(args, jint);
			jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
			pos = escape(buf, pos, cap, (const unsigned char *)bytes, (size_t)length);
			(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
		} else {
			jobject value = va_arg(args, jobject);
			if (value == NULL) {
				pos += snprintf(buf + pos, cap - pos, "null");
				continue;
			}
			if (*f == 'o') {
				jclass string = (*env)->FindClass(env, "java/lang/String");
				jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
				value = (*env)->CallStaticObjectMethod(env, string, valueOf, value);
			}
			const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
			pos = escape(buf, pos, cap, (const unsigned char *)chars, strlen(chars));
			(*env)->ReleaseStringUTFChars(env, value, chars);
		}
		if (pos >= cap)
			pos = cap - 1;
	}
	va_end(args);
	snprintf(buf + pos, cap - pos, ")");
	writeLine(buf);
	free(buf);
}

/* App */

JNIEXPORT jboolean JNICALL Java_com_e1c_mobile_App_NativeLoadLibs(JNIEnv *env, jclass cls)
{
	logCall(env, "NativeLoadLibs", "");
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_App_NativeAppInit(JNIEnv *env, jclass cls, jstring templatePath, jstring debugUrl)
{
	logCall(env, "NativeAppInit", "ss", templatePath, debugUrl);
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_App_NativeAppTerm(JNIEnv *env, jclass cls)
{
	logCall(env, "NativeAppTerm", "");
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_App_NativeUnLoadLibs(JNIEnv *env, jclass cls)
{
	logCall(env, "NativeUnLoadLibs", "");
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_App_NativeOnOrientationChanged(JNIEnv *env, jclass cls, jint orientation)
{
	logCall(env, "NativeOnOrientationChanged", "i", orientation);
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_App_NativeOnBack(JNIEnv *env, jclass cls)
{
	logCall(env, "NativeOnBack", "");
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_App_NativeOnLowMemory(JNIEnv *env, jclass cls)
{
	logCall(env, "NativeOnLowMemory", "");
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_App_NativeOnDesktopVisibleAreaChanged(JNIEnv *env, jclass cls, jint top, jint bottom)
{
	logCall(env, "NativeOnDesktopVisibleAreaChanged", "ii", top, bottom);
}

/* PushNotificationService */

JNIEXPORT void JNICALL Java_com_e1c_mobile_PushNotificationService_NativeFake(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_PushNotificationService_NativeOnNotification(JNIEnv *env, jclass cls, jobject data, jboolean starting)
{
	/* size() unparcels the bundle, so that its text lists its keys and values. */
	jclass bundle = (*env)->GetObjectClass(env, data);
	(*env)->CallIntMethod(env, data, (*env)->GetMethodID(env, bundle, "size", "()I"));
	logCall(env, "NativeOnNotification", "oz", data, (jint)starting);
}

/* HTTPConnectionImpl */

JNIEXPORT void JNICALL Java_com_e1c_mobile_HTTPConnectionImpl_NativeEngineSetFixedMode(JNIEnv *env, jclass cls,
	jobject field, jobject connection, jclass fieldType, jint value)
{
	logCall(env, "NativeEngineSetFixedMode", "oooi", field, connection, fieldType, value);
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_HTTPConnectionImpl_NativeResultStatus(JNIEnv *env, jclass cls, jlong control, jint status)
{
	logCall(env, "NativeResultStatus", "ji", control, status);
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_HTTPConnectionImpl_NativeError(JNIEnv *env, jclass cls, jlong control, jstring error)
{
	logCall(env, "NativeError", "js", control, error);
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_HTTPConnectionImpl_NativeAddResponseHeader(JNIEnv *env, jclass cls, jlong control, jstring header)
{
	logCall(env, "NativeAddResponseHeader", "js", control, header);
}

JNIEXPORT jboolean JNICALL Java_com_e1c_mobile_HTTPConnectionImpl_NativeWriteResult(JNIEnv *env, jclass cls,
	jlong control, jbyteArray buffer, jint length)
{
	logCall(env, "NativeWriteResult", "jb", control, buffer, length);
	return JNI_TRUE;
}

/* CaptureActivity */

JNIEXPORT void JNICALL Java_com_e1c_mobile_CaptureActivity_NativeOnResult(JNIEnv *env, jclass cls,
	jlong nativeClass, jstring path, jstring type, jint errorCode)
{
	logCall(env, "NativeOnResult", "jssi", nativeClass, path, type, errorCode);
}

/* PrinterDriverPCL3 */

/* PackBits: runs of 2 to 128 equal bytes as (1 - n, byte), the rest as (n - 1, n bytes). */
static int packBits(const unsigned char *in, int n, unsigned char *out)
{
	int o = 0, i = 0;
	while (i < n) {
		int run = 1;
		while (i + run < n && run < 128 && in[i + run] == in[i])
			run++;
		if (run > 1) {
			out[o++] = (unsigned char)(1 - run);
			out[o++] = in[i];
			i += run;
			continue;
		}
		int start = i, count = 0;
		while (i < n && count < 128 && !(i + 1 < n && in[i + 1] == in[i])) {
			i++;
			count++;
		}
		out[o++] = (unsigned char)(count - 1);
		memcpy(out + o, in + start, count);
		o += count;
	}
	return o;
}

JNIEXPORT jobjectArray JNICALL Java_com_e1c_mobile_PrinterDriverPCL3_coloredTIFFEncoding(JNIEnv *env, jclass cls,
	jintArray sourceData, jint height, jint width)
{
	logCall(env, "coloredTIFFEncoding", "oii", sourceData, height, width);
	int rowBytes = (width + 7) / 8;
	unsigned char *plane = malloc(rowBytes + 1);
	unsigned char *packed = malloc(rowBytes + rowBytes / 128 + 2);
	jobjectArray result = (*env)->NewObjectArray(env, height * 3, (*env)->FindClass(env, "[B"), NULL);
	jint *pixels = (*env)->GetIntArrayElements(env, sourceData, NULL);
	for (int y = 0; y < height; y++) {
		for (int channel = 0; channel < 3; channel++) {
			int shift = 16 - 8 * channel; /* red, green, blue of 0xAARRGGBB */
			memset(plane, 0, rowBytes);
			for (int x = 0; x < width; x++)
				if (((pixels[y * width + x] >> shift) & 0xff) >= 128)
					plane[x / 8] |= 0x80 >> (x % 8);
			int n = packBits(plane, rowBytes, packed);
			jbyteArray bytes = (*env)->NewByteArray(env, n);
			(*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *)packed);
			(*env)->SetObjectArrayElement(env, result, y * 3 + channel, bytes);
			(*env)->DeleteLocalRef(env, bytes);
		}
	}
	(*env)->ReleaseIntArrayElements(env, sourceData, pixels, JNI_ABORT);
	free(plane);
	free(packed);
	return result;
}
