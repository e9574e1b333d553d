package com.zalrebex.zangi.core.data.registration;

/**
 * The account details kept after a successful registration: user id, email, nickname, password
 * and whether the password was generated (1) or chosen (0).
 */
public class RegistrationInfo {
    private String userId;
    private String email;
    private String nickName;
    private String password;
    /**
     * An int rather than a boolean. It is 0 by default, so an unset value reads as a chosen
     * password.
     */
    private int generatedPassword;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getGeneratedPassword() {
        return generatedPassword;
    }

    public void setGeneratedPassword(int generatedPassword) {
        this.generatedPassword = generatedPassword;
    }
}
