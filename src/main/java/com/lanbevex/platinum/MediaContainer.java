package com.lanbevex.platinum;

/**
 * A media object that holds children, adding a child count and the search classes it accepts.
 */
public interface MediaContainer extends MediaObject {
    int getChildrenCount();
    String[] getSearchClasses();
}
