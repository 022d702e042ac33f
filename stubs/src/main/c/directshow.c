/*
 * Stand-in for the DirectShow library JavaNativeMediaDirectShow (see README). It is not DirectShow
 * and draws nothing: it plays uncompressed RIFF media (WAVE with PCM; AVI with BI_RGB 24 or 32 bit
 * video and PCM audio) by the media's own clock and calls the Java side back, for DSVideoSystem,
 * the player of part 002, NativeMethods of part 001 and JAudioRenderer. What the graph is told
 * about windows and canvas sizes is reported on stderr, one line each.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define NATIVE_API_VERSION 12
#define API_LEVEL 1
#define S_OK 0
#define E_FAIL ((jint) 0x80004005)
#define E_FILE_NOT_FOUND ((jint) 0x80070002)
/* 100 ns units a second */
#define UNITS 10000000LL
#define AUDIO_LEAD (UNITS / 4)
#define MAX_STREAMS 16
#define FN(cls, name) Java_ips_media_jnm_impl_directshow_##cls##_##name

typedef struct {
	int64_t off;
	int32_t size;
} chunk_t;

typedef struct {
	chunk_t *at;
	int count, cap;
} chunks_t;

typedef struct {
	pthread_mutex_t lock;
	jobject player;		/* weak global reference */
	jobject renderer;	/* global reference to the JAudioRenderer, or NULL */
	int api001;			/* driven through NativeMethods: times in ns, frames as R,G,B */
	jlong requestId;
	/* from here on: the opened media and where it is played */
	int opened;
	FILE *fp;			/* NULL: the media is read through the player */
	char streams[MAX_STREAMS];
	int nstreams;
	int vbits, vwidth, vheight;	/* vheight as in the bitmap header: positive is bottom-up */
	int64_t vperiod;
	int arate, abits, achannels, ablock, abyterate;
	chunks_t video, audio;
	int64_t duration, base, wallStart, abytes;
	int started, formatSent, audioOpen, vnext, anext;
	int32_t aoff;
	jbyteArray frame;
	uint8_t *buf;
	size_t bufcap;
} ctx_t;

typedef struct {
	jobject renderer;	/* weak global reference */
} rctx_t;

static void report(const char *fmt, ...)
{
	va_list ap;
	va_start(ap, fmt);
	fprintf(stderr, "DirectShow stand-in: ");
	vfprintf(stderr, fmt, ap);
	fputc('\n', stderr);
	va_end(ap);
}

static int64_t now100(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * UNITS + ts.tv_nsec / 100;
}

static ctx_t *C(JNIEnv *env, jobject bb)
{
	return bb ? (*env)->GetDirectBufferAddress(env, bb) : NULL;
}

static jmethodID mid(JNIEnv *env, jobject o, const char *name, const char *sig)
{
	jclass k = (*env)->GetObjectClass(env, o);
	jmethodID m = (*env)->GetMethodID(env, k, name, sig);
	(*env)->DeleteLocalRef(env, k);
	return m;
}

/* Calls a Java method; an exception it throws is printed and cleared. */
static jvalue call(JNIEnv *env, jobject o, char type, const char *name, const char *sig, ...)
{
	jvalue r;
	va_list ap;
	jmethodID m = mid(env, o, name, sig);
	r.j = 0;
	if (m == NULL) {
		(*env)->ExceptionClear(env);
		report("no method %s%s", name, sig);
		return r;
	}
	va_start(ap, sig);
	switch (type) {
	case 'V': (*env)->CallVoidMethodV(env, o, m, ap); break;
	case 'Z': r.z = (*env)->CallBooleanMethodV(env, o, m, ap); break;
	case 'I': r.i = (*env)->CallIntMethodV(env, o, m, ap); break;
	case 'J': r.j = (*env)->CallLongMethodV(env, o, m, ap); break;
	default: r.l = (*env)->CallObjectMethodV(env, o, m, ap); break;
	}
	va_end(ap);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
		r.j = 0;
		if (type == 'I')
			r.i = -1;
	}
	return r;
}

static uint32_t u32(const uint8_t *p)
{
	return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24;
}

static uint16_t u16(const uint8_t *p)
{
	return p[0] | p[1] << 8;
}

/* Reads media bytes: from the file, or through the player's stream source. bulk data goes through
 * the player's asynchronous requests, headers through readSync. */
