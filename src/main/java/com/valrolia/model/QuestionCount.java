package com.valrolia.model;

/**
 * How many questions an element has, for the question summary of NotificacionesHistorico.
 */
public class QuestionCount {

    int elementId;
    Integer count;

    public int getElementId() {
        return elementId;
    }

    public Integer getCount() {
        return count;
    }
}
