package com.valrolia.model;

/**
 * How many questions an element has, for the question summary of NotificacionesHistorico.
 */
public class QuestionCount {

    int elementId;
    Integer count;

    public QuestionCount(int elementId, Integer count) {
        this.elementId = elementId;
        this.count = count;
    }

    public int getElementId() {
        return elementId;
    }

    public Integer getCount() {
        return count;
    }
}
