/*
 * Extends Page with a person's names, deactivation marker, online flag and education fields.
 * Accessors derive booleans and display strings from the raw values.
 */
package com.altatia.proxyclientforvk.model;

import com.google.gson.annotations.SerializedName;

public class Profile extends Page {

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    /**
     * Any non-null value marks the profile deactivated; its content is never inspected.
     */
    private String deactivated;

    private int online;

    /**
     * Zero means no university, which is what hasEducation checks.
     */
    private int university;

    @SerializedName("university_name")
    private String universityName;

    @SerializedName("faculty_name")
    private String facultyName;

    /**
     * Missing parts print as "null", so a profile with only a first name yields "<first> null".
     */
    @Override
    public String getName() {
        return firstName + " " + lastName;
    }

    public boolean isDeactivated() {
        return deactivated != null;
    }

    public boolean isOnline() {
        return online == 1;
    }

    public boolean hasEducation() {
        return university != 0;
    }

    /**
     * Joins university and faculty with ", "; without a faculty it returns the university name
     * alone, which may itself be null.
     */
    public String getEducation() {
        String education;
        if (facultyName == null) {
            education = universityName;
        } else {
            education = String.format("%s, %s", universityName, facultyName);
        }
        return education;
    }

    public String getFirstName() {
        return firstName;
    }
}
