/*
 * STAND-IN for libnativenavi, the native navigation engine, renderer and licence store of the app,
 * which can't be had here. It draws nothing and navigates nowhere: it keeps what it is given
 * (bitmap, paths, SN), writes each call but the timer ticks and BrideraGetCurTime as one line to
 * Android's log (tag "nativenavi", arguments named as in com.bridera.jni.Native), and answers:
 * the map data folder <SD card>/.BrideraMapData; the engine starts when <map data>/MAPS holds a
 * file; no licence exists or is valid, and the licence server refuses every request (1, failed).
 */
#include <jni.h>
#include <dirent.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define FN(name) JNICALL Java_com_bridera_jni_Native_##name
#define MAP_DATA_FOLDER ".BrideraMapData"

static char sdcard[1024];
static char packageName[256];
static char imei[128];
static char mac[128];
static char sn[256];
static jobject videoBitmap;

static void log_line(JNIEnv *env, const char *format, ...)
{
	char line[2048];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "nativenavi");
	jstring text = (*env)->NewStringUTF(env, line);
	(*env)->CallStaticIntMethod(env, log, i, tag, text);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

/* Copies a Java string into buf ("null" for null) and returns buf. */
static const char *copy(JNIEnv *env, jstring s, char *buf, size_t size)
{
	if (s == NULL) {
		snprintf(buf, size, "null");
	} else {
		const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
		snprintf(buf, size, "%s", utf);
		(*env)->ReleaseStringUTFChars(env, s, utf);
	}
	return buf;
}

static jint call_int(JNIEnv *env, jobject object, const char *name)
{
	jclass cls = (*env)->GetObjectClass(env, object);
	jint value = (*env)->CallIntMethod(env, object, (*env)->GetMethodID(env, cls, name, "()I"));
	(*env)->DeleteLocalRef(env, cls);
	return value;
}

/* The SD card last set, or before any, Environment.getExternalStorageDirectory(). */
static const char *sdcard_path(JNIEnv *env, char *buf, size_t size)
{
	if (sdcard[0] != '\0') {
		snprintf(buf, size, "%s", sdcard);
		return buf;
	}
	jclass environment = (*env)->FindClass(env, "android/os/Environment");
	jmethodID dir = (*env)->GetStaticMethodID(env, environment, "getExternalStorageDirectory", "()Ljava/io/File;");
	jobject file = (*env)->CallStaticObjectMethod(env, environment, dir);
	jclass fileClass = (*env)->FindClass(env, "java/io/File");
	jstring path = (*env)->CallObjectMethod(env, file, (*env)->GetMethodID(env, fileClass, "getPath", "()Ljava/lang/String;"));
	copy(env, path, buf, size);
	(*env)->DeleteLocalRef(env, path);
	(*env)->DeleteLocalRef(env, fileClass);
	(*env)->DeleteLocalRef(env, file);
	(*env)->DeleteLocalRef(env, environment);
	return buf;
}

static void map_data_folder(JNIEnv *env, char *buf, size_t size)
{
	char card[1024];
	snprintf(buf, size, "%s/%s", sdcard_path(env, card, sizeof card), MAP_DATA_FOLDER);
}

/* Base */
JNIEXPORT void FN(InitJavaVMEnv)(JNIEnv *env, jclass cls, jobject activity)
{
	char name[256] = "null";
	if (activity != NULL) {
		jclass activityClass = (*env)->GetObjectClass(env, activity);
		jclass classClass = (*env)->FindClass(env, "java/lang/Class");
		jstring s = (*env)->CallObjectMethod(env, activityClass, (*env)->GetMethodID(env, classClass, "getName", "()Ljava/lang/String;"));
		copy(env, s, name, sizeof name);
	}
	log_line(env, "InitJavaVMEnv activity=%s", name);
}

JNIEXPORT void FN(RotateEventHandle)(JNIEnv *env, jclass cls, jint rotation)
{
	log_line(env, "RotateEventHandle rotation=%d", rotation);
}

JNIEXPORT void FN(SetVideoInfo)(JNIEnv *env, jclass cls, jobject bitmap)
{
	if (videoBitmap != NULL)
		(*env)->DeleteGlobalRef(env, videoBitmap);
	videoBitmap = bitmap != NULL ? (*env)->NewGlobalRef(env, bitmap) : NULL;
	if (bitmap == NULL)
		log_line(env, "SetVideoInfo videoBitmap=null");
	else
		log_line(env, "SetVideoInfo videoBitmap=%dx%d", call_int(env, bitmap, "getWidth"), call_int(env, bitmap, "getHeight"));
}

