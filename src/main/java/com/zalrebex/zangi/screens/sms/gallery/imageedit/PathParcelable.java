package com.zalrebex.zangi.screens.sms.gallery.imageedit;

import android.graphics.Matrix;
import android.graphics.Path;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A drawing path of the image editor that can be parcelled: it records its moves, lines and
 * curves, so a drawing survives a configuration change and can be replayed on the saved bitmap.
 */
public class PathParcelable extends Path implements Parcelable {
    /**
     * The kind tag fills the first slot of each segment; it is a float so a whole segment fits in
     * one float array.
     */
    private static final float MOVE = 0f, LINE = 1f, QUAD = 2f;
    /** Each segment: its kind followed by its points (x, y pairs). */
    private final ArrayList<float[]> segments = new ArrayList<>();

    public PathParcelable() {
    }

    protected PathParcelable(Parcel in) {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // Replay goes through moveTo, lineTo and quadTo, so the path and its segment list are
            // rebuilt together.
            replay(in.createFloatArray());
        }
    }

    @Override
    public void moveTo(float x, float y) {
        super.moveTo(x, y);
        segments.add(new float[]{MOVE, x, y});
    }

    @Override
    public void lineTo(float x, float y) {
        super.lineTo(x, y);
        segments.add(new float[]{LINE, x, y});
    }

    @Override
    public void quadTo(float x1, float y1, float x2, float y2) {
        super.quadTo(x1, y1, x2, y2);
        segments.add(new float[]{QUAD, x1, y1, x2, y2});
    }

    /**
     * A recorded path is added segment by segment, mapped through the matrix, so this one records
     * it too; any other path is drawn but not recorded.
     */
    @Override
    public void addPath(Path src, Matrix matrix) {
        if (!(src instanceof PathParcelable)) {
            super.addPath(src, matrix);
            return;
        }
        // A copy is iterated because replay appends to this list, and src may be this very path.
        for (float[] segment : new ArrayList<>(((PathParcelable) src).segments)) {
            float[] points = new float[segment.length - 1];
            System.arraycopy(segment, 1, points, 0, points.length);
            // Only the points are mapped and the kind stays. Example: lineTo(3,4) is stored as
            // {1,3,4}; with a scale of 2 it is replayed as lineTo(6,8).
            matrix.mapPoints(points);
            float[] mapped = new float[segment.length];
            mapped[0] = segment[0];
            System.arraycopy(points, 0, mapped, 1, points.length);
            replay(mapped);
        }
    }

    @Override
    public void reset() {
        super.reset();
        // Cleared together with the path, so a parcel never holds segments that are no longer
        // drawn.
        segments.clear();
    }

    private void replay(float[] segment) {
        if (segment[0] == MOVE) {
            moveTo(segment[1], segment[2]);
        } else if (segment[0] == LINE) {
            lineTo(segment[1], segment[2]);
        } else {
            quadTo(segment[1], segment[2], segment[3], segment[4]);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The layout is the segment count, then each segment as a float array; the parcel
        // constructor reads it in the same order.
        dest.writeInt(segments.size());
        for (float[] segment : segments) {
            dest.writeFloatArray(segment);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PathParcelable> CREATOR = new Creator<PathParcelable>() {
        @Override
        public PathParcelable createFromParcel(Parcel source) {
            return new PathParcelable(source);
        }

        @Override
        public PathParcelable[] newArray(int size) {
            return new PathParcelable[size];
        }
    };
}
