package com.altatia.proxyclientforvk.model;

/**
 * A user in the people feed, as the app's server lists it.
 */
public class Person {
    private String id;
    private String name;
    private String photo;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }
}
