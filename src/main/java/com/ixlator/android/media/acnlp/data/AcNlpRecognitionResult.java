package com.ixlator.android.media.acnlp.data;

import java.util.List;

/**
 * Describes a recognition result.
 * -----------------------------------------
 * A RECOGNITION RESULT is a hierarchical collection of
 * users and their details in which the specific
 * elements are determined by the specific grammar
 * that was used for recognition.
 */
public class AcNlpRecognitionResult {
    private int operation;
    private String model;
    private String osVersion;
    private String audioroute;
    private String audioenv;
    private List<AcNlpUserResult> results;

    /**
     * Get the total number of recognition results in this object.
     *
     * @return number of recognition results or 0 if not available
     */
    public int getNumOfResults() {
        // Null results count as zero, so callers of this method need not check for null.
        if (this.results != null) {
            return this.results.size();
        }
        return 0;
    }

    /**
     * Get the operation that caused this recognition..
     *
     * @return identifier for operation
     */
    public int getOperation() {
        return operation;
    }

    /**
     * Get the model of the device on which the recognition was done.
     *
     * @return device model
     */
    public String getModel() {
        return model;
    }

    /**
     * Get the version of the OS on the device on which the recognition was done.
     *
     * @return OS version
     */
    public String getOsVersion() {
        return osVersion;
    }

    /**
     * Get the list of recognition results.
     *
     * @return list of recognition results
     */
    public List<AcNlpUserResult> getResults() {
        return results;
    }

    /**
     * Get the audio route on which the recognition was done.
     *
     * @return audio route
     */
    public String getAudioRoute() {
        return audioroute;
    }

    /**
     * Get the audio environment on which the recognition was done.
     *
     * @return audio environment
     */
    public String getAudioEnv() {
        return audioenv;
    }

    /**
     * Get the combined spoken name (first name + last name).
     *
     * @return combined spoken name
     */
    public String getSpokenName() {
        String spokenName = "";

        // Only the first result supplies the spoken name. With no results the name is an empty
        // string.
        if (results != null && results.size() > 0) {
            AcNlpUserResult userResult = results.get(0);
            // A null first or last name is joined as the text "null", and the separating space is
            // always present.
            spokenName = userResult.firstname + " " + userResult.lastname;
        }

        return spokenName;
    }

    /**
     * Get all contact list as a string.
     *
     * @return contact list
     */
    public String getObjectAsString() {
        StringBuilder contacts = new StringBuilder();

        // Requires results to be non-null. The count includes entries that the loop below skips.
        contacts.append("Nr of contacts found(" + results.size() + ")");
        contacts.append("\r\n");
        contacts.append("\r\n");
        contacts.append("Spoken name: " + getSpokenName());
        contacts.append("\r\n");
        contacts.append("\r\n");

        for (AcNlpUserResult result : results) {
            // A null entry, or one without an options list, prints nothing, not even its name.
            if (result != null && result.options != null) {

                contacts.append("---------------------");
                contacts.append("\r\n");
                contacts.append("found contact: name: " + result.getFullName());
                contacts.append("\r\n");

                for (AcNlpUserOption userOption : result.options) {
                    // The extension is always printed, as "null" when absent. The fields below
                    // appear only when they are non-null and non-empty.
                    contacts.append("found contact: extension: " + userOption.extension);
                    contacts.append("\r\n");

                    if (userOption.home != null && !userOption.home.equals("")) {
                        contacts.append("found contact: home: " + userOption.home);
                        contacts.append("\r\n");
                    }

                    if (userOption.mobile != null && !userOption.mobile.equals("")) {
                        contacts.append("found contact: mobile: " + userOption.mobile);
                        contacts.append("\r\n");
                    }

                    if (userOption.department != null && !userOption.department.equals("")) {
                        contacts.append("found contact: department: " + userOption.department);
                        contacts.append("\r\n");
                    }

                    // The separator closes each option, so a contact with several options prints
                    // several blocks after its single name line.
                    contacts.append("---------------------");
                    contacts.append("\r\n");
                }
            }
        }
        return contacts.toString();
    }

    @Override
    public String toString() {
        return "AcNlpRecognitionResult{" +
                "operation=" + operation +
                ", model='" + model + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", audioroute='" + audioroute + '\'' +
                ", audioenv='" + audioenv + '\'' +
                ", results=" + results +
                '}';
    }
}
