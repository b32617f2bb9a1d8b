/*
 * Shared instance, got through getInstance, around one ACNLP engine instance. connect starts and
 * configures the engine, recognize prepares a session, and the engine's events then drive the rest
 * through eventReport. The synchronized calls and eventReport share api, engineInstance and the
 * volatile inRecognizeState flag. A session runs: prepare event, then ACNLPRecognize, then
 * listening and contact results, then end. Every call except connect needs a connected engine, and
 * only one session may run at a time.
 */
package com.ixlator.android.media.service;

import android.content.Context;

import com.google.gson.Gson;
import com.ixlator.android.media.AudioEngineAC;
import com.ixlator.android.media.acnlp.data.AcNlpRecognitionResult;
import com.ixlator.android.media.acnlpauxiliary.AcNlpApi;
import com.ixlator.android.media.acnlpauxiliary.AcNlpCallbackEventReport;
import com.ixlator.android.media.auxiliary.EnumsAC;
import com.ixlator.android.media.interfaces.IAcNlpRecognitionCallback;
import com.ixlator.android.media.interfaces.IAcNlpRecognitionCallback.UICallbackError;
import com.oblezo.mvutil.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's connection to the speech recognizer (the native ACNLP engine, AcNlpApi), run in the
 * app's process: it starts the engine, sets its label lists, runs a recognition session
 * (prepare, recognize, end) and turns the engine's events into the steps of
 * IAcNlpRecognitionCallback. The engine's raw events also go to one engine listener.
 */
public class AcNlpServiceConnection implements AcNlpCallbackEventReport {

    private static final String TAG = "AcNlpServiceConnection";

    private static AcNlpServiceConnection instance;

    static {
        // Catching Throwable keeps a missing or broken native library from failing class
        // initialization; the error is only logged.
        try {
            System.loadLibrary("AcNlp");
        } catch (Throwable t) {
            Log.e(TAG, "ACNLP library not loaded", t);
        }
    }

    /**
     * Copy-on-write, so eventReport can iterate the callbacks while other threads add or remove
     * them.
     */
    private final CopyOnWriteArrayList<IAcNlpRecognitionCallback> callbacks = new CopyOnWriteArrayList<IAcNlpRecognitionCallback>();
    private AcNlpCallbackEventReport engineListener;
    private AcNlpApi api;
    private int engineInstance = -1;
    /**
     * Volatile because eventReport reads and writes it without the lock that recognize and
     * cancelRecognize hold.
     */
    private volatile boolean inRecognizeState;

    public static synchronized AcNlpServiceConnection getInstance() {
        if (instance == null) {
            instance = new AcNlpServiceConnection();
        }
        return instance;
    }

    /**
     * Starts the engine for the language, with its files in the given folder.
     *
     * @return 0, or the engine's error code
     */
    public synchronized int connect(Context context, String language, String folder, AcNlpCallbackEventReport listener) {
        // A second connect keeps the running engine and ignores the new language, folder and
        // listener.
        if (isEngineConnected()) {
            return AcNlpApi.ACNLP_NO_ERR;
        }
        engineListener = listener;
        api = new AcNlpApi();
        int result = api.ACNLPInit(language, this, context);
        Log.d(TAG, "ACNLPInit " + language + ": " + result);
        // ACNLPInit returns either an engine instance id or an error code. Values at or above
        // ACNLP_WRONG_USAGE are errors; smaller values are kept as the instance.
        if (result >= AcNlpApi.ACNLP_WRONG_USAGE) {
            api = null;
            return result;
        }
        engineInstance = result;
        Log.d(TAG, "ACNLP version " + api.ACNLPGetVersion());
        // The folder goes through Gson so that quotes or backslashes in the path stay valid JSON.
        // For example, /data/voca gives {"folder":"/data/voca"}.
        result = api.ACNLPParameterSet("{\"folder\":" + new Gson().toJson(folder) + "}");
        // If the folder cannot be set, the half-started engine is terminated and the error is
        // returned.
        if (result != AcNlpApi.ACNLP_NO_ERR) {
            disconnect();
        }
        return result;
    }

    public synchronized void disconnect() {
        if (api != null) {
            // Clearing inRecognizeState makes late result events be dropped and makes a late
            // prepare event report failure.
            api.ACNLPTerminate(engineInstance);
            api = null;
            engineInstance = -1;
            inRecognizeState = false;
        }
    }

    public boolean isEngineConnected() {
        return api != null;
    }

    public boolean isInRecognizeState() {
        return inRecognizeState;
    }

    /** Sets the engine's label lists (JSON); the engine reports ACNLP_EVENT_LIST_SET. */
    public synchronized int setLists(String json) {
        return isEngineConnected() ? api.ACNLPListSet(json) : AcNlpApi.ACNLP_ERR_INIT_FAIL;
    }

