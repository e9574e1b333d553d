/*
 * Sends the app's server API calls and turns each JSON reply into a typed ServiceResult. Each
 * endpoint method fills a parameter map (or a JSON string) for one ApiMethod URL and hands it to
 * postAndParse or postJsonAndParse. postAndParse either sends the request over HTTP or hands it to
 * the engine by request id and blocks until ResponseCallback delivers the matching reply. Over
 * HTTP it sends a form POST by default, or a query GET or DELETE when a one-shot flag is set. The
 * single instance shares the one-shot flags and the static pendingResponses map across all
 * callers. postAndParse and postJsonAndParse turn every exception into a null result.
 */
package com.zalrebex.zangi.core.services.impl;

import android.text.TextUtils;
import android.util.Base64;

import com.zalrebex.zangi.core.endtoend.SendKeysJson;
import com.zalrebex.zangi.core.api.ApiMethod;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiContactsSet;
import com.zalrebex.zangi.core.model.http.CallBackCallOutPriceName;
import com.zalrebex.zangi.core.model.http.EmailRegistrationResponse;
import com.zalrebex.zangi.core.model.http.HomePageAvatarAndFocusListUpdate;
import com.zalrebex.zangi.core.model.http.LeaveVirtualNetwork;
import com.zalrebex.zangi.core.model.http.LoginResultItem;
import com.zalrebex.zangi.core.model.http.NewUsersAndBasedOnInterestsUsersModel;
import com.zalrebex.zangi.core.model.http.ProfileRecuestObject;
import com.zalrebex.zangi.core.model.http.RateResponse;
import com.zalrebex.zangi.core.model.http.RatesListItem;
import com.zalrebex.zangi.core.model.http.ResultBody;
import com.zalrebex.zangi.core.model.http.SCGetFriendModel;
import com.zalrebex.zangi.core.model.http.SCHomePageRequestObject;
import com.zalrebex.zangi.core.model.http.ScSearchResultObj;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.model.http.SponsorResponse;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.http.UserProfileObject;
import com.zalrebex.zangi.core.model.http.UserRegistrationStatus;
import com.zalrebex.zangi.core.model.http.VirtualNetwork;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangi.core.model.http.ZangiUserBalance;
import com.zalrebex.zangi.core.api2.CallService;
import com.zalrebex.zangi.core.utils.CreditListInoItem;
import com.zalrebex.zangi.core.utils.PaidListInfoItem;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.core.wrapper.CallEventListener;
import com.zalrebex.zangi.ZangiEngine;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.internal.LinkedTreeMap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpRequestService implements CallService {
    private static final String TAG;
    /**
     * volatile so that the unlocked read in getInstance sees a fully constructed instance when
     * another thread published it.
     */
    private static volatile HttpRequestService instance;
    /**
     * Maps an engine request id to the holder its caller waits on. postAndParse adds the entry
     * before handing the request to the engine, and either ResponseCallback or postAndParse's
     * finally block removes it, so an entry lives for at most one request.
     */
    static Map<String, ResponseHolder> pendingResponses;
    /**
     * One-shot flags: a caller sets one just before postAndParse, and the flag is cleared when the
     * next HTTP request is sent. They are shared by every caller of the singleton, so the methods
     * that set one hold the instance lock until their request has been sent.
     */
    private boolean useGetTransport;
    /**
     * Armed only by joinNetwork. sendPostForm reads it in access-header mode and then adds the
     * x-access-prefix header once.
     */
    private boolean prefixHeaderPending;
    private boolean deleteTransportPending;

    static {
        TAG = "com.zalrebex.zangi.core.services.impl.c3";
        // Wrapped as a synchronized map so that the requester's put and remove and the callback's
        // remove don't race when they run on different threads.
        pendingResponses = Collections.synchronizedMap(new HashMap<String, ResponseHolder>());
        instance = null;
    }

    /**
     * Mailbox for one engine reply. body stays null until ResponseCallback fills it, and the
     * waiting caller treats null as not yet answered.
     */
    static class ResponseHolder {
        public String body = null;
    }

    /**
     * Registering the callback in the only constructor means the listener is in place before any
     * request can reach the engine path, since every request needs the instance first. All three
     * flags start cleared, so the first HTTP request is a form POST.
     */
    protected HttpRequestService() {
        useGetTransport = false;
        prefixHeaderPending = false;
        deleteTransportPending = false;
        ZangiWrapper.setRequestCallBack(new ResponseCallback());
    }

    /**
     * Double-checked locking. The unlocked read skips the class lock once the instance exists, and
     * the second read inside the lock stops two threads that both saw null from building two
     * instances and registering two callbacks.
     */
    public static HttpRequestService getInstance() {
        HttpRequestService localInstance = instance;
        if (localInstance == null) {
            synchronized (HttpRequestService.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new HttpRequestService();
                }
            }
        }
        return localInstance;
    }

    /**
     * Does no work and always reports false.
     */
    @Override
    public boolean start() {
        return false;
    }

    /**
     * Only logs and reports false. pendingResponses is left alone, so callers already blocked on
     * an engine reply keep waiting until their own deadline.
     */
    @Override
    public boolean stop() {
        Logger.info(TAG, "stop");
        return false;
    }

    /**
     * Receives replies for the engine path. The id is the request id that postAndParse passed to
     * ZangiWrapper.httpRequest.
     */
    static class ResponseCallback implements CallEventListener {
        @Override
        public void onCallEvent(String id, String body) {
            // Removing rather than reading the entry delivers each reply at most once. If the
            // caller already timed out and its finally block removed the id, or the id is unknown,
            // holder is null and the reply is dropped.
            ResponseHolder holder = HttpRequestService.pendingResponses.remove(id);
            if (holder != null) {
                // The body is written before notifyAll so that a woken waiter finds it. A null
                // body from the engine leaves the waiter looping until its deadline.
                holder.body = body;
                synchronized (holder) {
                    holder.notifyAll();
                }
            }
        }
    }

    /**
     * Both counts go out as decimal strings, for example 3 becomes "3". The call always uses HTTP,
     * and with no flag set that means a form POST.
     */
    ServiceResult<String> setupHomePage(int newMembers, int basedOnPreference) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("basedOnPreference", String.valueOf(basedOnPreference));
        map.put("newMembers", String.valueOf(newMembers));
        return (ServiceResult<String>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.SC_SETUP_HOME_PAGE.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, false);
    }

    /**
     * join is sent as "1" or "0". Passing true routes the request through the engine path, so the
     * call returns null when the presence service is not connected.
     */
    public ServiceResult<Boolean> setUserSettings(boolean join) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        map.put("join", join ? "1" : "0");
        return (ServiceResult<Boolean>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.SET_USER_SETTINGS.ordinal()), map, new TypeReference<ServiceResult<Boolean>>() {
        }, true);
    }

    /**
     * Sends an empty map, so sendPostForm writes a zero-byte body with Content-Length 0. The reply
     * body decodes into the home page object.
     */
    ServiceResult<SCHomePageRequestObject> getHomePageItems() {
        HashMap<String, String> map = new HashMap<String, String>();
        return (ServiceResult<SCHomePageRequestObject>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.SC_GET_HOME_PAGE_ITEMS.ordinal()), map, new TypeReference<ServiceResult<SCHomePageRequestObject>>() {
        }, false);
    }

    /**
     * obj is posted verbatim as the request body through postJson, so the caller must pass JSON
     * text that is already serialized. This path always uses HTTP and never the engine.
     */
    ServiceResult<Object> setSocioProfile(String obj) {
        return (ServiceResult<Object>) this.postJsonAndParse(ZangiWrapper.getUrlByType(ApiMethod.SC_SET_SOCIOS_PROFILE.ordinal()), obj, new TypeReference<ServiceResult<List<Object>>>() {
        });
    }

    public ServiceResult<ProfileRecuestObject> getSocioProfile(String number, boolean vnType) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("number", number);
        return (ServiceResult<ProfileRecuestObject>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.SC_GET_SOCIOS_PROFILE.ordinal()), map, new TypeReference<ServiceResult<ProfileRecuestObject>>() {
        }, vnType);
    }

    /**
     * key is posted as the raw body, not as a form field, so the caller supplies the exact text
     * the endpoint expects. The call always goes over HTTP.
     */
    public ServiceResult<List<ScSearchResultObj>> searchUser(String key) {
        return (ServiceResult<List<ScSearchResultObj>>) this.postJsonAndParse(ZangiWrapper.getUrlByType(ApiMethod.SC_SEARCH_USER.ordinal()), key, new TypeReference<ServiceResult<List<ScSearchResultObj>>>() {
        });
    }

    public synchronized ServiceResult<SponsorResponse> getSponsor(String sponsor, boolean vnType) {
        // Sets the one-shot GET flag that postAndParse clears. It is set only when vnType is
        // false, since the RTMP path ignores it.
        useGetTransport = !vnType;
        // With vnType false the GET flag is armed, so the sponsor travels on the URL, as
        // ?sponsor=value, instead of in a body.
        Map<String, String> map = new HashMap<String, String>();
        map.put("sponsor", sponsor);
        return (ServiceResult<SponsorResponse>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.SC_GET_SPONSOR.ordinal()), map, new TypeReference<ServiceResult<SponsorResponse>>() {
        }, vnType);
    }

    /**
     * Two form fields, to and message. URL encoding turns spaces in the message into '+', so "hi
     * there" is sent as hi+there.
     */
    public ServiceResult<String> sendSms(String number, String text, boolean vnType) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("to", number);
        map.put("message", text);
        return (ServiceResult<String>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.SEND_SMS.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, vnType);
    }

    /**
     * Package-private. The token is one form field, and the reply body decodes into a plain
     * string-to-string map.
     */
    ServiceResult<Map<String, String>> getServicesByToken(String token, boolean vnType) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("token", token);
        return (ServiceResult<Map<String, String>>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.GET_SERVICES_BY_TOKEN.ordinal()), map, new TypeReference<ServiceResult<Map<String, String>>>() {
        }, vnType);
    }

    /**
     * platformId is always "2". The nickname is the only user value sent.
     */
    public ServiceResult<SignInResponse> forgotPassword(String nickname, String pushToken, boolean vnType) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("nickname", nickname);
        map.put("platformId", "2");
        return (ServiceResult<SignInResponse>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.FORGOT_PASSWORD.ordinal()), map, new TypeReference<ServiceResult<SignInResponse>>() {
        }, vnType);
    }

    /**
     * Sends the nickname together with verifyCode to the FORGOT_PASSWORD_SET_PIN endpoint. The
     * reply body is a plain string.
     */
    public ServiceResult<String> forgotPasswordSetPin(String nickname, String verifyCode, boolean vnType) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("nickname", nickname);
        map.put("verifyCode", verifyCode);
        return (ServiceResult<String>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.FORGOT_PASSWORD_SET_PIN.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, vnType);
    }

    /**
     * Always uses HTTP. The password travels URL-encoded as a form field in the POST body, not on
     * the URL.
     */
    public ServiceResult<LoginResultItem> setPassword(String password) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("password", password);
        return (ServiceResult<LoginResultItem>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.SET_PASSWORD.ordinal()), map, new TypeReference<ServiceResult<LoginResultItem>>() {
        }, false);
    }

    /**
     * Picks the endpoint by auth mode. Plain auth adds an empty reseller field and calls
     * REGISTER3; otherwise REGISTER_USER gets the same four fields. Always uses HTTP. postAndParse
     * calls this method itself when a reply says the user is not logged in, passing the stored
     * credentials and the ENGINE_VERSION value as the third argument.
     */
    public ServiceResult<LoginResultItem> register(String nickname, String password, String pushToken) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("password", password);
        map.put("version", pushToken);
        map.put("username", nickname);
        map.put("android", "1");
        if (AppConstants.USE_PLAIN_AUTH) {
            map.put("reseller", "");
            return (ServiceResult<LoginResultItem>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.REGISTER3.ordinal()), map, new TypeReference<ServiceResult<LoginResultItem>>() {
            }, false);
        }
        return (ServiceResult<LoginResultItem>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.REGISTER_USER.ordinal()), map, new TypeReference<ServiceResult<LoginResultItem>>() {
        }, false);
    }

    /**
     * Paging window for the home page updates. offset and limit are passed through as given, with
     * no conversion or range check.
     */
    ServiceResult<HomePageAvatarAndFocusListUpdate> getHomePageUpdates(String offset, String limit) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("offset", offset);
        map.put("limit", limit);
        return (ServiceResult<HomePageAvatarAndFocusListUpdate>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.GET_HOME_PAGE_UPDATES.ordinal()), map, new TypeReference<ServiceResult<HomePageAvatarAndFocusListUpdate>>() {
        }, false);
    }

    /**
     * Synchronized so that this call's own request consumes the GET flag set here. postAndParse
     * re-enters the same lock, so no other flag-setting method can run in between.
     */
    synchronized ServiceResult<Object> leaveServices(String serviceId, boolean vnType) {
        useGetTransport = !vnType;
        Map<String, String> map = new HashMap<String, String>();
        map.put("serviceId", serviceId);
        return (ServiceResult<Object>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.LEAVE_SERVICES.ordinal()), map, new TypeReference<ServiceResult<Object>>() {
        }, vnType);
    }

    /**
     * Same one-shot GET pattern as leaveServices. Over HTTP the serviceId goes on the query
     * string, for example ?serviceId=7.
     */
    synchronized ServiceResult<Map<String, String>> joinServices(String serviceId, boolean vnType) {
        useGetTransport = !vnType;
        Map<String, String> map = new HashMap<String, String>();
        map.put("serviceId", serviceId);
        return (ServiceResult<Map<String, String>>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.JOIN_SERVICES.ordinal()), map, new TypeReference<ServiceResult<Map<String, String>>>() {
        }, vnType);
    }

    /**
     * Arms the GET flag only for HTTP, so the token is sent as a query parameter. On the engine
     * path it is sent inside the JSON body.
     */
    public synchronized ServiceResult<VirtualNetwork> getJoinedNetwork(String token, boolean vnType) {
        useGetTransport = !vnType;
        Map<String, String> map = new HashMap<String, String>();
        map.put("token", token);
        return (ServiceResult<VirtualNetwork>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.GET_JOINED_NETWORK.ordinal()), map, new TypeReference<ServiceResult<VirtualNetwork>>() {
        }, vnType);
    }

    /**
     * networkId is turned into text with toString, so a null id throws NullPointerException before
     * any request is sent. That exception is not caught here and reaches the caller.
     */
    @SuppressWarnings("unchecked")
    public synchronized ServiceResult<LeaveVirtualNetwork> leaveNetwork(Long networkId, boolean vnType) {
        useGetTransport = !vnType;
        Map<String, String> map = new HashMap<String, String>();
        map.put("networkId", networkId.toString());
        return (ServiceResult<LeaveVirtualNetwork>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.LEAVE_NETWORK.ordinal()), map, new TypeReference<ServiceResult<LeaveVirtualNetwork>>() {
        }, vnType);
    }

    /**
     * Unlike the other network calls, this one stays a POST. It arms prefixHeaderPending instead,
     * so sendPostForm adds the x-access-prefix header to this request when access headers are in
     * use.
     */
    @SuppressWarnings("unchecked")
    public synchronized ServiceResult<VirtualNetwork> joinNetwork(String token, boolean vnType) {
        prefixHeaderPending = !vnType;
        Map<String, String> map = new HashMap<String, String>();
        map.put("token", token);
        return (ServiceResult<VirtualNetwork>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.JOIN_NETWORK.ordinal()), map, new TypeReference<ServiceResult<VirtualNetwork>>() {
        }, vnType);
    }

    /**
     * Sends the code in a field named country. It goes as a form POST over HTTP unless vnType
     * routes it to the engine.
     */
    public ServiceResult<String> deleteRoamingNumberIso(String id, boolean vnType) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("country", id);
        return (ServiceResult<String>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.DELETE_ROAMING_NUMBER_ISO.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, vnType);
    }

    /**
     * Uses the same deviceID and android field names as the non-access-header layout of
     * registerPushNotification, with android always "true".
     */
    public ServiceResult<String> unregisterPushNotification(String pushToken, boolean vnType) {
        Logger.info(HttpRequestService.TAG, "unRegisterPushNotification");
        Map<String, String> map = new HashMap<String, String>();
        map.put("deviceID", pushToken);
        map.put("android", "true");
        return (ServiceResult<String>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.UNREGISTER_PUSH_NOTIFICATION.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, vnType);
    }

    /**
     * Two payload layouts. Without access headers it sends the deviceID, android, version and
     * osVersion fields. With them it sends pushToken, engineVersion, appVersion, platform (always
     * "2") and platform_version, plus an empty voipPushToken, and voipToken goes in the resource
     * field. Always uses HTTP.
     */
    public ServiceResult<String> registerPushNotification(final String deviceToken, final String engineVersion, final String platformVersion, final String appVersion, final String voipToken) throws IOException {
        Logger.info(HttpRequestService.TAG, "registerPushNotification");
        Map<String, String> map = new HashMap<String, String>();
        if (!AppConstants.USE_ACCESS_HEADERS) {
            map.put("deviceID", deviceToken);
            map.put("android", "true");
            map.put("version", engineVersion);
            map.put("osVersion", platformVersion);
        } else {
            map.put("pushToken", deviceToken);
            map.put("voipPushToken", "");
            map.put("engineVersion", engineVersion);
            map.put("appVersion", appVersion);
            map.put("platform", "2");
            map.put("platform_version", platformVersion);
            map.put("resource", voipToken);
        }
        return (ServiceResult<String>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.REGISTER_PUSH_NOTIFICATION.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, false);
    }

    /**
     * Request with an empty map, always over HTTP. The reply body is a single string.
     */
    public ServiceResult<String> getStripeKey() {
        Logger.info(HttpRequestService.TAG, "getStripeKey");
        HashMap<String, String> map = new HashMap<String, String>();
        return (ServiceResult<String>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.STRIPE_KEY.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, false);
    }

    /**
     * Unlike getUserPanelUrl, this method leaves the GET flag alone, so over HTTP it is a form
     * POST with an empty body.
     */
    public ServiceResult<String> getDeepLink(boolean viaRtmpTransport) {
        Map<String, String> map = new HashMap<String, String>();
        return (ServiceResult<String>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.GET_DEEP_LINK.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, viaRtmpTransport);
    }

    /**
     * Over HTTP this becomes a GET on the bare URL, because with no parameters sendQueryGet
     * appends no '?'.
     */
    public synchronized ServiceResult<String> getUserPanelUrl(boolean viaRtmpTransport) {
        useGetTransport = !viaRtmpTransport;
        Map<String, String> map = new HashMap<String, String>();
        return (ServiceResult<String>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.SC_GET_USER_PANEL_URL.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, viaRtmpTransport);
    }

    /**
     * The code goes in the card field, and the reply body decodes to a Boolean.
     */
    public ServiceResult<Boolean> chargingCard(String code, boolean viaRtmpTransport) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        map.put("card", code);
        return (ServiceResult<Boolean>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.CHARGING_CARD.ordinal()), map, new TypeReference<ServiceResult<Boolean>>() {
        }, viaRtmpTransport);
    }

    /**
     * Three form fields: the package id, language and os. The reply body is one sticker package
     * item.
     */
    public ServiceResult<StickerListItem> getPackage(String stickerPackageId, String language, boolean viaRtmpTransport, String os) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("stickerPackageId", stickerPackageId);
        map.put("language", language);
        map.put("os", os);
        return (ServiceResult<StickerListItem>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.GET_PACKAGE.ordinal()), map, new TypeReference<ServiceResult<StickerListItem>>() {
        }, viaRtmpTransport);
    }

    /**
     * The callee number goes in a single field, and the reply body is a string.
     */
    public ServiceResult<String> callback(String callee, boolean viaRtmpTransport) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        map.put("callee", callee);
        return (ServiceResult<String>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.CALLBACK.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, viaRtmpTransport);
    }

    /**
     * Paging request for the preference-based list. The offset and limit strings are sent
     * unchanged, and the reply is a list of user models.
     */
    ServiceResult<ArrayList<NewUsersAndBasedOnInterestsUsersModel>> getHomePageBasedOnPreference(final String offset, final String limit) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("offset", offset);
        map.put("limit", limit);
        return (ServiceResult<ArrayList<NewUsersAndBasedOnInterestsUsersModel>>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.GET_HOME_PAGE_BASED_ON_PREFERENCE.ordinal()), map, new TypeReference<ServiceResult<ArrayList<NewUsersAndBasedOnInterestsUsersModel>>>() {
        }, false);
    }

    /**
     * Same request shape as getHomePageBasedOnPreference. Only the endpoint differs.
     */
    ServiceResult<ArrayList<NewUsersAndBasedOnInterestsUsersModel>> getHomePageNewMembers(String offset, String limit) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("offset", offset);
        map.put("limit", limit);
        return (ServiceResult<ArrayList<NewUsersAndBasedOnInterestsUsersModel>>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.GET_HOME_PAGE_NEW_MEMBERS.ordinal()), map, new TypeReference<ServiceResult<ArrayList<NewUsersAndBasedOnInterestsUsersModel>>>() {
        }, false);
    }

    /**
     * Empty request over HTTP. The reply body decodes into a list of friend models.
     */
    ServiceResult<ArrayList<SCGetFriendModel>> getFriendList() {
        HashMap<String, String> map = new HashMap<String, String>();
        return (ServiceResult<ArrayList<SCGetFriendModel>>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.SC_GET_FRIEND_LIST.ordinal()), map, new TypeReference<ServiceResult<ArrayList<SCGetFriendModel>>>() {
        }, false);
    }

    /**
     * Empty request. The reply body decodes into a plain string map.
     */
    public ServiceResult<Map<String, String>> getLocation(boolean vnType) throws IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        return (ServiceResult<Map<String, String>>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.LOCATION.ordinal()), map, new TypeReference<ServiceResult<Map<String, String>>>() {
        }, vnType);
    }

    /**
     * Empty request. The reply body is a list of integers.
     */
    public ServiceResult<List<Integer>> getMyStickers(boolean viaRtmpTransport) {
        HashMap<String, String> map = new HashMap<String, String>();
        return (ServiceResult<List<Integer>>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.GET_MY_STICKERS.ordinal()), map, new TypeReference<ServiceResult<List<Integer>>>() {
        }, viaRtmpTransport);
    }

    /**
     * Empty request. Jackson decodes each element of the reply list into the declared map type.
     */
    ServiceResult<ArrayList<LinkedTreeMap<String, String>>> getJoinedServices(boolean viaRtmpTransport) {
        HashMap<String, String> map = new HashMap<String, String>();
        return (ServiceResult<ArrayList<LinkedTreeMap<String, String>>>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.GET_JOINED_SERVICES.ordinal()), map, new TypeReference<ServiceResult<ArrayList<LinkedTreeMap<String, String>>>>() {
        }, viaRtmpTransport);
    }

    /**
     * Arms the GET flag for HTTP, so this becomes a parameterless GET on the bare URL.
     */
    synchronized ServiceResult<ArrayList<CreditListInoItem>> getPaymentHistory(boolean viaRtmpTransport) {
        useGetTransport = !viaRtmpTransport;
        HashMap<String, String> map = new HashMap<String, String>();
        return (ServiceResult<ArrayList<CreditListInoItem>>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.GET_PAYMENT_HISTORY.ordinal()), map, new TypeReference<ServiceResult<ArrayList<CreditListInoItem>>>() {
        }, viaRtmpTransport);
    }

    /**
     * Same one-shot GET pattern as getPaymentHistory, against the call history endpoint.
     */
    synchronized ServiceResult<ArrayList<PaidListInfoItem>> getCallHistory(boolean viaRtmpTransport) {
        useGetTransport = !viaRtmpTransport;
        HashMap<String, String> map = new HashMap<String, String>();
        return (ServiceResult<ArrayList<PaidListInfoItem>>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.GET_CALL_HISTORY.ordinal()), map, new TypeReference<ServiceResult<ArrayList<PaidListInfoItem>>>() {
        }, viaRtmpTransport);
    }

    public ServiceResult<ZangiUserBalance> getUserBalance(boolean viaRtmpTransport) {
        HashMap<String, String> map = new HashMap<String, String>();
        return (ServiceResult<ZangiUserBalance>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.GET_USER_BALANCE.ordinal()), map, new TypeReference<ServiceResult<ZangiUserBalance>>() {
        }, false);
    }

    /**
     * amount and currency are sent only as a pair: if either is null, both are left out. Passing
     * true sends this through the engine path, so it needs a connected presence service.
     */
    public ServiceResult<Boolean> purchaseAndroid(String id, String receipt, String signature, String localizedPrice, String currency) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        map.put("packageName", id);
        map.put("productId", receipt);
        map.put("token", signature);
        if (localizedPrice != null && currency != null) {
            map.put("amount", localizedPrice);
            map.put("currency", currency);
        }
        return (ServiceResult<Boolean>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.ANDROID_PURCHASES.ordinal()), map, new TypeReference<ServiceResult<Boolean>>() {
        }, true);
    }

    /**
     * Same field layout and pairing rule as purchaseAndroid, but it goes to the subscription
     * endpoint over HTTP.
     */
    public ServiceResult<Boolean> subscribe(String id, String receipt, String signature, String localizedPrice, String currency) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        map.put("packageName", id);
        map.put("productId", receipt);
        map.put("token", signature);
        if (localizedPrice != null && currency != null) {
            map.put("amount", localizedPrice);
            map.put("currency", currency);
        }
        return (ServiceResult<Boolean>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.SUBSCRIPTION.ordinal()), map, new TypeReference<ServiceResult<Boolean>>() {
        }, false);
    }

    /**
     * The number is sent in the username field.
     */
    public ServiceResult<UserProfileObject> getProfile(String number, boolean viaRtmpTransport) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("username", number);
        return (ServiceResult<UserProfileObject>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.PROFILE_GET.ordinal()), map, new TypeReference<ServiceResult<UserProfileObject>>() {
        }, viaRtmpTransport);
    }

    /**
     * A null image becomes an empty img field, so URL encoding never receives null for it. The
     * names are sent as given.
     */
    public ServiceResult<Boolean> updateProfile(String firstName, String lastName, String image, boolean viaRtmpTransport) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("fName", firstName);
        map.put("lName", lastName);
        map.put("img", (image == null) ? "" : image);
        return (ServiceResult<Boolean>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.PROFILE_EDIT.ordinal()), map, new TypeReference<ServiceResult<Boolean>>() {
        }, viaRtmpTransport);
    }

    /**
     * Both auth modes send the countryCode and username fields to the CHECK_NUMBER endpoint.
     */
    public ServiceResult<String> checkNumber(String username, String countryCode, boolean viaRtmpTransport) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("countryCode", countryCode);
        if (AppConstants.USE_PLAIN_AUTH) {
            map.put("username", username);
            return (ServiceResult<String>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.CHECK_NUMBER.ordinal()), map, new TypeReference<ServiceResult<String>>() {
            }, viaRtmpTransport);
        }
        map.put("username", username);
        return (ServiceResult<String>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.CHECK_NUMBER.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, viaRtmpTransport);
    }

    /**
     * The username is always sent. Access-header mode adds countryCode and regionCode; otherwise
     * only language is added.
     */
    public ServiceResult<String> getVerify(String number, String countryCode, String language, String regionCode, boolean viaRtmpTransport) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("username", number);
        if (AppConstants.USE_ACCESS_HEADERS) {
            map.put("countryCode", countryCode);
            map.put("regionCode", regionCode);
        } else {
            map.put("language", language);
        }
        return (ServiceResult<String>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.GET_VERIFY.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, viaRtmpTransport);
    }

    /**
     * Empty request, and the reply body is a single string.
     */
    public ServiceResult<String> getUserMining(boolean viaRtmpTransport) {
        HashMap<String, String> map = new HashMap<String, String>();
        return (ServiceResult<String>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.GET_USER_MINING.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, viaRtmpTransport);
    }

    /**
     * Sends the email with a regionCode. signInByEmail later sends the same email together with a
     * verifyCode.
     */
    public ServiceResult<String> validateByEmail(String email, String regionCode, boolean viaRtmpTransport) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("email", email);
        map.put("regionCode", regionCode);
        return (ServiceResult<String>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.VALIDET_BY_EMAIL.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, viaRtmpTransport);
    }

    /**
     * Ten fields in the snake_case names the endpoint expects. The argument e fills the email
     * field and pushToken fills device_token.
     */
    public ServiceResult<EmailRegistrationResponse> signInByEmail(String regionCode, String model, String platformVersion, String appVersion, String platform, String pushToken, String verifyCode, String e, String engineVersion, String lang, boolean viaRtmpTransport) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("regionCode", regionCode);
        map.put("device_name", model);
        map.put("platform_version", platformVersion);
        map.put("app_version", appVersion);
        map.put("platform", platform);
        map.put("device_token", pushToken);
        map.put("verifyCode", verifyCode);
        map.put("email", e);
        map.put("engine_version", engineVersion);
        map.put("language", lang);
        return (ServiceResult<EmailRegistrationResponse>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.SIGN_IN_BY_EMAIL.ordinal()), map, new TypeReference<ServiceResult<EmailRegistrationResponse>>() {
        }, viaRtmpTransport);
    }

    /**
     * dev is always "1". platform carries deviceInfo, pushToken carries pushZangiToken, and the
     * argument named pushToken becomes device_token.
     */
    public ServiceResult<SignInResponse> signInByEmailPassword(String email, String password, String pushToken, String model, String platformVersion, String appVersion, String engineVersion, String lang, String deviceInfo, String pushZangiToken, boolean viaRtmpTransport) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("email", email);
        map.put("password", password);
        map.put("device_token", pushToken);
        map.put("device_name", model);
        map.put("platform_version", platformVersion);
        map.put("app_version", appVersion);
        map.put("engine_version", engineVersion);
        map.put("language", lang);
        map.put("platform", deviceInfo);
        map.put("pushToken", pushZangiToken);
        map.put("dev", "1");
        return (ServiceResult<SignInResponse>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.SIGN_IN_BY_EMAIL_PASSWORD.ordinal()), map, new TypeReference<ServiceResult<SignInResponse>>() {
        }, viaRtmpTransport);
    }

    /**
     * Same field set as signInByEmailPassword, with username in place of email and dev always "1".
     */
    public ServiceResult<SignInResponse> signInByPassword(String nickname, String password, String pushToken, String model, String platformVersion, String appVersion, String engineVersion, String lang, String deviceInfo, String pushTokenZangi, boolean viaRtmpTransport) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("username", nickname);
        map.put("password", password);
        map.put("device_token", pushToken);
        map.put("device_name", model);
        map.put("platform_version", platformVersion);
        map.put("app_version", appVersion);
        map.put("engine_version", engineVersion);
        map.put("language", lang);
        map.put("platform", deviceInfo);
        map.put("pushToken", pushTokenZangi);
        map.put("dev", "1");
        return (ServiceResult<SignInResponse>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.SIGN_IN_BY_PASSWORD.ordinal()), map, new TypeReference<ServiceResult<SignInResponse>>() {
        }, viaRtmpTransport);
    }

    /**
     * platformIdStr is always "2". validateEmailAttribute is the matching call that sends the pin
     * back for the same email.
     */
    public ServiceResult<SignInResponse> updateEmailAttribute(String email, String regionCode, boolean viaRtmpTransport) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("email", email);
        map.put("regionCode", regionCode);
        map.put("platformIdStr", "2");
        return (ServiceResult<SignInResponse>) postAndParse(ZangiWrapper.getUrlByType(ApiMethod.SC_UPDATE_EMAIL_ATTRIBUTE.ordinal()), map, new TypeReference<ServiceResult<SignInResponse>>() {
        }, viaRtmpTransport);
    }

    /**
     * Sends the email together with the pin in the verifyCode field. The reply decodes as a
     * SignInResponse.
     */
    public ServiceResult<SignInResponse> validateEmailAttribute(String email, String pin, boolean viaRtmpTransport) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("email", email);
        map.put("verifyCode", pin);
        return (ServiceResult<SignInResponse>) postAndParse(ZangiWrapper.getUrlByType(ApiMethod.SC_VALIDATE_EMAIL_ATTRIBUTE.ordinal()), map, new TypeReference<ServiceResult<SignInResponse>>() {
        }, viaRtmpTransport);
    }

    /**
     * Four fields: username is sent as code and transactionId as description.
     */
    public ServiceResult<String> addCredit(String amount, String currency, String username, String transactionId, boolean viaRtmpTransport) {
        Logger.info(HttpRequestService.TAG, "addCreditAfterInvite");
        Map<String, String> map = new HashMap<String, String>();
        map.put("amount", amount);
        map.put("currency", currency);
        map.put("code", username);
        map.put("description", transactionId);
        return (ServiceResult<String>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.ADD_CREDIT.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, viaRtmpTransport);
    }

    /**
     * Uses a LinkedHashMap so the fields keep insertion order. The GET flag is also armed, so over
     * HTTP the query string lists username before amount.
     */
    public synchronized ServiceResult<Boolean> addCreditTransfer(String amount, String currency, boolean viaRtmpTransport) {
        useGetTransport = !viaRtmpTransport;
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("username", amount);
        map.put("amount", currency);
        return (ServiceResult<Boolean>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.ADD_CREDIT_TRANSFER.ordinal()), map, new TypeReference<ServiceResult<Boolean>>() {
        }, viaRtmpTransport);
    }

    /**
     * Empty request that always goes over HTTP. The reply body is a Boolean.
     */
    public ServiceResult<Boolean> checkPurchasesLimit() throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        return (ServiceResult<Boolean>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.CHECK_PURCHASES_LIMIT.ordinal()), map, new TypeReference<ServiceResult<Boolean>>() {
        }, false);
    }

    /**
     * Jackson collects the reply into a Set, so entries that are equal under ZangiRoamingNumber's
     * equals collapse into one.
     */
    public ServiceResult<Set<ZangiRoamingNumber>> getRoamingListIso(boolean viaRtmpTransport) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        return (ServiceResult<Set<ZangiRoamingNumber>>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.GET_ROAMING_LIST_ISO.ordinal()), map, new TypeReference<ServiceResult<Set<ZangiRoamingNumber>>>() {
        }, viaRtmpTransport);
    }

    /**
     * Four fields, with dev always "1". The reply body is a sticker service result item.
     */
    public ServiceResult<StickersServiceResultItem> getPackageByCountryVirus(String country, String language, String os, boolean viaRtmpTransport) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("language", country);
        map.put("country", language);
        map.put("os", os);
        map.put("dev", "1");
        return (ServiceResult<StickersServiceResultItem>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.PACKAGE_BY_COUNTRY_VIRUS.ordinal()), map, new TypeReference<ServiceResult<StickersServiceResultItem>>() {
        }, viaRtmpTransport);
    }

    /**
     * Uses the same PACKAGE_BY_COUNTRY_VIRUS endpoint as getPackageByCountryVirus and adds a tab
     * field.
     */
    public ServiceResult<StickersServiceResultItem> getPackageByTab(String tab, String os, String country, String language, boolean viaRtmpTransport) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("language", country);
        map.put("country", language);
        map.put("tab", tab);
        map.put("os", os);
        map.put("dev", "1");
        return (ServiceResult<StickersServiceResultItem>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.PACKAGE_BY_COUNTRY_VIRUS.ordinal()), map, new TypeReference<ServiceResult<StickersServiceResultItem>>() {
        }, viaRtmpTransport);
    }

    /**
     * contacts is the JSON array text of the numbers, for example ["111","222"], sent as one form
     * field. list is the JSON text of 1, which is "1". If serialization fails, the stack trace is
     * printed and the request goes out without the field that failed.
     */
    public ServiceResult<List<String>> checkNumbers(List<String> numbers, boolean viaRtmpTransport) {
        Map<String, String> map = new HashMap<String, String>();
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            map.put("contacts", objectMapper.writeValueAsString((Object) numbers));
            map.put("list", objectMapper.writeValueAsString((Object) 1));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return (ServiceResult<List<String>>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.CHECK_NUMBERS.ordinal()), map, new TypeReference<ServiceResult<List<String>>>() {
        }, viaRtmpTransport);
    }

    /**
     * Each list is sent only when it is non-empty, so with both lists empty the request carries no
     * fields. A null list throws NullPointerException out of this method, because only
     * JsonProcessingException is caught.
     */
    public ServiceResult<List<ResultBody>> checkUser(List<String> emails, List<String> numbers, boolean viaRtmpTransport) {
        Map<String, String> map = new HashMap<String, String>();
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            if (!emails.isEmpty()) {
                map.put("emailList", objectMapper.writeValueAsString((Object) emails));
            }
            if (!numbers.isEmpty()) {
                map.put("numberList", objectMapper.writeValueAsString((Object) numbers));
            }
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return (ServiceResult<List<ResultBody>>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.CHECK_USER.ordinal()), map, new TypeReference<ServiceResult<List<ResultBody>>>() {
        }, viaRtmpTransport);
    }

    /**
     * The contact is serialized to JSON and sent in the contact form field. A serialization
     * failure reaches the caller as the declared IOException, since JsonProcessingException
     * extends it.
     */
    public ServiceResult<String> addToFavorite(ZangiContact contact, boolean viaRtmpTransport) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        map.put("contact", mapper.writeValueAsString((Object) contact));
        return (ServiceResult<String>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.ADD_TO_FAVORITE.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, viaRtmpTransport);
    }

    /**
     * Posts the whole collection as a JSON array body over HTTP and logs that JSON first. The
     * reply body is a list of contacts.
     */
    public ServiceResult<List<ZangiContact>> updateContacts(Collection<ZangiContact> zangiContacts) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        String resultStr = mapper.writeValueAsString((Object) zangiContacts);
        Logger.info(TAG, "sxal -> " + resultStr);
        return (ServiceResult<List<ZangiContact>>) this.postJsonAndParse(ZangiWrapper.getUrlByType(ApiMethod.UPDATE_CONTACTS.ordinal()), resultStr, new TypeReference<ServiceResult<List<ZangiContact>>>() {
        });
    }

    /**
     * version goes out as a decimal string, for example 42 becomes "42", under the key taken from
     * AppConstants.
     */
    public ServiceResult<ZangiContactsSet> diffContacts(long version, boolean viaRtmpTransport) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        map.put(AppConstants.CONTACTS_VERSION_PARAM, String.valueOf(version));
        return (ServiceResult<ZangiContactsSet>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.DIFF_CONTACTS.ordinal()), map, new TypeReference<ServiceResult<ZangiContactsSet>>() {
        }, viaRtmpTransport);
    }

    /**
     * The endpoint answers with an integer. This method copies message and status and sets the
     * body to true only when the integer equals 1, so 0 or 2 give false. A null reply stays null,
     * and a null body leaves the Boolean body unset.
     */
    public ServiceResult<Boolean> blockContacts(List<String> userNames, String type, boolean viaRtmpTransport) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        map.put("contacts", mapper.writeValueAsString((Object) userNames));
        map.put("action", type);
        ServiceResult<Integer> res = (ServiceResult<Integer>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.BLOCK_CONTACTS.ordinal()), map, new TypeReference<ServiceResult<Integer>>() {
        }, viaRtmpTransport);
        ServiceResult<Boolean> sr = null;
        if (res != null) {
            sr = new ServiceResult<Boolean>();
            sr.setMessage(res.getMessage());
            sr.setStatus(res.getStatus());
            if (res.getBody() != null) {
                sr.setBody(res.getBody() == 1);
            }
        }
        return sr;
    }

    /**
     * Same request as blockContacts, but the reply body is kept as a list of strings with no
     * conversion.
     */
    public ServiceResult<List<String>> blockContactsList(List<String> userNames, String type, boolean viaRtmpTransport) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        map.put("contacts", mapper.writeValueAsString((Object) userNames));
        map.put("action", type);
        return (ServiceResult<List<String>>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.BLOCK_CONTACTS.ordinal()), map, new TypeReference<ServiceResult<List<String>>>() {
        }, viaRtmpTransport);
    }

    /**
     * The number goes in a single field, and the reply body is a Boolean.
     */
    public ServiceResult<Boolean> isUserRegistered(String number, boolean viaRtmpTransport) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("number", number);
        return (ServiceResult<Boolean>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.IS_USER_REGISTERED.ordinal()), map, new TypeReference<ServiceResult<Boolean>>() {
        }, viaRtmpTransport);
    }

    /**
     * The boolean argument picks the transport, and the request carries no fields.
     */
    public ServiceResult<Boolean> rateUser(boolean type) {
        HashMap<String, String> map = new HashMap<String, String>();
        return (ServiceResult<Boolean>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.RATE_USER.ordinal()), map, new TypeReference<ServiceResult<Boolean>>() {
        }, type);
    }

    /**
     * The whole roaming number object travels as JSON text in one form field, and the boolean
     * picks the transport.
     */
    public ServiceResult<String> editRoamingNumberIso(ZangiRoamingNumber roamingNumber, final boolean type) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        map.put("roamingNumber", mapper.writeValueAsString((Object) roamingNumber));
        return (ServiceResult<String>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.EDIT_ROAMING_NUMBER_ISO.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, type);
    }

    /**
     * The code is sent in the country field, the same field name deleteRoamingNumberIso uses.
     */
    public ServiceResult<String> setRoamingActiveIso(String code, boolean viaRtmpTransport) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        map.put("country", code);
        return (ServiceResult<String>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.SET_ROAMING_ACTIVE_ISO.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, viaRtmpTransport);
    }

    /**
     * Empty request, and the reply body is a list of strings.
     */
    public ServiceResult<List<String>> getStickersCountry(boolean viaRtmpTransport) {
        HashMap<String, String> map = new HashMap<String, String>();
        return (ServiceResult<List<String>>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.GET_STICKERS_COUNTRY.ordinal()), map, new TypeReference<ServiceResult<List<String>>>() {
        }, viaRtmpTransport);
    }

    /**
     * nullCheck is always "1". countryFrom fills the currency field and countryTo fills the
     * countryCode field.
     */
    public ServiceResult<RateResponse> getPrices(String countryFrom, String countryTo, boolean viaRtmpTransport) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        map.put("currency", countryFrom);
        map.put("countryCode", countryTo);
        map.put("nullCheck", "1");
        ObjectMapper mapper = new ObjectMapper();
        return (ServiceResult<RateResponse>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.PRICES.ordinal()), map, new TypeReference<ServiceResult<RateResponse>>() {
        }, viaRtmpTransport);
    }

    /**
     * Same two fields as getPrices, without nullCheck, sent to the additional prices endpoint.
     */
    public ServiceResult<RatesListItem> getAdditionalPrices(String countryFrom, String countryTo, boolean viaRtmpTransport) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        map.put("currency", countryFrom);
        map.put("countryCode", countryTo);
        return (ServiceResult<RatesListItem>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.ADDITIONAL_PRICES.ordinal()), map, new TypeReference<ServiceResult<RatesListItem>>() {
        }, viaRtmpTransport);
    }

    /**
     * amount goes out in decimal form, for example 1999 becomes "1999". The call always uses HTTP.
     */
    public ServiceResult<String> makeStripePayment(String stripeToken, long amount) {
        Logger.info(TAG, "makeStripePayment");
        Map<String, String> map = new HashMap<String, String>();
        map.put("token", stripeToken);
        map.put("amount", String.valueOf(amount));
        return (ServiceResult<String>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.STRIPE_PAYMENT.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, false);
    }

    /**
     * dev is sent as "1" or "0" from the flag. password and repeatPassword are both sent
     * unchanged.
     */
    public ServiceResult<SignInResponse> scSignInByNickname(String nickname, String password, String rePassword, String regionCode, String deviceToken, String os, String osVersion, String applicationVersion, String engineVersion, String language, String platform, String pushToken, boolean dev, boolean viaRtmpTransport) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("nickname", nickname);
        map.put("password", password);
        map.put("repeatPassword", rePassword);
        map.put("regionCode", regionCode);
        map.put("device_token", deviceToken);
        map.put("device_name", os);
        map.put("platform_version", osVersion);
        map.put("app_version", applicationVersion);
        map.put("engine_version", engineVersion);
        map.put("language", language);
        map.put("platform", platform);
        map.put("pushToken", pushToken);
        map.put("dev", (dev ? "1" : "0"));
        return (ServiceResult<SignInResponse>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.SC_SIGN_IN_BY_NICKNAME.ordinal()), map, new TypeReference<ServiceResult<SignInResponse>>() {
        }, viaRtmpTransport);
    }

    /**
     * Same fields as scSignInByNickname except repeatPassword, and dev is always "1".
     */
    public ServiceResult<SignInResponse> scSignInByNicknamePass(String nickname, String password, String regionCode, String deviceToken, String os, String osVersion, String applicationVersion, String engineVersion, String language, String platform, String pushToken, boolean dev, boolean viaRtmpTransport) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("nickname", nickname);
        map.put("password", password);
        map.put("regionCode", regionCode);
        map.put("device_token", deviceToken);
        map.put("device_name", os);
        map.put("platform_version", osVersion);
        map.put("app_version", applicationVersion);
        map.put("engine_version", engineVersion);
        map.put("language", language);
        map.put("platform", platform);
        map.put("pushToken", pushToken);
        map.put("dev", "1");
        return (ServiceResult<SignInResponse>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.SC_SIGN_IN_BY_NICKNAME_PASS.ordinal()), map, new TypeReference<ServiceResult<SignInResponse>>() {
        }, viaRtmpTransport);
    }

    /**
     * Sends authToken in the token field, plus an empty voipPushToken, with dev always "1".
     */
    public ServiceResult<SignInResponse> forgotPasswordUpdatePassword(String authToken, String nickname, String password, String rePassword, String regionCode, String deviceToken, String os, String osVersion, String applicationVersion, String engineVersion, String language, String platform, String pushToken, boolean viaRtmpTransport) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("nickname", nickname);
        map.put("token", authToken);
        map.put("password", password);
        map.put("repeatPassword", rePassword);
        map.put("regionCode", regionCode);
        map.put("device_token", deviceToken);
        map.put("device_name", os);
        map.put("platform_version", osVersion);
        map.put("app_version", applicationVersion);
        map.put("engine_version", engineVersion);
        map.put("language", language);
        map.put("platform", platform);
        map.put("pushToken", pushToken);
        map.put("voipPushToken", "");
        map.put("dev", "1");
        return (ServiceResult<SignInResponse>) postAndParse(ZangiWrapper.getUrlByType(ApiMethod.FORGOT_PASSWORD_UPDATE_PASSWORD.ordinal()), map, new TypeReference<ServiceResult<SignInResponse>>() {
        }, viaRtmpTransport);
    }

    /**
     * Passes the caller's map straight through, so its entries become the request fields as given.
     * The map is only read, never changed.
     */
    public ServiceResult<UserRegistrationStatus> getUserRegistrationStatus(Map<String, String> queryParams, final boolean viaRtmpTransport) {
        return (ServiceResult<UserRegistrationStatus>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.GET_USER_REGISTRATION_STATUS.ordinal()), queryParams, new TypeReference<ServiceResult<UserRegistrationStatus>>() {
        }, viaRtmpTransport);
    }

    /**
     * Empty request that always goes over HTTP. The reply body is a single string.
     */
    public ServiceResult<String> getSubscriptionsInfo() {
        HashMap<String, String> map = new HashMap<String, String>();
        return (ServiceResult<String>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.GET_SUBSCRIPTIONS_INFO.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, false);
    }

    /**
     * Fetches the keys stored for number, always over HTTP. The reply body decodes into
     * SendKeysJson.
     */
    @SuppressWarnings("unchecked")
    public ServiceResult<SendKeysJson> getCryptKey(String number) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("number", number);
        return (ServiceResult<SendKeysJson>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.GET_CRYPT_KEY.ordinal()), map, new TypeReference<ServiceResult<SendKeysJson>>() {
        }, false);
    }

    /**
     * The three integer ids are sent as decimal strings. Every field is logged at debug level
     * before the request is sent.
     */
    public ServiceResult<Boolean> addCryptKey(String identityKey, String sessionKey, String preKeySignature, String preKey, int signedPreKeyId, int preKeyid, int registrationID) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        map.put("identityKeyPublic", identityKey);
        map.put("signedKeyPublic", sessionKey);
        map.put("signedPreKeySignature", preKeySignature);
        map.put("sessionKeyPublic", preKey);
        map.put("signedPreKeyId", String.valueOf(signedPreKeyId));
        map.put("sessionPreKeyId", String.valueOf(preKeyid));
        map.put("registrationId", String.valueOf(registrationID));
        for (String key : map.keySet()) {
            Logger.debug(HttpRequestService.TAG, "addCryptKey = " + key + " value = " + map.get(key));
        }
        return (ServiceResult<Boolean>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.ADD_CRYPT_KEY.ordinal()), map, new TypeReference<ServiceResult<Boolean>>() {
        }, false);
    }

    public ServiceResult<String> checkIsPasswordExist(String countryCode, String number, String email) {
        Map<String, String> map = new HashMap<String, String>();
        if (!TextUtils.isEmpty(countryCode)) {
            map.put("number", email + countryCode);
        }
        if (!TextUtils.isEmpty(number)) {
            map.put("email", number);
        }
        return (ServiceResult<String>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.CHECK_IS_PASSWORD_EXIST.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, false);
    }

    /**
     * orderId is sent in the bucketId field.
     */
    public ServiceResult<Boolean> androidPayments(String orderId, boolean useRtmpTransport) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("bucketId", orderId);
        return (ServiceResult<Boolean>) postAndParse(ZangiWrapper.getUrlByType(ApiMethod.ANDROID_PAYMENTS.ordinal()), map, new TypeReference<ServiceResult<Boolean>>() {
        }, useRtmpTransport);
    }

    /**
     * The username goes in the user field, and the call always uses HTTP.
     */
    public ServiceResult<String> deleteAccount(String username) {
        Logger.info(HttpRequestService.TAG, "deleteAccount");
        Map<String, String> map = new HashMap<String, String>();
        map.put("user", username);
        return (ServiceResult<String>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.DELETE_USER.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, false);
    }

    /**
     * Sends bucket, method and path as three fields. The reply body is one string.
     */
    public ServiceResult<String> getSignedUrl(String bucket, String method, String path, final boolean viaRtmpTransport) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("bucket", bucket);
        map.put("method", method);
        map.put("path", path);
        return (ServiceResult<String>) postAndParse(ZangiWrapper.getUrlByType(ApiMethod.GET_SIGNED_URL.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, viaRtmpTransport);
    }

    /**
     * Adds a Basic Authorization header built from the stored username and password, and adds
     * nothing unless both are present. Plain-auth mode uses user:password; otherwise the PREFIX
     * value is put in front of the username. For example, user 100 with password x gives 100:x.
     * Base64 flag 2 is NO_WRAP, so the encoded value contains no line break that would split the
     * header.
     */
    private static void addAuthHeader(final HttpURLConnection connection) {
        String username = ZangiEngine.getInstance().getProfileService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
        String password = ZangiEngine.getInstance().getProfileService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", null);
        if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
            return;
        }
        String credentials = null;
        try {
            if (AppConstants.USE_PLAIN_AUTH) {
                credentials = username + ":" + password;
            }
            else {
                credentials = ZangiWrapper.getUrlByType(ApiMethod.PREFIX.ordinal()) + username + ":" + password;
            }
            final String basicAuth = "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), 2);
            connection.setRequestProperty("Authorization", basicAuth);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a GET URL from the parameters and returns the raw reply bytes. Values are URL-encoded
     * and keys are not. For example, base u with {a: "1 2"} becomes u?a=1+2&, and the final '&' is
     * cut, giving u?a=1+2. HashMap parameters give no fixed field order.
     */
    protected synchronized byte[] sendQueryGet(String urlStr, Map<String, String> parameters) throws IOException {
        int camp = 0;
        StringBuffer sb = new StringBuffer(urlStr);
        // camp records whether a query was appended, so the trailing '&' is trimmed only then.
        // With no parameters the URL is used unchanged.
        if (parameters != null && parameters.size() > 0) {
            camp++;
            sb.append("?");
            Set<Map.Entry<String, String>> entries = parameters.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(URLEncoder.encode(entry.getValue()));
                sb.append("&");
            }
        }
        String requestUrl;
        if (camp != 0) {
            requestUrl = sb.toString().substring(0, sb.toString().length() - 1);
        } else {
            requestUrl = sb.toString().substring(0, sb.toString().length());
        }
        final URL url = new URL(requestUrl);
        HttpURLConnection connection = null;
        if (AppConstants.USE_HTTPS) {
            // With USE_HTTPS on, the URL must be https; an http URL fails the cast, and
            // postAndParse returns null.
            connection = (HttpsURLConnection) url.openConnection();
            HttpsURLConnection httpsConn = (HttpsURLConnection) connection;
            // The custom socket factory and hostname verifier apply only when the URL contains the
            // HOST_NAME value. Other HTTPS hosts keep the connection's defaults.
            if (urlStr.contains(ZangiWrapper.getUrlByType(ApiMethod.HOST_NAME.ordinal()))) {
                final SSLSocketFactory socketFactory = SslUtils.SslSocketFactoryHolder.getFactory();
                httpsConn.setSSLSocketFactory(socketFactory);
                httpsConn.setHostnameVerifier(new ZangiHostnameVerifier());
            }
        }
        else {
            connection = (HttpURLConnection) url.openConnection();
        }
        // 20 s for both connect and read. A timeout surfaces as an IOException, which postAndParse
        // turns into null.
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        // GET always sends the number, token and prefix x-access headers, regardless of
        // USE_ACCESS_HEADERS, and never the Basic header.
        connection.setRequestProperty("x-access-number", PhoneUtils.getDefaultDisplayName());
        String xAccessToken = ZangiEngine.getInstance().getProfileService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "");
        connection.setRequestProperty("x-access-token", xAccessToken);
        String xAccessPrefix = ZangiWrapper.getUrlByType(ApiMethod.PREFIX.ordinal());
        connection.setRequestProperty("x-access-prefix", xAccessPrefix);
        connection.setRequestProperty("Content-Type", "application/json");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int length;
        // getInputStream throws an IOException for an error status, so error bodies are never
        // returned from here.
        InputStream in = connection.getInputStream();
        try {
            // Reads to the end of the stream in 16 KB chunks. The finally block closes the stream
            // even if a read fails.
            while ((length = in.read(buffer, 0, buffer.length)) != -1) {
                baos.write(buffer, 0, length);
            }
        } finally {
            in.close();
        }
        baos.flush();
        return baos.toByteArray();
    }


    /**
     * Sends the parameters as an application/x-www-form-urlencoded POST and returns the reply
     * bytes. The body keeps its trailing '&', so {a:"1"} gives a=1&. Content-Length is the UTF-8
     * byte count of that body. A null map throws at entrySet, and postAndParse returns null.
     */
    protected synchronized byte[] sendPostForm(String urlStr, Map<String, String> parameters) throws IOException {
        final StringBuffer sb = new StringBuffer();
        final Set<Map.Entry<String, String>> entries = parameters.entrySet();
        for (final Map.Entry<String, String> entry : entries) {
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(URLEncoder.encode(entry.getValue()));
            sb.append("&");
        }
        final byte[] postContent = sb.toString().getBytes("UTF-8");
        final int contentLength = postContent.length;
        final URL url = new URL(urlStr);
        HttpURLConnection connection = null;
        if (AppConstants.USE_HTTPS) {
            connection = (HttpsURLConnection) url.openConnection();
            HttpsURLConnection httpsConn = (HttpsURLConnection) connection;
            if (urlStr.contains(ZangiWrapper.getUrlByType(ApiMethod.HOST_NAME.ordinal()))) {
                final SSLSocketFactory socketFactory = SslUtils.SslSocketFactoryHolder.getFactory();
                httpsConn.setSSLSocketFactory(socketFactory);
                httpsConn.setHostnameVerifier(new ZangiHostnameVerifier());
            }
        }
        else {
            connection = (HttpURLConnection) url.openConnection();
        }
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        // Redirects are not followed, so a 3xx reply is read as it is instead of being sent again
        // elsewhere.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        // Access-header mode sends the number and token headers, and adds the prefix header only
        // when joinNetwork armed the flag, clearing the flag as it does so. In basic-auth mode
        // addAuthHeader runs instead and this flag is not read.
        if (AppConstants.USE_ACCESS_HEADERS) {
            connection.setRequestProperty("x-access-number", PhoneUtils.getDefaultDisplayName());
            final String xAccessToken = ZangiEngine.getInstance().getProfileService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "");
            connection.setRequestProperty("x-access-token", xAccessToken);
            if (this.prefixHeaderPending) {
                this.prefixHeaderPending = false;
                final String xAccessPrefix = ZangiWrapper.getUrlByType(ApiMethod.PREFIX.ordinal());
                connection.setRequestProperty("x-access-prefix", xAccessPrefix);
            }
        }
        else {
            addAuthHeader(connection);
        }
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.15 (KHTML, like Gecko) Chrome/24.0.1295.0 Safari/537.15");
        connection.setRequestProperty("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
        connection.setRequestProperty("Accept-Charset", "utf-8");
        connection.setRequestProperty("Content-Length", Integer.toString(contentLength));
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        // Writing the body to the output stream sends the request; the reply is read afterwards.
        final DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
        wr.write(postContent);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        // Unlike the GET and DELETE helpers, read failures here, including an error status, are
        // only logged. Whatever was read so far is returned, possibly nothing, and parsing an
        // empty reply then fails, so postAndParse returns null.
        try {
            int length;
            while ((length = connection.getInputStream().read(buffer, 0, buffer.length)) != -1) {
                baos.write(buffer, 0, length);
            }
        }
        catch (Exception e) {
            Logger.error(HttpRequestService.TAG, e.getLocalizedMessage());
        }
        baos.flush();
        return baos.toByteArray();
    }

    /**
     * Same URL building, headers, timeouts and reading as sendQueryGet, but with the DELETE
     * method. An error status likewise ends in an IOException.
     */
    protected synchronized byte[] sendDeleteRequest(String urlStr, Map<String, String> parameters) throws IOException {
        int camp = 0;
        StringBuffer sb = new StringBuffer(urlStr);
        if (parameters != null && parameters.size() > 0) {
            camp++;
            sb.append("?");
            Set<Map.Entry<String, String>> entries = parameters.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(URLEncoder.encode(entry.getValue()));
                sb.append("&");
            }
        }
        String requestUrl;
        if (camp != 0) {
            requestUrl = sb.toString().substring(0, sb.toString().length() - 1);
        } else {
            requestUrl = sb.toString().substring(0, sb.toString().length());
        }
        final URL url = new URL(requestUrl);
        HttpURLConnection connection = null;
        if (AppConstants.USE_HTTPS) {
            connection = (HttpsURLConnection) url.openConnection();
            HttpsURLConnection httpsConn = (HttpsURLConnection) connection;
            if (urlStr.contains(ZangiWrapper.getUrlByType(ApiMethod.HOST_NAME.ordinal()))) {
                final SSLSocketFactory socketFactory = SslUtils.SslSocketFactoryHolder.getFactory();
                httpsConn.setSSLSocketFactory(socketFactory);
                httpsConn.setHostnameVerifier(new ZangiHostnameVerifier());
            }
        }
        else {
            connection = (HttpURLConnection) url.openConnection();
        }
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        connection.setRequestMethod("DELETE");
        connection.setRequestProperty("x-access-number", PhoneUtils.getDefaultDisplayName());
        String xAccessToken = ZangiEngine.getInstance().getProfileService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "");
        connection.setRequestProperty("x-access-token", xAccessToken);
        String xAccessPrefix = ZangiWrapper.getUrlByType(ApiMethod.PREFIX.ordinal());
        connection.setRequestProperty("x-access-prefix", xAccessPrefix);
        connection.setRequestProperty("Content-Type", "application/json");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int length;
        InputStream in = connection.getInputStream();
        try {
            while ((length = in.read(buffer, 0, buffer.length)) != -1) {
                baos.write(buffer, 0, length);
            }
        } finally {
            in.close();
        }
        baos.flush();
        return baos.toByteArray();
    }

    /**
     * Posts postStr as the raw UTF-8 body and returns the reply bytes. Headers follow the same
     * split as sendPostForm: access headers or Basic auth, never the prefix header.
     */
    protected synchronized byte[] postJson(String urlStr, String postStr) throws IOException {
        Logger.info("haykoooood", "!!!!!getResponse HTTP start URL=" + postStr);
        final byte[] postContent = postStr.getBytes("UTF-8");
        final int contentLength = postContent.length;
        final URL url = new URL(urlStr);
        HttpURLConnection connection = null;
        if (AppConstants.USE_HTTPS) {
            connection = (HttpsURLConnection) url.openConnection();
            HttpsURLConnection httpsConn = (HttpsURLConnection) connection;
            if (urlStr.contains(ZangiWrapper.getUrlByType(ApiMethod.HOST_NAME.ordinal()))) {
                final SSLSocketFactory socketFactory = SslUtils.SslSocketFactoryHolder.getFactory();
                httpsConn.setSSLSocketFactory(socketFactory);
                httpsConn.setHostnameVerifier(new ZangiHostnameVerifier());
            }
        }
        else {
            connection = (HttpURLConnection) url.openConnection();
        }
        connection.setDoOutput(true);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        if (AppConstants.USE_ACCESS_HEADERS) {
            connection.setRequestProperty("x-access-number", PhoneUtils.getDefaultDisplayName());
            final String xAccessToken = ZangiEngine.getInstance().getProfileService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "");
            connection.setRequestProperty("x-access-token", xAccessToken);
        }
        else {
            addAuthHeader(connection);
        }
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.15 (KHTML, like Gecko) Chrome/24.0.1295.0 Safari/537.15");
        connection.setRequestProperty("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
        connection.setRequestProperty("Accept-Charset", "utf-8");
        connection.setRequestProperty("Content-Length", Integer.toString(contentLength));
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        connection.setUseCaches(false);
        // Any failure here, including an error status from getInputStream, propagates as an
        // IOException to postJsonAndParse, which returns null.
        final DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
        wr.write(postContent);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final byte[] buffer = new byte[16384];
        int length;
        while ((length = connection.getInputStream().read(buffer, 0, buffer.length)) != -1) {
            baos.write(buffer, 0, length);
        }
        baos.flush();
        return baos.toByteArray();
    }

    /**
     * Sends a raw JSON body over HTTP and decodes the reply into the type given by reference,
     * ignoring reply properties the target type lacks. It never uses the engine path and never
     * reads the one-shot flags, so a flag armed before this call stays armed.
     */
    protected <T> T postJsonAndParse(String urlStr, String postStr, TypeReference reference) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            Logger.info("haykoooood", "!!!!!getResponse HTTP start URL=" + urlStr);
            byte[] response = postJson(urlStr, postStr);
            Logger.info("haykoooood", "!!!!!getResponse HTTP end =" + new String(response));
            return (T) mapper.readValue(response, reference);
        } catch (Exception e) {
            String message = e.getMessage();
            // getMessage can be null, and the placeholder keeps the log calls from receiving a
            // null message.
            if (message == null) {
                message = "NullPointerException";
            }
            Logger.info("internet1", message);
            Logger.info("internet1", message, e);
            return null;
        }
    }

    /**
     * Central dispatcher. With viaRtmpTransport false it sends over HTTP using the transport
     * picked by the one-shot flags; with true it hands the request to the engine and blocks until
     * the reply arrives. In both cases the reply is decoded into reference with unknown properties
     * ignored, and any exception yields null.
     */
    protected <T> T postAndParse(String urlStr, Map<String, String> parameters, TypeReference reference, boolean viaRtmpTransport) {
        if (!viaRtmpTransport) {
            try {
                Logger.info("baaaabbb", "!!!!!getResponse urlStr end =   " + urlStr);
                // parameters must not be null. This log line dereferences it, and the resulting
                // exception makes the call return null.
                Logger.info("baaaabbb", "!!!!!getResponse urlStr end =   " + parameters.keySet().toString());
                ObjectMapper mapper = new ObjectMapper();
                mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                byte[] response;
                // The flags are read and cleared under the instance lock that their setters hold.
                synchronized (this) {
                    // GET wins over DELETE when both flags are set. Each flag is cleared before
                    // the send, so it is already cleared for the next call even if the send
                    // throws.
                    if (useGetTransport) {
                        useGetTransport = false;
                        response = sendQueryGet(urlStr, parameters);
                    } else if (deleteTransportPending) {
                        deleteTransportPending = false;
                        response = sendDeleteRequest(urlStr, parameters);
                    } else {
                        response = sendPostForm(urlStr, parameters);
                    }
                }
                // new String uses the platform default charset. This string is used only for the
                // log and the login check; parsing reads the raw bytes.
                String responseStr = new String(response);
                Logger.info("baaaabbb", "  " + responseStr);
                // the session has expired: register again with the stored credentials
                if (responseStr.contains("User is not logged in")) {
                    String username = ZangiEngine.getInstance().getProfileService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
                    String password = ZangiEngine.getInstance().getProfileService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", null);
                    // Re-registration only happens under basic-auth mode. With access headers the
                    // error reply is still parsed and returned as is. Because register goes
                    // through postAndParse over HTTP, a reply to a registration request does not
                    // register again.
                    if (!AppConstants.USE_ACCESS_HEADERS && !urlStr.equals(ZangiWrapper.getUrlByType(ApiMethod.REGISTER_USER.ordinal())) && !urlStr.equals(ZangiWrapper.getUrlByType(ApiMethod.REGISTER3.ordinal()))) {
                        register(username, password, ZangiWrapper.getUrlByType(ApiMethod.ENGINE_VERSION.ordinal()));
                    }
                }
                // The original reply is parsed and returned even after re-registration. The
                // request is not repeated, so this call still returns the server's error result.
                return (T) mapper.readValue(response, reference);
            } catch (Exception e) {
                String message = e.getMessage();
                if (message == null) {
                    message = "NullPointerException";
                }
                Logger.error(TAG, message);
                Logger.info(TAG, message, e);
                return null;
            }
        }
        // The request id is the current time in milliseconds as text. It keys both
        // pendingResponses and the engine call.
        String requestId = String.valueOf(System.currentTimeMillis());
        try {
            // Without a presence connection nothing is sent and nothing is registered in
            // pendingResponses, so the call returns null at once.
            if (!ZangiEngine.getInstance().getPresenceService().isConnected()) {
                Logger.info(TAG, "!!!!!HTTP SERVICE  httpRequest engine is NOT CONNECTED skipping");
                return null;
            }
            ResponseHolder holder = new ResponseHolder();
            // Parameters travel to the engine as a JSON object, for example {"token":"abc"},
            // instead of form encoding.
            String body = new ObjectMapper().writeValueAsString(parameters);
            // The holder is registered before httpRequest so that a reply arriving immediately
            // still finds it.
            pendingResponses.put(requestId, holder);
            Logger.info(TAG, "!!!!!getResponse RTMP start URL=" + urlStr);
            ZangiWrapper.httpRequest(requestId, urlStr, body);
            // the engine delivers the answer through ResponseCallback
            long deadline = System.currentTimeMillis() + 20000L;
            // Waiting in the holder's monitor orders this read after the callback's notifyAll block.
            // The body written just before it is then visible here.
            synchronized (holder) {
                long remaining;
                // The loop checks body again after every wake-up and waits only for the time left,
                // so spurious wake-ups don't stretch the 20 s limit. For example, started at t and
                // woken without a body at t+5000, it waits again for 15000 ms, and it stops at or
                // after the deadline.
                while (holder.body == null && (remaining = deadline - System.currentTimeMillis()) > 0) {
                    holder.wait(remaining);
                }
            }
            ObjectMapper mapper = new ObjectMapper();
            // A null body here means the deadline passed without a reply. The finally block then
            // drops the holder, so ResponseCallback discards a late reply.
            if (holder.body == null) {
                return null;
            }
            return (T) mapper.readValue(holder.body, reference);
        } catch (Exception e) {
            Logger.info(TAG, "!!!!!getResponse RTMP Exception" + e.getMessage());
            String message = e.getMessage();
            if (message == null) {
                message = "NullPointerException";
            }
            Logger.error(TAG, message);
            Logger.info(TAG, message, e);
            return null;
        } finally {
            // Runs on every exit path, including the early not-connected return. Removing an id
            // that ResponseCallback already took does nothing.
            pendingResponses.remove(requestId);
        }
    }

    /**
     * Uses the same endpoint as getVerify, but in either auth mode it sends language and
     * countryCode together with the audio field and android set to "1".
     */
    public ServiceResult<String> getVerifyWithAudio(String cc, String language, String countryCode, String audio, boolean viaRtmpTransport) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("username", cc);
        map.put("language", language);
        map.put("audio", audio);
        map.put("android", "1");
        map.put("countryCode", countryCode);
        return (ServiceResult<String>) postAndParse(ZangiWrapper.getUrlByType(ApiMethod.GET_VERIFY.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, viaRtmpTransport);
    }

    /**
     * The last argument picks the transport. The three strings go out as the qrcode, username and
     * password fields, in argument order.
     */
    public ServiceResult<String> qrCode(String type, String verifyCode, String username, boolean verifyCode1) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        map.put("qrcode", type);
        map.put("username", verifyCode);
        map.put("password", username);
        return (ServiceResult<String>) postAndParse(ZangiWrapper.getUrlByType(ApiMethod.QR_CODE.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, verifyCode1);
    }

    /**
     * The fields are filled from the arguments in order: the second argument becomes verifyCode,
     * the eleventh countryCode and the twelfth regionCode. dev is always "1".
     */
    public ServiceResult<SignInResponse> signInVn(String cc, String username, String phone, String id, String platformVersion, String appVersion, String engineVersion, String language, String platform, String pushToken, String number, String countryCode, boolean viaRtmpTransport) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("username", cc);
        map.put("verifyCode", username);
        map.put("device_token", phone);
        map.put("device_name", id);
        map.put("platform_version", platformVersion);
        map.put("app_version", appVersion);
        map.put("engine_version", engineVersion);
        map.put("language", language);
        map.put("platform", platform);
        map.put("pushToken", pushToken);
        map.put("countryCode", number);
        map.put("regionCode", countryCode);
        map.put("dev", "1");
        return (ServiceResult<SignInResponse>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.SIGN_IN_VN.ordinal()), map, new TypeReference<ServiceResult<SignInResponse>>() {
        }, viaRtmpTransport);
    }

    /**
     * password is sent only when phoneNumber is non-empty. A null phoneNumber throws
     * NullPointerException before any request, since length is called on it. The last argument
     * picks the transport.
     */
    public ServiceResult<String> setVerifyCall(String cc, String phoneNumber, String verifyCode, boolean verifyCode1) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("username", cc);
        if (phoneNumber.length() != 0) {
            map.put("password", phoneNumber);
        }
        map.put("verifycode", verifyCode);
        if (AppConstants.USE_PLAIN_AUTH) {
            return (ServiceResult<String>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.SET_VERIFY_CALL.ordinal()), map, new TypeReference<ServiceResult<String>>() {
            }, verifyCode1);
        }
        return (ServiceResult<String>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.SET_VERIFY_CALL.ordinal()), map, new TypeReference<ServiceResult<String>>() {
        }, verifyCode1);
    }

    /**
     * The number goes in a single field, and the reply decodes into the price-and-name object for
     * it.
     */
    public ServiceResult<CallBackCallOutPriceName> getCallPriceName(String phoneNumber, boolean viaRtmpTransport) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        map.put("number", phoneNumber);
        return (ServiceResult<CallBackCallOutPriceName>) this.postAndParse(ZangiWrapper.getUrlByType(ApiMethod.GET_CALL_PRICE.ordinal()), map, new TypeReference<ServiceResult<CallBackCallOutPriceName>>() {
        }, viaRtmpTransport);
    }

    /**
     * sponsor is included only when it is non-empty; TextUtils.isEmpty treats null as empty.
     * Otherwise the request carries no fields.
     */
    public ServiceResult<SignInResponse> setUserReference(String sponsor, boolean viaRtmpTransport) {
        Map<String, String> map = new HashMap<String, String>();
        if (!TextUtils.isEmpty(sponsor)) {
            map.put("sponsor", sponsor);
        }
        return (ServiceResult<SignInResponse>) postAndParse(ZangiWrapper.getUrlByType(ApiMethod.SC_SET_USER_REFERENCE.ordinal()), map, new TypeReference<ServiceResult<SignInResponse>>() {
        }, viaRtmpTransport);
    }
}
