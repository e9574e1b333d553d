/*
 * Account lookup body made of an email, a username, a nested ProfileInfo and a registered flag.
 */
package com.zalrebex.zangi.core.model.http;

public class ResultBody {
    private String email;
    private ProfileInfo profileInfo;
    /**
     * A boxed Boolean has three states: true, false, or null when never set. Auto-unboxing a null
     * value in a condition throws a NullPointerException.
     */
    private Boolean registered;
    private String username;

    public String getEmail() {
        return email;
    }

    public ProfileInfo getProfileInfo() {
        return profileInfo;
    }

    public Boolean getRegistered() {
        return registered;
    }

    public String getUsername() {
        return username;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setProfileInfo(ProfileInfo profileInfo) {
        this.profileInfo = profileInfo;
    }

    public void setRegistered(Boolean registered) {
        this.registered = registered;
    }

    public void setUsername(String username) {
        this.username = username;
    }

}
