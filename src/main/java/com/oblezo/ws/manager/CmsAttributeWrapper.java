package com.oblezo.ws.manager;

import android.util.Log;

import com.google.gson.Gson;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.manager.AttributeObjects.CallQualitySettings;

public class CmsAttributeWrapper {

    private static CmsAttributeWrapper instance;

    private static final String TAG = "CmsAttributeWrapper";

    /**
     * Returns an instance of {@link CmsAttributeWrapper}
     *
     * @return the singleton instance
     */
    public synchronized static CmsAttributeWrapper getInstance() {
        if (instance == null) {
            instance = new CmsAttributeWrapper();
        }
        return instance;
    }

    /**
     * Returns a desired string from the CMS Login Response attributes
     *
     * @param attribute the CMS attribute
     *
     * @return a string
     */
    public String getString(CmsCmmsAttribute attribute) {
        // Returns null when no login response has been stored yet.
        BCombinedLoginResultWrapper clrw = LoginManager.getClrw();

        // If CMS Login Responce is not null, return the desired attribute string
        return clrw != null ? clrw.getAttribute(attribute.getKey()): null;
    }

    /**
     * Returns a desired string from the CMS Login Response attributes
     *
     * @param attribute the CMS attribute
     *
     * @return a string
     */
    public String getString(String attribute) {
        BCombinedLoginResultWrapper clrw = LoginManager.getClrw();

        // If CMS Login Responce is not null, return the desired attribute string
        return clrw != null ? clrw.getAttribute(attribute): null;
    }

    /**
     * Returns a desired generic object from the CMS Login Response attributes
     *
     * @param attribute the CMS attribute
     * @param clazz the generic type need to be returned
     *
     * @return a generic object
     */
    public <T> T getGson(CmsCmmsAttribute attribute, Class<T> clazz) {
        BCombinedLoginResultWrapper clrw = LoginManager.getClrw();

        // If CMS Login Responce is not null parse it to desired object
        return clrw != null ? new Gson().fromJson(clrw.getAttribute(attribute.getKey()),clazz): null;
    }

    /**
     * Returns a desired boolean from the CMS Login Response attributes
     *
     * @param attribute the CMS attribute
     *
     * @return a boolean
     */
    public Boolean getBoolean(CmsCmmsAttribute attribute) {
        // Passes false, so a missing attribute reads as false rather than null.
        return getBoolean(attribute, false);
    }

    /**
     * A missing attribute in an existing response becomes true. With no login response at all,
     * getBoolean yields false, not true.
     */
    public Boolean getBooleanDefaultTrue(CmsCmmsAttribute attribute) {
        Boolean value = getBoolean(attribute, true);

        if (value == null) {
            value = true;
        }

        return value;
    }

