/*
 * Watches wired headset plug broadcasts and relays them to listeners. register() attaches
 * HeadsetPlugReceiver for ACTION_HEADSET_PLUG, which maps the broadcast's state extra to onPlugged
 * or onUnplugged; those update the plugged flag and then notify every listener. The registered
 * flag keeps register and unregister idempotent.
 */
package com.zalrebex.zangi.core.media.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalrebex.zangi.core.utils.Logger;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class WiredHeadsetManager implements HeadsetController {
    private static final String TAG = "com.zalrebex.zangi.core.media.i.f";

    private class HeadsetPlugReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // A state of 0 means unplugged and 1 plugged; -1 marks a missing extra and lands
                // in the default branch, leaving plugged unchanged. The name and microphone extras
                // are only logged.
                int state = intent.getIntExtra("state", -1);
                String name = intent.getStringExtra("name");
                int microphone = intent.getIntExtra("microphone", -1);
                Logger.info(TAG, "name = " + name + ": microphone" + microphone);
                switch (state) {
                    case 0:
                        Logger.info(TAG, "Headset is unplugged");
                        WiredHeadsetManager.this.onUnplugged();
                        break;
                    case 1:
                        Logger.info(TAG, "Headset is plugged");
                        WiredHeadsetManager.this.onPlugged();
                        break;
                    default:
                        Logger.info(TAG, "I have no idea what the headset state is");
                }
            }
        }
    }

    private BroadcastReceiver plugReceiver = new HeadsetPlugReceiver();

    private Context context;

    private boolean registered = false;

    /**
     * False until the first plug broadcast arrives; ACTION_HEADSET_PLUG is a sticky broadcast, so
     * registering normally delivers the current state right away.
     */
    private boolean plugged = false;

    /**
     * Copy-on-write set: duplicates are ignored and callbacks iterate a snapshot, so a listener
     * may unregister while being notified.
     */
    private Set<HeadsetPlugListener> listeners = new CopyOnWriteArraySet<HeadsetPlugListener>();

    public WiredHeadsetManager(Context context) {
        this.context = context;
    }

    private void onPlugged() {
       plugged = true;
        for (HeadsetPlugListener listener : listeners) {
            listener.onPlugged();
        }
    }

    private void onUnplugged() {
        plugged = false;
        for (HeadsetPlugListener listener : listeners) {
            listener.onUnplugged();
        }
    }

    public void unregister() {
        // Returning early when not registered avoids the IllegalArgumentException that
        // unregisterReceiver throws for a receiver it does not know.
        if(!registered) {
            return;
        }
        context.unregisterReceiver(plugReceiver);
        registered = false;
    }

    @Override
    public boolean isPlugged() {
        return plugged;
    }

    public void register() {
        // Guarding on registered keeps a single registration, so one unregister call fully
        // detaches the receiver.
        if(registered) {
            return;
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        context.registerReceiver(plugReceiver, filter);
        registered = true;
    }

    @Override
    public void addListener(HeadsetPlugListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(HeadsetPlugListener listener) {
        listeners.remove(listener);
    }
}
