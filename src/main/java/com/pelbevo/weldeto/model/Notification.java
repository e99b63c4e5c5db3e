/*
 * Keeps one notification as strings; every field but status is fixed when it is built, and
 * setStatus is the only change it allows afterwards.
 */
package com.pelbevo.weldeto.model;

/**
 * A "view" or "flash" notification. The id and username are the author's, so a tap opens the
 * author's profile. The date reads as yyyy-MM-dd'T'HH:mm:ssZ.
 */
public class Notification {
    private final String id;
    private final String username;
    private final String type;
    private final String date;
    private final String thumbnail;
    private final String accountType;
    private final String accountStatus;
    /**
     * The member's current status, separate from the account status fixed at construction.
     */
    private String status;

    /**
     * All eight parameters are strings, so an argument in the wrong slot still compiles;
     * accountType comes before accountStatus, and status is last.
     */
    public Notification(String id, String username, String type, String date, String thumbnail, String accountType, String accountStatus, String status) {
        this.id = id;
        this.username = username;
        this.type = type;
        this.date = date;
        this.thumbnail = thumbnail;
        this.accountType = accountType;
        this.accountStatus = accountStatus;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getType() {
        return type;
    }

    public String getDate() {
        return date;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
