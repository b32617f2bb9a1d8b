/*
 * Holds one codec configuration setting as a key, stored as the enum constant's name, and a string
 * value. equals compares keys only, so an indexOf over a list of these finds the entry with the
 * same key whatever its value.
 */
package com.oblezo.android.pico.codecs;

public class CodecConfiguration {

    public enum CodecConfigurationKey {
        maxFEClevel,
        minBitRate,
        rtpFeedback,
        voiceEnhancement,
        initialBitRate,
        fec,
        maxAverageBitrate,
        redundancyLevel,
    }

    String key;
    String value;

    public String getValue() {
        return value;
    }

    public CodecConfigurationKey getKey() {
        // Enum.valueOf throws when no key was set.
        return CodecConfigurationKey.valueOf(key);
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setKey(CodecConfigurationKey key) {
        this.key = key.name();
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof  CodecConfiguration) {
            CodecConfiguration ex = (CodecConfiguration)o;
            return ex.getKey().name().equals(this.key);
        }
        else {
            return super.equals(o);
        }
    }
}
