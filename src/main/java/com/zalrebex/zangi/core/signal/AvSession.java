/*
 * Holds one audio or video call's state and media, and keeps a static registry of all such
 * sessions keyed by session id. Factory methods create a session around a native VoipCall and
 * register it in the shared map. The constructor schedules a regular suicide timer for delay plus
 * 50 seconds, and scheduleExtendedSuicide replaces it with a 45-second one; either can fail a call
 * that is still neither IN_CALL nor TERMINATED. Call control goes through the wrapper, with codec
 * lists chosen from computing power, network type and call mode. Media objects are made and
 * started when the state becomes IN_CALL and released on TERMINATED; removeSession then records
 * the recent call and unregisters the session.
 */
package com.zalrebex.zangi.core.signal;

import com.zalrebex.zangi.core.model.recent.CallType;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.managers.ConferenceManager;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.media.AppProxyVideoProducer;
import com.zalrebex.zangi.core.media.AudioProducer;
import com.zalrebex.zangi.core.media.CallMediaUtils;
import com.zalrebex.zangi.core.media.MediaController;
import com.zalrebex.zangi.core.media.MyProxyVideoProducerPreview;
import com.zalrebex.zangi.core.media.VideoConsumer;
import com.zalrebex.zangi.core.media.events.HeadsetPlugListener;
import com.zalrebex.zangi.core.media.events.RouteListener;
import com.zalrebex.zangi.core.media.video.NativeGL20RendererYUV;
import com.zalrebex.zangi.core.model.http.AudioProcessSettings;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.services.impl.AudioRouting;
import com.zalrebex.zangi.core.utils.AudioSettingsProvider;
import com.zalrebex.zangi.core.utils.CallIdStacks;
import com.zalrebex.zangi.core.utils.CallNameHolder;
import com.zalrebex.zangi.core.utils.CollectionUtils;
import com.zalrebex.zangi.core.utils.ItemPredicate;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NetworkUtils;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.ObservableMap;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.SafeTimer;
import com.zalrebex.zangi.core.utils.SimpleEntry;
import com.zalrebex.zangi.core.wrapper.AudioProcessor;
import com.zalrebex.zangi.core.wrapper.AudioReader;
import com.zalrebex.zangi.core.wrapper.InviteSession;
import com.zalrebex.zangi.core.wrapper.RtmpMediaType;

import com.zalrebex.zangi.core.wrapper.VideoSender;
import com.zalrebex.zangi.core.wrapper.VoipCall;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

/**
 * Listens for headset plug and audio route events only while in a call: setState adds the
 * listeners on IN_CALL and removes them on TERMINATED.
 */
public class AvSession extends CallSession implements HeadsetPlugListener, RouteListener, Serializable {
    /**
     * Builds the recent-call record, chooses the first state and starts the regular suicide timer.
     * For a non-null wrapper, its held flag marks a group call and its muted flag an outgoing one.
     * A null wrapper is replaced by a new VoipCall, so callWrapper is non-null afterwards. missed
     * equal to 1 records a missed call; any other value records it as not missed.
     */
    protected AvSession(VoipCall voipCall, CallMediaUtils mediaType, CallState callState, long delay, int missed, String address) {
        if(voipCall == null) {
            this.callWrapper = new VoipCall();
        } else {
            this.callWrapper = voipCall;
            this.groupCall = voipCall.getHeld();
            this.outgoingGroup = voipCall.getMuted();
        }

        this.recentCall = new RecentCall();
        this.recentCall.setMedia(mediaType);
        this.recentCall.setExtra(this.callWrapper.getSessionId());
        this.recentCall.setMissed(missed == 1);
        // The current network's id and call name are copied only when a network value is set;
        // otherwise number and text stay unset.
        if(CallNameHolder.INSTANCE.getCurrentNetwork().getValue() != null) {
            this.recentCall.setNumber(String.valueOf(CallNameHolder.INSTANCE.getCurrentNetwork().getValue().getNetworkId()));
            this.recentCall.setText(CallNameHolder.INSTANCE.getCurrentNetwork().getValue().getCallName());
        }

        // The end time starts as the wall-clock creation time and the start time as elapsed real
        // time; getSessionUI subtracts this end time from the last-modified time for its duration.
        this.recentCall.setEndTime(System.currentTimeMillis());
        this.setStartTime(SystemClock.elapsedRealtime());

        // Fails the call if it is still not connected when the timer fires and the extended timer is running.
        this.suicideTask = new TimerTask() {
            @Override
            public void run() {
                if(AvSession.this.state != CallState.IN_CALL && AvSession.this.state != CallState.TERMINATED) {
                    Logger.info(AvSession.TAG, "PING-PONG mTimerTaskSuicide mState = " + AvSession.this.state);
                    Logger.info(AvSession.TAG, "PING-PONG mTimerTaskSuicide mConnectionState = " + AvSession.this.connectionState);
                    String sessionId = AvSession.this.getSessionId();
                    Logger.info(AvSession.TAG, "PING-PONG mTimerTaskSuicide sessionId = " + sessionId);
                    AvSession session = AvSession.findSession(sessionId);
                    Logger.info(AvSession.TAG, "PING-PONG mTimerTaskSuicide session = " + session);
                    // The call is failed only while the session is still registered and the
                    // extended timer exists; before scheduleExtendedSuicide runs, this task only
                    // stops its own timer.
                    if(AvSession.findSession(sessionId) != null && AvSession.this.extendedSuicideTimer != null) {
                        Logger.info(AvSession.TAG, "PING-PONG mTimerTaskSuicide failCall()");
                        AvSession.this.failCall();
                    }
                }

                // The timer is cancelled and dropped whether or not the call was failed, so it
                // fires at most once.
                AvSession.this.suicideTimer.cancel();
                AvSession.this.suicideTimer = null;
            }
        };
        // Fails the call if it is still not connected when the extended timer fires.
        this.suicideExtendedTask = new TimerTask() {
            @Override
            public void run() {
                if(AvSession.this.state != CallState.IN_CALL && AvSession.this.state != CallState.TERMINATED) {
                    Logger.info(AvSession.TAG, "PING-PONG mTimerTaskSuicideExtended mState = " + AvSession.this.state);
                    Logger.info(AvSession.TAG, "PING-PONG mTimerTaskSuicideExtended mConnectionState = " + AvSession.this.connectionState);
                    String sessionId = AvSession.this.getSessionId();
                    Logger.info(AvSession.TAG, "PING-PONG mTimerTaskSuicideExtended sessionId = " + sessionId);
                    AvSession session = AvSession.findSession(sessionId);
                    Logger.info(AvSession.TAG, "PING-PONG mTimerTaskSuicideExtended session = " + session);
                    // Unlike the regular task, this one needs only that the session is still
                    // registered.
                    if(AvSession.findSession(sessionId) != null) {
                        Logger.info(AvSession.TAG, "PING-PONG mTimerTaskSuicideExtended failCall()");
                        AvSession.this.failCall();
                    }
                }

                AvSession.this.extendedSuicideTimer.cancel();
                AvSession.this.extendedSuicideTimer = null;
            }
        };

        this.mediaType = mediaType;
        this.mediaSession = mediaType;
        // A group session ignores callState: an outgoing group starts in OUTGOING_GROUP_CALL, any
        // other in INCOMING_GROUP_CALL. super.setState is called directly, so neither the media
        // and listener work in this class's override nor its notifyStateChanged call runs during
        // construction.
        if(this.groupCall) {
            this.groupCallActive = true;
            if(this.outgoingGroup) {
                super.setState(CallState.OUTGOING_GROUP_CALL);
            } else {
                super.setState(CallState.INCOMING_GROUP_CALL);
            }

            try {
                // The room name is what follows the first '/', e.g. "conf/room7" gives "room7";
                // with no '/', indexOf gives -1 and the whole address is used. A null address
                // throws here and is only logged, leaving the room unset. groupRoomName is static
                // and shared by all sessions.
                String roomName = address.substring(address.indexOf("/") + 1);
                groupRoomName = roomName;
                this.recentCall.setNote(roomName);
                ConferenceManager.INSTANCE.setRoomName(groupRoomName);
                ZangiGroup group = ZangiEngine.getInstance().getTransportService().getGroup(roomName);
                if(group != null) {
                    this.recentCall.setGroup(group);
                }
            } catch (Exception e) {
                Logger.error(TAG, "CRAAAAAAAAAAASHSHSHShHsHSHSh");
            }
        } else {
            super.setState(callState);
        }

        // Example: delay 10000 runs the regular task 60000 ms after creation.
        this.suicideTimer = new SafeTimer("AV session suicide timer");
        this.suicideTimer.schedule(this.suicideTask, delay + 50000L);
    }

