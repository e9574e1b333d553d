/*
 * Contract for the user's own Profile and other profiles: reads the token, number and stored
 * string values, saves or updates a Profile through several overloads, sets single fields, and
 * looks profiles up by chat id or login.
 */
package com.zalrebex.zangi.core.api2;

import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.services.impl.ProfileSaveCallback;

public interface ProfileManager extends Startable {
    String getToken();

    void updateProfile(Profile myProfile, String sound);

    void updateProfile(Profile myProfile, String no, String nickname);

    void updateProfile(Profile p, String lang, String phone, String email, ProfileSaveCallback callback);

    /**
     * Three updateProfileFields overloads share the name: this one ends in a boolean, the others
     * take four or five strings, the fifth a verification code.
     */
    void updateProfileFields(String no, String nickname, String number, boolean encrypted);

    void clearCache();

    void setValue(String last_password_send_time, String value);

    Profile getMyProfile();

    void updateProfileFields(String secret, String rsec, String hash, String gBriefText);

    void updateProfileFields(String secret, String rsec, String hash, String gBriefText, String verificationCode);

    Profile findProfile(String chatId);

    void updateProfile(Profile myProfile, String no, String nickname, String secret);

    /**
     * setFlag and setFlag2 have the same signature.
     */
    boolean setFlag(String key, boolean isDefault);

    void updateProfile(String key, Profile profile);

    /**
     * setUsername and setUserName differ only in letter case and both take one string.
     */
    void setUsername(String username);

    boolean setFlag2(String key, boolean aDefault);

    void setPhone(String number);

    void setStatus(String inactive);

    void setUserName(String username);

    String getEncrypted(String chatId);

    void setOnline(boolean isOnline, String chatId);

    void saveContactNumber(ContactNumber phone, Long arg1);

    String getValue(String value);

    Profile getProfile(String login);

    void setLanguage(String code);

    String getNumber();

    void saveProfile(Profile myProfile, String code, String format);

    void setSecret(String secret);

    /**
     * This one-argument saveProfile returns a boolean; the three-argument form returns nothing.
     */
    boolean saveProfile(Profile myProfile);

    void clearProfile();
}
