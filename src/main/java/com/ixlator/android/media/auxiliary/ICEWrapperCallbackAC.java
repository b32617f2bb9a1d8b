package com.ixlator.android.media.auxiliary;

/**
 * Registered with AudioEngineAC.registerICEWrapperCallback; the native engine calls it.
 */
public interface ICEWrapperCallbackAC {
}
