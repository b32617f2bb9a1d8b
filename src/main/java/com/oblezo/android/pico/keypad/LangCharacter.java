package com.oblezo.android.pico.keypad;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The keypad letters of one language: each letter's digit, and each digit's letters, from the
 * "letters,digit" rows of the charecters array.
 */
public class LangCharacter {

    private final String lang;

    private final Map<String, String> numberByLetter = new LinkedHashMap<String, String>();

    private final Map<String, String> lettersByNumber = new LinkedHashMap<String, String>();

    public LangCharacter(String lang) {
        this.lang = lang;
    }

    public void setLettersAndNumbers(String letters, String digit) {
        for (int i = 0; i < letters.length(); i++) {
            numberByLetter.put(String.valueOf(letters.charAt(i)), digit);
        }
        String known = lettersByNumber.get(digit);
        lettersByNumber.put(digit, known == null ? letters : known + letters);
    }

    /**
     * The digit of the letter, or null if this language has no such letter.
     */
    public String getNumber(String letter) {
        return numberByLetter.get(letter);
    }

    public String getLang() {
        return lang;
    }

    /**
     * The letters on the digit's key, or null if none.
     */
    public String getABC(String digit) {
        return lettersByNumber.get(digit);
    }
}
