/*
 * Keeps the domain's language list, stored as a JSON array string, and the user's chosen language
 * code in the private "language" preferences file. getCurrentLanguageID falls back to
 * ResourceManager's language when no choice is stored. updateLanguage compares the chosen language
 * with the file ResourceManager holds to decide which version to ask the server for. When the call
 * succeeds, XmlParser reads the written file and passes its texts back to ResourceManager.
 */
package com.oblezo.android.pico.resource;

import android.content.Context;
import android.content.SharedPreferences;

import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The languages that the domain offers (saved at login), the language the user chose, and the
 * download of that language's file from the server.
 */
public class LanguageManager {

    private static final String TAG = "LanguageManager";

    /**
     * ResourceManager opens the same preferences file for its language_id key; the key names
     * differ, so the two classes don't overwrite each other's entries.
     */
    private static final String PREFS = "language";

    private static final String DOMAIN_LANGUAGES = "domain_languages";

    private static final String USER_CHOSEN = "user_chosen_language";

    /**
     * Public JSON keys: callers build each entity map with these keys, and getDomainLanguages
     * reads them back.
     */
    public static final String LANGUAGE_CODE = "languageCode";

    public static final String LANGUAGE_DISPLAY_NAME = "languageDisplayName";

    /**
     * Holds no fields of its own; all state lives in preferences.
     */
    private static LanguageManager instance;

    public static class DomainLanguage {

        public final String languageCode;

        public final String languageDisplayName;

        public DomainLanguage(String languageCode, String languageDisplayName) {
            this.languageCode = languageCode;
            this.languageDisplayName = languageDisplayName;
        }
    }

    public static synchronized LanguageManager getInstance() {
        if (instance == null) {
            instance = new LanguageManager();
        }
        return instance;
    }

    private SharedPreferences preferences() {
        return AndroidAdapter.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Keeps the domain's languages, each a map with languageCode and languageDisplayName.
     */
    public void saveDomainLanguagesEntity(List<Map<String, String>> entities) {
        JSONArray array = new JSONArray();
        // A null list is saved as "[]", which getDomainLanguages turns into an empty list.
        if (entities != null) {
            for (Map<String, String> entity : entities) {
                // Every key of the map is copied, but only the two language keys are ever read
                // back.
                array.put(new JSONObject(entity));
            }
        }
        preferences().edit().putString(DOMAIN_LANGUAGES, array.toString()).apply();
    }

    public List<DomainLanguage> getDomainLanguages() {
        List<DomainLanguage> languages = new ArrayList<DomainLanguage>();
        try {
            // Before any login has saved a list, the "[]" default gives an empty list, so the
            // settings language row gets false (it checks for more than one).
            JSONArray array = new JSONArray(preferences().getString(DOMAIN_LANGUAGES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject entity = array.getJSONObject(i);
                String code = entity.optString(LANGUAGE_CODE);
                // A missing display name falls back to the code, e.g. {"languageCode":"fr"} gives
                // ("fr", "fr"); a missing code becomes "".
                languages.add(new DomainLanguage(code, entity.optString(LANGUAGE_DISPLAY_NAME, code)));
            }
        } catch (JSONException e) {
            // A bad entry ends the loop; the languages read before it are still returned.
            Log.e(TAG, "domain languages", e);
        }
        return languages;
    }

    public void setUserChosenLanguage(String languageCode) {
        // commit writes synchronously, so the choice is on disk before this returns.
        preferences().edit().putString(USER_CHOSEN, languageCode).commit();
    }

    /**
     * The language the user chose, else the one of the language file.
     */
    public String getCurrentLanguageID() {
        return preferences().getString(USER_CHOSEN, ResourceManager.getInstance().getLanguageID());
    }

    /**
     * Asks the server for the file of the current language (all of it when the language changed)
     * and reads it when a new one came. Blocks: call it off the UI thread.
     */
    public void updateLanguage() {
        String language = getCurrentLanguageID();
        ResourceManager resources = ResourceManager.getInstance();
        // Another language than the file on hand sends -1, e.g. chosen "de" with an "en" file of
        // version 5 sends "-1", while chosen "en" sends "5".
        int version = language.equals(resources.getLanguageID()) ? resources.getVersion() : -1;
        String domain = Prefs.getDomain();
        if (domain == null) {
            // Before a domain is stored, the build's default domain name is used.
            domain = AndroidAdapter.getContext().getString(R.string.default_domain_name);
        }
        ClientLanguageResourceResultWrapper result = CmmsApi.getClientLanguageResource(domain, language, "Android",
                String.valueOf(version), XmlParser.xmlfileName, true);
        // Anything but a successful result with no failure reason leaves ResourceManager's current
        // texts untouched.
        if (result != null && result.isOperationResult()
                && result.getFailureReason() == LanguageResourceFailureReason.NONE) {
            // The code the server returned becomes ResourceManager's language id; if parsing fails
            // it is only logged and the old texts stay.
            new XmlParser().parse(result.getLanguageCode());
        }
    }
}
