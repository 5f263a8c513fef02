/*
 * Declares artwork operations on top of BaseDao, with a default deleteByIds that deletes each id
 * through deleteById in turn and returns the sum of rows removed.
 */
package unnamed;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public interface ArtworkDao extends BaseDao<Artwork> {
  int deleteByIds(List<Long> ids);

  int deleteById(long id);

  int update(long artworkId, long dateModified, String signature, Integer vibrantColor);

  Long findIdByLocalPath(String localPath);

  List<ArtworkPath> getAllLocalPaths();

  Long findIdBySignature(String signature);

  public static final class DefaultImpls {
    public static int deleteByIds(ArtworkDao dao, List<Long> ids) {
      Intrinsics.checkNotNullParameter(ids, "ids");
      int count = 0;
      for (final Long id : ids) {
        count += dao.deleteById(id);
      }
      return count;
    }
  }
}
