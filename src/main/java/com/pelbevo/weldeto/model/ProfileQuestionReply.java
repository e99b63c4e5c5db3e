package com.pelbevo.weldeto.model;

import java.util.ArrayList;

/**
 * The user's reply to one question: the question's id and title, the reply as shown, and the ids
 * of the chosen options (empty when not answered or not loaded).
 */
public class ProfileQuestionReply {
    private final int id;
    private final String title;
    private String reply;
    private ArrayList<Integer> replyValues;

    public ProfileQuestionReply(int id, String title, String reply, ArrayList<Integer> replyValues) {
        this.id = id;
        this.title = title;
        this.reply = reply;
        this.replyValues = replyValues;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public ArrayList<Integer> getReplyValues() {
        return replyValues;
    }

    public void setReplyValues(ArrayList<Integer> replyValues) {
        this.replyValues = replyValues;
    }
}
