package com.zalrebex.zangi.core.events;

import android.os.Parcel;

/**
 * A change of internet connectivity, broadcast under ACTION_NETWORK_CHANGED.
 */
public class ZangiNetworkChangeEventArgs extends EventArgs {
    /**
     * The action receivers register for; it differs from the media plugin action.
     */
    public static final String ACTION_NETWORK_CHANGED = "com.zalrebex.sociosnetwork.ACTION_NETWORK_CHANGED";

    private final NetworkEventType eventType;

    public ZangiNetworkChangeEventArgs(NetworkEventType eventType) {
        this.eventType = eventType;
    }

    /**
     * Reads the one Serializable that writeToParcel writes; both sides must stay in step.
     */
    protected ZangiNetworkChangeEventArgs(Parcel in) {
        eventType = (NetworkEventType) in.readSerializable();
    }

    public NetworkEventType getEventType() {
        return eventType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(eventType);
    }

    public static final Creator<ZangiNetworkChangeEventArgs> CREATOR = new Creator<ZangiNetworkChangeEventArgs>() {
        @Override
        public ZangiNetworkChangeEventArgs createFromParcel(Parcel in) {
            return new ZangiNetworkChangeEventArgs(in);
        }

        @Override
        public ZangiNetworkChangeEventArgs[] newArray(int size) {
            return new ZangiNetworkChangeEventArgs[size];
        }
    };
}
