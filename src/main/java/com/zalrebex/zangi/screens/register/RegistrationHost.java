package com.zalrebex.zangi.screens.register;

import android.view.MenuItem;

import com.zalrebex.zangi.actions.NavigationTarget;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.VirtualNetwork;

import java.util.List;

/**
 * The registration host screen (RegistrationActivity) as its steps see it: switching screens and
 * the values gathered along the way, each read and written through a getter and a setter.
 */
public interface RegistrationHost {
    void setToolbarVisibility(boolean visibility);

    /**
     * This takes a boxed Boolean, so callers may pass null.
     */
    void setBackIconVisibility(Boolean visibility);

    void setTitle(int title);

    void hideAndShowTitleInToolBar(boolean isHide);

    void setSubscrption(Boolean subscrption);

    void isOpenAppOrNextRegistrationScreen(Boolean isOpen);

    MenuItem getConfirmButton();

    void setConfirmButton(MenuItem confirmItem);

    /**
     * Read through this getter and written through the function of the same name below, whose
     * argument may be null.
     */
    boolean getForgotBtnClickToBack();

    void forgotBtnClickToBack(Boolean flag);

    String getToken();

    void setToken(String token);

    void show(RegistrationActivity.StackEnum screens);

    boolean goBackTo(RegistrationActivity.StackEnum goBackToPage);

    boolean back();

    /**
     * The result is a boxed Integer and may be null.
     */
    void finishActivityWithResult(Integer result, NavigationTarget nextScreen);

    void gettingStartedEnded();

    /**
     * The getter returns a boxed Boolean but the setter takes a primitive; unboxing a null return
     * throws NullPointerException.
     */
    Boolean getSignInWithPassword();

    void setSignInWithPassword(boolean signInWithPassword);

    boolean getIsForgetPassword();

    void setIsForgetPassword(boolean isForgetPassword);

    String getNickName();

    void setNickName(String nickName);

    void startEngineAndShoeProgress();

    Profile getUserProfile();

    void setUSerProfile(Profile userProfile);

    List<VirtualNetwork> getVirtualNetworkList();

    void setVirtualNetworkList(List<VirtualNetwork> virtualNetworks);

    String getCountryName();

    void setCountryName(String countryName);

    String getCountryIso();

    void setCountryIso(String countryIso);

    String getCountryCode();

    void setCountryCode(String countryCode);

    String getUserNumber();

    void setUserNumber(String userNumber);

    /**
     * The setter takes a nullable Boolean while isNewUser returns a primitive.
     */
    void setIsNewUser(Boolean newUser);

    boolean isNewUser();

    String getPassword();

    void setPassword(String password);

    String getRepeatPassword();

    void setRepeatPassword(String repeatPassword);

    String getUserEmail();

    void setUserEmail(String userEmail);

    /**
     * There is no setter for the user id here.
     */
    String getUserID();

    /**
     * There is no getter for this flag here, so steps can only write it.
     */
    void setIsGeneratedPassword(boolean isGeneratedPassword);

    boolean isPasswordManuallyMode();

    void setPasswordManuallyMode(boolean isPasswordManuallyMode);

    /**
     * Both sides are boxed, so null is a third state besides true and false.
     */
    Boolean getIsAutoPinSuccessful();

    void setIsAutoPinSuccessful(Boolean isAutoPinSuccessful);

    boolean getIsForgotPasswordScreen();

    void setIsForgotPasswordScreen(boolean isForgotPasswordScreen);
}
