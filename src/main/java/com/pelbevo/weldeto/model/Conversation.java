/*
 * Keeps one conversation as strings for ConversationsAdapter, which shows the member fields
 * through bindMember and puts the id, username and thumbnail in the "id", "username" and "photo"
 * extras of the tap intent. The four mutable fields are read again at each bind, so a setter call
 * shows only after the row is rebound.
 */
package com.pelbevo.weldeto.model;

/**
 * A row of the conversations list: the other member, the last message and its date, and the
 * number of unread messages. The socket events change the message, date, badge and status.
 */
public class Conversation {
    private final String id;
    private final String username;
    private String message;
    private String date;
    private final String thumbnail;
    /**
     * Kept as text: the adapter hides the badge only for exactly "0" and shows any other value as
     * given. It must not be null, since the adapter calls equals on it.
     */
    private String unreadMessages;
    private final String accountType;
    private final String accountStatus;
    private String userStatus;

    public Conversation(String id, String username, String message, String date, String thumbnail, String unreadMessages, String accountType, String accountStatus, String userStatus) {
        this.id = id;
        this.username = username;
        this.message = message;
        this.date = date;
        this.thumbnail = thumbnail;
        this.unreadMessages = unreadMessages;
        this.accountType = accountType;
        this.accountStatus = accountStatus;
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

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getUnreadMessages() {
        return unreadMessages;
    }

    public void setUnreadMessages(String unreadMessages) {
        this.unreadMessages = unreadMessages;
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
