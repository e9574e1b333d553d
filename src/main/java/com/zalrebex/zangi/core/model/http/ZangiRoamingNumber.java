/*
 * Roaming number assignment with an owner id, the number, a country id and name, an active flag
 * and a Long id. Identity for equals and hashCode rests on zangiId, roamingNumber and countryId
 * alone. Two records that differ only in id, active or countryName are therefore equal and
 * collapse to one entry in a HashSet.
 */
package com.zalrebex.zangi.core.model.http;

public class ZangiRoamingNumber {
    private String zangiId;
    private String roamingNumber;
    private int countryId;
    private Boolean active;
    private String countryName;
    private Long id;

    public Boolean getActive() {
        return active;
    }

    public int getCountryId() {
        return countryId;
    }

    public String getCountryName() {
        return countryName;
    }

    public Long getId() {
        return id;
    }

    public String getRoamingNumber() {
        return roamingNumber;
    }

    public String getZangiId() {
        return zangiId;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setRoamingNumber(String roamingNumber) {
        this.roamingNumber = roamingNumber;
    }

    public void setZangiId(String zangiId) {
        this.zangiId = zangiId;
    }

    /**
     * Null-tolerant comparison: two null roamingNumber values count as equal, but a null against a
     * value does not. The same holds for zangiId.
     */
    @Override public boolean equals(Object obj) {
        if (this == obj) return true;

        if (!(obj instanceof ZangiRoamingNumber)) return false;

        ZangiRoamingNumber that = (ZangiRoamingNumber) obj;

        if (countryId != that.countryId) return false;
        if (roamingNumber != null ? !roamingNumber.equals(that.roamingNumber) : that.roamingNumber != null)
            return false;
        // The double negation returns true when the zangiId values match, including when both are
        // null.
        return !(zangiId != null ? !zangiId.equals(that.zangiId) : that.zangiId != null);

    }

    /**
     * Folds in the same three fields that equals compares, so equal objects always get equal
     * hashes. For example, zangiId null, roamingNumber null and countryId 7 give 31*(31*0+0)+7 =
     * 7.
     */
    @Override public int hashCode() {
        int result = zangiId != null ? zangiId.hashCode() : 0;
        result = 31 * result + (roamingNumber != null ? roamingNumber.hashCode() : 0);
        result = 31 * result + countryId;
        return result;
    }
}
