package com.oblezo.android.pico.resource;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.oblezo.android.infra.AndroidAdapter;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The texts of the language file that the server sends (XmlParser reads it), with its version,
 * language and domain, and the names of the app's own layouts and drawables.
 */
public class ResourceManager {

    private static final String PREFS = "language";

    private static final String LANGUAGE_ID = "language_id";

    private static ResourceManager instance;

    private Map<String, String> strings = new HashMap<String, String>();

    private int version = -1;

    private Sto currentSto = new Sto("", "");

    /**
     * The domain (its two-letter country, or another id, or "") and language of the language file.
     */
    public static class Sto {

        private final String domainID;

        private final String languageID;

        Sto(String domainID, String languageID) {
            this.domainID = domainID;
            this.languageID = languageID;
        }

        public String getDomainID() {
            return domainID;
        }

        public String getLanguageID() {
            return languageID;
        }
    }

    public static synchronized ResourceManager getInstance() {
        if (instance == null) {
            instance = new ResourceManager();
            // the file of the last run stays until the server sends another
            if (new File(XmlParser.xmlfileName).isFile()) {
                new XmlParser().parse(preferences().getString(LANGUAGE_ID, getLocalLanguage()));
            }
        }
        return instance;
    }

    private static SharedPreferences preferences() {
        return AndroidAdapter.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The language of the device, such as "en".
     */
    public static String getLocalLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Sets the texts of a language file just read.
     */
    synchronized void setLanguageFile(Map<String, String> strings, int version, String languageId, String domainId) {
        this.strings = strings;
        this.version = version;
        this.currentSto = new Sto(domainId == null ? "" : domainId, languageId == null ? "" : languageId);
        preferences().edit().putString(LANGUAGE_ID, this.currentSto.getLanguageID()).apply();
    }

    public Sto getCurrentSto() {
        return currentSto;
    }

    /**
     * The language of the language file; the device's language before any file came.
     */
    public String getLanguageID() {
        String language = currentSto.getLanguageID();
        return language.equals("") ? getLocalLanguage() : language;
    }

    /**
     * The version of the language file, -1 when there is none.
     */
    public int getVersion() {
        return version;
    }

    /**
     * The server's text for the key, or null when the language file has none.
     */
    public synchronized String getStringValue(String key) {
        return strings.get(key);
    }

    public String getRLayoutKey(int layoutId) {
        return entryName(layoutId);
    }

    public String getRDrawableKey(int drawableId) {
        return entryName(drawableId);
    }

    /**
     * The id of the app's drawable of that name, 0 when there is none.
     */
    public int getRDrawableValue(String name) {
        if (name == null) {
            return 0;
        }
        Context context = AndroidAdapter.getContext();
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    private static String entryName(int id) {
        if (id <= 0) {
            return null;
        }
        try {
            return AndroidAdapter.getContext().getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
