package com.oblezo.android.pico.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A country's short name and its dialing code, from the "SHORT#code" entries of R.array.countries_prefix_list.
 */
public class CountriesPrefix {
    private final String shortName;
    private final String prefix;

    public CountriesPrefix(String shortName, String prefix) {
        this.shortName = shortName;
        this.prefix = prefix;
    }

    public String getShortName() {
        return shortName;
    }

    public static List<CountriesPrefix> createCountriesPrefixList(String[] entries) {
        List<CountriesPrefix> list = new ArrayList<CountriesPrefix>();
        for (String entry : entries) {
            String[] fields = entry.split("#");
            if (fields.length >= 2) {
                list.add(new CountriesPrefix(fields[0].trim(), fields[1].trim()));
            }
        }
        return list;
    }

    /**
     * The country whose code starts the dialed number ("+", "00" or none before it); the longest code wins.
     * Null when none matches.
     */
    public static CountriesPrefix checkCountryCode(List<CountriesPrefix> list, String dialed) {
        if (list == null || dialed == null) {
            return null;
        }
        String number = dialed.startsWith("+") ? dialed.substring(1) : dialed.startsWith("00") ? dialed.substring(2) : dialed;
        CountriesPrefix found = null;
        for (CountriesPrefix cp : list) {
            if (!cp.prefix.isEmpty() && number.startsWith(cp.prefix)
                    && (found == null || cp.prefix.length() > found.prefix.length())) {
                found = cp;
            }
        }
        return found;
    }
}
