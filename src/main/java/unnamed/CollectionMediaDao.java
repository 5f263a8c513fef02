/*
 * Declares queries on Collection_Media, which links a collection to media rows by Signature and
 * orders them by PlayOrder. moveMedia fetches the ids in PlayOrder through getMediaIds and
 * rewrites positions with updatePlayOrder. Its @Transaction annotation runs that read and every
 * write as one unit.
 */
package unnamed;

import androidx.room.Dao;
import androidx.room.Query;
import androidx.room.Transaction;

import java.util.List;

@Dao
public interface CollectionMediaDao extends BaseDao<CollectionMedia>{
    @Query("UPDATE Collection_Media SET PlayOrder=? WHERE _id=?")
    int updatePlayOrder(long collectionMediaId, int playOrder);

    /**
     * COUNT(*) counts every link row, even one whose Signature matches no Media row. SUM gives
     * NULL when no joined duration exists.
     */
    @Query("SELECT COUNT(*) AS MediaCount, SUM(Media.Duration) AS Duration FROM Collection_Media"
            + " LEFT OUTER JOIN Media ON Collection_Media.Signature=Media.Signature"
            + " WHERE Collection_Media.CollectionId=?")
    MediaStats getMediaSummary(long collectionId);

    /**
     * Returns at most four artwork paths in play order, skipping entries whose media or artwork is
     * missing.
     */
    @Query("SELECT Artwork.LocalPath FROM Collection_Media"
            + " LEFT OUTER JOIN Media ON Collection_Media.Signature=Media.Signature"
            + " LEFT OUTER JOIN Artwork ON Media.ArtworkId=Artwork._id"
            + " WHERE Collection_Media.CollectionId=? AND Artwork.LocalPath IS NOT NULL ORDER BY Collection_Media.PlayOrder LIMIT 4")
    List<String> getArtworkPaths(long collectionId);

    @Transaction
    default void moveMedia(long collectionId, int fromPosition, int toPosition) {
        Reorder.move(this, collectionId, fromPosition, toPosition);
    }

    final class Reorder {
        // Puts the entry at fromPosition at toPosition and shifts the entries in between by one place.
        public static void move(CollectionMediaDao dao, long collectionId, int fromPosition, int toPosition) {
            List<Long> ids = dao.getMediaIds(collectionId);
            // Positions are indices into the id list sorted by PlayOrder, and an index outside it
            // throws IndexOutOfBoundsException. Example: moving 1 to 3 sets ids[1] to 3, then
            // ids[2] to 1 and ids[3] to 2. When both positions are equal, only this single write
            // runs.
            dao.updatePlayOrder(ids.get(fromPosition), toPosition);
            if (toPosition > fromPosition) {
                for (int i = fromPosition + 1; i <= toPosition; i++) {
                    dao.updatePlayOrder(ids.get(i), i - 1);
                }
            } else if (toPosition < fromPosition) {
                for (int i = fromPosition - 1; i >= toPosition; i--) {
                    dao.updatePlayOrder(ids.get(i), i + 1);
                }
            }
        }
    }

    @Query("SELECT _id FROM Collection_Media WHERE Collection_Media.CollectionId=? ORDER BY PlayOrder")
    List<Long> getMediaIds(long collectionId);
}
