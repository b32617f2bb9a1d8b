package com.ixlator.android.media.auxiliary;

/**
 * Parameter holder handed to AudioEngineAC; the native engine reads and fills it.
 */
public class LogLevelParamsAC {
}
