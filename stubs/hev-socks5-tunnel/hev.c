/* Stand-in for libhev-socks5-tunnel, the tun-to-SOCKS5 forwarder: it checks the config's SOCKS5 server
 * and auth (RFC 1928, 1929), then one thread counts what it reads from the tun; it forwards nothing. */
#include <jni.h>
#include <arpa/inet.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define JNI(name) JNICALL Java_shop_lyxe_lyxe_1app_TProxyService_##name

static pthread_t worker;
static int running, tun_fd, stop_pipe[2];
static jlong stats[4]; /* tx packets, tx bytes, rx packets, rx bytes */

static int io(int s, unsigned char *buf, size_t len, int writing)
{
    return (writing ? send(s, buf, len, MSG_NOSIGNAL) : recv(s, buf, len, MSG_WAITALL)) == (ssize_t)len;
}

/* Connects to the SOCKS5 server and authenticates; 1 on success. */
static int socks_auth(const char *addr, int port, const char *user, const char *pass)
{
    struct sockaddr_in sa = { .sin_family = AF_INET, .sin_port = htons(port) };
    unsigned char buf[515] = { 5, 1, 2 };
    size_t ul = strlen(user), pl = strlen(pass);
    int s = socket(AF_INET, SOCK_STREAM, 0);
    int ok = inet_pton(AF_INET, addr, &sa.sin_addr) == 1 && connect(s, (struct sockaddr *)&sa, sizeof sa) == 0
        && io(s, buf, 3, 1) && io(s, buf, 2, 0) && buf[0] == 5 && buf[1] == 2;
    if (ok) {
        buf[0] = 1;
        buf[1] = ul;
        memcpy(buf + 2, user, ul);
        buf[2 + ul] = pl;
        memcpy(buf + 3 + ul, pass, pl);
        ok = io(s, buf, 3 + ul + pl, 1) && io(s, buf, 2, 0) && buf[0] == 1 && buf[1] == 0;
    }
    close(s);
    return ok;
}

static void *read_tun(void *arg)
{
    unsigned char buf[65536];
    struct pollfd fds[2] = { { stop_pipe[0], POLLIN, 0 }, { tun_fd, POLLIN, 0 } };
    int nfds = 2;
    for (;;) {
        poll(fds, nfds, 20);
        if (fds[0].revents) return arg;
        ssize_t n = nfds == 2 && (fds[1].revents & POLLIN) ? read(tun_fd, buf, sizeof buf) : 0;
        if (n > 0) {
            stats[0]++;
            stats[1] += n;
        }
        /* After a round with nothing read (a plain file at its end), wait on the stop pipe alone. */
        nfds = n > 0 || nfds == 1 ? 2 : 1;
    }
}

JNIEXPORT jboolean JNI(TProxyStartService)(JNIEnv *env, jobject self, jstring path, jint fd)
{
    if (running || fcntl(fd, F_GETFD) == -1) return JNI_FALSE;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "r");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!f) return JNI_FALSE;
    char line[512], port[16] = "", addr[64] = "", user[256] = "", pass[256] = "";
    while (fgets(line, sizeof line, f)) {
        sscanf(line, " port: %15[0-9]", port);
        sscanf(line, " address: %63[0-9.]", addr);
        sscanf(line, " username: '%255[^']'", user);
        sscanf(line, " password: '%255[^']'", pass);
    }
    fclose(f);
    if (!socks_auth(addr, atoi(port), user, pass) || pipe(stop_pipe) != 0) return JNI_FALSE;
    memset(stats, 0, sizeof stats);
    tun_fd = fd;
    running = pthread_create(&worker, NULL, read_tun, NULL) == 0;
    if (!running) {
        close(stop_pipe[0]);
        close(stop_pipe[1]);
    }
    return running;
}

JNIEXPORT jboolean JNI(TProxyStopService)(JNIEnv *env, jobject self)
{
    if (!running) return JNI_FALSE;
    if (write(stop_pipe[1], "x", 1) == 1) pthread_join(worker, NULL);
    close(stop_pipe[0]);
    close(stop_pipe[1]);
    running = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNI(TProxyIsRunning)(JNIEnv *env, jobject self)
{
    return running;
}

JNIEXPORT jlongArray JNI(TProxyGetStats)(JNIEnv *env, jobject self)
{
    jlongArray a = (*env)->NewLongArray(env, 4);
    if (a) (*env)->SetLongArrayRegion(env, a, 0, 4, stats);
    return a;
}
