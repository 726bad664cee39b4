/*
 * Device kinds, each paired with a fixed integer code returned by getValue, from 0 for unknown to
 * 4 for phone.
 */
package com.cyvolio.remotedownload.vo;

public enum RemoteDeviceType {
	DT_UNKNOWN(0), DT_PC(1), DT_BOX(2), DT_PAD(3), DT_PHONE(4);
	
	private int deviceType;
	private RemoteDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}
	
	public int getValue() {
		return this.deviceType;
	}
}