    private void releaseResources() {
    }

    /**
     * Picks the video codec list from computing power: below 3,000,000 the shortest list, below
     * 5,000,000 a middle one, else the fullest. On a 2G link only the top tier is replaced by a
     * 2G-first list. For example, 6,000,000 on 2G gives "vp8.5_2g;vp8;vp8.1;vp8_conf", while
     * 4,000,000 on 2G keeps the middle list.
     */
    private String buildVideoCodecs(int computingPower) {
        String codecs;
        if(computingPower < 3000000) {
            codecs = "vp8.4;vp8.1;vp8_conf";
        } else if(computingPower < 5000000) {
            codecs = "vp8.4;vp8.5_2g;vp8.4;vp8.1;vp8_conf";
        } else {
            codecs = "vp8.7;vp8.5;vp8.4;vp8.5_2g;vp8.1;vp8_conf";
        }

        switch(NetworkUtils.getReachabilityState()) {
        case TBIReachableVia2G:
            if(computingPower >= 5000000) {
                codecs = "vp8.5_2g;vp8;vp8.1;vp8_conf";
            }
        }

        return codecs;
    }

    /**
     * Chooses the audio codec list in steps, each later step overriding the earlier ones. The
     * audio block country value gives the base order, and power below 3,000,000 gives a shorter
     * list. Only when that value is 0 do a 2G list and then a fixed list for an established call
     * follow. Example: value 0, power 2,000,000, on 2G and not established ends with the low-power
     * 2G list; if the call is established, the last list wins regardless of power or network.
     */
    private String buildAudioCodecs(int computingPower) {
        int audioBlockCountry = ZangiWrapper.getAudioBlockCountry();
        String codecs;
        // Zero keeps the plain opus codecs first; any other value moves opus_abc and gsm_abc to
        // the front.
        if(audioBlockCountry == 0) {
            codecs = "opus16_16;opus16_8;opus8_16;opus8_8;gsm;gsm_2g;opus_abc;gsm_abc;speex;vp8_conf";
        } else {
            codecs = "opus_abc;gsm_abc;opus16_16;opus16_8;opus8_8;opus8_16;gsm;gsm_2g;speex;vp8_conf";
        }

        if(computingPower < 3000000) {
            if(audioBlockCountry == 0) {
                codecs = "opus16_8;opus8_8;opus_abc;gsm;gsm_2g;gsm_abc;speex;vp8_conf";
            } else {
                codecs = "opus_abc;gsm_abc;gsm;gsm_2g;speex;vp8_conf";
            }
        }

        if(audioBlockCountry == 0) {
            switch(NetworkUtils.getReachabilityState()) {
            case TBIReachableVia2G:
                if(computingPower < 3000000) {
                    codecs = "opus16_8;opus8_8;opus_abc;gsm_2g;gsm_abc;speex;vp8_conf";
                } else {
                    codecs = "opus16_8;opus8_16;opus8_8;gsm_2g;opus_abc;gsm_abc;speex;vp8_conf";
                }
                break;
            default:
                break;
            }

            // isCallEstablished reads the wrapper's voip mode, so sessions from createVoipSession
            // get this list from the start.
            if(this.isCallEstablished()) {
                codecs = "opus8_16;opus8_8;gsm;gsm_2g;gsm_abc;speex";
            }
        }

        return codecs;
    }

    /**
     * Clears the muted flag, but audio and video run again only if the outgoing flag, which
     * holdCall sets as the local hold, is also clear; the media controller resumes under the same
     * condition. A call held both locally and remotely stays paused until resumeCall.
     */
    public void remoteUnHold() {
        this.setMuted(false);
        if(this.audioProducer != null) {
            AudioProducer producer = this.audioProducer;
            boolean paused;
            if(!this.outgoing && !this.muted) {
                paused = false;
            } else {
                paused = true;
            }

            producer.setPaused(paused);
        }

        if(this.videoProducer != null) {
            Logger.info(TAG, "PING-PONG remoteUnHold() mVideoProducer.setOnPause");
            AppProxyVideoProducer producer = this.videoProducer;
            boolean paused;
            if(!this.outgoing && !this.muted) {
                paused = false;
            } else {
                paused = true;
            }

            producer.setPaused(paused);
        }

        if(this.mediaController != null && !this.outgoing && !this.muted) {
            this.mediaController.resume();
        }

    }

    /**
     * Setting the muted flag first makes both producers pause whatever the outgoing flag is; the
     * media controller is paused unconditionally.
     */
    public void remoteHold() {
        this.setMuted(true);
        if(this.audioProducer != null) {
            AudioProducer producer = this.audioProducer;
            boolean paused;
            if(!this.outgoing && !this.muted) {
                paused = false;
            } else {
                paused = true;
            }

            producer.setPaused(paused);
        }

        if(this.videoProducer != null) {
            Logger.info(TAG, "PING-PONG remoteHold() mVideoProducer.setOnPause");
            AppProxyVideoProducer producer = this.videoProducer;
            boolean paused;
            if(!this.outgoing && !this.muted) {
                paused = false;
            } else {
                paused = true;
            }

            producer.setPaused(paused);
        }

        if(this.mediaController != null) {
            this.mediaController.pause();
        }

    }

