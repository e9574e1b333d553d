/*
 * Holds a sticker pack's id, name, sticker count, width and height as package-visible fields with
 * plain getters and setters. No value is validated, and an unset int reads as 0.
 */
package com.zalrebex.zangi.screens.stikers;

public class StickerPackInfo {
    String name;
    int width;
    int height;
    int count;
    int id;

    public void setName(String name) {
        this.name = name;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getId() {
        return id;
    }
}
