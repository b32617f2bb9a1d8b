package com.oblezo.android.pico.codecs;

import android.util.Base64;

import com.ixlator.android.media.auxiliary.CodecAC;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;
import com.oblezo.sdp.util.CryptoAttr;
import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * The codecs in use, and their forms for the SDP offer/answer (SupportedCodec) and for the voice
 * engine (CodecAC).
 */
public class CodecUtils {

	private static final String TAG = "CodecUtils";

	private static List<CodecEntry> codecs = new ArrayList<CodecEntry>();

	/**
	 * Takes the codecs of a stand-alone client (no CMS codec lists) from a string array whose items
	 * are written as CodecManager stores a codec: cdc&pt&ptm&pr, e.g. "PCMU/8000&0&20&null".
	 * @param wifi   the list is the Wi-Fi profile's
	 * @param mobile the list is the mobile data profile's; with neither, it is the global one
	 */
	public static void setCodecsForStandAlone(int arrayResId, boolean wifi, boolean mobile) {
		CodecEntry.NETWORK network = wifi ? CodecEntry.NETWORK._WIFI : mobile ? CodecEntry.NETWORK._3G : CodecEntry.NETWORK._GLOBAL;
		List<CodecEntry> list = new ArrayList<CodecEntry>();
		for (String item : AndroidAdapter.getContext().getResources().getStringArray(arrayResId)) {
			String[] fields = item.split("&");
			BCodec codec = new BCodec();
			codec.setCdc(fields[0].trim());
			codec.setPt(Integer.parseInt(fields[1].trim()));
			codec.setPtm(Integer.parseInt(fields[2].trim()));
			if (fields.length > 3 && !fields[3].trim().equals("null")) {
				codec.setPr(fields[3].trim());
			}
			CodecEntry entry = new CodecEntry();
			entry.setFromBCodec(codec, network);
			entry.setPriority(list.size());
			list.add(entry);
		}
		Log.d(TAG, "stand-alone codecs: " + list.size());
		codecs = list;
		MVPhoneCommands.setAudioCodecs(list);
	}

	/**
	 * @return the codecs in use, preferred first
	 */
	public static List<CodecEntry> getCodecs() {
		return codecs;
	}

	/**
	 * The codec as offered and answered in SDP. An SRTP profile brings the entry's crypto suites
	 * and a new random key.
	 */
	public static SupportedCodec toSupportedCodec(CodecEntry entry) {
		CodecEntry.PROFILE profile = entry.getProfile();
		boolean srtp = profile == CodecEntry.PROFILE.SAVP || profile == CodecEntry.PROFILE.SAVPF;
		boolean avpf = profile == CodecEntry.PROFILE.AVPF || profile == CodecEntry.PROFILE.SAVPF;
		CryptoAttr.Suite[] suites = srtp ? entry.getSrtpCryptoSuites() : null;
		String key = null;
		if (suites != null) {
			byte[] keyAndSalt = new byte[30];
			new SecureRandom().nextBytes(keyAndSalt);
			key = Base64.encodeToString(keyAndSalt, Base64.NO_WRAP);
		}
		int channels = entry.getFullMime().split("/").length > 2 ? 2 : 1;
		return new SupportedCodec(entry.getMime(), Integer.parseInt(entry.getRate()), channels, entry.getPayloadType(),
				entry.getFMTPAsString(), false, entry.getPtime() == null ? -1 : entry.getPtime(), avpf, suites, key, null);
	}

	/**
	 * The codec as the voice engine takes it.
	 */
	public static CodecAC toCodecAC(CodecEntry entry) {
		CodecAC codec = new CodecAC();
		codec.name = entry.getMime();
		codec.payloadType = entry.getPayloadType();
		codec.clockRate = Integer.parseInt(entry.getRate());
		codec.pTime = entry.getPtime() == null ? 20 : entry.getPtime();
		codec.fmtp = entry.getFMTPAsString();
		return codec;
	}
}
