package com.oblezo.android.pico.contentsharing;

/**
 * A video file and the encoding settings of a conversion (input or output of CodecVideoUtils).
 */
public class Clip {

	public String path;
	public String format;
	public String videoCodec;
	public String videoFps;
	public String videoFilter;
	public String videoBitStreamFilter;
	public int videoBitrate;
	public int width;
	public int height;
	public String audioCodec;
	public String audioBitStreamFilter;
	public int audioChannels;
	public int audioBitrate;

	public Clip(String path) {
		this.path = path;
	}
}
