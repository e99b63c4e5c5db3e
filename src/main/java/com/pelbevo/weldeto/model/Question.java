package com.pelbevo.weldeto.model;

import java.util.ArrayList;

/**
 * A profile question with its options. The reply type "checkbox" allows several options; any
 * other type allows one.
 */
public class Question {
    private final int id;
    private final String title;
    private final ArrayList<QuestionReply> replies;
    private final String replyType;

    public Question(int id, String title, ArrayList<QuestionReply> replies, String replyType) {
        this.id = id;
        this.title = title;
        this.replies = replies;
        this.replyType = replyType;
    }

    public int getId() {
        return id;
    }

    public ArrayList<QuestionReply> getReplies() {
        return replies;
    }

    public String getReplyType() {
        return replyType;
    }
}
