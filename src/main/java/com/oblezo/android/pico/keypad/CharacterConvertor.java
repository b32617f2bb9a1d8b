/*
 * Converts text to phone-keypad digits, and keypad digits to letters, using per-language tables
 * loaded once from a string-array resource when the singleton is first created. In that array, an
 * entry starting with "^" begins a new language named by the rest of the entry, and each following
 * "letters,number" entry adds a mapping to that language. Lookups go through the languages in
 * resource order.
 */
package com.oblezo.android.pico.keypad;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;

import java.util.ArrayList;
import java.util.List;

public class CharacterConvertor {
	private static CharacterConvertor self = null;
	private List<LangCharacter> langs = new ArrayList<LangCharacter>();
	
	public static CharacterConvertor getInstance() {
		if (self == null)
			self = new CharacterConvertor();
		return self;
	}

	private CharacterConvertor() {
		makeLangs();
	}

	private void makeLangs() {
		String[] source = AndroidAdapter.getContext().getResources().getStringArray(R.array.charecters);
		LangCharacter currentLangChars = null;
		for (String str : source) {
			// The array must begin with a header entry so that later pair entries have a language
			// to join.
			if (str.startsWith("^"))
			{
				currentLangChars = new LangCharacter(str.substring(1,str.length()));
				langs.add(currentLangChars);
			}
			else
			{
				String[] data = str.split(",");
			    // The first comma-separated field holds the letters and the second holds the
			    // digit.
			    currentLangChars.setLettersAndNumbers(data[0], data[1]);
			}
		}
	}

	
	// Maps each character to its keypad digit; unknown characters other than spaces become "^".
	public String getNumberFromString(String abc_source) {

        if (abc_source == null)
            return "";
		int length = abc_source.length();
		String number = "";
		// The text is lowercased before lookup, so upper- and lowercase letters give the same
		// digit; null input returns "".
		abc_source = abc_source.toLowerCase();
		
		for (int i = 0; i < length; i++){
			LangCharacter currentLang = null;
			boolean found = false;
			String charFrom = "";
			// Languages are tried in resource order, and the first one that maps the character
			// decides its digit.
			for (LangCharacter lang : langs){
				currentLang = lang;
				charFrom = String.valueOf(abc_source.charAt(i));
				String charTo = currentLang.getNumber(charFrom);
				if (charTo != null){
					number += charTo;
					found = true;
					break;
				}
			}
			if (!found){
				if (!charFrom.equals(" "))
					number += "^";
			}				
		}
		return number;
	}
	

	/**
	 * Returns the letters on a keypad digit for the named language, falls back to the first loaded
	 * language when the name is not found, and returns null when no languages are loaded.
	 */
	public String getAbcByLangAndNumber(String lang, int number) {
		String numberStr =	String.valueOf(number);
		for (LangCharacter currentLang: langs){
			if (currentLang.getLang().equals(lang))
				return currentLang.getABC(numberStr);
		}	
		
		if (langs.size() > 0)
			return langs.get(0).getABC(numberStr);
		else
			return null;
	}
	
}
