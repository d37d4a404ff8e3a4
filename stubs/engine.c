/*
 * Stand-in for the native speech engine: the JNI library named by R.string.proxy.
 *
 * The app's real proxy library loads the vendor's speech engine, which cannot be had here.
 * This stand-in implements the natives that SynthesisProxy and TtsActivity declare, and nothing
 * more. Its voices are the files "lll-CCC-name.voice" in the folder given as dataPath= in the init
 * string; a voice's detail is its file's first line. Its speech is plain: a short tone for each
 * character, silence for each space, each character's length scaled by 100 / rate and the
 * amplitude by the volume, in 16-bit mono PCM.
 */
#include <jni.h>
#include <dirent.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_ENGINES 256
#define SAMPLE_RATE 16000
#define CHAR_MILLIS 80
#define ENCODING_PCM_16BIT 2

/* TextToSpeech's language codes. */
#define LANG_COUNTRY_VAR_AVAILABLE 2
#define LANG_COUNTRY_AVAILABLE 1
#define LANG_AVAILABLE 0
#define LANG_NOT_SUPPORTED (-2)

typedef struct {
	char **voices; /* "lll-CCC-name", sorted */
	int count;
} VoiceList;

typedef struct {
	char dataPath[4096];
	VoiceList list;
	int current; /* index into list.voices, or -1 before any load */
	int volume;
	int rate;
	volatile int stopped;
} Engine;

/* A SynthesisProxy holds its engine as an index into this table, plus one, in its int data field. */
static Engine *engines[MAX_ENGINES];
static pthread_mutex_t engines_lock = PTHREAD_MUTEX_INITIALIZER;

static int compare_names(const void *a, const void *b)
{
	return strcmp(*(char *const *)a, *(char *const *)b);
}

/* Fills out with the value of key in a "key=value key=value" string; returns 0 when absent. */
static int init_value(const char *init, const char *key, char *out, size_t size)
{
	size_t keylen = strlen(key);
	const char *p = init;
	while (*p) {
		while (*p == ' ')
			p++;
		const char *end = strchr(p, ' ');
		size_t len = end ? (size_t)(end - p) : strlen(p);
		if (len > keylen && strncmp(p, key, keylen) == 0 && p[keylen] == '=') {
			size_t n = len - keylen - 1;
			if (n >= size)
				n = size - 1;
			memcpy(out, p + keylen + 1, n);
			out[n] = 0;
			return 1;
		}
		p += len;
	}
	return 0;
}

/* A voice file is "lll-CCC-name.voice": a 3-letter language, a 3-letter country and a name. */
static int is_voice_file(const char *name)
{
	size_t len = strlen(name);
	const char *suffix = ".voice";
	if (len <= 8 + strlen(suffix) || strcmp(name + len - strlen(suffix), suffix) != 0)
		return 0;
	return strchr(name, '-') == name + 3 && strchr(name + 4, '-') == name + 7;
}

static void scan_voices(const char *dataPath, VoiceList *list)
{
	list->voices = NULL;
	list->count = 0;
	DIR *dir = opendir(dataPath);
	if (!dir)
		return;
	struct dirent *entry;
	while ((entry = readdir(dir)) != NULL) {
		if (!is_voice_file(entry->d_name))
			continue;
		list->voices = realloc(list->voices, (list->count + 1) * sizeof(char *));
		list->voices[list->count++] = strndup(entry->d_name, strlen(entry->d_name) - strlen(".voice"));
	}
	closedir(dir);
	qsort(list->voices, list->count, sizeof(char *), compare_names);
}

static void free_voices(VoiceList *list)
{
	for (int i = 0; i < list->count; i++)
		free(list->voices[i]);
	free(list->voices);
	list->voices = NULL;
	list->count = 0;
}

