/*
 * STAND-IN for the native library "cproxy" (the maker's native proxy, which can't be had).
 *
 * It implements the natives that com.ixmelor.cproxy.CProxyJNI calls, plainly:
 * - init/shutdown start and stop a loopback HTTP proxy on a free port. It relays absolute-form
 *   requests and CONNECT tunnels straight to the origin: no acceleration servers and no TLS
 *   termination. After each relayed request it calls the Java method registered through
 *   setReportMetricsInfo with what it measured.
 * - The setters keep what they are given; getValueByString(1, host) answers the method type of the
 *   last request relayed for that host (1 GET, 2 POST, 3 other, 0 none).
 * - genKeysAndCerts makes a CA (unless a valid one comes in) and a server key and certificate with
 *   libcrypto; enableSSL checks that a key and certificate parse and match; disableSSL clears them.
 *
 * Built by the Maven build (gcc, the JDK's JNI headers, -lcrypto -lpthread) into target/native.
 */
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#include <openssl/bio.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/x509.h>
#include <openssl/x509v3.h>

#define MAX_OPTIONS 128
#define MAX_HOSTS 64
#define HEAD_MAX 16384
#define IDLE_TIMEOUT_MS 60000

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* what the setters give */
static int int_options[MAX_OPTIONS];
static char *string_options[MAX_OPTIONS];
static char *client_key;
static char **server_list;
static int server_count;
static long long server_time;
static char **tls_proxy_list;
static int tls_proxy_count;
static char *ssl_key_pem;
static char *ssl_cert_pem;

/* method type of the last request relayed, per host */
static char *method_hosts[MAX_HOSTS];
static int method_types[MAX_HOSTS];
static int method_next;

/* the Java callback for metrics */
static JavaVM *jvm;
static jclass report_class;
static jmethodID report_method;

/* the proxy */
static int listen_fd = -1;
static int proxy_port;
static pthread_t accept_thread;

