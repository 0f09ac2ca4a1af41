/*
 * libgaldevio-filesystem: FileItem.realSize(path) is the number of bytes in the regular files
 * under path, at any depth (the size of path itself when it is a file). Symbolic links are not
 * followed; what cannot be read counts 0.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

static jlong size_of(const char *path)
{
    struct stat st;
    DIR *d;
    struct dirent *entry;
    jlong size = 0;

    if (lstat(path, &st) != 0)
        return 0;
    if (S_ISREG(st.st_mode))
        return (jlong) st.st_size;
    if (!S_ISDIR(st.st_mode) || (d = opendir(path)) == NULL)
        return 0;
    while ((entry = readdir(d)) != NULL) {
        char *child;

        if (strcmp(entry->d_name, ".") == 0 || strcmp(entry->d_name, "..") == 0)
            continue;
        child = malloc(strlen(path) + strlen(entry->d_name) + 2);
        if (child == NULL)
            break;
        sprintf(child, "%s/%s", path, entry->d_name);
        size += size_of(child);
        free(child);
    }
    closedir(d);
    return size;
}

JNIEXPORT jlong JNICALL
Java_galdevio_filesystem_FileItem_realSize(JNIEnv *env, jobject self, jstring path)
{
    const char *cpath;
    jlong size;

    if (path == NULL)
        return 0;
    cpath = (*env)->GetStringUTFChars(env, path, NULL);
    if (cpath == NULL)
        return 0;
    size = size_of(cpath);
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    return size;
}
