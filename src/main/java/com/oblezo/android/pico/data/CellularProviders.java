package com.oblezo.android.pico.data;

/**
 * One cellular provider of R.array.cellular_providers_list: the '#'-separated fields name, country prefix
 * ("+972"), the provider's own prefix ("050") and a sample number shown as the hint.
 */
public class CellularProviders {
    private final String name;
    private final String countryPrefix;
    private final String prefix;
    private final String hint;

    public CellularProviders(String[] fields) {
        name = field(fields, 0);
        countryPrefix = field(fields, 1);
        prefix = field(fields, 2);
        hint = field(fields, 3);
    }

    private static String field(String[] fields, int i) {
        return fields != null && i < fields.length ? fields[i].trim() : "";
    }

    public String getName() {
        return name;
    }

    public String getCountryPrefix() {
        return countryPrefix;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getHint() {
        return hint;
    }
}