static long long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static char *dup_jstring(JNIEnv *env, jstring s) {
    if (s == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static void free_list(char **list, int count) {
    for (int i = 0; i < count; i++) {
        free(list[i]);
    }
    free(list);
}

static char **dup_jarray(JNIEnv *env, jobjectArray array, int *count) {
    *count = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
    char **list = calloc(*count + 1, sizeof(char *));
    for (int i = 0; i < *count; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, array, i);
        list[i] = dup_jstring(env, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return list;
}

static int method_type(const char *method) {
    if (strcmp(method, "GET") == 0) return 1;
    if (strcmp(method, "POST") == 0) return 2;
    return 3;
}

static void remember_method(const char *host, int type) {
    pthread_mutex_lock(&lock);
    int slot = -1;
    for (int i = 0; i < MAX_HOSTS; i++) {
        if (method_hosts[i] != NULL && strcasecmp(method_hosts[i], host) == 0) {
            slot = i;
            break;
        }
    }
    if (slot < 0) {
        slot = method_next;
        method_next = (method_next + 1) % MAX_HOSTS;
        free(method_hosts[slot]);
        method_hosts[slot] = strdup(host);
    }
    method_types[slot] = type;
    pthread_mutex_unlock(&lock);
}

/* ---------------------------------------------------------------- relay */

struct exchange {
    int client;
    char host[256];
    char path[2048];
    int port;
    int type;
    int tunnel;
    long long t_start, t_head, t_dns, t_connect, t_sent, t_first, t_end;
    long long header_out, body_out, header_in, body_in;
    int status, error_sys;
};

static int send_all(int fd, const char *data, size_t length) {
    while (length > 0) {
        ssize_t n = send(fd, data, length, MSG_NOSIGNAL);
        if (n <= 0) {
            return -1;
        }
        data += n;
        length -= (size_t) n;
    }
    return 0;
}

static void send_text(int fd, const char *text) {
    send_all(fd, text, strlen(text));
}

static int connect_origin(struct exchange *ex) {
    struct addrinfo hints, *res = NULL, *ai;
    char port[16];
    memset(&hints, 0, sizeof(hints));
    hints.ai_socktype = SOCK_STREAM;
    snprintf(port, sizeof(port), "%d", ex->port);
    int rc = getaddrinfo(ex->host, port, &hints, &res);
    ex->t_dns = now_ms();
    if (rc != 0) {
        ex->error_sys = rc;
        return -1;
    }
    int fd = -1;
    for (ai = res; ai != NULL; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0) continue;
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) break;
        ex->error_sys = errno;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    ex->t_connect = now_ms();
    return fd;
}

/* counts response header and body bytes, and reads the status code */
static void count_response(struct exchange *ex, const char *data, ssize_t n, int *header_done, int *match) {
    static const char end[] = "\r\n\r\n";
    if (ex->status == 0 && n > 12 && strncmp(data, "HTTP/", 5) == 0) {
        const char *space = memchr(data, ' ', (size_t) n);
        if (space != NULL) ex->status = atoi(space + 1);
    }
    for (ssize_t i = 0; i < n; i++) {
        if (*header_done) {
            ex->body_in += n - i;
            return;
        }
        ex->header_in++;
        *match = data[i] == end[*match] ? *match + 1 : (data[i] == '\r' ? 1 : 0);
        if (*match == 4) *header_done = 1;
    }
}

/* relays both ways until the origin is done (and, for a tunnel, the client too) */
static void pump(struct exchange *ex, int origin) {
    char buffer[16384];
    int client_open = 1, origin_open = 1, header_done = ex->tunnel, match = 0;
    while (origin_open || (ex->tunnel && client_open)) {
        struct pollfd fds[2] = {{ex->client, client_open ? POLLIN : 0, 0}, {origin, origin_open ? POLLIN : 0, 0}};
        int ready = poll(fds, 2, IDLE_TIMEOUT_MS);
        if (ready <= 0) break;
        if (client_open && (fds[0].revents & (POLLIN | POLLHUP | POLLERR))) {
            ssize_t n = recv(ex->client, buffer, sizeof(buffer), 0);
            if (n <= 0 || send_all(origin, buffer, (size_t) n) < 0) {
                client_open = 0;
                shutdown(origin, SHUT_WR);
            } else {
                ex->body_out += n;
            }
        }
        if (origin_open && (fds[1].revents & (POLLIN | POLLHUP | POLLERR))) {
            ssize_t n = recv(origin, buffer, sizeof(buffer), 0);
            if (n > 0 && ex->t_first == 0) ex->t_first = now_ms();
            if (n <= 0 || send_all(ex->client, buffer, (size_t) n) < 0) {
                origin_open = 0;
                shutdown(ex->client, SHUT_WR);
            } else if (ex->tunnel) {
                ex->body_in += n;
            } else {
                count_response(ex, buffer, n, &header_done, &match);
            }
        }
    }
}

static void report(struct exchange *ex) {
    pthread_mutex_lock(&lock);
    jclass cls = report_class;
    jmethodID method = report_method;
    pthread_mutex_unlock(&lock);
    if (cls == NULL || method == NULL) return;

    JNIEnv *env;
    if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL) != JNI_OK) return;
    long long first = ex->t_first ? ex->t_first : ex->t_end;
    long long sent = ex->t_sent ? ex->t_sent : ex->t_connect;
    jlong timing[9] = {ex->t_start, ex->t_head - ex->t_start, ex->t_dns - ex->t_head, ex->t_connect - ex->t_dns,
                       sent - ex->t_connect, first - sent, ex->t_end - first, 0, ex->t_end - ex->t_start};
    jlong bytes[8] = {ex->header_out + ex->body_out, ex->header_in + ex->body_in, 0, 0,
                      ex->header_out, ex->body_out, ex->header_in, ex->body_in};
    jlong network[6] = {ex->status > 0 || ex->tunnel ? 0 : 2, ex->error_sys, 0, 0, ex->tunnel ? 200 : ex->status, ex->status};
    jlong ssl[12] = {0};
    char extra[128];
    snprintf(extra, sizeof(extra), "{\"relay\":\"direct\",\"tunnel\":%s,\"port\":%d}", ex->tunnel ? "true" : "false", ex->port);

    jlongArray a0 = (*env)->NewLongArray(env, 9), a1 = (*env)->NewLongArray(env, 8);
    jlongArray a2 = (*env)->NewLongArray(env, 6), a3 = (*env)->NewLongArray(env, 12);
    (*env)->SetLongArrayRegion(env, a0, 0, 9, timing);
    (*env)->SetLongArrayRegion(env, a1, 0, 8, bytes);
    (*env)->SetLongArrayRegion(env, a2, 0, 6, network);
    (*env)->SetLongArrayRegion(env, a3, 0, 12, ssl);
    jstring host = (*env)->NewStringUTF(env, ex->host);
    jstring path = (*env)->NewStringUTF(env, ex->path);
    jstring json = (*env)->NewStringUTF(env, extra);
    (*env)->CallStaticVoidMethod(env, cls, method, 0, host, ex->port, path, ex->type, ex->tunnel, a0, a1, a2, a3, json);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*jvm)->DetachCurrentThread(jvm);
}