    /**
     * Sends the invite with the audio list as the first and the video list as the second codec
     * argument. It returns false without sending once the connection state is TERMINATED. The
     * network status text is sent only on API level 23 and above, and null otherwise.
     */
    public boolean initiateCall() {
        if(this.getConnectionState() == BaseSession.ConnectionState.TERMINATED) {
            return false;
        } else {
            SimpleEntry<String, String> codecParams = this.buildCodecParams();
            String networkInfo = null;
            if(Build.VERSION.SDK_INT > 22) {
                networkInfo = ZangiEngine.getInstance().getNetworkService().getStatusText();
            }

            return this.callWrapper.sendInvite(codecParams.getKey(), codecParams.getValue(), networkInfo);
        }
    }

    public void setAudioEnabled(boolean enabled) {
        if(this.audioProducer != null) {
            this.audioProducer.setEnabled(enabled);
        }

    }

    public void startRendering() {
        if(this.mediaRenderer != null) {
            this.mediaRenderer.release();
        }

    }

    /**
     * Sets the fake-call flag before the thread runs, so isFakeCallState is true while the codec
     * list is still being built. The thread passes only the audio codec list, plus 1 for a 2G link
     * and 0 otherwise; startCall later clears the flag.
     */
    public void startFakeCall() {
        this.fakeCallState = true;
        Thread thread = new Thread("startFakeCallThread") {
            @Override
            public void run() {
                Map.Entry entry = AvSession.this.buildCodecParams();
                boolean via2G = NetworkUtils.ReachabilityState.TBIReachableVia2G.equals(NetworkUtils.getReachabilityState());
                AvSession.this.callWrapper.startFakeCall(AvSession.this.getPhoneNumber(), (String)entry.getKey(), via2G?1:0, 0);
            }
        };
        thread.start();
    }

    /**
     * Creates the media controller, audio producer, renderer and video producer together, and only
     * once: after the first success the initialized flag makes later calls return true at once. A
     * session whose media is neither Audio nor AudioVideo gets none of them and false. The
     * renderer registers its handler here.
     */
    private boolean initializeMedia() {
        Logger.debug(TAG, "initializeConsumersAndProducers()");
        if(this.initialized) {
            return true;
        }

        CallMediaUtils media = this.mediaType;
        if(media != CallMediaUtils.Audio && media != CallMediaUtils.AudioVideo) {
            return false;
        }

        this.mediaController = new MediaController(new AudioReader());
        this.mediaController.setSessionId(super.getSessionId());
        this.audioProducer = new AudioProducer(new AudioProcessor());
        this.audioProducer.setSessionId(super.getSessionId());
        this.mediaRenderer = new VideoConsumer(new com.zalrebex.zangi.core.wrapper.VideoConsumer());
        this.mediaRenderer.registerHandler();
        this.videoProducer = new AppProxyVideoProducer(new VideoSender());
        this.initialized = true;
        return true;
    }

    /**
     * setState calls this on IN_CALL; initializeMedia's result is dropped, so a session without
     * media shows only as null media fields.
     */
    public void prepareMedia() {
        this.initializeMedia();
    }

    /**
     * Stops the camera callback only on a change from on to off. The native videoOn is called only
     * when the value differs from the stored one, so repeating the same value makes no native
     * call.
     */
    public void setVideoOn(boolean videoOn) {
        if(this.videoProducer != null && this.videoEnabled && !videoOn) {
            this.videoProducer.stopCallback();
        }

        if(this.videoEnabled != videoOn) {
            ZangiWrapper.videoOn(videoOn);
        }

        this.videoEnabled = videoOn;
    }

    /**
     * Clears videoEnabled without telling the native side, so a later setVideoOn(true) calls
     * ZangiWrapper.videoOn(true) again. Incoming video and the camera callback are stopped when
     * they exist.
     */
    public void resetCallMedia() {
        this.videoEnabled = false;
        if(this.mediaRenderer != null) {
            this.mediaRenderer.stopVideo();
        }

        if(this.videoProducer != null) {
            this.videoProducer.stopCallback();
        }

    }

    public void setMicMuted(boolean muted) {
        if(this.audioProducer != null) {
            this.audioProducer.setMuted(muted);
        }

        if(this.mediaController != null) {
            this.mediaController.setMuted(muted);
        }

        // -1 makes the sound service read the stream volume, its muted state, again.
        ZangiEngine.getInstance().getAccountService().setMode(-1);
    }

    public void setWrapperFlag(boolean flag) {
        this.callWrapper.setClosed(flag);
    }

    /**
     * Clears a pending fake call and marks the call started, then places the real call only if the
     * state is still NONE. In any other state, such as on a repeated call, it builds the codecs
     * and does nothing more. IN_PROGRESS is set through this class's setState before the native
     * call, so observers are notified first. Video and AudioVideo media use the video call with
     * videoAllowed, all other media the audio call, and the native results are only logged.
     */
    public void startCall(int type, String payload) {
        Logger.info(TAG, "CHECK_PHASE startCall() ");
        if(this.fakeCallState) {
            Logger.info(TAG, "CHECK_PHASE startCall() inFakeCallState ");
            this.fakeCallState = false;
            this.callStarted = true;
        }

        SimpleEntry<String, String> codecParams = this.buildCodecParams();
        Logger.info(TAG, "CHECK_PHASE startCall() startCallThread run()");
        String networkInfo = null;
        if(Build.VERSION.SDK_INT > 22) {
            networkInfo = ZangiEngine.getInstance().getNetworkService().getStatusText();
        }

        if(this.state == CallState.NONE) {
            this.setState(CallState.IN_PROGRESS);
            switch(this.getMediaSession()) {
            case AudioVideo:
            case Video:
                Logger.info(TAG, "CHECK_PHASE startCall() startCallThread run() Video");
                boolean resultVideo = this.callWrapper.startCall(this.getPhoneNumber(), codecParams.getKey(), codecParams.getValue(), networkInfo, type, payload, this.videoAllowed);
                Logger.info(TAG, "CHECK_PHASE startCall() startCallThread run() Video resultVideo=" + resultVideo);
                break;
            default:
                Logger.info(TAG, "CHECK_PHASE startCall() startCallThread run() Audio");
                boolean resultAudio = this.callWrapper.startAudioCall(this.getPhoneNumber(), codecParams.getKey(), codecParams.getValue(), networkInfo, type, payload);
                Logger.info(TAG, "CHECK_PHASE startCall() startCallThread run() Video resultAudio=" + resultAudio);
                break;
            }
        }

    }

