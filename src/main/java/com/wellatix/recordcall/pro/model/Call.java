/*
 * Plain data holder for one recorded call. The constructor fills in the call details, and each
 * private field has a matching getter and setter.
 */
package com.wellatix.recordcall.pro.model;

/**
 * One recorded call as stored in the calls table; type 1 is incoming and 2 outgoing, times and
 * durations are in milliseconds and createdDay is the day of recording as yyyyMMdd.
 */
public class Call {

    /**
     * Public flags with no accessors, not set by the constructor; both start false and are changed
     * directly.
     */
    public boolean isNew = false;
    public boolean isSelected = false;

    /**
     * Not set by the constructor; stays 0 until setId.
     */
    private int id;
    private String phoneNumber;
    private String peopleName;
    private int type;
    private long callAt;
    private String note;
    private boolean favorite;
    private String filePath;
    /**
     * Milliseconds, like callAt; for example, 90000 shows as 01:30 through
     * AppUtils.formatDuration.
     */
    private long fileDuration;
    private String createdDay;
    /**
     * Also not set by the constructor; 0 until setColor.
     */
    private int color;

    public Call() {
    }

    /**
     * Leaves id, color and both flags at their defaults.
     */
    public Call(String phoneNumber, String peopleName, int type, long callAt, String note,
                boolean favorite, String filePath, long fileDuration, String createdDay) {
        this.phoneNumber = phoneNumber;
        this.peopleName = peopleName;
        this.type = type;
        this.callAt = callAt;
        this.note = note;
        this.favorite = favorite;
        this.filePath = filePath;
        this.fileDuration = fileDuration;
        this.createdDay = createdDay;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPeopleName() {
        return peopleName;
    }

    public void setPeopleName(String peopleName) {
        this.peopleName = peopleName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getCallAt() {
        return callAt;
    }

    public void setCallAt(long callAt) {
        this.callAt = callAt;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileDuration() {
        return fileDuration;
    }

    public void setFileDuration(long fileDuration) {
        this.fileDuration = fileDuration;
    }

    public String getCreatedDay() {
        return createdDay;
    }

    public void setCreatedDay(String createdDay) {
        this.createdDay = createdDay;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
