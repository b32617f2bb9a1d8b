package com.ixlator.android.media.acnlpauxiliary;

import android.content.Context;

/**
 * The native API of the AcNlpSDK is represented by this class.
 */
public class AcNlpApi {

    // successful setting of recognition.
    public static final int ACNLP_NO_ERR = 0;
    // any of parameter or label is wrong, or null.
    public static final int ACNLP_WRONG_USAGE = 0x10000;
    // parameter is invalid
    public static final int ACNLP_PARAM_INAVLID = 0x20000;
    // file not found
    public static final int ACNLP_FILE_ERR = 0x40000;
    // set NLP write overrun
    public static final int ACNLP_AUDIO_WRITE_OVERRUN = 0x30000;

    // indicate that is was an error releated actions,
    public static final int ACNLP_ERR_FLAG = 0x10000000;
    // ACNLP is busy processing the previous command
    public static final int ACNLP_ERR_BUSY = 0x100000;
    // ACNLP is not initialized
    public static final int ACNLP_ERR_INIT_FAIL = 0x200000;
    // recognition has been stopped
    public static final int ACNLP_STOPPED = 0x80000;
    // already exists
    public static final int ACNLP_ERR_ALREADY_EXISTS = 0x400000;
    // show that adjusted device indicate the error
    public static final int ACNLP_AD_ERR_FLAG = 0x1000000;

    // event id's indicated by Nlp engine to the user callback function
    public static final int ACNLP_EVENT_UNSOLICITED = 0;
    /**
     * Event ids are plain sequential codes, not bits, and 8 and 9 are not assigned. The
     * per-grammar recognize events follow the order hotword, private, enterprise, comb.
     */
    public static final int ACNLP_EVENT_RECOGNIZE_PREPARE = 1;
    public static final int ACNLP_EVENT_RECOGNIZE_HTW = 2;
    public static final int ACNLP_EVENT_RECOGNIZE_PRIVATE = 3;
    public static final int ACNLP_EVENT_RECOGNIZE_ENTERPRISE = 4;
    public static final int ACNLP_EVENT_RECOGNIZE_COMB = 5;
    public static final int ACNLP_EVENT_RECOGNIZE = 6;
    public static final int ACNLP_EVENT_RECOGNIZE_END = 7;
    public static final int ACNLP_EVENT_PLAY = 10;
    public static final int ACNLP_EVENT_LIST_SET = 11;
    public static final int ACNLP_EVENT_RECOGNIZE_LISTENING = 12;
    public static final int ACNLP_EVENT_PERSONALIZATION_READY = 13;
    public static final int ACNLP_EVENT_DEBUG = 14;
    public static final int ACNLP_EVENT_RECOGNIZE_GENERIC_OFFLINE_FEED_REQUEST = 15;
    public static final int ACNLP_EVENT_PARAMETERS = 16;

    // warning errors from the ASR
    public final static int ACNLP_WARNING_LOW_SNR = 0x1;
    /**
     * Each warning is a separate bit, so one report can carry several at once. Test each one with
     * a bitwise AND.
     */
    public final static int ACNLP_WARNING_NO_SPEECH = 0x2;
    public final static int ACNLP_WARNING_TOO_LOUD = 0x4;
    public final static int ACNLP_WARNING_TOO_SOFT = 0x8;
    public final static int ACNLP_WARNING_TOO_LONG = 0x10;
    public final static int ACNLP_WARNING_TOO_EARLY = 0x20;
    /**
     * NO_MATCH takes bit 0x80 and TOO_SHORT takes 0x40, so declaration order does not follow value
     * order.
     */
    public final static int ACNLP_WARNING_NO_MATCH = 0x80;
    public final static int ACNLP_WARNING_TOO_SHORT = 0x40;

    /**
     * WORD_MARK_OK is zero, meaning no flag is set, so check it by equality rather than by
     * masking. Bit 0x1 is not used by any mark.
     */
    public final static int WORD_MARK_OK = 0x0; // Word is clear to play
    public final static int WORD_MARK_INVALID_CHARS = 0x2; // Word contains non-letter characters (clear)
    public final static int WORD_MARK_DIGIT_MIDDLE = 0x4; // Word contains numeric characters inside (clear)
    public final static int WORD_MARK_DIGIT_EDGE = 0x8;  // Word starts/ends with numeric characters (clear)
    public final static int WORD_MARK_NO_TRANSCRIPTION = 0x20; // Word has no transcription
    public final static int WORD_MARK_INITIAL = 0x10; // Word is an initial

