/*
 * Places and controls a call through ZangiWrapper, keyed by this object's session id. The voipMode
 * flag chooses between callVoip_ and call_ at dial time. On the call_ path, the local profile's
 * name and image are attached only when the remote contact is unknown or its profile is not
 * synced. Hold, resume, DTMF, trying and failure calls map a zero native result to true. The muted
 * and held flags are plain fields that change only through their setters.
 */
package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.signal.CallSession.CallState;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class VoipCall extends InviteSession {
    private boolean voipMode = false;
    private boolean muted;
    private boolean held;
    public AtomicBoolean finished = new AtomicBoolean(false);

    /**
     * Each VoipCall built this way gets a random UUID as its session id.
     */
    public VoipCall() {
        super();
        setSessionId(UUID.randomUUID().toString());
    }

    public boolean startAudioCall(String remoteNumber, String audioCodecs, String callId, String data, int secure, String sessionId) {
        if (voipMode) {
            // In voip mode the callId and sessionId arguments are ignored, and only this object's
            // own session id is sent.
            int voipResult = ZangiWrapper.callVoip_(remoteNumber, "audio", audioCodecs, 2, getSessionId(), data, secure);
            return voipResult == 0 ? true : false;
        } else {
            ContactNumber c = null;
            c = ZangiEngine.getInstance().getTransportService().getContactNumber(remoteNumber);
            // These stay null when the contact exists and has a synced profile, so in that case no
            // sender details are sent.
            String firstName = null, lastName = null, image = null;

            if(c != null && !c.isSyncProfile()) {
                Profile profile = ZangiEngine.getInstance().getZangiProfileService().getMyProfile();
                firstName = profile.getFirstName();
                lastName = profile.getLastName();
                image = profile.getImg();
            } else if(c == null) {
                Profile p = ZangiEngine.getInstance().getZangiProfileService().getMyProfile();
                firstName = p.getFirstName();
                lastName = p.getLastName();
                image = p.getImg();
            }

            // Two ids are sent: getSessionId() identifies this call object, and the sessionId
            // parameter is passed separately.
            int result = ZangiWrapper.call_(remoteNumber, "audio", audioCodecs, callId, 2, getSessionId(), data, secure, sessionId, firstName, lastName, image);

            return result == 0 ? true : false;
        }
    }

    public void setHeld(boolean held) {
        this.held = held;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setVoipMode(boolean voipMode) {
        this.voipMode = voipMode;
    }

    public boolean hold() {
        // hold and resume share holdCall_ and differ only in the boolean flag.
        int result = ZangiWrapper.holdCall_(getSessionId(), true);

        return result == 0 ? true : false;
    }

    public boolean getHeld() {
        return held;
    }

    public boolean getMuted() {
        return muted;
    }

    public boolean getVoipMode() {
        return voipMode;
    }

    public boolean resume() {
        int result = ZangiWrapper.holdCall_(getSessionId(), false);

        return result == 0 ? true : false;
    }

    /**
     * This is static, so it needs no VoipCall instance and does not use any object's stored
     * session id.
     */
    public static void hangupCall(String sessionId) {
        ZangiWrapper.hangupCall(sessionId);
    }

    public boolean sendDtmf(String dtmf) {
        int result = ZangiWrapper.sendDtmf(getSessionId(), dtmf);

        return result == 0 ? true : false;
    }

    public boolean tryCall(String displayName, String userName, String callID) {
        int tryIt = ZangiWrapper.trying_(getSessionId(), displayName, userName, callID);

        return tryIt == 0 ? true : false;
    }

    /**
     * Adopts the caller's session id instead of generating a UUID.
     */
    public VoipCall(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean startCall(String remoteNumber, String audioCodecs, String callId, String data, int secure, String sessionId, boolean videoCall) {
        if (voipMode) {
            int voipResult = ZangiWrapper.callVoip_(remoteNumber, "audio", audioCodecs, 2, getSessionId(), data, secure);
            return voipResult == 0 ? true : false;
        } else {
            int result = 0;

            ContactNumber c = null;
            c = ZangiEngine.getInstance().getTransportService().getContactNumber(remoteNumber);
            String firstName = null, lastName = null, image = null;

            if(c != null && !c.isSyncProfile()) {
                Profile profile = ZangiEngine.getInstance().getZangiProfileService().getMyProfile();
                firstName = profile.getFirstName();
                lastName = profile.getLastName();
                image = profile.getImg();
            } else if(c == null) {
                Profile p = ZangiEngine.getInstance().getZangiProfileService().getMyProfile();
                firstName = p.getFirstName();
                lastName = p.getLastName();
                image = p.getImg();
            }

            // videoCall only changes the media string from audio to video. The voip branch above
            // always sends audio.
            if (videoCall) {
                result = ZangiWrapper.call_(remoteNumber, "video", audioCodecs, callId, 2, getSessionId(), data, secure, sessionId, firstName, lastName, image);
            } else {
                result = ZangiWrapper.call_(remoteNumber, "audio", audioCodecs, callId, 2, getSessionId(), data, secure, sessionId, firstName, lastName, image);
            }

            return result == 0 ? true : false;
        }
    }

    public boolean failCall(CallState state, boolean voip) {
        // Forwards the voip flag given by the caller, not this object's voipMode.
        int result = ZangiWrapper.failCall(state, voip, getSessionId());

        return result == 0 ? true : false;
    }

    public boolean startFakeCall(String remoteN, String remoteU, int secure, int callId) {
        // Media and codec are fixed to audio and gsm. Only remoteN, secure and callId come from
        // the arguments.
        int result = ZangiWrapper.callFake(remoteN, "audio", "gsm", 2, getSessionId(), secure, callId);

        return result == 0 ? true : false;
    }
}
