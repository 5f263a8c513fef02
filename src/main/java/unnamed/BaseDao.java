/*
 * Shared DAO operations: insert one entity and run raw queries that return one column.
 */
package unnamed;

import androidx.sqlite.db.SupportSQLiteQuery;
import java.util.List;

public interface BaseDao<T> {
  long insert(T entity);

  List<Long> queryIds(SupportSQLiteQuery query);

  List<String> queryStrings(SupportSQLiteQuery query);
}
