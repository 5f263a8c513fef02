/*
 * Record of a media source: an optional id, an int type and an info string, with value equality
 * over all three.
 */
package unnamed;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Source
{
	private Long id;

	private final int type;

	private final String info;

	public final Long getId()
	{
		return id;
	}

	public final int getType()
	{
		return type;
	}

	public final String getInfo()
	{
		return info;
	}

	// Kotlin default-arguments constructor: bit 1 of mask selects a null id
	public Source(Long id, int type, String info, int mask, DefaultConstructorMarker marker)
	{
		// Example: mask 1 with id 5 still yields a null id; type and info pass through unchanged.
		this((mask & 1) != 0 ? null : id, type, info);
	}

	public Source(Long id, int type, String info)
	{
		// No null checks: id and info may both be null.
		this.id = id;
		this.type = type;
		this.info = info;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof Source)) return false;
		Source other = (Source) o;
		return Intrinsics.areEqual(id, other.id) && type == other.type && Intrinsics.areEqual((Object) info, (Object) other.info);
	}

	@Override
	public int hashCode()
	{
		// A null id or info contributes 0.
		int result = id != null ? id.hashCode() : 0;
		result = result * 31 + type;
		result = result * 31 + (info != null ? info.hashCode() : 0);
		return result;
	}

	@Override
	public String toString()
	{
		return "Source(id=" + id + ", type=" + type + ", info=" + info + ")";
	}
}
