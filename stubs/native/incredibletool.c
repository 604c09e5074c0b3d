/*
 * Stand-in for the app's native FFmpeg wrapper library (libincredibletool), written for this app
 * from its caller Incredibletool.run: instead of FFmpeg linked in, it hands the command line on
 * to Debian's ffmpeg program and returns its exit code.
 */
#include <jni.h>
#include <fcntl.h>
#include <spawn.h>
#include <stdlib.h>
#include <sys/wait.h>
#include <errno.h>

extern char **environ;

/* Options put in front of the caller's: no reading from stdin, errors only in the log. */
static const char *extra[] = {"-nostdin", "-hide_banner", "-loglevel", "error"};
#define NEXTRA (sizeof(extra) / sizeof(extra[0]))

/*
 * cmd is a whole command line, element 0 being "ffmpeg". logLevel is not used: the log is kept
 * to errors. Returns ffmpeg's exit code, or -1 when it could not start or did not end normally.
 */
JNIEXPORT jint JNICALL Java_incredible_inclib_processvideo_Incredibletool_run(JNIEnv *env, jobject thiz,
        jint logLevel, jobjectArray cmd) {
    jsize n = (*env)->GetArrayLength(env, cmd);
    char **argv = calloc(n + NEXTRA + 1, sizeof(char *));
    jstring *strs = calloc(n, sizeof(jstring));
    int argc = 0;
    jsize i;
    argv[argc++] = "ffmpeg";
    for (i = 0; i < (jsize) NEXTRA; i++) {
        argv[argc++] = (char *) extra[i];
    }
    for (i = 1; i < n; i++) {
        strs[i] = (jstring) (*env)->GetObjectArrayElement(env, cmd, i);
        argv[argc++] = (char *) (*env)->GetStringUTFChars(env, strs[i], NULL);
    }
    argv[argc] = NULL;

    /* stdin from /dev/null, stdout onto stderr: the JVM's stdout belongs to the test runner */
    posix_spawn_file_actions_t actions;
    posix_spawn_file_actions_init(&actions);
    posix_spawn_file_actions_addopen(&actions, 0, "/dev/null", O_RDONLY, 0);
    posix_spawn_file_actions_adddup2(&actions, 2, 1);

    int result = -1;
    pid_t pid;
    if (posix_spawnp(&pid, "ffmpeg", &actions, NULL, argv, environ) == 0) {
        int status = -1;
        while (waitpid(pid, &status, 0) < 0 && errno == EINTR) {
        }
        if (WIFEXITED(status)) {
            result = WEXITSTATUS(status);
        }
    }
    posix_spawn_file_actions_destroy(&actions);

    for (i = 1; i < n; i++) {
        (*env)->ReleaseStringUTFChars(env, strs[i], argv[NEXTRA + i]);
        (*env)->DeleteLocalRef(env, strs[i]);
    }
    free(strs);
    free(argv);
    return result;
}
