package com.pelbevo.weldeto.model;

/**
 * One of the user's photos in three sizes. The status is "validated" once moderation accepted it;
 * anything else shows the pending overlay.
 */
public class ProfilePhoto {
    private final String id;
    private final String small;
    private final String medium;
    private final String large;
    private final String date;
    private final String status;
    private final String type;

    public ProfilePhoto(String id, String small, String medium, String large, String date, String status, String type) {
        this.id = id;
        this.small = small;
        this.medium = medium;
        this.large = large;
        this.date = date;
        this.status = status;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getMedium() {
        return medium;
    }

    public String getStatus() {
        return status;
    }
}
