/*
 * Immutable row for a song file. It implements MediaFileRow through id, local path, source type
 * and pinned state, and adds file, title, artist and artwork details. equals, hashCode and
 * toString cover all eleven fields. getSongId falls back to the row id when no separate song id is
 * stored.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class Song implements MediaFileRow
{
	private final long id;

	private final String localPath;

	@Override
	public long getId()
	{
		return id;
	}

	@Override
	public String getLocalPath()
	{
		return localPath;
	}

	private final String fileName;

	public final String getFileName()
	{
		return fileName;
	}

	private final Long size;

	public final Long getSize()
	{
		return size;
	}

	private final String title;

	public final String getTitle()
	{
		return title;
	}

	private final String artistName;

	public final String getArtistName()
	{
		return artistName;
	}

	private final String artworkPath;

	public final String getArtworkPath()
	{
		return artworkPath;
	}

	/**
	 * Has no getter, but still takes part in equals, hashCode and toString.
	 */
	private final Long artworkDateModified;

	private final int sourceType;

	@Override
	public int getSourceType()
	{
		return sourceType;
	}

	private final Boolean pinned;

	@Override
	public Boolean isPinned()
	{
		return pinned;
	}

	/**
	 * May be null; see getSongId.
	 */
	private final Long songId;

	public final long getSongId()
	{
		// Example: songId null and id 42 gives 42; songId 7 gives 7 whatever the id.
		Long songId = this.songId;
		return songId != null ? songId : getId();
	}

	public int getSortKey() {
		// Uses the interface's shared implementation, with this row as the argument.
		return MediaFileRow.DefaultImpls.getSortKey(this);
	}

	public Song(long id, String localPath, String fileName, Long size, String title, String artistName, String artworkPath, Long artworkDateModified, int sourceType, Boolean pinned, Long songId)
	{
		// Only title is required; every other reference argument may be null.
		Intrinsics.checkNotNullParameter(title, "title");
		this.id = id;
		this.localPath = localPath;
		this.fileName = fileName;
		this.size = size;
		this.title = title;
		this.artistName = artistName;
		this.artworkPath = artworkPath;
		this.artworkDateModified = artworkDateModified;
		this.sourceType = sourceType;
		this.pinned = pinned;
		this.songId = songId;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof Song)) return false;
		Song other = (Song) o;
		// Two songs are equal only when all eleven fields match, including artworkDateModified,
		// which has no getter.
		return getId() == other.getId()
				&& Intrinsics.areEqual((Object) getLocalPath(), (Object) other.getLocalPath())
				&& Intrinsics.areEqual((Object) fileName, (Object) other.fileName)
				&& Intrinsics.areEqual(size, other.size)
				&& Intrinsics.areEqual((Object) title, (Object) other.title)
				&& Intrinsics.areEqual((Object) artistName, (Object) other.artistName)
				&& Intrinsics.areEqual((Object) artworkPath, (Object) other.artworkPath)
				&& Intrinsics.areEqual(artworkDateModified, other.artworkDateModified)
				&& getSourceType() == other.getSourceType()
				&& Intrinsics.areEqual(isPinned(), other.isPinned())
				&& Intrinsics.areEqual(songId, other.songId);
	}

	@Override
	public int hashCode()
	{
		// Fields are mixed in the same order as equals compares them, each step multiplying by 31,
		// with null counting as 0.
		long id = getId();
		String localPath = getLocalPath();
		Boolean pinned = isPinned();
		int result = (int) (id ^ (id >>> 32));
		result = result * 31 + (localPath != null ? localPath.hashCode() : 0);
		result = result * 31 + (fileName != null ? fileName.hashCode() : 0);
		result = result * 31 + (size != null ? size.hashCode() : 0);
		result = result * 31 + (title != null ? title.hashCode() : 0);
		result = result * 31 + (artistName != null ? artistName.hashCode() : 0);
		result = result * 31 + (artworkPath != null ? artworkPath.hashCode() : 0);
		result = result * 31 + (artworkDateModified != null ? artworkDateModified.hashCode() : 0);
		result = result * 31 + getSourceType();
		result = result * 31 + (pinned != null ? pinned.hashCode() : 0);
		result = result * 31 + (songId != null ? songId.hashCode() : 0);
		return result;
	}

	@Override
	public String toString()
	{
		return "Song(id=" + getId() + ", localPath=" + getLocalPath() + ", fileName=" + fileName + ", size=" + size
				+ ", title=" + title + ", artistName=" + artistName + ", artworkPath=" + artworkPath
				+ ", artworkDateModified=" + artworkDateModified + ", sourceType=" + getSourceType()
				+ ", pinned=" + isPinned() + ", songId=" + songId + ")";
	}
}
