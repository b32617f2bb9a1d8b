package com.ixlator.android.media;

/**
 * Parameter holder handed to AudioEngineAC; the native engine reads and fills it.
 */
public class ECParamsAC {
}
