/*
 * Each instance tracks its own progress through init, parameter set with a "folder", list set,
 * prepare and recognize; only the last started or reset state matters. Recognize stores the
 * instance in a static slot, so the static speak can reach whichever engine is listening, and
 * finishing an utterance clears that slot. Matching compares whole lowercase words: for a contact
 * "Ann Lee", speaking "ann" matches because " ann lee " holds " ann ", but "an" does not. Speaking
 * nothing, or ending the utterance, gives empty results with NO_SPEECH, followed by RECOGNIZE_END.
 */
package com.ixlator.android.media.acnlpauxiliary;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.Locale;

/**
 * STAND-IN for the native ACNLP speech recognizer (AcNlpApi's natives), for Robolectric tests.
 * It needs its language file in the folder given by ACNLPParameterSet ({"folder": ...}), keeps the
 * label list of ACNLPListSet ({"contacts": [users]}) and, after prepare and recognize, listens
 * until words are spoken into its microphone (speak) or the utterance is ended: it then reports
 * the contacts whose first and last names hold every spoken word (event RECOGNIZE_PRIVATE, with
 * NO_SPEECH or NO_MATCH warnings) and RECOGNIZE_END. Events go to the AcNlpCallbackEventReport
 * given at init, on the caller's thread. Use with
 * {@code @Config(instrumentedPackages = "com.ixlator.android.media", shadows = ShadowAcNlpApi.class)}.
 */
@Implements(AcNlpApi.class)
public class ShadowAcNlpApi {

    private static ShadowAcNlpApi listeningEngine;

    private AcNlpCallbackEventReport callback;
    private String language;
    private boolean started;
    private JsonArray labels = new JsonArray();
    private boolean prepared;
    private boolean listening;

    /** Words said at the microphone while the engine listens. */
    public static void speak(String words) {
        ShadowAcNlpApi engine = listeningEngine;
        if (engine != null) {
            engine.finishUtterance(words);
        }
    }

    @Implementation
    protected int ACNLPInit(String defaultLanguage, AcNlpCallbackEventReport callbackInstance, Context context) {
        if (defaultLanguage == null || callbackInstance == null || context == null) {
            return AcNlpApi.ACNLP_WRONG_USAGE;
        }
        language = defaultLanguage;
        callback = callbackInstance;
        return 0;
    }

    @Implementation
    protected int ACNLPParameterSet(String parameters) {
        try {
            JsonObject json = JsonParser.parseString(parameters).getAsJsonObject();
            if (json.has("folder")) {
                if (!new File(json.get("folder").getAsString(), language).isFile()) {
                    return AcNlpApi.ACNLP_FILE_ERR;
                }
                started = true;
            }
            return AcNlpApi.ACNLP_NO_ERR;
        } catch (RuntimeException e) {
            return AcNlpApi.ACNLP_PARAM_INAVLID;
        }
    }

    @Implementation
    protected int ACNLPTerminate(int instance) {
        started = false;
        listening = false;
        if (listeningEngine == this) {
            listeningEngine = null;
        }
        return AcNlpApi.ACNLP_NO_ERR;
    }

    @Implementation
    protected String ACNLPGetVersion() {
        return "ACNLP stand-in 1.0";
    }

    @Implementation
    protected int ACNLPListSet(String parameters) {
        if (!started) {
            return AcNlpApi.ACNLP_ERR_INIT_FAIL;
        }
        try {
            labels = JsonParser.parseString(parameters).getAsJsonObject().getAsJsonArray("contacts");
        } catch (RuntimeException e) {
            return AcNlpApi.ACNLP_PARAM_INAVLID;
        }
        callback.eventReport(AcNlpApi.ACNLP_EVENT_LIST_SET, AcNlpApi.ACNLP_NO_ERR, null);
        return AcNlpApi.ACNLP_NO_ERR;
    }

    @Implementation
    protected int ACNLPRecognizePrepare(int instance, String parameters) {
        if (!started) {
            return AcNlpApi.ACNLP_ERR_INIT_FAIL;
        }
        if (listening) {
            return AcNlpApi.ACNLP_ERR_BUSY;
        }
        prepared = true;
        callback.eventReport(AcNlpApi.ACNLP_EVENT_RECOGNIZE_PREPARE, AcNlpApi.ACNLP_NO_ERR, null);
        return AcNlpApi.ACNLP_NO_ERR;
    }

    @Implementation
    protected int ACNLPRecognize(int instance, String parameters) {
        if (!prepared) {
            return AcNlpApi.ACNLP_WRONG_USAGE;
        }
        prepared = false;
        listening = true;
        listeningEngine = this;
        callback.eventReport(AcNlpApi.ACNLP_EVENT_RECOGNIZE_LISTENING, AcNlpApi.ACNLP_NO_ERR, null);
        return AcNlpApi.ACNLP_NO_ERR;
    }

    @Implementation
    protected int ACNLPRecognizeEnd(int instance, String parameters) {
        if (!listening) {
            return AcNlpApi.ACNLP_WRONG_USAGE;
        }
        finishUtterance("");
        return AcNlpApi.ACNLP_NO_ERR;
    }

    @Implementation
    protected int ACNLPPlay(int stride, String parameters) {
        callback.eventReport(AcNlpApi.ACNLP_EVENT_PLAY, AcNlpApi.ACNLP_NO_ERR, null);
        return AcNlpApi.ACNLP_NO_ERR;
    }

    private void finishUtterance(String words) {
        listening = false;
        listeningEngine = null;
        String[] spoken = words.trim().toLowerCase(Locale.ROOT).split("\\s+");
        JsonArray results = new JsonArray();
        if (!words.trim().isEmpty()) {
            for (JsonElement element : labels) {
                JsonObject label = element.getAsJsonObject();
                String name = (text(label, "firstname") + " " + text(label, "lastname")).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String word : spoken) {
                    all &= (" " + name + " ").contains(" " + word + " ");
                }
                if (all) {
                    JsonObject result = label.deepCopy();
                    result.addProperty("type", "P");
                    results.add(result);
                }
            }
        }
        JsonObject report = new JsonObject();
        report.addProperty("operation", AcNlpApi.ACNLP_ASR_PRIVATE);
        report.addProperty("model", "stand-in");
        report.add("results", results);
        int status = words.trim().isEmpty() ? AcNlpApi.ACNLP_WARNING_NO_SPEECH
                : results.size() == 0 ? AcNlpApi.ACNLP_WARNING_NO_MATCH : AcNlpApi.ACNLP_NO_ERR;
        callback.eventReport(AcNlpApi.ACNLP_EVENT_RECOGNIZE_PRIVATE, status, report.toString());
        callback.eventReport(AcNlpApi.ACNLP_EVENT_RECOGNIZE_END, AcNlpApi.ACNLP_NO_ERR, null);
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
