package com.zalrebex.zangi.core.events;

import android.content.Intent;
import android.os.Parcel;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.media.CallMediaUtils;

/**
 * The result of a media plugin step (prepare, start, pause, stop), broadcast under
 * ACTION_MEDIA_PLUGIN_EVENT.
 */
public class ZangiMediaPluginEventArgs extends EventArgs {
    public static final String ACTION_MEDIA_PLUGIN_EVENT = "com.zalrebex.sociosnetwork.ACTION_MEDIA_PLUGIN_EVENT";

    private final long pluginId;
    private final CallMediaUtils mediaType;
    private final PluginEventType eventType;

    public ZangiMediaPluginEventArgs(long pluginId, CallMediaUtils mediaType, PluginEventType eventType) {
        this.pluginId = pluginId;
        this.mediaType = mediaType;
        this.eventType = eventType;
    }

    /**
     * Same order as writeToParcel: the id as a long, then the media and the event type as
     * Serializable.
     */
    protected ZangiMediaPluginEventArgs(Parcel in) {
        pluginId = in.readLong();
        mediaType = (CallMediaUtils) in.readSerializable();
        eventType = (PluginEventType) in.readSerializable();
    }

    /**
     * Sent from the application context, so it can go out while no screen is open. Receivers read
     * the args under EXTRA_ARGS.
     */
    public static void broadcastEvent(ZangiMediaPluginEventArgs args) {
        Intent intent = new Intent(ACTION_MEDIA_PLUGIN_EVENT);
        intent.putExtra(EXTRA_ARGS, args);
        MainApplication.Companion.getMainContext().sendBroadcast(intent);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(pluginId);
        dest.writeSerializable(mediaType);
        dest.writeSerializable(eventType);
    }

    public static final Creator<ZangiMediaPluginEventArgs> CREATOR = new Creator<ZangiMediaPluginEventArgs>() {
        @Override
        public ZangiMediaPluginEventArgs createFromParcel(Parcel in) {
            return new ZangiMediaPluginEventArgs(in);
        }

        @Override
        public ZangiMediaPluginEventArgs[] newArray(int size) {
            return new ZangiMediaPluginEventArgs[size];
        }
    };
}
