/*
 * Holds two percentage values and makes them Parcelable by hand. writeToParcel writes
 * initial_cashback_percentage and then action_percentage, and Creator reads two doubles back in
 * that same order to rebuild the object.
 */
package com.dranetor.app.api.loyalty

import android.os.Parcel
import android.os.Parcelable

data class RewardAmount(
    val initial_cashback_percentage: Double,
    val action_percentage: Double
): Parcelable {
    companion object {
        @JvmField val CREATOR: Parcelable.Creator<RewardAmount> = Creator()
    }

    class Creator : Parcelable.Creator<RewardAmount> {
        /**
         * A null parcel throws NullPointerException. The reads must stay in writeToParcel's order,
         * or the two percentages come back swapped.
         */
        override fun createFromParcel(parcel: Parcel?): RewardAmount? {
            return RewardAmount(
                parcel!!.readDouble(),
                parcel.readDouble()
            )
        }

        override fun newArray(size: Int): Array<RewardAmount?> {
            return kotlin.arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel!!.writeDouble(initial_cashback_percentage)
        parcel.writeDouble(action_percentage)
    }
}
