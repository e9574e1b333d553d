/*
 * Pairs a name with a facebookId, both strings held behind plain getters and setters with no
 * checks.
 */
package com.zalrebex.zangi.core.model.http;

public class ListItem {

    private String name;
    private String facebookId;

    public String getFacebookId() {
        return facebookId;
    }
    public String getName() {
        return name;
    }
    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }
    public void setName(String name) {
        this.name = name;
    }

}
