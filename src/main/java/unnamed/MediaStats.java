/*
 * Pairs a media count with a total duration and turns them into display text: a localized plural
 * phrase for the count, followed by the duration in parentheses.
 */
package unnamed;

import android.content.Context;

import java.util.Arrays;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

public final class MediaStats
{
	private int mediaCount;

	private long duration;

	public MediaStats(int mediaCount, long duration)
	{
		this.mediaCount = mediaCount;
		this.duration = duration;
	}

	public final String describe(Context context)
	{
		Intrinsics.checkNotNullParameter(context, "context");
		StringCompanionObject companion = StringCompanionObject.INSTANCE;
		// The plural form is chosen by mediaCount, and the count is then passed as the only
		// argument to the chosen format string.
		String quantityString = context.getResources().getQuantityString(2131689485, mediaCount);
		Intrinsics.checkNotNullExpressionValue(quantityString, "context.resources.getQua…urals.Nsongs, mediaCount)");
		Object[] args = {mediaCount};
		String format = String.format(quantityString, Arrays.copyOf(args, args.length));
		Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(format, *args)");
		// Shape of the result: the count phrase, a space, then the formatted duration in
		// parentheses.
		return format + " (" + VersionUtils.formatDurationText(duration, false) + ")";
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof MediaStats)) return false;
		MediaStats other = (MediaStats) o;
		return mediaCount == other.mediaCount && duration == other.duration;
	}

	@Override
	public int hashCode()
	{
		// Same fold of duration as Long.hashCode, combined with the count by multiplying by 31.
		return mediaCount * 31 + (int) (duration ^ (duration >>> 32));
	}

	@Override
	public String toString()
	{
		return "MediaStats(mediaCount=" + mediaCount + ", duration=" + duration + ")";
	}
}