    /**
     * Boolean.valueOf is true only for "true" in any case. Any other text, such as "1" or "yes",
     * gives false. Null is returned only when the flag is set and the attribute is missing.
     */
    public Boolean getBoolean(CmsCmmsAttribute attribute, boolean returnNullInCaseValueNotFound) {
        BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
        Boolean value = false;
        try {
            if (clrw != null) {
                if (clrw.getAttribute(attribute.getKey()) == null && returnNullInCaseValueNotFound) {
                    return null;
                } else {
                    value = Boolean.valueOf(clrw.getAttribute(attribute.getKey()));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "CMS Atribute " + attribute.getKey() + " doesn't exist");
        }

        return value;
    }

    /**
     * Returns a desired integer from the CMS Login Response attributes
     *
     * @param attribute the CMS attribute
     *
     * @return a integer
     */
    public int getInt(CmsCmmsAttribute attribute) {
        BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
        int value = -1;

        try {
            // If CMS Login Responce is not null parse it to integer
            if (clrw != null) {
                // Integer.valueOf does not trim, so "12" gives 12 but " 12" falls to -1. A null
                // value throws NumberFormatException and is caught.
                value = Integer.valueOf(clrw.getAttribute(attribute.getKey()));
            }
            // If CMS Login Responce is null return -1
        } catch (Exception e) {
            Log.e(TAG, "CMS Atribute " + attribute.getKey() + " doesn't exist");
        }

        // Return the integer
        return value;
    }

    /**
     * Returns a desired integer array from the CMS Login Response attributes
     *
     * @param attribute the CMS attribute
     *
     * @return a integer array
     */
    public int[] getIntArray(CmsCmmsAttribute attribute) {
        BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
        int[] value = null;

        try {
            if (clrw != null) {
                String[] strArray = clrw.getAttribute(attribute.getKey()).split(",");
                value = new int[strArray.length];
                for (int index = 0; index < strArray.length; index++) {
                    value[index] = Integer.parseInt(strArray[index]);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "CMS Atribute " + attribute.getKey() + " doesn't exist");
            value = null;
        }

        // Return the integer array
        return value;
    }

    /**
     * Returns a info if Vocanom is enabled
     *
     * @return true if Vocanom is enabled, otherwise false
     */
    public boolean isVocanomEnabled() {
        // Without a login response, the last value saved from a response is used.
        if (LoginManager.getClrw() == null) {
            return Prefs2.getBoolean(Prefs2.PF.VOCA_ENABLED);
        }

        boolean isVocanomEnabled = getBoolean(CmsCmmsAttribute.VOCA_ENABLED);

        // Persisted so the fallback above reflects the most recent server value.
        Prefs2.setBoolean(Prefs2.PF.VOCA_ENABLED, isVocanomEnabled);

        return isVocanomEnabled;
    }

    /**
     * Returns the values of SMS_MOBOLIE_LIST
     *
     * @return the comma separated values as an array
     */
    public String[] getSMSOverrideList() {
        // Get the string
        String list = getString(CmsCmmsAttribute.SMS_MOBOLIE_LIST);

        // If the value is null, return an empty list
        if (list == null) {
            return new String[0];
        }

        // split drops trailing empty parts: "a,b," gives {"a", "b"}. An empty string gives one
        // empty element, not an empty array.
        return list.split(",");
    }

    /**
     * Each getter catches its own parse errors, so missing values arrive as false, -1 or null
     * rather than aborting. Callers must handle -1 and null fields.
     */
    public CallQualitySettings getCallQualitySettings() {
        try {
            CallQualitySettings callQualitySettings = new CallQualitySettings();

            callQualitySettings.setEnableCallQualitySettings(getBoolean(CmsCmmsAttribute.CALL_QUALITY_ENABLED));
            callQualitySettings.setQosIntervalSec(getInt(CmsCmmsAttribute.CALL_QUALITY_INTERVAL));
            callQualitySettings.setTreshold(getInt(CmsCmmsAttribute.CALL_QUALITY_TRESHOLD));
            callQualitySettings.setMessageIntervalSec(getInt(CmsCmmsAttribute.CALL_QUALITY_MSG_INTERVAL));
            callQualitySettings.setPacketLossLevels(getIntArray(CmsCmmsAttribute.CALL_QUALITY_PACKT_LOSS_LEVEL));
            callQualitySettings.setCallHandoverRetries(getInt(CmsCmmsAttribute.CALL_QUALITY_HANDOVER_RETRIES));
            callQualitySettings.setCallHandoverThreshold(getInt(CmsCmmsAttribute.CALL_QUALITY_HANDOVER_THRESHOLD));
            callQualitySettings.setCallHandoverResetNr(getInt(CmsCmmsAttribute.CALL_QUALITY_HANDOVER_RESET_NR));

            return callQualitySettings;
        } catch (Exception e) {
            Log.e(TAG, "CMS Atribute CallQualitySettings doesn't exist");
        }

        return null;
    }

    private String getJsonString() {
        return "[\n" +
                "    {\n" +
                "      \"codec\": {\n" +
                "        \"codecId\": 4,\n" +
                "        \"profile\": \"AVP\",\n" +
                "        \"type\": \"AUDIO\",\n" +
                "        \"codecname\": \"G711 ALAW\",\n" +
                "        \"network\": \"_WIFI\",\n" +
                "        \"mime\": \"PCMA\",\n" +
                "        \"clockrate\": 8000,\n" +
                "        \"payload\": 8,\n" +
                "        \"ptime\": 20,\n" +
                "        \"ftmp\": [],\n" +
                "        \"codecConfiguration\": [],\n" +
                "        \"srtpCryptoSuiteArray\": []\n" +
                "      },\n" +
                "      \"priority\": 6\n" +
                "    },\n" +
                "    {\n" +
                "      \"codec\": {\n" +
                "        \"codecId\": 2,\n" +
                "        \"profile\": \"AVP\",\n" +
                "        \"type\": \"AUDIO\",\n" +
                "        \"codecname\": \"SILK NB 3G\",\n" +
                "        \"network\": \"_3G\",\n" +
                "        \"mime\": \"SILK\",\n" +
                "        \"clockrate\": 8000,\n" +
                "        \"payload\": 121,\n" +
                "        \"ptime\": 60,\n" +
                "        \"ftmp\": [\n" +
                "          {\n" +
                "            \"value\": \"1\",\n" +
                "            \"key\": \"usedtx\"\n" +
                "          },\n" +
                "          {\n" +
                "            \"value\": \"50000\",\n" +
                "            \"key\": \"maxaveragebitrate\"\n" +
                "          }\n" +
                "        ],\n" +
                "        \"codecConfiguration\": [\n" +
                "          {\n" +
                "            \"value\": \"0\",\n" +
                "            \"key\": \"redundancyLevel\"\n" +
                "          },\n" +
                "          {\n" +
                "            \"value\": \"0\",\n" +
                "            \"key\": \"initialBitRate\"\n" +
                "          },\n" +
                "          {\n" +
                "            \"value\": \"0\",\n" +
                "            \"key\": \"rtpFeedback\"\n" +
                "          },\n" +
                "          {\n" +
                "            \"value\": \"0\",\n" +
                "            \"key\": \"maxFEClevel\"\n" +
                "          },\n" +
                "          {\n" +
                "            \"value\": \"false\",\n" +
                "            \"key\": \"voiceEnhancement\"\n" +
                "          },\n" +
                "          {\n" +
                "            \"value\": \"false\",\n" +
                "            \"key\": \"fec\"\n" +
                "          },\n" +
                "          {\n" +
                "            \"value\": \"10000\",\n" +
                "            \"key\": \"maxAverageBitrate\"\n" +
                "          },\n" +
                "          {\n" +
                "            \"value\": \"0\",\n" +
                "            \"key\": \"minBitRate\"\n" +
                "          }\n" +
                "        ],\n" +
                "        \"srtpCryptoSuiteArray\": []\n" +
                "      },\n" +
                "      \"priority\": 5\n" +
                "    }\n" +
                "  ]";
    }
}
