package parcel

import android.os.Parcelable

/** A Parcelable kept in a Bundle. */
interface ParcelableItem : Parcelable
