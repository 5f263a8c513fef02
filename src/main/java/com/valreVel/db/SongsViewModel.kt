/*
 * Runs song lists over the Media table, filtered and ordered by the QueryArgs held in the base
 * class. Every query goes through buildQuery, which starts from a base string ending in a WHERE
 * clause and appends AND conditions. It collects the bound values in the same order as their ?
 * placeholders. pagedSongs rebuilds a paged source on each new QueryArgs, while loadItems, loadIds
 * and loadSectionIndex run one-off queries with the current value and throw if configure has not
 * yet set one.
 */
package com.valreVel.db

import android.app.Application
import androidx.lifecycle.LiveData
import com.valreVel.providers.NGMediaStore
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import unnamed.QueryArgs
import androidx.sqlite.db.SimpleSQLiteQuery
import unnamed.Song
import androidx.lifecycle.Transformations

class SongsViewModel(app: Application) : BaseViewModel<Song>(app)
{
	private val dao = MediaDatabase.getInstance(app).songDao()

	override fun loadItems(): List<Song>
	{
		val queryArgs = this.queryArgsData.value!!
		return dao.getMediaByQuery(buildSongsQuery(queryArgs))
	}

	override fun loadIds(): List<Long>
	{
		val queryArgs = this.queryArgsData.value!!
		return dao.getIdsByQuery(buildIdsQuery(queryArgs))
	}

	/**
	 * Takes the first character of the first sort column under the same filters and order, so the
	 * letter at index i belongs to row i of the list.
	 */
	override fun loadSectionIndex(): HashMap<Int, String>? {
		return buildSectionIndex { firstWord ->
			val query = "SELECT substr($firstWord,1,1) $fromClause"
			this.dao.getStrings(buildQuery(query, queryArgsData.value!!))
		}
	}

	/**
	 * switchMap drops the previous paged source and builds a new one each time queryArgsData
	 * emits, including on refresh. Placeholders let the list size itself to the full result before
	 * pages of 50 load.
	 */
	val pagedSongs: LiveData<PagedList<Song>> = Transformations.switchMap(queryArgsData) {
		val dataSourceFactory = dao.getMediaPagedByQuery((buildSongsQuery(it)))
		val config = PagedList.Config.Builder()
			.setPageSize(50)
			.setEnablePlaceholders(true)
			.build()

		LivePagedListBuilder(dataSourceFactory, config).build()
	}

