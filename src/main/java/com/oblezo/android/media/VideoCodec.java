package com.oblezo.android.media;

import java.util.Arrays;
import java.util.List;

/**
 * A video codec setting: the codec, its resolution among those it offers, whether it is used,
 * and whether its row is selected in the settings list.
 */
public class VideoCodec {

	public enum CODEC_MIME {
		VP8
	}

	/** Ordered as the settings list shows them; the list maps ordinals back through values(). */
	public enum CODEC_RESOLUTION {
		QCIF, CIF, VGA
	}

	private final CODEC_MIME codecMime;
	private final List<CODEC_RESOLUTION> availableResolutions;
	private CODEC_RESOLUTION codecResolution;
	private boolean enabled;
	private boolean selected;

	public VideoCodec(CODEC_MIME codecMime, CODEC_RESOLUTION codecResolution, boolean enabled, CODEC_RESOLUTION... availableResolutions) {
		this.codecMime = codecMime;
		this.codecResolution = codecResolution;
		this.enabled = enabled;
		this.availableResolutions = Arrays.asList(availableResolutions);
	}

	public CODEC_MIME getCodecMime() {
		return codecMime;
	}

	public CODEC_RESOLUTION getCodecResolution() {
		return codecResolution;
	}

	public void setCodecResolution(CODEC_RESOLUTION codecResolution) {
		this.codecResolution = codecResolution;
	}

	public List<CODEC_RESOLUTION> getAvailableResolutions() {
		return availableResolutions;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
