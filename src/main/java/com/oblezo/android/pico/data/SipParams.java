/*
 * Holds one SIP account's settings (user name, display name, user id, password, proxy domain,
 * address, port and transport) along with the per-field visibility flags that come from the
 * server's login response. Values reach the instance from a login response through
 * setSipConfiguration, from stored preferences through readFromSharedPreferences, or from callers
 * through the setters, and they are written back only by updateSharedPreferences. Stored
 * preferences take precedence over server values whenever a stored user name exists. The transport
 * is kept twice, as a string and as a Transport value, and setSipProxyTransport keeps the two in
 * step.
 */
package com.oblezo.android.pico.data;

import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS.FieldVisibilityStatus;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BConfigurationVisibility;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;
import com.oblezo.ws.manager.CmsAttributeWrapper;

public class SipParams {
    public static final String SIP_USERNAME = "sip_userName";
    public static final String spKeySipUserName = "spKeySipUserName";
    public static final String spKeySipDisplayName = "spKeySipDisplayName";
    public static final String spKeySipUserId = "spKeySipUserId";
    public static final String spKeySipUserPassword = "spKeySipUserPassword";
    public static final String spKeySipProxyDomain = "spKeySipProxyDomain";
    public static final String spKeySipProxyIp = "spKeySipProxyIp";
    public static final String spKeySipProxyTransport = "spKeySipProxyTransport";
    public static final String spKeySipProxyPort = "spKeySipProxyPort";
    private static final String SIP_PROXY_PORT = "sip_proxyPort";
    private static final String SIP_PROXY_TRANSPORT = "sip_proxyTransport";
    private static final String SIP_PROXY_IP = "sip_proxyIp";
    private static final String SIP_PROXY_DOMAIN = "sip_proxyDomain";
    private static final String SIP_USERPASSWORD = "sip_userPassword";
    private static final String SIP_USERID = "sip_userId";
    private static final String SIP_DISPLAYNAME = "sip_displayName";
    /**
     * Starting port for a new instance; deleteLocalSipSettings resets the port to the same value,
     * 5060.
     */
    private static final int DEFAULT_PORT = 5060;
    /**
     * These stay null until setVisibility runs, and the copy constructor does not carry them over,
     * so a copied instance starts with all of them null.
     */
    private DistributionUserCOS.FieldVisibilityStatus sipUserNameVisibility;
    private DistributionUserCOS.FieldVisibilityStatus sipDisplayNameVisibility;
    private DistributionUserCOS.FieldVisibilityStatus sipUserIdVisibility;
    private DistributionUserCOS.FieldVisibilityStatus sipUserPasswordVisibility;
    private DistributionUserCOS.FieldVisibilityStatus sipProxyDomainVisibility;
    private DistributionUserCOS.FieldVisibilityStatus sipProxyIpVisibility;
    private DistributionUserCOS.FieldVisibilityStatus sipProxyTransportVisibility;
    private DistributionUserCOS.FieldVisibilityStatus sipProxyPortVisibility;
    private String sipUserName = "";
    private String sipDisplayName = "";
    private String sipUserId = "";
    private String sipUserPassword = "";
    private String sipProxyDomain = "";
    private String sipProxyIp = "";
    private String sipProxyTransport = "";
    /**
     * Starts as UDP to match the fallback that setSipProxyTransport uses when the transport string
     * names no constant.
     */
    private Transport sipProxyTransportObject = Transport.UDP;
    private int sipProxyPort = DEFAULT_PORT;

    public SipParams() {}

    /**
     * Copies every value field but no visibility flag. The Transport value is copied directly
     * rather than derived again from the string, so the copy keeps the source's pair as it stands.
     */
    public SipParams(SipParams copy) {
        sipUserName = copy.getSipUserName();
        sipDisplayName = copy.getSipDisplayName();
        sipUserId = copy.getSipUserId();
        sipUserPassword = copy.getSipUserPassword();
        sipProxyDomain = copy.getSipProxyDomain();
        sipProxyIp = copy.getSipProxyIp();
        sipProxyTransport = copy.getSipProxyTransport();
        sipProxyTransportObject = copy.getSipProxyTransportObject();
        sipProxyPort = copy.getSipProxyPort();
    }

    public FieldVisibilityStatus getSipUserNameVisibility() {
        return sipUserNameVisibility;
    }

    public void setSipUserNameVisibility(FieldVisibilityStatus sipUserNameVisibility) {
        this.sipUserNameVisibility = sipUserNameVisibility;
    }

    public FieldVisibilityStatus getSipDisplayNameVisibility() {
        return sipDisplayNameVisibility;
    }

