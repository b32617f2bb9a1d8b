/*
 * Parses raw SDP bytes and scans the media descriptions to decide whether video is offered and,
 * optionally, whether any offered video stream is usable. hasVideo checks only the media type.
 * hasActiveVideo also skips video streams that are disabled or inactive. When a codec list is
 * given, it also requires one payload format to match a supported codec. Each call parses the
 * bytes again, and calls share no state.
 */
package com.oblezo.sdp;

import com.oblezo.sdp.util.OfferAnswerUtil;
import com.oblezo.sdp.util.RtpProfile;
import com.oblezo.sdp.util.SupportedCodec;

import java.util.List;

/**
 * Utility class to work with SDP.
 *
 */
public class SDPUtil {

    /**
     * SDP direction attribute values; only INACTIVE is consulted in this class.
     */
    public enum HoldAttribute {
        INACTIVE("inactive"),
        SENDONLY("sendonly"),
        RECEIVEONLY("recvonly"),
        SENDRECEIVE("sendrecv");

        private final String stringValue;

        HoldAttribute(final String s) {
            stringValue = s;
        }

        public String getStringValue() {
            return stringValue;
        }
    }


    private SDPUtil() {

    }

    /**
     * Null or empty input returns false without parsing; malformed bytes surface as SDPException
     * from read.
     */
    public static boolean hasVideo(byte[] sdpBytes) throws SDPException {
        if (sdpBytes == null || sdpBytes.length == 0) {
            return false;
        }

        SDP sdp = new SDP();
        sdp.read(sdpBytes);

        boolean hasVideo = false;
        final int mediaDNum = sdp.getMediaDescriptionNumber();
        for (int i = 0; i < mediaDNum; i++) {
            MediaDescription md = sdp.getMediaDescription(i);
            if (md.getMediaAnnouncement().getMediaType().equalsIgnoreCase("video")) {
                hasVideo = true;
                break;
            }
        }

        return hasVideo;
    }

    public static boolean hasActiveVideo(byte[] sdpBytes) throws SDPException {
        return hasActiveVideo(sdpBytes, null);
    }

    public static boolean hasActiveVideo(byte[] sdpBytes, List<SupportedCodec> vc) throws SDPException {
        if (sdpBytes == null || sdpBytes.length == 0) {
            return false;
        }

        SDP sdp = new SDP();
        sdp.read(sdpBytes);

        final int numOfByday = sdp.getMediaDescriptionNumber();
        for (int i = 0; i < numOfByday; i++) {
            MediaDescription md = sdp.getMediaDescription(i);
            if (md.getMediaAnnouncement().getMediaType().equalsIgnoreCase("video")) {

                // Port 0 marks a disabled media stream, so it cannot count as active video.
                if (md.getMediaAnnouncement().getPort() == 0) {
                    continue;
                }

                boolean inactive = false;
                for (int j = 0, t = md.getAttributesNumber(); j < t; j++) {
                    Attribute attr = md.getAttribute(j);

                    if (attr.getName().equalsIgnoreCase(HoldAttribute.INACTIVE.getStringValue())) {
                        inactive = true;
                        break;
                    }
                }

                // Only "inactive" rules a stream out; sendonly or recvonly streams still count as
                // active.
                if (inactive) continue;

                // With no codec list, the first enabled, non-inactive video stream is enough.
                if (vc == null) {
                    return true;
                }

                // filter supported video codec
                MediaAnnouncement ma = md.getMediaAnnouncement();

                RtpProfile rtpProfile = new RtpProfile(ma.getMediaType(), ma.getTransport());

                // These transport flags are passed to codec matching, so the same codec name can
                // match under one profile and not another.
                boolean secure = rtpProfile.isSecure();
                boolean avpf = rtpProfile.isAvpf();


                for (int j = 0, t = ma.getFormatsNumber(); j < t; j++) {

                    String rtpMap = OfferAnswerUtil.searchAttr(md, sdp, "rtpmap", ma.getFormat(j));

                    SupportedCodec c = rtpMap == null ? null : OfferAnswerUtil.searchSupportedCodec(vc, rtpMap, null, secure, avpf);

                    // Runs when the format has no rtpmap or its rtpmap matched nothing, retrying
                    // with the default name for that payload type.
                    if (c == null && (rtpMap = OfferAnswerUtil.getDefaultFullMimeNameByStrPt(ma.getFormat(j))) != null) {
                        c = OfferAnswerUtil.searchSupportedCodec(vc, rtpMap, null, secure, avpf);
                    }

                    if (c != null) {

                        return true;
                    }
                }
            }
        }

        // Reached when there is no video, or every video stream is disabled, inactive or lacks a
        // supported codec.
        return false;
    }
}
