package com.wellatix.recordcall.pro.model;

/**
 * A list header: firstPosition indexes the first call under it in the plain list, and
 * sectionedPosition is its row once the headers are counted in.
 */
public class Section {
    public int firstPosition;
    /**
     * Filled in once all headers are placed; not set by the constructor.
     */
    public int sectionedPosition;
    public String title;

    public Section(int firstPosition, String title) {
        this.firstPosition = firstPosition;
        this.title = title;
    }
}
