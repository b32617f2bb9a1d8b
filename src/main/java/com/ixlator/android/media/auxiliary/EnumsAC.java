package com.ixlator.android.media.auxiliary;

/**
 * Engine enums; getValue gives the code the native engine takes.
 */
public class EnumsAC {

	public enum HoldMode {
		off(0), on(1);
		private final int value;
		HoldMode(int value) { this.value = value; }
		public int getValue() { return value; }
	}

	public enum CodecControl {
		OFF(0), ON(1);
		private final int value;
		CodecControl(int value) { this.value = value; }
		public int getValue() { return value; }
	}

	public enum audioManagementMode {
		AUDIO_MANAGEMENT_BY_ACMVE(0), AUDIO_MANAGEMENT_BY_APPLICATION(1);
		private final int value;
		audioManagementMode(int value) { this.value = value; }
		public int getValue() { return value; }
	}

	public enum audioInterruptionState {
		AUDIO_INTERRUPTION_OFF(0), AUDIO_INTERRUPTION_ON(1);
		private final int value;
		audioInterruptionState(int value) { this.value = value; }
		public int getValue() { return value; }
	}

	/** The route codes of AudioIF.getAudioRouteOS. */
	public enum audioRouteState {
		AUDIO_ROUTE_RECEIVER(0), AUDIO_ROUTE_SPEAKER(1), AUDIO_ROUTE_BT(2), AUDIO_ROUTE_UNDEFINED(3);
		private final int value;
		audioRouteState(int value) { this.value = value; }
		public int getValue() { return value; }
	}

	/** RFC 2833 events only, or in-band tones as well. */
	public enum DtmfMode {
		OUT_OF_BAND(0), IN_BAND(1);
		private final int value;
		DtmfMode(int value) { this.value = value; }
		public int getValue() { return value; }
	}

	/** Raw mono 16-bit PCM at the named rate. */
	public enum FileType {
		PCM_32k_16bit((short) 0);
		private final short value;
		FileType(short value) { this.value = value; }
		public short getValue() { return value; }
	}

	/** How a played file meets the call audio. */
	public enum MixOption {
		MUTE_VOICE((short) 0);
		private final short value;
		MixOption(short value) { this.value = value; }
		public short getValue() { return value; }
	}
}
