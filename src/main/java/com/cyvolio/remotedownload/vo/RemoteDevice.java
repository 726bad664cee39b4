/*
 * Plain data holder for one bound downloader, as received in the list reply and shown by the
 * device grid.
 */
package com.cyvolio.remotedownload.vo;

/**
 * 绑定在帐号下的远程下载器
 */
public class RemoteDevice {
	/** 设备Id **/
	public int deviceId;
	/** 设备名称 **/
	public String deviceName;
	/** 设备类型，取 RemoteDeviceType 的 getValue() **/
	public int deviceType;
	/** 是否在线 **/
	public boolean isOnline;

	/**
	 * Copies the four fields by hand, so it never actually throws despite the declaration.
	 */
	@Override
	public RemoteDevice clone() throws CloneNotSupportedException {
		RemoteDevice device = new RemoteDevice();
		device.deviceId = this.deviceId;
		device.deviceName = this.deviceName;
		device.deviceType = this.deviceType;
		device.isOnline = this.isOnline;
		return device;
	}
}
