/*
 * Stand-in for the native emulator core (libemucore.so) behind com.aldetro.drasticdemo.DraSticJNI.
 * It does no emulation; it does plain work on what it is given:
 * - ROM checks read the file. A .nds file is a cartridge image: header CRC-16 (at 0x15E, over
 *   0x000-0x15D), secure-area type, banner icon (32x32 4-bit tiles), BGR555 palette and UTF-16LE
 *   title. A .zip is walked through its central directory and its first .nds entry is the ROM:
 *   a stored entry is read like a .nds file; a compressed one is not inflated, so it counts for
 *   isNdsFile and getRomSize but its type is 0 (invalid) and it has no icon.
 *   .7z and .rar archives are not opened (isNdsFile is false for them); other files are refused.
 * - startGame blocks until quitSystem. While it runs and is not paused it draws two opaque 256x192
 *   ARGB frames about 60 times a second from the last updateInput:
 *   top: 32 bands 8 pixels wide, full height; band b (x = 8b..8b+7) is white (0xFFFFFFFF) when bit b
 *   of the buttons is set, else 0xFF000080 | (frame & 0xFF) << 8;
 *   bottom: 0xFF800000 | (frame & 0xFF) << 8, blue 0xFF while the mic noise is on, with a white cross (row y and column x) at the touch
 *   point when bit 31 of the buttons is set (touch = x << 16 | y, clamped to 255 and 191).
 * - startGame creates <systemPath>/config, where the app keeps saved layouts.
 * - The setters only store their values. Every reference argument may be null or short.
 */
#define _POSIX_C_SOURCE 200809L
#include <ctype.h>
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_com_aldetro_drasticdemo_DraSticJNI_##name
#define W 256
#define H 192
#define WHITE 0xFFFFFFFFu
#define PATH_LEN 4096

enum { NONE, NDS, STORED, PACKED };

/* A ROM's bytes: size bytes at offset base of f. */
typedef struct {
	FILE *f;
	long base, size;
} Rom;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static int paused, quit, running, lidClosed, noise, volume, versionCode, slot, useCache, sigLen;
static jint buttons, touchXY, inputMode, fwPacked;
static jlong config;
static uint32_t frame;
static jchar nick[11];
static uint8_t sig[256];
static char rom[PATH_LEN];
static uint32_t top[W * H], bottom[W * H];

static uint32_t le16(const uint8_t *p)
{
	return p[0] | ((uint32_t)p[1] << 8);
}

static uint32_t le32(const uint8_t *p)
{
	return le16(p) | (le16(p + 2) << 16);
}

static int endsWith(const char *s, const char *ext)
{
	size_t n = strlen(s), m = strlen(ext);

	if (n < m)
		return 0;
	for (size_t i = 0; i < m; i++)
		if (tolower((unsigned char)s[n - m + i]) != ext[i])
			return 0;
	return 1;
}

static int readAt(const Rom *r, long off, void *buf, long n)
{
	return off >= 0 && n >= 0 && off <= r->size - n && fseek(r->f, r->base + off, SEEK_SET) == 0
		&& fread(buf, 1, (size_t)n, r->f) == (size_t)n;
}

/* Narrows r from the whole .zip to its first .nds entry; returns NONE, STORED or PACKED. */
static int zipFind(Rom *r)
{
	long tail = r->size < 22 + 65535 ? r->size : 22 + 65535, eocd = -1, pos = 0;
	uint8_t *t = malloc(tail + 1), b[46], l[30];
	uint32_t entries = 0;

	if (t && readAt(r, r->size - tail, t, tail))
		for (eocd = tail - 22; eocd >= 0 && le32(t + eocd) != 0x06054b50; eocd--)
			;
	if (eocd >= 0) {
		entries = le16(t + eocd + 10);
		pos = le32(t + eocd + 16);
	}
	free(t);
	for (; entries > 0; entries--) {
		char ext[5] = "";
		uint32_t nameLen;

		if (!readAt(r, pos, b, 46) || le32(b) != 0x02014b50)
			return NONE;
		nameLen = le16(b + 28);
		if (nameLen >= 4 && readAt(r, pos + 46 + nameLen - 4, ext, 4) && endsWith(ext, ".nds")) {
			long data, size = le32(b + 20);

			if (le16(b + 10) != 0) {
				r->size = le32(b + 24);
				return PACKED;
			}
			if (!readAt(r, le32(b + 42), l, 30) || le32(l) != 0x04034b50)
				return NONE;
			data = le32(b + 42) + 30 + le16(l + 26) + le16(l + 28);
			if (data > r->size || size > r->size - data)
				return NONE;
			r->base = data;
			r->size = size;
			return STORED;
		}
		pos += 46 + nameLen + le16(b + 30) + le16(b + 32);
	}
	return NONE;
}