    /**
     * Ends the call under the shared static lock, picking the native action by state: closeCall
     * for a TERMINATED session, decline for an unanswered INCOMING one, hangup otherwise. The
     * wrapper's finished flag is set after the action, so a second hangUp returns false without a
     * native call. The call id is marked finished in every case, even when nothing is sent.
     */
    public boolean hangUp() {
        synchronized(lock) {
            CallIdStacks.INSTANCE.updateCallIdStatus(this.getSessionId(), CallIdStacks.CallStatus.CALL_FINISHED);
            Logger.info(TAG, "PING-PONG !!!!!Hang Up " + this.callWrapper);
            boolean result;
            if(this.state.equals(CallState.TERMINATED)) {
                if(!this.callWrapper.finished.get()) {
                    result = this.callWrapper.closeCall();
                    this.callWrapper.finished.set(true);
                } else {
                    result = false;
                }

                Logger.info(TAG, "PING-PONG Hangup closeCall Session Id = " + this.callWrapper.getSessionId());
            } else if(this.state.equals(CallState.INCOMING) && !super.isAnswered()) {
                Logger.info(TAG, "PING-PONG !!!!!Hang Up REJECT" + this.callWrapper);
                if(!this.callWrapper.finished.get()) {
                    result = this.callWrapper.decline();
                    this.callWrapper.finished.set(true);
                } else {
                    result = false;
                }
            } else {
                Logger.info(TAG, "PING-PONG !!!!!Hang Up hangup" + this.callWrapper);
                if(!this.callWrapper.finished.get()) {
                    result = this.callWrapper.hangup(this.state);
                    this.callWrapper.finished.set(true);
                } else {
                    result = false;
                }
            }

            return result;
        }
    }

    /**
     * Marks the call id finished and passes the current state to the native fake-call hang-up;
     * unlike hangUp it neither reads nor sets the finished flag.
     */
    public boolean hangUpFakeCall() {
        synchronized(lock) {
            CallIdStacks.INSTANCE.updateCallIdStatus(this.getSessionId(), CallIdStacks.CallStatus.CALL_FINISHED);
            Logger.info(TAG, "PING-PONG !!!!!hangUpFakeCall " + this.callWrapper);
            return this.callWrapper.hangupFake(this.state);
        }
    }

    /**
     * Same shape as hangUpFakeCall, for a call being answered; the wrapper decides from the state.
     */
    public boolean hangUpAnsweringCall() {
        synchronized(lock) {
            CallIdStacks.INSTANCE.updateCallIdStatus(this.getSessionId(), CallIdStacks.CallStatus.CALL_FINISHED);
            Logger.info(TAG, "PING-PONG !!!!!hangUpAnsweringCall " + this.callWrapper);
            return this.callWrapper.hangupAnswering(this.state);
        }
    }

    public boolean hangupCallResult() {
        synchronized(lock) {
            CallIdStacks.INSTANCE.updateCallIdStatus(this.getSessionId(), CallIdStacks.CallStatus.CALL_FINISHED);
            Logger.info(TAG, "PING-PONG !!!!!hangupCallResult " + this.callWrapper);
            return this.callWrapper.hangupCallResult(this.state);
        }
    }

    /**
     * Closes a TERMINATED call; otherwise it hands the state and whether the call was answered to
     * the native failure. The suicide tasks call this. It ignores the finished flag, so it still
     * reaches the wrapper after a hangUp.
     */
    public boolean failCall() {
        synchronized(lock) {
            CallIdStacks.INSTANCE.updateCallIdStatus(this.getSessionId(), CallIdStacks.CallStatus.CALL_FINISHED);
            Logger.info(TAG, "!!!!!FAIL " + this.callWrapper);
            boolean result;
            if(this.state.equals(CallState.TERMINATED)) {
                result = this.callWrapper.closeCall();
            } else {
                result = this.callWrapper.failCall(this.state, super.isAnswered());
            }

            return result;
        }
    }

    /**
     * Closes the native call through the variant without UI, after marking the call id finished.
     */
    public boolean checkCallEnded() {
        synchronized(lock) {
            CallIdStacks.INSTANCE.updateCallIdStatus(this.getSessionId(), CallIdStacks.CallStatus.CALL_FINISHED);
            return this.callWrapper.closeCallWoUi();
        }
    }

    public boolean closeWrapperCall() {
        synchronized(lock) {
            CallIdStacks.INSTANCE.updateCallIdStatus(this.getSessionId(), CallIdStacks.CallStatus.CALL_FINISHED);
            return this.callWrapper.closeCall();
        }
    }

    /**
     * Declines at most once: like hangUp it checks and sets the finished flag, and it also ends
     * the group-call activity. It does not take the static lock.
     */
    public boolean rejectCall() {
        this.groupCallActive = false;
        CallIdStacks.INSTANCE.updateCallIdStatus(this.getSessionId(), CallIdStacks.CallStatus.CALL_FINISHED);
        boolean result = false;
        if(!this.callWrapper.finished.get()) {
            result = this.callWrapper.decline();
            this.callWrapper.finished.set(true);
        }

        return result;
    }

    /**
     * Local hold works only on a live call that is not already held, and it uses the outgoing flag
     * as the hold marker. Setting that flag first makes both producers pause whatever the muted
     * flag is. Returns the wrapper's hold result, or false with no change when the conditions
     * fail.
     */
    public boolean holdCall() {
        if(this.isNotTerminated() && !this.isOutgoing()) {
            this.setOutgoing(true);
            if(this.audioProducer != null) {
                AudioProducer producer = this.audioProducer;
                boolean paused;
                if(!this.outgoing && !this.muted) {
                    paused = false;
                } else {
                    paused = true;
                }

                producer.setPaused(paused);
            }

            if(this.videoProducer != null) {
                Logger.info(TAG, "PING-PONG holdCall() mVideoProducer.setOnPause");
                AppProxyVideoProducer producer = this.videoProducer;
                boolean paused;
                if(!this.outgoing && !this.muted) {
                    paused = false;
                } else {
                    paused = true;
                }

                producer.setPaused(paused);
            }

            if(this.mediaController != null) {
                this.mediaController.pause();
            }

            return this.callWrapper.hold();
        } else {
            return false;
        }
    }