JNIEXPORT void FN(SetBatInfo)(JNIEnv *env, jclass cls, jint level, jint scale, jint status, jint health, jint voltage)
{
	log_line(env, "SetBatInfo level=%d scale=%d status=%d health=%d voltage=%d", level, scale, status, health, voltage);
}

JNIEXPORT void FN(BrideraDispatchKeyEvent)(JNIEnv *env, jclass cls, jint action, jint keyCode)
{
	log_line(env, "BrideraDispatchKeyEvent action=%d keyCode=%d", action, keyCode);
}

JNIEXPORT void FN(BrideraDispatchMotionEvent)(JNIEnv *env, jclass cls, jint action, jint x, jint y)
{
	log_line(env, "BrideraDispatchMotionEvent action=%d x=%d y=%d", action, x, y);
}

/* Timer: ticks are not logged. */
JNIEXPORT void FN(NaviTimerTimerHandle)(JNIEnv *env, jclass cls) {}
JNIEXPORT void FN(NaviVoiceTimerHandle)(JNIEnv *env, jclass cls) {}
JNIEXPORT void FN(NaviRefereshTimerHandle)(JNIEnv *env, jclass cls) {}

/* GPS */
JNIEXPORT void FN(BrideraGpsCallback)(JNIEnv *env, jclass cls, jstring strSatellites, jint nayMode)
{
	char s[1024];
	log_line(env, "BrideraGpsCallback strSatellites=%s nayMode=%d", copy(env, strSatellites, s, sizeof s), nayMode);
}

JNIEXPORT void FN(BrideraSetSatelliteNumCallback)(JNIEnv *env, jclass cls, jint satellite_num)
{
	log_line(env, "BrideraSetSatelliteNumCallback satellite_num=%d", satellite_num);
}

JNIEXPORT void FN(BrideraSetSatellitesDataCallback)(JNIEnv *env, jclass cls, jint satellite_index, jint prn, jfloat snr, jfloat elevation, jfloat azimuth)
{
	log_line(env, "BrideraSetSatellitesDataCallback satellite_index=%d prn=%d snr=%.2f elevation=%.2f azimuth=%.2f",
			satellite_index, prn, snr, elevation, azimuth);
}

JNIEXPORT void FN(BrideraSetSatelliteGSANumCallback)(JNIEnv *env, jclass cls, jint number)
{
	log_line(env, "BrideraSetSatelliteGSANumCallback number=%d", number);
}

JNIEXPORT void FN(BrideraSetSatellitesGSADataCallback)(JNIEnv *env, jclass cls, jint satellite_index, jint satellite_id)
{
	log_line(env, "BrideraSetSatellitesGSADataCallback satellite_index=%d satellite_id=%d", satellite_index, satellite_id);
}

JNIEXPORT void FN(BrideraSetLocationDataCallback)(JNIEnv *env, jclass cls, jint type, jdouble latitude, jdouble longitude,
		jlong utc_time, jint hdop, jint loc_status, jfloat speed, jfloat bearing, jdouble altitude)
{
	log_line(env, "BrideraSetLocationDataCallback type=%d latitude=%.6f longitude=%.6f utc_time=%lld hdop=%d loc_status=%d speed=%.2f bearing=%.2f altitude=%.2f",
			type, latitude, longitude, (long long)utc_time, hdop, loc_status, speed, bearing, altitude);
}

JNIEXPORT void FN(BrideraResetSatellitesData)(JNIEnv *env, jclass cls)
{
	log_line(env, "BrideraResetSatellitesData");
}

JNIEXPORT void FN(SetSN)(JNIEnv *env, jclass cls, jstring value)
{
	log_line(env, "SetSN sn=%s", copy(env, value, sn, sizeof sn));
}

/* Main */
JNIEXPORT void FN(SetSDCardPath)(JNIEnv *env, jclass cls, jstring strPath)
{
	log_line(env, "SetSDCardPath strPath=%s", copy(env, strPath, sdcard, sizeof sdcard));
}