/* Copies a Java string (modified UTF-8) into buf, cut to PATH_LEN - 1 bytes; false for null. */
static int cstr(JNIEnv *env, jstring s, char *buf)
{
	const char *c;
	size_t n;

	buf[0] = 0;
	if (!s || !(c = (*env)->GetStringUTFChars(env, s, NULL)))
		return 0;
	n = strlen(c) < PATH_LEN - 1 ? strlen(c) : PATH_LEN - 1;
	memcpy(buf, c, n);
	buf[n] = 0;
	(*env)->ReleaseStringUTFChars(env, s, c);
	return 1;
}

/*
 * Opens the ROM named by a Java path: a .nds file (NDS) or the first .nds entry of a .zip.
 * r->size is then the ROM's size; its bytes are readable through r unless the entry is PACKED.
 * The caller closes r->f when it is not null.
 */
static int romOpen(JNIEnv *env, jstring s, Rom *r, char *path)
{
	int zip;

	r->f = NULL;
	r->base = 0;
	if (!cstr(env, s, path) || (!(zip = endsWith(path, ".zip")) && !endsWith(path, ".nds"))
			|| !(r->f = fopen(path, "rb")) || fseek(r->f, 0, SEEK_END) != 0 || (r->size = ftell(r->f)) < 0)
		return NONE;
	return zip ? zipFind(r) : NDS;
}

static void romClose(Rom *r)
{
	if (r->f)
		fclose(r->f);
}

static uint32_t crc16(const uint8_t *p, int n)
{
	uint32_t crc = 0xFFFF;

	while (n--) {
		crc ^= *p++;
		for (int i = 0; i < 8; i++)
			crc = (crc >> 1) ^ ((crc & 1) ? 0xA001 : 0);
	}
	return crc;
}

/* Reads the cartridge header into h (0x160 bytes) and checks its CRC-16. */
static int headerOk(const Rom *r, uint8_t *h)
{
	return r->size >= 0x200 && readAt(r, 0, h, 0x160) && crc16(h, 0x15E) == le16(h + 0x15E);
}

/* A game: a .nds with a valid header, or a .zip holding a .nds entry. */
static int isGame(const Rom *r, int kind)
{
	uint8_t h[0x160];

	return kind == NDS ? headerOk(r, h) : kind != NONE;
}

/* 0 invalid; 3 no secure area (ARM9 code not at 0x4000) or a zeroed one; 1 decrypted; 2 encrypted. */
static int romType(const Rom *r)
{
	uint8_t h[0x160], s[8];

	if (!headerOk(r, h))
		return 0;
	if (le32(h + 0x20) != 0x4000)
		return 3;
	if (!readAt(r, 0x4000, s, 8))
		return 0;
	if (le32(s) == 0xE7FFDEFF && le32(s + 4) == 0xE7FFDEFF)
		return 1;
	return (le32(s) | le32(s + 4)) == 0 ? 3 : 2;
}

static uint32_t five(uint32_t v)
{
	return (v << 3) | (v >> 2);
}

/* Decodes the banner: detiled palette indices, ARGB palette (colour 0 transparent), title. */
static int romIcon(const Rom *r, int lang, jint *pal, jbyte *px, jbyte *title)
{
	uint8_t h[0x160], b[0x240];
	long off;

	if (!headerOk(r, h) || (off = le32(h + 0x68)) == 0 || !readAt(r, off, b, 0x240)
			|| !readAt(r, off + 0x240 + 0x100 * lang, title, 0x100))
		return 0;
	for (int y = 0; y < 32; y++)
		for (int x = 0; x < 32; x++) {
			int v = b[0x20 + ((y >> 3) * 4 + (x >> 3)) * 32 + (y & 7) * 4 + ((x & 7) >> 1)];

			px[y * 32 + x] = (jbyte)((x & 1) ? v >> 4 : v & 15);
		}
	for (int i = 0; i < 16; i++) {
		uint32_t c = le16(b + 0x220 + 2 * i);

		pal[i] = (jint)((i ? 0xFF000000u : 0) | (five(c & 31) << 16) | (five((c >> 5) & 31) << 8)
			| five((c >> 10) & 31));
	}
	return 1;
}

static void clearFrames(void)
{
	for (int i = 0; i < W * H; i++)
		top[i] = bottom[i] = 0xFF000000u;
}

