package unnamed;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

/**
 * Data access for the Media table (songs and videos), implemented by MediaDaoImpl and handed out
 * by MediaDatabase.songDao().
 */
public interface SongDao {
    /** The smart playlist of top-rated tracks, as the provider numbers it. */
    long TOP_RATED_COLLECTION_ID = -4L;

    /**
     * After a rating change made straight through the DAO: marks the top-rated smart playlist as
     * modified, as the provider does for its own rating updates, so its observers reload.
     */
    static void onRatingChanged(SongDao dao, long songId, int rating) {
        dao.touchCollection(TOP_RATED_COLLECTION_ID, System.currentTimeMillis());
    }

    int touchCollection(long collectionId, long dateModified);

    long insert(MediaEntity media);

    int deleteById(long id);

    int deleteBySourceId(long sourceId);

    int updateLocalPath(long id, String path);

    int updateLastPlayPosition(long id, long position);

    int updateUserRating(long id, int rate);

    int updatePlayCount(long id, long count, long lastPlayed);

    int updateArtwork(long id, long artworkId);

    int updateArtworkByAlbum(long albumId, long artworkId);

    void updatePinned(long id, int pinned);

    int setFlags(long id, long flags);

    int clearFlags(long id, long flags);

    int markArtworkless();

    List<SongRating> getSignatureStats();

    MediaStats getDurationStatsSince(long since);

    MediaStats getPlayedDurationStats();

    MediaStats getHighRatedDurationStats();

    List<String> getRecentArtworkPaths(long minDateAdded);

    List<String> getMostPlayedArtworkPaths();

    List<String> getTopRatedArtworkPaths();

    String getLocalPath(long id);

    List<String> getLocalPathsBySource(long sourceId);

    List<String> getRemoteIdsBySource(long sourceId);

    List<ArtworkPath> getLocalMediaOfRemoteSources();

    String getSignature(long id);

    List<String> getSignaturesByType(int mediaType);

    MediaInfo getMediaById(long id);

    MediaInfo getMediaBySignature(String signature);

    Long findIdBySourceAndRemoteId(long sourceId, String remoteId);

    long getLastPlayPosition(long id);

    long getPlayCount(long id);

    MediaTitle getTitleAndArtist(long id);

    Long findIdByFilenameAndSize(String filename, long size);

    List<Long> getIdsWithFlags(long flags);

    List<Long> getIdsByQuery(SupportSQLiteQuery query);

    List<String> getLocalPathsByQuery(SupportSQLiteQuery query);

    /** The first column of each row of a raw query, as text (the lists' section letters). */
    default List<String> getStrings(SupportSQLiteQuery query) {
        return getLocalPathsByQuery(query);
    }

    DataSource.Factory<Integer, Song> getMediaPagedByQuery(SupportSQLiteQuery query);

    List<Song> getMediaByQuery(SupportSQLiteQuery query);

    List<Long> getIdsByRawQuery(SupportSQLiteQuery query);

    LiveData<List<Song>> getMediaLiveByQuery(SupportSQLiteQuery query);

    DataSource.Factory<Integer, Video> getMediaItemsPagedByQuery(SupportSQLiteQuery query);

    List<Video> getMediaItemsByQuery(SupportSQLiteQuery query);
}
