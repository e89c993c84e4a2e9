/*
 * Pairs a text with a page number and a rectangle given as double coordinates.
 */
package com.tallara.online.dto;

public class TextTagDto {
    private String text;
    private int page;
    /**
     * Stored by reference, not copied.
     */
    private double[] rectangle;

    public TextTagDto(String text, int page, double[] rectangle) {
        this.text = text;
        this.page = page;
        this.rectangle = rectangle;
    }

    public String getText() {
        return text;
    }

    public int getPage() {
        return page;
    }

    public double[] getRectangle() {
        return rectangle;
    }
}