/* The voices space-separated, or null when there are none. */
static jstring voices_string(JNIEnv *env, const VoiceList *list)
{
	if (list->count == 0)
		return NULL;
	size_t size = 1;
	for (int i = 0; i < list->count; i++)
		size += strlen(list->voices[i]) + 1;
	char *text = calloc(size, 1);
	for (int i = 0; i < list->count; i++) {
		if (i > 0)
			strcat(text, " ");
		strcat(text, list->voices[i]);
	}
	jstring result = (*env)->NewStringUTF(env, text);
	free(text);
	return result;
}

static jfieldID data_field(JNIEnv *env, jobject self)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	return (*env)->GetFieldID(env, cls, "data", "I");
}

static Engine *engine_of(JNIEnv *env, jobject self)
{
	int handle = (*env)->GetIntField(env, self, data_field(env, self));
	if (handle < 1 || handle > MAX_ENGINES)
		return NULL;
	pthread_mutex_lock(&engines_lock);
	Engine *engine = engines[handle - 1];
	pthread_mutex_unlock(&engines_lock);
	return engine;
}

JNIEXPORT jint JNICALL Java_eltetra_tts_SynthesisProxy_create(JNIEnv *env, jobject self, jstring initParameters)
{
	const char *init = (*env)->GetStringUTFChars(env, initParameters, NULL);
	Engine *engine = calloc(1, sizeof(Engine));
	char number[32];
	init_value(init, "dataPath", engine->dataPath, sizeof(engine->dataPath));
	engine->volume = init_value(init, "volume", number, sizeof(number)) ? atoi(number) : 100;
	engine->rate = init_value(init, "rate", number, sizeof(number)) ? atoi(number) : 100;
	engine->current = -1;
	(*env)->ReleaseStringUTFChars(env, initParameters, init);
	scan_voices(engine->dataPath, &engine->list);

	int handle = 0;
	pthread_mutex_lock(&engines_lock);
	for (int i = 0; i < MAX_ENGINES && handle == 0; i++) {
		if (engines[i] == NULL) {
			engines[i] = engine;
			handle = i + 1;
		}
	}
	pthread_mutex_unlock(&engines_lock);
	if (handle == 0) {
		free_voices(&engine->list);
		free(engine);
		return -1;
	}
	(*env)->SetIntField(env, self, data_field(env, self), handle);
	return 0;
}

