/*
 * Holds an introductory text followed by a list of questions; each field is null when absent.
 */
package com.altatia.proxyclientforvk.model;

import java.util.ArrayList;

public class QuestionsResponse {
    private String intro;
    private ArrayList<Question> questions;

    public String getIntro() {
        return intro;
    }

    public ArrayList<Question> getQuestions() {
        return questions;
    }
}
