/*
 * The library org_welrano_rcp, loaded by org.welrano.rcp.Activator with
 * System.loadLibrary("org_welrano_rcp"). It declares no natives; it only has to load.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	(void) vm;
	(void) reserved;
	return JNI_VERSION_1_8;
}
