/*
 * A plain mutable bean for one media row. Each private field has a getter that returns it and a
 * setter that replaces it, with no checks, defaults or derived values, so whatever a caller or
 * mapper stores is what is read back.
 */
package unnamed;

/**
 * One row of the Media table, with a field for each of its 29 columns.
 */
public final class MediaEntity {
    /**
     * Boxed Long, so the id is null until set; getId can return null, and unboxing that into a
     * long throws NullPointerException.
     */
    private Long id;
    private String signature;
    /**
     * Date fields keep the caller's object itself: the setter stores the reference and the getter
     * returns it, so changing that Date elsewhere changes this entity too.
     */
    private java.util.Date dateAdded;
    /**
     * Boxed and possibly null, unlike the primitive link ids further down.
     */
    private Long sourceId;
    private String remoteId;
    /**
     * A Boolean with three states. Null is neither true nor false, so read it as
     * Boolean.TRUE.equals(getPinned()) rather than by unboxing.
     */
    private Boolean pinned;
    private String localPath;
    private String remotePath;
    private String fileName;
    private Long folderId;
    /**
     * A primitive, so an unset size reads as 0 and cannot be told apart from an empty file.
     */
    private long size;
    private int type;
    private String mimeType;
    private Integer audioCodec;
    private String title;
    private String sortTitle;
    /**
     * These four link ids are primitives that default to 0, unlike the boxed folderId and
     * artworkId, which can be null; a reader cannot tell an unset link from id 0.
     */
    private long artistId;
    private long composerId;
    private long albumId;
    private long genreId;
    private Integer trackNumber;
    /**
     * Duration, play count and last position are boxed Longs that stay null until set, so
     * arithmetic on them, such as playCount + 1, needs a null check first.
     */
    private Long duration;
    private Integer year;
    private Long playCount;
    /**
     * Boxed, so having no rating is null rather than 0.
     */
    private Integer userRating;
    private Long lastPlayPosition;
    private java.util.Date lastPlayDate;
    private Long artworkId;
    /**
     * Null when unset; bit operations on it unbox it and throw on null.
     */
    private Long flags;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public java.util.Date getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(java.util.Date dateAdded) {
        this.dateAdded = dateAdded;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public Boolean getPinned() {
        return pinned;
    }

    public void setPinned(Boolean pinned) {
        this.pinned = pinned;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Long getFolderId() {
        return folderId;
    }

    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public Integer getAudioCodec() {
        return audioCodec;
    }

    public void setAudioCodec(Integer audioCodec) {
        this.audioCodec = audioCodec;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSortTitle() {
        return sortTitle;
    }

    public void setSortTitle(String sortTitle) {
        this.sortTitle = sortTitle;
    }

    public long getArtistId() {
        return artistId;
    }

    public void setArtistId(long artistId) {
        this.artistId = artistId;
    }

    public long getComposerId() {
        return composerId;
    }

    public void setComposerId(long composerId) {
        this.composerId = composerId;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public long getGenreId() {
        return genreId;
    }

    public void setGenreId(long genreId) {
        this.genreId = genreId;
    }

    public Integer getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(Integer trackNumber) {
        this.trackNumber = trackNumber;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    /**
     * Returns the boxed count unchanged; null means never set, not zero.
     */
    public Long getPlayCount() {
        return playCount;
    }

    public void setPlayCount(Long playCount) {
        this.playCount = playCount;
    }

    public Integer getUserRating() {
        return userRating;
    }

    public void setUserRating(Integer userRating) {
        this.userRating = userRating;
    }

    public Long getLastPlayPosition() {
        return lastPlayPosition;
    }

    public void setLastPlayPosition(Long lastPlayPosition) {
        this.lastPlayPosition = lastPlayPosition;
    }

    public java.util.Date getLastPlayDate() {
        return lastPlayDate;
    }

    public void setLastPlayDate(java.util.Date lastPlayDate) {
        this.lastPlayDate = lastPlayDate;
    }

    public Long getArtworkId() {
        return artworkId;
    }

    public void setArtworkId(Long artworkId) {
        this.artworkId = artworkId;
    }

    public Long getFlags() {
        return flags;
    }

    public void setFlags(Long flags) {
        this.flags = flags;
    }
}
