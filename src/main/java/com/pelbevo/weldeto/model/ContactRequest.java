/*
 * Keeps one contact request as plain strings for ContactRequestsAdapter. The adapter hands the
 * username, thumbnail, message, date, account type and user status to bindMember, and puts the id
 * and username in the extras of the tap intent. Only the user status can change after
 * construction.
 */
package com.pelbevo.weldeto.model;

/**
 * A pending contact request. The id is the requester's user id; the requests list removes the row
 * by it when the request is accepted or refused.
 */
public class ContactRequest {
    private final String id;
    private final String username;
    private final String message;
    private final String date;
    private final String thumbnail;
    private final String photo;
    private final String accountType;
    private final String userAccountStatus;
    /**
     * Read at each bind, so after setUserStatus the row shows the new status only once it is
     * rebound.
     */
    private String userStatus;

    /**
     * All parameters are strings, so swapped arguments still compile.
     */
    public ContactRequest(String id, String username, String message, String date, String thumbnail, String photo, String accountType, String userAccountStatus, String userStatus) {
        this.id = id;
        this.username = username;
        this.message = message;
        this.date = date;
        this.thumbnail = thumbnail;
        this.photo = photo;
        this.accountType = accountType;
        this.userAccountStatus = userAccountStatus;
        this.userStatus = userStatus;
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getMessage() {
        return message;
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

    public String getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(String userStatus) {
        this.userStatus = userStatus;
    }
}
