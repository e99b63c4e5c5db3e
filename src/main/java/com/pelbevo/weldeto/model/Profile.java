/*
 * Keeps one profile card as strings, with the age held as text too; only the status can change
 * after construction.
 */
package com.pelbevo.weldeto.model;

/**
 * A profile card of the home carousels and the search grid. The status ("online" or not) changes
 * with the socket's user joined / user left events.
 */
public class Profile {
    private final String id;
    private final String name;
    private final String thumbnail;
    private final String age;
    private final String cityName;
    private final String accountStatus;
    private final String accountType;
    /**
     * The only field with a setter; all others stay as passed to the constructor.
     */
    private String status;

    /**
     * Unlike Notification and Conversation, this constructor takes accountStatus before
     * accountType; since both are strings, swapping them compiles without warning.
     */
    public Profile(String id, String name, String thumbnail, String age, String cityName, String accountStatus, String accountType, String status) {
        this.id = id;
        this.name = name;
        this.thumbnail = thumbnail;
        this.age = age;
        this.cityName = cityName;
        this.accountStatus = accountStatus;
        this.accountType = accountType;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getAge() {
        return age;
    }

    public String getCityName() {
        return cityName;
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
