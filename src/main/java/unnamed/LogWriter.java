package unnamed;

import android.util.Log;

import java.io.Writer;

public class LogWriter extends Writer {

	private final String tag;

	private StringBuilder builder = new StringBuilder(128);

	/**
	 * Create a new logger writing to the specified tag.
	 * @param tag the tag to log messages for the writer to.
	 */
	public LogWriter(String tag) {
		this.tag = tag;
	}

	/**
	 * Closing writes any partial line. The writer can still be used afterwards.
	 */
	@Override
	public void close() {
		flushLine();
	}

	public void flush() {
		flushLine();
	}

	/**
	 * Each '\n' ends one Log.d entry, and the newline itself is not logged. '\r' is kept in the
	 * text.
	 */
	public void write(char[] cbuf, int off, int len) {
		for (int x = 0; x < len; x++) {
			char c = cbuf[off + x];

			if (c == '\n') {
				flushLine();
			} else {
				builder.append(c);
			}
		}
	}

	/**
	 * Empty lines are dropped, so consecutive newlines produce no entries.
	 */
	private void flushLine() {
		if (builder.length() > 0) {
			Log.d(tag, builder.toString());
			builder.delete(0, builder.length());
		}
	}
}
