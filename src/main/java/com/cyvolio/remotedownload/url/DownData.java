/*
 * Holds one downloadable file entry (name, path, size, status and a mark flag) and carries it
 * between Android components as a Parcelable. writeToParcel and CREATOR must keep the same field
 * order: name, path, status, mark, size. Changing one without the other shifts every later field.
 */
package com.cyvolio.remotedownload.url;

import android.os.Parcel;
import android.os.Parcelable;

//实现Parcelable接口，可以将这个类的实例写入Parcel中，从而实现了传递
public class DownData implements Parcelable {

	private static final long serialVersionUID = 1L;

	public String name;
	public String path;
	public int status;
	public boolean mark = false;
	public long size;

	/**
	 * mark is not a constructor argument, so it keeps its default of false.
	 */
	public DownData(String name, String path, long size, int status) {
		this.name = name;
		this.path = path;
		this.size = size;
		this.status = status;
	}

	/**
	 * CREATOR uses this empty constructor and then fills each field itself.
	 */
	public DownData() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeString(name);
		dest.writeString(path);
		dest.writeInt(status);
		// Parcel has no boolean writer here, so mark travels as one byte: 1 for true, 0 for false.
		dest.writeByte((byte) (this.mark ? 1 : 0));
		dest.writeLong(size);
	}

	public static final Parcelable.Creator<DownData> CREATOR = new Creator<DownData>() {
		// 按写入时的顺序从Parcel中读出各字段，重建实例
		@Override
		public DownData createFromParcel(Parcel source) {
			DownData data = new DownData();
			data.name = source.readString();
			data.path = source.readString();
			data.status = source.readInt();
			// Any byte other than 1 reads back as false.
			data.mark = (source.readByte() == 1);
			data.size = source.readLong();
			return data;
		}

		@Override
		public DownData[] newArray(int size) {
			return new DownData[size];
		}

	};

	@Override
	public String toString() {
		// name and path are left out of this text.
		return "DownData [status=" + status + ", mark=" + mark + ", size="
				+ size + "]";
	}
	

}
