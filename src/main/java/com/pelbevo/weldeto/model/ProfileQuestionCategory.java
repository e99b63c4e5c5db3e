package com.pelbevo.weldeto.model;

import java.util.List;

/**
 * A category card of the profile with the user's replies to its questions.
 */
public class ProfileQuestionCategory {
    private final int id;
    private final String title;
    private final List<ProfileQuestionReply> replies;

    public ProfileQuestionCategory(int id, String title, List<ProfileQuestionReply> replies) {
        this.id = id;
        this.title = title;
        this.replies = replies;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<ProfileQuestionReply> getReplies() {
        return replies;
    }
}
