package com.lanralor.mobile.view;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data class representing an expandable summary header in the work orders list view.
 */
public final class WorkOrderSummary implements Parcelable
{
	public String name;
	public boolean interesting;
	public int count;
	public boolean expanded;

	public WorkOrderSummary()
	{
	}

	/**
	 * Parcelable constructor.
	 * @param parcel The parcelable instance to extract data from.
	 */
	private WorkOrderSummary(Parcel parcel)
	{
		// Reads fields in exactly the order writeToParcel writes them. Booleans are carried as
		// ints, and any non-zero value reads as true.
		this.name = parcel.readString();
		this.interesting = (parcel.readInt() != 0);
		this.count = parcel.readInt();
		this.expanded = (parcel.readInt() != 0);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Any change to this order needs the same change in the Parcel constructor.
		dest.writeString(this.name);
		dest.writeInt(this.interesting ? 1 : 0);
		dest.writeInt(this.count);
		dest.writeInt(this.expanded ? 1 : 0);
	}

	/**
	 * Creator instance for creating new work order summary instances.
	 */
	public static final Creator<WorkOrderSummary> CREATOR = new Parcelable.Creator<WorkOrderSummary>()
	{
		@Override
		public WorkOrderSummary createFromParcel(Parcel parcel)
		{
			return new WorkOrderSummary(parcel);
		}
		@Override
		public WorkOrderSummary[] newArray(int i)
		{
			return new WorkOrderSummary[i];
		}
	};
}