/* Draws both frames from the last input; called with mu held. */
static void drawFrames(void)
{
	uint32_t f = (frame & 0xFF) << 8, x = ((uint32_t)touchXY >> 16) & 0xFFFF, y = touchXY & 0xFFFF;

	for (int i = 0; i < W * H; i++) {
		top[i] = (((uint32_t)buttons >> ((i % W) >> 3)) & 1) ? WHITE : 0xFF000080u | f;
		bottom[i] = 0xFF800000u | f | (noise ? 0xFFu : 0);
	}
	if (buttons < 0) {
		x = x < W ? x : W - 1;
		y = y < H ? y : H - 1;
		for (int i = 0; i < W; i++)
			bottom[y * W + i] = WHITE;
		for (int i = 0; i < H; i++)
			bottom[i * W + x] = WHITE;
	}
}

static void copyOut(JNIEnv *env, jintArray a, const uint32_t *buf)
{
	jsize n;

	if (a) {
		n = (*env)->GetArrayLength(env, a);
		(*env)->SetIntArrayRegion(env, a, 0, n < W * H ? n : W * H, (const jint *)buf);
	}
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	pthread_mutex_lock(&mu);
	clearFrames();
	pthread_mutex_unlock(&mu);
	return JNI_VERSION_1_6;
}

FN(jstring, getVersionString)(JNIEnv *env, jclass c, jint which)
{
	return (*env)->NewStringUTF(env, "stand-in core 1.0");
}

FN(void, onInit)(JNIEnv *env, jclass c, jobject activity, jint version)
{
	pthread_mutex_lock(&mu);
	versionCode = version;
	pthread_mutex_unlock(&mu);
}

FN(jboolean, isNdsFile)(JNIEnv *env, jclass c, jstring s)
{
	char path[PATH_LEN];
	Rom r;
	int ok = isGame(&r, romOpen(env, s, &r, path));

	romClose(&r);
	return ok ? JNI_TRUE : JNI_FALSE;
}

FN(jint, getRomType)(JNIEnv *env, jclass c, jstring s)
{
	char path[PATH_LEN];
	Rom r;
	int kind = romOpen(env, s, &r, path), type = kind == NDS || kind == STORED ? romType(&r) : 0;

	romClose(&r);
	return type;
}

FN(jlong, getRomSize)(JNIEnv *env, jclass c, jstring s)
{
	char path[PATH_LEN];
	Rom r;
	jlong size = romOpen(env, s, &r, path) != NONE ? r.size : 0;

	romClose(&r);
	return size;
}

FN(jboolean, getRomIconData)(JNIEnv *env, jclass c, jstring s, jintArray palette, jbyteArray pixels,
		jbyteArray title)
{
	char path[PATH_LEN];
	jint pal[16];
	jbyte px[1024], text[256];
	Rom r;
	int kind, lang, ok;

	if (!palette || !pixels || !title || (*env)->GetArrayLength(env, palette) < 16
			|| (*env)->GetArrayLength(env, pixels) < 1024 || (*env)->GetArrayLength(env, title) < 256)
		return JNI_FALSE;
	pthread_mutex_lock(&mu);
	lang = (fwPacked & 0xFF) <= 5 ? fwPacked & 0xFF : 1;
	pthread_mutex_unlock(&mu);
	kind = romOpen(env, s, &r, path);
	ok = (kind == NDS || kind == STORED) && romIcon(&r, lang, pal, px, text);
	romClose(&r);
	if (!ok)
		return JNI_FALSE;
	(*env)->SetIntArrayRegion(env, palette, 0, 16, pal);
	(*env)->SetByteArrayRegion(env, pixels, 0, 1024, px);
	(*env)->SetByteArrayRegion(env, title, 0, 256, text);
	return JNI_TRUE;
}

FN(void, getScreenBuffers)(JNIEnv *env, jclass c, jintArray topOut, jintArray bottomOut)
{
	pthread_mutex_lock(&mu);
	copyOut(env, topOut, top);
	copyOut(env, bottomOut, bottom);
	pthread_mutex_unlock(&mu);
}

FN(void, setFirmwareUserdata)(JNIEnv *env, jclass c, jstring s, jint packed)
{
	jchar n[11] = { 0 };
	jsize len = s ? (*env)->GetStringLength(env, s) : 0;

	if (len > 0)
		(*env)->GetStringRegion(env, s, 0, len < 10 ? len : 10, n);
	pthread_mutex_lock(&mu);
	memcpy(nick, n, sizeof nick);
	fwPacked = packed;
	pthread_mutex_unlock(&mu);
}

