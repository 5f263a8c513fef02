/*
 * Holds the decoder parameters that AlacMediaCodec gets back from nativeConfigure, checks, and
 * uses to size its buffers and build its output format; toString lists every field for logging.
 */
package com.google.android.exoplayer;

public class AlacMediaCodec$Config {
		int frameLength;
		int compatibleVersion;
		int bitDepth;
		int pb;
		int mb;
		int kb;
		int numChannels;
		int maxRun;
		int maxFrameBytes;
		int avgBitRate;
		int sampleRate;

		@Override
		public String toString() {
			String s = "";
			s += "frameLength=" + frameLength + ", ";
			s += "compatibleVersion=" + compatibleVersion + ", ";
			s += "bitDepth=" + bitDepth + ", ";
			s += "pb=" + pb + ", ";
			s += "mb=" + mb + ", ";
			s += "kb=" + kb + ", ";
			s += "numChannels=" + numChannels + ", ";
			s += "maxRun=" + maxRun + ", ";
			s += "maxFrameBytes=" + maxFrameBytes + ", ";
			s += "avgBitRate=" + avgBitRate + ", ";
			// The last pair has no trailing separator, so the closing brace follows the value
			// directly.
			s += "sampleRate=" + sampleRate;
			return "Config { " + s + " }";
		}
	}
