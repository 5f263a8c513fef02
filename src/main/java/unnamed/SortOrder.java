package unnamed;

/**
 * Sort direction of an ORDER BY term.
 */
public enum SortOrder {
    ASCENDING("ASC"),
    DESCENDING("DESC");

    private final String sql;

    SortOrder(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }
}
