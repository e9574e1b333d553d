package com.zalrebex.zangi.items;

/**
 * One row of the blocked contacts list: the name, the blocked number, the number's label and the
 * email or number shown under the name.
 */
public class ContactProfile {
    private String firstName;
    private String lastName;
    private String nickName;
    private String email;

    /**
     * Leaves every field null, to be filled through the setters.
     */
    public ContactProfile() {
    }

    /**
     * Arguments go in field order (first name, last name, nick name, email), and any of them may
     * be null.
     */
    public ContactProfile(String firstName, String lastName, String nickName, String email) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.nickName = nickName;
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
