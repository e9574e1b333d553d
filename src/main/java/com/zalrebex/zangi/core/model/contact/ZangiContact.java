/*
 * Models one address-book contact: its names, status and version, an external id that it copies
 * into its numbers, and a list of ContactNumber entries. Name helpers build display, compare and
 * group strings from firstName, lastName, the name field, emails and displayNumber, and some of
 * them write the name and group fields as they go. The object moves in three ways: a database
 * Cursor constructor fills it from named columns, Jackson turns it to and from JSON, and the
 * Parcelable methods carry only id, name, extId, status, version and numbers. compareTo orders
 * contacts by compare name and breaks ties through shared numbers and hashCode.
 */
package com.zalrebex.zangi.core.model.contact;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.enums.GalleryObjectType;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.Typed;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The Zangi contact model class(contact database entity class).
 * 
 *
 */
public class ZangiContact implements Serializable, Parcelable, Comparable<ZangiContact>, Typed {

     private static final String TAG = ZangiContact.class.getSimpleName();
    private Long id;
    private Long extId;
    private Integer status;
    private String displayNumber;

    private String firstName;
    @JsonIgnore
    private String middleName;
    private String lastName;
    @JsonIgnore
    private String prefix;
    @JsonIgnore
    private String suffix;
    
    private Integer inviteFriendsStatus;
    private Integer myRefer;
    private String inviteFriendText;
    private Long createDate;

    /**
     * version starts at 1 for contacts built with the no-argument constructor, and the Cursor and
     * Parcel paths overwrite it.
     */
    private Integer version = 1;
	private Uri imageUri = null;
    @JsonIgnore
	private String ppUriSuffix = null;
    /**
     * name doubles as a cache: getName and getDisplayNameWithoutNumber write into it, so reading a
     * name can change this field and, with it, equals and hashCode.
     */
    private String name = null;
    private boolean numberSearch = false;
    private boolean dummy = false;
    private boolean favorite = false;
    @JsonIgnore
    private Long modifiedDate= 0L;
    
    @JsonIgnore
    public boolean addGroup = false;
    /**
     * numbers is public and starts as an empty list, but setNumbers can replace it with null;
     * isAnyNotFavoriteNumber, getRealNumber and compareTo iterate or query it without a null
     * check, so it must be non-null before they are called.
     */
    public List<ContactNumber> numbers = new ArrayList<ContactNumber>();
    @JsonIgnore
    private String group;
    
    /**
     * Fields are read in the same order writeToParcel writes them: id, name, extId, status,
     * version, then numbers. Nullable fields are written as values, so a null field reads back
     * as null.
     */
    private void readFromParcel(Parcel in) {
        id = (Long) in.readValue(Long.class.getClassLoader());
        name = in.readString();
        extId = (Long) in.readValue(Long.class.getClassLoader());
        status = (Integer) in.readValue(Integer.class.getClassLoader());
        version = (Integer) in.readValue(Integer.class.getClassLoader());
        // readTypedList fills the list already held in numbers, which the field initializer
        // creates before this method runs.
        in.readTypedList(numbers, ContactNumber.CREATOR);

    }
    
