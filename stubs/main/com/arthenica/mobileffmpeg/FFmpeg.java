// Stand-in for mobile-ffmpeg's FFmpeg (not served): runs Debian's ffmpeg.
package com.arthenica.mobileffmpeg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * STAND-IN for mobile-ffmpeg's FFmpeg (an Android-only native AAR, not served): execute runs the
 * machine's ffmpeg program (Debian's ffmpeg) with the given arguments and returns its exit code,
 * 0 on success, 255 when cancelled.
 */
public class FFmpeg {

	public static int execute(String[] arguments) {
		List<String> args = new ArrayList<String>();
		args.add("ffmpeg");
		args.add("-nostdin");
		args.addAll(Arrays.asList(arguments));
		try {
			Process p = new ProcessBuilder(args).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			return p.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return 255;
		} catch (Exception e) {
			return 1;
		}
	}
}
