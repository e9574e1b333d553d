/*
 * Runs blocking HTTP calls made through HttpRequestService on background threads and reports each
 * outcome to a ResultCallback on the Android main thread. Most public request methods start a new
 * Thread, post callback.getResult to the main-looper Handler, make one blocking service call on
 * that worker, then post callback.handleResult with the returned ServiceResult. In that pattern
 * both posts come from one thread through one Handler, so getResult runs before handleResult for
 * the same request. Separate requests run concurrently, with no ordering between them. A null
 * callback skips both posts but the request is still made, and the sign-in and verification
 * variants pass their arguments by position into helper methods that run the same pattern.
 */
package com.zalrebex.zangi.core.services.impl;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrebex.zangi.core.api2.ServerRequestApi;
import com.zalrebex.zangi.core.api.ApiMethod;
import com.zalrebex.zangi.core.interfaces.ResultCallback;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.io.IOException;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HttpRegistrationServiceImpl implements ServerRequestApi {
    /**
     * Instance field holding the canonical class name, used as the tag for every Logger call in
     * this class.
     */
    private final String TAG = HttpRegistrationServiceImpl.class.getCanonicalName();
    /**
     * Also sets the length of generated passwords: generateCharNumericPassword asks for exactly
     * this many characters, so it returns 6.
     */
    public static final int MINIMUM_PASSWORD_LENGTH = 6;

    /**
     * Public message constants whose capitalization and trailing punctuation differ from each
     * other, so any exact string comparison against them must keep the text exactly as written
     * here.
     */
    public static final String ATTEMPT_LIMIT_REACHED = "Attempt limit reached";
    public static final String DAILY_LIMIT_REACHED = "daily limit reached";
    public static final String PLEASE_VERIFY_USER = "Please verify user.";

    /**
     * Each waiting time is a whole number of seconds times 1000, stored as a long: 50 * 1000 gives
     * 50000, 90 * 1000 gives 90000 and 20 * 1000 gives 20000.
     */
    public static final long SC_SMS_PIN_WAITING_TIME = 50 * 1000;
    public static final long SMS_PIN_WAITING_TIME = 90 * 1000;
    public static final long AUDIO_PIN_WAITING_TIME = 20 * 1000;

    /**
     * 1 * 1000 gives 1000, so AUDIO_PIN_WAITING_TIME (20000) equals 20 of these intervals.
     */
    public static final long AUDIO_PIN_WAITING_TIME_INTERVAL = 1 * 1000;
    /**
     * Declared as long rather than int, so assigning it to an int needs an explicit cast, while
     * comparing it with String.length() widens the int automatically.
     */
    public static final long PIN_CODE_LENGTH = 4;

    /**
     * Bound to the main looper in the constructor and never reassigned, so every Runnable posted
     * through it runs on the main thread in the order it was posted.
     */
    private Handler handler;

    /**
     * Looper.getMainLooper() does not depend on the calling thread, so the instance can be built
     * from any thread. The constructor is public, so callers can create more instances beside the
     * shared one, each with its own Handler on the same main looper.
     */
    public HttpRegistrationServiceImpl() {
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns the shared instance held by InstanceHolder. JVM class initialization builds it only
     * once, even when several threads call this at the same moment.
     */
    public static HttpRegistrationServiceImpl getInstance() {

        return InstanceHolder.INSTANCE;
    }

    /**
     * Initialization-on-demand holder: INSTANCE is not built until getInstance first touches this
     * nested class, and the JVM's class-init locking is what makes that creation thread-safe
     * without synchronized.
     */
    private static class InstanceHolder {
        private static final HttpRegistrationServiceImpl INSTANCE = new HttpRegistrationServiceImpl();
    }

    /**
     * start and stop do no work and always return true. The class holds nothing to open or release
     * besides the handler set up in the constructor.
     */
    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    /**
     * Shows the pattern most request methods here follow: worker thread, getResult posted,
     * blocking call, result posted. The only thing that changes between them is which
     * HttpRequestService method is called and with which arguments.
     */
    @Override
    public void requestGetJoinedServiceList(final ResultCallback callback) {
        // A fresh thread is started for every call, with no pool and no handle returned, so
        // nothing limits or cancels concurrent requests.
        new Thread(() -> {
            if (callback != null) {
                // Posted rather than called directly so getResult runs on the main thread, even
                // though this code runs on the worker.
                handler.post(callback::getResult);
            }
            // The blocking network wait happens here on the worker, which keeps it off the main
            // thread.
            final ServiceResult serviceResult = HttpRequestService.getInstance().getJoinedServices(false);
            if (callback != null) {
                // serviceResult is final so the lambda can capture it. Because it is posted after
                // getResult through the same handler, the main thread sees the two callbacks in
                // that order.
                handler.post(() -> callback.handleResult(serviceResult));
            }
        }).start();
    }

    /**
     * Retrofit variant of sign-in. The request is handed to HTTPServices with a Retrofit Callback,
     * so no worker thread is started here and getResult is never posted. A transport failure
     * reaches the callback as handleResult(null). A response that is not successful posts nothing.
     */
    private void reruestSignInRetrofit(final String number, final String email, final String password, final String device, final String language, final String token, final String region, final String version, final String platform, final String timezone, final String pushToken, final String referral, final ResultCallback callback) {
        HTTPServices.INSTANCE.requestSignIn(number, email, password, device, language, token, region, version, platform, timezone, pushToken, referral, true, new Callback<ServiceResult<SignInResponse>>() {
            @Override
            public void onResponse(Call<ServiceResult<SignInResponse>> call, Response<ServiceResult<SignInResponse>> response) {
                // Retrofit's isSuccessful() is true only for 2xx status codes. For those,
                // handleResult receives whatever response.body() returns.
                if (response.isSuccessful() && callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.handleResult(response.body());
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<ServiceResult<SignInResponse>> call, Throwable t) {
                Logger.debug(TAG, "requestSignIn retrofit error = " + call.toString());
                // Failures are reported as a null result, so any callback used here must accept
                // null in handleResult.
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.handleResult(null);
                        }
                    });
                }
            }
        });

    }

    /**
     * Same worker-thread pattern, forwarding serviceId to HttpRequestService.joinServices.
     */
    @Override
    public void joinService(final String serviceId, final ResultCallback callback) {
        new Thread(() -> {
            if (callback != null) {
                handler.post(callback::getResult);
            }
            final ServiceResult serviceResult = HttpRequestService.getInstance().joinServices(serviceId, false);
            if (callback != null) {
                handler.post(() -> callback.handleResult(serviceResult));
            }
        }).start();
    }

    /**
     * Same pattern, with the result coming from HttpRequestService.getPaymentHistory.
     */
    @Override
    public void requestCreditData(ResultCallback callback) {
        new Thread(() -> {
            if (callback != null) {
                handler.post(callback::getResult);
            }
            final ServiceResult serviceResult = HttpRequestService.getInstance().getPaymentHistory(false);
            if (callback != null) {
                handler.post(() -> callback.handleResult(serviceResult));
            }
        }).start();
    }

    /**
     * Same pattern. The parameter named extController plays the callback role and gets both
     * getResult and handleResult.
     */
    @Override
    public void requestScGetUserPanelUrl(final ResultCallback extController) {
        new Thread(() -> {
            if (extController != null) {
                handler.post(extController::getResult);
            }
            final ServiceResult serviceResult = HttpRequestService.getInstance().getUserPanelUrl(false);
            if (extController != null) {
                handler.post(() -> extController.handleResult(serviceResult));
            }
        }).start();
    }

    /**
     * Same pattern, with the result coming from HttpRequestService.getCallHistory.
     */
    @Override
    public void requestPaidData(ResultCallback callback) {
        new Thread(() -> {
            if (callback != null) {
                handler.post(callback::getResult);
            }
            final ServiceResult serviceResult = HttpRequestService.getInstance().getCallHistory(false);
            if (callback != null) {
                handler.post(() -> callback.handleResult(serviceResult));
            }
        }).start();
    }

    /**
     * Same pattern. Only serviceId reaches HttpRequestService.leaveServices.
     */
    @Override
    public void liveService(final String serviceId, final String service, final ResultCallback callback) {
        new Thread(() -> {
            if (callback != null) {
                handler.post(callback::getResult);
            }
            final ServiceResult serviceResult = HttpRequestService.getInstance().leaveServices(serviceId, false);
            if (callback != null) {
                handler.post(() -> callback.handleResult(serviceResult));
            }
        }).start();
    }

    /**
     * Written with anonymous Runnables instead of lambdas, but it has the same order of steps.
     * number and password are not declared final, but they are effectively final, so the inner
     * class can capture them.
     */
    @Override
    public void registerLoginUser(String number, String password, final ResultCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (callback != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.getResult();
                        }
                    });
                }
                // The version sent with the login is the value chosen by the ENGINE_VERSION entry's
                // ordinal. Reordering ApiMethod changes which value is sent.
                final ServiceResult serviceResult = HttpRequestService.getInstance().register(number, password, ZangiWrapper.getUrlByType(ApiMethod.ENGINE_VERSION.ordinal()));
                if (callback != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.handleResult(serviceResult);
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * servseId is passed to leaveNetwork as the same Long object, unboxed or not as that method
     * decides.
     */
    @Override
    public void leaveVirtualNetwork(final Long servseId, final ResultCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (callback != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.getResult();
                        }
                    });
                }
                final ServiceResult serviceResult = HttpRequestService.getInstance().leaveNetwork(servseId, false);
                if (callback != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.handleResult(serviceResult);
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * Same pattern, passing token to getServicesByToken.
     */
    @Override
    public void requestGetServicesByToken(final String token, final ResultCallback callback) {
        new Thread(() -> {
            if (callback != null) {
                handler.post(callback::getResult);
            }
            final ServiceResult serviceResult = HttpRequestService.getInstance().getServicesByToken(token, false);
            if (callback != null) {
                handler.post(() -> callback.handleResult(serviceResult));
            }
        }).start();
    }

    /**
     * Reads the profile for number through getSocioProfile.
     */
    @Override
    public void requestGetSociosProfie(final String number, final ResultCallback callback) {
        new Thread(() -> {
            if (callback != null) {
                handler.post(callback::getResult);
            }
            final ServiceResult serviceResult = HttpRequestService.getInstance().getSocioProfile(number, false);
            if (callback != null) {
                handler.post(() -> callback.handleResult(serviceResult));
            }
        }).start();

    }

    /**
     * Writes the profile through setSocioProfile, which takes only number and no extra flag.
     */
    @Override
    public void requestSetSociosProfie(final String number, final ResultCallback callback) {
        new Thread(() -> {
            if (callback != null) {
                handler.post(callback::getResult);
            }
            final ServiceResult serviceResult = HttpRequestService.getInstance().setSocioProfile(number);
            if (callback != null) {
                handler.post(() -> callback.handleResult(serviceResult));
            }
        }).start();

    }

    /**
     * Same pattern, passing networkId to getJoinedNetwork.
     */
    @Override
    public void requestGetVirtualNetwork(final String networkId, final ResultCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (callback != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.getResult();
                        }
                    });
                }
                final ServiceResult serviceResult = HttpRequestService.getInstance().getJoinedNetwork(networkId, false);
                if (callback != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.handleResult(serviceResult);
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * Same pattern, passing networkId to joinNetwork.
     */
    @Override
    public void requestJoinVirtualNetwork(final String networkId, final ResultCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (callback != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.getResult();
                        }
                    });
                }
                final ServiceResult serviceResult = HttpRequestService.getInstance().joinNetwork(networkId, false);
                if (callback != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.handleResult(serviceResult);
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * Both number and email go to HttpRequestService.checkNumber, and its result is delivered
     * unchanged.
     */
    @Override
    public void checkNumber(final String number, final String email, final ResultCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (callback != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.getResult();
                        }
                    });
                }
                final ServiceResult serviceResult = HttpRequestService.getInstance().checkNumber(number, email, false);
                if (callback != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.handleResult(serviceResult);
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * Calls checkIsPasswordExist with the region code. The callback parameter is not declared
     * final but is effectively final, so the anonymous Runnables can capture it.
     */
    @Override
    public void checkNumberV3(final String number, final String email, final String regionCode, ResultCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (callback != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.getResult();
                        }
                    });
                }
                final ServiceResult serviceResult = HttpRequestService.getInstance().checkIsPasswordExist(number, email, regionCode);
                if (callback != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.handleResult(serviceResult);
                        }
                    });
                }

            }
        }).start();
    }

    @Override
    public void loginUserByPassword(final String number, final String email, final String password, final String device, final String language, final String token, final String region, final String version, final String platform, final String pushToken, final String referral, final ResultCallback callback) {
        // The chosen sign-in helper posts getResult from its own worker thread, with the same
        // null-callback rule as the other requests.
        // A null or empty email takes the phone-number path; any other email takes the email path.
        // The arguments are passed by position, so the helper's parameter names do not line up
        // with the values given.
        if (TextUtils.isEmpty(email)) {
            signInByPassword(number, password, device, language, token, region, version, platform, pushToken, referral, callback);
        } else {
            signInByEmailPassword(email, password, device, language, token, region, version, platform, pushToken, referral, callback);
        }
    }

    /**
     * Same pattern, passing only the password to HttpRequestService.setPassword.
     */
    @Override
    public void setPassword(final String password, final ResultCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (callback != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.getResult();
                        }
                    });
                }
                final ServiceResult serviceResult = HttpRequestService.getInstance().setPassword(password);
                if (callback != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.handleResult(serviceResult);
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * Delegates straight to setVerify on the calling thread, supplying an empty string as the
     * password. The remaining values are forwarded by position, so the Boolean acceptPromoAndNews
     * fills setVerify's verifyByAudio slot and decides which branch setVerify takes.
     */
    @Override
    public void checkPinCode(final String email, final String pinCode, final String referral, final String deviceId, String language, String region, String version, String timezone, String platform, String lastName, final String appVersion, Boolean acceptPromoAndNews, String firstName, final String androidID, String number, boolean reset, final ResultCallback callback) {
        setVerify(email, "", pinCode, referral, deviceId, language, region, version, timezone, platform, lastName, appVersion, acceptPromoAndNews, firstName, androidID, number, reset, callback);

    }

    /**
     * isAudio picks the request. getVerifyWithAudio receives email, pinCode, password and the
     * literal "audio" in that order, while getVerify receives email, password, pinCode and number.
     */
    @Override
    public void getVerify(final String email, final String password, final String pinCode, final String number, boolean isAudio, final ResultCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (callback != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.getResult();
                        }
                    });
                }
                final ServiceResult serviceResult = isAudio ? HttpRequestService.getInstance().getVerifyWithAudio(email, pinCode, password, "audio", false) : HttpRequestService.getInstance().getVerify(email, password, pinCode, number, false);
                // Logged only after the blocking call returns, so this line appears after the
                // network wait, not when the request starts.
                Logger.info( TAG, "verifyByAudio=" + isAudio);
                if (callback != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {

                            callback.handleResult(serviceResult);

                        }
                    });
                }

            }
        }).start();
    }

    @Override
    public String generateCharNumericPassword() {
        return StringUtils.randomAlphanumeric(MINIMUM_PASSWORD_LENGTH);
    }

    /**
     * Starts one worker thread that first posts getResult. When verifyByAudio is true, it calls
     * setVerifyCall and posts that result. Otherwise it hands off to requestSignIn, but only when
     * androidID is non-null.
     */
    @Override
    public void setVerify(final String email, final String password, final String pinCode, final String referral, final String deviceId, String language, String region, String version, String timezone, String platform, String lastName, final String appVersion, Boolean verifyByAudio, String firstName, final String androidID, String number, boolean reset, final ResultCallback callback) {

        Runnable getPinCodeRunnable = new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.getResult();
                        }
                    });
                }
                if (verifyByAudio) {
                    final ServiceResult serviceResult = HttpRequestService.getInstance().setVerifyCall(email, password, pinCode, false);
                    if (callback != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                callback.handleResult(serviceResult);
                            }
                        });
                    }
                } else {
                    // requestSignIn starts a second thread, and signInAndNotify posts its own
                    // getResult, so on this branch getResult is posted twice before handleResult.
                    // The arguments map by position, so email lands in requestSignIn's number
                    // parameter and pinCode in countryCodeIso.
                    if (androidID != null) {
                        requestSignIn(email, pinCode, referral, deviceId, language, region, version, timezone, platform, appVersion, androidID, number, callback);
                    }
                }

            }
        };
        // The Runnable is kept in a local variable and then started on a new thread, which gives
        // the same threading as the inline form used elsewhere.
        new Thread(getPinCodeRunnable).start();
    }

    /**
     * Mixes an anonymous Runnable with a lambda for the final post. All ten values reach
     * signInByEmail in the order received.
     */
    @Override
    public void requestSignInByEmail(final String email, final String password, final String deviceId, final String appVersion, final String firstName, final String lastName, final String number, final String token, final String language, final String region, final ResultCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (callback != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.getResult();
                        }
                    });
                }
                final ServiceResult serviceResult = HttpRequestService.getInstance().signInByEmail(email, password, deviceId, appVersion, firstName, lastName, number, token, language, region, false);
                if (callback != null) {
                    handler.post(() -> callback.handleResult(serviceResult));
                }

            }
        }).start();
    }

    /**
     * pageSize and pageNumber are passed through as ints with no range check here.
     */
    @Override
    public void requestSCSetupHomePage(int pageSize, int pageNumber, ResultCallback callback) {
        new Thread(() -> {
            if (callback != null) {
                handler.post(callback::getResult);
            }
            final ServiceResult serviceResult = HttpRequestService.getInstance().setupHomePage(pageSize, pageNumber);
            if (callback != null) {
                handler.post(() -> callback.handleResult(serviceResult));
            }
        }).start();
    }

    /**
     * Same pattern, with the result coming from getSubscriptionsInfo.
     */
    @Override
    public void requestScGetSubscriptionInfo(ResultCallback callback) {
        new Thread(() -> {
            if (callback != null) {
                handler.post(callback::getResult);
            }
            final ServiceResult serviceResult = HttpRequestService.getInstance().getSubscriptionsInfo();
            if (callback != null) {
                handler.post(() -> callback.handleResult(serviceResult));
            }
        }).start();
    }

    /**
     * Same pattern, passing email and password to forgotPassword.
     */
    @Override
    public void requestForgotPassword(final String email, final String password, final ResultCallback callback) {
        new Thread(() -> {
            if (callback != null) {
                handler.post(callback::getResult);
            }
            final ServiceResult serviceResult = HttpRequestService.getInstance().forgotPassword(email, password, false);
            if (callback != null) {
                handler.post(() -> callback.handleResult(serviceResult));
            }
        }).start();
    }

    /**
     * Same pattern, passing email and password to forgotPasswordSetPin.
     */
    @Override
    public void requestForgotPasswordSetPin(final String email, final String password, final ResultCallback callback) {
        new Thread(() -> {
            if (callback != null) {
                handler.post(callback::getResult);
            }
            final ServiceResult serviceResult = HttpRequestService.getInstance().forgotPasswordSetPin(email, password, false);
            if (callback != null) {
                handler.post(() -> callback.handleResult(serviceResult));
            }
        }).start();
    }

    /**
     * Runs signInExtendedAndNotify on a new thread, and that method posts getResult itself. Values
     * map by position to forgotPasswordUpdatePassword: number fills the email slot, code fills
     * phoneNumber, and nickname is passed last.
     */
    @Override
    public void requestForgotPasswordUpdatePassword(String number, String code, String token, String email, String password, String device, String language, String region, String version, String platform, String pushToken, String referral, String nickname, ResultCallback callback) {
        Runnable updatePasswordRunnable = () -> signInExtendedAndNotify(callback, number, code, token, email, password, device, language, region, version, platform, pushToken, referral, nickname);
        new Thread(updatePasswordRunnable).start();
    }

    /**
     * Runs signInAndNotifyExtended on a new thread, which ends in scSignInByNickname. The reset
     * flag becomes that method's updateReg argument.
     */
    @Override
    public void requestScCreateNewAccunt(String number, String code, String token, String email, String password, String device, String language, String region, String version, String platform, String pushToken, String referral, boolean reset, ResultCallback callback) {
        Runnable createAccountRunnable = () -> signInAndNotifyExtended(callback, number, code, token, email, password, device, language, region, version, platform, pushToken, referral, reset);
        new Thread(createAccountRunnable).start();
    }

    /**
     * Same pattern, with the result coming from getFriendList.
     */
    @Override
    public void requestScGetFriendList(ResultCallback callback) {
        new Thread(() -> {
            if (callback != null) {
                handler.post(callback::getResult);
            }
            final ServiceResult serviceResult = HttpRequestService.getInstance().getFriendList();
            if (callback != null) {
                handler.post(() -> callback.handleResult(serviceResult));
            }
        }).start();
    }

    /**
     * Called only from setVerify's non-audio branch. It starts a thread that runs signInAndNotify,
     * which sends the twelve strings by position to signInVn.
     */
    private void requestSignIn(String number, String countryCodeIso, String countryCode, String email, String ssoPassword, String deviceId, String timeZone, String regionId, String countryIso, String language, String phoneNumber, String imsi, ResultCallback callback) {
        Runnable signInRunnable = () -> signInAndNotify(callback, number, countryCodeIso, countryCode, email, ssoPassword, deviceId, timeZone, regionId, countryIso, language, phoneNumber, imsi);
        new Thread(signInRunnable).start();
    }

    /**
     * Runs signInNicknameAndNotify on a new thread. The boolean email argument becomes that
     * method's login flag.
     */
    @Override
    public void requestScSignInByNicknamePassword(String nickname, String nicknameOrAccessCode, String countryCode, String account, String password, String deviceId, String timeZone, String regionId, String countryIso, String language, String lastName, boolean email, ResultCallback callback) {
        Runnable signInNicknameRunnable = () -> signInNicknameAndNotify(callback, nickname, nicknameOrAccessCode, countryCode, account, password, deviceId, timeZone, regionId, countryIso, language, lastName, email);
        new Thread(signInNicknameRunnable).start();
    }

    /**
     * Same pattern, with the result coming from getHomePageItems.
     */
    @Override
    public void requestScGetHomePageItems(ResultCallback callback) {
        new Thread(() -> {
            if (callback != null) {
                handler.post(callback::getResult);
            }
            final ServiceResult serviceResult = HttpRequestService.getInstance().getHomePageItems();
            if (callback != null) {
                handler.post(() -> callback.handleResult(serviceResult));
            }
        }).start();
    }

    /**
     * Same pattern, passing email and password to updateEmailAttribute.
     */
    @Override
    public void requestScEmailSetup(final String email, final String password, final ResultCallback callback) {
        new Thread(() -> {
            if (callback != null) {
                handler.post(callback::getResult);
            }
            final ServiceResult serviceResult = HttpRequestService.getInstance().updateEmailAttribute(email, password, false);
            if (callback != null) {
                handler.post(() -> callback.handleResult(serviceResult));
            }
        }).start();
    }

    /**
     * Same pattern, passing email and password to validateEmailAttribute.
     */
    @Override
    public void requestScEmailVerify(final String email, final String password, final ResultCallback callback) {
        new Thread(() -> {
            if (callback != null) {
                handler.post(callback::getResult);
            }
            final ServiceResult serviceResult = HttpRequestService.getInstance().validateEmailAttribute(email, password, false);
            if (callback != null) {
                handler.post(() -> callback.handleResult(serviceResult));
            }
        }).start();
    }

    /**
     * pageSize and pageNum stay strings and are passed to getHomePageBasedOnPreference unparsed.
     */
    @Override
    public void requestScGetHomePageBasedOnPreference(final String pageSize, final String pageNum, final ResultCallback callback) {
        new Thread(() -> {
            if (callback != null) {
                handler.post(callback::getResult);
            }
            final ServiceResult serviceResult = HttpRequestService.getInstance().getHomePageBasedOnPreference(pageSize, pageNum);
            if (callback != null) {
                handler.post(() -> callback.handleResult(serviceResult));
            }
        }).start();
    }

    /**
     * The String parameter named runnable is passed as-is to setUserReference.
     */
    @Override
    public void requestScSetUserReference(final String runnable, final ResultCallback callback) {
        new Thread(() -> {
            if (callback != null) {
                handler.post(callback::getResult);
            }
            final ServiceResult serviceResult = HttpRequestService.getInstance().setUserReference(runnable, false);
            if (callback != null) {
                handler.post(() -> callback.handleResult(serviceResult));
            }
        }).start();
    }

    /**
     * Same pattern, passing the page strings to getHomePageNewMembers.
     */
    @Override
    public void requestScGetHomePageNewMembers(final String pageSize, final String pageNum, final ResultCallback callback) {
        new Thread(() -> {
            if (callback != null) {
                handler.post(callback::getResult);
            }
            final ServiceResult serviceResult = HttpRequestService.getInstance().getHomePageNewMembers(pageSize, pageNum);
            if (callback != null) {
                handler.post(() -> callback.handleResult(serviceResult));
            }
        }).start();
    }

    /**
     * getLocation declares IOException, so it is caught here. On that failure the error is logged
     * and handleResult is still posted, but with a null result.
     */
    @Override
    public void getLocation(final ResultCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (callback != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.getResult();
                        }
                    });
                }
                // Starts as null so that a caught IOException leaves it null for the callback.
                ServiceResult<Map<String, String>> serviceResult = null;
                try {
                    serviceResult = HttpRequestService.getInstance().getLocation(false);
                } catch (IOException e) {
                    Logger.error(TAG, e.getMessage());
                }
                if (callback != null) {
                    // Copied into a final local because the anonymous Runnable can capture only
                    // effectively final variables, and serviceResult is assigned twice.
                    final ServiceResult<Map<String, String>> finalServiceResult = serviceResult;
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.handleResult(finalServiceResult);
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * Same pattern, passing the page strings to getHomePageUpdates.
     */
    @Override
    public void requestScGetHomePageUpdates(final String pageSize, final String pageNum, final ResultCallback callback) {
        new Thread(() -> {

            if (callback != null) {
                handler.post(callback::getResult);
            }
            final ServiceResult serviceResult = HttpRequestService.getInstance().getHomePageUpdates(pageSize, pageNum);
            if (callback != null) {
                handler.post(() -> callback.handleResult(serviceResult));
            }
        }).start();
    }

    /**
     * Same pattern, passing the search text to searchUser.
     */
    @Override
    public void requestScSearchUser(final String search, final ResultCallback callback) {
        new Thread(() -> {

            if (callback != null) {
                handler.post(callback::getResult);
            }
            final ServiceResult serviceResult = HttpRequestService.getInstance().searchUser(search);
            if (callback != null) {
                handler.post(() -> callback.handleResult(serviceResult));
            }
        }).start();
    }

    public void requestScGetSponsor(String search, ResultCallback callback) {
        new Thread(() -> {
            if (callback != null) {
                handler.post(callback::getResult);
            }
            final ServiceResult serviceResult = HttpRequestService.getInstance().getSponsor(search, false);
            if (callback != null) {
                handler.post(() -> callback.handleResult(serviceResult));
            }
        }).start();
    }

    /**
     * Runs on the calling thread and blocks it during signInVn. The only caller in this class,
     * requestSignIn, runs it on a new thread. It posts getResult before the call and handleResult
     * after it.
     */
    public void signInAndNotify(final ResultCallback callback, final String email, final String phoneNumber, final String countryCodeIso, final String ssoPassword, final String lastName, final String firstName, final String appVersion, final String userRegistered, final String timeZoneId, final String countryCode, final String active, final String token) {
        if (callback != null) {
            handler.post(callback::getResult);
        }
        final ServiceResult serviceResult = HttpRequestService.getInstance().signInVn(email, phoneNumber, countryCodeIso, ssoPassword, lastName, firstName, appVersion, userRegistered, timeZoneId, countryCode, active, token, false);
        if (callback != null) {
            handler.post(() -> callback.handleResult(serviceResult));
        }

    }

    /**
     * The parameter named handleResult is the callback. The login flag and eleven strings are
     * forwarded by position to scSignInByNickname's pass variant, which blocks the calling thread.
     */
    public void signInNicknameAndNotify(final ResultCallback handleResult, final String nickname, final String nicknameOrAccessCode, final String countryCode, final String account, final String password, final String deviceId, final String deviceNumber, final String timeZoneId, final String countryCode2, final String active, final String firstName, boolean login) {
        if (handleResult != null) {
            handler.post(handleResult::getResult);
        }
        final ServiceResult serviceResult = HttpRequestService.getInstance().scSignInByNicknamePass(nickname, nicknameOrAccessCode, countryCode, account, password, deviceId, deviceNumber, timeZoneId, countryCode2, active, firstName, login, false);
        if (handleResult != null) {
            handler.post(() -> handleResult.handleResult(serviceResult));
        }
    }

    /**
     * Blocking helper run by requestForgotPasswordUpdatePassword's thread. It forwards fourteen
     * values by position to forgotPasswordUpdatePassword and posts both callbacks through the
     * handler.
     */
    public void signInExtendedAndNotify(final ResultCallback callback, final String email, final String phoneNumber, final String countryCodeIso, final String ssoPassword, final String firstName, final String lastName, final String appVersion, final String birthDate, final String countryCode, final String dialCode, final String language, final String region, final String nickname) {
        if (callback != null) {
            handler.post(callback::getResult);
        }
        final ServiceResult serviceResult = HttpRequestService.getInstance().forgotPasswordUpdatePassword(email, phoneNumber, countryCodeIso, ssoPassword, firstName, lastName, appVersion, birthDate, countryCode, dialCode, language, region, nickname, false);
        if (callback != null) {
            handler.post(() -> callback.handleResult(serviceResult));
        }

    }

    /**
     * Blocking helper run by requestScCreateNewAccunt's thread. updateReg is forwarded to
     * scSignInByNickname together with the twelve strings.
     */
    public void signInAndNotifyExtended(final ResultCallback callback, final String email, final String phoneNumber, final String countryCodeIso, final String ssoPassword, final String firstName, final String lastName, final String appVersion, final String birthDate, final String countryCode, final String dialCode, final String language, final String region, final boolean updateReg) {
        if (callback != null) {
            handler.post(callback::getResult);
        }
        final ServiceResult serviceResult = HttpRequestService.getInstance().scSignInByNickname(email, phoneNumber, countryCodeIso, ssoPassword, firstName, lastName, appVersion, birthDate, countryCode, dialCode, language, region, updateReg, false);
        if (callback != null) {
            handler.post(() -> callback.handleResult(serviceResult));
        }

    }

    /**
     * Reached from loginUserByPassword when email is not empty. It starts its own worker and calls
     * signInByEmailPassword with the ten strings in order.
     */
    private void signInByEmailPassword(final String email, final String password, final String phoneNumber, final String countryCodeIso, final String ssoPassword, final String lastName, final String firstName, final String appVersion, final String userRegistered, final String timeZoneId, final ResultCallback callback) {
        new Thread(() -> {
                    if (callback != null) handler.post(callback::getResult);
                    ServiceResult serviceResult = HttpRequestService.getInstance().signInByEmailPassword(email, password, phoneNumber, countryCodeIso, ssoPassword, lastName, firstName, appVersion, userRegistered, timeZoneId, false);
                    if (callback != null) handler.post(() -> callback.handleResult(serviceResult));
                }
        ).start();
    }

    /**
     * Reached from loginUserByPassword when email is null or empty. It starts its own worker and
     * calls signInByPassword with the ten strings in order.
     */
    private void signInByPassword(final String email, final String phoneNumber, final String countryCodeIso, final String ssoPassword, final String lastName, final String firstName, final String appVersion, final String userRegistered, final String timeZoneId, final String countryCode, final ResultCallback callback) {
        new Thread(() -> {
            if (callback != null) handler.post(callback::getResult);
            ServiceResult serviceResult = HttpRequestService.getInstance().signInByPassword(email, phoneNumber, countryCodeIso, ssoPassword, lastName, firstName, appVersion, userRegistered, timeZoneId, countryCode, false);
            if (callback != null) handler.post(() -> callback.handleResult(serviceResult));
        }).start();
    }
}
