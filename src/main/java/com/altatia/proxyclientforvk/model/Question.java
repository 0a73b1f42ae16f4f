/*
 * Pairs a question's text with its answer string.
 */
package com.altatia.proxyclientforvk.model;

public class Question {
    private String text;
    private String answer;

    public String getText() {
        return text;
    }

    public String getAnswer() {
        return answer;
    }
}
