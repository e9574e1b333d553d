/*
 * Central access point for the app's service singletons. It starts and stops them in a fixed order
 * and keeps a few pieces of app-wide state. Starting happens in two phases: startEngine starts the
 * profile, message, presence and socket services; startEngine2 starts a second group and posts
 * ENGINE_START_2. stopEngine stops the services of both phases, but only when the first phase has
 * run. It also keeps two static clock offsets: networkDelta, filled by an NTP query on the global
 * executor, and serverDelta, filled by updateServerTime.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;

import com.zalrebex.zangi.core.api2.AccountInfo;
import com.zalrebex.zangi.core.api2.AppService;
import com.zalrebex.zangi.core.api2.BlockNumberService;
import com.zalrebex.zangi.core.api2.CallManager;
import com.zalrebex.zangi.core.api2.ChatManager;
import com.zalrebex.zangi.core.api2.ContactManager;
import com.zalrebex.zangi.core.api2.ConversationMuteManager;
import com.zalrebex.zangi.core.api2.PreferenceStore;
import com.zalrebex.zangi.core.api2.ProfileManager;
import com.zalrebex.zangi.core.api2.RecentManager;
import com.zalrebex.zangi.core.api2.ServerRequestApi;
import com.zalrebex.zangi.core.api2.SignalingService;
import com.zalrebex.zangi.core.api2.StickerManager;
import com.zalrebex.zangi.core.api2.SyncListener;
import com.zalrebex.zangi.core.api2.UiController;
import com.zalrebex.zangi.core.endtoend.services.CryptManager;
import com.zalrebex.zangi.core.endtoend.services.ICryptManager;
import com.zalrebex.zangi.core.interfaces.Marker;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.services.EngineService;
import com.zalrebex.zangi.core.services.impl.ChatDataServiceImpl;
import com.zalrebex.zangi.core.services.impl.CallAudioManager;
import com.zalrebex.zangi.core.services.impl.ContactSyncService;
import com.zalrebex.zangi.core.services.impl.HttpRegistrationServiceImpl;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.core.services.impl.MuteManager;
import com.zalrebex.zangi.core.services.impl.PresenceServiceImpl;
import com.zalrebex.zangi.core.services.impl.ProfileService;
import com.zalrebex.zangi.core.services.impl.RecentCallsManager;
import com.zalrebex.zangi.core.services.impl.ResourceDownloadManager;
import com.zalrebex.zangi.core.services.impl.SettingsManager;
import com.zalrebex.zangi.core.services.impl.SingletonService;
import com.zalrebex.zangi.core.services.impl.SoundService;
import com.zalrebex.zangi.core.services.impl.StickerServiceImpl;
import com.zalrebex.zangi.core.services.impl.ZangiDatabase;
import com.zalrebex.zangi.core.services.impl.ZangiNetworkService;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class ZangiEngine implements EngineService {
    /**
     * Stays null until setInstance is called; getInstance returns whatever was stored here.
     */
    protected static ZangiEngine instance;
    private static final String TAG = "com.zalrebex.zangi.r";
    /**
     * Starts as true, so the engine counts as in background until setBackgroundMode(false) is
     * called.
     */
    protected boolean backgroundMode = true;
    protected Marker listener;
    protected boolean engineStarted;
    private boolean engineStarted2;
    /**
     * Created lazily once in getTransportService and never cleared, so it survives stopEngine.
     */
    protected ZangiDatabase transportService;
    /**
     * Overwritten with the current singleton on every getConnectionService call and nulled by
     * stopEngine.
     */
    protected ContactManager connectionService;
    /**
     * Created lazily in getSocketService; stopEngine nulls it, so the next getter call creates a
     * fresh MessagingService.
     */
    protected ChatManager socketService;
    protected CallManager settingsService;
    protected SyncListener syncService;
    protected Activity currentActivity;


    private boolean inForeground;

    /**
     * Held weakly so a closed activity can be collected; getForegroundActivity then returns null.
     */
    private WeakReference<Activity> activityRef;

    /**
     * Local clock minus server time plus a 900 ms correction; 0 means no server time has been
     * applied yet.
     */
    private static long serverDelta;

    /**
     * Local clock minus NTP receive time; stays 0 until a query succeeds.
     */
    private static long networkDelta;

    /**
     * Returns at once; the query runs on the global executor and waits up to 3000 ms for a reply.
     */
    public static void syncNtpTime() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                NTPUDPClient client = new NTPUDPClient();
                client.setDefaultTimeout(3000);

                try {
                    InetAddress inetAddress = InetAddress.getByName("time-a.nist.gov");
                    TimeInfo timeInfo = client.getTime(inetAddress);
                    // Receive timestamp of the NTP reply: the server's clock when the request
                    // arrived.
                    long returnTime = timeInfo.getMessage().getReceiveTimeStamp().getTime();
                    // Example: a local time of 1,000,500 ms against an NTP time of 1,000,000 ms
                    // gives a delta of 500.
                    networkDelta = System.currentTimeMillis() - returnTime;
                    Logger.info(TAG, "network time = " + returnTime + ", delta = " + networkDelta);
                } catch (IOException e) {
                    // On failure only the error is logged and the previous networkDelta stays in
                    // place.
                    Logger.error(TAG, e.toString());
                }
            }
        };
        MainApplication.Companion.getGlobalExecutor().submit(runnable);
    }

    /**
     * The stored instance is cast, so it must be a NotificationHelper or the call throws
     * ClassCastException.
     */
    public static NotificationHelper getInstance() {
        return (NotificationHelper) instance;
    }

    public static long getNetworkDelta() {
        return networkDelta;
    }

    public static void setInstance(ZangiEngine instance) {
        ZangiEngine.instance = instance;
    }

    /**
     * Copies the two key files from the app assets into cacheDir; copyAsset skips any file that
     * already exists there.
     */
    public static void copyPemFiles(String cacheDir, AssetManager asset) {
        copyAsset(cacheDir, "public.pem", asset);
        copyAsset(cacheDir, "public-packet.pem", asset);
    }

    /**
     * Second start phase. It returns true at once if the phase already ran; otherwise it starts
     * nine services in the order below and returns whether all of them reported success.
     */
    public synchronized boolean startEngine2() {
        Logger.info(TAG, "Engine start2 success");
        if (engineStarted2) {
            Logger.info(TAG, "Engine start2 mStarted2");
            return true;
        }

        Logger.info(TAG, "start2");

        boolean isEngineStartSuccess = true;

        // On booleans, &= always evaluates the right side, so every start call runs even after an
        // earlier one fails.
        isEngineStartSuccess &= getTransportService().start();
        isEngineStartSuccess &= getAccountService().start();
        isEngineStartSuccess &= getConnectionService().start();
        isEngineStartSuccess &= getMediaService().start();
        isEngineStartSuccess &= getSettingsService().start();
        isEngineStartSuccess &= getStorageService().start();
        isEngineStartSuccess &= getCallService().start();
        isEngineStartSuccess &= getLocationService().start();
        isEngineStartSuccess &= getNotificationService().start();

        // Set even when a start failed, so later calls return true without retrying.
        engineStarted2 = true;
        Logger.info(TAG, "Engine start2 success");

        // Posted with true regardless of isEngineStartSuccess; listeners learn the phase ran, not
        // that it succeeded.
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.ENGINE_START_2, true);

        return isEngineStartSuccess;
    }

    /**
     * Gated on the first-phase flag only: if only startEngine2 has run, this returns true and
     * stops nothing.
     */
    public synchronized boolean stopEngine() {
        if (!engineStarted) return true;

        boolean isEngineStartSuccess = true;

        // Every stop call runs even after a failure, because &= does not short-circuit; the result
        // is only logged and returned.
        isEngineStartSuccess &= getSocketService().stop();
        isEngineStartSuccess &= getConnectionService().stop();
        isEngineStartSuccess &= getProfileService().stop();
        isEngineStartSuccess &= getTransportService().stop();
        isEngineStartSuccess &= getPresenceService().stop();
        isEngineStartSuccess &= getAccountService().stop();
        isEngineStartSuccess &= getNetworkService().stop();
        isEngineStartSuccess &= getMediaService().stop();
        isEngineStartSuccess &= getMessageService().stop();
        isEngineStartSuccess &= getSettingsService().stop();
        isEngineStartSuccess &= getStorageService().stop();
        isEngineStartSuccess &= getCallService().stop();
        isEngineStartSuccess &= getLocationService().stop();
        isEngineStartSuccess &= getNotificationService().stop();

        if (!isEngineStartSuccess) {
            Logger.error(TAG, "Failed to stop services");
        }
        // Dropping the cached references makes the next getters fetch or create them again;
        // transportService is kept.
        connectionService = null;
        socketService = null;

        // Any notifications still showing are removed when the engine stops.
        if (SystemServiceManager.INSTANCE.getNotificationManager() != null) {
            SystemServiceManager.INSTANCE.getNotificationManager().cancelAll();
        }

        // Both flags are reset so that both start phases run again on the next start calls.
        engineStarted = false;
        engineStarted2 = false;
        return isEngineStartSuccess;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public void setInForeground(boolean inForeground) {
        this.inForeground = inForeground;
    }

    public PreferenceStore getProfileService() {
        return SettingsManager.getInstance();
    }

    public ContactManager getConnectionService() {
        // Re-reads the singleton on every call and caches it in the field.
        connectionService = ContactSyncService.getInstance();
        return connectionService;
    }

    public ICryptManager getCryptManager() {
        return CryptManager.INSTANCE;
    }

    public Activity getForegroundActivity() {
        // Null if no activity was ever set or if the one set has been collected.
        return activityRef != null ? activityRef.get() : null;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public Context getContext() {
        // Falls back to the application context when no current activity is set.
        return currentActivity != null ? currentActivity : MainApplication.Companion.getContext();
    }

    /**
     * Double-checked creation under this object's lock, so concurrent first calls build only one
     * MessagingService.
     */
    public ChatManager getSocketService() {
        if (socketService == null) {
            synchronized (this) {
                if (socketService == null) {
                    socketService = new MessagingService();
                }
            }
        }
        return socketService;
    }


    public AccountInfo getNetworkService() {
        return ZangiNetworkService.INSTANCE;
    }

    public RecentManager getMediaService() {
        return RecentCallsManager.getInstance();
    }

    public ServerRequestApi getRegistrationService() {
        return HttpRegistrationServiceImpl.getInstance();
    }

    public SignalingService getPresenceService() {
        return PresenceServiceImpl.INSTANCE;
    }

    public UiController getAccountService() {
        return SoundService.getInstance();
    }

    public ZangiDatabase getTransportService() {
        // Same lazy pattern as getSocketService, but stopEngine never clears this field, so one
        // ChatDataServiceImpl is reused across restarts.
        if (transportService == null) {
            synchronized (this) {
                if (transportService == null) {
                    transportService = new ChatDataServiceImpl();
                }
            }
        }
        return transportService;
    }

    public SyncListener getSyncService() {
        // Refreshes the cached syncService field from the singleton on each call.
        syncService = ResourceDownloadManager.Companion.getInstance();
        return syncService;
    }

    public BlockNumberService getCallService() {
        return com.zalrebex.zangi.core.services.impl.BlockNumberService.getInstance();
    }

    public CallManager getSettingsService() {
        // Refreshes the cached settingsService field from the singleton on each call.
        settingsService = CallAudioManager.getInstance();
        return settingsService;
    }

    public ConversationMuteManager getNotificationService() {
        return MuteManager.getInstance();
    }

    public ProfileManager getLocationService() {
        return ProfileService.getInstance();
    }

    public StickerManager getStorageService() {
        return StickerServiceImpl.getInstance();
    }

    // The services above under the other names their callers use.
    public ContactManager getContactService() {
        return getConnectionService();
    }

    public ContactManager getContactManager() {
        return getConnectionService();
    }

    public ContactManager getContactsService() {
        return getConnectionService();
    }

    public ContactManager getUserService() {
        return getConnectionService();
    }

    public ContactManager getContactListService() {
        return getConnectionService();
    }

    public ProfileManager getZangiProfileService() {
        return getLocationService();
    }

    public ProfileManager getProfileStore() {
        return getLocationService();
    }

    public ProfileManager getLocation() {
        return getLocationService();
    }

    public PreferenceStore getConfigurationService() {
        return getProfileService();
    }

    public PreferenceStore getConfigService() {
        return getProfileService();
    }

    public PreferenceStore getPreferenceStore() {
        return getProfileService();
    }

    public PreferenceStore getPreferences() {
        return getProfileService();
    }

    public PreferenceStore getSettings() {
        return getProfileService();
    }

    public PreferenceStore getSettingsManager() {
        return getProfileService();
    }

    public PreferenceStore getProfileManager() {
        return getProfileService();
    }

    public ChatManager getMessagingService() {
        return getSocketService();
    }

    public ChatManager getConversationService() {
        return getSocketService();
    }

    public ChatManager getChatService() {
        return getSocketService();
    }

    public ChatManager getFileService() {
        return getSocketService();
    }

    public ChatManager getTransferService() {
        return getSocketService();
    }

    public ChatManager getImageService() {
        return getSocketService();
    }

    public BlockNumberService getBlockContactService() {
        return getCallService();
    }

    public BlockNumberService getBlockService() {
        return getCallService();
    }

    public StickerManager getZangiStickerService() {
        return getStorageService();
    }

    public StickerManager getStickerService() {
        return getStorageService();
    }

    public StickerManager getStickerManager() {
        return getStorageService();
    }

    public CallManager getSoundManager() {
        return getSettingsService();
    }

    public UiController getSoundService() {
        return getAccountService();
    }

    public CallManager getZangiMediaRoutingService() {
        return getSettingsService();
    }

    public CallManager getAudioRouteService() {
        return getSettingsService();
    }

    public UiController getCallAlertManager() {
        return getAccountService();
    }

    public CallManager getAudioService() {
        return getSettingsService();
    }

    public SignalingService getSignallingService() {
        return getPresenceService();
    }

    public AccountInfo getConnectionManager() {
        return getNetworkService();
    }

    public AccountInfo getConnectionDetector() {
        return getNetworkService();
    }

    public SyncListener getSyncManager() {
        return getSyncService();
    }

    public ZangiDatabase getMessageStorage() {
        return getTransportService();
    }

    public ZangiDatabase getConversationStore() {
        return getTransportService();
    }

    public ZangiDatabase getStorage() {
        return getTransportService();
    }

    public EngineService getEngineService() {
        // Gives callers that expect the EngineService interface this same engine object.
        return this;
    }

    public Activity getMainActivity() {
        return getCurrentActivity();
    }

    public boolean isBackgroundMode() {
        return backgroundMode;
    }

    public boolean isInForeground() {
        return inForeground;
    }

    /**
     * Synchronized like startEngine and stopEngine, so it never reads the flag in the middle of a
     * start or stop.
     */
    public synchronized boolean isEngineStarted() {
        return engineStarted;
    }

    public boolean isEngineStarted2() {
        return engineStarted2;
    }

    /**
     * First start phase. It starts four services and returns their combined result; & evaluates
     * every call, so all four start even after a failure.
     */
    public synchronized boolean startEngine() {
        Logger.info(TAG, "Engine start");
        if (engineStarted) {
            Logger.info(TAG, "Engine start mStarted");
            return true;
        }
        boolean isEngineStartSuccess = true;
        isEngineStartSuccess = isEngineStartSuccess & this.getProfileService().start();
        isEngineStartSuccess = isEngineStartSuccess & this.getMessageService().start();
        isEngineStartSuccess = isEngineStartSuccess & this.getPresenceService().start();
        isEngineStartSuccess = isEngineStartSuccess & this.getSocketService().start();
        Logger.info(TAG, "Engine start ");
        if (isEngineStartSuccess) {
            Logger.info(TAG, "Engine start success");
        } else {
            Logger.error(TAG, "Failed to start services");
        }
        // Set even on failure, so a later call returns true without retrying the services.
        engineStarted = true;
        return isEngineStartSuccess;
    }

    public static long getServerTimeDelta() {
        return serverDelta;
    }

    /**
     * Stores an offset between the local clock and a server time, with a 900 ms correction.
     * Non-positive server times are ignored.
     */
    public static void updateServerTime(long serverTime) {
        if (serverTime <= 0) {
            return;
        }
        // A small delta that is already set is kept as it is
        if (Math.abs(serverDelta) > 0 && Math.abs(serverDelta) < 200) {
            Logger.info(TAG, "server time = " + serverTime + ", calculated delta = " + serverDelta);
            return;
        }
        long delta = System.currentTimeMillis() - serverTime;
        // Example: local 10,000 and server 9,000 give a delta of 1,000 and a serverDelta of 10,000
        // − 8,100 = 1,900. The two clock reads can differ by a millisecond.
        serverDelta = System.currentTimeMillis() - (serverTime - 900);
        Logger.info(TAG, "server time = " + serverTime + ", delta = " + delta + ", corrected delta = " + serverDelta);
    }

    /**
     * Copies one asset to rootDir/fileName in 1 KB chunks, only when the target does not exist
     * yet; an IOException is logged and the copy is abandoned.
     */
    private static void copyAsset(String rootDir, String fileName, AssetManager asset) {
        try {
            File to = new File(String.format("%s/%s", rootDir, fileName));
            if (!to.exists()) {
                InputStream from = asset.open(fileName);
                OutputStream dest = new FileOutputStream(to);
                byte[] buff = new byte[1024];
                int read;
                // read returns -1 at the end of the asset; only the bytes actually read are
                // written, so a short final chunk is not padded.
                while ((read = from.read(buff)) != -1) {
                    dest.write(buff, 0, read);
                }
                from.close();
                dest.flush();
                dest.close();
            }
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    public Marker getListener() {
        return listener;
    }

    public AppService getMessageService() {
        return SingletonService.getInstance();
    }

    /**
     * Synchronized on the same lock as start and stop, so the mode does not change in the middle
     * of a start or stop.
     */
    public synchronized void setBackgroundMode(boolean backgroundMode) {
        Logger.info(TAG, "!!!!!Set Background mode=" + backgroundMode);
        this.backgroundMode = backgroundMode;
    }

    public void setForegroundActivity(Activity activity) {
        // Passing null gives a reference whose get returns null, the same as never setting one.
        this.activityRef = new WeakReference<>(activity);
    }

    public void setListener(Marker listener) {
        this.listener = listener;
    }
}
