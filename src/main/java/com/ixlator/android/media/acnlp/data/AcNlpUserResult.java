package com.ixlator.android.media.acnlp.data;

import java.util.List;

/**
 * One recognized user: the name, the grammar that found it ("P" the private contacts, "E" the
 * enterprise directory) and the ways to reach it.
 */
public class AcNlpUserResult {
    public String firstname;
    public String lastname;
    public String type;
    public List<AcNlpUserOption> options;

    public String getFullName() {
        StringBuilder name = new StringBuilder();
        if (firstname != null) {
            name.append(firstname);
        }
        if (lastname != null) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(lastname);
        }
        return name.toString();
    }
}
