/*
 * A text-to-speech service that drives the native engine through a SynthesisProxy. On Ice Cream
 * Sandwich and later, onCreate reads preferences, builds the engine with the library and data
 * path, collects voice names into the static availableVoices and voiceDetails, applies the stored
 * volume and listens for media mounts. Language queries and loads go to the proxy, with "_" in
 * variants turned into "-". A preferred voice per name, kept in preferredVoices and refreshed by
 * the preference listener, can replace the requested one. Each synthesis request loads its
 * language, scales its rate by the stored rate and streams audio through the callback.
 */
package eltetra.tts;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeechService;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class TtsService extends TextToSpeechService implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Holds empty strings so that onGetLanguage can still run its replace on the third element
     * when the engine gives no answer.
     */
    private final String[] defaultLanguage = {"", "", ""};

    private float volume;

    private float rate;

    private boolean logText;

    /**
     * The folder passed to the engine as dataPath; it is read in loadPreferences and is not
     * refreshed by the preference listener.
     */
    String dataPath;

    SynthesisProxy synthesisProxy;

    /**
     * Names that may have a preferred voice stored under their own key: those from loadVoices
     * whose last character is not a digit. onSharedPreferenceChanged tracks only keys found here.
     */
    private Set<String> voiceSet = new TreeSet<String>();

    /**
     * Written on the main thread when a preference changes and read on the synthesis thread.
     */
    private Map<String, String> preferredVoices = Collections.synchronizedMap(new HashMap<String, String>());

    private SharedPreferences preferences;

    private String volumeKey;

    private float defaultVolume;

    private String rateKey;

    private float defaultRate;

    private String pathKey;

    private String logTextKey;

    /**
     * Registered in onCreate for media-mounted broadcasts with a file scheme, and unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver mediaReceiver = new MediaMountReceiver(this);

    /**
     * loadVoices replaces this array and voiceDetails as whole objects and never edits them in
     * place, so a reader holding an old reference keeps a consistent copy.
     */
    static String[] availableVoices = new String[0];

    static Map<String, String> voiceDetails = new HashMap<String, String>();

    /**
     * Each UTF-8 byte becomes uppercase hex followed by a space: "A" gives "41 " and "é" gives "C3
     * A9 ".
     */
    private static String toHex(String text) {
        String result = "";
        for (byte b : text.getBytes(Charset.forName("UTF-8"))) {
            result += String.format("%X ", b);
        }
        return result;
    }

    static synchronized String[] getAvailableVoices() {
        return availableVoices;
    }

    private void registerMediaReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addDataScheme("file");
        this.registerReceiver(mediaReceiver, filter);
    }

    private void unregisterMediaReceiver() {
        this.unregisterReceiver(mediaReceiver);
    }

    /**
     * Must run before any preference change is handled, since onSharedPreferenceChanged compares
     * against the keys cached here. Registering the listener here makes later changes update
     * volume, rate, the log flag and preferred voices.
     */
    private void loadPreferences() {
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);

        volumeKey = getString(R.string.volume_key);
        defaultVolume = Float.parseFloat(getString(R.string.volume_value));
        volume = preferences.getFloat(volumeKey, defaultVolume);

        rateKey = getString(R.string.rate_key);
        defaultRate = Float.parseFloat(getString(R.string.rate_value));
        rate = preferences.getFloat(rateKey, defaultRate);

        pathKey = getString(R.string.path_key);
        String defaultPath = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + getString(R.string.path_value);
        dataPath = preferences.getString(pathKey, defaultPath);

        logTextKey = getString(R.string.log_text_key);
        logText = preferences.getBoolean(logTextKey, false);
    }

    /**
     * Splits the engine's space-separated list and fetches each voice's detail using the text
     * after the eighth character, before "-" becomes "_" in that key. Every token adds its 3- and
     * 7-character prefixes, its first eight characters plus the converted code, and, when the code
     * ends in a digit, that name without the digit. For "aaa-bbb-cc1" the set gains "aaa",
     * "aaa-bbb", "aaa-bbb-cc" and "aaa-bbb-cc1", and voiceDetails maps "cc1" to its detail.
     */
    final synchronized void loadVoices() {
        if (synthesisProxy != null) {
            String availableLanguages = synthesisProxy.getAvailableLanguages();
            if (availableLanguages != null) {
                Map<String, String> details = new HashMap<String, String>();
                TreeSet<String> set = new TreeSet<String>();
                String[] langs = availableLanguages.split(" ");
                for (String lang : langs) {
                    String code = lang.substring(8);
                    String detail = synthesisProxy.getVoiceDetail(code);

                    code = code.replace('-', '_');
                    details.put(code, detail);

                    set.add(lang.substring(0, 3)); // 3 chars only
                    set.add(lang.substring(0, 7));	// 7 chars only

                    if (Character.isDigit(code.charAt(code.length()-1)))
                        set.add(lang.substring(0, 8) + code.substring(0, code.length()-1)); // strip trailing digit

                    set.add(lang.substring(0, 8) + code);
                }

                voiceDetails = details;
                availableVoices = set.toArray(new String[0]);

                // A stored choice for a qualifying name is adopted if the set still offers it;
                // otherwise it is deleted from preferences. In the example above, every name
                // except "aaa-bbb-cc1" qualifies.
                for (String item : set) {
                    if (!Character.isDigit(item.charAt(item.length() - 1))) {
                        voiceSet.add(item);
                        String preferredVoice = preferences.getString(item, null);
                        if (preferredVoice != null) {
                            if (set.contains(preferredVoice)) {
                                preferredVoices.put(item, preferredVoice);
                            } else {
                                SharedPreferences.Editor prefsEditor = preferences.edit();
                                prefsEditor.remove(item);
                                prefsEditor.commit();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        Log.v("VTTS_TtsService", "onCreate()");
        // Setup happens only on Ice Cream Sandwich and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // An engine left over from an earlier creation is destroyed before a new one is built.
            if (synthesisProxy != null) {
                Log.v("VTTS_TtsService", "synthesisProxy != null");
                synthesisProxy.destroy();
            }

            loadPreferences();

            String libraryPath = String.format("%s/lib/lib%s.so",
                    getApplicationInfo().dataDir,
                    getString(R.string.library));
            String args = String.format("library=%s dataPath=%s",
                    libraryPath, dataPath);
            String proxy = getString(R.string.proxy);
            synthesisProxy = new SynthesisProxy(proxy, args);
            loadVoices();
            super.onCreate();
            // Only the volume is sent at start; the rate is applied per request in
            // onSynthesizeText.
            synthesisProxy.setVolume(Math.round(volume));

            registerMediaReceiver();
        }
    }

    @Override
    public void onDestroy() {
        Log.v("VTTS_TtsService", "onDestroy()");
        unregisterMediaReceiver();
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        if (synthesisProxy != null) {
            synthesisProxy.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected String[] onGetLanguage() {
        // With no proxy, or a null reply from it, the empty default is used. The variant is
        // returned with "-" turned into "_", the reverse of what the other language methods send
        // to the engine.
        final String[] result = synthesisProxy == null
                ? defaultLanguage
                : synthesisProxy.getLanguage();
        String[] language = result != null ? result : defaultLanguage;
        Log.v("VTTS_TtsService",
                String.format("onGetLanguage(%s, %s, %s)",
                language[0], language[1], language[2]));
        language[2] = language[2].replace('-', '_');
        return language;
    }

    @Override
    protected int onIsLanguageAvailable(String language, String country,
            String variant) {
        variant = variant.replace('_', '-');
        final int result = synthesisProxy == null
                ? TextToSpeech.LANG_NOT_SUPPORTED
                : synthesisProxy.isLanguageAvailable(language, country, variant);
        Log.v("VTTS_TtsService",
                String.format("onIsLanguageAvailable(%s, %s, %s) = %d",
                language, country, variant, result));
        return result;
    }

    @Override
    protected int onLoadLanguage(String language, String country, String variant) {
        int result = TextToSpeech.LANG_NOT_SUPPORTED;

        if (synthesisProxy != null)
        {
            // The lookup key joins the non-empty parts with "-", so "aaa", "bbb", "" gives
            // "aaa-bbb", matching a name built by loadVoices.
            String voice = language;
            if (country != null && country.length() > 0)
            	voice += "-" + country;
            if (variant != null && variant.length() > 0)
            	voice += "-" + variant;

            final String preferredVoice = preferredVoices.get(voice);
            if (preferredVoice == null)
                result = synthesisProxy.loadLanguage(language, country,
                        variant.replace('_', '-'));
            else {
                Log.v("VTTS_TtsService",
                        String.format("Loading prefered voice %s",
                        preferredVoice.replace('_', '-')));
                // The preferred name is split on "-" into language, country and variant, and the
                // variant gets "-" back for the engine; "aaa-bbb-cc_1" loads "aaa", "bbb", "cc-1".
                String[] values = preferredVoice.split("-");
                result = synthesisProxy.loadLanguage(values[0], values[1],
                        values[2].replace('_', '-'));
                // The answer is capped at what was asked for. If the engine reports a full match
                // (2), a request without a country gets LANG_AVAILABLE (0) and one without a
                // variant gets LANG_COUNTRY_AVAILABLE (1).
                if (country.length() == 0)
                    result = Math.min(result, TextToSpeech.LANG_AVAILABLE);
                else if (variant.length() == 0)
                    result = Math.min(result, TextToSpeech.LANG_COUNTRY_AVAILABLE);
            }
        }
        Log.v("VTTS_TtsService",
                String.format("onLoadLanguage(%s, %s, %s) = %d",
                language, country, variant.replace('_', '-'), result));
        return result;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // A volume change reaches the engine at once; rate and the log flag are only stored and
        // take effect on the next synthesis.
        if (volumeKey.equals(key)) {
            volume = sharedPreferences.getFloat(volumeKey, defaultVolume);
            synthesisProxy.setVolume(Math.round(volume));
        } else if (rateKey.equals(key)) {
            rate = sharedPreferences.getFloat(rateKey, defaultRate);
        } else if (logTextKey.equals(key)) {
            logText = sharedPreferences.getBoolean(logTextKey, false);
        } else if (voiceSet.contains(key)) {
            String voice = sharedPreferences.getString(key, null);
            preferredVoices.put(key, voice);
        }
    }

    @Override
    protected void onStop() {
        Log.v("VTTS_TtsService", "onStop()");
        if (synthesisProxy != null) {
            synthesisProxy.stop();
        }
    }

    /**
     * synchronized on the service, so a request and loadVoices never run at the same time.
     */
    @Override
    protected synchronized void onSynthesizeText(final SynthesisRequest request,
            final SynthesisCallback callback) {
        if (synthesisProxy == null) {
            Log.e("VTTS_TtsService", "engine is NULL");
            callback.error();
        } else {
            final String language = request.getLanguage();
            final String country = request.getCountry();
            final String variant = request.getVariant();
            // Loading on every request also applies any preferred voice; a negative result,
            // meaning missing data or an unsupported language, fails the request.
            final int load = onLoadLanguage(language, country, variant);
            if (load < 0) {
                Log.e("VTTS_TtsService",
                        String.format("loadLanguage(%s, %s, %s) = %d",
                        language, country, variant, load));
                callback.error();
                // Newer releases tell the app of the error only once done() follows.
                callback.done();
            } else {
                // The request rate is scaled by the stored rate as a percentage: 100 with a stored
                // 150 gives 150, and 200 with 80 gives 160.
                final int fRate = Math.round(request.getSpeechRate() * rate / 100.0F);
                final int setRate = synthesisProxy.setRate(fRate);
                // The native calls report success as 0; any other value fails the request.
                if (setRate != 0) {
                    Log.e("VTTS_TtsService",
                            String.format("setSpeechRate(%d) = %d", fRate, setRate));
                    callback.error();
                } else {
                    final String text = request.getText();
                    // With logging on, both the text and its UTF-8 bytes in hex go to the verbose
                    // log.
                    if (logText) {
                        Log.v("VTTS_TtsService", text);
                        Log.v("VTTS_TtsService", TtsService.toHex(text));
                    }
                    final int synthesize = synthesisProxy.synthesizeText(text, callback);
                    if (synthesize != 0) {
                        Log.e("VTTS_TtsService",
                                String.format("synthesize() = %X", synthesize));
                        callback.error();
                    }
                }
            }
        }
    }
}
