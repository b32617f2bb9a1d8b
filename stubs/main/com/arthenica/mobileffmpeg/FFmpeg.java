// Stand-in for mobile-ffmpeg's FFmpeg (not served): runs Debian's ffmpeg.
package com.arthenica.mobileffmpeg;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for mobile-ffmpeg's FFmpeg (an Android-only native AAR, not served): execute runs the
 * machine's ffmpeg program (Debian's ffmpeg) with the same arguments and returns its exit code,
 * 0 on success, 255 when cancelled.
 */
public class FFmpeg {

	public static int execute(String command) {
		List<String> args = new ArrayList<String>();
		args.add("ffmpeg");
		args.add("-nostdin");
		StringBuilder arg = null;
		char quote = 0;
		for (char c : command.toCharArray()) {
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				} else {
					arg.append(c);
				}
			} else if (c == '"' || c == '\'') {
				quote = c;
				if (arg == null) {
					arg = new StringBuilder();
				}
			} else if (c == ' ') {
				if (arg != null) {
					args.add(arg.toString());
					arg = null;
				}
			} else {
				if (arg == null) {
					arg = new StringBuilder();
				}
				arg.append(c);
			}
		}
		if (arg != null) {
			args.add(arg.toString());
		}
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
