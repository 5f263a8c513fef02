package unnamed;

/** Helpers for building the WHERE part of the list queries. */
public final class SqlUtils {
    private SqlUtils() {
    }

    /** Adds a condition: the first one opens the WHERE, later ones are joined with AND. */
    public static void appendClause(StringBuilder conditions, String clause) {
        conditions.append(conditions.length() == 0 ? " WHERE " : " AND ").append(clause);
    }
}