static int rd(JNIEnv *env, ctx_t *c, int64_t off, void *dst, int len, int bulk)
{
	jint n = -1;
	if (c->fp) {
		if (fseeko(c->fp, off, SEEK_SET) != 0)
			return -1;
		return (int) fread(dst, 1, len, c->fp);
	}
	if (!bulk) {
		jbyteArray a = (*env)->NewByteArray(env, len);
		n = call(env, c->player, 'I', "readSync", "(J[BI)I", (jlong) off, a, (jint) len).i;
		if (n > 0)
			(*env)->GetByteArrayRegion(env, a, 0, n, dst);
		(*env)->DeleteLocalRef(env, a);
		return n;
	}
	jobject bb = (*env)->NewDirectByteBuffer(env, dst, len);
	call(env, c->player, 'V', "request", "(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;J)V", NULL, (jlong) off, bb,
			++c->requestId);
	if (c->api001) {
		/* part 001's reader thread fills the buffer, then sets its limit to the count read */
		for (int i = 0; i < 5000; i++) {
			jint limit = call(env, bb, 'I', "limit", "()I").i;
			if (limit != len || call(env, bb, 'I', "position", "()I").i != 0) {
				n = limit;
				break;
			}
			usleep(1000);
		}
	} else {
		/* part 002's waitForNext hands the request back filled */
		jobject req = call(env, c->player, 'L', "waitForNext", "(J)Lips/media/jnm/impl/directshow/AsyncReadRequest;",
				(jlong) 1000).l;
		if (req != NULL) {
			n = call(env, bb, 'I', "position", "()I").i;
			(*env)->DeleteLocalRef(env, req);
		}
	}
	(*env)->DeleteLocalRef(env, bb);
	return n;
}

static int add(chunks_t *a, int64_t off, int32_t size)
{
	if (a->count == a->cap) {
		chunk_t *at = realloc(a->at, (a->cap = a->cap ? 2 * a->cap : 64) * sizeof(chunk_t));
		if (at == NULL)
			return -1;
		a->at = at;
	}
	a->at[a->count].off = off;
	a->at[a->count++].size = size;
	return 0;
}

static const char *waveFormat(ctx_t *c, const uint8_t *f, int len)
{
	if (len < 16 || u16(f) != 1)
		return "audio is not PCM";
	c->achannels = u16(f + 2);
	c->arate = u32(f + 4);
	c->abyterate = u32(f + 8);
	c->ablock = u16(f + 12);
	c->abits = u16(f + 14);
	return c->ablock > 0 && c->abyterate > 0 ? NULL : "bad PCM format";
}

/* Walks the chunks in [off, end) and notes formats and where the media data lies. */
static const char *walk(JNIEnv *env, ctx_t *c, int64_t off, int64_t end)
{
	uint8_t h[12], d[64];
	const char *e;
	while (off + 8 <= end) {
		if (rd(env, c, off, h, 12, 0) < 8)
			return "truncated RIFF file";
		uint32_t size = u32(h + 4);
		int64_t data = off + 8, next = data + size + (size & 1);
		int dlen = size < sizeof d ? (int) size : (int) sizeof d;
		if (!memcmp(h, "LIST", 4)) {
			if (!memcmp(h + 8, "strl", 4) && c->nstreams < MAX_STREAMS)
				c->streams[c->nstreams++] = '?';
			if (!memcmp(h + 8, "hdrl", 4) || !memcmp(h + 8, "strl", 4) || !memcmp(h + 8, "movi", 4)
					|| !memcmp(h + 8, "rec ", 4))
				if ((e = walk(env, c, data + 4, next < end ? next : end)) != NULL)
					return e;
		} else if (!memcmp(h, "strh", 4) || !memcmp(h, "strf", 4) || !memcmp(h, "fmt ", 4)) {
			char *type = c->nstreams ? &c->streams[c->nstreams - 1] : NULL;
			if (rd(env, c, data, d, dlen, 0) < dlen)
				return "truncated RIFF file";
			if (!memcmp(h, "fmt ", 4)) {
				if ((e = waveFormat(c, d, dlen)) != NULL)
					return e;
			} else if (type == NULL || dlen < 16) {
				return "bad stream header";
			} else if (!memcmp(h, "strh", 4)) {
				if (!memcmp(d, "vids", 4) && dlen >= 28 && u32(d + 24) > 0) {
					*type = 'v';
					c->vperiod = UNITS * u32(d + 20) / u32(d + 24);
				} else if (!memcmp(d, "auds", 4)) {
					*type = 'a';
				} else {
					return "unsupported stream type";
				}
			} else if (*type == 'a') {
				if ((e = waveFormat(c, d, dlen)) != NULL)
					return e;
			} else if (dlen < 20 || u32(d + 16) != 0 || (u16(d + 14) != 24 && u16(d + 14) != 32)) {
				return "video is not BI_RGB with 24 or 32 bit";
			} else {
				c->vwidth = (int32_t) u32(d + 4);
				c->vheight = (int32_t) u32(d + 8);
				c->vbits = u16(d + 14);
			}
		} else if (!memcmp(h, "data", 4)) {
			if (add(&c->audio, data, size))
				return "out of memory";
		} else if (h[0] >= '0' && h[0] <= '9' && h[1] >= '0' && h[1] <= '9') {
			int n = (h[0] - '0') * 10 + h[1] - '0';
			char type = n < c->nstreams ? c->streams[n] : 0;
			if (type == 'v' && (!memcmp(h + 2, "db", 2) || !memcmp(h + 2, "dc", 2)) && add(&c->video, data, size))
				return "out of memory";
			if (type == 'a' && !memcmp(h + 2, "wb", 2) && add(&c->audio, data, size))
				return "out of memory";
		}
		off = next;
	}
	return NULL;
}

