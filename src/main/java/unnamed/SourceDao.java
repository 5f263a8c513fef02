/*
 * Adds to BaseDao a delete by id and id lookups by type and info.
 */
package unnamed;

public interface SourceDao extends BaseDao<Source> {
    int deleteById(long id);

    Long findIdByType(int type);

    Long findIdByTypeAndInfo(int type, String info);
}