    /**
     * Undoes holdCall by clearing the outgoing flag. Media and the controller resume only if the
     * remote side has not muted the call, but the wrapper's resume is sent either way.
     */
    public boolean resumeCall() {
        if(this.isNotTerminated() && this.isOutgoing()) {
            this.setOutgoing(false);
            if(this.audioProducer != null) {
                AudioProducer producer = this.audioProducer;
                boolean paused;
                if(!this.outgoing && !this.muted) {
                    paused = false;
                } else {
                    paused = true;
                }

                producer.setPaused(paused);
            }

            if(this.videoProducer != null) {
                Logger.info(TAG, "PING-PONG resumeCall() mVideoProducer.setOnPause");
                AppProxyVideoProducer producer = this.videoProducer;
                boolean paused;
                if(!this.outgoing && !this.muted) {
                    paused = false;
                } else {
                    paused = true;
                }

                producer.setPaused(paused);
            }

            if(this.mediaController != null && !this.outgoing && !this.muted) {
                this.mediaController.resume();
            }

            return this.callWrapper.resume();
        } else {
            return false;
        }
    }

    /**
     * Same test as isAudioEnabled: a producer exists and is enabled.
     */
    public boolean isAudioProducerRunning() {
        boolean result;
        if(this.audioProducer != null && this.audioProducer.isEnabled()) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public boolean isAudioEnabled() {
        boolean result;
        if(this.audioProducer != null && this.audioProducer.isEnabled()) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public boolean isNotTerminated() {
        return this.state != CallState.TERMINATED;
    }

    /**
     * Reads the wrapper's voip mode, which createVoipSession sets true at creation.
     */
    public boolean isCallEstablished() {
        return this.callWrapper.getVoipMode();
    }

    public boolean isRendering() {
        return this.mediaRenderer != null?this.mediaRenderer.isVideoReceived():false;
    }

    /**
     * Reports the wrapper's closed flag, which setWrapperFlag writes.
     */
    public boolean isWrapperReady() {
        return this.callWrapper.isClosed();
    }

    /** True for a call whose media includes video, whether or not video is on now. */
    public boolean isVideoCall() {
        return mediaType == CallMediaUtils.Video || mediaType == CallMediaUtils.AudioVideo;
    }

    /** Kept when the user switches the call to or from the speaker; isSpeakerDefault reads it. */
    public void setSpeakerOn(boolean speakerOn) {
        this.speakerOn = speakerOn;
    }

    public boolean isSpeakerDefault() {
        return speakerOn;
    }

    public boolean isVideoOn() {
        return this.videoEnabled;
    }

    public boolean isLocalHangup() {
        return this.localHangup;
    }

    public boolean isCallStarted() {
        return this.callStarted;
    }

    public boolean isGroupCall() {
        return this.groupCall;
    }

    public boolean isOutgoingGroup() {
        return this.outgoingGroup;
    }

    public boolean isGroupCallActive() {
        return this.groupCallActive;
    }

    public boolean isRemoteHeld() {
        return this.wasRemoteHeld;
    }

    public boolean isFrontCamera() {
        return this.videoProducer != null && this.videoProducer.isFrontCamera();
    }

    public boolean isAutoAnswer() {
        return this.autoAnswer;
    }

    public boolean isRinging() {
        return this.ringing;
    }

    public void setRemoteHeld(boolean remoteHeld) {
        this.wasRemoteHeld = remoteHeld;
    }

    public void setLocalHangup(boolean localHangup) {
        this.localHangup = localHangup;
    }

    public void setAudioMuted(boolean enabled) {
        if(this.audioProducer != null) {
            this.audioProducer.setEnabled(enabled);
        }

    }

    /**
     * Returns the recent call's end time, which the constructor sets to the wall-clock creation
     * time.
     */
    public long getCallDuration() {
        return this.recentCall.getEndTime();
    }

    public boolean isVideoAllowed() {
        return this.videoAllowed;
    }

    @Override
    public RecentCall getRecentCall() {
        return this.recentCall;
    }

    /**
     * Stores the new state without notifying anyone; the suicide tasks only log it.
     */
    public void setConnectionState(BaseSession.ConnectionState connectionState) {
        Logger.info(TAG, "setConnectionState to =" + connectionState + "From Av Session");
        this.connectionState = connectionState;
    }

    public boolean isVideoRequested() {
        return this.videoRequested;
    }

    public void setVideoRequested(boolean videoRequested) {
        this.videoRequested = videoRequested;
    }

    public String getCallInfo() {
        return this.callInfoJson;
    }

    public boolean hasCallerInfo() {
        return callerInfo != null;
    }

    /** The caller-id name from the call info, or null. */
    public String getCallerAlias() {
        return callerInfo != null ? callerInfo.getUsername() : null;
    }

    /** The caller-id number from the call info, or null. */
    public String getCallerNumber() {
        return callerInfo != null ? callerInfo.getCallNumber() : null;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setCallInfo(String callInfo) {
        this.callInfoJson = callInfo;
        // A new mapper is made for each call. When parsing fails, callerInfo keeps its earlier
        // value, so the caller-id getters can still answer from a previous call info.
        ObjectMapper mapper = new ObjectMapper();
        Logger.info(TAG, "SETTING CALLINFO!!!!!" + callInfo);

        try {
            // The parsed result gives the caller-id getters. A parse failure is logged and the
            // JSON is still stored.
            callerInfo = mapper.readValue(callInfo, new TypeReference<CallInfo>() {
            });
        } catch (IOException e) {
            Logger.info(TAG, "CALL INFO FAIL!!!!!" + callInfo);
            Logger.error(TAG, e.getMessage(), e);
        }

    }

    /**
     * Copies the session into a UI object. A NullPointerException while filling it is logged and
     * the partly filled object returned. The duration is the recent call's last-modified time
     * minus its end time.
     */
    public ZangiAVSessionUI getSessionUI() {
        ZangiAVSessionUI sessionUI = null;
        try {
            sessionUI = new ZangiAVSessionUI();
            sessionUI.setSessionId(this.getSessionId());
            sessionUI.setRemoteName(this.getRemoteNumber());
            sessionUI.setAccountId(this.getCallId());
            sessionUI.setWrapperReady(Boolean.valueOf(this.isWrapperReady()));
            sessionUI.setCallEstablished(this.isCallEstablished());
            sessionUI.setLocalNumber(this.getPhoneNumber());
            sessionUI.setStartTime(this.getStartTime());
            sessionUI.setCallInfoJson(this.callInfoJson);
            sessionUI.setOnHold(this.wasRemoteHeld);
            sessionUI.setDuration(Long.valueOf(this.getRecentCall().getLastModified() - this.getRecentCall().getEndTime()));
        } catch (NullPointerException e) {
            Logger.error(TAG, e.getMessage());
        }

        return sessionUI;
    }

    public boolean sendDtmf(String digits) {
        return this.callWrapper.sendDtmf(digits);
    }

    /**
     * Builds both lists from one computing-power reading. The entry's key is the audio list and
     * its value the video list, the order in which every caller here passes them to the wrapper.
     * One ';' is trimmed from each end of the audio list only.
     */
    private SimpleEntry<String, String> buildCodecParams() {
        int computingPower = SystemServiceManager.INSTANCE.getComputingPower();
        String videoCodecs = this.buildVideoCodecs(computingPower);
        String audioCodecs = this.buildAudioCodecs(computingPower);
        if(audioCodecs.startsWith(";")) {
            audioCodecs = audioCodecs.substring(1);
        }

        if(audioCodecs.endsWith(";")) {
            audioCodecs = audioCodecs.substring(0, audioCodecs.length() - 1);
        }

        SimpleEntry<String, String> entry = new SimpleEntry<>();
        entry.assignKey(audioCodecs);
        entry.assignValue(videoCodecs);
        return entry;
    }

    public int getVideoStat(boolean flag) {
        return this.videoProducer != null?this.videoProducer.getCameraRotation(flag):0;
    }

    /**
     * Both attach methods do nothing before initializeMedia has created the media objects or after
     * TERMINATED has released them.
     */
    public final void attachRenderer(Context context, NativeGL20RendererYUV renderer) {
        if(this.mediaRenderer != null) {
            this.mediaRenderer.startPreview(context, renderer);
        }

    }

    public final void attachPreview(MyProxyVideoProducerPreview preview) {
        if(this.videoProducer != null) {
            this.videoProducer.setPreview(preview);
            this.videoProducer.startCallback();
        }

    }

    /**
     * Acts only on a real change. Entering IN_CALL switches audio to communication mode,
     * subscribes to headset and route events, creates the media and starts audio. Entering
     * TERMINATED unsubscribes and releases the media. Observers are notified after this work, so
     * they see media already started or released.
     */
    @Override
    public void setState(CallState newState) {
        if(this.state != newState) {
            super.setState(newState);
            switch(newState) {
            case IN_CALL:
                this.setCommunicationMode(true);
                AudioRouting routing = ZangiEngine.getInstance().getSettingsService().getAudioRouting();
                Logger.info(TAG, "AUDIO-ROUT AppMediaRoutingType = " + routing);
                ZangiEngine.getInstance().getSettingsService().getHeadsetManager().addListener(this);
                ZangiEngine.getInstance().getSettingsService().getRouteNotifier().addListener(this);
                Logger.info(TAG, "AUDIO-ROUT Listeners Added");
                // The call's media is made once it is in the call; audio starts only if the session
                // has audio (a video-only session gets none). The route is set before the producer
                // starts.
                this.prepareMedia();
                // Route first, then the controller is prepared and started, then the producer
                // starts; a session without audio media skips all of it.
                if(this.audioProducer != null && this.mediaController != null) {
                    int routeValue = ZangiEngine.getInstance().getSettingsService().getAudioRouting().getValue();
                    this.audioProducer.setInitialRoute(routeValue);
                    this.mediaController.prepare();
                    this.mediaController.start();
                    this.audioProducer.start();
                }

                if(this.videoProducer != null) {
                    this.videoProducer.prepareResolution();
                }
                break;
            case TERMINATED:
                // A call not hung up locally that has no group gets start time 0 in its recent
                // record.
                if(!this.isLocalHangup()) {
                    RecentCall call = this.getRecentCall();
                    if(!call.hasGroup()) {
                        call.setStartTime(0L);
                    }
                }

                ZangiEngine.getInstance().getSettingsService().getHeadsetManager().removeListener(this);
                ZangiEngine.getInstance().getSettingsService().getRouteNotifier().removeListener(this);
                Logger.info(TAG, "AUDIO-ROUT Listeners Removed");
                // initializeMedia creates all four objects together, so a non-null controller
                // means the other three exist too.
                if(this.mediaController != null) {
                    this.mediaController.release();
                    this.mediaController = null;
                    this.audioProducer.release();
                    this.audioProducer = null;
                    this.mediaRenderer.stopVideo();
                    this.mediaRenderer = null;
                    this.videoProducer.stopCallback();
                    this.videoProducer = null;
                }

                this.releaseResources();
                break;
            default:
                break;
            }

            super.notifyStateChanged(this);
        }
    }

    public void setCommunicationMode(boolean inCommunication) {
        AudioManager audioManager = SystemServiceManager.INSTANCE.getAudioManager();
        if(inCommunication) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }

    }

    public void setWrapperSessionId(String sessionId) {
        this.callWrapper.setSessionId(sessionId);
    }

    /**
     * Builds the codec lists the same way initiateCall does and sends them through tryCall; the
     * result is not returned.
     */
    public void sendCodecInfo() {
        SimpleEntry<String, String> codecParams = this.buildCodecParams();
        String networkInfo = null;
        if(Build.VERSION.SDK_INT > 22) {
            networkInfo = ZangiEngine.getInstance().getNetworkService().getStatusText();
        }

        this.callWrapper.tryCall(codecParams.getKey(), codecParams.getValue(), networkInfo);
    }

    public int getVideoHeight() {
        return this.videoProducer != null?this.videoProducer.getPreviewWidth():0;
    }

    public int getVideoWidth() {
        return this.videoProducer != null?this.videoProducer.getPreviewHeight():0;
    }

    @Override
    protected InviteSession getWrapper() {
        return this.callWrapper;
    }

    public boolean isFakeCallState() {
        return this.fakeCallState;
    }

    /**
     * Every session compares equal to every other.
     */
    @Override
    public int compareTo(BaseSession other) {
        return 0;
    }

    /**
     * Starts the 45-second extended timer before cancelling the regular timer and its task. Until
     * this runs, the regular task finds extendedSuicideTimer null and only stops its own timer, so
     * the regular timer on its own fails no call.
     */
    public void scheduleExtendedSuicide() {
        this.extendedSuicideTimer = new SafeTimer("AV session suicide timer");
        this.extendedSuicideTimer.schedule(this.suicideExtendedTask, 45000L);
        if(this.suicideTimer != null) {
            this.suicideTimer.cancel();
            this.suicideTimer.purge();
            this.suicideTimer = null;
            if(this.suicideTask != null) {
                this.suicideTask.cancel();
            }
        }

    }

    public void setVideoCapture(boolean capture) {
        if(this.videoProducer != null) {
            this.videoProducer.reconfigurePreview(capture);
        }

    }

    /**
     * Each route callback passes the route's value to the audio producer when one exists; with no
     * producer only the log is written.
     */
    @Override
    public void onSpeakerRoute() {
        AudioRouting routing = AudioRouting.ROUTING_SPEAKER;
        if(this.audioProducer != null) {
            this.audioProducer.setRoute(routing.getValue());
        }

        Logger.info(TAG, "AUDIO-ROUT AppMediaRoutingType = " + routing);
        Logger.info(TAG, "AUDIO-ROUT audioRoutedToSpeakerPhone()");
    }

    @Override
    public void onBluetoothRoute() {
        AudioRouting routing = AudioRouting.ROUTING_BLUETOOTH;
        if(this.audioProducer != null) {
            this.audioProducer.setRoute(routing.getValue());
        }

        Logger.info(TAG, "AUDIO-ROUT AppMediaRoutingType = " + routing);
        Logger.info(TAG, "AUDIO-ROUT audioRoutedToBluetooth()");
    }

    /**
     * Uses the headset route unless the saved audio settings have headsetOff, in which case the
     * app's configured routing is used instead.
     */
    @Override
    public void onHeadsetRoute() {
        AudioProcessSettings settings = AudioSettingsProvider.loadAudioSettings();
        AudioRouting routing = AudioRouting.ROUTING_HEADSET_HARDWARE_CONNECTED;
        if(settings.headsetOff) {
            routing = ZangiEngine.getInstance().getSettingsService().getAudioRouting();
        }

        if(this.audioProducer != null) {
            this.audioProducer.setRoute(routing.getValue());
        }

        Logger.info(TAG, "AUDIO-ROUT AppMediaRoutingType = " + routing);
        Logger.info(TAG, "AUDIO-ROUT audioRoutedToHeadset()");
    }

    /**
     * Waits 500 ms on the calling thread before checking, and ignores an interruption. Then, only
     * when the earpiece route is in use, onHeadsetRoute recomputes the route.
     */
    @Override
    public void onPlugged() {
        Logger.info(TAG, "AUDIO-ROUT onHeadsetConnected()");

        try {
            Thread.sleep(500L);
        } catch (Exception e) {
        }

        if(ZangiEngine.getInstance().getSettingsService().isEarpieceRoute()) {
            Logger.info(TAG, "AUDIO-ROUT onHeadsetConnected() isAudioGoesByHeadset() = true");
            this.onHeadsetRoute();
        }

    }

    /**
     * Same check as onPlugged but without the delay; onHeadsetRoute decides the route.
     */
    @Override
    public void onUnplugged() {
        Logger.info(TAG, "AUDIO-ROUT onHeadsetDisconnected()");
        if(ZangiEngine.getInstance().getSettingsService().isEarpieceRoute()) {
            Logger.info(TAG, "AUDIO-ROUT onHeadsetConnected() isAudioGoesByHeadset() = true");
            this.onHeadsetRoute();
        }

    }

    /**
     * Accepts a session registered under its own id or its linked id; null or unknown sessions are
     * ignored. Media is reset and the state set to TERMINATED before the recent call is stored, so
     * the start-time change and the media release are already done. Both keys are then removed and
     * CALL_CLOSED is posted with the session id.
     */
    public static void removeSession(AvSession session) {
        synchronized(sessions) {
            if(session != null && (sessions.containsKey(session.getSessionId()) || session.linkedSessionId != null && sessions.containsKey(session.linkedSessionId))) {
                String sessionId = session.getSessionId();
                session.resetCallMedia();
                // the ended call goes to recents
                session.setState(CallState.TERMINATED);
                ZangiEngine.getInstance().getMediaService().updateRecent(session.getRecentCall(), true, sessionId);
                sessions.remove(sessionId);
                if(session.linkedSessionId != null) {
                    sessions.remove(session.linkedSessionId);
                }

                NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.CALL_CLOSED, sessionId);
            }
        }

    }

    /**
     * Returns the first non-terminated session in the map's iteration order, or null when there is
     * none.
     */
    public static AvSession findActiveSession() {
        synchronized(sessions) {
            Iterator<AvSession> iterator = sessions.values().iterator();

            AvSession session;
            do {
                if(!iterator.hasNext()) {
                    return null;
                }

                session = iterator.next();
            } while(!session.isNotTerminated());

            return session;
        }
    }

    /** The session the call screens show: the active one. */
    public static AvSession getCurrentSession() {
        return getActiveSession();
    }

    public static AvSession getCurrentAvSession() {
        return getActiveSession();
    }

    /**
     * Reads the static id once into a local, so the null check and the lookup use the same value.
     */
    public static AvSession getActiveSession() {
        String sessionId = activeSessionId;
        return sessionId != null?findSession(sessionId):null;
    }

    /**
     * Logs the count and contents, then returns the entry for the id or null.
     */
    public static AvSession findSession(String sessionId) {
        synchronized(sessions) {
            Logger.info(TAG, "!!!!!AVsessions count= " + sessions.size() + " id = " + sessionId);
            Logger.info(TAG, "!!!!!AVsessions is " + sessions);
            return sessions.containsKey(sessionId)?sessions.get(sessionId):null;
        }
    }

    public static AvSession findSessionBy(ItemPredicate<AvSession> predicate) {
        synchronized(sessions) {
            return CollectionUtils.findFirst(sessions.values(), predicate);
        }
    }

    /**
     * The native layer prepares the call first; a negative result returns null and registers
     * nothing. The session starts in NONE, which startCall needs before it places the call.
     */
    public static AvSession createOutgoingSession(CallMediaUtils media, String number, long delay, String username, boolean videoAllowed) {
        Logger.info(TAG, "!!!!!Create out session" + media);
        synchronized(sessions) {
            VoipCall voipCall = new VoipCall();
            if(ZangiWrapper.prepareCall_(voipCall.getSessionId(), number) < 0) {
                Logger.info(TAG, "!!!!!Create out session" + media);
                Logger.info(TAG, "createOutgoingSession prepare call failed " + number);
                return null;
            } else {
                AvSession session = new AvSession(voipCall, media, CallState.NONE, delay, 0, number);
                Logger.info(TAG, "!!!!!Out session created " + session.getSessionId());
                sessions.put(session.getSessionId(), session);
                session.getRecentCall().setType(CallType.OUTGOING);
                session.setUsername(username);
                session.videoAllowed = videoAllowed;
                session.setPhoneNumber(number);
                return session;
            }
        }
    }

    /**
     * Like createOutgoingSession but audio only and in voip mode, so isCallEstablished is true
     * from the start; username and videoAllowed are not set.
     */
    public static AvSession createVoipSession(String number, long delay) {
        synchronized(sessions) {
            VoipCall voipCall = new VoipCall();
            voipCall.setVoipMode(true);
            if(ZangiWrapper.prepareCall_(voipCall.getSessionId(), number) < 0) {
                Logger.info(TAG, "createOutgoingVoipSession prepare call failed " + number);
                return null;
            } else {
                AvSession session = new AvSession(voipCall, CallMediaUtils.Audio, CallState.NONE, delay, 0, number);
                sessions.put(session.getSessionId(), session);
                session.getRecentCall().setType(CallType.OUTGOING);
                session.setPhoneNumber(number);
                return session;
            }
        }
    }

    /**
     * The session of the group call this user starts in the room: its call wrapper marks it a group
     * call (held) and an outgoing one (muted), and the room is the session's address.
     */
    public static AvSession createGroupSession(String callId, String roomUid) {
        synchronized(sessions) {
            VoipCall voipCall = new VoipCall(callId);
            voipCall.setHeld(true);
            voipCall.setMuted(true);
            // Delay 0 gives the regular suicide timer 50 seconds; no native prepareCall_ is made
            // for a group session.
            AvSession session = new AvSession(voipCall, CallMediaUtils.Audio, CallState.NONE, 0L, 0, roomUid);
            session.setRemoteNumber(roomUid);
            sessions.put(session.getSessionId(), session);
            return session;
        }
    }

    /**
     * Maps the native media type first; an unknown type returns null before any session is made.
     * The registered session starts INCOMING unless its wrapper marks a group call.
     */
    public static AvSession createIncomingSession(VoipCall voipCall, RtmpMediaType mediaType, String number, String username, int missed, boolean autoAnswer) {
        CallMediaUtils media;
        switch(mediaType) {
        case rtmp_media_audio:
            media = CallMediaUtils.Audio;
            break;
        case rtmp_media_video:
            media = CallMediaUtils.Video;
            break;
        case rtmp_media_audiovideo:
            media = CallMediaUtils.AudioVideo;
            break;
        default:
            return null;
        }

        synchronized(sessions) {
            AvSession session = new AvSession(voipCall, media, CallState.INCOMING, 0L, missed, number);
            session.autoAnswer = autoAnswer;
            Logger.info(TAG, "!!!!!Take incoming session= " + session);
            if(number != null) {
                String remoteNumber = number;
                // A number that isShortNumber rejects gets a leading '+', e.g. "12345678901"
                // becomes "+12345678901", and that value is used as remote number and call id,
                // while phoneNumber keeps the raw number. With a null number none of these are
                // set, and neither is the username.
                if(!PhoneUtils.isShortNumber(number)) {
                    remoteNumber = "+" + number;
                }

                session.setRemoteNumber(remoteNumber);
                session.setCallId(remoteNumber);
                session.setUsername(username);
                session.setPhoneNumber(number);
            }

            sessions.put(session.getSessionId(), session);
            return session;
        }
    }

    /**
     * Unregisters each non-terminated session and its linked id and posts CALL_CLOSED for it,
     * without hanging up or changing its state; terminated sessions stay registered. Returns true
     * in every case.
     */
    public static boolean closeActiveSessions() {
        synchronized(sessions) {
            Iterator<AvSession> iterator = sessions.values().iterator();

            while(true) {
                AvSession session;
                do {
                    if(!iterator.hasNext()) {
                        return true;
                    }

                    session = iterator.next();
                } while(!session.isNotTerminated());

                sessions.remove(session.getSessionId());
                if(session.linkedSessionId != null) {
                    sessions.remove(session.linkedSessionId);
                }

                NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.CALL_CLOSED, session.getSessionId());
            }
        }
    }

