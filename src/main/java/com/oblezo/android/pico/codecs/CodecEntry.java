/*
 * Describes one codec on one network, with type, profile and network kept as enum names and
 * converted back by their getters. setFromBCodec fills an entry from a server BCodec: it splits
 * cdc into name and clock rate, picks the type, parses pr into fmtp pairs, switches the profile to
 * SAVP when SRTP is on and maps the comma-separated configuration by position to keys.
 * setFromLocal then fills blank fields from another entry. The bitrate, FEC and redundancy getters
 * look values up by key and fall back to -1 or false.
 */
package com.oblezo.android.pico.codecs;

import com.ixlator.android.cmmsclient.util.Log;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.sdp.util.CryptoAttr;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CodecEntry {
	private static final String TAG = "CodecEntry";

	public enum CODEC_TYPE {
		AUDIO,
		VIDEO,
		DTMF
	}

	public enum SRTP {
		HMAC_32,
		HMAC_80
	}

	public enum SrtpOptions {
		NO_SRTP,
		ONLY_SRTP,
		SRTP_OUTGOING
	}

	public enum NETWORK {
		_3G,
		_WIFI,
		_GLOBAL
	}

	public enum PROFILE {
		AVP,
		AVPF,
		SAVP,
		SAVPF,
	}
	
	public enum RTP_FEEDBACK {
		NONE,
		RTCP,
		TMMBR,
	}

	/**
	 * Built in setFromBCodec as mime, clock rate and network name joined by spaces, e.g. "SILK
	 * 16000 _WIFI".
	 */
	private String codecId;

	private String mime;

	private String clockrate;

	private String type; //audio/video/dtmf

	private String codecname;

	/**
	 * profile, type and network hold enum constant names; their getters convert back with valueOf.
	 */
	private String profile;

	private Integer payload;

	private String network;

	private Integer ptime;

	private Integer priority;

	private List<Fmtp> fmtp;

	/**
	 * Scratch list cleared and refilled on every getSrtpCryptoSuites call.
	 */
	private ArrayList<SRTP> srtpList = new ArrayList<SRTP>();
	
	private List<CodecConfiguration> codecConfiguration;

	/**
	 * Names of SRTP constants such as "HMAC_32"; when null, getSrtpCryptoSuites falls back to the
	 * resource array.
	 */
	private List<String> srtpCryptoSuiteArray;

    private List<CustomProperties> codecCustomProperties;

	public void setPriority(Integer priority) {
		this.priority = priority;

	}


	/**
	 * Fields of the current codec entry that are empty are filled from the localCodec
	 * @param localCodec
	 */
	public void setFromLocal(CodecEntry localCodec) {
		// A string field counts as blank when null or "", a number when null or -1; only blank
		// fields take the local value, so values already set win.
		codecId = (codecId == null || codecId.equals(""))?localCodec.getCodecID() : codecId;
		// If the local entry has no profile either, profile stays as it was.
		profile = (profile == null || profile.equals(""))?(localCodec.getProfile() == null ? profile : localCodec.getProfile().name()) : profile;
		type = (type == null || type.equals(""))?localCodec.getType().name()                    : type;
		codecname = (codecname == null || codecname.equals(""))?localCodec.getCodecName()       : codecname;
		network = (network == null || network.equals(""))?localCodec.getNetwork().name()        : network;
		payload = (payload == null || payload == -1)?localCodec.getPayloadType()               : payload;
		ptime = (ptime != null && ptime != -1) ? ptime : localCodec.getPtime();
        // Custom properties present in both lists, matched by CustomProperties.equals, take the
        // local value only where their own value is null or empty; properties found only in the
        // local list are not added.
        if(localCodec.getCodecCustomProperties() != null) {
            if(codecCustomProperties != null) {
                for(CustomProperties cp : codecCustomProperties){
                    int index = localCodec.getCodecCustomProperties().indexOf(cp);
                    if(index != -1){
                        if(cp.getValue() == null || cp.getValue().equals("")) {
                            cp.setValue(localCodec.getCodecCustomProperties().get(index).getValue());
                        }
                    }
                }
            }
            else {
                // With no own list, the local list object itself is adopted, so both entries share
                // it and later setValue calls show in both.
                codecCustomProperties = localCodec.getCodecCustomProperties();
            }
        }
        if (localCodec.getCodecConfigurationRaw() != null) {
            if (codecConfiguration != null) {
                for (CodecConfiguration configEntry : codecConfiguration) {
                    // indexOf matches by key through CodecConfiguration.equals; e.g. an own
                    // maxFEClevel with value "" next to a local maxFEClevel of "3" becomes "3".
                    int index = localCodec.getCodecConfigurationRaw().indexOf(configEntry);
                    if(index != -1) {
                        if(configEntry.getValue() == null || configEntry.getValue().equals("")) {
                            configEntry.setValue(localCodec.getCodecConfigurationRaw().get(index).getValue());
                        }
                    }
                }
            }
            else {
                // Shares the local list object, as with custom properties.
                codecConfiguration = localCodec.getCodecConfigurationRaw();
            }
        }

	}

	public void setFromBCodec(BCodec bCodec,NETWORK network) {
		// cdc must contain a "/": "SILK/16000" gives codecname and mime "SILK" and clockrate
		// "16000"; any third part is ignored.
		String values[] = bCodec.getCdc().split("/");

		this.codecname = values[0];
		this.mime = values[0];
		this.clockrate = values[1];
		this.ptime = bCodec.getPtm();
		this.payload = bCodec.getPt();
		this.network = network.name();

		// Matching is case-insensitive and by substring, so any mime containing "vp8" is video and
		// everything that is neither DTMF nor VP8 is audio.
		if(mime.toLowerCase().contains("telephone-event")){
			this.type = CODEC_TYPE.DTMF.name();
		}
        else if (mime.toLowerCase().contains("vp8")) {
            this.type = CODEC_TYPE.VIDEO.name();
        }
		else {
			this.type = CODEC_TYPE.AUDIO.name();
		}

		this.codecId = mime+" "+this.clockrate+" "+network;

		
		if (bCodec.getPr() != null) {
			com.ixlator.android.cmmsclient.util.Log.d(TAG, "Fmtp params: " + bCodec.getPr());
			// pr is split on ";" into fmtp pairs, e.g. "useinbandfec=1;maxplaybackrate=16000"
			// gives two entries; fmtp stays null when pr is null.
			String[] fmtpParamsArr = bCodec.getPr().trim().split(";");
			fmtp = new ArrayList<Fmtp>();
			
			if (fmtpParamsArr != null) {
				for (int i = 0; i < fmtpParamsArr.length; i++) {
					com.ixlator.android.cmmsclient.util.Log.d(TAG, "Fmtp param " + i + " : " + fmtpParamsArr[i]);
					
					Fmtp fmtpParam = new Fmtp();
	
					String keyValueArr[] = fmtpParamsArr[i].split("=");
					
					com.ixlator.android.cmmsclient.util.Log.d(TAG, "Fmtp keyValueArr " + i + " : " + keyValueArr[0]);
					// A part with no "=" keeps its whole text as value with an empty key, which
					// getFMTPAsString writes back without "="; a part with two or more "=" is
					// added with key and value unset.
					if (keyValueArr.length == 1) {
						fmtpParam.setKey("");
						fmtpParam.setValue(keyValueArr[0]);
					} else if (keyValueArr.length == 2) {
						com.ixlator.android.cmmsclient.util.Log.d(TAG, "Fmtp keyValueArr " + i + " : " + keyValueArr[1]);
						fmtpParam.setKey(keyValueArr[0]);
						fmtpParam.setValue(keyValueArr[1]);
					}
					fmtp.add(fmtpParam);
				}
			}

		}
			
			
			
			

		// The CMS attributes decide first; the enable_srtp resource string is read only when they
		// give null. When SRTP is off, profile is left as it was.
		Boolean isSRTPEnabledFromCMS =  isSRTPEnabled();
		if(isSRTPEnabledFromCMS == null) {
			isSRTPEnabledFromCMS = PicoUtils.getStringBoolean(R.string.enable_srtp);
		}
		if (isSRTPEnabledFromCMS) {
			profile = PROFILE.SAVP.name();
		}

        int codecParameternum = 0;
        int currentParameterIndex = 0;

        if (bCodec.getConfiguration() != null) {
            // Values are taken by position: voiceEnhancement, then fec for SILK only, then
            // maxAverageBitrate, maxFEClevel, redundancyLevel, rtpFeedback, initialBitRate and
            // minBitRate. For SILK, "true,1,40000" gives voiceEnhancement "true", fec "1" and
            // maxAverageBitrate "40000"; positions past the end are skipped and values are not
            // trimmed.
            String[] codecParametersArray = bCodec.getConfiguration().split(",");

            codecConfiguration = new ArrayList<CodecConfiguration>();
            addToCodecConfiguration(codecParametersArray, 0, CodecConfiguration.CodecConfigurationKey.voiceEnhancement);
            if (codecname.equals("SILK")) {
                addToCodecConfiguration(codecParametersArray, ++codecParameternum, CodecConfiguration.CodecConfigurationKey.fec);
                // The SILK fec slot shifts every later key one position to the right.
                currentParameterIndex++;
            }
            addToCodecConfiguration(codecParametersArray, currentParameterIndex + 1, CodecConfiguration.CodecConfigurationKey.maxAverageBitrate);
            addToCodecConfiguration(codecParametersArray, currentParameterIndex + 2, CodecConfiguration.CodecConfigurationKey.maxFEClevel);
            addToCodecConfiguration(codecParametersArray, currentParameterIndex + 3, CodecConfiguration.CodecConfigurationKey.redundancyLevel);
            addToCodecConfiguration(codecParametersArray, currentParameterIndex + 4, CodecConfiguration.CodecConfigurationKey.rtpFeedback);
            addToCodecConfiguration(codecParametersArray, currentParameterIndex + 5, CodecConfiguration.CodecConfigurationKey.initialBitRate);
            addToCodecConfiguration(codecParametersArray, currentParameterIndex + 6, CodecConfiguration.CodecConfigurationKey.minBitRate);
        }


	}
	
	/**
	 * SRTP_ENABLED defaults to true; when it is false or null, an SRTP level of 1 or 2 still turns
	 * SRTP on. The result is null only when SRTP_ENABLED yields null and the level is missing,
	 * unknown or 0.
	 */
	private Boolean isSRTPEnabled() {
		Boolean isEnabled = CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.SRTP_ENABLED, /*default*/true);
        if (isEnabled == null || !isEnabled) {
        	SrtpOptions srtpLevel = getSrtpLevel();
        	if (srtpLevel != null && srtpLevel != SrtpOptions.NO_SRTP) {
        		isEnabled = true;
        	}
        }
        return isEnabled;
	}
	
	/**
	 * Maps the SRTP_LEVEL string "0", "1" or "2" to NO_SRTP, ONLY_SRTP or SRTP_OUTGOING; a missing
	 * or other value yields null.
	 */
	private SrtpOptions getSrtpLevel()
	{
		String srtpLevel = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.SRTP_LEVEL);
		android.util.Log.d("BBB", "srtp = " + srtpLevel);
        if (srtpLevel == null) {
        	return null;
        }
        if(srtpLevel.equals("0"))
        	return SrtpOptions.NO_SRTP;
		else if (srtpLevel.equals("1"))
        	return SrtpOptions.ONLY_SRTP;
		else if (srtpLevel.equals("2"))
        	return SrtpOptions.SRTP_OUTGOING;
		else
			return null;
	}

    /**
     * Adds the entry only when position i exists in info, so a short configuration string just
     * leaves the later keys out.
     */
    private void addToCodecConfiguration(String[] info, int i, CodecConfiguration.CodecConfigurationKey key) {
        if (i < info.length) {
            CodecConfiguration codecConfigurationEntry = new CodecConfiguration();

            codecConfigurationEntry.setKey(key);
            codecConfigurationEntry.setValue(info[i]);
            codecConfiguration.add(codecConfigurationEntry);
        }
    }

	/**
	 * Returns null when no profile was set; setFromBCodec sets one only when SRTP is on.
	 */
	public PROFILE getProfile(){
		if(profile != null)
			return CodecEntry.PROFILE.valueOf(profile);
		return null;
	}
	
	public void setProfile(PROFILE profile){
		this.profile = profile.name();
	}

	public CODEC_TYPE getType(){
		return CODEC_TYPE.valueOf(type);
	}

	public String getCodecID(){
		return codecId;
	}

	public String getCodecName(){
		return codecname;
	}

	public NETWORK getNetwork(){
		return NETWORK.valueOf(network);
	}

	public Integer getPriority(){
		return priority;
	}

	public String getMime(){
		return mime;
	}

	public Integer getPtime(){
		return ptime;
	}

	public String getRate() {
		return clockrate;
	}

	/**
	 * Only the exact, case-sensitive text "OPUS/48000" gets the channel count appended, giving
	 * "OPUS/48000/2".
	 */
	public String getFullMime(){

		String ret = (mime+"/"+clockrate);
		if(ret.equals("OPUS/48000"))
			ret+="/"+"2";
		return ret;
	}

	public Integer getPayloadType() {
		return payload;

	}

	public List<Fmtp> getFMTP(){
		return fmtp;
	}

    public List<CustomProperties> getCodecCustomProperties() {
        return codecCustomProperties;
    }

    public List<CodecConfiguration> getCodecConfigurationRaw() {
		return codecConfiguration;
	}

	/**
	 * Rebuilds a pr-style string from fmtp, joining entries with ";": a null, empty or "EMPTY" key
	 * writes the value alone, any other key writes key=value. E.g. entries ("", "x") and ("a",
	 * "1") give "x;a=1".
	 */
	public String getFMTPAsString() {

		if (fmtp==null) {
			return null;
		}

		StringBuilder ret = new StringBuilder();

		for (Fmtp entry : fmtp) {
			com.ixlator.android.cmmsclient.util.Log.d(TAG, "fmtpEntry key: " + entry.getKey());
			com.ixlator.android.cmmsclient.util.Log.d(TAG, "fmtpEntry value: " + entry.getValue());

			if (ret.length() > 0) {
				ret.append(";");
			}

			if((entry.getKey() == null) || (entry.getKey().equals("")) || (entry.getKey().equals("EMPTY"))){
				if(entry.getValue() != null) {
					ret.append(entry.getValue());
				}
			} else {
				ret.append(entry.getKey());
				ret.append("=");
				ret.append(entry.getValue());
			}
		}
		return ret.toString();
	}

	/**
	 * Each of these int getters returns -1 when the key is missing or its value is not an integer,
	 * since parseInt throws on null and on non-numeric text and the helper catches it.
	 */
	public int getInitialBitrate() {
		return getCodecConfigurationAsIntegerByKey(CodecConfiguration.CodecConfigurationKey.initialBitRate);
	}

	public int getMinBitrate() {
		return getCodecConfigurationAsIntegerByKey(CodecConfiguration.CodecConfigurationKey.minBitRate);
	}

	public int getRedundancyLevel() {
		return getCodecConfigurationAsIntegerByKey(CodecConfiguration.CodecConfigurationKey.redundancyLevel);
	}

	public int getMaxBitrate() {
		return getCodecConfigurationAsIntegerByKey(CodecConfiguration.CodecConfigurationKey.maxAverageBitrate);
	}

	/**
	 * Boolean.parseBoolean gives true only for "true" in any case, so a missing voiceEnhancement
	 * value gives false.
	 */
	public boolean getCodecControl() {
		return getCodecConfigurationAsBooleanByKey(CodecConfiguration.CodecConfigurationKey.voiceEnhancement);
	}
	
	public int getMaxFecLevel() {
		return getCodecConfigurationAsIntegerByKey(CodecConfiguration.CodecConfigurationKey.maxFEClevel);
	}

	/**
	 * The result depends only on the profile: NONE for AVP or SAVP, TMMBR for AVPF, SAVPF or no
	 * profile.
	 */
	public RTP_FEEDBACK getRTPFeedback() {
		getCodecConfigurationAsIntegerByKey(CodecConfiguration.CodecConfigurationKey.rtpFeedback);
		if (getProfile() == PROFILE.AVP || getProfile() == PROFILE.SAVP) {
			com.ixlator.android.cmmsclient.util.Log.d(TAG, "Codec feedback set to TMMBR but the profile is not AVPF or SAVPF, therefore feedback is disabled");
			return RTP_FEEDBACK.NONE;
		}
		return RTP_FEEDBACK.TMMBR;
	}

    private boolean getCodecConfigurationAsBooleanByKey(CodecConfiguration.CodecConfigurationKey key) {
        boolean maxFecLevel = false;
        try {
            maxFecLevel = Boolean.parseBoolean(getCodecConfigurationByKey(key));
        } catch (Exception e) {
            com.ixlator.android.cmmsclient.util.Log.d(TAG, "Max fec level is not an integer");
            return false;
        }
        return maxFecLevel;
    }

    private int getCodecConfigurationAsIntegerByKey(CodecConfiguration.CodecConfigurationKey key) {
        int maxFecLevel = -1;
        try {
            maxFecLevel = Integer.parseInt(getCodecConfigurationByKey(key));
        } catch (Exception e) {
            com.ixlator.android.cmmsclient.util.Log.d(TAG, "Max fec level is not an integer");
            return -1;
        }
        return maxFecLevel;
    }

    /**
     * Returns the value of the first entry with the key, or null when there is no list or no such
     * entry.
     */
    private String getCodecConfigurationByKey(CodecConfiguration.CodecConfigurationKey key) {
        if (codecConfiguration == null) {
            return null;
        }
        for (CodecConfiguration c : codecConfiguration) {
            if (key.equals(c.getKey())) {
                return c.getValue();
            }
        }
        return null;
    }

    /**
     * Unlike getCodecConfigurationByKey, a duplicate key keeps the last value, because later puts
     * overwrite earlier ones.
     */
    public Map<CodecConfiguration.CodecConfigurationKey, String> getCodecConfigurationMap() {
        if (codecConfiguration == null) return null;

        Map<CodecConfiguration.CodecConfigurationKey, String> map = new HashMap<CodecConfiguration.CodecConfigurationKey, String>();

        for (CodecConfiguration entry : codecConfiguration) {
            map.put(entry.getKey(), entry.getValue());
        }

        return map;
    }


	/**
	 * Stored names go through SRTP.valueOf; resource names must be CryptoAttr.Suite names, and
	 * only AES_CM_128_HMAC_SHA1_32 maps to HMAC_32 while any other suite maps to HMAC_80. The
	 * suites keep list order, and an empty list yields null rather than an empty array.
	 */
	public CryptoAttr.Suite[] getSrtpCryptoSuites() {

		srtpList.clear();
		if (srtpCryptoSuiteArray != null) {
			for (String item : srtpCryptoSuiteArray) {
				srtpList.add(SRTP.valueOf(item));
			}
		} else {
			// Default suites
			String[] SuitesFromSettings = AndroidAdapter.getContext().getResources().getStringArray(R.array.srtp_crypto_suites);
			com.oblezo.mvutil.Log.d(TAG, "Suites length = : " + SuitesFromSettings.length );
			for (int i = 0; i < SuitesFromSettings.length; i++) {
				CryptoAttr.Suite newSuites = CryptoAttr.Suite.valueOf(SuitesFromSettings[i]);
				com.oblezo.mvutil.Log.d(TAG, "newSuites = " + newSuites);

				if (SuitesFromSettings[i].equals("AES_CM_128_HMAC_SHA1_32")){
					srtpList.add(SRTP.HMAC_32);
				} else {
					srtpList.add(SRTP.HMAC_80);
				}
			}
		}

		srtpList = srtpList;

		if (srtpList.size() == 0) {
			return null;
		}

		CryptoAttr.Suite[] suites = new CryptoAttr.Suite[srtpList.size()];

		for (int index = 0; index < srtpList.size(); index++) {
			switch (srtpList.get(index)) {
				case HMAC_32 :
					suites[index] = CryptoAttr.Suite.AES_CM_128_HMAC_SHA1_32;
					break;

				case HMAC_80 :
					suites[index] = CryptoAttr.Suite.AES_CM_128_HMAC_SHA1_80;
					break;
			}
		}

		return suites;
	}


	/**
	 * True only when redundancyLevel parses to a number above 0, e.g. "2"; "0", a missing value or
	 * non-numeric text give false.
	 */
	public boolean isRedundancyCodecEnabled(){
		Map<CodecConfiguration.CodecConfigurationKey, String> configMap = getCodecConfigurationMap();
		if(configMap != null){
			try{
				return Integer.parseInt( getCodecConfigurationMap().get(CodecConfiguration.CodecConfigurationKey.redundancyLevel)) > 0;
			}catch(Exception e){
				com.ixlator.android.cmmsclient.util.Log.d(TAG, "redundancy level is not an integer: " + getCodecConfigurationMap().get(CodecConfiguration.CodecConfigurationKey.redundancyLevel));
			}
		}
		return false;
	}

    /**
     * Entries are equal when mime, clock rate and network match; payload, ptime, profile and
     * configuration are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof CodecEntry) {
            CodecEntry entry = (CodecEntry)o;
            return entry.getMime().equals(this.mime) && entry.getRate().equals(this.clockrate) && entry.getNetwork().name().equals(this.network);
        }
        else {
            return super.equals(o);
        }
    }
}
