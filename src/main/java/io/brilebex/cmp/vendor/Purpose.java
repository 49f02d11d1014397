/*
 * Holds one purpose: its id, display name and description, plus the IAB name and description that
 * serve as fallbacks. It is Parcelable, writing and reading its fields in the same fixed order.
 * getLabelResId maps ids 1 to 5 to their own label resources, and every other id shares one.
 */
package io.brilebex.cmp.vendor;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cmp.sdk.core.PurposeLabels;

public class Purpose implements Parcelable {

    private int id;
    private String name;
    private String description;
    private String iabName;
    private String iabDescription;

    /**
     * Leaves id at 0 and every string null.
     */
    public Purpose() {
    }

    public Purpose(int id, String name, String description, String iabName, String iabDescription) {
        this.id = id;
        // A null or empty name falls back to iabName. For example, name "" with iabName "Storage"
        // gives name "Storage". The description below follows the same rule.
        if (!TextUtils.isEmpty(name)) {
            this.name = name;
        } else {
            this.name = iabName;
        }
        if (!TextUtils.isEmpty(description)) {
            this.description = description;
        } else {
            this.description = iabDescription;
        }
        this.iabName = iabName;
        this.iabDescription = iabDescription;
    }

    @Override
    public String toString() {
        return "Purpose{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", iabName='" + iabName + '\'' +
                ", iabDescription='" + iabDescription + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcels are read back by position, so this order must match the Parcel constructor
        // exactly.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.iabName);
        dest.writeString(this.iabDescription);
    }

    /**
     * Restores the stored name and description directly, without repeating the fallback, because
     * the fallback was applied before writing.
     */
    protected Purpose(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.description = in.readString();
        this.iabName = in.readString();
        this.iabDescription = in.readString();
    }

    /**
     * Android looks up this static field to rebuild Purpose instances from a Parcel.
     */
    public static final Parcelable.Creator<Purpose> CREATOR = new Parcelable.Creator<Purpose>() {
        @Override
        public Purpose createFromParcel(Parcel source) {
            return new Purpose(source);
        }

        @Override
        public Purpose[] newArray(int size) {
            return new Purpose[size];
        }
    };

    public String getIabDescription() {
        return iabDescription;
    }

    public String getIabName() {
        return iabName;
    }

    public int getLabelResId() {
        // Id 0, negative ids and any id above 5 all map to purposeOther.
        switch (id) {
            case 1:
                return PurposeLabels.purpose1;
            case 2:
                return PurposeLabels.purpose2;
            case 3:
                return PurposeLabels.purpose3;
            case 4:
                return PurposeLabels.purpose4;
            case 5:
                return PurposeLabels.purpose5;
            default:
                return PurposeLabels.purposeOther;
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