    public static boolean hasActiveSession() {
        synchronized(sessions) {
            Iterator<AvSession> iterator = sessions.values().iterator();

            AvSession session;
            do {
                if(!iterator.hasNext()) {
                    return false;
                }

                session = iterator.next();
            } while(!session.isNotTerminated());

            return true;
        }
    }

    public static int getSessionCount() {
        synchronized(sessions) {
            return sessions.size();
        }
    }

    /**
     * With a null argument it falls back to the first non-terminated session, if any. hangUp runs
     * before removeSession, so it sees the state before termination and picks the hangup or
     * decline branch.
     */
    public static void closeAndReleaseSession(AvSession session) {
        Logger.info(TAG, "CLOSE AND RELEASE SESSION " + session);
        if(session != null) {
            session.hangUp();
            removeSession(session);
        } else {
            AvSession activeSession = findActiveSession();
            if(activeSession != null) {
                activeSession.hangUp();
                removeSession(activeSession);
            }
        }

    }

    /**
     * Moves the session to the new key and gives its wrapper the new id; nothing happens when
     * oldId is not registered.
     */
    public static void replaceSession(String oldId, String newId) {
        synchronized(sessions) {
            Logger.info(TAG, "!!!!!AVsessions replaceSession oldId = " + oldId + " newId = " + newId);
            if(sessions.containsKey(oldId)) {
                AvSession session = sessions.get(oldId);
                sessions.remove(oldId);
                sessions.put(newId, session);
                session.setWrapperSessionId(newId);
            }

        }
    }

