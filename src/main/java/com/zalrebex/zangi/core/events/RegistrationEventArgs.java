package com.zalrebex.zangi.core.events;

import android.os.Parcel;

/**
 * A change of the account's registration state.
 */
public class RegistrationEventArgs extends EventArgs {
    private final RegistrationStatus status;

    public RegistrationEventArgs(RegistrationStatus status) {
        this.status = status;
    }

    protected RegistrationEventArgs(Parcel in) {
        // Reads back the one Serializable that writeToParcel writes; both sides must stay in step.
        status = (RegistrationStatus) in.readSerializable();
    }

    public RegistrationStatus getStatus() {
        return status;
    }

    /**
     * getStatus, getEventType and getType all return the same status.
     */
    public RegistrationStatus getEventType() {
        return status;
    }

    public RegistrationStatus getType() {
        return status;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(status);
    }

    public static final Creator<RegistrationEventArgs> CREATOR = new Creator<RegistrationEventArgs>() {
        @Override
        public RegistrationEventArgs createFromParcel(Parcel in) {
            return new RegistrationEventArgs(in);
        }

        @Override
        public RegistrationEventArgs[] newArray(int size) {
            return new RegistrationEventArgs[size];
        }
    };
}
