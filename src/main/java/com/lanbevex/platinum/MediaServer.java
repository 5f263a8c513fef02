/*
 * Native media server whose content comes from Java. Browse, search, child-count, update-id and
 * file requests are answered through the Callbacks passed to start. Container and system update
 * ids are pushed with the two update methods. The libLoader field loads the native library
 * whenever an instance is created.
 */
package com.lanbevex.platinum;

public class MediaServer {
    public interface Callbacks {
        BrowseInfo onBrowseMetadata(String objectID, String filter, String sort, int from, int count, String client);
        BrowseInfo onBrowseDirectChildren(String objectID, String filter, String sort, int from, int count, String client);
        BrowseInfo onSearchContainer(String objectID, String search, String filter, int from, int count, String client);
        int getChildrenCount(String objectID, String client);
        ResponseBuffer processFileRequest(String requestUrl, String ranges, String http_method, long httpSocket);
        int getUpdateID(String objectID);
    }

    public native void start(Device decription, Callbacks callbacks);
    public native void stop();

    public native boolean isRunning();

    public native void announce();

    public native void updateContainerUpdateID(String objectID, int IDMaybe);
    public native void updateSystemUpdateID(int IDMaybe);

    LibLoader libLoader = new LibLoader();
}
