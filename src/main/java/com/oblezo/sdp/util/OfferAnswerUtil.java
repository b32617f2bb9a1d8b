/*
 * Negotiates RTP media in SDP offer/answer exchanges and turns the result into UsingCodec entries.
 * buildOfferSdp writes one m-line per configured profile from the supported codec lists.
 * buildAnswerSdp matches a remote offer against those lists, keeps at most one audio and one video
 * m-line, and fills audio, DTMF and video UsingCodec lists. useAnswerSdp pairs a remote answer
 * with our earlier offer m-line by m-line. Each path resolves formats the same way: searchAttr
 * finds rtpmap/fmtp, or a default static name is used, and the name is normalised before
 * searchSupportedCodec matches it, filtered by the secure and AVPF flags of each profile. Several
 * settings are static and shared by every caller: zero-port hold, crypto-suite offering, the G729
 * fmtp echo, preferred profiles, the origin user name and extra payload names.
 */
package com.oblezo.sdp.util;

import com.oblezo.sdp.Attribute;
import com.oblezo.sdp.ConnectionInfo;
import com.oblezo.sdp.MediaAnnouncement;
import com.oblezo.sdp.MediaDescription;
import com.oblezo.sdp.Origin;
import com.oblezo.sdp.SDP;
import com.oblezo.sdp.SDPException;
import com.oblezo.sdp.TimeDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfferAnswerUtil {

	/**
	 * All members are static, so no instances are created, and settings changed through the
	 * setters below apply to every caller at once.
	 */
	private OfferAnswerUtil() {
	}

	/**
	 * The three entry points dump whole SDPs and codec lists at debug level, so each of those
	 * blocks is guarded by isDebugEnabled to avoid building the strings otherwise.
	 */
	public static final Logger log = LoggerFactory.getLogger("OfferAnswerUtil");
	
	/** Нулевой порт для режима inactive (hold). Default=off */
	static boolean useZeroPortHold = false;
	/**
	 * When this flag is on, buildOfferSdp and buildAnswerSdp write port 0 instead of the local
	 * port on an m-line whose local direction is "inactive"; off by default.
	 */
	public static boolean isZeroPortHold() {
		return useZeroPortHold;
	}
	public static void setZeroPortHold(boolean useZeroPortHold) {
		OfferAnswerUtil.useZeroPortHold = useZeroPortHold;
	}

	/**
	 * Contains new dynamic payload types for rare standard mime names. <br>
	 * Overwrite only for: mime=... (without attr. rtpmap/fmtp)
	 */
	private static final Map<Integer, String> dynamicPayloadOverloadTable = new HashMap<Integer, String>();
	/**
	 * getDefaultFullMimeNameByPt reads this table only for numbers missing from its fixed switch,
	 * so an entry for 0, 18 or 97 is never returned. A later call with the same number replaces
	 * the earlier name.
	 */
	public static void addDynamicPayloadOverload(int payloadType, String fullMime) {
		dynamicPayloadOverloadTable.put(new Integer(payloadType), fullMime);
	}

	/** В answer для G729 повторяется fmtp из offer */
	static boolean buildAnswerG729FmtpWorkaround = true;

	/** Список профилей с учетом предпочтения, используемый в buildAnswerSdp()->selectProfile */
	static List<RtpProfile> preferredAudioProfiles = new ArrayList<RtpProfile>();

	/** Список профилей с учетом предпочтения, используемый в buildAnswerSdp()->selectProfile */
	static List<RtpProfile> preferredVideoProfiles = new ArrayList<RtpProfile>();

	static {
		// Предпочтительность в порядке следования
		preferredAudioProfiles.add(new RtpProfile("audio", "RTP/SAVPF"));
		preferredAudioProfiles.add(new RtpProfile("audio", "RTP/SAVP"));
		preferredAudioProfiles.add(new RtpProfile("audio", "RTP/AVPF"));
		preferredAudioProfiles.add(new RtpProfile("audio", "RTP/AVP"));
		// Предпочтительность в порядке следования
		preferredVideoProfiles.add(new RtpProfile("video", "RTP/SAVPF"));
		preferredVideoProfiles.add(new RtpProfile("video", "RTP/SAVP"));
		preferredVideoProfiles.add(new RtpProfile("video", "RTP/AVPF"));
		preferredVideoProfiles.add(new RtpProfile("video", "RTP/AVP"));
	}

	/**
	 * With the G729 flag true (the default), buildAnswerSdp copies the offer's fmtp for a matched
	 * G729 codec instead of the codec's own fmtp, as long as the offer carried one.
	 */
	public static void setBuildAnswerG729FmtpWorkaround(boolean buildAnswerG729FmtpWorkaround) {
		OfferAnswerUtil.buildAnswerG729FmtpWorkaround = buildAnswerG729FmtpWorkaround;
	}
	/**
	 * The setters store the given list itself and the getters return that live list; selectProfile
	 * walks it front to back, so earlier entries win. The defaults rank SAVPF, SAVP, AVPF, AVP for
	 * both media types.
	 */
	public static void setPreferredAudioProfiles(List<RtpProfile> profiles) {
		preferredAudioProfiles = profiles;
	}
	public static void setPreferredVideoProfiles(List<RtpProfile> profiles) {
		preferredVideoProfiles = profiles;
	}

	public static List<RtpProfile> getPreferredAudioProfiles() { return preferredAudioProfiles; }
	public static List<RtpProfile> getPreferredVideoProfiles() { return preferredVideoProfiles; }

	/** Строит крипто-атрибуты под все доступные крипто-алгоритмы у локальной стороны. По умолчанию включено */
	static boolean offerAllCryptoSuits = true;
	/**
	 * When true, buildOfferSdp writes one crypto line per suite of the first codec, tagged 1, 2, 3
	 * and so on; when false it stops after the tag-1 line.
	 */
	public static void setOfferAllCryptoSuits(boolean val) {
		offerAllCryptoSuits = val;
	}
	public static boolean getOfferAllCryptoSuites() {
		return offerAllCryptoSuits;
	}

	/**
	 * Shared unmodifiable empty list used for a null video list or an unknown profile; it is only
	 * passed as a source list, never as the output of getFilteredSupportedCodec.
	 */
	private static final List<SupportedCodec> emptySupported =
			Collections.unmodifiableList(new ArrayList<SupportedCodec>());

	/**
	 * Keys are upper-case "NAME/rate" strings and getPtByMimeName upper-cases its argument, so
	 * "pcma/8000" gives 8 while "PCMA" without a rate gives -1.
	 */
	private static final Map<String, Integer> mimeToPt = new HashMap<String, Integer>();
	static {
		// PT по умолчанию
		mimeToPt.put("PCMU/8000", new Integer(0));
		mimeToPt.put("PCMA/8000", new Integer(8));
		mimeToPt.put("GSM/8000", new Integer(3));
		mimeToPt.put("G723/8000", new Integer(4));
		mimeToPt.put("G726-32/8000", new Integer(2));
		mimeToPt.put("DVI4/8000", new Integer(5));
		mimeToPt.put("LPC/8000", new Integer(7));
		mimeToPt.put("G722/8000", new Integer(9));
		mimeToPt.put("L16/8000", new Integer(11));
		mimeToPt.put("G729/8000", new Integer(18));
		mimeToPt.put("H261/90000", new Integer(31));
		mimeToPt.put("H263/90000", new Integer(34));
		mimeToPt.put("TELEPHONE-EVENT/8000", new Integer(101));
	}

	/**
	 * The user name goes into the o= line of every offer and answer built here; the default is
	 * "mv".
	 */
	public static void setOriginUserName(String userName) {
		OfferAnswerUtil.originUserName = userName;
	}
	public static String getOriginUserName() {
		return originUserName;
	}

	private static String originUserName = "mv";

	/** Атрибуты кодека вида a=name:PT ..., кроме rtpmap, fmtp и crypto */
	public static List<Attribute> searchCodecAttr(MediaDescription md, String pt) {
		int i, n;
		Attribute a;
		String name, value, subval, prev;
		List<Attribute> list = new ArrayList<Attribute>();

		// The prefix is the payload number plus a space, so pt "9" does not match a value "96
		// nack". Example: "a=rtcp-fb:96 nack pli" with pt "96" yields an rtcp-fb attribute with
		// value "nack pli". Attributes without a value are skipped, and rtpmap, fmtp and crypto
		// are left out because they are handled separately.
		prev = pt + " ";
		n = md.getAttributesNumber();
		for ( i = 0; i < n; i++ ) {
			a = md.getAttribute(i);
			value = a.getValue();
			if ( value == null ) continue;
			if ( !value.startsWith(prev) ) continue;
			name = a.getName();
			if ( "rtpmap".equals(name) ) continue;
			if ( "fmtp".equals(name) ) continue;
			if ( "crypto".equals(name) ) continue;
			subval = value.substring(prev.length());
			list.add(new Attribute(name, subval));
		}
		return list;
	}

	/**
	 * Если pt != null, поиск ..."attr_name pt...", например: "rtpmap:18".
	 * Если pt == null, pt игнорируется, возврат первого значения.
	 * Сначала ищет на m-секции, затем на сессии.
	 */
	public static String searchAttr(MediaDescription media, SDP sdp, String attr_name, String pt) {
		int i, n;
		Attribute a;
		String name, value, prev;

		// Names compare case-insensitively. Example: "a=rtpmap:18 G729/8000" with pt "18" returns
		// "G729/8000". With pt null the first attribute of that name is returned whole. The
		// session level is searched only if the m-section had no match and sdp is non-null;
		// getPTime passes null to limit the search to the m-section.
		prev = pt + " ";
		// Сначала ищем на m-секци
		n = media.getAttributesNumber();
		for ( i = 0; i < n; i++ ) {
			a = media.getAttribute(i);
			name = a.getName();
			if ( !attr_name.equalsIgnoreCase(name) ) continue;
			value = a.getValue();
			if ( pt == null ) return value;
			if ( value == null ) continue;
			if ( !value.startsWith(prev) ) continue;
			return value.substring(prev.length());
		}
		// Если не нашли - ищем на сессии
		if ( sdp == null ) return null;
		n = sdp.getAttributesNumber();
		for ( i = 0; i < n; i++ ) {
			a = sdp.getAttribute(i);
			name = a.getName();
			if ( !attr_name.equalsIgnoreCase(name) ) continue;
			value = a.getValue();
			if ( pt == null ) return value;
			if ( value == null ) continue;
			if ( !value.startsWith(prev) ) continue;
			return value.substring(prev.length());
		}
		return null;
	}

	/** Сначала ищем на m-секции, затем на сессии. Если не нашли, возвращаем null. */
	static String searchSendRecvAttr(MediaDescription media, SDP sdp) {
		int i, n;
		Attribute a;
		String name;

		// Direction attributes are flags that carry the mode in their name, so the name is
		// returned. One on the m-section wins over any at session level, and null means none was
		// found, which canSend and canReceive read as sendrecv. sdp must not be null here.
		n = media.getAttributesNumber();
		for ( i = 0; i < n; i++ ) {
			a = media.getAttribute(i);
			name = a.getName();
			if ( isSendRecvValue(name) ) return name;
		}
		n = sdp.getAttributesNumber();
		for ( i = 0; i < n; i++ ) {
			a = sdp.getAttribute(i);
			name = a.getName();
			if ( isSendRecvValue(name) ) return name;
		}
		return null;
	}

	/** Стандартное имя из name/rate/... или name;... */
	public static String getStandardMimeName(String full_mime) {
		// The short name is the text before the first '/', or before the first ';' when there is
		// no '/'. Known names, including spellings such as "g.729a/8000", map to one canonical
		// form. "telephone-event" comes back in lower case, and any other name is upper-cased, so
		// "foo/8000" gives "FOO". The result is never null.
		String short_mime;

		{
			int pos;
			pos = full_mime.indexOf('/');
			if ( pos == -1 ) pos = full_mime.indexOf(';');
			short_mime =
					( pos == -1 ? full_mime : full_mime.substring(0, pos) );
		}
		// ----- AUDIO:
		if      ("OPUS".equalsIgnoreCase(short_mime)) {
			return "OPUS";
		}
		else if ("PCMU".equalsIgnoreCase(short_mime)) {
			return "PCMU";
		}
		else if ("PCMA".equalsIgnoreCase(short_mime)) {
			return "PCMA";
		}
		else if ("GSM".equalsIgnoreCase(short_mime)) {
			return "GSM";
		}
		else if ("G729".equalsIgnoreCase(short_mime)
				 ||
				 "G.729".equalsIgnoreCase(short_mime)
				 ||
				 "G729a".equalsIgnoreCase(short_mime)
				 ||
				 "G.729a".equalsIgnoreCase(short_mime)
				 ||
				 "G729b".equalsIgnoreCase(short_mime)
				 ||
				 "G.729b".equalsIgnoreCase(short_mime)
				 ||
				 "G729ab".equalsIgnoreCase(short_mime)
				 ||
				 "G.729ab".equalsIgnoreCase(short_mime)
				) {
			return "G729";
		}
		else if ("G726-16".equalsIgnoreCase(short_mime)) {
			return "G726-16";
		}
		else if ("G726-24".equalsIgnoreCase(short_mime)) {
			return "G726-24";
		}
		else if ("G726-32".equalsIgnoreCase(short_mime)) {
			return "G726-32";
		}
		else if ("G726-40".equalsIgnoreCase(short_mime)) {
			return "G726-40";
		}
		else if ("G723".equalsIgnoreCase(short_mime)) {
			return "G723";
		}
		else if ("G722".equalsIgnoreCase(short_mime)) {
			return "G722";
		}
		else if ("SPEEX".equalsIgnoreCase(short_mime)) {
			return "SPEEX";
		}
		else if ("ILBC".equalsIgnoreCase(short_mime)) {
			return "ILBC";
		}
		else if ("LPC".equalsIgnoreCase(short_mime)) {
			return "LPC";
		}
		else if ("L16".equalsIgnoreCase(short_mime)) {
			return "L16";
		}
		// ----- VIDEO:
		else if ("H261".equalsIgnoreCase(short_mime)) {
			return "H261";
		}
		else if ("H263".equalsIgnoreCase(short_mime)) {
			return "H263";
		}
		else if ("H263-1998".equalsIgnoreCase(short_mime)) {
			return "H263-1998";
		}
		else if ("H263-2000".equalsIgnoreCase(short_mime)) {
			return "H263-2000";
		}
		// ----- RTP:
		else if ("TELEPHONE-EVENT".equalsIgnoreCase(short_mime)) {
			return "telephone-event";
		}
		else if ("FRF-DIALED-DIGIT".equalsIgnoreCase(short_mime)) {
			return "FRF-DIALED-DIGIT";
		}
		// ----- OTHER:
		else if ("ISAC".equalsIgnoreCase(short_mime)) {
			return "ISAC";
		}
		else if ("IPCMWB".equalsIgnoreCase(short_mime)) {
			return "IPCMWB";
		}
		else if ("VP8".equalsIgnoreCase(short_mime)) {
			return "VP8";
		}
		else if ("H264".equalsIgnoreCase(short_mime)) {
			return "H264";
		}
		else if ("SILK_NB".equalsIgnoreCase(short_mime)) {
			return "SILK_NB";
		}
		else if ("SILK_WB".equalsIgnoreCase(short_mime)) {
			return "SILK_WB";
		}
		// -----
		return short_mime.toUpperCase();
	}

	public static int getClockRate(String full_mime) {
		int i, j, k, kk, n;
		// The rate runs from after the first '/' up to the next '/', or else to the next ';' or
		// the end. "PCMU/8000" gives 8000, "opus/48000/2" gives 48000 and "G729/8000;annexb=no"
		// gives 8000. A missing '/' or a non-numeric rate gives 0.
		n = full_mime.indexOf('/');
		if ( n == -1 ) return 0;
		k = full_mime.indexOf('/', n + 1);
		kk = full_mime.indexOf(';', n + 1);
		j = ( k != -1 ? k : kk );
		if ( j == -1 ) j = full_mime.length();
		try {
			i = Integer.parseInt( full_mime.substring(n + 1, j) );
		}
		catch ( NumberFormatException ex ) {
			i = 0;
		}
		return i;
	}

	/** .../rate/channels */
	public static int getChannels(String full_mime) {
		int i, j, k;
		// The channel count is everything after the second '/': "opus/48000/2" gives 2.
		// "PCMU/8000", a name with no '/' and a non-numeric count all give 1.
		i = full_mime.indexOf('/');
		if ( i == -1 ) return 1;
		j = full_mime.indexOf('/', i + 1);
		if ( j == -1 ) return 1;
		k = j + 1;
		try {
			i = Integer.parseInt( full_mime.substring(k) );
		}
		catch ( NumberFormatException ex ) {
			i = 1;
		}
		return i;
	}

	/** Сначала ищем на m-секции, затем на sdp. */
	static ConnectionInfo getConnectionInfo(MediaDescription media, SDP sdp) throws SDPException {
		// A c= line on the m-section overrides the session one. An SDP with neither raises
		// SDPException, so the result is never null.
		ConnectionInfo res = media.getConnectionInfo();
		if ( res == null ) res = sdp.getConnectionInfo();
		if ( res == null ) throw new SDPException("no c=... in sdp");
		return res;
	}

	public static SupportedCodec searchSupportedCodec(List<SupportedCodec> list,
													  String full_mime, String standard_fmtp,
													  boolean is_crypto, boolean is_avpf)
	{
		SupportedCodec c1, c2;

		// The offered name is normalised first, so "G.729a/8000" matches a supported "G729" at
		// 8000 Hz with 1 channel. Candidates must also match the crypto and AVPF flags. Among
		// them, the last codec whose fmtp equals standard_fmtp wins (case-insensitive, with both
		// null counting as equal); failing that, the first codec marked optional-fmtp; otherwise
		// null.
		String mime = getStandardMimeName(full_mime);
		int srate = getClockRate(full_mime);
		int channels = getChannels(full_mime);

		c2 = null;
		for( SupportedCodec c: list ) {
			if ( !c.getMime().equalsIgnoreCase(mime) ) continue;
			if ( c.getClockRate() != srate ) continue;
			if ( c.getChannels() != channels ) continue;
			if ( c.isCrypto() != is_crypto ) continue;
			if ( c.isAvpf() != is_avpf ) continue;
			c1 = c;
			if ( strEquals( c1.getFmtp(), standard_fmtp ) ) {
				c2 = c1;
			}
			if ( c2 == null && c.isOptionalFmtp() ) {
				// Если кодек отмечен как не требующий наличия параметров, берем первый такой
				c2 = c1;
			}
		}
		return c2;
	}

	/** Если pt static то дефолтные, если динамики, то поиск в таблице новых назначений */
	public static String getDefaultFullMimeNameByStrPt(String strPt) {
		int pt;
		try {
			// A non-numeric payload string gives null instead of an exception, so callers simply
			// skip that format.
			pt = Integer.parseInt(strPt);
		}
		catch ( NumberFormatException ex ) {
			return null;
		}
		return getDefaultFullMimeNameByPt(pt);
	}

	/** Если pt static то дефолтные, если динамики, то поиск в таблице новых назначений */
	static String getDefaultFullMimeNameByPt(int pt) {
		String res_mime = null;
		// The fixed switch is checked first. Any other number is looked up in the overload table
		// and gives null if unregistered. Example: 18 gives "G729/8000", and 96 gives whatever
		// addDynamicPayloadOverload stored for 96.
		switch ( pt ) { // Default standard allocations
		case   0 : res_mime = "PCMU/8000"; break;
		case   3 : res_mime = "GSM/8000"; break;
		case   4 : res_mime = "G723/8000"; break;
		case   8 : res_mime = "PCMA/8000"; break;
		case   5 : res_mime = "DVI4/8000"; break;
		case  11 : res_mime = "L16/8000"; break;
		case   9 : res_mime = "G722/8000"; break;
		case   7 : res_mime = "LPC/8000"; break;
		case  18 : res_mime = "G729/8000"; break;
		case  31 : res_mime = "H261/90000"; break;
		case  34 : res_mime = "H263/90000"; break;
		case  97 : res_mime = "IPCMWB/16000"; break;
		case   2 : res_mime = "G726-32/8000"; break;
		}
		if ( res_mime == null )
			res_mime = dynamicPayloadOverloadTable.get( new Integer(pt) );
		return res_mime;
	}

	/** Если не нашли возвращает -1 */
	static int getPtByMimeName(String mime) {
		// A null name, or a name not in the table, gives -1.
		if ( mime == null ) return -1;
		mime = mime.toUpperCase();
		if ( mimeToPt.containsKey(mime) ) return mimeToPt.get(mime).intValue();
		return -1;
	}

	static boolean canSend(String sendrecv) {
		// A null mode means no direction attribute, which counts as sendrecv, so it allows both
		// directions here. "inactive" allows neither.
		return sendrecv == null || "sendrecv".equals(sendrecv)
				|| "sendonly".equals(sendrecv);
	}

	static boolean canReceive(String sendrecv) {
		return sendrecv == null || "sendrecv".equals(sendrecv)
				|| "recvonly".equals(sendrecv);
	}

	/**
	 * Only these four strings count as direction attributes; searchSendRecvAttr uses this test to
	 * pick them out by name.
	 */
	static boolean isSendRecvValue(String sendrecv) {
		return "sendrecv".equals(sendrecv)
				|| "sendonly".equals(sendrecv)
				|| "recvonly".equals(sendrecv)
				|| "inactive".equals(sendrecv);
	}

	static void checkSendRecvMode(String sendrecv) throws SDPException {
		// null is accepted as "no attribute". Any value other than the four direction modes raises
		// SDPException before any SDP is built.
		if ( sendrecv ==  null ) return;
		if ( isSendRecvValue(sendrecv) ) return;
		throw new SDPException("Illegal mode:"+sendrecv
							   +" (Enable only: null,sendrecv,sendonly,recvonly,inactive)");
	}

	static String getAnswerSideSendRecvMode(String oSendRecvMode,
											String aSendRecvMode)
	{
		boolean oss, osr, ass, asr;
		// The answering side may receive only if it allows receiving and the offerer allows
		// sending, and may send only if the reverse holds. Example: offer "sendonly" with a null
		// local mode gives receive true and send false, so the answer line is "recvonly". null
		// comes back when both directions remain.
		oss = canSend(oSendRecvMode);
		osr = canReceive(oSendRecvMode);
		ass = canSend(aSendRecvMode);
		asr = canReceive(aSendRecvMode);
		return getSendRecvMode(asr && oss, ass && osr);
	}

	static String getOfferSideSendRecvMode(String oSendRecvMode,
										   String aSendRecvMode)
	{
		boolean oss, osr, ass, asr;
		// The same combination seen from the offerer. Example: offer null and answer "recvonly"
		// give receive false and send true, so the offerer side becomes "sendonly".
		oss = canSend(oSendRecvMode);
		osr = canReceive(oSendRecvMode);
		ass = canSend(aSendRecvMode);
		asr = canReceive(aSendRecvMode);
		return getSendRecvMode(osr && ass, oss && asr);
	}

	static List<SupportedCodec> getFilteredSupportedCodec(List<SupportedCodec> scodecs,
														  List<SupportedCodec> out_scodecs,
														  RtpProfile profile) {
		// Keeps, in list order, the codecs whose crypto and AVPF flags equal the profile's secure
		// and AVPF flags. They are appended to out_scodecs, or to a fresh list when it is null,
		// and the list written to is returned. Two calls with one output list concatenate, which
		// is how audio and DTMF codecs share one offer m-line.
		if ( out_scodecs == null ) out_scodecs = new ArrayList<SupportedCodec>();
		boolean ask_secure = profile.isSecure();
		boolean ask_avpf   = profile.isAvpf();
		for ( SupportedCodec scodec : scodecs ) {
			if ( ask_secure == scodec.isCrypto()
					&& ask_avpf == scodec.isAvpf() ) {
				out_scodecs.add(scodec);
			}
		}
		return out_scodecs;
	}

	/** Создает offer SDP */
	public static SDP buildOfferSdp(String host,
									List<RtpProfile> last_profiles,

									List<SupportedCodec> aSupportedCodecs,
									List<SupportedCodec> dtmfSupportedCodecs,
									int localAudioPort, String local_audio_sendrecv,

									List<SupportedCodec> vSupportedCodecs,
									int localVideoPort, String local_video_sendrecv,

									long sessionId, long sessionVersion,
									boolean ip6) throws SDPException {
		if ( log.isDebugEnabled() ) {
			log.debug("\n------- buildOfferSdp -------"
					  +"\nHost="+host
					  +" Id="+sessionId+" Ver="+sessionVersion+" IPv6="+ip6
					  +"\nProfiles="+RtpProfile.toString(last_profiles)
					  +"\nAudio SupCodecs:"+aSupportedCodecs
					  +" SupDtmf:"+dtmfSupportedCodecs
					  +"\nPort="+localAudioPort
					  +" SendRecv="+local_audio_sendrecv
					  +"\nVideo SupCodecs:"+vSupportedCodecs
					  +"\nPort="+localVideoPort
					  +" SendRecv="+local_video_sendrecv
					  +"\n");
		}
		// The audio and DTMF lists must be non-null because their sizes are read, while a null
		// video list stands for no video codecs. At least one codec overall and a non-empty
		// profile list are required.
		List<SupportedCodec> supportedCodecs =
				( vSupportedCodecs == null ? emptySupported : vSupportedCodecs);
		if ( aSupportedCodecs.size() == 0
				&& dtmfSupportedCodecs.size() == 0
				&& supportedCodecs.size() == 0 )
			throw new SDPException("Supported codecs don't set");
		if ( last_profiles == null || last_profiles.isEmpty() )
			throw new SDPException("Profiles don't set");

		checkSendRecvMode(local_audio_sendrecv);
		checkSendRecvMode(local_video_sendrecv);

		// The session part is fixed: v=0, o= with the configured user name, the given ids and
		// host's address family, s=-, a session-level c= line for host, and one t=0 0 line.
		SDP localSdp = new SDP();
		localSdp.setProtocolVersion(0);
		Origin origin = new Origin(originUserName, sessionId, sessionVersion,
								   ( ip6 ? "IP6" : "IP4" ), host);
		localSdp.setOrigin(origin);
		// info "s=-"
		localSdp.setSessionName("-");
		ConnectionInfo connectionInfo =
				new ConnectionInfo(host, ( ip6 ? "IP6" : "IP4" ));
		localSdp.setConnectionInfo(connectionInfo);
		TimeDescription td = new TimeDescription(0L, 0L);
		localSdp.addTimeDescription(td);

		// for each profile build own m-section
		for ( RtpProfile profileItem : last_profiles ) {
			// Each profile produces exactly one m-line, in list order. This keeps offer m-line
			// indices equal to profile indices, and useAnswerSdp later pairs offer and answer
			// m-lines by that position.
			MediaDescription md;
			MediaAnnouncement media;
			int port;
			List<SupportedCodec> useSupportedCodecs = new ArrayList<SupportedCodec>();
			String strSendRecv = null;
			// Unknown profiles, and known profiles of another media type, keep an empty codec list
			// and fall into the rejected form below.
			if ( profileItem.isKnown() ) {
				if ( profileItem.isAudio() ) {
					// Filter by profile:
					getFilteredSupportedCodec(aSupportedCodecs, useSupportedCodecs, profileItem);
					getFilteredSupportedCodec(dtmfSupportedCodecs, useSupportedCodecs, profileItem);
					strSendRecv = local_audio_sendrecv;
				}
				else if ( profileItem.isVideo() ) {
					// Filter by profile:
					getFilteredSupportedCodec(supportedCodecs, useSupportedCodecs, profileItem);
					strSendRecv = local_video_sendrecv;
				}
			}

			// 1.Disabled profiles
			if ( !profileItem.isEnabled() ) {
				useSupportedCodecs.isEmpty();
				media = new MediaAnnouncement(profileItem.getMediaType(),
											  0, profileItem.getMediaTransport());
				md = new MediaDescription(media);
				media.addFormat("19");
			}

			// 2.No supported codecs for profile
			else if ( useSupportedCodecs.isEmpty() ) {
				media = new MediaAnnouncement(profileItem.getMediaType(),
											  0, profileItem.getMediaTransport());
				md = new MediaDescription(media);
				media.addFormat("19");
			}
			else {
				port = ( profileItem.isAudio() ? localAudioPort : localVideoPort );
				// Zero-port hold applies only when the configured direction for this media type is
				// exactly "inactive"; audio profiles use the audio port and all others the video
				// port.
				if ( useZeroPortHold && "inactive".equals(strSendRecv) )
					port = 0;
				media = new MediaAnnouncement(profileItem.getMediaType(), port,
											  profileItem.getMediaTransport());
				md = new MediaDescription(media);
				// A null direction writes no attribute, which peers read as sendrecv.
				if ( strSendRecv != null )
					md.addAttribute(new Attribute(strSendRecv));
				// Each codec contributes its preferred PT as a format, then rtpmap, an optional
				// fmtp and its extra attributes, all prefixed with that PT. Example: PT 111 "opus"
				// at 48000 with 2 channels gives "111 opus/48000/2", while PT 0 "PCMU" at 8000
				// mono gives "0 PCMU/8000", with no channel suffix.
				for ( SupportedCodec sc : useSupportedCodecs ) {
					media.addFormat(Integer.toString(sc.getPreferredPt()));
					String rtpmapVal = sc.getPreferredPt() + " "
							+ sc.getMime() + "/" + sc.getClockRate()
							+ (sc.getChannels() == 1 ? "" : "/" + sc.getChannels());
					md.addAttribute(new Attribute("rtpmap", rtpmapVal));
					if ( sc.getFmtp() != null ) {
						rtpmapVal = sc.getPreferredPt() + " " + sc.getFmtp();
						md.addAttribute(new Attribute("fmtp", rtpmapVal));
					}
					for ( Attribute a : sc.getAttributes() ) {
						rtpmapVal = sc.getPreferredPt() + " " + a.getValue();
						md.addAttribute(new Attribute(a.getName(), rtpmapVal));
					}
				}
				// crypto:
				if ( profileItem.isSecure() ) {
					// Suites and the inline key come only from the first filtered codec; on a
					// secure profile the filter leaves only crypto codecs. An empty suite array
					// writes no crypto line.
					SupportedCodec sc = useSupportedCodecs.get(0);
					CryptoAttr.Suite[] suites = sc.getCryptoSuites();
					String keyBase64 = sc.getCryptoKey();
					for ( int tag = 0; tag < suites.length; tag++ ) {
						md.addAttribute("crypto", new CryptoAttr(tag + 1, suites[tag],
																 new CryptoAttr.KeyParam("inline", keyBase64))
										.toString());
						if ( !offerAllCryptoSuits ) break;
					}
				}
			}
			localSdp.addMediaDescription(md);
		}
		if ( log.isDebugEnabled() ) {
			log.debug(" Offer Sdp:\n\n"+localSdp.toString()+"\n");
		}
		return localSdp;
	}

	public static boolean checkOffer(SDP offerSdp, boolean ip6,
			List<SupportedCodec> supportedCodecs)
			throws SDPException
	{
		int i, n;
		String mediaType, transportType;

		// Returns true at the first offered format, on any usable m-line, that matches a supported
		// codec under that m-line's profile. M-lines with an unknown profile, with no codecs for
		// their profile, or with an address family other than ip6 are skipped. Only audio m-lines
		// get a filtered codec list here, so an offer with only video gives false.
		for ( n = offerSdp.getMediaDescriptionNumber(), i = 0; i < n; i++ ) {
			MediaDescription offerMedia = (MediaDescription)offerSdp.getMediaDescription(i);
			MediaAnnouncement offerMA = offerMedia.getMediaAnnouncement();
			MediaAnnouncement answerMA = new MediaAnnouncement();
			MediaDescription answerMedia = new MediaDescription(answerMA);

			mediaType = offerMA.getMediaType();
			transportType = offerMA.getTransport();
			answerMA.setMediaType(mediaType);
			answerMA.setTransport(transportType);
			RtpProfile current_profile =
					new RtpProfile(mediaType, transportType, offerMA.getPort() != 0);
			List<SupportedCodec> useSupportedCodecs = emptySupported;
			// The address family is read before the profile is checked, so an offer with no c=
			// line at any level raises SDPException even for m-lines that would be skipped.
			boolean media_ip6 = getConnectionInfo(offerMedia, offerSdp).getAddressType().equals("IP6");
			if ( !current_profile.isKnown() ) {
			}
			else if ( current_profile.isAudio() ) {
				// Filter by profile:
				useSupportedCodecs =
						getFilteredSupportedCodec(supportedCodecs, null, current_profile);
			}

			// Все условия на уровне сессии и профиля
			if ( !current_profile.isKnown() || useSupportedCodecs.isEmpty() ) {
				continue;
			}
			else if ( ip6 != media_ip6 ) {
				continue;
			}

			//3.1.Проверяем кодеки offer, достаточно одного поддержанного
			boolean ask_avpf   = current_profile.isAvpf();
			boolean ask_secure = current_profile.isSecure();
			// A format with no rtpmap falls back to its default static name, and a format that
			// maps to no name is ignored.
			for ( int j = 0, m = offerMA.getFormatsNumber(); j < m; j++ ) {
				String pt = offerMA.getFormat(j);
				String mime = searchAttr(offerMedia, offerSdp, "rtpmap", pt);
				String fmtp = searchAttr(offerMedia, offerSdp, "fmtp", pt);
				if ( mime == null ) mime = getDefaultFullMimeNameByStrPt(pt);
				if ( mime != null
						&& searchSupportedCodec(useSupportedCodecs, mime, fmtp,
						ask_secure, ask_avpf) != null )
				{
					return true;
				}
			}
		}
		return false;
	}

	public static boolean buildAnswerSdp(SDP offerSdp,
										 String host,

										 List<SupportedCodec> aSupportedCodecs,
										 List<SupportedCodec> dtmfSupportedCodecs,
										 int localAudioPort, String local_audio_sendrecv,
										 RtpProfile last_audio_profile,

										 List<SupportedCodec> vSupportedCodecs,
										 int localVideoPort, String local_video_sendrecv,
										 RtpProfile last_video_profile,

										 long sessionId, long sessionVersion,
										 boolean ip6,

										 SDP out_answersdp,
										 List<RtpProfile> out_last_profiles,
										 List out_audioCodecs,
										 List out_dtmfCodecs,
										 List out_videoCodecs)
			throws SDPException
	{
		// The answer goes into the caller's out_answersdp, which is cleared first. out_audioCodecs
		// and out_dtmfCodecs must be non-null and are cleared. When out_videoCodecs or
		// out_last_profiles is null, a local list collects those results and the caller does not
		// receive them. The return value tells whether any audio or video codec matched.
		SDP answersdp = out_answersdp;
		int i, n;
		String mediaType, mediaTransport, sendRecvAttr, mime, fmtp, caddress;
		boolean canReceive, canSend;
		MediaAnnouncement answerMA;
		MediaDescription answerMedia;

		if ( log.isDebugEnabled() ) {
			log.debug("\n------- buildAnswerSdp -------"
					  +"\nOfferSdp:\n"+offerSdp
					  +"\nHost="+host
					  +" Id="+sessionId+" Ver="+sessionVersion+" IPv6="+ip6
					  +"\nAudio SupCodecs:"+aSupportedCodecs
					  +" SupDtmf:"+dtmfSupportedCodecs
					  +"\nPort="+localAudioPort
					  +" SendRecv="+local_audio_sendrecv
					  +" PrevProfile="+last_audio_profile
					  +"\nVideo SupCodecs:"+vSupportedCodecs
					  +"\nPort="+localVideoPort
					  +" SendRecv="+local_video_sendrecv
					  +" PrevProfile="+last_video_profile
					  +"\n");
		}
		//1.
		List<SupportedCodec> supportedCodecs =
				(vSupportedCodecs == null ? emptySupported : vSupportedCodecs);
		// Same codec checks as buildOfferSdp; no profile list is needed because the profiles come
		// from the offer's m-lines.
		if ( aSupportedCodecs.size() == 0
				&& dtmfSupportedCodecs.size() == 0
				&& supportedCodecs.size() == 0 )
			throw new SDPException("Supported codecs don't set");

		checkSendRecvMode(local_audio_sendrecv);
		checkSendRecvMode(local_video_sendrecv);

		out_audioCodecs.clear();
		out_dtmfCodecs.clear();
		List<UsingCodec> videoResCodecs = ( out_videoCodecs != null
										    ? out_videoCodecs : new ArrayList<UsingCodec>());
		videoResCodecs.clear();
		List<RtpProfile> resultProfiles = ( out_last_profiles != null
											? out_last_profiles : new ArrayList<RtpProfile>());
		resultProfiles.clear();

		// The session lines have the same form as buildOfferSdp's: v=0, an o= line with the
		// configured user name and the given ids, s=-, c= for host, and t=0 0.
		answersdp.clear();
		answersdp.setProtocolVersion(0);
		Origin origin = new Origin(originUserName, sessionId, sessionVersion,
								   ( ip6 ? "IP6" : "IP4" ), host);
		answersdp.setOrigin(origin);

		answersdp.setSessionName("-");

		ConnectionInfo connectionInfo2 =
				new ConnectionInfo(host, ( ip6 ? "IP6" : "IP4" ));
		answersdp.setConnectionInfo(connectionInfo2);

		TimeDescription td = new TimeDescription(0L, 0L);
		answersdp.addTimeDescription(td);

		log.debug("--- build answer sdp ---");
		// One answer m-line is added per offer m-line, in the same order. Each keeps the offer's
		// media type and transport, and rejection is shown only by port 0 with format 19.
		for ( i = 0, n = offerSdp.getMediaDescriptionNumber(); i < n; i++ ) {
			MediaDescription offerMedia = (MediaDescription)offerSdp.getMediaDescription(i);
			MediaAnnouncement offerMA = offerMedia.getMediaAnnouncement();
			answerMA = new MediaAnnouncement();
			answerMedia = new MediaDescription(answerMA);
			List<SupportedCodec> useSupportedCodecs = emptySupported;
			List<SupportedCodec> useSupportedDtmfCodecs = null;
			List usingCodecs = null;
			List dtmfUsingCodecs = null;
			int audio_ptime = 0;
			int port;
			UsingCodec usingCodec = null;

			mediaType = offerMA.getMediaType();
			mediaTransport = offerMA.getTransport();
			answerMA.setMediaType(mediaType);
			answerMA.setTransport(mediaTransport);
			// The profile starts as enabled when the offer port is non-zero and is set again once
			// the answer port is known.
			RtpProfile current_profile =
					new RtpProfile(mediaType, mediaTransport, offerMA.getPort() != 0);

			boolean media_ip6 = getConnectionInfo(offerMedia, offerSdp).getAddressType().equals("IP6");
			ConnectionInfo offerConn = getConnectionInfo(offerMedia, offerSdp);

			if ( current_profile.isKnown() && current_profile.isAudio() ) {
				useSupportedCodecs =
						getFilteredSupportedCodec(aSupportedCodecs, null, current_profile);
				useSupportedDtmfCodecs =
						getFilteredSupportedCodec(dtmfSupportedCodecs, null, current_profile);
				// An offer m-line with port 0 still goes through codec matching below, but with
				// local port 0. DTMF codecs are matched only on audio m-lines; for video the DTMF
				// list stays null.
				port = ( current_profile.isEnabled() ? localAudioPort : 0 );
				usingCodecs = out_audioCodecs;
				dtmfUsingCodecs = out_dtmfCodecs;
				sendRecvAttr = local_audio_sendrecv;
			}
			else if ( current_profile.isKnown() && current_profile.isVideo() ) {
				// Filter by profile:
				useSupportedCodecs =
						getFilteredSupportedCodec(supportedCodecs, null, current_profile);
				port = ( current_profile.isEnabled() ? localVideoPort : 0 );
				usingCodecs = videoResCodecs;
				sendRecvAttr = local_video_sendrecv;
			}
			else {
				sendRecvAttr = null;
				port = 0;
			}

			// 1.
			if ( !current_profile.isKnown() ) {
				// И информацию не пишем в usingCodecs
				answerMA.setPort(0);
				// Unknown media is rejected without adding to any UsingCodec list; the two checks
				// below reject in the same port-0, format-19 form.
				answerMA.addFormat("19");
				if ( log.isDebugEnabled() )
					log.debug("m#"+i+" "+offerMA.toString()+" (unknown) => "+answerMA.toString());
			}
			// 2. Проверка на поддержку переданных кодеков
			else if ( useSupportedCodecs.isEmpty() ) {
				answerMA.setPort(0);
				answerMA.addFormat("19");
				if ( log.isDebugEnabled() )
					log.debug("m#"+i+" "+offerMA.toString()+" (no sup.codecs) => "+answerMA.toString());
			}
			// 3. Проверка соответствия типов Ipaddr
			else if ( ip6 != media_ip6 ) {
				answerMA.setPort(0);
				answerMA.addFormat("19");
				if ( log.isDebugEnabled() )
					log.debug("m#"+i+" "+offerMA.toString()+" (mismatch IP6/IP4) => "
							  +answerMA.toString());
			}
			// 4. Сопоставление RTP-кодеков
			else {
				boolean ask_avpf   = current_profile.isAvpf();
				boolean ask_secure = current_profile.isSecure();
				caddress = offerConn.getAddress();
				String offerSendRecvAttr = searchSendRecvAttr(offerMedia, offerSdp);
				if ( "0.0.0.0".equals(caddress) || "::".equals(caddress) || offerMA.getPort() == 0 ) {
					// RFC2543-hold или нулевой порт
					offerSendRecvAttr = "inactive";
				}
				// Zero-port hold is checked against the configured local direction before it is
				// combined with the offer's, so an inactive result that comes only from the offer
				// keeps the real port.
				if ( useZeroPortHold && "inactive".equals(sendRecvAttr) ) {
					port = 0;
				}
				// ptime is read from the offer m-line only; when it is absent, the codec's own
				// ptime is used below, and a non-numeric value raises SDPException.
				audio_ptime = getPTime(offerMedia);
				// Вычисляем sendrecv для направления от нашей стороны:
				// Именно для этого нужно направление нелокального sendrecv
				sendRecvAttr = getAnswerSideSendRecvMode(offerSendRecvAttr, sendRecvAttr);
				if ( sendRecvAttr != null ) {
					answerMedia.addAttribute(new Attribute(sendRecvAttr));
				}
				// Both flags come from the combined answer-side mode and are stored in every
				// UsingCodec of this m-line.
				canSend = canSend(sendRecvAttr);
				canReceive = canReceive(sendRecvAttr);
				// Контролируем наличие общих кодеков между offer и answer
				// Здесь перебор форматов offer и, если нужно, подбор crypto
				CryptoAttr offer_crypto = null;
				CryptoAttr ac = null;
				// Formats are visited in offer order, so the answer lists matches in that order
				// and keeps the offerer's payload numbers. The regular codec list is searched
				// first, then the DTMF list, and a format matching neither is left out.
				for ( int j = 0, m = offerMA.getFormatsNumber(); j < m; j++ ) {
					String pt = offerMA.getFormat(j);
					mime = searchAttr(offerMedia, offerSdp, "rtpmap", pt);
					fmtp = searchAttr(offerMedia, offerSdp, "fmtp", pt);
					if ( mime == null ) mime = getDefaultFullMimeNameByStrPt(pt);
					if ( mime == null ) continue;

					SupportedCodec supportedCodec =
							searchSupportedCodec(useSupportedCodecs, mime, fmtp, ask_secure, ask_avpf);
					boolean is_dtmf = false;
					if ( supportedCodec == null && useSupportedDtmfCodecs != null
							&& useSupportedDtmfCodecs.size() > 0 ) {
						supportedCodec = searchSupportedCodec(useSupportedDtmfCodecs, mime, fmtp, ask_secure, ask_avpf);
						is_dtmf = true;
					}
					if ( supportedCodec != null ) {
						// On a secure profile a codec is accepted only if the offer has a
						// parseable crypto line, without MKI, whose suite this codec supports. The
						// reply copies that line's tag and suite with our own inline key. ac and
						// offer_crypto carry over between formats, so the one crypto line written
						// after the loop belongs to the last accepted codec.
						if ( ask_secure ) {
							offer_crypto = searchFirstSupportedOfferCrypto(offerMedia,
																		   supportedCodec);
							if ( offer_crypto == null ) {
								String tmp_s = String.format("#m%d: No offer crypto for %s",
															 i, supportedCodec.toShortString());
								log.warn(tmp_s);
								continue;
							}
							else {
								// our reply:
								ac = new CryptoAttr();
								ac.setTag( offer_crypto.getTag() );
								ac.setSuite( offer_crypto.getSuite() );
								String keyBase64 = supportedCodec.getCryptoKey();
								ac.setKeyParam(new CryptoAttr.KeyParam("inline", keyBase64));
							}
						}
						// Default or modified mime
						answerMA.addFormat(pt);
						// The rtpmap repeats the offer's full name, or the default static name
						// when the offer had no rtpmap for this format.
						if ( mime != null ) {
							String value = pt + " " + mime;
							answerMedia.addAttribute(new Attribute("rtpmap", value));
						}
						// fmtp: для G729 (при workaround) повторяем fmtp из offer
						if ( buildAnswerG729FmtpWorkaround && supportedCodec.getMime()
								 .equalsIgnoreCase("G729") && fmtp != null ) {
							// The offer's fmtp is echoed only for a G729 match when the workaround
							// is on and the offer had fmtp; otherwise the branch below writes our
							// codec's fmtp, if it has one.
							String value = pt + " " + fmtp;
							answerMedia.addAttribute(new Attribute("fmtp", value));
						}
						else if ( supportedCodec.getFmtp() != null ) {
							String value = pt + " " + supportedCodec.getFmtp();
							answerMedia.addAttribute(new Attribute("fmtp", value));
						}
						// дополнительные атрибуты кодека
						for ( Attribute sa : supportedCodec.getAttributes() ) {
							answerMedia.addAttribute(sa.getName(), pt + " " + sa.getValue());
						}
						//. - Используем UsingCodec(from, to, freq, ...)
						int rtp_port = offerMA.getPort();
						String remote_rtp_addr = offerConn.getAddress(); // ip-address
						int pt_num;
						// A non-numeric format that still matched a codec aborts the whole answer.
						try {
							pt_num = Integer.parseInt(pt);
						}
						catch ( NumberFormatException ex ) {
							throw new SDPException("wrong pt="+pt);
						}
						String localFmtp = supportedCodec.getFmtp();
						List useCodecsList =
								(is_dtmf ? dtmfUsingCodecs : usingCodecs);
						int max_ptime = ( audio_ptime > 0
									  ? audio_ptime : supportedCodec.getPTime() );
						usingCodec = new UsingCodec(supportedCodec.getMime(),
													supportedCodec.getClockRate(),
													supportedCodec.getChannels(),
													pt_num, pt_num,
													host, port,
													remote_rtp_addr, rtp_port,
													0, max_ptime,
													canReceive, canSend,
													localFmtp, fmtp);
						usingCodec.setLocalAttributes( supportedCodec.getAttributes() );
						List<Attribute> remoteAttributes = searchCodecAttr(offerMedia, pt);
						usingCodec.setRemoteAttributes(remoteAttributes);
						usingCodec.setAvpf(ask_avpf);
						if ( ac != null ) {
							// setCrypto gets our reply line first and the offer's line second.
							usingCodec.setCrypto(ac, offer_crypto);
						}
						useCodecsList.add( usingCodec );
					}
				}
				// When no format was accepted, the m-line is rejected and all its attributes are
				// removed, including the direction line added above. UsingCodec entries are added
				// only together with a format, so none exist for it.
				if ( answerMA.getFormatsNumber() == 0 ) {
					// RFC3264
					// (An offer/answer exchange in which all media streams are disabled is
					// equivalent to rejecting the entire offer at the SIP layer)
					answerMA.setPort(0);
					answerMA.addFormat("19");
					answerMedia.removeAllAttributes();
					if ( log.isDebugEnabled() )
						log.debug("m#"+i+" "+offerMA.toString()+" (no common codecs) => "
								  +answerMA.toString());
				}
				else {
					// Only an accepted m-line gets a port, which may still be 0 from a disabled
					// offer line or zero-port hold.
					answerMA.setPort(port);
					if ( ac != null ) {
						answerMedia.addAttribute("crypto", ac.toString());
					}
					if ( log.isDebugEnabled() )
						log.debug("m#"+i+" "+offerMA.toString()+" (success) => "
								  +answerMA.toString());
				}
			}
			if ( answerMA.getPort() != 0 ) {
				current_profile.setEnabled(true);
			}
			else {
				current_profile.setEnabled(false);
			}
			// resultProfiles index i matches answer m-line i, which the selection loop below
			// relies on.
			resultProfiles.add(current_profile);
			answersdp.addMediaDescription(answerMedia);
		}
		// Выбираем профили для audio и video
		boolean haveCommonCodecs = false;
		int ind;
		// At most one audio and one video m-line stay active. selectProfile picks an index for
		// each type, and every other m-line is then rejected even if its codecs matched.
		ind = selectProfile(answersdp, last_audio_profile, preferredAudioProfiles);
		int audioProfileIndex = ind;
		ind = selectProfile(answersdp, last_video_profile, preferredVideoProfiles);
		int videoProfileIndex = ind;
		RtpProfile audioProfile = null;
		RtpProfile videoProfile = null;
		for ( i = 0, n = resultProfiles.size(); i < n; i++ ) {
			RtpProfile prof = resultProfiles.get(i);
			// A rejected m-line gets format 19 and loses its attributes so no direction line
			// remains; the debug message appears only if it had real formats before.
			if ( i != audioProfileIndex && i != videoProfileIndex ) {
				// Не выбранные m-секции отключаем
				MediaDescription media = (MediaDescription)answersdp.getMediaDescription(i);
				MediaAnnouncement ma = media.getMediaAnnouncement();
				if ( ma.getFormatsNumber() > 0
						&& !"19".equals(ma.getFormat(0)) ) {
					log.debug("Disable no selected: m#"+i);
				}
				ma.setPort(0);
				ma.clearFormats();
				ma.addFormat("19");
				media.removeAllAttributes(); // info: Чистим чтобы не описывать sendrecv
				prof.setEnabled(false);
			}
		}
		// UsingCodec entries from m-lines rejected above can remain in the output lists; those
		// whose crypto or AVPF flags differ from the chosen profile are removed here.
		if ( audioProfileIndex != -1 ) {
			audioProfile = resultProfiles.get(audioProfileIndex);
			filterUsingCodecs(out_audioCodecs, audioProfile);
			filterUsingCodecs(out_dtmfCodecs, audioProfile);
		}
		if ( videoProfileIndex != -1 ) {
			videoProfile = resultProfiles.get(videoProfileIndex);
			filterUsingCodecs(videoResCodecs, videoProfile);
		}

		// Общие кодеки есть, если остались аудио- или видеокодеки
		if ( out_audioCodecs.size() + videoResCodecs.size() > 0 )
			haveCommonCodecs = true;

		// Здесь же удаляем из списков неактивные кодеки, чтобы не мешали в других методах
		removeInactiveCodecs(out_audioCodecs);
		// haveCommonCodecs was computed before this removal, so codecs of an inactive stream still
		// count, while DTMF codecs alone do not.
		removeInactiveCodecs(out_dtmfCodecs);
		removeInactiveCodecs(videoResCodecs);

		if ( log.isDebugEnabled() ) {
			log.debug("AnswerSdp:\n\n"+answersdp
					  +"\nProfiles: "+RtpProfile.toString(resultProfiles, audioProfile, videoProfile)
					  +(haveCommonCodecs ? " (Exists common codecs)" : " (No common codecs !)")
					  +"\nUsingAudioCodecs:"+out_audioCodecs
					  +"\nUsingDtmfCodecs:"+out_dtmfCodecs
					  +"\nUsingVideoCodecs:"+videoResCodecs
					  +"\n");
		}
		return haveCommonCodecs;
	}

	/**
	 * Four passes, first hit wins: the last used profile on a non-zero port, then the preferred
	 * profiles in order on a non-zero port, then the same two with port 0 allowed. Example: with
	 * no last profile and SAVP audio on port 4000 plus AVP audio on port 5000, pass two finds no
	 * SAVPF and returns the SAVP m-line.
	 */
	private static int selectProfile(SDP answerSdp, RtpProfile lastProfile, List<RtpProfile> preferredProfiles)
			throws SDPException
	{
		int index;

		if ( lastProfile != null ) {
			index = selectProfile(answerSdp, lastProfile, true);
			if ( index != -1 ) return index;
		}
		for ( RtpProfile p : preferredProfiles ) {
			index = selectProfile(answerSdp, p, true);
			if ( index != -1 ) return index;
		}
		if ( lastProfile != null ) {
			index = selectProfile(answerSdp, lastProfile, false);
			if ( index != -1 ) return index;
		}
		for ( RtpProfile p : preferredProfiles ) {
			index = selectProfile(answerSdp, p, false);
			if ( index != -1 ) return index;
		}
		return -1;
	}

	private static int selectProfile(SDP answerSdp, RtpProfile profile, boolean portRequired)
			throws SDPException
	{
		int i, n;
		String type, transport;
		type = profile.getMediaType();
		transport = profile.getMediaTransport();
		// Type and transport compare case-insensitively. An m-line whose first format is 19 counts
		// as rejected and is skipped even in the passes that allow port 0.
		for ( i = 0, n = answerSdp.getMediaDescriptionNumber(); i < n; i++ ) {
			MediaDescription answerMedia = (MediaDescription)answerSdp.getMediaDescription(i);
			MediaAnnouncement answerMA = answerMedia.getMediaAnnouncement();
			if ( portRequired && answerMA.getPort() == 0 ) continue;
			if ( !answerMA.getMediaType().equalsIgnoreCase(type) ) continue;
			if ( !answerMA.getTransport().equalsIgnoreCase(transport) ) continue;
			if ( answerMA.getFormatsNumber() > 0
					&& "19".equals(answerMA.getFormat(0)) )
			{ // отключенная m-секция, пропускаем
			}
			else {
				return i;
			}
		}
		return -1;
	}

	private static void filterUsingCodecs(List<UsingCodec> list, RtpProfile profile) {
		boolean ask_avpf = profile.isAvpf();
		boolean ask_secure = profile.isSecure();
		// Walks backwards so removing an entry does not shift entries still to be checked.
		for ( int i = list.size() - 1; i >= 0; i-- ) {
			UsingCodec uc = list.get(i);
			if ( uc.isCrypto() != ask_secure
					|| uc.isAvpf() != ask_avpf ) {
				list.remove(i);
			}
		}
	}

	/** Служебная */
	public static RtpProfile getEnabledProfile(boolean is_audio, List<RtpProfile> profiles) {
		// Returns the first known, enabled profile whose audio flag equals is_audio, so with false
		// any known non-audio profile qualifies; null if none does.
		for ( RtpProfile profile : profiles ) {
			if ( !profile.isKnown() ) continue;
			if ( profile.isAudio() != is_audio ) continue;
			if ( !profile.isEnabled() ) continue;
			return profile;
		}
		return null;
	}

	/** Первый crypto-атрибут offer без MKI с поддерживаемым кодеком suite */
	private static CryptoAttr searchFirstSupportedOfferCrypto(MediaDescription md,
															  SupportedCodec sc)
	{
		CryptoAttr ca;
		CryptoAttr.Suite suites[];
		// Crypto lines are tried in the offer's order, not in our suite order, and lines that fail
		// to parse or carry an MKI are skipped. A codec with null suites raises
		// IllegalArgumentException.
		suites = sc.getCryptoSuites();
		if ( suites == null ) {
			throw new IllegalArgumentException("codec must be Crypto in the case !");
		}
		for ( int i = 0, n = md.getAttributesNumber(); i < n; i++ ) {
			Attribute a = (Attribute)md.getAttribute(i);
			if ( !a.getName().equalsIgnoreCase("crypto") ) continue;
			try {
				ca = new CryptoAttr( a.getValue() );
				if ( ca.getKeyParam().mkiLength != 0 ) continue;
			}
			catch ( Throwable ex ) {
				continue;
			}
			for ( CryptoAttr.Suite suite : suites ) {
				if ( suite == ca.getSuite() ) return ca;
			}
		}
		return null;
	}

	private static void removeInactiveCodecs(List list) {
		if ( list == null ) return;
		// Removal goes through the iterator so the loop stays valid while entries are dropped.
		for ( Iterator iter = list.iterator(); iter.hasNext(); ) {
			UsingCodec codec = (UsingCodec)iter.next();
			if ( codec.isInactive() ) iter.remove();
		}
	}

	private static int getPTime(MediaDescription media) throws SDPException {
		int i;
		// Only the m-section is searched; no ptime gives 0, which callers treat as unspecified.
		String s = searchAttr(media, null, "ptime", null);
		if ( s == null ) return 0;
		try {
			i = Integer.parseInt(s);
		}
		catch ( NumberFormatException ex ) {
			throw new SDPException("wrong ptime value"+s);
		}
		return i;
	}

	/**
	 * Разбирает answer SDP на наш offer SDP.
	 * @return есть ли общие для offer и answer кодеки
	 */
	public static boolean useAnswerSdp(SDP offerSdp, SDP answerSdp,
									   List<RtpProfile> out_last_profiles,
									   List out_audioCodecs,
									   List out_dtmfCodecs,
									   List out_videoCodecs)
			throws SDPException
	{
		if ( log.isDebugEnabled() ) {
			log.debug("\n------- useAnswerSdp -------"
					  +"\nOfferSdp:\n\n"+offerSdp
					  +"\nAnswerSdp:\n\n"+answerSdp
					  +"\n");
		}

		// out_audioCodecs and out_dtmfCodecs must be non-null, while the other two outputs may be
		// null. Offer and answer m-lines are paired by position, so their counts must be equal.
		List<RtpProfile> usedProfiles =
				( out_last_profiles != null ? out_last_profiles : new ArrayList<RtpProfile>() );
		usedProfiles.clear();

		out_audioCodecs.clear();
		out_dtmfCodecs.clear();
		List<UsingCodec> out_videoResultCodecs =
				( out_videoCodecs != null ? out_videoCodecs : new ArrayList<UsingCodec>());
		out_videoResultCodecs.clear();

		ConnectionInfo remote_ci, local_ci;
		boolean canReceive, canSend;
		int local_rtp_port, remote_rtp_port, i, n, max_ptime, local_pt, remote_pt;
		String mime, localFmtp, remoteFmtp, main_sendrecv_mode, ip;
		String ask_remote_media, ans_local_media, ask_remote_transport, ans_local_transport;
		boolean ans_have_no_zero_port;

		int answer_media_count = answerSdp.getMediaDescriptionNumber();
		int ask_media_count = offerSdp.getMediaDescriptionNumber();
		// A different m-line count cannot be paired and raises SDPException.
		if ( answer_media_count != ask_media_count ) {
			ip = "Offer and answer SDP have different number of 'm=' ("
					+ask_media_count+" vs "+answer_media_count+")";
			throw new SDPException(ip);
		}
		log.debug("--- offer vs answer sdp ---");
		// Проверка m-секций
		for ( i = 0, n = ask_media_count; i < n; i++ ) {
			// These sizes mark where this m-line's codecs begin, so the debug line shows only the
			// codecs it added.
			int astart, start, vstart;
			astart = out_audioCodecs.size();
			start = out_dtmfCodecs.size();
			vstart = out_videoResultCodecs.size();
			MediaDescription ask_md = offerSdp.getMediaDescription(i);
			MediaDescription ans_md = answerSdp.getMediaDescription(i);
			MediaAnnouncement ask_media = ask_md.getMediaAnnouncement();
			MediaAnnouncement ans_media = ans_md.getMediaAnnouncement();

			ask_remote_media = ask_media.getMediaType();
			ask_remote_transport = ask_media.getTransport();
			boolean ask_have_no_zero_port = ( ask_media.getPort() != 0 );
			RtpProfile ask_profile =
					new RtpProfile(ask_remote_media, ask_remote_transport, ask_have_no_zero_port);

			ans_local_media = ans_media.getMediaType();
			ans_local_transport = ans_media.getTransport();
			ans_have_no_zero_port = ( ans_media.getPort() != 0 );
			RtpProfile ans_profile =
					new RtpProfile(ans_local_media, ans_local_transport, ans_have_no_zero_port);

			// The two RtpProfile objects built from media type, transport and zero or non-zero
			// port must be equal, otherwise SDPException.
			if ( !ask_profile.equals(ans_profile) ) {
				String tmp_s = "Offer and answer SDP have different m#"+i
						+" offer:"+ask_profile.toShortString()
						+" answer:"+ans_profile.toShortString();
				log.error(tmp_s);
				throw new SDPException(tmp_s);
			}

			// A rejected answer line adds no codecs and no profile entry, so out_last_profiles can
			// hold fewer entries than there are m-lines.
			if ( ans_media.getPort() == 0 ) {
				// Отклоненный поток (нулевой порт)
				log.warn("skip answer m with port=0");
				continue;
			}

			// The answer's direction comes from its m-line, or else from its session level.
			main_sendrecv_mode = searchSendRecvAttr(ans_md, answerSdp);

			//3.1.Проверяем все кодеки в answer sdp
			for ( int j = 0, m = ans_media.getFormatsNumber(); j < m; j++ ) {
				// Each answer format is mapped back to an offer format of the same m-line.
				String pt = ans_media.getFormat(j);
				// Пропускаем заглушку
				if ( pt.equals("19") ) continue;

				mime = searchAttr(ans_md, answerSdp, "rtpmap", pt);
				if ( mime == null ) {
					mime = getDefaultFullMimeNameByStrPt(pt);
				}
				if ( mime == null ) continue;
				remoteFmtp = searchAttr(ans_md, answerSdp, "fmtp", pt);

				String std_mime = getStandardMimeName(mime);
				if ( std_mime == null ) {
					ip = "skip unknown mime name:"+mime+" (for pt="+pt+")";
					log.warn(ip);
					continue;
				}
				int srate = getClockRate(mime);
				int channels = getChannels(mime);

				// Поиск соответствующего кодека в offer-sdp
				String real_pt = null;
				// An offer format matches when its normalised name, rate and channels agree. The
				// last match with an fmtp equal to the answer's wins, else the first match.
				// Example: offer 96 H264 fmtp A and 97 H264 fmtp B, with answer fmtp B, gives 97.
				// With no match real_pt stays null, and parsing it below raises SDPException.
				for ( int k = 0, m2 = ask_media.getFormatsNumber(); k < m2; k++ ) {
					String ask_pt = ask_media.getFormat(k);
					String ask_mime = searchAttr(ask_md, offerSdp, "rtpmap", ask_pt);
					String ask_fmtp = searchAttr(ask_md, offerSdp, "fmtp", ask_pt);
					if ( ask_mime == null )
						ask_mime = getDefaultFullMimeNameByStrPt(ask_pt);
					if ( ask_mime == null ) continue;
					String std_ask_mime = getStandardMimeName(ask_mime);
					int ask_srate = getClockRate(ask_mime);
					int ask_channels = getChannels(ask_mime);
					if ( std_ask_mime != null
							&& std_ask_mime.equalsIgnoreCase(std_mime)
							&& ask_srate == srate
							&& ask_channels == channels ) {
						if ( strEquals(ask_fmtp, remoteFmtp)
								|| real_pt == null )
						{
							real_pt = ask_pt;
						}
					}
				}

				//. Используем UsingCodec(from, to, freq, ...)
				String ask_sendrecv = searchSendRecvAttr(ask_md, offerSdp);
				localFmtp  = searchAttr(ask_md, offerSdp, "fmtp", real_pt);

				local_ci = getConnectionInfo(ask_md, offerSdp);
				if ( local_ci == null )
					throw new SDPException("no c=... in offer sdp");
				remote_ci = getConnectionInfo(ans_md, answerSdp);
				if ( remote_ci == null )
					throw new SDPException("no c=... in answer sdp");

				// RFC2543-hold или нулевой порт
				if ( "0.0.0.0".equals(local_ci.getAddress())
						|| "::".equals(local_ci.getAddress())
						|| ask_media.getPort() == 0 )
				{
					ask_sendrecv = "inactive";
				}
				if ( "0.0.0.0".equals(remote_ci.getAddress())
						|| "::".equals(remote_ci.getAddress())
						|| ans_media.getPort() == 0 )
				{
					main_sendrecv_mode = "inactive";
				}
				// Вычисляем sendrecv для направления от нашей стороны
				String offer_side_mode = getOfferSideSendRecvMode(ask_sendrecv, main_sendrecv_mode);
				canReceive = canReceive(offer_side_mode);
				canSend = canSend(offer_side_mode);

				// Answer payload numbers must be numeric; the offer one found above is parsed the
				// same way.
				try { remote_pt = Integer.parseInt(pt); }
				catch ( NumberFormatException ex ) {
					ip = "Not number pt in answer sdp:"+pt;
					throw new SDPException(ip);
				}
				try { local_pt = Integer.parseInt(real_pt); }
				catch ( NumberFormatException ex ) {
					ip = "Not number pt in offer sdp:"+real_pt;
					throw new SDPException(ip);
				}
				CryptoAttr offercrypto = null;
				CryptoAttr answercrypto = null;
				// The first crypto line of the answer is matched by tag to an offer crypto line. A
				// parse error is logged, and without a matching pair the codec is skipped.
				if ( ask_profile.isSecure() ) {
					try {
						Attribute a;
						for ( int i2 = 0, n2 = ans_md.getAttributesNumber();
								i2 < n2; i2++ ) {
							a = (Attribute)ans_md.getAttribute(i2);
							if ( "crypto".equalsIgnoreCase( a.getName() ) ) {
								answercrypto = new CryptoAttr(a.getValue());
								break;
							}
						}
						if ( answercrypto != null ) {
							for ( int i2 = 0, n2 = ask_md.getAttributesNumber();
									i2 < n2; i2++ ) {
								a = (Attribute)ask_md.getAttribute(i2);
								if ( !"crypto".equalsIgnoreCase( a.getName() ) ) continue;
								CryptoAttr ca = new CryptoAttr( a.getValue() );
								if ( ca.getTag() == answercrypto.getTag() ) {
									offercrypto = ca;
									break;
								}
							}
						}
					}
					catch ( Throwable ex ) {
						log.error("finding answer crypto attribute", ex);
					}
					if ( offercrypto == null || answercrypto == null ) {
						log.warn("m#"+i+" no usable crypto for pt="+pt+", codec skipped");
						continue;
					}
				}

				// ptime here comes from the answer m-line.
				max_ptime = getPTime(ans_md);
				local_rtp_port = ask_media.getPort();
				remote_rtp_port = ans_media.getPort();
				// Local means the offer side: our payload number, address and port come from the
				// offer and the remote ones from the answer. The normalised name is stored.
				UsingCodec codec = new UsingCodec(std_mime, srate, channels,
												  local_pt, remote_pt,
												  local_ci.getAddress(),
												  local_rtp_port,
												  remote_ci.getAddress(),
												  remote_rtp_port,
												  0 /* rtpcount */,
												  max_ptime /* audio_ptime */,
												  canReceive,canSend,
												  localFmtp, remoteFmtp);
				// As in buildAnswerSdp, setCrypto gets our own line first, which here is the
				// offer's line.
				if ( offercrypto != null && answercrypto != null )
					codec.setCrypto(offercrypto, answercrypto);
				codec.setAvpf(ask_profile.isAvpf());
				codec.setLocalAttributes( searchCodecAttr(ask_md, real_pt) );
				codec.setRemoteAttributes( searchCodecAttr(ans_md, pt) );
				// Audio codecs named telephone-event or FRF-DIALED-DIGIT go to the DTMF list;
				// profiles that are neither audio nor video add no entry.
				if ( ask_profile.isAudio() ) {
					if ( std_mime.equalsIgnoreCase("TELEPHONE-EVENT")
							|| std_mime.equalsIgnoreCase("FRF-DIALED-DIGIT") )
						out_dtmfCodecs.add(codec);
					else
						out_audioCodecs.add(codec);
				}
				else if ( ask_profile.isVideo() ) {
					out_videoResultCodecs.add(codec);
				}
			} // for j...
			// An enabled copy of the offer's profile is recorded for each m-line the answer did
			// not reject, even when none of its codecs matched.
			RtpProfile s_res_profile = new RtpProfile(ask_profile);
			s_res_profile.setEnabled(true);
			usedProfiles.add(new RtpProfile(s_res_profile));

			ip = " => " + showAddedCodecs(astart, out_audioCodecs,
					start, out_dtmfCodecs,
					vstart, out_videoResultCodecs);
			log.debug("m#"+i+" "+ask_media.toString()+" vs "+ans_media.toString()
					  + ip);
		} // for i...

		// Общие кодеки есть, если есть аудио- или видеокодеки
		boolean haveCommonCodecs;
		// Only audio and video codecs count, and inactive ones still count because they are
		// removed afterwards.
		if ( out_audioCodecs.size() == 0
				&& out_videoResultCodecs.size() == 0 )
			haveCommonCodecs = false;
		else
			haveCommonCodecs = true;

		// Здесь же удаляем из списков неактивные кодеки, чтобы не мешали в других методах
		removeInactiveCodecs(out_audioCodecs);
		removeInactiveCodecs(out_dtmfCodecs);
		removeInactiveCodecs(out_videoResultCodecs);

		if ( log.isDebugEnabled() ) {
			log.debug("\nProfiles: "
					  +RtpProfile.toString(usedProfiles,
							  getEnabledProfile(true, usedProfiles),
							  getEnabledProfile(false, usedProfiles))
					  +(haveCommonCodecs ? " (Exists common codecs)" : " (No common codecs !)")
					  +"\nUsingAudioCodecs:"+out_audioCodecs
					  +"\nUsingDtmfCodecs:"+out_dtmfCodecs
					  +"\nUsingVideoCodecs:"+out_videoResultCodecs
					  +"\n");
		}
		return haveCommonCodecs;
	}

	/**
	 * Lists the codecs this m-line added: "0 101 " when send and receive numbers agree, "96:97 "
	 * for send 96 and receive 97, and "nothing" when none were added.
	 */
	private static String showAddedCodecs(int audioStart, List<UsingCodec> out_audioCodecs,
										  int dtmfStart, List<UsingCodec> out_dtmfCodecs,
										  int videoStart, List<UsingCodec> out_videoCodecs) {
		String ip;
		ip = showAddedCodecs(audioStart, out_audioCodecs)
				+ showAddedCodecs(dtmfStart, out_dtmfCodecs)
				+ showAddedCodecs(videoStart, out_videoCodecs);
		if ( ip.length() == 0 ) return "nothing";
		return ip;
	}
	private static String showAddedCodecs(int startIndex, List<UsingCodec> out_audioCodecs) {
		StringBuilder sb = new StringBuilder();
		for ( int n = out_audioCodecs.size(); startIndex < n; startIndex++ ) {
			UsingCodec codec = out_audioCodecs.get(startIndex);
			int send = codec.getSendPt();
			int rec = codec.getReceivePt();
			if ( send == rec ) {
				sb.append(send).append(' ');
			}
			else {
				sb.append(send).append(':').append(rec).append(' ');
			}
		}
		return sb.toString();
	}

	/**
	 * Fills only entries whose send ptime is still 0; list elements must be UsingCodec.
	 */
	public static void setUsingCodecSendPTime(List list, int sendPTime) {
		for ( UsingCodec uc : (List<UsingCodec>) list ) {
			if ( uc.getSendPTime() != 0 ) continue;
			uc.setSendPTime(sendPTime);
		}
	}

	private static int supportedCodecIndex(List<SupportedCodec> list,
										   boolean is_avpf,
										   boolean is_crypto,
										   String full_mime,
										   int srate,
										   String fmtp)
	{
		// Two passes with the same AVPF and crypto flags, a case-insensitive name and an equal
		// rate: the first also needs an equal fmtp, the second ignores it. Channels are not
		// compared, and -1 means no match.
		int i, m;
		SupportedCodec sc;

		m = list.size();
		for ( i = 0; i < m; i++ ) {
			sc = list.get(i);
			if ( sc.isAvpf() != is_avpf ) continue;
			if ( sc.isCrypto() != is_crypto ) continue;
			if ( sc.getMime().equalsIgnoreCase(full_mime)
					&& sc.getClockRate() == srate
					&& strEquals( sc.getFmtp(), fmtp ) )
				return i;
		}
		m = list.size();
		for ( i = 0; i < m; i++ ) {
			sc = list.get(i);
			if ( sc.isAvpf() != is_avpf ) continue;
			if ( sc.isCrypto() != is_crypto ) continue;
			if ( sc.getMime().equalsIgnoreCase(full_mime)
					&& sc.getClockRate() == srate )
				return i;
		}
		return -1;
	}

	public static void setUsingCodecSendPTimeBySupportedCodec(List<UsingCodec> usingCodecs,
															  List<SupportedCodec> supportedCodecs,
															  boolean rewritable_ptime)
	{
		// Null lists do nothing. A positive send ptime is kept unless rewritable_ptime; otherwise
		// the ptime of the supported codec found by supportedCodecIndex is copied, and unmatched
		// entries keep their value.
		if ( usingCodecs == null
				|| supportedCodecs == null )
			return;
		for ( UsingCodec uc : usingCodecs ) {
			if ( uc.getSendPTime() > 0
					&& !rewritable_ptime )
				continue;
			int index = supportedCodecIndex(supportedCodecs,
					uc.isAvpf(),
					uc.isCrypto(),
					uc.getMime(),
					uc.getClockRate(),
					uc.getLocalFmtp());
			if ( index == -1 )
				continue;
			SupportedCodec sc = supportedCodecs.get(index);
			uc.setSendPTime(sc.getPTime());
		}
	}

	public static void setLocalAddress(List<UsingCodec> out_audioCodecs, String host, int port) {
		// Every entry gets the same local host and port.
		if ( out_audioCodecs == null ) return;
		UsingCodec uc;
		for ( int i = 0, n = out_audioCodecs.size(); i < n; i++ ) {
			uc = out_audioCodecs.get(i);
			uc.setLocalHost(host);
			uc.setLocalPort(port);
		}
	}

	static boolean strEquals(String a, String b) {
		// Two nulls are equal, null against a string is unequal in either order, and otherwise the
		// comparison ignores case.
		if ( a == null && b == null ) return true;
		if ( a == null ) return false;
		return a.equalsIgnoreCase(b);
	}

	/**
	 * Меняет порядок поддержанных кодеков, так чтобы обеспечить порядок, согласно
	 * индикации удаленной стороной.
	 * @param supported
	 * @param remoteUsing
	 */
	public static void reorderSupportedCodec(List<SupportedCodec> supported,
											 List<UsingCodec> remoteUsing)
	{
		// The list is rebuilt in place: codecs matched to remote entries come first in remote
		// order and take the remote send PT as their preferred PT, then unmatched codecs follow in
		// their old order. A matched codec leaves the copy, so it appears once. Example: [PCMA,
		// PCMU, G729] with remote [PCMU, G729] gives [PCMU, G729, PCMA].
		if ( remoteUsing == null || supported == null ) return;
		// Клонируем список
		List<SupportedCodec> supported2 = new ArrayList<SupportedCodec>(supported);
		// и переинициализируем рабочий список:
		{
			supported.clear();
			SupportedCodec sc;
			for ( UsingCodec uc : remoteUsing ) {
				int index = supportedCodecIndex(supported2,
						uc.isAvpf(), uc.isCrypto(), uc.getMime(), uc.getClockRate(),
						uc.getLocalFmtp());

				if ( index == -1 ) continue;
				sc = supported2.get(index);
				supported2.remove(index);

				// PT удаленной стороны становится предпочтительным
				sc.setPreferredPt(uc.getSendPt());
				supported.add(sc);
			}
			// все остальные кодеки добавляем в конец списка
			supported.addAll(supported2);
		}
	}

	/**
	 * Ставит первым crypto-suite, выбранный удаленной стороной.
	 */
	public static void reorderSupportedCrypto(List<SupportedCodec> supported,
											  List<UsingCodec> remoteUsing)
	{
		CryptoAttr.Suite suite = null;
		// remoteUsing must be non-null. The suite comes from the remote crypto line of the first
		// crypto UsingCodec; if there is none, nothing changes. Otherwise every crypto codec gets
		// that suite moved first.
		for ( UsingCodec uc : remoteUsing ) {
			if ( uc.isCrypto() ) {
				suite = uc.getCryptoRemote().getSuite();
				break;
			}
		}
		if ( suite == null ) return;
		for ( SupportedCodec sc : supported ) {
			if ( !sc.isCrypto() ) continue;
			sc.updateCryptoSuites(reorderSuite(sc.getCryptoSuites(), suite));
		}
	}

	private static CryptoAttr.Suite[] reorderSuite(CryptoAttr.Suite[] suites,
												   CryptoAttr.Suite first)
	{
		if ( suites == null )
			throw new IllegalArgumentException("suites is null");
		// The result keeps the input length, with first at index 0 and the other suites in their
		// old order; [A, B, C] with first C gives [C, A, B].
		CryptoAttr.Suite[] list = new CryptoAttr.Suite[suites.length];
		list[0] = first;
		for ( int i = 0, j = 1; i < suites.length && j < list.length; i++ ) {
			if ( suites[i] == first ) continue;
			list[j++] = suites[i];
		}
		return list;
	}

	public static String getSendRecvMode(boolean local_can_send, boolean local_can_receive) {
		// The first flag alone gives "recvonly", the second alone gives "sendonly", both give null
		// (meaning sendrecv) and neither gives "inactive". Callers pass the receive condition
		// first and the send condition second.
		if ( local_can_send ) return ( local_can_receive ? null : "recvonly" );
		return ( local_can_receive ? "sendonly" : "inactive" );
	}

}