static void closeMedia(JNIEnv *env, ctx_t *c)
{
	if (c->fp)
		fclose(c->fp);
	if (c->frame)
		(*env)->DeleteGlobalRef(env, c->frame);
	free(c->video.at);
	free(c->audio.at);
	free(c->buf);
	memset(&c->opened, 0, sizeof *c - offsetof(ctx_t, opened));
}

static const char *readMedia(JNIEnv *env, ctx_t *c, jstring jpath, jint *hr)
{
	uint8_t h[12];
	int64_t length;
	const char *e;
	closeMedia(env, c);
	*hr = E_FAIL;
	if (jpath != NULL) {
		const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
		c->fp = fopen(path, "rb");
		(*env)->ReleaseStringUTFChars(env, jpath, path);
		if (c->fp == NULL) {
			*hr = E_FILE_NOT_FOUND;
			return "Cannot open media file";
		}
		fseeko(c->fp, 0, SEEK_END);
		length = ftello(c->fp);
	} else {
		length = call(env, c->player, 'J', "length", "()J").j;
	}
	if (rd(env, c, 0, h, 12, 0) < 12 || memcmp(h, "RIFF", 4) || (memcmp(h + 8, "WAVE", 4) && memcmp(h + 8, "AVI ", 4)))
		return "Not a RIFF WAVE or AVI media file";
	if (8 + (int64_t) u32(h + 4) < length)
		length = 8 + (int64_t) u32(h + 4);
	if ((e = walk(env, c, 12, length)) != NULL)
		return e;
	if (c->video.count && !c->vbits)
		return "video stream without format";
	if (c->audio.count && !c->abyterate)
		c->audio.count = 0;
	if (!c->video.count && !c->audio.count)
		return "no media data";
	int64_t abytes = 0;
	for (int i = 0; i < c->audio.count; i++)
		abytes += c->audio.at[i].size;
	c->duration = c->video.count * c->vperiod;
	if (c->audio.count && abytes * UNITS / c->abyterate > c->duration)
		c->duration = abytes * UNITS / c->abyterate;
	c->opened = 1;
	*hr = S_OK;
	return NULL;
}

static const char *openMedia(JNIEnv *env, ctx_t *c, jstring jpath, jint *hr)
{
	pthread_mutex_lock(&c->lock);
	const char *e = readMedia(env, c, jpath, hr);
	pthread_mutex_unlock(&c->lock);
	return e;
}

static int64_t position(ctx_t *c)
{
	int64_t t = c->started ? c->base + now100() - c->wallStart : c->base;
	return t < c->duration ? t : c->duration;
}

static uint8_t *scratch(ctx_t *c, size_t len)
{
	if (len > c->bufcap) {
		free(c->buf);
		c->buf = malloc(c->bufcap = len);
	}
	return c->buf;
}

