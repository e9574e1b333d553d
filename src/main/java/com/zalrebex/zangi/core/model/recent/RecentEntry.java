/*
 * Mutable holder for one entry's identity: jid, number, email and name, plus a visibility flag.
 * The fields are package-private and have plain accessors.
 */
package com.zalrebex.zangi.core.model.recent;

public class RecentEntry {
    String jid;
    String number;
    String email;
    String name;
    /**
     * False until setVisible is called.
     */
    boolean visible;

    public String getEmail() {
        return email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getJid() {
        return jid;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
