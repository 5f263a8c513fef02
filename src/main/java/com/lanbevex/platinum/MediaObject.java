package com.lanbevex.platinum;

/**
 * Read-only description of one media item, covering its ids and parent links, display metadata,
 * file paths, size and duration.
 */
public interface MediaObject {
    String getObjectClass();
    String getObjectID();
    String getReferenceID();
    String getParentID();
    String getTitle();
    String getCreator();
    String getArtist();
    String getAlbum();
    String getAlbumArtist();
    String getGenreName();
    String getThumbnailPath();
    String getContentPath();
    String getExtension();
    long   getSize();
    int        getDuration();
}
