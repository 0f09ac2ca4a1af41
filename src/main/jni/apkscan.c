/*
 * libapkscan: SDCardFileScanner.scanApkFiles(root, handler) walks root and every folder below it
 * and hands the path of each .apk/.APK file to handler.onUpdateProgress(path). Symbolic links are
 * not followed.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

static int is_apk(const char *name)
{
    size_t len = strlen(name);
    return len > 4 && (strcmp(name + len - 4, ".apk") == 0 || strcmp(name + len - 4, ".APK") == 0);
}

static void scan(JNIEnv *env, jobject handler, jmethodID report, const char *dir)
{
    DIR *d = opendir(dir);
    struct dirent *entry;

    if (d == NULL)
        return;
    while ((entry = readdir(d)) != NULL && !(*env)->ExceptionCheck(env)) {
        struct stat st;
        char *path;

        if (strcmp(entry->d_name, ".") == 0 || strcmp(entry->d_name, "..") == 0)
            continue;
        path = malloc(strlen(dir) + strlen(entry->d_name) + 2);
        if (path == NULL)
            break;
        sprintf(path, "%s/%s", dir, entry->d_name);
        if (lstat(path, &st) == 0) {
            if (S_ISDIR(st.st_mode)) {
                scan(env, handler, report, path);
            } else if (S_ISREG(st.st_mode) && is_apk(entry->d_name)) {
                jstring jpath = (*env)->NewStringUTF(env, path);
                (*env)->CallVoidMethod(env, handler, report, jpath);
                (*env)->DeleteLocalRef(env, jpath);
            }
        }
        free(path);
    }
    closedir(d);
}

JNIEXPORT void JNICALL
Java_galdevio_android_filesystem_SDCardFileScanner_scanApkFiles(JNIEnv *env, jobject self,
                                                               jstring root, jobject handler)
{
    jclass handlerClass;
    jmethodID report;
    const char *dir;

    if (root == NULL || handler == NULL)
        return;
    handlerClass = (*env)->FindClass(env, "galdevio/android/filesystem/ApkScanHandler");
    if (handlerClass == NULL)
        return;
    report = (*env)->GetMethodID(env, handlerClass, "onUpdateProgress", "(Ljava/lang/String;)V");
    if (report == NULL)
        return;
    dir = (*env)->GetStringUTFChars(env, root, NULL);
    if (dir == NULL)
        return;
    scan(env, handler, report, dir);
    (*env)->ReleaseStringUTFChars(env, root, dir);
}