/* Runs until quitSystem, which may have come before; releaseSystem clears it. */
FN(void, startGame)(JNIEnv *env, jclass c, jstring systemPath, jstring romPath, jint loadSlot,
		jlong cfg, jint reserved, jboolean cache, jlong clock)
{
	char path[PATH_LEN];
	struct timespec t;

	/* The core keeps its config (saved layouts, threads.cfg) in <systemPath>/config. */
	cstr(env, systemPath, path);
	if (path[0] && strlen(path) < PATH_LEN - 8) {
		strcat(path, "/config");
		mkdir(path, 0777);
	}
	cstr(env, romPath, path);
	pthread_mutex_lock(&mu);
	memcpy(rom, path, sizeof rom);
	slot = loadSlot;
	config = cfg;
	useCache = cache;
	running = 1;
	while (!quit) {
		if (paused) {
			pthread_cond_wait(&cv, &mu);
			continue;
		}
		drawFrames();
		frame++;
		clock_gettime(CLOCK_REALTIME, &t);
		t.tv_nsec += 16666667;
		if (t.tv_nsec >= 1000000000) {
			t.tv_sec++;
			t.tv_nsec -= 1000000000;
		}
		pthread_cond_timedwait(&cv, &mu, &t);
	}
	running = 0;
	pthread_mutex_unlock(&mu);
}

FN(jboolean, insertGame)(JNIEnv *env, jclass c, jstring romPath, jint loadSlot, jboolean cache,
		jlong clock)
{
	char path[PATH_LEN];
	Rom r;
	int ok = isGame(&r, romOpen(env, romPath, &r, path));

	romClose(&r);
	if (!ok)
		return JNI_FALSE;
	pthread_mutex_lock(&mu);
	memcpy(rom, path, sizeof rom);
	slot = loadSlot;
	useCache = cache;
	frame = 0;
	pthread_mutex_unlock(&mu);
	return JNI_TRUE;
}

FN(void, pauseSystem)(JNIEnv *env, jclass c, jint pause)
{
	pthread_mutex_lock(&mu);
	paused = pause != 0;
	pthread_cond_broadcast(&cv);
	pthread_mutex_unlock(&mu);
}

FN(void, quitSystem)(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&mu);
	quit = 1;
	pthread_cond_broadcast(&cv);
	pthread_mutex_unlock(&mu);
}

FN(void, releaseSystem)(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&mu);
	quit = paused = running = 0;
	frame = 0;
	rom[0] = 0;
	clearFrames();
	pthread_mutex_unlock(&mu);
}

FN(void, resetDS)(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&mu);
	frame = 0;
	pthread_mutex_unlock(&mu);
}

FN(void, applyConfig)(JNIEnv *env, jclass c, jlong cfg)
{
	pthread_mutex_lock(&mu);
	config = cfg;
	pthread_mutex_unlock(&mu);
}

FN(void, setAudioVolume)(JNIEnv *env, jclass c, jint percent)
{
	pthread_mutex_lock(&mu);
	volume = percent < 0 ? 0 : percent > 100 ? 100 : percent;
	pthread_mutex_unlock(&mu);
}

FN(void, setWhitenoiseFeed)(JNIEnv *env, jclass c, jboolean on)
{
	pthread_mutex_lock(&mu);
	noise = on;
	pthread_mutex_unlock(&mu);
}

FN(void, setHingeStatus)(JNIEnv *env, jclass c, jboolean closed)
{
	pthread_mutex_lock(&mu);
	lidClosed = closed;
	pthread_mutex_unlock(&mu);
}

FN(jboolean, getHingeStatus)(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&mu);
	jboolean closed = lidClosed;
	pthread_mutex_unlock(&mu);
	return closed;
}

/* Wakes the game loop; never waits. */
FN(void, signalScreen)(JNIEnv *env, jclass c)
{
	pthread_cond_broadcast(&cv);
}

FN(void, updateInput)(JNIEnv *env, jclass c, jint keys, jint touch, jint mode)
{
	pthread_mutex_lock(&mu);
	buttons = keys;
	touchXY = touch;
	inputMode = mode;
	pthread_mutex_unlock(&mu);
}

FN(void, setLastestSavestateData)(JNIEnv *env, jclass c, jint len, jbyteArray data)
{
	uint8_t b[sizeof sig];
	jsize n = data && len > 0 ? (*env)->GetArrayLength(env, data) : 0;

	n = n < len ? n : len;
	n = n < (jsize)sizeof sig ? n : (jsize)sizeof sig;
	n = n > 0 ? n : 0;
	if (n > 0)
		(*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)b);
	pthread_mutex_lock(&mu);
	memcpy(sig, b, n);
	sigLen = n;
	pthread_mutex_unlock(&mu);
}