static void sendFormat(JNIEnv *env, ctx_t *c)
{
	jobject a;
	int h = c->vheight < 0 ? -c->vheight : c->vheight;
	c->formatSent = 1;
	if (c->api001)
		a = call(env, c->player, 'L', "setVideoFormat", "(IJJZ)[B", (jint) c->vwidth, (jlong) h, (jlong) 0,
				(jboolean) (c->vheight > 0)).l;
	else
		a = call(env, c->player, 'L', "setVideoFormat", "(IJJZ)[B", (jint) c->vbits, (jlong) c->vwidth,
				(jlong) c->vheight, JNI_FALSE).l;
	if (a != NULL) {
		int bytes = c->api001 ? 3 : c->vbits / 8;
		if ((*env)->GetArrayLength(env, a) >= c->vwidth * h * bytes)
			c->frame = (*env)->NewGlobalRef(env, a);
		(*env)->DeleteLocalRef(env, a);
	}
}

/* Copies a frame into the array setVideoFormat returned, rows unpadded and in the file's order:
 * as they are for part 002, as R,G,B for part 001. */
static void sendFrame(JNIEnv *env, ctx_t *c, chunk_t *k)
{
	int h = c->vheight < 0 ? -c->vheight : c->vheight, bpp = c->vbits / 8;
	int stride = ((c->vwidth * c->vbits + 31) / 32) * 4, row = c->vwidth * (c->api001 ? 3 : bpp);
	uint8_t *src = scratch(c, (size_t) stride * h + (size_t) row * h);
	if (c->frame == NULL || src == NULL || k->size < stride * h || rd(env, c, k->off, src, stride * h, 1) < stride * h)
		return;
	uint8_t *dst = src + (size_t) stride * h;
	for (int y = 0; y < h; y++) {
		uint8_t *s = src + (size_t) y * stride, *o = dst + (size_t) y * row;
		if (!c->api001)
			memcpy(o, s, row);
		else
			for (int x = 0; x < c->vwidth; x++, s += bpp, o += 3) {
				o[0] = s[2];
				o[1] = s[1];
				o[2] = s[0];
			}
	}
	(*env)->SetByteArrayRegion(env, c->frame, 0, row * h, (jbyte *) dst);
	call(env, c->player, 'V', "render", "([B)V", c->frame);
}

/* Writes the audio that is due to the renderer, a twentieth of a second at a time, while its
 * delay stays below a quarter of a second. */
static void sendAudio(JNIEnv *env, ctx_t *c, int64_t t)
{
	int piece = c->abyterate / 20 / c->ablock * c->ablock;
	if (piece < c->ablock)
		piece = c->ablock;
	while (c->anext < c->audio.count && c->abytes * UNITS / c->abyterate <= t + AUDIO_LEAD
			&& call(env, c->renderer, 'I', "audioDelay", "()I").i < c->abyterate / 4) {
		chunk_t *k = &c->audio.at[c->anext];
		int n = k->size - c->aoff < piece ? k->size - c->aoff : piece;
		uint8_t *b = scratch(c, piece);
		if (n > 0 && b != NULL && (n = rd(env, c, k->off + c->aoff, b, n, 1)) > 0) {
			jbyteArray a = (*env)->NewByteArray(env, n);
			(*env)->SetByteArrayRegion(env, a, 0, n, (jbyte *) b);
			call(env, c->renderer, 'I', "audioWrite", "([B)I", a);
			(*env)->DeleteLocalRef(env, a);
		}
		if (n <= 0 || (c->aoff += n) >= k->size) {
			c->anext++;
			c->aoff = 0;
		}
		c->abytes += n > 0 ? n : 0;
	}
}

/* One turn of the player's event loop: hands over what is due by the media clock. */
static void waitForEvent(JNIEnv *env, ctx_t *c)
{
	pthread_mutex_lock(&c->lock);
	if (c->started) {
		int64_t t = position(c);
		if (c->video.count && !c->formatSent)
			sendFormat(env, c);
		while (c->vnext < c->video.count && c->vnext * c->vperiod <= t)
			sendFrame(env, c, &c->video.at[c->vnext++]);
		if (c->audioOpen)
			sendAudio(env, c, t);
		if (c->started && t >= c->duration && c->vnext == c->video.count && (!c->audioOpen || c->anext == c->audio.count)) {
			if (c->audioOpen)
				call(env, c->renderer, 'Z', "audioUnprepare", "()Z");
			c->base = c->duration;
			c->started = 0;
			call(env, c->player, 'V', "endOfStream", "()V");
		}
	}
	pthread_mutex_unlock(&c->lock);
	usleep(20000);
}

