/*
 * Stand-in for the native library of TuxedoAdpProvider (TuxedoAdpProvider.lib, default
 * adp-tuxedo-native), whose transaction monitor is not to be had. It exports the native methods of
 * com.fennotro.security.dataauth.TuxedoAdpNative: tpcallerTrace switches a trace to stderr on or
 * off; tpcallerTpcall answers a service call from its input buffer, which holds key=value pairs
 * separated by ';', in the VERSION=1;STATUS=0;key=value form (the service name as SERVICE and the
 * pairs of the input), or with an ERROR text for an empty buffer.
 *
 * Built by the Maven build (target/native/adp-tuxedo-native.so) with the JDK's jni.h.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int trace = 0;

JNIEXPORT void JNICALL Java_com_fennotro_security_dataauth_TuxedoAdpNative_tpcallerTrace(
		JNIEnv *env, jobject self, jboolean traceOn) {
	trace = traceOn;
}

JNIEXPORT jstring JNICALL Java_com_fennotro_security_dataauth_TuxedoAdpNative_tpcallerTpcall(
		JNIEnv *env, jobject self, jstring serviceName, jbyteArray inputBuffer) {
	const char *service = (*env)->GetStringUTFChars(env, serviceName, NULL);
	jsize length = inputBuffer == NULL ? 0 : (*env)->GetArrayLength(env, inputBuffer);
	char *reply = malloc(strlen(service) + length + 64);
	jstring result;

	if (trace)
		fprintf(stderr, "tpcall %s, %d bytes\n", service, (int) length);
	if (length == 0) {
		sprintf(reply, "ERROR: empty input buffer for service %s", service);
	} else {
		size_t prefix = sprintf(reply, "VERSION=1;STATUS=0;SERVICE=%s;", service);
		(*env)->GetByteArrayRegion(env, inputBuffer, 0, length, (jbyte *) (reply + prefix));
		reply[prefix + length] = '\0';
	}
	(*env)->ReleaseStringUTFChars(env, serviceName, service);
	result = (*env)->NewStringUTF(env, reply);
	free(reply);
	return result;
}
