/*
 * Natives of org.welrano.util.SystemInfo (Linux, gcc).
 *
 * Built by the Maven build into target/classes/liborg_welrano_util.so and loaded by
 * org.welrano.rcp.Activator with System.loadLibrary("org_welrano_util").
 */
#define _GNU_SOURCE
#include <jni.h>

#include <stdio.h>
#include <string.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <netpacket/packet.h>
#include <sys/socket.h>
#include <sys/sysinfo.h>

#if defined(__x86_64__) || defined(__i386__)
#include <cpuid.h>
#endif

/*
 * static native void getCPUInfo(int[] buffer, int eax)
 * Runs CPUID for the leaf eax (sub-leaf 0) and stores EAX, EBX, ECX, EDX into buffer[0..3].
 * Elsewhere than on x86 the registers read as zero, except that the extended leaf 0x80000000
 * names itself as the highest extended leaf, so a caller walking the leaves stops at once.
 */
JNIEXPORT void JNICALL Java_org_welrano_util_SystemInfo_getCPUInfo(JNIEnv *env, jclass cls,
		jintArray buffer, jint eax)
{
	unsigned int leaf = (unsigned int) eax;
	unsigned int regs[4] = { 0, 0, 0, 0 };
	jint values[4];
	jsize len;
	int i;

	(void) cls;
#if defined(__x86_64__) || defined(__i386__)
	__cpuid_count(leaf, 0, regs[0], regs[1], regs[2], regs[3]);
#else
	if (leaf == 0x80000000u)
		regs[0] = 0x80000000u;
#endif
	for (i = 0; i < 4; i++)
		values[i] = (jint) regs[i];
	len = (*env)->GetArrayLength(env, buffer);
	(*env)->SetIntArrayRegion(env, buffer, 0, len < 4 ? len : 4, values);
}

/*
 * static native long getFreePhysicalMemory()
 * Free physical memory in bytes, as the kernel's sysinfo reports it; -1 on failure.
 */
JNIEXPORT jlong JNICALL Java_org_welrano_util_SystemInfo_getFreePhysicalMemory(JNIEnv *env, jclass cls)
{
	struct sysinfo info;

	(void) env;
	(void) cls;
	if (sysinfo(&info) != 0)
		return -1;
	return (jlong) info.freeram * (jlong) info.mem_unit;
}

/*
 * static native String getMACAddresses()
 * The hardware addresses of the network interfaces other than loopback, as lower-case
 * hex bytes joined by ':', one per interface, separated by ','; "" when there is none.
 */
JNIEXPORT jstring JNICALL Java_org_welrano_util_SystemInfo_getMACAddresses(JNIEnv *env, jclass cls)
{
	struct ifaddrs *list, *ifa;
	char result[4096];
	size_t used = 0;

	(void) cls;
	result[0] = '\0';
	if (getifaddrs(&list) != 0)
		return (*env)->NewStringUTF(env, result);
	for (ifa = list; ifa != NULL; ifa = ifa->ifa_next) {
		struct sockaddr_ll *ll;
		char mac[3 * sizeof(ll->sll_addr) + 1];
		size_t macLen = 0;
		int k, nonZero = 0;

		if (ifa->ifa_addr == NULL || ifa->ifa_addr->sa_family != AF_PACKET
				|| (ifa->ifa_flags & IFF_LOOPBACK))
			continue;
		ll = (struct sockaddr_ll *) ifa->ifa_addr;
		for (k = 0; k < ll->sll_halen && k < (int) sizeof(ll->sll_addr); k++) {
			nonZero |= ll->sll_addr[k];
			macLen += snprintf(mac + macLen, sizeof(mac) - macLen, k ? ":%02x" : "%02x",
					ll->sll_addr[k]);
		}
		if (!nonZero || used + macLen + 2 > sizeof(result))
			continue;
		used += snprintf(result + used, sizeof(result) - used, used ? ",%s" : "%s", mac);
	}
	freeifaddrs(list);
	return (*env)->NewStringUTF(env, result);
}

/* Reads one number from a sysfs file; 0 when the file does not answer. */
static jlong readNumber(const char *path)
{
	FILE *in = fopen(path, "r");
	long long value = 0;

	if (in == NULL)
		return 0;
	if (fscanf(in, "%lld", &value) != 1)
		value = 0;
	fclose(in);
	return (jlong) value;
}

/*
 * static native long getTotalGPUMemory()
 * Video memory in bytes of DRM card0, if its driver reports it (amdgpu's mem_info_vram
 * files); 0 when that device does not answer.
 */
JNIEXPORT jlong JNICALL Java_org_welrano_util_SystemInfo_getTotalGPUMemory(JNIEnv *env, jclass cls)
{
	(void) env;
	(void) cls;
	return readNumber("/sys/class/drm/card0/device/mem_info_vram_total");
}

/*
 * static native long getFreeGPUMemory()
 * Unused video memory in bytes of the same card; 0 when that device does not answer.
 */
JNIEXPORT jlong JNICALL Java_org_welrano_util_SystemInfo_getFreeGPUMemory(JNIEnv *env, jclass cls)
{
	jlong total = readNumber("/sys/class/drm/card0/device/mem_info_vram_total");
	jlong used = readNumber("/sys/class/drm/card0/device/mem_info_vram_used");

	(void) env;
	(void) cls;
	return total > used ? total - used : 0;
}