    /**
     * Keeps the recent call's display name equal to the username.
     */
    @Override
    public void setUsername(String username) {
        super.setUsername(username);
        this.recentCall.setDisplayName(username);
    }

    private static final String TAG = AvSession.class.getCanonicalName();
    /**
     * Room of the most recently built group session, shared by all sessions and set in the
     * constructor.
     */
    public static String groupRoomName;
    /**
     * Static, so the hang-up, fail and close methods of all sessions, rejectCall excepted,
     * serialize on this one object.
     */
    public static final Object lock = new Object();
    public static String pendingSessionId;
    /**
     * Registry of all sessions by session id, also holding linked ids; every access in this class
     * synchronizes on the map itself.
     */
    private static final ObservableMap<String, AvSession> sessions = new ObservableMap<>(true);
    /**
     * Written outside this class; getActiveSession looks it up in the registry.
     */
    public static String activeSessionId;
    /**
     * Set by setRemoteHeld and reported as on hold by getSessionUI.
     */
    private boolean wasRemoteHeld = false;
    private boolean videoAllowed;
    private boolean videoEnabled;
    private AppProxyVideoProducer videoProducer;
    /**
     * The native call; it is non-null after the constructor, and its finished flag limits hangUp
     * and rejectCall to one native action.
     */
    private VoipCall callWrapper;
    public boolean frontCamera;
    private AudioProducer audioProducer;
    private VideoConsumer mediaRenderer;
    private MediaController mediaController;
    private boolean localHangup;
    public boolean startedFlag;
    private boolean initialized;
    /**
     * The regular timer; it is nulled by its own task or by scheduleExtendedSuicide.
     */
    private SafeTimer suicideTimer;
    private SafeTimer extendedSuicideTimer;
    private final TimerTask suicideTask;
    private final TimerTask suicideExtendedTask;
    private final RecentCall recentCall;
    private boolean videoRequested;
    private boolean callStarted;
    private boolean autoAnswer;
    private boolean ringing;
    private boolean outgoingGroup;
    private boolean groupCallActive;
    /**
     * Second registry key; removeSession and closeActiveSessions drop it along with the session
     * id.
     */
    public String linkedSessionId;
    private boolean groupCall;
    private String callInfoJson;
    /**
     * Parsed call info; it stays null until a parse succeeds.
     */
    private CallInfo callerInfo;
    private boolean speakerOn;
    private boolean fakeCallState;
    private String phoneNumber;
    private CallMediaUtils mediaType;
}