JNIEXPORT void FN(SetPackageName)(JNIEnv *env, jclass cls, jstring strPkgName)
{
	log_line(env, "SetPackageName strPkgName=%s", copy(env, strPkgName, packageName, sizeof packageName));
}

JNIEXPORT jstring FN(GetCustomerID)(JNIEnv *env, jclass cls)
{
	log_line(env, "GetCustomerID");
	return (*env)->NewStringUTF(env, "BRIDERA");
}

JNIEXPORT jstring FN(GetMapDataFolder)(JNIEnv *env, jclass cls)
{
	char folder[1200];
	map_data_folder(env, folder, sizeof folder);
	log_line(env, "GetMapDataFolder");
	return (*env)->NewStringUTF(env, folder);
}

JNIEXPORT jstring FN(GetSoftwareVersion)(JNIEnv *env, jclass cls)
{
	log_line(env, "GetSoftwareVersion");
	return (*env)->NewStringUTF(env, "1.0.0");
}

JNIEXPORT jint FN(IsLicenceExist)(JNIEnv *env, jclass cls)
{
	log_line(env, "IsLicenceExist");
	return 0;
}

JNIEXPORT jint FN(IsLicenceValid)(JNIEnv *env, jclass cls)
{
	log_line(env, "IsLicenceValid");
	return 0;
}

JNIEXPORT jint FN(BrideraIsAlocationSupport)(JNIEnv *env, jclass cls)
{
	log_line(env, "BrideraIsAlocationSupport");
	return 1;
}

JNIEXPORT jlong FN(BrideraGetCurTime)(JNIEnv *env, jclass cls)
{
	struct timespec now;
	clock_gettime(CLOCK_REALTIME, &now);
	return (jlong)now.tv_sec * 1000 + now.tv_nsec / 1000000;
}

JNIEXPORT jint FN(BrideraIsTTSSupport)(JNIEnv *env, jclass cls)
{
	log_line(env, "BrideraIsTTSSupport");
	return 0;
}

/* The licence server: every request is refused. */
JNIEXPORT jint FN(NaviHttpHandle)(JNIEnv *env, jclass cls, jint ret)
{
	log_line(env, "NaviHttpHandle ret=%d", ret);
	return 1;
}

JNIEXPORT void FN(SetIMEI)(JNIEnv *env, jclass cls, jstring strIMEI)
{
	log_line(env, "SetIMEI strIMEI=%s", copy(env, strIMEI, imei, sizeof imei));
}

JNIEXPORT void FN(SetMAC)(JNIEnv *env, jclass cls, jstring strMac)
{
	log_line(env, "SetMAC strMac=%s", copy(env, strMac, mac, sizeof mac));
}

JNIEXPORT void FN(InputCallBack)(JNIEnv *env, jclass cls, jstring strSerial, jint result)
{
	char s[1024];
	log_line(env, "InputCallBack strSerial=%s result=%d", copy(env, strSerial, s, sizeof s), result);
}

JNIEXPORT void FN(InputCallBackCancel)(JNIEnv *env, jclass cls)
{
	log_line(env, "InputCallBackCancel");
}

/* The engine starts when <map data>/MAPS holds a file. */
JNIEXPORT jint FN(BrideraEngineInit)(JNIEnv *env, jclass cls)
{
	char folder[1200], maps[1300], path[1600];
	struct stat st;
	struct dirent *entry;
	int found = 0;
	map_data_folder(env, folder, sizeof folder);
	snprintf(maps, sizeof maps, "%s/MAPS", folder);
	DIR *dir = opendir(maps);
	while (dir != NULL && !found && (entry = readdir(dir)) != NULL) {
		snprintf(path, sizeof path, "%s/%s", maps, entry->d_name);
		found = stat(path, &st) == 0 && S_ISREG(st.st_mode);
	}
	if (dir != NULL)
		closedir(dir);
	log_line(env, "BrideraEngineInit");
	return found ? 1 : 0;
}

JNIEXPORT void FN(PopUpWindowCallback)(JNIEnv *env, jclass cls)
{
	log_line(env, "PopUpWindowCallback");
}

JNIEXPORT jint FN(BrideraSetXYFromALocation)(JNIEnv *env, jclass cls, jint type, jdouble longitude, jdouble latitude, jint precision)
{
	log_line(env, "BrideraSetXYFromALocation type=%d longitude=%.6f latitude=%.6f precision=%d", type, longitude, latitude, precision);
	return 0;
}
