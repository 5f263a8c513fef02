/*
 * Immutable pair of a title and an artist name, both required non-null, with value equality over
 * the two.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class MediaTitle
{
	private final String title;

	private final String artistName;

	public final String getTitle()
	{
		return title;
	}

	public final String getArtistName()
	{
		return artistName;
	}

	public MediaTitle(String title, String artistName)
	{
		// Each check throws if its argument is null.
		Intrinsics.checkNotNullParameter(title, "title");
		Intrinsics.checkNotNullParameter(artistName, "artistName");
		this.title = title;
		this.artistName = artistName;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof MediaTitle)) return false;
		MediaTitle other = (MediaTitle) o;
		return Intrinsics.areEqual((Object) title, (Object) other.title)
				&& Intrinsics.areEqual((Object) artistName, (Object) other.artistName);
	}

	@Override
	public int hashCode()
	{
		// Both fields are non-null after construction, so the null branches never produce 0 here.
		int result = title != null ? title.hashCode() : 0;
		result = result * 31 + (artistName != null ? artistName.hashCode() : 0);
		return result;
	}

	@Override
	public String toString()
	{
		return "MediaTitle(title=" + title + ", artistName=" + artistName + ")";
	}
}
