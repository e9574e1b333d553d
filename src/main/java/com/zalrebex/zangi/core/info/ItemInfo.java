/*
 * Mutable holder for a nickname, email, phone, avatar URL and int status, filled through setters.
 */
package com.zalrebex.zangi.core.info;

public class ItemInfo {
    private String nickname;
    private String email;
    private String phone;
    private String avatarUrl;
    /**
     * Stays 0 until setStatus is called; the String fields stay null until set.
     */
    private int status;

    public String getNickname() {
        return nickname;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public int getStatus() {
        return status;
    }

    public void setNickname(String name) {
        this.nickname = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
