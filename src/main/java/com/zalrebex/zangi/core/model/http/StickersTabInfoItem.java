/*
 * Tab entry with a name, a URL and a value, all strings; StickersServiceResultItem holds these in
 * its tabInfo list.
 */
package com.zalrebex.zangi.core.model.http;

public class StickersTabInfoItem {
    String name;
    String url;
    String value;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getValue() {
        return value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