	companion object
	{
		// Track artwork is preferred, and IFNULL falls back to the album's artwork.
		private var selectQuery =
			"SELECT Media._id, " +
					"Media.LocalPath, " +
					"Media.Size, " +
					"Media.Title, " +
					"Media.Pinned, " +
					"Artists.Name AS ArtistName, " +
					"IFNULL(TrackArtwork.LocalPath, AlbumArtwork.LocalPath) AS ArtworkPath, " +
					"IFNULL(TrackArtwork.DateModified, AlbumArtwork.DateModified) AS ArtworkDateModified, " +
					"Sources.Type AS SourceType " +
					"FROM Media " +
					"LEFT OUTER JOIN Sources ON Media.SourceId=Sources._id " +
					"LEFT OUTER JOIN Artists ON Media.ArtistId=Artists._id " +
					"LEFT OUTER JOIN Albums ON Media.AlbumId=Albums._id " +
					"LEFT OUTER JOIN Artwork AS TrackArtwork ON Media.ArtworkId=TrackArtwork._id " +
					"LEFT OUTER JOIN Artwork AS AlbumArtwork ON Albums.ArtworkId=AlbumArtwork._id " +
					"WHERE Media.Type=2"

		// Joins only Artists, which the search clause needs for Artists.Name.
		private var fromClause = "FROM Media " +
									"LEFT OUTER JOIN Artists ON Media.ArtistId=Artists._id " +
									"WHERE Type=2"

		fun buildSongsQuery(qa: QueryArgs, shorten: Boolean = false): SimpleSQLiteQuery
		{
			return buildQuery(selectQuery, qa, shorten)
		}

		fun buildIdsQuery(qa: QueryArgs, shorten: Boolean = false): SimpleSQLiteQuery
		{
			return buildQuery("SELECT Media._id AS _id $fromClause", qa, shorten)
		}

		// one column (such as a first letter) of every song, under the same filters and order
		fun buildColumnQuery(column: String, qa: QueryArgs): SimpleSQLiteQuery
		{
			return buildQuery("SELECT $column $fromClause", qa)
		}

		private fun buildQuery(s: String, qa: QueryArgs, shorten: Boolean = false): SimpleSQLiteQuery
		{
			val argsArray = ArrayList<Any>()
			val query = StringBuilder(s)

			// Only selectQuery contains Media.Size, so the FileName column is added to full song
			// rows and not to id or letter queries.
			if (qa.orderBy?.contains("Media.FileName") == true)
			{
				val pos = query.indexOf("Media.Size")
				if (pos != -1)
					query.insert(pos, "Media.FileName, ")
			}

			// only show local songs
			if (qa.offlineOnly == true)
				query.append(" AND Media.LocalPath IS NOT NULL")

			if (qa.composerId != null)
			{
				query.append(" AND Media.ComposerId=?")
				argsArray.add(qa.composerId!!)
			}

			if (qa.artistId != null)
			{
				query.append(" AND Media.ArtistId=?")
				argsArray.add(qa.artistId!!)
			}

			if (qa.albumId != null)
			{
				query.append(" AND Media.AlbumId=?")
				argsArray.add(qa.albumId!!)
			}

			if (qa.genreId != null)
			{
				query.append(" AND Media.GenreId=?")
				argsArray.add(qa.genreId!!)
			}

			// songs of one playlist: joined to its members, so they can be sorted by their play order;
			// a listed row is its member (_id), with its song as MediaId
			val collectionId = qa.collectionId
			// Negative ids skip this join. The values -2, -3 and -4 are handled below, and other
			// negatives add no filter. The -2 cutoff is now minus 1000·60·60·24·14 = 1,209,600,000
			// ms.
			if (collectionId != null && collectionId >= 0)
			{
				// The swap applies to the full song query only, and the id query keeps Media._id.
				// The join goes before the first " WHERE", which is still the base query's one
				// because the search subqueries are appended later.
				if (s == selectQuery) query.replace(0, "SELECT Media._id".length, "SELECT Collection_Media._id AS _id, Media._id AS MediaId")
				val pos = query.indexOf(" WHERE")
				if (pos != -1)
					query.insert(pos, " INNER JOIN Collection_Media ON Collection_Media.Signature=Media.Signature")
				query.append(" AND Collection_Media.CollectionId=?")
				argsArray.add(collectionId)
			}
			// the smart playlists hold what NGMediaProvider gives as their members: added in the last 14 days, played, rated over 3
			when (collectionId)
			{
				-2L -> { query.append(" AND Media.DateAdded>?"); argsArray.add(System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 14) }
				-3L -> { query.append(" AND Media.PlayCount>?"); argsArray.add(0) }
				-4L -> { query.append(" AND Media.UserRating>?"); argsArray.add(3) }
			}

			// restrict to a single folder, or to songs without a folder
			if (shorten)
			{
				if (qa.folderId == null)
					query.append(" AND Media.FolderId IS NULL")
				else
				{
					query.append(" AND Media.FolderId=?")
					argsArray.add(qa.folderId!!)
				}
			}

			// search
			if (qa.query != null)
			{
				val searchStrList = Regex(" ").split(qa.query!!)

				// For example, "codec:flac" passes flac to fromCodecName. The length checks
				// require at least one character after the prefix, and any space in the query
				// sends it to the word search instead.
				if (searchStrList.size == 1 && searchStrList[0].length > 6 && searchStrList[0].startsWith("codec:"))
				{
					val codecStr = searchStrList[0].substring(6)
					val codec = NGMediaStore.AudioCodec.fromCodecName(codecStr)

					query.append(" AND AudioCodec=?")
					argsArray.add(codec.getValue())
				}
				else if (searchStrList.size == 1 && searchStrList[0].length > 4 && searchStrList[0].startsWith("src:"))
				{
					val src = searchStrList[0].substring(4)
					// Values other than local and cloud add no condition.
					when (src)
					{
						"local" -> query.append(" AND Media.SourceId IN (SELECT Sources._id FROM Sources WHERE Sources.Type=${NGMediaStore.SourceType.Local.getValue()})")
						"cloud" -> query.append(" AND Media.SourceId IN (SELECT Sources._id FROM Sources WHERE Sources.Type IN (${NGMediaStore.SourceType.Dropbox.getValue()},${NGMediaStore.SourceType.OneDrive.getValue()},${NGMediaStore.SourceType.GoogleDrive.getValue()}))")
					}
				}
				else
				{
					// Each space-separated word must occur in the title followed by the artist
					// name, so "love queen" adds two LIKE conditions. configure has already
					// lowercased and trimmed the query.
					for (str in searchStrList)
					{
						query.append(" AND Media.Title||IFNULL(Artists.Name,'') LIKE ?")
						argsArray.add("%$str%")
					}
				}
			}

			if (qa.sources != null)
			{
				query.append(" AND Media.SourceId IN (")
				for (i in 0 until qa.sources!!.size)
				{
					// Sources [3, 7] give " AND Media.SourceId IN (?,?)" with 3 and 7 bound.
					query.append(if (i == qa.sources!!.size - 1) "?" else "?,")
					argsArray.add(qa.sources!![i])
				}

				query.append(")")
			}

			if (qa.orderBy != null)
				query.append(" ORDER BY " + qa.orderBy)
			// LIMIT comes after ORDER BY as SQL requires, capping the -3 list at 25 rows.
			if (collectionId == -3L)
			{
				query.append(" LIMIT ?")
				argsArray.add(25)
			}

			return SimpleSQLiteQuery(query.toString(), argsArray.toTypedArray())
		}
	}
}