JNIEXPORT jint JNICALL Java_eltetra_tts_SynthesisProxy_destroy(JNIEnv *env, jobject self)
{
	jfieldID field = data_field(env, self);
	int handle = (*env)->GetIntField(env, self, field);
	if (handle < 1 || handle > MAX_ENGINES)
		return 0;
	pthread_mutex_lock(&engines_lock);
	Engine *engine = engines[handle - 1];
	engines[handle - 1] = NULL;
	pthread_mutex_unlock(&engines_lock);
	(*env)->SetIntField(env, self, field, 0);
	if (engine) {
		free_voices(&engine->list);
		free(engine);
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_eltetra_tts_SynthesisProxy_setProperty(JNIEnv *env, jobject self, jint key, jint value)
{
	Engine *engine = engine_of(env, self);
	if (!engine)
		return -1;
	if (key == 2)
		engine->volume = value;
	else if (key == 3)
		engine->rate = value;
	else
		return -1;
	return 0;
}

JNIEXPORT jstring JNICALL Java_eltetra_tts_SynthesisProxy_getAvailableLanguages(JNIEnv *env, jobject self)
{
	Engine *engine = engine_of(env, self);
	return engine ? voices_string(env, &engine->list) : NULL;
}

JNIEXPORT jstring JNICALL Java_eltetra_tts_TtsActivity_getAvailableLanguages(JNIEnv *env, jobject self, jstring initParameters)
{
	const char *init = (*env)->GetStringUTFChars(env, initParameters, NULL);
	char dataPath[4096] = "";
	init_value(init, "dataPath", dataPath, sizeof(dataPath));
	(*env)->ReleaseStringUTFChars(env, initParameters, init);
	VoiceList list;
	scan_voices(dataPath, &list);
	jstring result = voices_string(env, &list);
	free_voices(&list);
	return result;
}

/* The first line of the voice file whose name (after "lll-CCC-") is the given one. */
JNIEXPORT jstring JNICALL Java_eltetra_tts_SynthesisProxy_getVoiceDetail(JNIEnv *env, jobject self, jstring name)
{
	Engine *engine = engine_of(env, self);
	if (!engine)
		return NULL;
	const char *wanted = (*env)->GetStringUTFChars(env, name, NULL);
	jstring result = NULL;
	for (int i = 0; i < engine->list.count && result == NULL; i++) {
		if (strcmp(engine->list.voices[i] + 8, wanted) != 0)
			continue;
		char path[4400], line[256] = "";
		snprintf(path, sizeof(path), "%s/%s.voice", engine->dataPath, engine->list.voices[i]);
		FILE *file = fopen(path, "r");
		if (file) {
			if (fgets(line, sizeof(line), file))
				line[strcspn(line, "\r\n")] = 0;
			fclose(file);
		}
		result = (*env)->NewStringUTF(env, line);
	}
	(*env)->ReleaseStringUTFChars(env, name, wanted);
	return result;
}

/* How well voice matches: a name also matches without its one trailing digit, as the app lists it. */
static int match_level(const char *voice, const char *language, const char *country, const char *variant)
{
	if (strncmp(voice, language, 3) != 0 || strlen(language) != 3)
		return LANG_NOT_SUPPORTED;
	if (strlen(country) != 3 || strncmp(voice + 4, country, 3) != 0)
		return LANG_AVAILABLE;
	const char *name = voice + 8;
	size_t len = strlen(name), wanted = strlen(variant);
	if (wanted > 0 && (strcmp(name, variant) == 0 ||
	    (len == wanted + 1 && name[len - 1] >= '0' && name[len - 1] <= '9' && strncmp(name, variant, wanted) == 0)))
		return LANG_COUNTRY_VAR_AVAILABLE;
	return LANG_COUNTRY_AVAILABLE;
}

/* The best level over all voices; *best is the first voice at that level. */
static int find_voice(JNIEnv *env, Engine *engine, jstring language, jstring country, jstring variant, int *best)
{
	const char *lang = (*env)->GetStringUTFChars(env, language, NULL);
	const char *coun = (*env)->GetStringUTFChars(env, country, NULL);
	const char *vari = (*env)->GetStringUTFChars(env, variant, NULL);
	int level = LANG_NOT_SUPPORTED;
	*best = -1;
	for (int i = 0; i < engine->list.count; i++) {
		int l = match_level(engine->list.voices[i], lang, coun, vari);
		if (l > level) {
			level = l;
			*best = i;
		}
	}
	(*env)->ReleaseStringUTFChars(env, language, lang);
	(*env)->ReleaseStringUTFChars(env, country, coun);
	(*env)->ReleaseStringUTFChars(env, variant, vari);
	return level;
}

JNIEXPORT jint JNICALL Java_eltetra_tts_SynthesisProxy_isLanguageAvailable(JNIEnv *env, jobject self, jstring language, jstring country, jstring variant)
{
	Engine *engine = engine_of(env, self);
	int best;
	return engine ? find_voice(env, engine, language, country, variant, &best) : LANG_NOT_SUPPORTED;
}

JNIEXPORT jint JNICALL Java_eltetra_tts_SynthesisProxy_loadLanguage(JNIEnv *env, jobject self, jstring language, jstring country, jstring variant)
{
	Engine *engine = engine_of(env, self);
	int best;
	if (!engine)
		return LANG_NOT_SUPPORTED;
	int level = find_voice(env, engine, language, country, variant, &best);
	if (best >= 0)
		engine->current = best;
	return level;
}

JNIEXPORT jobjectArray JNICALL Java_eltetra_tts_SynthesisProxy_getLanguage(JNIEnv *env, jobject self)
{
	Engine *engine = engine_of(env, self);
	if (!engine || engine->current < 0)
		return NULL;
	const char *voice = engine->list.voices[engine->current];
	char language[4], country[4];
	snprintf(language, sizeof(language), "%.3s", voice);
	snprintf(country, sizeof(country), "%.3s", voice + 4);
	jobjectArray result = (*env)->NewObjectArray(env, 3, (*env)->FindClass(env, "java/lang/String"), NULL);
	(*env)->SetObjectArrayElement(env, result, 0, (*env)->NewStringUTF(env, language));
	(*env)->SetObjectArrayElement(env, result, 1, (*env)->NewStringUTF(env, country));
	(*env)->SetObjectArrayElement(env, result, 2, (*env)->NewStringUTF(env, voice + 8));
	return result;
}

JNIEXPORT jint JNICALL Java_eltetra_tts_SynthesisProxy_stop(JNIEnv *env, jobject self)
{
	Engine *engine = engine_of(env, self);
	if (engine)
		engine->stopped = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_eltetra_tts_SynthesisProxy_synthesizeText(JNIEnv *env, jobject self, jstring text, jobject callback)
{
	Engine *engine = engine_of(env, self);
	if (!engine || engine->current < 0)
		return -1;
	engine->stopped = 0;
	jclass cls = (*env)->GetObjectClass(env, callback);
	jmethodID start = (*env)->GetMethodID(env, cls, "start", "(III)I");
	jmethodID maxBufferSize = (*env)->GetMethodID(env, cls, "getMaxBufferSize", "()I");
	jmethodID audioAvailable = (*env)->GetMethodID(env, cls, "audioAvailable", "([BII)I");
	jmethodID done = (*env)->GetMethodID(env, cls, "done", "()I");
	if ((*env)->CallIntMethod(env, callback, start, SAMPLE_RATE, ENCODING_PCM_16BIT, 1) != 0 ||
	    (*env)->ExceptionCheck(env))
		return -1;
	int size = (*env)->CallIntMethod(env, callback, maxBufferSize) & ~1;
	if (size <= 0 || (*env)->ExceptionCheck(env))
		return -1;

	int rate = engine->rate > 0 ? engine->rate : 1;
	long samplesPerChar = (long)SAMPLE_RATE * CHAR_MILLIS / 1000 * 100 / rate;
	double amplitude = 300.0 * engine->volume;
	if (amplitude > 32767)
		amplitude = 32767;
	jsize length = (*env)->GetStringLength(env, text);
	const jchar *chars = (*env)->GetStringChars(env, text, NULL);
	jbyteArray array = (*env)->NewByteArray(env, size);
	jbyte *buffer = malloc(size);
	int used = 0, failed = 0;
	for (jsize i = 0; i < length && !engine->stopped && !failed; i++) {
		double frequency = 200 + (chars[i] % 32) * 20;
		for (long s = 0; s < samplesPerChar && !engine->stopped && !failed; s++) {
			short sample = chars[i] == ' ' ? 0 : (short)(amplitude * sin(2 * M_PI * frequency * s / SAMPLE_RATE));
			buffer[used++] = (jbyte)(sample & 0xff);
			buffer[used++] = (jbyte)((sample >> 8) & 0xff);
			if (used == size || (s == samplesPerChar - 1 && i == length - 1)) {
				(*env)->SetByteArrayRegion(env, array, 0, used, buffer);
				failed = (*env)->CallIntMethod(env, callback, audioAvailable, array, 0, used) != 0 ||
				         (*env)->ExceptionCheck(env);
				used = 0;
			}
		}
	}
	free(buffer);
	(*env)->ReleaseStringChars(env, text, chars);
	if ((*env)->ExceptionCheck(env))
		return -1;
	(*env)->CallIntMethod(env, callback, done);
	return 0;
}
