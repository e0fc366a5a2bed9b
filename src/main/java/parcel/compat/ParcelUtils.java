/*
 * Converts VersionedParcelable objects to and from Parcelables through ParcelImpl. To store one in
 * a Bundle it nests a second Bundle under the caller's key, holding the parcel under "a", and
 * readFromBundle undoes exactly that nesting.
 */
package parcel.compat;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.versionedparcelable.ParcelImpl;
import androidx.versionedparcelable.VersionedParcelable;

public class ParcelUtils {

    private ParcelUtils() {
    }

    /**
     * Any other Parcelable, and null, throws IllegalArgumentException.
     */
    public static <T extends VersionedParcelable> T fromParcelable(Parcelable p) {
        if (p instanceof ParcelImpl) {
            return ((ParcelImpl) p).getVersionedParcel();
        } else {
            throw new IllegalArgumentException("Invalid parcel");
        }
    }

    /**
     * Returns null when the key is absent, holds something other than a Bundle, or its inner value
     * is not a ParcelImpl, because the resulting RuntimeException is caught.
     */
    public static <T extends VersionedParcelable> T readFromBundle(Bundle b, String key) {
        try {
            Bundle bundle = (Bundle) b.getParcelable(key);
            if (bundle == null) {
                return null;
            }

            // The class loader is set before the inner read so the parcel can be unmarshalled with
            // this library's classes.
            bundle.setClassLoader(ParcelUtils.class.getClassLoader());
            return fromParcelable(bundle.getParcelable("a"));
        } catch (RuntimeException ex) {
            return null;
        }
    }

    public static void writeToBundle(Bundle b, String key, VersionedParcelable value) {
        // A null value leaves any existing entry under the key untouched.
        if (value == null) {
            return;
        }

        // The parcel is wrapped in its own bundle under the key "a"
        Bundle bundle = new Bundle();
        bundle.putParcelable("a", toParcelable(value));
        b.putParcelable(key, bundle);
    }

    public static Parcelable toParcelable(VersionedParcelable value) {
        return new ParcelImpl(value);
    }
}
