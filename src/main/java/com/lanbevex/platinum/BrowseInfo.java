/*
 * Result of a browse or search, holding the matched media objects plus paging and update counts.
 */
package com.lanbevex.platinum;

public interface BrowseInfo {
    MediaObject[] getItems();
    int getTotalMatches();
    int getUpdateID();
    int getNumberReturned();
}
