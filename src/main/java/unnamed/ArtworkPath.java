package unnamed;

/**
 * A row id with its local file path, read from queries that select `_id, LocalPath`.
 */
public final class ArtworkPath {
    private final long id;
    private final String localPath;

    public ArtworkPath(long id, String localPath) {
        this.id = id;
        this.localPath = localPath;
    }

    public long getId() {
        return id;
    }

    public String getLocalPath() {
        return localPath;
    }
}
