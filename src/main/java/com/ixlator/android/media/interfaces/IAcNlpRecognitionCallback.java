package com.ixlator.android.media.interfaces;

import com.ixlator.android.media.acnlp.data.AcNlpRecognitionResult;

/**
 * Receives the steps of a speech recognition session.
 */
public interface IAcNlpRecognitionCallback {

    /** How a step ended: as asked, with an engine warning (e.g. no speech), or with an error. */
    enum UICallbackError {
        NO_ERROR, WARNING, ERROR
    }

    void prepared(boolean ok, UICallbackError error);

    void recognizedDevices(UICallbackError error, String jsonResult);

    void recognizedContacts(UICallbackError error, AcNlpRecognitionResult result);

    void recognizedDynamic(UICallbackError error, AcNlpRecognitionResult result);

    void listening();
}
