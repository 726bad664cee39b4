/*
 * Mutable record for an accelerated-download channel: type, bytes downloaded, speed, open and
 * available flags, and error code. clone copies all six primitive fields into a new instance
 * without super.clone, so it needs no Cloneable and never throws.
 */
package com.cyvolio.remotedownload.vo;

/**
 * 加速下载通道
 */
public class VipChannel {
	/** 通道类型: 0--Vip通道， 1---支持迅雷的URL和TCID和FTP，2---免费通道  **/
	public int type;
	/** 已下载的数据 **/
	public long downloadBytes ;
	/** 下载速度 **/
	public int speed;
	/** 是否开通此通道 **/
	public boolean isOpened;
	/** 可以用此通道下载 **/
	public boolean isAvailable;
	/** 下载错误的错误码 **/
	public int failedCode;
	
	@Override
	public VipChannel clone()
			throws CloneNotSupportedException {
		VipChannel vipchannel = new VipChannel();
		vipchannel.type = this.type;
		vipchannel.downloadBytes = this.downloadBytes;
		vipchannel.speed = this.speed;
		vipchannel.isOpened = this.isOpened;
		vipchannel.isAvailable = this.isAvailable;
		vipchannel.failedCode = this.failedCode;
		return vipchannel;
	}
}
