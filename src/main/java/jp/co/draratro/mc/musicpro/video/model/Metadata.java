/*
 * Parcelable holder for a media item's uri, path, pixel size, rotation and capture timestamp, with
 * a nested VideoMetadata subtype that adds a duration. The Parcel constructor, readFromParcel and
 * writeToParcel all use one field order: uri, path, width, height, rotation, dateTaken. Changing
 * that order in one place but not the others shifts every later field. CREATOR rebuilds instances
 * from a parcel through the Parcel constructor.
 */
package jp.co.draratro.mc.musicpro.video.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class Metadata implements Parcelable {
    /**
     * These initial values are always replaced, since every constructor assigns all six fields.
     */
    protected Uri uri = null;
    protected String path = null;
    protected int width = 0;
    protected int height = 0;
    protected int rotation = 0;
    protected long dateTaken = 0;

    public Metadata(Uri uri, String path, int width, int height, int rotation, long dateTaken) {
        this.uri = uri;
        this.path = path;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.dateTaken = dateTaken;
    }

    protected Metadata(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        path = in.readString();
        width = in.readInt();
        height = in.readInt();
        rotation = in.readInt();
        dateTaken = in.readLong();
    }

    /**
     * Required by the Parcelable contract; createFromParcel reads fields in the same order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<Metadata> CREATOR = new Parcelable.Creator<Metadata>() {
        @Override
        public Metadata createFromParcel(Parcel in) {
            return new Metadata(in);
        }

        @Override
        public Metadata[] newArray(int size) {
            return new Metadata[size];
        }
    };

    public long getDateTaken() {
        return dateTaken;
    }

    public int getHeight() {
        return height;
    }

    public String getPath() {
        return path;
    }

    public int getRotation() {
        return rotation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Uri getUri() {
        return uri;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Refills an existing instance in place, reading in exactly the order of the Parcel
     * constructor and writeToParcel.
     */
    public void readFromParcel(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        path = in.readString();
        width = in.readInt();
        height = in.readInt();
        rotation = in.readInt();
        dateTaken = in.readLong();
    }

    @NonNull
    @Override
    public String toString() {
        return "Metadata{" +
                "uri=" + uri +
                ", path='" + path + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", rotation=" + rotation +
                ", dateTaken=" + dateTaken +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records the Uri's class so readParcelable can rebuild it with Uri's
        // class loader, and a null uri is written as a null marker.
        dest.writeParcelable(uri, flags);
        dest.writeString(path);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(rotation);
        dest.writeLong(dateTaken);
    }

    /**
     * Video variant that adds a duration in milliseconds; its toString prints the path without
     * quotes, unlike the base class.
     */
    public static class VideoMetadata extends Metadata {
        protected final int durationMs;

        public VideoMetadata(Uri uri, String path, int width, int height, int rotation, int durationMs, long dateTaken) {
            super(uri, path, width, height, rotation, dateTaken);

            this.durationMs = durationMs;
        }

        public int getDurationMs() {
            return durationMs;
        }

        @NonNull
        @Override
        public String toString() {
            return "VideoMetadata{" +
                    "uri=" + uri +
                    ", path=" + path +
                    ", durationMs=" + durationMs +
                    ", width=" + width +
                    ", height=" + height +
                    ", rotation=" + rotation +
                    ", dateTaken=" + dateTaken +
                    '}';
        }
    }
}