    // option to mask the recognized contacts against all contacts in the contact book
    public final static int ACNLP_ASR_HTW = 0x1;
    /**
     * These values are bit masks and may be ORed together to select several recognizers in one
     * request.
     */
    public final static int ACNLP_ASR_PRIVATE = 0x2;
    public final static int ACNLP_ASR_ENTERPRISE = 0x4;
    /**
     * COMB and DEVICES share 0x10, so a mask containing that bit cannot tell them apart. Here
     * DYNAMIC is 0x8 and COMB is 0x10, the reverse of the "16" and "8" codes in AcNlpGrammar, so
     * the two sets of values are not interchangeable.
     */
    public final static int ACNLP_ASR_COMB = 0x10;
    public final static int ACNLP_ASR_DEVICES = 0x10;
    public final static int ACNLP_ASR_DYNAMIC = 0x8;
    public final static int ACNLP_ASR_ADAPT = 0x40;
    public final static int ACNLP_ASR_GENERIC = 0x80;
    /**
     * GENERIC_OFFLINE uses bit 0x20, which lies between the COMB bit and ADAPT in value.
     */
    public final static int ACNLP_ASR_GENERIC_OFFLINE = 0x20;

    /**
     * Contact status values are distinct codes, not flags. CRITICAL is 0x3, which shares bits with
     * 0x2, so compare with equality rather than masking. 0x1 is not assigned.
     */
    public final static int CONTACT_STATUS_OK = 0x0; // Contact is OK
    public final static int CONTACT_STATUS_WARNING = 0x2;
    public final static int CONTACT_STATUS_CRITICAL = 0x3;
    public final static int CONTACT_STATUS_EXCEEDS_LIMIT = 0x4;
    public final static int CONTACT_STATUS_HIDDEN = 0x5; // The contact is hidden
    public final static int CONTACT_STATUS_APP_FAILURE = 0x6;

    /**
     * Initializes ACNLP engine.
     *
     * @param defaultLanguage  default recognition language
     * @param callbackInstance callbacks/reports routine instance
     * @param context          Android context
     * @return ACNLP_NO_ERR=0 - successful.
     */
    public native int ACNLPInit(String defaultLanguage, AcNlpCallbackEventReport callbackInstance, Context context);

    /**
     * Terminate ACNLP engine.
     *
     * @param instance ACNLP engine instance
     * @return ACNLP_NO_ERR=0 - successful.
     */
    public native int ACNLPTerminate(int instance);

    /**
     * Returns ACNLP version details.
     *
     * @return version string
     */
    public native String ACNLPGetVersion();

    /**
     * Sets ACNLP parameters in JSON format.
     *
     * @param parameters JSON string
     * @return 0 for success. error code otherwise
     */
    public native int ACNLPParameterSet(String parameters);

    /**
     * Get ACNLP parameters in JSON format.
     *
     * @param parameters JSON string with list of parameters names
     * @return 0 for success. error code otherwise
     */
    public native int ACNLPParameterGet(String parameters);

    /**
     * Configure the label lists.
     *
     * @param parameters JSON string with the label lists
     * @return 0 for success. error code otherwise
     */
    public native int ACNLPListSet(String parameters);

    /**
     * This routine is part a speech recognition session, and prepares the grammar(s) for recognition.
     *
     * @param instance   ACNLP engine instance
     * @param parameters JSON string containing parameters for recognition.
     * @return 0 for success. error code otherwise
     */
    public native int ACNLPRecognizePrepare(int instance, String parameters);

    /**
     * This routine executes a speech recognition session, accepting audio input data.
     *
     * @param instance   ACNLP engine instance
     * @param parameters JSON string with details about the audio input (optional).
     * @return 0 for success. error code otherwise
     */
    public native int ACNLPRecognize(int instance, String parameters);

    /**
     * The application informs ASR that the current utterance should end.
     * The application then receives a final recognition result(s).
     *
     * @param instance   ACNLP engine instance
     * @param parameters JSON string with recognition task name.
     * @return 0 for success. error code otherwise
     */
    public native int ACNLPRecognizeEnd(int instance, String parameters);

    /**
     * This routine executes a speech recognition session on labels.
     *
     * @param instance   ACNLP engine instance
     * @param parameters string containing parameters for recognition.
     * @return 0 for success. error code otherwise
     */
    public native int ACNLPRecognizeLabel(int instance, String parameters);

    /**
     * This routine plays the "string" with the requested parameters.
     *
     * @param stride     first native argument
     * @param parameters string containing parameters for playing.
     * @return 0 for success. error code otherwise
     */
    public native int ACNLPPlay(int stride, String parameters);
}
