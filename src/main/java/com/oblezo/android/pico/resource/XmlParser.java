package com.oblezo.android.pico.resource;

import android.util.Xml;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the language file that the server's language call writes to xmlfileName: a root element,
 * optionally with the attributes version and domain, holding &lt;string name="key"&gt;text&lt;/string&gt;
 * elements. The texts go to ResourceManager.
 */
public class XmlParser {

    private static final String TAG = "XmlParser";

    /** Where the language file is written and read. */
    public static String xmlfileName = new File(AndroidAdapter.getContext().getFilesDir(), "language.xml").getPath();

    /**
     * Reads the file as the texts of the given language.
     *
     * @return false if the file can't be read
     */
    public boolean parse(String languageCode) {
        Map<String, String> strings = new HashMap<String, String>();
        int version = -1;
        String domain = null;
        try (InputStream in = new FileInputStream(xmlfileName)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            boolean root = true;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (root) {
                    root = false;
                    String versionText = parser.getAttributeValue(null, "version");
                    if (versionText != null) {
                        version = Integer.parseInt(versionText.trim());
                    }
                    domain = parser.getAttributeValue(null, "domain");
                } else if (parser.getName().equals("string")) {
                    String name = parser.getAttributeValue(null, "name");
                    strings.put(name, parser.nextText());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "language file " + xmlfileName, e);
            return false;
        }
        ResourceManager.getInstance().setLanguageFile(strings, version, languageCode, domain);
        return true;
    }
}
