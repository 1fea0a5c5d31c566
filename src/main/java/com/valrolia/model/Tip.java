package com.valrolia.model;

/**
 * A saving tip shown in the energy list and in TipDialogFragment. The image is a file name under
 * Constants.urlImage and may be null.
 */
public class Tip {

    String title;
    String message;
    String image;

    public Tip(String title, String message, String image) {
        this.title = title;
        this.message = message;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getImage() {
        return image;
    }
}
