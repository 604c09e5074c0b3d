/*
 * Stand-in for the app's native FFmpeg media-info library (libmediainfo), written for this app
 * from its caller Incredibletool.mediaInfo: it hands the arguments on to Debian's ffprobe program
 * and returns what that prints.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <fcntl.h>
#include <spawn.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/wait.h>
#include <errno.h>

extern char **environ;

/*
 * Runs "ffprobe" with the arguments in cmd and returns its standard output, or an empty string
 * when it could not start.
 */
JNIEXPORT jstring JNICALL Java_incredible_inclib_processvideo_Incredibletool_mediaInfo(JNIEnv *env, jclass clazz,
        jobjectArray cmd) {
    jsize n = (*env)->GetArrayLength(env, cmd);
    char **argv = calloc(n + 2, sizeof(char *));
    jstring *strs = calloc(n, sizeof(jstring));
    jsize i;
    argv[0] = "ffprobe";
    for (i = 0; i < n; i++) {
        strs[i] = (jstring) (*env)->GetObjectArrayElement(env, cmd, i);
        argv[i + 1] = (char *) (*env)->GetStringUTFChars(env, strs[i], NULL);
    }
    argv[n + 1] = NULL;

    char *out = malloc(1);
    size_t len = 0;
    int fds[2];
    if (pipe2(fds, O_CLOEXEC) == 0) {
        /* stdin from /dev/null, stdout into the pipe */
        posix_spawn_file_actions_t actions;
        posix_spawn_file_actions_init(&actions);
        posix_spawn_file_actions_addopen(&actions, 0, "/dev/null", O_RDONLY, 0);
        posix_spawn_file_actions_adddup2(&actions, fds[1], 1);
        pid_t pid;
        int started = posix_spawnp(&pid, "ffprobe", &actions, NULL, argv, environ) == 0;
        posix_spawn_file_actions_destroy(&actions);
        close(fds[1]);
        if (started) {
            char buf[4096];
            ssize_t r;
            while ((r = read(fds[0], buf, sizeof(buf))) != 0) {
                if (r < 0) {
                    if (errno == EINTR) {
                        continue;
                    }
                    break;
                }
                out = realloc(out, len + r + 1);
                memcpy(out + len, buf, r);
                len += r;
            }
            int status;
            while (waitpid(pid, &status, 0) < 0 && errno == EINTR) {
            }
        }
        close(fds[0]);
    }
    out[len] = '\0';

    for (i = 0; i < n; i++) {
        (*env)->ReleaseStringUTFChars(env, strs[i], argv[i + 1]);
        (*env)->DeleteLocalRef(env, strs[i]);
    }
    free(strs);
    free(argv);
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}
