/*
 * Declares the folder data-access operations and holds a singleton builder that turns QueryArgs
 * into SQL for them. folderQuery and folderQueryForColumn each supply a SELECT head.
 * buildFolderQuery adds the filters, grouping and ordering, collecting the bind arguments in the
 * same order as their placeholders. The resulting SimpleSQLiteQuery can be passed to the query
 * methods here, since each of them accepts any SupportSQLiteQuery.
 */
package unnamed;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

public interface FolderDao extends BaseDao<Folder> {

    FolderQueryBuilder QUERY_BUILDER = FolderQueryBuilder.INSTANCE;

    LiveData<List<FolderItem>> observeFolders(SupportSQLiteQuery query);

    void updatePinned(long id, int pinned);

    List<FolderItem> queryFolders(SupportSQLiteQuery query);

    List<Long> queryFolderIds(SupportSQLiteQuery query);

    final class FolderQueryBuilder {

        static final FolderQueryBuilder INSTANCE = new FolderQueryBuilder();

        private FolderQueryBuilder(){
        }

        /**
         * The selection head is prepended only at the end, after the conditions and the GROUP
         * BY/ORDER BY tail are built. The head holds no placeholders, so args still line up with
         * the ? marks in order.
         */
        private final SimpleSQLiteQuery buildFolderQuery(String selection, QueryArgs queryArgs) {
            final List<Object> args = new ArrayList<>();
            final StringBuilder sb = new StringBuilder();

            // areEqual against true treats a null offlineOnly as false. Media is LEFT JOINed, so
            // this WHERE test also drops folders that have no matching media row.
            if (Intrinsics.areEqual(queryArgs.getOfflineOnly(), true)) {
                ListUtils.appendWhereClause(sb, "Media.LocalPath IS NOT NULL");
            }

            if (queryArgs.getQuery() != null) {
                // The search text is split on single spaces and every piece must match. "rock
                // live" adds two LIKE clauses with args %rock% and %live%. Two adjacent spaces
                // produce an empty piece whose %% pattern matches any non-null name.
                for (final String value : new Regex(" ").split((CharSequence)queryArgs.getQuery(), 0)) {
                    ListUtils.appendWhereClause(sb, "Folders.Name LIKE ?");
                    args.add("%" + value + "%");
                }
            }
            final List<Long> sourceIds = queryArgs.getSources();
            if (sourceIds != null) {
                // Each source id gets one comma-separated placeholder, so ids [4, 7, 9] give IN
                // (?,?,?) with args 4, 7, 9.
                ListUtils.appendWhereClause(sb, "Media.SourceId IN (");
                for (int i = 0, size = sourceIds.size(); i < size; i++) {
                    sb.append(i == sourceIds.size() - 1 ? "?" : "?,");
                    args.add(sourceIds.get(i));
                }
                sb.append(")");
            }

            final Long folderId = queryArgs.getFolderId();

            // A null folder id lists the top-level folders, those with a NULL ParentId. Any other
            // id lists only the direct children of that folder.
            if (folderId == null) {
                ListUtils.appendWhereClause(sb, "Folders.ParentId IS NULL");
            } else {
                ListUtils.appendWhereClause(sb, "Folders.ParentId=?");
                args.add(folderId);
            }

            sb.append(" GROUP BY Folders._id");
            sb.append(" ORDER BY Folders.Name " + SortOrder.ASCENDING.getSql());

            sb.insert(0, selection);

            return new SimpleSQLiteQuery(sb.toString(), args.toArray());
        }

        public final SimpleSQLiteQuery folderQuery(QueryArgs queryArgs) {
            Intrinsics.checkParameterIsNotNull(queryArgs, "queryArgs");
            // Two independent LEFT JOINs multiply the rows for each folder, which is why both
            // counts use DISTINCT. A folder with 2 subfolders and 3 media yields 6 joined rows,
            // yet FolderCount is 2 and MediaCount is 3.
            return buildFolderQuery("SELECT Folders.*, COUNT(DISTINCT SubFolders._id) AS FolderCount,"
                + " COUNT(DISTINCT Media._id) as MediaCount"
                + " FROM Folders"
                + " LEFT JOIN Folders AS SubFolders ON Folders._id=SubFolders.ParentId"
                + " LEFT JOIN Media ON Folders._id=Media.FolderId AND Media.Type=" + 2,
                queryArgs);
        }


        /**
         * The column text goes into the SELECT exactly as written. This head has no SubFolders
         * join, so the column may reference only Folders or Media.
         */
        public final SimpleSQLiteQuery folderQueryForColumn(String column, QueryArgs queryArgs) {
            Intrinsics.checkParameterIsNotNull(column, "column");
            Intrinsics.checkParameterIsNotNull(queryArgs, "queryArgs");
            return buildFolderQuery("SELECT " + column + " FROM Folders "
                + "LEFT JOIN Media ON Folders._id=Media.FolderId AND Media.Type="
                + "2" + "", queryArgs);
        }
    }

}
