package com.pelbevo.weldeto.model;

/**
 * One message of a conversation. isAuthor tells the user's own messages from the other side's.
 * The status is the label shown under the user's own messages (already the display text, empty
 * for none), or "read" once the other side has read them. The typing placeholder is a message
 * with id "0".
 */
public class ConversationMessage {
    private final String id;
    private final boolean isAuthor;
    private final String content;
    private final String date;
    private final String thumbnail;
    private String status;

    public ConversationMessage(String id, boolean isAuthor, String content, String date, String thumbnail, String status) {
        this.id = id;
        this.isAuthor = isAuthor;
        this.content = content;
        this.date = date;
        this.thumbnail = thumbnail;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public boolean isAuthor() {
        return isAuthor;
    }

    public String getContent() {
        return content;
    }

    public String getDate() {
        return date;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