    /**
     * Starts a recognition session with the given grammars (JSON); the steps go to the
     * recognition callbacks.
     */
    public synchronized int recognize(String parameters) {
        if (!isEngineConnected()) {
            return AcNlpApi.ACNLP_ERR_INIT_FAIL;
        }
        // A call made while a session runs gets ACNLP_ERR_BUSY and changes nothing.
        if (inRecognizeState) {
            return AcNlpApi.ACNLP_ERR_BUSY;
        }
        // The prepare branch of eventReport treats the session as cancelled unless this flag is
        // set, so it is set before asking the engine.
        inRecognizeState = true;
        int result = api.ACNLPRecognizePrepare(engineInstance, parameters);
        // A prepare that fails at once is reported to the callbacks here. A successful prepare is
        // reported later, by the prepare event.
        if (result != AcNlpApi.ACNLP_NO_ERR) {
            inRecognizeState = false;
            for (IAcNlpRecognitionCallback callback : callbacks) {
                callback.prepared(false, UICallbackError.ERROR);
            }
        }
        return result;
    }

    /** Ends the running session; results of the utterance no longer reach the callbacks. */
    public synchronized void cancelRecognize() {
        // Clearing the flag first makes eventReport drop any result events that still arrive.
        if (inRecognizeState) {
            inRecognizeState = false;
            api.ACNLPRecognizeEnd(engineInstance, "{}");
        }
    }

    public void setRecognitionCallback(IAcNlpRecognitionCallback callback) {
        callbacks.addIfAbsent(callback);
    }

    public void removeRecognitionCallbackListener(IAcNlpRecognitionCallback callback) {
        callbacks.remove(callback);
    }

    /** Plays a file (e.g. a beep) through the voice engine. */
    public int playFile(String path, EnumsAC.FileType fileType, EnumsAC.MixOption mixOption, int loop) {
        return AudioEngineAC.playFile(path, fileType, mixOption, loop);
    }

    /**
     * Maps a status to an error kind: 0 is NO_ERROR, anything below ACNLP_WRONG_USAGE is a
     * WARNING, and ACNLP_WRONG_USAGE or above is an ERROR.
     */
    private static UICallbackError error(int status) {
        if (status == AcNlpApi.ACNLP_NO_ERR) {
            return UICallbackError.NO_ERROR;
        }
        return status < AcNlpApi.ACNLP_WRONG_USAGE ? UICallbackError.WARNING : UICallbackError.ERROR;
    }

    @Override
    public void eventReport(int event, int status, String json) {
        Log.d(TAG, "event " + event + " status " + status);
        // The listener is read once so the check and the call use the same one; the raw event goes
        // out before any state below changes.
        AcNlpCallbackEventReport listener = engineListener;
        if (listener != null) {
            listener.eventReport(event, status, json);
        }
        switch (event) {
            case AcNlpApi.ACNLP_EVENT_RECOGNIZE_PREPARE:
                // Success needs both no error from the engine and a session not cancelled
                // meanwhile. Otherwise the flag is cleared and the callbacks get prepared(false,
                // …).
                boolean ok = status == AcNlpApi.ACNLP_NO_ERR && inRecognizeState;
                if (!ok) {
                    inRecognizeState = false;
                }
                for (IAcNlpRecognitionCallback callback : callbacks) {
                    callback.prepared(ok, error(status));
                }
                if (ok) {
                    // Callbacks hear prepared(true) first; the engine is then asked to recognize,
                    // with empty parameters.
                    api.ACNLPRecognize(engineInstance, "{}");
                }
                break;
            case AcNlpApi.ACNLP_EVENT_RECOGNIZE_LISTENING:
                for (IAcNlpRecognitionCallback callback : callbacks) {
                    callback.listening();
                }
                break;
            case AcNlpApi.ACNLP_EVENT_RECOGNIZE_PRIVATE:
            case AcNlpApi.ACNLP_EVENT_RECOGNIZE_ENTERPRISE:
                // Results that arrive after cancel or end are dropped.
                if (!inRecognizeState) {
                    break;
                }
                // Private and enterprise results both go to recognizedContacts. A null JSON gives
                // a null result, still with the status's error kind.
                AcNlpRecognitionResult result = json == null ? null : new Gson().fromJson(json, AcNlpRecognitionResult.class);
                for (IAcNlpRecognitionCallback callback : callbacks) {
                    callback.recognizedContacts(error(status), result);
                }
                break;
            case AcNlpApi.ACNLP_EVENT_RECOGNIZE_END:
                // End only clears the flag; no callback is told.
                inRecognizeState = false;
                break;
            default:
                break;
        }
    }
}
