package com.ixlator.android.media.acnlp.data;

/**
 * Describes a grammar.
 * -----------------------------------------
 * A GRAMMAR is a collection of words and
 * phrases that define the range of possible
 * recognition items.
 */
public class AcNlpGrammar {
    /**
     * type of grammar managed by AcNlp
     */
    public enum GrammarType {
        HOTWORD,    // hotwords are recognized by AcNlp (entire utterance)
        PRIVATE,    // grammar is only locally recognized (by AcNlp) for entire utterances or part of an utterance
        ENTERPRISE, // grammar is only remotely recognized for entire utterances on a dedicated enterprise server
        COMB,       // contains a [built-in] set of command phrases and data that are recognized by AcCloud
        DYNAMIC,    // contains phrases that are confined to the recognition only if included in a dynamic label set
        UNKNOWN     // not an AcCloud parsable package
    }

    public String path;
    private String type;

    /**
     * Get the non-persisted grammar type according to AcNLP enumeration of grammar types.
     *
     * @return one of Grammar Type
     */
    public GrammarType getType() {
        // A grammar with no type set reads as UNKNOWN.
        if (type == null)
            return GrammarType.UNKNOWN;

        // Codes are the strings of the single-bit values 1, 2, 4, 8 and 16. They must match
        // setGrammarType so that setting a type and reading it back returns the same enum.
        if (type.equals("1")) {
            return GrammarType.HOTWORD;
        } else if (type.equals("4")) {
            return GrammarType.ENTERPRISE;
        } else if (type.equals("2")) {
            return GrammarType.PRIVATE;
        } else if (type.equals("8")) {
            return GrammarType.COMB;
        } else if (type.equals("16")) {
            return GrammarType.DYNAMIC;
        }

        // Any other string reads back as UNKNOWN, including the "-1" that setGrammarType writes
        // for UNKNOWN.
        return GrammarType.UNKNOWN;
    }

    /**
     * Set the grammar package type values according to AcNLP enumeration of grammar types.
     *
     * @param packType type of grammar package
     */
    public void setGrammarType(GrammarType packType) {
        // A null packType makes this switch throw NullPointerException.
        switch (packType) {
            case HOTWORD:
                type = "1";
                break;
            case ENTERPRISE:
                type = "4";
                break;
            case PRIVATE:
                type = "2";
                break;
            case COMB:
                type = "8";
                break;
            case DYNAMIC:
                type = "16";
                break;
            default:
                type = "-1";
                break;
        }
    }
}
