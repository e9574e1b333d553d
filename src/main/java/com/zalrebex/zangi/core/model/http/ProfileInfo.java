/*
 * Profile details made of a first name, a last name and an image hash, all strings. ResultBody
 * holds one as its profileInfo, and nothing here checks or derives the fields.
 */
package com.zalrebex.zangi.core.model.http;

public class ProfileInfo {

    private String firstName;
    private String imageHash;
    private String lastName;

    public String getFirstName() {
        return firstName;
    }
    public String getImageHash() {
        return imageHash;
    }
    public String getLastName() {
        return lastName;
    }
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }
    public void setImageHash(String imageHash) {
        this.imageHash = imageHash;
    }
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}