static int start(JNIEnv *env, ctx_t *c)
{
	pthread_mutex_lock(&c->lock);
	int ok = c->opened;
	if (ok && !c->started) {
		if (c->renderer && c->audio.count && !c->audioOpen) {
			call(env, c->renderer, 'V', "setAudioFormat", "(III)V", c->arate, c->abits, c->achannels);
			call(env, c->renderer, 'Z', "open", "()Z");
			c->audioOpen = 1;
		}
		if (c->audioOpen)
			call(env, c->renderer, 'V', "start", "()V");
		c->wallStart = now100();
		c->started = 1;
	}
	pthread_mutex_unlock(&c->lock);
	return ok;
}

static void stop(JNIEnv *env, ctx_t *c)
{
	pthread_mutex_lock(&c->lock);
	c->base = position(c);
	c->started = 0;
	if (c->audioOpen)
		call(env, c->renderer, 'V', "stop", "()V");
	pthread_mutex_unlock(&c->lock);
}

static int rewind_(JNIEnv *env, ctx_t *c)
{
	pthread_mutex_lock(&c->lock);
	int ok = c->opened;
	if (ok) {
		if (c->fp == NULL)
			call(env, c->player, 'V', "beginFlush", "()V");
		c->base = c->abytes = 0;
		c->wallStart = now100();
		c->vnext = c->anext = c->aoff = 0;
		if (c->audioOpen)
			call(env, c->renderer, 'V', "audioReset", "()V");
		if (c->fp == NULL)
			call(env, c->player, 'V', "endFlush", "()V");
	}
	pthread_mutex_unlock(&c->lock);
	return ok;
}

static void setRenderer(JNIEnv *env, ctx_t *c, jobject rbb)
{
	rctx_t *r = (rctx_t *) C(env, rbb);
	pthread_mutex_lock(&c->lock);
	if (c->renderer)
		(*env)->DeleteGlobalRef(env, c->renderer);
	c->renderer = r ? (*env)->NewGlobalRef(env, r->renderer) : NULL;
	c->audioOpen = 0;
	pthread_mutex_unlock(&c->lock);
}

static void close_(JNIEnv *env, ctx_t *c)
{
	stop(env, c);
	pthread_mutex_lock(&c->lock);
	closeMedia(env, c);
	if (c->renderer) {
		call(env, c->renderer, 'V', "close", "()V");
		(*env)->DeleteGlobalRef(env, c->renderer);
		c->renderer = NULL;
	}
	pthread_mutex_unlock(&c->lock);
}

static jobject init(JNIEnv *env, jobject player, int api001)
{
	pthread_mutexattr_t attr;
	ctx_t *c = calloc(1, sizeof(ctx_t));
	if (c == NULL)
		return NULL;
	pthread_mutexattr_init(&attr);
	pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
	pthread_mutex_init(&c->lock, &attr);
	c->player = (*env)->NewWeakGlobalRef(env, player);
	c->api001 = api001;
	return (*env)->NewDirectByteBuffer(env, c, sizeof(ctx_t));
}

static void release(JNIEnv *env, jobject bb)
{
	ctx_t *c = C(env, bb);
	if (c == NULL)
		return;
	close_(env, c);
	(*env)->DeleteWeakGlobalRef(env, c->player);
	pthread_mutex_destroy(&c->lock);
	free(c);
}

static const char *describe(JNIEnv *env, jobject o, char *buf, size_t len)
{
	jstring s = o ? call(env, o, 'L', "toString", "()Ljava/lang/String;").l : NULL;
	const char *u = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	snprintf(buf, len, "%s", u ? u : "none");
	if (u)
		(*env)->ReleaseStringUTFChars(env, s, u);
	return buf;
}

static void canvasSize(jint x, jint y, jint w, jint h, jboolean logical)
{
	report("setVideoCanvasSize %d,%d %dx%d %s pixels", x, y, w, h, logical ? "logical" : "physical");
}

