/*
 * Contract for server requests. Every request method except generateCharNumericPassword takes a
 * ResultCallback as its last parameter and returns void, so results arrive only through that
 * callback. Unlike the other contracts it declares its own boolean start and stop rather than
 * extending Startable. The requests cover password and verification, pin checks, virtual networks
 * and joined services, sign-in and account creation, and the Sc-prefixed search, friend, email,
 * subscription and home-page queries.
 */
package com.zalrebex.zangi.core.api2;

import com.zalrebex.zangi.core.interfaces.ResultCallback;

public interface ServerRequestApi {
    boolean stop();

    boolean start();

    void setPassword(String pass, ResultCallback callback);

    void requestPaidData(ResultCallback callback);

    void getVerify(String dest, String login, String session, String msisdn, boolean isOpenPortListener, ResultCallback callback);

    /**
     * Eighteen parameters: fifteen Strings in fixed order, a boxed Boolean is_enable, a primitive
     * isOpenPortListener and the callback; adjacent String arguments can be swapped without a
     * compile error, so match callers by position.
     */
    void setVerify(String dest, String login, String session, String formatedCountryPrefix, String alHashKey, String phoneNumber, String gcmId, String imsi, String virtualMoney, String version, String language, String pin, Boolean is_enable, String macAddress, String dbExtraParam, String androidId, boolean isOpenPortListener, ResultCallback callback);

    void requestCreditData(ResultCallback callback);

    void checkNumber(String dest, String login, ResultCallback callback);

    void checkNumberV3(String secret, String toNumber, String addon, ResultCallback callback);

    /**
     * rsec, toNumber, sc, platform, language, hash and appVersion appear in this same order here
     * and in the password login, forgot-password update, nickname sign-in, account creation and
     * email sign-in requests.
     */
    void checkPinCode(String dest, String login, String code, String secret, String rsec, String toNumber, String sc, String platform, String language, String hash, String appVersion, Boolean isVerified, String hashtagParams, String cmd, String formatedCountryPrefix, boolean isNeedSetPassword, ResultCallback callback);

    void requestJoinVirtualNetwork(String url, ResultCallback callback);

    void requestGetVirtualNetwork(String url, ResultCallback callback);

    void liveService(String token, String ownerId, ResultCallback callback);

    /**
     * Takes a boxed Long network id, while joining and reading a virtual network take a URL
     * string.
     */
    void leaveVirtualNetwork(Long virtualNetworkId, ResultCallback callback);

    void loginUserByPassword(String password, String login, String secret, String rsec, String toNumber, String sc, String platform, String language , String hash, String appVersion, String cmd, ResultCallback callback);

    void registerLoginUser(String secret, String toNumber, ResultCallback callback);

    void getLocation(ResultCallback callback);

    /**
     * The one request method that returns its result directly instead of through a callback.
     */
    String generateCharNumericPassword();

    void requestForgotPassword(String cmd, String login, ResultCallback callback);

    void requestForgotPasswordSetPin(String login, String code, ResultCallback callback);

    void requestForgotPasswordUpdatePassword(String newPassword, String passwordVerification, String code, String login, String rsec, String toNumber, String sc, String platform, String language, String hash, String appVersion, String result, String cmd, ResultCallback callback);

    void joinService(String url, ResultCallback callback);

    void requestScSearchUser(String firstname, ResultCallback callback);

    void requestScSignInByNicknamePassword(String rsec, String toNumber, String sc, String platform, String language, String hash, String appVersion, String timeZone, String cmd, String nickname, String pass, boolean isAgentLogin, ResultCallback callback);

    void requestScCreateNewAccunt(String rsec, String toNumber, String sc, String platform, String language, String hash, String appVersion, String timeZone, String cmd, String nickname, String pass, String email, boolean isAgentLogin, ResultCallback callback);

    void requestScSetUserReference(String referenceId, ResultCallback callback);

    void requestScGetFriendList(ResultCallback callback);

    void requestScGetUserPanelUrl(ResultCallback callback);

    void requestScGetSubscriptionInfo(ResultCallback callback);

    void requestScEmailSetup(String email, String domain, ResultCallback callback);

    void requestScEmailVerify(String email, String token, ResultCallback callback);

    void requestGetJoinedServiceList(ResultCallback callback);

    void requestGetServicesByToken(String serviceToken, ResultCallback callback);

    void requestScGetHomePageItems(ResultCallback callback);

    /**
     * Paging arguments are Strings named skip and limit here and start and limit in the preference
     * query, while requestSCSetupHomePage takes them as ints.
     */
    void requestScGetHomePageUpdates(String skip, String limit, ResultCallback callback);

    void requestScGetHomePageNewMembers(String skip, String limit, ResultCallback callback);

    void requestScGetHomePageBasedOnPreference(String start, String limit, ResultCallback callback);


    void requestGetSociosProfie(String profileId, ResultCallback callback);

    void requestSCSetupHomePage(int start, int limit, ResultCallback callback);

    void requestSetSociosProfie(String rsec, ResultCallback callback);

    void requestSignInByEmail(String rsec, String toNumber, String sc, String platform, String language, String hash, String appVersion, String timeZone, String password, String email, ResultCallback callback);

}
