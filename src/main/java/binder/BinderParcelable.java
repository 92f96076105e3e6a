/*
 * Parcels this object as a strong binder reference: the first writeToParcel wraps it in a
 * BinderStub, caches that stub in binder, and reuses it on later writes instead of writing any
 * other fields.
 */
package binder;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class BinderParcelable implements Parcelable {

    public BinderInterface binder;
    public static final Parcelable.Creator<BinderParcelable> CREATOR = new com.google.android.material.datepicker.a_2(3);

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The lock makes concurrent writes agree on one stub rather than each creating and caching
        // its own.
        synchronized (this) {
            BinderInterface iBinder = this.binder;
            if (iBinder == null) {
                iBinder = new BinderStub(this);
                this.binder = iBinder;
            }
            dest.writeStrongBinder(iBinder.asBinder());
        }
    }

    public void onEvent(int action, Bundle data) {
        // no-op
    }
}
