// Stand-in for the AllPlay controller SDK (Qualcomm, jar + AllJoyn natives, not served): only the members the app calls.
package com.qualcomm.qce.allplay.controllersdk;

public class MediaItem {
    private String title = "";
    private String url = "";
    private String artist = "";
    private String album = "";
    private String channel = "";
    private String contentSource = "";
    private int duration = 0;

    public MediaItem() { }

    public MediaItem(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() { return title; }

    /** The stream URL the app handed over; what a speaker would fetch. */
    public String getUrl() { return url; }

    public String getArtist() { return artist; }

    public void setArtist(String artist) { this.artist = artist; }

    public String getAlbum() { return album; }

    public void setAlbum(String album) { this.album = album; }

    public int getDuration() { return duration; }

    public void setDuration(int duration) { this.duration = duration; }

    public String getChannel() { return channel; }

    public String getContentSource() { return contentSource; }
}
