package com.valrolia.model;

/**
 * A consumption element (lighting, air conditioning...) kept in SingletonMirubee.elements under
 * its id. The image is a file name like "13.png", which DeviceImage turns into its icon.
 */
public class Element {

    int id;
    String element_name;
    String image;

    /**
     * An int, so comparing it with a boxed Integer compares the values.
     */
    public int getId() {
        return id;
    }

    public String getElement_name() {
        return element_name;
    }

    public String getImage() {
        return image;
    }
}
