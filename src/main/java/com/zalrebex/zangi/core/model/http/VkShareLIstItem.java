/*
 * Pairs a name with a vkId string, each behind a plain getter and setter.
 */
package com.zalrebex.zangi.core.model.http;

public class VkShareLIstItem {

    private String name;
    private String vkId;

    public String getName() {
        return name;
    }
    public String getVkId() {
        return vkId;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setVkId(String vkId) {
        this.vkId = vkId;
    }
}
