package com.oblezo.android.pico.NumberManipulation;

import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the server's number manipulation rules (loaded at login) and rewrites a dialed number by
 * them. The rules apply when the server forces them (the user is not shown the option) or when the
 * user has selected them.
 */
public class NumberManipulationManager {

    private static final String TAG = "NumberManipulationManager";

    private static NumberManipulationManager instance;

    /** The rules in use, or null when none were loaded. */
    public static NumberManipulationObject numberManipulationObject;

    /** One rule: a number matching the whole expression is replaced by the replacement. */
    public static class Rule {
        public final Pattern match;
        public final String replace;

        public Rule(String match, String replace) {
            this.match = Pattern.compile(match);
            this.replace = replace;
        }
    }

    /** The rules of one version of the server's file. */
    public static class NumberManipulationObject {
        public final int version;
        public final List<Rule> rules;

        public NumberManipulationObject(int version, List<Rule> rules) {
            this.version = version;
            this.rules = rules;
        }
    }

    public static synchronized NumberManipulationManager getInstance() {
        if (instance == null) {
            instance = new NumberManipulationManager();
        }
        return instance;
    }

    /**
     * Loads the rules stored by the last download, if there are any and none are loaded yet.
     */
    public void init() {
        if (numberManipulationObject == null && new File(XmlNumberManipulationParser.xmlfileName).isFile()) {
            new XmlNumberManipulationParser().parse();
        }
    }

    /**
     * Rewrites a dialed number by the first rule that matches it.
     *
     * @return the rewritten number, or the number itself when no rule applies
     */
    public String manipulate(String number) {
        NumberManipulationObject object = numberManipulationObject;
        if (object == null || number == null
                || (Prefs2.getBoolean(Prefs2.PF.NUMBER_MANIPULATION_VISIBLE) && !Prefs2.getBoolean(Prefs2.PF.NUMBER_MANIPULATION_SELECTED))) {
            return number;
        }
        for (Rule rule : object.rules) {
            Matcher matcher = rule.match.matcher(number);
            if (matcher.matches()) {
                String result = matcher.replaceFirst(rule.replace);
                Log.d(TAG, number + " -> " + result);
                return result;
            }
        }
        return number;
    }
}
