/*
 * A Parcelable record of one edit on an image: the stroke path, the view size it was drawn at, its
 * colour, its stroke width, its kind and optional text. writeToParcel and the Parcel constructor
 * must keep the same field order, which puts color before the sizes rather than following
 * declaration order.
 */
package com.zalrebex.zangi.screens.sms.gallery.imageedit;

import android.os.Parcel;
import android.os.Parcelable;

public class DrawingAction implements Parcelable {

    public PathParcelable path;
    /**
     * When a stroke is replayed onto a bitmap, the bitmap size is divided by these to scale the
     * path and the stroke width.
     */
    public int originalWidth;
    public int originalHeight;
    public int color;
    public float strokeWidth;
    public ActionKind tool;
    /**
     * The constructor leaves this as the empty string; only a parcel read can set it.
     */
    public String text = "";

    public DrawingAction(PathParcelable path, int originalWidth, int originalHeight, int color, float strokeWidth, ActionKind tool) {
        this.path = path;
        this.originalWidth = originalWidth;
        this.originalHeight = originalHeight;
        this.color = color;
        this.strokeWidth = strokeWidth;
        this.tool = tool;
    }

    public PathParcelable getPath() {
        return path;
    }

    public enum ActionKind {
        DRAW, TEXT
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.path, flags);
        dest.writeInt(this.color);
        dest.writeInt(this.originalWidth);
        dest.writeInt(this.originalHeight);
        dest.writeFloat(this.strokeWidth);
        dest.writeString(this.text);
        // A null tool is written as -1. Since the ordinal is stored, reordering ActionKind would
        // change how parcelled actions read back.
        dest.writeInt(this.tool == null ? -1 : this.tool.ordinal());
    }

    protected DrawingAction(Parcel in) {
        this.path = in.readParcelable(PathParcelable.class.getClassLoader());
        this.color = in.readInt();
        this.originalWidth = in.readInt();
        this.originalHeight = in.readInt();
        this.strokeWidth = in.readFloat();
        this.text = in.readString();
        int tmpTool = in.readInt();
        this.tool = tmpTool == -1 ? null : ActionKind.values()[tmpTool];
    }

    public static final Creator<DrawingAction> CREATOR = new Creator<DrawingAction>() {
        @Override
        public DrawingAction createFromParcel(Parcel source) {
            return new DrawingAction(source);
        }

        @Override
        public DrawingAction[] newArray(int size) {
            return new DrawingAction[size];
        }
    };
}
