/*
 * Callback that receives a byte count together with its buffer.
 */
package unnamed;

public interface WriteListener {
	public void onWrite(final int written, final byte[] buffer);
}
