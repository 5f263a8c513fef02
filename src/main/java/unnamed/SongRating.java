/*
 * Mutable-field record of one song's user rating and play count, keyed by a non-null signature,
 * with value equality over the three fields.
 */
package unnamed;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SongRating
{
	private String signature;

	private int userRating;

	private long playCount;

	public final String getSignature()
	{
		return signature;
	}

	public final int getUserRating()
	{
		return userRating;
	}

	public final long getPlayCount()
	{
		return playCount;
	}

	public SongRating() {
		// Mask 7 sets bits 1, 2 and 4, so all three values are replaced: the signature becomes ""
		// and both numbers 0. The null passed in is never used, so the non-null check passes.
		this(null, 0, 0, 7, null);
	}

	public SongRating(String signature, int userRating, long playCount)
	{
		// A null signature throws here.
		Intrinsics.checkNotNullParameter(signature, "signature");
		this.signature = signature;
		this.userRating = userRating;
		this.playCount = playCount;
	}

	// Kotlin default-arguments constructor: each set bit in mask selects the default value
	public SongRating(String signature, int userRating, long playCount, int mask, DefaultConstructorMarker marker)
	{
		// Example: mask 2 keeps the given signature and play count and sets the rating to 0.
		this((mask & 1) != 0 ? "" : signature, (mask & 2) != 0 ? 0 : userRating, (mask & 4) != 0 ? 0L : playCount);
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof SongRating)) return false;
		SongRating other = (SongRating) o;
		return Intrinsics.areEqual((Object) signature, (Object) other.signature) && userRating == other.userRating
				&& playCount == other.playCount;
	}

	@Override
	public int hashCode()
	{
		int result = signature != null ? signature.hashCode() : 0;
		result = result * 31 + userRating;
		result = result * 31 + (int) (playCount ^ (playCount >>> 32));
		return result;
	}

	@Override
	public String toString()
	{
		return "SongRating(signature=" + signature + ", userRating=" + userRating + ", playCount=" + playCount + ")";
	}
}
