package com.pelbevo.weldeto.model;

/**
 * One option of a question: its id (what is saved) and its label.
 */
public class QuestionReply {
    private final int id;
    private final String value;

    public QuestionReply(int id, String value) {
        this.id = id;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
