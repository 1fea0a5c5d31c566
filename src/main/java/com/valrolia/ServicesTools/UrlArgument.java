package com.valrolia.ServicesTools;

/**
 * One name/value pair. ServiceToolsV2 turns a list of them into the path "/name/value/..." of a
 * request, and Utils.getArguments into the fields of a JSON body. Neither is encoded.
 */
public class UrlArgument {

    String name;
    String value;

    public UrlArgument(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
