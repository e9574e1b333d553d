/*
 * Profile holding an image string with a first and last name. Unlike ProfileInfo, it keeps the
 * image in img rather than as an image hash, and its fields are set and read without checks.
 */
package com.zalrebex.zangi.core.model.http;

public class UserProfileObject {

    private String img;
    private String firstName;
    private String lastName;

    public String getFirstName() {
        return firstName;
    }

    public String getImg() {
        return img;
    }

    public String getLastName() {
        return lastName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}
