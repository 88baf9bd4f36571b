/*
 * Value object for one row of LineProvider's LINES table. Its fields mirror that table's columns,
 * and it can pass between Android components as a Parcelable. writeToParcel fixes the order of the
 * parcel fields, and CREATOR must read them back in that same order to rebuild a Line through the
 * full constructor. calculateTotal derives a line total from quantity and either price or cost.
 */
package com.lanralor.customer.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class Line extends OptionsBase implements Parcelable {
	private long id;
	private long itemId;
	private String description;
	private String lineId;
	/**
	 * Kept as an int flag. setComplete writes 1 or 0, and isComplete is true only for exactly 1,
	 * so any other value from the constructor reads as not complete.
	 */
	private int complete;
	private double cost;
	private double price;
	private int quantity;
	private long creationDate;
	private String createdBy;
	private String createdBySubUser;
	private long lastUpdateDate;
	private String lastUpdatedBy;
	private String lastUpdatedBySubUser;
	private String lastUpdateId;
	private long bluebookRepairItemId;
	private String comment;
	private int share;
	private String workOrderId;

	private int isVirtual;
	private String uuid;

	/**
	 * 3 is DateFormat.SHORT for both date and time, using the default locale. One static instance
	 * is shared by every Line.
	 */
	private static DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance(3, 3);

	public Line() {
	}
	
	public int getQuantity() {
		return quantity;
	}
	
	/**
	 * actual=true multiplies by price and false multiplies by cost. With quantity 3, price 12.5
	 * and cost 8, this gives 37.5 or 24.0. A quantity of zero gives 0.
	 */
	public double calculateTotal(boolean actual) {
		return quantity*(actual ? price : cost);
	}
	
	public String getWorkOrderId() {
		return workOrderId;
	}
	
	public String getUuid() {
		return uuid;
	}

	public boolean isComplete() {
		return complete==1;
	}

	public void setLineId(String lineId) {
		this.lineId = lineId;
	}

	public void setComplete(boolean complete) {
		this.complete = complete ? 1 : 0;
	}

	public void setCost(double cost) {
		this.cost = cost;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getLineId() {
		return lineId;
	}

	public double getCost() {
		return cost;
	}

	public String getDescription() {
		return description;
	}
	
	/**
	 * The sequence of these writes is the parcel format. createdBy is written before creationDate,
	 * the reverse of the constructor's order.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(id);
		out.writeLong(itemId);

		out.writeString(description);
		out.writeString(lineId);
		out.writeInt(complete);
		out.writeDouble(cost);
		out.writeDouble(price);
		out.writeInt(quantity);
		out.writeString(createdBy);
		out.writeLong(creationDate);
		out.writeString(createdBySubUser);
		out.writeLong(lastUpdateDate);
		out.writeString(lastUpdatedBy);
		out.writeString(lastUpdatedBySubUser);
		out.writeString(lastUpdateId);
		out.writeLong(bluebookRepairItemId);
		out.writeString(comment);
		out.writeInt(isVirtual);
		out.writeString(uuid);
		out.writeInt(share);
		out.writeString(workOrderId);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Rebuilds a Line by reading fields in exactly the order writeToParcel wrote them.
	 */
	public static final Parcelable.Creator<Line> CREATOR = new Parcelable.Creator<Line>() {
		public Line createFromParcel(Parcel in) {
			long id = in.readLong();
			long itemId = in.readLong();
			String description = in.readString();
			String lineId = in.readString();
			int complete = in.readInt();
			double cost = in.readDouble();
			double price = in.readDouble();
			int quantity = in.readInt();
			// createdBy and creationDate are read into locals in parcel order, then passed to the
			// constructor in its own, swapped order.
			String createdBy = in.readString();
			long creationDate = in.readLong();
			// The remaining fields are read inline. Java evaluates arguments left to right, so
			// these reads follow the write order from createdBySubUser through workOrderId.
			// Reordering the arguments would misread the parcel.
			return new Line(id, itemId, description, lineId, complete, cost, price, quantity, creationDate, createdBy,
					in.readString(), in.readLong(), in.readString(), in.readString(), in.readString(), in.readLong(),
					in.readString(), in.readInt(), in.readString(), in.readInt(), in.readString());
		}

		public Line[] newArray(int size) {
			return new Line[size];
		}
	};

	public long getId() {
		return id;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public double getPrice() {
		return price;
	}

	/**
	 * Takes all 21 fields and assigns them unchanged. CREATOR uses it to restore a parcelled line.
	 */
	public Line(final long id, long itemId, final String description, final String lineId, final int complete, final double cost, final double price, final int quantity,
				final long creationDate, final String createdBy, final String createdBySubUser, final long lastUpdateDate, final String lastUpdatedBy, final String lastUpdatedBySubUser, final String lastUpdateId, final long bluebookRepairItemId, final String comment, int isVirtual, String uuid, int share, String workOrderId) {
		super();
		this.id = id;
		this.itemId = itemId;
		this.description = description;
		this.lineId = lineId;
		this.complete = complete;
		this.cost = cost;
		this.price = price;
		this.quantity = quantity;
		this.creationDate = creationDate;
		this.createdBy = createdBy;
		this.createdBySubUser = createdBySubUser;
		this.lastUpdateDate = lastUpdateDate;
		this.lastUpdatedBy = lastUpdatedBy;
		this.lastUpdatedBySubUser = lastUpdatedBySubUser;
		this.lastUpdateId = lastUpdateId;
		this.bluebookRepairItemId = bluebookRepairItemId;
		this.comment = comment;
		this.isVirtual = isVirtual;
		this.uuid = uuid;
		this.share = share;
		this.workOrderId = workOrderId;
	}


}