/* DSVideoSystem */

JNIEXPORT jint JNICALL FN(DSVideoSystem, init)(JNIEnv *env, jclass cls)
{
	return NATIVE_API_VERSION;
}

JNIEXPORT void JNICALL FN(DSVideoSystem, enumerateVideoCaptureSources)(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL FN(DSVideoSystem, release)(JNIEnv *env, jclass cls)
{
}

/* JAudioRenderer: its context holds a reference to the Java renderer */

JNIEXPORT jobject JNICALL FN(JAudioRenderer, init)(JNIEnv *env, jobject self)
{
	rctx_t *r = calloc(1, sizeof(rctx_t));
	if (r == NULL)
		return NULL;
	r->renderer = (*env)->NewWeakGlobalRef(env, self);
	return (*env)->NewDirectByteBuffer(env, r, sizeof(rctx_t));
}

JNIEXPORT void JNICALL FN(JAudioRenderer, release)(JNIEnv *env, jobject self, jobject bb)
{
	rctx_t *r = (rctx_t *) C(env, bb);
	if (r != NULL) {
		(*env)->DeleteWeakGlobalRef(env, r->renderer);
		free(r);
	}
}

/* DSMediaDecodingPlayer of part 002: times in 100 ns units */

JNIEXPORT jobject JNICALL FN(DSMediaDecodingPlayer, init)(JNIEnv *env, jobject self)
{
	return init(env, self, 0);
}

JNIEXPORT jint JNICALL FN(DSMediaDecodingPlayer, getApiLevel)(JNIEnv *env, jobject self)
{
	return API_LEVEL;
}

JNIEXPORT void JNICALL FN(DSMediaDecodingPlayer, buildGraph)(JNIEnv *env, jobject self, jobject bb, jobject component,
		jlong window)
{
	char buf[256];
	report("buildGraph with component %s, window handle 0x%llx", describe(env, component, buf, sizeof buf),
			(unsigned long long) window);
}

JNIEXPORT void JNICALL FN(DSMediaDecodingPlayer, open)(JNIEnv *env, jobject self, jobject bb, jstring path)
{
	jint hr;
	const char *e = openMedia(env, C(env, bb), path, &hr);
	if (e != NULL)
		(*env)->ThrowNew(env, (*env)->FindClass(env, "ips/media/NativeMediaSystemException"), e);
}

JNIEXPORT void JNICALL FN(DSMediaDecodingPlayer, setVideoCanvasSize)(JNIEnv *env, jobject self, jobject bb, jint x,
		jint y, jint w, jint h, jboolean logical)
{
	canvasSize(x, y, w, h, logical);
}

JNIEXPORT jboolean JNICALL FN(DSMediaDecodingPlayer, start)(JNIEnv *env, jobject self, jobject bb)
{
	return start(env, C(env, bb)) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(DSMediaDecodingPlayer, stop)(JNIEnv *env, jobject self, jobject bb)
{
	stop(env, C(env, bb));
	return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(DSMediaDecodingPlayer, close)(JNIEnv *env, jobject self, jobject bb)
{
	close_(env, C(env, bb));
}

JNIEXPORT jlong JNICALL FN(DSMediaDecodingPlayer, getDuration)(JNIEnv *env, jobject self, jobject bb)
{
	return C(env, bb)->duration;
}

JNIEXPORT jlong JNICALL FN(DSMediaDecodingPlayer, getPosition)(JNIEnv *env, jobject self, jobject bb)
{
	return position(C(env, bb));
}

JNIEXPORT jboolean JNICALL FN(DSMediaDecodingPlayer, rewind)(JNIEnv *env, jobject self, jobject bb)
{
	return rewind_(env, C(env, bb)) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL FN(DSMediaDecodingPlayer, release)(JNIEnv *env, jobject self, jobject bb)
{
	release(env, bb);
}

JNIEXPORT void JNICALL FN(DSMediaDecodingPlayer, setAudioRenderer)(JNIEnv *env, jobject self, jobject bb, jobject rbb)
{
	setRenderer(env, C(env, bb), rbb);
}

JNIEXPORT void JNICALL FN(DSMediaDecodingPlayer, waitForEvent)(JNIEnv *env, jobject self, jobject bb)
{
	waitForEvent(env, C(env, bb));
}

/* NativeMethods of part 001: times in ns, HRESULT answers */

JNIEXPORT jobject JNICALL FN(NativeMethods, msdshow_1init)(JNIEnv *env, jclass cls, jobject player)
{
	return init(env, player, 1);
}

JNIEXPORT jint JNICALL FN(NativeMethods, msdshow_1getApiLevel)(JNIEnv *env, jclass cls)
{
	return API_LEVEL;
}

JNIEXPORT void JNICALL FN(NativeMethods, msdshow_1buildGraph)(JNIEnv *env, jclass cls, jobject bb, jboolean javaSound)
{
	report("buildGraph with%s Java Sound", javaSound ? "" : "out");
}

JNIEXPORT void JNICALL FN(NativeMethods, msdshow_1setNativeVideoWindowHandleLong)(JNIEnv *env, jclass cls, jobject bb,
		jlong window)
{
	report("setNativeVideoWindowHandle 0x%llx", (unsigned long long) window);
}

JNIEXPORT void JNICALL FN(NativeMethods, msdshow_1setNativeVideoWindowHandlePointer)(JNIEnv *env, jclass cls,
		jobject bb, jobject window)
{
	report("setNativeVideoWindowHandle %p", window ? (*env)->GetDirectBufferAddress(env, window) : NULL);
}

JNIEXPORT void JNICALL FN(NativeMethods, msdshow_1setAWTVideoComponent)(JNIEnv *env, jclass cls, jobject bb,
		jobject component)
{
	char buf[256];
	report("setAWTVideoComponent %s", describe(env, component, buf, sizeof buf));
}

JNIEXPORT jint JNICALL FN(NativeMethods, msdshow_1open)(JNIEnv *env, jclass cls, jobject bb, jstring path)
{
	jint hr;
	openMedia(env, C(env, bb), path, &hr);
	return hr;
}

JNIEXPORT void JNICALL FN(NativeMethods, msdshow_1setVideoCanvasSize)(JNIEnv *env, jclass cls, jobject bb, jint x,
		jint y, jint w, jint h, jboolean logical)
{
	canvasSize(x, y, w, h, logical);
}

JNIEXPORT jint JNICALL FN(NativeMethods, msdshow_1start)(JNIEnv *env, jclass cls, jobject bb)
{
	return start(env, C(env, bb)) ? S_OK : E_FAIL;
}

JNIEXPORT jint JNICALL FN(NativeMethods, msdshow_1stop)(JNIEnv *env, jclass cls, jobject bb)
{
	stop(env, C(env, bb));
	return S_OK;
}

/* The opened media stays playable: the stand-in has no graph to release. */
JNIEXPORT void JNICALL FN(NativeMethods, msdshow_1releaseGraph)(JNIEnv *env, jclass cls, jobject bb)
{
}

JNIEXPORT void JNICALL FN(NativeMethods, msdshow_1close)(JNIEnv *env, jclass cls, jobject bb)
{
	close_(env, C(env, bb));
}

JNIEXPORT jlong JNICALL FN(NativeMethods, msdshow_1getDuration)(JNIEnv *env, jclass cls, jobject bb)
{
	return 100 * C(env, bb)->duration;
}

JNIEXPORT jlong JNICALL FN(NativeMethods, msdshow_1getPosition)(JNIEnv *env, jclass cls, jobject bb)
{
	return 100 * position(C(env, bb));
}

JNIEXPORT jint JNICALL FN(NativeMethods, msdshow_1rewind)(JNIEnv *env, jclass cls, jobject bb)
{
	return rewind_(env, C(env, bb)) ? S_OK : E_FAIL;
}

JNIEXPORT void JNICALL FN(NativeMethods, msdshow_1release)(JNIEnv *env, jclass cls, jobject bb)
{
	release(env, bb);
}

JNIEXPORT void JNICALL FN(NativeMethods, msdshow_1setAudioRenderer)(JNIEnv *env, jclass cls, jobject bb, jobject rbb)
{
	setRenderer(env, C(env, bb), rbb);
}

JNIEXPORT void JNICALL FN(NativeMethods, msdshow_1waitForEvent)(JNIEnv *env, jclass cls, jobject bb)
{
	waitForEvent(env, C(env, bb));
}
