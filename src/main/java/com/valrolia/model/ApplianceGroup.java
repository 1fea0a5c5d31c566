/*
 * Holds one public group string, left null by the constructor.
 */
package com.valrolia.model;

public class ApplianceGroup {

    public String group;

    public ApplianceGroup() {

    }


}