    public void setSipDisplayNameVisibility(FieldVisibilityStatus sipDisplayNameVisibility) {
        this.sipDisplayNameVisibility = sipDisplayNameVisibility;
    }

    public FieldVisibilityStatus getSipUserIdVisibility() {
        return sipUserIdVisibility;
    }

    public void setSipUserIdVisibility(FieldVisibilityStatus sipUserIdVisibility) {
        this.sipUserIdVisibility = sipUserIdVisibility;
    }

    public FieldVisibilityStatus getSipUserPasswordVisibility() {
        return sipUserPasswordVisibility;
    }

    public void setSipUserPasswordVisibility(FieldVisibilityStatus sipUserPasswordVisibility) {
        this.sipUserPasswordVisibility = sipUserPasswordVisibility;
    }

    public FieldVisibilityStatus getSipProxyDomainVisibility() {
        return sipProxyDomainVisibility;
    }

    public void setSipProxyDomainVisibility(FieldVisibilityStatus sipProxyDomainVisibility) {
        this.sipProxyDomainVisibility = sipProxyDomainVisibility;
    }

    public FieldVisibilityStatus getSipProxyIpVisibility() {
        return sipProxyIpVisibility;
    }

    public void setSipProxyIpVisibility(FieldVisibilityStatus sipProxyIpVisibility) {
        this.sipProxyIpVisibility = sipProxyIpVisibility;
    }

    public FieldVisibilityStatus getSipProxyTransportVisibility() {
        return sipProxyTransportVisibility;
    }

    public void setSipProxyTransportVisibility(FieldVisibilityStatus sipProxyTransportVisibility) {
        this.sipProxyTransportVisibility = sipProxyTransportVisibility;
    }

    public FieldVisibilityStatus getSipProxyPortVisibility() {
        return sipProxyPortVisibility;
    }

    public void setSipProxyPortVisibility(FieldVisibilityStatus sipProxyPortVisibility) {
        this.sipProxyPortVisibility = sipProxyPortVisibility;
    }

    public void setSipUserName(String sipUserName) {
        this.sipUserName = sipUserName;
    }

    public void setSipDisplayName(String sipDisplayName) {
        this.sipDisplayName = sipDisplayName;
    }

    public void setSipUserId(String sipUserId) {
        this.sipUserId = sipUserId;
    }

    public void setSipUserPassword(String sipUserPassword) {
        this.sipUserPassword = sipUserPassword;
    }

    public void setSipProxyDomain(String sipProxyDomain) {
        this.sipProxyDomain = sipProxyDomain;
    }

    public void setSipProxyIp(String sipProxyIp) {
        this.sipProxyIp = sipProxyIp;
    }

    public void setSipProxyTransport(String sipProxyTransport) {
        this.sipProxyTransport = sipProxyTransport;
    // Convert the string to a Transport enum value
    // and set the sipProxyTransport object, falling back to UDP
        try {
            // Transport.valueOf needs the exact constant name and is case-sensitive. A null, a
            // lowercase name, or the single space that cleanSip stores makes it throw, and the
            // catch then falls back to UDP. For example, " " ends up as string " " with
            // Transport.UDP.
            setSipProxyTransportObject(Transport.valueOf(this.sipProxyTransport));
        }
        catch (Exception e) {
            setSipProxyTransportObject(Transport.UDP);
        }
    }

    public void setSipProxyTransportObject(Transport serverTransport)
    {
        this.sipProxyTransportObject = serverTransport;
    }

    public void setSipProxyPort(int sipProxyPort) {
        this.sipProxyPort = sipProxyPort;
    }

    public String getSipUserName() {
        return sipUserName;
    }

    public String getSipDisplayName() {
        return this.sipDisplayName;
    }

    public String getSipUserId() {
        return this.sipUserId;
    }

    public String getSipUserPassword() {
        return this.sipUserPassword;
    }

    public String getSipProxyDomain() {
        return this.sipProxyDomain;
    }

    public String getSipProxyIp() {
        return this.sipProxyIp;
    }

    public String getSipProxyTransport() {
        return this.sipProxyTransport;
    }

    public Transport getSipProxyTransportObject() {
        return sipProxyTransportObject;
    }

    public int getSipProxyPort() {
        return this.sipProxyPort;
    }

