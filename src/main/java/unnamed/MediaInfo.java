/*
 * Immutable record of one media item: id, type, signature, local path, album id and an optional
 * bit mask of flags. equals and hashCode cover all six fields, and hasFlag tests bits of the mask.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class MediaInfo
{
	/**
	 * 媒体id
	 */
	private final long id;

	/**
	 * 媒体类型
	 */
	private final int type;

	/**
	 * 特征码
	 */
	private final String signature;

	/**
	 * 媒体本地路径
	 */
	private final String localPath;

	/**
	 * 所属专辑id
	 */
	private final long albumId;

	/**
	 * 状态标志位
	 */
	private final Long flags;

	public MediaInfo(long id, int type, String signature, String localPath, long albumId, Long flags)
	{
		// signature must not be null, or this throws; localPath and flags may be null.
		Intrinsics.checkNotNullParameter(signature, "signature");
		this.id = id;
		this.type = type;
		this.signature = signature;
		this.localPath = localPath;
		this.albumId = albumId;
		this.flags = flags;
	}

	public final long getId()
	{
		return id;
	}

	public final int getType()
	{
		return type;
	}

	public final String getSignature()
	{
		return signature;
	}

	public final String getLocalPath()
	{
		return localPath;
	}

	public final long getAlbumId()
	{
		return albumId;
	}

	/**
	 * True only when every bit of flag is set. Example: flags 0b0110 gives true for 0b0010 and
	 * false for 0b0011, since 0b0110 & 0b0011 = 0b0010. Null flags give false; flag 0 gives true
	 * when flags is non-null.
	 */
	public boolean hasFlag(long flag)
	{
		Long flags = this.flags;
		if (flags == null) return false;
		return (flags & flag) == flag;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof MediaInfo)) return false;
		MediaInfo other = (MediaInfo) o;
		return id == other.id && type == other.type
				&& Intrinsics.areEqual((Object) signature, (Object) other.signature)
				&& Intrinsics.areEqual((Object) localPath, (Object) other.localPath)
				&& albumId == other.albumId && Intrinsics.areEqual(flags, other.flags);
	}

	@Override
	public int hashCode()
	{
		// The long is folded into an int by XOR of its high and low halves, the same way as
		// Long.hashCode.
		int result = (int) (id ^ (id >>> 32));
		result = result * 31 + type;
		result = result * 31 + (signature != null ? signature.hashCode() : 0);
		result = result * 31 + (localPath != null ? localPath.hashCode() : 0);
		result = result * 31 + (int) (albumId ^ (albumId >>> 32));
		result = result * 31 + (flags != null ? flags.hashCode() : 0);
		return result;
	}

	@Override
	public String toString()
	{
		return "MediaInfo(id=" + id + ", type=" + type + ", signature=" + signature + ", localPath=" + localPath
				+ ", albumId=" + albumId + ", flags=" + flags + ")";
	}
}
