/*
 * Rebuilds DurationPreference.SavedState objects from a parcel and allocates arrays of them,
 * serving as its CREATOR during unparceling. Each interface method delegates to a public helper
 * that does the work.
 */
package de.evvonex.preference;

import android.os.Parcel;
import android.os.Parcelable;

final class SavedStateCreator implements Parcelable.Creator<DurationPreference.SavedState> {

    @Override
    public DurationPreference.SavedState createFromParcel(Parcel in) {
        return readState(in);
    }

    public DurationPreference.SavedState readState(Parcel in) {
        return new DurationPreference.SavedState(in);
    }

    @Override
    public DurationPreference.SavedState[] newArray(int size) {
        return newStateArray(size);
    }

    public DurationPreference.SavedState[] newStateArray(int size) {
        return new DurationPreference.SavedState[size];
    }
}