    /**
     * Returns false on every path; callers learn the outcome only from the fields. A response
     * without account data, or a stored user name, leaves the instance holding whatever
     * readFromSharedPreferences loaded. Nothing read from the server is persisted here, so
     * updateSharedPreferences must be called afterwards to keep it.
     */
    public boolean setSipConfiguration(BCombinedLoginResultWrapper bCombinedLoginResultWrapper) {

        // Check that the server returned sip parameters
        if( bCombinedLoginResultWrapper.getAcc() == null ) {
            // Visibility flags are left untouched on this path because no account data exists to
            // read them from.
            readFromSharedPreferences();
            return false;
        }

        // Store which fields are visible
        setVisibility(bCombinedLoginResultWrapper.getAcc().getFv());

        // If params are already saved in shared preferences, keep them
        if(readFromSharedPreferences()) {
            // A successful read has already filled every field from storage, so server values are
            // skipped. On a miss the read leaves the user name as a single space, which the next
            // lines overwrite.
            return false;
        }

        // Now load the SIP parameters from the server
        BSipConfiguration bSipConfiguration = bCombinedLoginResultWrapper.getAcc().getSc();

        setSipProxyIp(bSipConfiguration.getSsa());
        setSipProxyPort(bSipConfiguration.getSsp());
        setSipUserName(bSipConfiguration.getUn());
        setSipUserId(bSipConfiguration.getAn());
        setSipUserPassword(bSipConfiguration.getAp());
        setSipProxyDomain(bSipConfiguration.getDn());
        // The display name comes from a CMS attribute lookup rather than from the SIP
        // configuration block.
        setSipDisplayName(CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.CMS_SIP_PHONE_NUMBER));
        // Runs before the transport is chosen, so any space it puts into the transport string is
        // replaced by the switch below. The port is not touched, so it keeps whatever getSsp
        // returned.
        cleanSip();

        TransportType transport = bSipConfiguration.getSst();


