/*
 * Row for a video file that implements MediaFileRow through id, local path, source type and pinned
 * state, plus title, duration and artwork path. Nothing in the class assigns the fields after
 * construction. equals, hashCode and toString cover all seven fields.
 */
package unnamed;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Video implements MediaFileRow
{
	private long id;

	@Override
	public long getId()
	{
		return id;
	}

	private String localPath;

	@Override
	public String getLocalPath()
	{
		return localPath;
	}

	private String title;

	public final String getTitle()
	{
		return title;
	}

	private Long duration;

	public final Long getDuration()
	{
		return duration;
	}

	private String artworkPath;

	public final String getArtworkPath()
	{
		return artworkPath;
	}

	private int sourceType;

	@Override
	public int getSourceType()
	{
		return sourceType;
	}

	private Boolean pinned;

	@Override
	public Boolean isPinned()
	{
		return pinned;
	}

	public int getSortKey() {
		return MediaFileRow.DefaultImpls.getSortKey(this);
	}

	public Video() {
		// Mask 127 (0x7F) sets all seven bits, so every value is replaced: id 0, title "", source
		// type 0, and the other fields null.
		this(0, null, null, null, null, 0, null, 127, null);
	}

	// Kotlin default-arguments constructor: each set bit in mask selects the default value
	public Video(long id, String localPath, String title, Long duration, String artworkPath, int sourceType, Boolean pinned, int mask, DefaultConstructorMarker marker)
	{
		// Example: mask 0x21 replaces only id and sourceType with 0, and keeps the other five
		// arguments.
		this((mask & 1) != 0 ? 0L : id, (mask & 2) != 0 ? null : localPath, (mask & 4) != 0 ? "" : title,
				(mask & 8) != 0 ? null : duration, (mask & 0x10) != 0 ? null : artworkPath,
				(mask & 0x20) != 0 ? 0 : sourceType, (mask & 0x40) != 0 ? null : pinned);
	}

	public Video(long id, String localPath, String title, Long duration, String artworkPath, int sourceType, Boolean pinned)
	{
		// Only title is checked; the default path supplies "" so it passes.
		Intrinsics.checkNotNullParameter(title, "title");
		this.id = id;
		this.localPath = localPath;
		this.title = title;
		this.duration = duration;
		this.artworkPath = artworkPath;
		this.sourceType = sourceType;
		this.pinned = pinned;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof Video)) return false;
		Video other = (Video) o;
		// Equal only when all seven fields match, with null matching null.
		return getId() == other.getId()
				&& Intrinsics.areEqual((Object) getLocalPath(), (Object) other.getLocalPath())
				&& Intrinsics.areEqual((Object) title, (Object) other.title)
				&& Intrinsics.areEqual(duration, other.duration)
				&& Intrinsics.areEqual((Object) artworkPath, (Object) other.artworkPath)
				&& getSourceType() == other.getSourceType()
				&& Intrinsics.areEqual(isPinned(), other.isPinned());
	}

	@Override
	public int hashCode()
	{
		long id = getId();
		String localPath = getLocalPath();
		Boolean pinned = isPinned();
		// Mixes fields in the same order as equals, multiplying by 31 at each step, with null
		// counting as 0.
		int result = (int) (id ^ (id >>> 32));
		result = result * 31 + (localPath != null ? localPath.hashCode() : 0);
		result = result * 31 + (title != null ? title.hashCode() : 0);
		result = result * 31 + (duration != null ? duration.hashCode() : 0);
		result = result * 31 + (artworkPath != null ? artworkPath.hashCode() : 0);
		result = result * 31 + getSourceType();
		result = result * 31 + (pinned != null ? pinned.hashCode() : 0);
		return result;
	}

	@Override
	public String toString()
	{
		return "Video(id=" + getId() + ", localPath=" + getLocalPath() + ", title=" + title + ", duration=" + duration
				+ ", artworkPath=" + artworkPath + ", sourceType=" + getSourceType() + ", pinned=" + isPinned() + ")";
	}
}
