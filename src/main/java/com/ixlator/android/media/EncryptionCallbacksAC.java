package com.ixlator.android.media;

/**
 * Registered with AudioEngineAC; the native engine calls it.
 */
public interface EncryptionCallbacksAC {
}