        // A missing transport and any TransportType constant other than TCP, TLS or UDP both map
        // to "UDP". The string is then turned into a Transport value by setSipProxyTransport.
        if( transport == null ) {
            setSipProxyTransport("UDP");
        }
        else {
            switch (transport) {
                case TCP:
                    setSipProxyTransport("TCP");
                    break;
                case TLS:
                    setSipProxyTransport("TLS");
                    break;
                case UDP:
                    setSipProxyTransport("UDP");
                    break;
                default:
                    setSipProxyTransport("UDP");
                    break;
            }
        }
        return false;
    }

        /**
         * Calls getters on its argument, so it needs a non-null visibility block from the
         * response. The display-name flag is not among those assigned.
         */
        private void setVisibility(BConfigurationVisibility bConfigurationVisibility) {
        sipUserNameVisibility = bConfigurationVisibility.getUv();
        sipUserIdVisibility = bConfigurationVisibility.getAnv();
        sipUserPasswordVisibility = bConfigurationVisibility.getApv();
        sipProxyDomainVisibility = bConfigurationVisibility.getDnv();
        sipProxyIpVisibility = bConfigurationVisibility.getSsav();
        sipProxyPortVisibility = bConfigurationVisibility.getSspv();
        sipProxyTransportVisibility = bConfigurationVisibility.getSstv();
    }

    /**
     * The stored user name acts as the marker for saved settings. Only when it is non-null and
     * non-empty are the other fields loaded, and the method then returns true. Assigning fields
     * directly skips the empty-to-space cleanup that the server path applies.
     */
    public boolean readFromSharedPreferences() {
        // Fields are assigned directly, except the transport, whose setter also derives
        // sipProxyTransportObject from the stored string.
        sipUserName = Prefs2.getString(Prefs2.PF.SIP_USERNAME);

        // This local copy shadows the field of the same name; the null and empty checks read the
        // value just loaded.
        String sipUserName = this.sipUserName;
        if (sipUserName != null && !sipUserName.equals("")) {
            sipDisplayName = Prefs2.getString(Prefs2.PF.SIP_DISPLAYNAME);
            sipUserId = Prefs2.getString(Prefs2.PF.SIP_USER_ID);
            sipUserPassword = Prefs2.getString(Prefs2.PF.SIP_USER_PASS);
            sipProxyDomain = Prefs2.getString(Prefs2.PF.SIP_PROXY_DOMAIN);
            sipProxyIp = Prefs2.getString(Prefs2.PF.SIP_PROXY_IP);
            setSipProxyTransport(Prefs2.getString(Prefs2.PF.SIP_PROXY_TRANSPORT));

            // The port is stored as text, as written by updateSharedPreferences; "5060" parses
            // back to 5060. Text that does not parse as an integer makes Integer.valueOf throw
            // NumberFormatException out of this method.
            sipProxyPort = Integer.valueOf(Prefs2.getString(Prefs2.PF.SIP_PROXY_PORT));

            Log.d("Account","load port: "+sipProxyPort);

            return true;
        }

        // On a miss the other fields keep their previous values, and the user name becomes a
        // single space. That space is non-empty, so isSipParamsValid no longer fails on the user
        // name.
        sipUserName = " ";
        return false;
    }

    /**
     * Persists every value field as a string; visibility flags and the Transport value are not
     * stored. The Transport value is rebuilt from the stored transport string on the next read.
     */
    public void updateSharedPreferences() {
        Prefs2.setString(Prefs2.PF.SIP_USERNAME, sipUserName);
        Prefs2.setString(Prefs2.PF.SIP_DISPLAYNAME, sipDisplayName);
        Prefs2.setString(Prefs2.PF.SIP_USER_ID, sipUserId);
        Prefs2.setString(Prefs2.PF.SIP_USER_PASS, sipUserPassword);
        Prefs2.setString(Prefs2.PF.SIP_PROXY_DOMAIN, sipProxyDomain);
        Prefs2.setString(Prefs2.PF.SIP_PROXY_IP, sipProxyIp);
        Prefs2.setString(Prefs2.PF.SIP_PROXY_TRANSPORT, sipProxyTransport);
        Log.d("Account","save port: "+sipProxyPort);
        // The port is converted to text so that readFromSharedPreferences can parse it back with
        // Integer.valueOf, for example 5060 to "5060" to 5060.
        String port1 = String.valueOf(sipProxyPort);
        Prefs2.setString(Prefs2.PF.SIP_PROXY_PORT, port1);
    }

    /**
     * Blanks the fields and then writes the blanks to storage. The next readFromSharedPreferences
     * sees an empty user name and returns false, which lets setSipConfiguration load server values
     * again. The port is stored as "5060".
     */
    public void deleteLocalSipSettings() {

        sipUserName = "";
        sipDisplayName = "";
        sipUserId = "";
        sipUserPassword = "";
        sipProxyDomain = "";
        sipProxyIp = "";
        sipProxyTransport = "";
        sipProxyPort = 5060;
        updateSharedPreferences();
    }

    /**
     * Replaces each null or empty string field with a single space so that every field holds
     * non-empty text. The port is an int and needs no such step, and the transport goes through
     * its setter, which also sets the Transport value to UDP.
     */
    private void cleanSip() {
        if (sipUserName == null || sipUserName.equals("")) {
            setSipUserName(" ");
        }

        if (sipDisplayName == null || sipDisplayName.equals("")) {
            setSipDisplayName(" ");
        }

        if (sipUserId == null || sipUserId.equals("")) {
            setSipUserId(" ");
        }

        if (sipUserPassword == null || sipUserPassword.equals("")) {
            setSipUserPassword(" ");
        }

        if (sipProxyDomain == null || sipProxyDomain.equals("")) {
            setSipProxyDomain(" ");
        }

        if (sipProxyIp == null || sipProxyIp.equals(""))
        {
            setSipProxyIp(" ");
        }

        if (sipProxyTransport == null || sipProxyTransport.equals("")) {
            setSipProxyTransport(" ");
        }
    }

    /**
     * Checks only that six string fields are non-null and non-empty; the display name and the port
     * are not checked. Text made only of whitespace counts as present, so a set of fields that
     * cleanSip has filled with spaces passes.
     */
    public boolean isSipParamsValid() {
        if (sipUserName == null || sipUserName.equals("")) {
            return false;
        }
        if (sipUserId == null || sipUserId.equals("")) {
            return false;
        }
        if (sipUserPassword == null || sipUserPassword.equals("")) {
            return false;
        }
        if (sipProxyDomain == null || sipProxyDomain.equals("")) {
            return false;
        }
        if (sipProxyIp == null || sipProxyIp.equals("")) {
            return false;
        }

        if (sipProxyTransport == null || sipProxyTransport.equals("")) {
            return false;
        }

        return true;
    }

    /**
     * Lists the port, transport string, proxy fields, user id, display name and user name, but
     * leaves out the password, the Transport value and all visibility flags.
     */
    @Override
    public String toString() {
        return "SipParams{" +
                "sipProxyPort=" + sipProxyPort +
                ", sipProxyTransport='" + sipProxyTransport + '\'' +
                ", sipProxyIp='" + sipProxyIp + '\'' +
                ", sipProxyDomain='" + sipProxyDomain + '\'' +
                ", sipUserId='" + sipUserId + '\'' +
                ", sipDisplayName='" + sipDisplayName + '\'' +
                ", sipUserName='" + sipUserName + '\'' +
                '}';
    }
}