/* parses "host[:port]" */
static void split_host(const char *authority, size_t length, struct exchange *ex, int default_port) {
    const char *colon = memchr(authority, ':', length);
    size_t host_length = colon ? (size_t) (colon - authority) : length;
    if (host_length >= sizeof(ex->host)) host_length = sizeof(ex->host) - 1;
    memcpy(ex->host, authority, host_length);
    ex->host[host_length] = '\0';
    ex->port = colon ? atoi(colon + 1) : default_port;
}

static void *serve(void *arg) {
    struct exchange *ex = arg;
    char head[HEAD_MAX + 1];
    size_t length = 0;
    char *end = NULL;
    while (end == NULL && length < HEAD_MAX) {
        ssize_t n = recv(ex->client, head + length, HEAD_MAX - length, 0);
        if (n <= 0) break;
        length += (size_t) n;
        head[length] = '\0';
        end = strstr(head, "\r\n\r\n");
    }
    ex->t_head = now_ms();
    char method[16], target[2048];
    int origin = -1;
    if (end == NULL || sscanf(head, "%15s %2047s", method, target) != 2) {
        send_text(ex->client, "HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
        goto done;
    }
    ex->type = method_type(method);
    if (strcmp(method, "CONNECT") == 0) {
        ex->tunnel = 1;
        split_host(target, strlen(target), ex, 443);
        snprintf(ex->path, sizeof(ex->path), "%s", target);
    } else if (strncasecmp(target, "http://", 7) == 0) {
        const char *authority = target + 7;
        const char *slash = strchr(authority, '/');
        split_host(authority, slash ? (size_t) (slash - authority) : strlen(authority), ex, 80);
        snprintf(ex->path, sizeof(ex->path), "%s", slash ? slash : "/");
    } else {
        send_text(ex->client, "HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
        goto done;
    }
    remember_method(ex->host, ex->type);
    origin = connect_origin(ex);
    if (origin < 0) {
        send_text(ex->client, "HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
        ex->status = 502;
        ex->t_end = now_ms();
        report(ex);
        goto done;
    }
    if (ex->tunnel) {
        send_text(ex->client, "HTTP/1.1 200 Connection Established\r\n\r\n");
    } else {
        /* origin-form request line, hop-by-hop headers dropped, one request per connection */
        char out[HEAD_MAX + 4096];
        int n = snprintf(out, sizeof(out), "%s %s HTTP/1.1\r\n", method, ex->path);
        char *line = strstr(head, "\r\n") + 2;
        while (line < end + 2) {
            char *next = strstr(line, "\r\n") + 2;
            if (strncasecmp(line, "Proxy-Connection:", 17) != 0 && strncasecmp(line, "Connection:", 11) != 0
                && strncasecmp(line, "Keep-Alive:", 11) != 0 && n + (next - line) < (int) sizeof(out) - 64) {
                memcpy(out + n, line, (size_t) (next - line));
                n += (int) (next - line);
            }
            line = next;
        }
        n += snprintf(out + n, sizeof(out) - (size_t) n, "Connection: close\r\n\r\n");
        send_all(origin, out, (size_t) n);
        ex->header_out = n;
        size_t rest = length - (size_t) (end + 4 - head);
        if (rest > 0) {
            send_all(origin, end + 4, rest);
            ex->body_out += (long long) rest;
        }
    }
    ex->t_sent = now_ms();
    pump(ex, origin);
    ex->t_end = now_ms();
    report(ex);
done:
    if (origin >= 0) close(origin);
    close(ex->client);
    free(ex);
    return NULL;
}

static void *accept_loop(void *arg) {
    int fd = (int) (long) arg;
    for (;;) {
        int client = accept(fd, NULL, NULL);
        if (client < 0) {
            if (errno == EINTR) continue;
            break;
        }
        struct exchange *ex = calloc(1, sizeof(struct exchange));
        ex->client = client;
        ex->t_start = now_ms();
        pthread_t thread;
        if (pthread_create(&thread, NULL, serve, ex) == 0) {
            pthread_detach(thread);
        } else {
            close(client);
            free(ex);
        }
    }
    return NULL;
}

static int stop_proxy(void) {
    if (listen_fd < 0) return 0;
    shutdown(listen_fd, SHUT_RDWR);
    close(listen_fd);
    pthread_join(accept_thread, NULL);
    listen_fd = -1;
    proxy_port = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixmelor_cproxy_CProxyJNI_init(JNIEnv *env, jclass cls) {
    stop_proxy();
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0) return 2;
    int on = 1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof(on));
    struct sockaddr_in address;
    memset(&address, 0, sizeof(address));
    address.sin_family = AF_INET;
    address.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    socklen_t size = sizeof(address);
    if (bind(fd, (struct sockaddr *) &address, size) < 0 || listen(fd, 64) < 0
        || getsockname(fd, (struct sockaddr *) &address, &size) < 0) {
        close(fd);
        return 2;
    }
    listen_fd = fd;
    proxy_port = ntohs(address.sin_port);
    if (pthread_create(&accept_thread, NULL, accept_loop, (void *) (long) fd) != 0) {
        close(fd);
        listen_fd = -1;
        return 2;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixmelor_cproxy_CProxyJNI_shutdown(JNIEnv *env, jclass cls) {
    return stop_proxy();
}

JNIEXPORT jint JNICALL Java_com_ixmelor_cproxy_CProxyJNI_getPort(JNIEnv *env, jclass cls) {
    return proxy_port;
}

/* ---------------------------------------------------------------- settings */

JNIEXPORT jint JNICALL Java_com_ixmelor_cproxy_CProxyJNI_setValue(JNIEnv *env, jclass cls, jint key, jint value) {
    if (key < 0 || key >= MAX_OPTIONS) return -1;
    pthread_mutex_lock(&lock);
    int_options[key] = value;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL Java_com_ixmelor_cproxy_CProxyJNI_setString(JNIEnv *env, jclass cls, jint key, jstring value) {
    if (key < 0 || key >= MAX_OPTIONS) return;
    char *copy = dup_jstring(env, value);
    pthread_mutex_lock(&lock);
    free(string_options[key]);
    string_options[key] = copy;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_ixmelor_cproxy_CProxyJNI_setClientKey(JNIEnv *env, jclass cls, jstring key) {
    char *copy = dup_jstring(env, key);
    pthread_mutex_lock(&lock);
    free(client_key);
    client_key = copy;
    pthread_mutex_unlock(&lock);
}

/* replaces a kept list of strings with a copy of the given array */
static void keep_list(JNIEnv *env, jobjectArray array, char ***list, int *count) {
    int new_count;
    char **copy = dup_jarray(env, array, &new_count);
    pthread_mutex_lock(&lock);
    free_list(*list, *count);
    *list = copy;
    *count = new_count;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_ixmelor_cproxy_CProxyJNI_setServerList(JNIEnv *env, jclass cls, jobjectArray servers) {
    keep_list(env, servers, &server_list, &server_count);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_ixmelor_cproxy_CProxyJNI_setServerTime(JNIEnv *env, jclass cls, jlong time) {
    pthread_mutex_lock(&lock);
    server_time = time;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_ixmelor_cproxy_CProxyJNI_setTLSProxyList(JNIEnv *env, jclass cls, jobjectArray proxies) {
    keep_list(env, proxies, &tls_proxy_list, &tls_proxy_count);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_ixmelor_cproxy_CProxyJNI_getValueByString(JNIEnv *env, jclass cls, jint key, jstring value) {
    if (key != 1 || value == NULL) return -1;
    char *host = dup_jstring(env, value);
    int type = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_HOSTS; i++) {
        if (method_hosts[i] != NULL && strcasecmp(method_hosts[i], host) == 0) {
            type = method_types[i];
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    free(host);
    return type;
}

JNIEXPORT void JNICALL Java_com_ixmelor_cproxy_CProxyJNI_setReportMetricsInfo(JNIEnv *env, jclass cls, jstring cName, jstring mName) {
    char *name = dup_jstring(env, mName);
    jmethodID method = (*env)->GetStaticMethodID(env, cls, name,
            "(ILjava/lang/String;ILjava/lang/String;II[J[J[J[JLjava/lang/String;)V");
    free(name);
    if (method == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    pthread_mutex_lock(&lock);
    (*env)->GetJavaVM(env, &jvm);
    if (report_class != NULL) (*env)->DeleteGlobalRef(env, report_class);
    report_class = (*env)->NewGlobalRef(env, cls);
    report_method = method;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_ixmelor_cproxy_CProxyJNI_setReportSuspendedInfo(JNIEnv *env, jclass cls, jstring cName, jstring mName) {
    /* the stand-in never suspends, so the suspend callback is not kept */
}

JNIEXPORT void JNICALL Java_com_ixmelor_cproxy_CProxyJNI_reportMetricsPlaceholder(JNIEnv *env, jclass cls, jint message,
        jstring address, jint size, jstring url, jint method, jint type, jlongArray r0, jlongArray r1, jlongArray r2,
        jlongArray r3, jstring extra) {
}

JNIEXPORT void JNICALL Java_com_ixmelor_cproxy_CProxyJNI_reportSuspendedPlaceholder(JNIEnv *env, jclass cls, jstring message, jstring reason) {
}

/* ---------------------------------------------------------------- keys and certificates */

static EVP_PKEY *read_key(const char *pem) {
    if (pem == NULL) return NULL;
    BIO *bio = BIO_new_mem_buf(pem, -1);
    EVP_PKEY *key = PEM_read_bio_PrivateKey(bio, NULL, NULL, NULL);
    BIO_free(bio);
    return key;
}

static X509 *read_cert(const char *pem) {
    if (pem == NULL) return NULL;
    BIO *bio = BIO_new_mem_buf(pem, -1);
    X509 *cert = PEM_read_bio_X509(bio, NULL, NULL, NULL);
    BIO_free(bio);
    return cert;
}

static int cert_in_date(X509 *cert) {
    return X509_cmp_current_time(X509_get0_notBefore(cert)) < 0 && X509_cmp_current_time(X509_get0_notAfter(cert)) > 0;
}

static jstring pem_string(JNIEnv *env, EVP_PKEY *key, X509 *cert) {
    BIO *bio = BIO_new(BIO_s_mem());
    if (key != NULL) PEM_write_bio_PrivateKey(bio, key, NULL, NULL, 0, NULL, NULL);
    if (cert != NULL) PEM_write_bio_X509(bio, cert);
    BIO_write(bio, "", 1);
    char *data;
    BIO_get_mem_data(bio, &data);
    jstring result = (*env)->NewStringUTF(env, data);
    BIO_free(bio);
    return result;
}

static void add_extension(X509 *cert, X509 *issuer, int nid, const char *value) {
    X509V3_CTX ctx;
    X509V3_set_ctx(&ctx, issuer, cert, NULL, NULL, 0);
    X509_EXTENSION *extension = X509V3_EXT_conf_nid(NULL, &ctx, nid, value);
    if (extension != NULL) {
        X509_add_ext(cert, extension, -1);
        X509_EXTENSION_free(extension);
    }
}

static X509 *make_cert(EVP_PKEY *key, const char *common_name, X509 *issuer, EVP_PKEY *issuer_key, long days) {
    static long serial = 1;
    X509 *cert = X509_new();
    X509_set_version(cert, 2);
    ASN1_INTEGER_set(X509_get_serialNumber(cert), (long) time(NULL) * 100 + serial++ % 100);
    X509_gmtime_adj(X509_getm_notBefore(cert), -3600);
    X509_gmtime_adj(X509_getm_notAfter(cert), days * 24 * 3600);
    X509_set_pubkey(cert, key);
    X509_NAME *name = X509_get_subject_name(cert);
    X509_NAME_add_entry_by_txt(name, "O", MBSTRING_UTF8, (const unsigned char *) "Ixmelor SDK", -1, -1, 0);
    X509_NAME_add_entry_by_txt(name, "CN", MBSTRING_UTF8, (const unsigned char *) common_name, -1, -1, 0);
    X509_set_issuer_name(cert, issuer != NULL ? X509_get_subject_name(issuer) : name);
    return cert;
}

JNIEXPORT jobjectArray JNICALL Java_com_ixmelor_cproxy_CProxyJNI_genKeysAndCerts(JNIEnv *env, jclass cls,
        jobjectArray hosts, jstring serverKey, jstring caKey, jstring unused, jstring caCert) {
    char *ca_key_pem = dup_jstring(env, caKey), *ca_cert_pem = dup_jstring(env, caCert), *key_pem = dup_jstring(env, serverKey);
    EVP_PKEY *ca_key = read_key(ca_key_pem);
    X509 *ca = read_cert(ca_cert_pem);
    int new_ca = ca_key == NULL || ca == NULL || !cert_in_date(ca) || X509_check_private_key(ca, ca_key) != 1;
    if (new_ca) {
        EVP_PKEY_free(ca_key);
        X509_free(ca);
        ca_key = EVP_PKEY_Q_keygen(NULL, NULL, "EC", "P-256");
        ca = make_cert(ca_key, "Ixmelor Local CA", NULL, NULL, 3650);
        add_extension(ca, ca, NID_basic_constraints, "critical,CA:TRUE");
        add_extension(ca, ca, NID_key_usage, "critical,keyCertSign,cRLSign");
        add_extension(ca, ca, NID_subject_key_identifier, "hash");
        X509_sign(ca, ca_key, EVP_sha256());
    }
    EVP_PKEY *key = read_key(key_pem);
    if (key == NULL) key = EVP_PKEY_Q_keygen(NULL, NULL, "EC", "P-256");

    int count;
    char **names = dup_jarray(env, hosts, &count);
    size_t san_length = 1;
    for (int i = 0; i < count; i++) san_length += strlen(names[i]) + 5;
    char *san = calloc(san_length, 1);
    for (int i = 0; i < count; i++) {
        if (i > 0) strcat(san, ",");
        strcat(san, "DNS:");
        strcat(san, names[i]);
    }
    X509 *cert = make_cert(key, count > 0 ? names[0] : "localhost", ca, ca_key, 365);
    add_extension(cert, ca, NID_basic_constraints, "critical,CA:FALSE");
    add_extension(cert, ca, NID_ext_key_usage, "serverAuth");
    if (count > 0) add_extension(cert, ca, NID_subject_alt_name, san);
    X509_sign(cert, ca_key, EVP_sha256());

    jobjectArray result = (*env)->NewObjectArray(env, 4, (*env)->FindClass(env, "java/lang/String"), NULL);
    (*env)->SetObjectArrayElement(env, result, 0, pem_string(env, key, NULL));
    (*env)->SetObjectArrayElement(env, result, 2, pem_string(env, NULL, cert));
    if (new_ca) {
        (*env)->SetObjectArrayElement(env, result, 1, pem_string(env, ca_key, NULL));
        (*env)->SetObjectArrayElement(env, result, 3, pem_string(env, NULL, ca));
    }
    free(san);
    free_list(names, count);
    X509_free(cert);
    X509_free(ca);
    EVP_PKEY_free(key);
    EVP_PKEY_free(ca_key);
    free(ca_key_pem);
    free(ca_cert_pem);
    free(key_pem);
    return result;
}

JNIEXPORT jint JNICALL Java_com_ixmelor_cproxy_CProxyJNI_enableSSL(JNIEnv *env, jclass cls, jstring keyPem, jstring certPem) {
    if (keyPem == NULL || certPem == NULL) return 100;
    char *key_text = dup_jstring(env, keyPem), *cert_text = dup_jstring(env, certPem);
    EVP_PKEY *key = read_key(key_text);
    X509 *cert = read_cert(cert_text);
    int rc = key == NULL ? 101 : cert == NULL ? 102 : X509_check_private_key(cert, key) != 1 ? 103 : !cert_in_date(cert) ? 104 : 0;
    EVP_PKEY_free(key);
    X509_free(cert);
    pthread_mutex_lock(&lock);
    free(ssl_key_pem);
    free(ssl_cert_pem);
    ssl_key_pem = rc == 0 ? key_text : NULL;
    ssl_cert_pem = rc == 0 ? cert_text : NULL;
    pthread_mutex_unlock(&lock);
    if (rc != 0) {
        free(key_text);
        free(cert_text);
    }
    return rc;
}

JNIEXPORT jint JNICALL Java_com_ixmelor_cproxy_CProxyJNI_disableSSL(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    free(ssl_key_pem);
    free(ssl_cert_pem);
    ssl_key_pem = NULL;
    ssl_cert_pem = NULL;
    pthread_mutex_unlock(&lock);
    return 0;
}
