/*
 * Describes one media profile of an SDP media line, made of a media type and an RTP transport, and
 * derives flags for audio or video, secure (SAVP) and feedback (AVPF) transports. equals and
 * hashCode use only the case-insensitive pair of type and transport, ignoring enabled and the
 * derived flags. Static helpers print a list of profiles, optionally bracketing chosen ones, and
 * deep-copy a list so that the copies' enabled state can change without touching the source.
 */
package com.oblezo.sdp.util;

import java.util.ArrayList;
import java.util.List;

public class RtpProfile {
	String mediaType;
	String mediaTransport;
	
	boolean video;
	boolean audio;
	boolean known;
	boolean secure;
	boolean avpf;
	boolean enabled;

	public RtpProfile(String mediaType, String mediaTransport) {
		this(mediaType, mediaTransport, true);		
	}
	
	public RtpProfile(String mediaType, String mediaTransport, boolean enabled) {
		this.mediaType= mediaType;
		this.mediaTransport= mediaTransport;
		
		if ("audio".equalsIgnoreCase(mediaType)) audio= true;
		if ("video".equalsIgnoreCase(mediaType)) video= true;
						
		// known starts from the media type and is cleared below when the transport is not one of
		// the four recognised ones, so "audio" over "UDP/TLS" is not known.
		known= video || audio;
		
		// The transport is upper-cased before matching, so "rtp/savpf" is recognised; a null
		// transport throws NullPointerException here.
		switch (mediaTransport.toUpperCase()) {
			case "RTP/SAVPF":
				secure= true;
				avpf= true;
				break;
			case "RTP/SAVP":
				secure= true;
				avpf= false;
				break;
			case "RTP/AVPF":
				secure= false;
				avpf= true;
				break;
			case "RTP/AVP":
				secure= false;
				avpf= false;
				break;
			default:
				known= false;
		}
		
		this.enabled= enabled;
	}
	
	public RtpProfile(RtpProfile profile) {
		this.mediaType= profile.mediaType;
		this.mediaTransport= profile.mediaTransport;

		this.audio= profile.audio;
		this.video= profile.video;
		this.known= profile.known;

		this.secure= profile.secure;
		this.avpf= profile.avpf;
		this.enabled= profile.enabled;
	}
	
	public boolean isKnown() {
		return known;
	}
	
	public boolean isVideo() {
		return video;
	}
	
	public boolean isAudio() {
		return audio;
	}
	
	public boolean isSecure() {
		return secure;
	}
	
	public boolean isAvpf() {
		return avpf;
	}		
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public String getMediaType() {
		return mediaType;
	}
	
	public String getMediaTransport() {
		return mediaTransport;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled= enabled;
	}

	public String toString() {
		return mediaType+' '+mediaTransport+' '+(enabled?"(+)":"(-)");
	}
	
	public boolean equals(Object obj) {
		if (!(obj instanceof RtpProfile)) return false;
		
		RtpProfile profile= (RtpProfile) obj;
		
		return mediaType.equalsIgnoreCase(profile.mediaType) &&
				mediaTransport.equalsIgnoreCase(profile.mediaTransport);
	}
	
	/**
	 * foldHash lower-cases each character after upper-casing it, as equalsIgnoreCase compares, so
	 * "AUDIO RTP/AVP" and "audio rtp/avp" hash alike.
	 */
	public int hashCode() {
		return 31*foldHash(mediaType) + foldHash(mediaTransport);
	}
	
	private static int foldHash(String s) {
		if (s == null) return 0;
		int h= 0;
		for (int i=0, n= s.length(); i<n; ++i) {
			h= 31*h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
		}
		return h;
	}
	
	public String toShortString() {
		return mediaType+" "+mediaTransport;
	}
	
	static public String toString(List<RtpProfile> profiles) {
		StringBuilder sb= new StringBuilder();
		sb.append('[');
		for (int i=0, n= profiles.size(); i<n; ++i) {						
			RtpProfile profile= profiles.get(i);
			
			if (i != 0) sb.append(',');
			
			sb.append(profile.toString());
		}
		
		sb.append(']');
		
		return sb.toString();
	}
	
	static public String toString(List<RtpProfile> profiles, RtpProfile primary, RtpProfile secondary) {
		StringBuilder sb= new StringBuilder();
		sb.append('[');
		for (int i=0, n= profiles.size(); i<n; ++i) {						
			RtpProfile profile= profiles.get(i);
			
			if (i != 0) sb.append(',');

			// Markers are chosen by reference identity, not equals, so only the exact primary or
			// secondary instance is bracketed, e.g. "[<audio RTP/AVP (+)>,video RTP/AVP (-)]".
			if (profile == primary || profile == secondary) sb.append('<');						

			sb.append(profile.toString());
			
			if (profile == primary || profile == secondary) sb.append('>');									
		}
		
		sb.append(']');
		
		return sb.toString();
	}
	
	/**
	 * Copies each profile with the copy constructor, so setEnabled on a copy leaves the input
	 * list's profiles unchanged.
	 */
	static public List<RtpProfile> cloneProfiles(List<RtpProfile> defProfiles) {
		List<RtpProfile> nProfiles= new ArrayList<RtpProfile>();
		
		for (RtpProfile defProfile:defProfiles) {
			nProfiles.add(new RtpProfile(defProfile));
		}
		
		return nProfiles;
	}
}