    /**
     * Returns null, after logging, if Jackson cannot parse the JSON; properties marked JsonIgnore
     * are not filled from it.
     */
    public static ZangiContact deserialize(String contact) {
        ObjectMapper mapper = new ObjectMapper();
        ZangiContact c = null;
        try {
            c = mapper.readValue(contact, ZangiContact.class);
        } catch (IOException e) {
        	Logger.error(TAG,e.getMessage(), e);
        }
        return c;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ZangiContact)) return false;

        ZangiContact contact = (ZangiContact) o;

        if (extId != null ? !extId.equals(contact.extId) : contact.extId != null) return false;
        if (firstName != null ? !firstName.equals(contact.firstName) : contact.firstName != null) return false;
        if (id != null ? !id.equals(contact.id) : contact.id != null) return false;
        if (lastName != null ? !lastName.equals(contact.lastName) : contact.lastName != null) return false;
        if (modifiedDate != null ? !modifiedDate.equals(contact.modifiedDate) : contact.modifiedDate != null)
            return false;
        if (name != null ? !name.equals(contact.name) : contact.name != null) return false;
        if (numbers != null ? !numbers.equals(contact.numbers) : contact.numbers != null) return false;
        if (status != null ? !status.equals(contact.status) : contact.status != null) return false;
        if (version != null ? !version.equals(contact.version) : contact.version != null) return false;

        return true;
    }

    @JsonIgnore
    public String getCompareName() {
        String name = null;
        if (firstName != null && !firstName.isEmpty() && lastName != null && !lastName.isEmpty()) {
            name = firstName + " " + lastName;
        }
        if (name != null) {
            return name;
        } else if (this.firstName == null || this.firstName.isEmpty()) {
            if (this.lastName == null || this.lastName.isEmpty()) {
                if (this.numbers != null) {
                    if (this.numbers.size() > 0) {
                        Iterator<ContactNumber> it = this.numbers.iterator();
                        while (it.hasNext()) {
                            String email = it.next().getEmail();
                            // An email made only of spaces is skipped, but an email that is chosen
                            // is returned with its spaces intact.
                            if (email == null || email.replaceAll(" ", "").isEmpty()) {
                                continue;
                            }
                            name = email;
                            break;
                        }
                    }
                }
            } else {
                name = this.lastName;
            }
        } else {
            name = this.firstName;
        }
        if (name == null) {
            name = "";
        }
        if (name.isEmpty()) {
            name = this.getDisplayNumber();
        }

        return name;
    }

    public Long getCreateDate() {
        return createDate;
    }

    /**
     * Unlike getCompareName, this never falls back to emails or numbers. It joins firstName and
     * lastName when firstName is non-empty, otherwise takes lastName, then the name field, then
     * "". For example, a null firstName with lastName "Lee" gives "Lee".
     */
    @JsonIgnore
    public String getDisplayName() {
        String name = null;
        if (this.firstName != null && !this.firstName.equals("")) {
            name = this.lastName != null ? this.firstName + " " + this.lastName : this.firstName;
        } else { name = this.lastName; }

        if(name == null) {
            name = this.name;
        }
        if (name == null) {
            name = "";
        }

        return name;
    }

    /**
     * Prefers the stored name field, then "first last", then either part alone, and treats strings
     * made only of spaces as empty. Reaching the last branch means both parts are blank, so the
     * method sets name to "" and returns it. Returned parts keep their original spacing.
     */
    @JsonIgnore
    public String getDisplayNameWithoutNumber() {


        if (this.name != null && !this.name.replaceAll(" ", "").isEmpty()) {
            return this.name;
        } else if (this.firstName != null && !this.firstName.replaceAll(" ", "").isEmpty() && this.lastName != null && !this.lastName.replaceAll(" ", "").isEmpty()) {
            return this.firstName + " " + this.lastName;
        } else if (this.firstName != null && !this.firstName.replaceAll(" ", "").isEmpty()) {
            return this.firstName;
        } else if (this.lastName != null && !this.lastName.replaceAll(" ", "").isEmpty()) {
            return this.lastName;
        } else if ((this.firstName == null || this.firstName.replaceAll(" ", "").isEmpty()) && (this.lastName == null || this.lastName.replaceAll(" ", "").isEmpty())) {
            this.name = "";
        }
        return this.name;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public Long getExtId() {
        return extId;
    }

    /**
     * Returns "" for a null firstName, so callers of this getter cannot tell null from empty; the
     * name helpers read the field directly and do tell them apart.
     */
    public String getFirstName() {
        if (this.firstName == null)
            return "";
        return this.firstName;
    }

    /**
     * Computes the group once, as the first character of getName upper-cased, and caches it; an
     * empty name yields "". For example, the name "ann" gives "A". The cache is filled only while
     * it is null, so later name changes do not refresh it unless setGroup(null) is called first.
     */
    @JsonIgnore
    public String getGroup() {
        if (group == null) {
            group = "";
            String name = getName();
            if (name != null && name.length() > 0) {
                group = name.substring(0, 1).toUpperCase();
            }
        }
        return group;
    }

    public Long getId() {
        return id;
    }

    /**
     * Returns the first number flagged by isIdNumber, or null when the list is null, empty or has
     * no such entry.
     */
    @JsonIgnore
    public ContactNumber getIdNumber() {
        if (numbers == null || numbers.size() == 0)
            return null;
        for (ContactNumber n : numbers) {
			if (n.isIdNumber()) {
				return n;
			}
        }

        return null;
    }

    /* Get/Set main methods */

    @JsonIgnore
    public Uri getImageUri() {
        return imageUri;
    }

    public String getInviteFriendText() {
        return inviteFriendText;
    }

    public Integer getInviteFriendsStatus() {
        return inviteFriendsStatus;
    }

    public Integer getIsMyRefer() {
        return myRefer;
    }

    public String getLastName() {
        if (this.lastName == null)
            return "";
        return this.lastName;
    }

    @JsonIgnore
    public String getMiddleName() {
        return middleName;
    }

    @JsonIgnore
    public Long getModifiedDate() {
        return modifiedDate;
    }

    @JsonIgnore
    public String getName() {
        name = getDisplayNameWithoutNumber();
        return name;
    }

    public List<ContactNumber> getNumbers() {
        return numbers;
    }

    /**
     * Returns null when there are no numbers at all, but an empty list when numbers exist and none
     * of them is internal.
     */
    @JsonIgnore
    public List<ContactNumber> getOnlyZangiNumbersList() {
        if (numbers == null || numbers.isEmpty())
            return null;
        List<ContactNumber> list = new ArrayList<ContactNumber>(numbers.size());
        for (ContactNumber cn : numbers) {
            if (cn.isInternal())
                list.add(cn);
        }
        return list;
    }

    @JsonIgnore
    public String getPpUriSuffix() {
        return ppUriSuffix;
    }
    
    @JsonIgnore
    public String getPrefix() {
        return prefix;
    }

    /**
     * Maps an E.164 number back to the number as stored: the first entry whose getE164Number
     * equals n164Number supplies getNumber, otherwise n164Number itself is returned. n164Number
     * must be non-null whenever the list has entries, because equals is called on it.
     */
    public String getRealNumber(String n164Number, String defaultNumber) {
        String res = n164Number;
        for (ContactNumber cn : getNumbers()) {
            if (n164Number.equals(cn.getE164Number())) {
                res = cn.getNumber();
                break;
            }
        }
        return res;
    }

    public Integer getStatus() {
        return status;
    }

    @JsonIgnore
    public String getSuffix() {
        return suffix;
    }
    
    @JsonIgnore
    @Override
	public GalleryObjectType getType() {
		return GalleryObjectType.ZANGI_CONTACT;
	}

    public int getVersion() {
        return version;
    }

    /**
     * Uses the same fields as equals in a 31-multiplier chain, with null counting as 0 and
     * overflow wrapping. Like equals, it reads name and numbers, so the value shifts when getName
     * rewrites name or the numbers change.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (extId != null ? extId.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (firstName != null ? firstName.hashCode() : 0);
        result = 31 * result + (lastName != null ? lastName.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + (version != null ? version.hashCode() : 0);
        result = 31 * result + (modifiedDate != null ? modifiedDate.hashCode() : 0);
        result = 31 * result + (numbers != null ? numbers.hashCode() : 0);
        return result;
    }

    @JsonIgnore
    public boolean isAddGroup() {
        return addGroup;
    }

    /**
     * True if at least one number is not a favorite; an empty list gives false.
     */
    @JsonIgnore
    public boolean isAnyNotFavoriteNumber() {
        for (ContactNumber number : numbers) {
            if (!number.isFavorite())
                return true;
        }
        return false;
    }

    @JsonIgnore
    public boolean isDummy() {
        return dummy;
    }

    @JsonIgnore
    public boolean isFavorite() {
    	return favorite;
    }
    
    /**
     * Reads a stored identity string from the profile service and checks whether a number's full
     * form contains it as a substring. With one number, only that number is tested. With several,
     * it returns true at the first non-null full number that contains it. With none, the result is
     * false. Any exception falls back to testing the first entry's plain number, and if that also
     * fails the result stays false.
     */
    @JsonIgnore
    public boolean isMe() {
        String number = ZangiEngine.getInstance().getProfileService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
        boolean res = false;
        try {
        	if(getNumbers().size() == 1) {
        		res = getNumbers().get(0).getFullNumber().contains(number);	
        	} else if (getNumbers().size() > 1) {
        		res = false;
        		for (int i = 0; i < getNumbers().size(); i++) {
        			if(getNumbers().get(i).getFullNumber() != null) {
        				res = getNumbers().get(i).getFullNumber().contains(number);
        				if(res == true)
        					return true;
        			}
        		}
        	}
        } catch (Exception e) {
        	try {
        		res = getNumbers().get(0).getNumber().contains(number);
        	} catch (Exception err) {}
        }
        return res;
    }

    /**
     * Cleans the query by removing spaces and hyphens. It then matches the query against each
     * non-null entry's number with spaces and hyphens removed, or against the entry's E.164 form
     * with only spaces removed. For example, the query "+1 555-0100" matches a stored number "+1
     * 555 0100".
     */
    @JsonIgnore
    public boolean isNumberExist(String e164Number) {
        if (e164Number == null || numbers == null || numbers.size() == 0)
            return false;
        for (ContactNumber cn : numbers) {
            if (cn != null) {
            	e164Number = e164Number.replaceAll(" ", "");
            	e164Number = e164Number.replaceAll("-", "");
            	String number = cn.getNumber() == null ? "" : cn.getNumber().replaceAll(" ", "");
            	String e164NumberStr = cn.getE164Number() == null ? "e164NumberStr" : cn.getE164Number().replaceAll(" ", "");
              
            	if (e164Number.equals(number.replaceAll("-", "")) || e164Number.equals(e164NumberStr)) {
                    return true;
            	}
            }
        }
        return false;
    }

    @JsonIgnore
    public boolean isNumberSearch() {
        return numberSearch;
    }

    /**
     * Computed from the numbers on each call: true as soon as one number reports isInternal, and
     * false for a null or empty list.
     */
    @JsonIgnore
    public boolean isZangi() {
    	if(numbers == null) {
    		return false;
    	} else {
    		for(ContactNumber f : numbers) {
    			if(f.isInternal()) {
    				return true;
    			} 
    		}
    	}
    	return false;
    }

    /**
     * Returns null, after logging, if Jackson fails; fields and accessors marked JsonIgnore are
     * left out of the JSON.
     */
    public String serialize() {
        ObjectMapper mapper = new ObjectMapper();
        String value = null;
        try {
            value = mapper.writeValueAsString(this);
        } catch (IOException e) {
        	Logger.error(TAG,e.getMessage(), e);
        }
        return value;
    }

    @JsonIgnore
    public void setAddGroup(boolean addGroup){
        this.addGroup = addGroup;
    }
    
    public void setCreateDate(Long createDate) {
        this.createDate = createDate;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    @JsonIgnore
    public void setDummy(boolean dummy) {
        this.dummy = dummy;
    }
    
    /**
     * Pushes the new extId into each number in the list at the time of the call, then stores it.
     * Numbers added later are not updated, and a null extId leaves the numbers untouched.
     */
    public void setExtId(Long extId) {
        if (this.numbers != null && extId != null)
            for (ContactNumber cn : this.numbers)
                cn.setContactExtId(extId);
        this.extId = extId;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }
    @JsonIgnore
    public void setGroup(String group) {
        this.group = group;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @JsonIgnore
    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    @JsonIgnore
    public void setZangi(boolean zangi) {
    }
    public void setInviteFriendText(String inviteFriendText) {
        this.inviteFriendText = inviteFriendText;
    }

    public void setInviteFriendsStatus(Integer inviteFriendsStatus) {
        this.inviteFriendsStatus = inviteFriendsStatus;
    }

    public void setIsMyRefer(Integer myRefer) {
        this.myRefer = myRefer;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @JsonIgnore
    public void setMiddleName(String name3) {
        this.middleName = name3;
    }

    @JsonIgnore
    public void setModifiedDate(Long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    /**
     * Calls getGroup after storing the name so that a group not yet cached is computed from the
     * new name; an already cached group stays as it was. In that call, getName may replace a blank
     * name at once with one built from firstName and lastName.
     */
    @JsonIgnore
    public void setName(String name) {
        this.name = name;
        this.getGroup();
    }

    @JsonIgnore
    public void setNumberSearch(boolean b) {
        numberSearch = b;
    }

    public void setNumbers(List<ContactNumber> numbers) {
        this.numbers = numbers;
    }

    @JsonIgnore
    public void setPpUriSuffix(String ppUriSuffix) {
        this.ppUriSuffix = ppUriSuffix;
    }

    @JsonIgnore
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    @JsonIgnore
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    //  Parcelable methods.

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * createFromParcel delegates to the Parcel constructor, which restores only the fields that
     * writeToParcel sent.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ZangiContact createFromParcel(Parcel in) {
            return new ZangiContact(in);
        }

        public ZangiContact[] newArray(int size) {
            return new ZangiContact[size];
        }
    };

    /**
     * Only id, name, extId, status, version and numbers are written. First and last names, dates,
     * favorite, the image fields and the invite fields are lost across a Parcel round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(name);
        dest.writeValue(extId);
        dest.writeValue(status);
        dest.writeValue(version);
        dest.writeTypedList(numbers);

	}

    /**
     * A shared non-null extId means equal at once. Otherwise contacts are ordered
     * case-insensitively by getCompareName, and res stays 0 if either name is null. On a tie (for
     * example "ann" against "Ann"), they still count as equal if isNumberExist here finds any of
     * the other contact's numbers, or if both number lists are empty. Otherwise hashCode decides.
     */
    @Override
    public int compareTo(ZangiContact another) {
        int res = 0;
        if (extId != null && extId.equals(another.extId))
            return 0;
        if (getCompareName() != null && another.getCompareName() != null) {
            res = getCompareName().compareToIgnoreCase(another.getCompareName());
        }
        if (res == 0) {
            if ((another.getNumbers() != null && !another.getNumbers().isEmpty())) {
                for (ContactNumber cn : another.getNumbers())
                    if (isNumberExist(cn.getE164Number()) || isNumberExist(cn.getNumber()))
                        return res;
            } else if (numbers.isEmpty() && (another.getNumbers() != null && another.getNumbers().isEmpty())) {
                return res;
            }
            // Yields -1, 0 or 1 from the hashCode comparison, so equal hash codes still give 0.
            return hashCode() < another.hashCode() ? -1 : (hashCode() == another.hashCode() ? 0 : 1);
        }

        return res;
    }

    //  constructors

    public ZangiContact(Cursor cursor) {
        // Reads one row by column name. getColumnIndex returns -1 for a missing column, so the row
        // must contain every column named here. setExtId runs while numbers is still the empty
        // initial list, so no number receives the id at this point.
        setExtId(cursor.getLong(cursor.getColumnIndex("extId")));
        setId(cursor.getLong(cursor.getColumnIndex("contact_field_id")));
        setFirstName(cursor.getString(cursor.getColumnIndex("firstName")));
        setSuffix(cursor.getString(cursor.getColumnIndex("name_suffix")));
        setPrefix(cursor.getString(cursor.getColumnIndex("name_prefix")));
        setMiddleName(cursor.getString(cursor.getColumnIndex("name_middle")));
        setLastName(cursor.getString(cursor.getColumnIndex("lastName")));
        setModifiedDate(cursor.getLong(cursor.getColumnIndex("modifyDate")));
        setVersion(cursor.getInt(cursor.getColumnIndex("version")));
        setStatus(cursor.getInt(cursor.getColumnIndex("contact_status")));
        setPpUriSuffix(cursor.getString(cursor.getColumnIndex("contact_pp_uri")));
        // isZangi does not read this column; it is derived from the numbers instead.
        setZangi(cursor.getInt(cursor.getColumnIndex("zangi")) == 1);
        // Flags are stored as integers, and only 1 counts as true.
        setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")) == 1);

        setInviteFriendsStatus(cursor.getInt(cursor.getColumnIndex("table_contacts_invite_friends_status")));
        setIsMyRefer(cursor.getInt(cursor.getColumnIndex("table_contacts_is_my_refer")));
        setInviteFriendText(cursor.getString(cursor.getColumnIndex("table_contacts_invite_friend_text")));
        setCreateDate(cursor.getLong(cursor.getColumnIndex("table_contacts_create_date")));

    }

    public ZangiContact() {

    }

    /**
     * Field initializers run first, so numbers is an empty list ready for readTypedList, and
     * version starts at 1 before it is overwritten.
     */
    public ZangiContact(Parcel in) {
        readFromParcel(in);
    }
}
