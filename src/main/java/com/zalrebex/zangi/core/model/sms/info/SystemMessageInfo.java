/*
 * A Jackson-bound bean for the details of a system message. Named JSON properties map to the
 * matching setters, while any unknown property lands in additionalProperties through
 * @JsonAnySetter and is written back out through @JsonAnyGetter. setType also derives mEnumType
 * with SystemMsgInfoType.fromString; JSON ignores that field, so it is recomputed from the type
 * string each time an instance is read.
 */
package com.zalrebex.zangi.core.model.sms.info;

import com.zalrebex.zangi.core.model.sms.enums.SystemMsgInfoType;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SystemMessageInfo implements Serializable {

    private String bonus;

    private String code;

    private Integer count;

    private String currency;

    private Integer day;

    private String expTime;

    private String frequency;

    private String type;

    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<>();

    /**
     * Derived from type, never read from or written to JSON; setEnumType can still override it.
     */
    @JsonIgnore
    private SystemMsgInfoType mEnumType;

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map, so changes the caller makes alter this object's extra properties.
        return this.additionalProperties;
    }

    public String getBonus() {
        return bonus;
    }

    public String getCode() {
        return code;
    }

    public Integer getCount() {
        return count;
    }

    public String getCurrency() {
        return currency;
    }

    public Integer getDay() {
        return day;
    }

    @JsonIgnore
    public SystemMsgInfoType getEnumType() {
        return mEnumType;
    }

    public String getExpTime() {
        return expTime;
    }

    public String getFrequency() {
        return frequency;
    }

    public String getType() {
        return type;
    }

    /**
     * A repeated name replaces the earlier value in the HashMap.
     */
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    public void setBonus(String bonus) {
        this.bonus = bonus;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDay(Integer day) {
        this.day = day;
    }

    @JsonIgnore
    public void setEnumType(SystemMsgInfoType type) {
        this.mEnumType = type;
    }

    public void setExpTime(String expTime) {
        this.expTime = expTime;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    /**
     * Setting the string also refreshes mEnumType, so the two agree after JSON binding; a later
     * setEnumType call can make them differ.
     */
    public void setType(String type) {
        this.type = type;
        setEnumType(SystemMsgInfoType.fromString(type));
    }
}
