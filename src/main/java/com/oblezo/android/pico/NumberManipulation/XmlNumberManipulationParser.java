package com.oblezo.android.pico.NumberManipulation;

import android.util.Xml;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the number manipulation file that the server's number manipulation call writes to
 * xmlfileName: a root element with the attribute version, holding
 * &lt;rule match="regular expression" replace="replacement"/&gt; elements, tried in order. The rules go to
 * NumberManipulationManager.
 */
public class XmlNumberManipulationParser {

    private static final String TAG = "XmlNumberManipulationParser";

    /** Where the number manipulation file is written and read. */
    public static String xmlfileName = new File(AndroidAdapter.getContext().getFilesDir(), "numbermanipulation.xml").getPath();

    /**
     * Reads the file as the rules in use.
     *
     * @return false if the file can't be read
     */
    public boolean parse() {
        int version = -1;
        List<NumberManipulationManager.Rule> rules = new ArrayList<NumberManipulationManager.Rule>();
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
                } else if (parser.getName().equals("rule")) {
                    rules.add(new NumberManipulationManager.Rule(parser.getAttributeValue(null, "match"),
                            parser.getAttributeValue(null, "replace")));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "number manipulation file " + xmlfileName, e);
            return false;
        }
        NumberManipulationManager.numberManipulationObject = new NumberManipulationManager.NumberManipulationObject(version, rules);
        return true;
    }
}
