/*
 * Mutable record of an offline-download channel's state, speeds, progress and error code. clone
 * copies all six primitive fields into a new instance, so the copy shares nothing with the source.
 */
package com.cyvolio.remotedownload.vo;

/**
 * 离线下载通道
 */
public class LiXianChannel {
	/** 离线下载状态(0: 未初始化，1:正在下载，2:等待下载，3:下载完成，4:下载失败， 5:删除任务) **/
	public int state;
	/** 已下载数据 **/
	public long downloadBytes;
	/** 下载速度 **/
	public int speed;
	/** 离线从服务器下载速度(ro) **/
	public int serverSpeed;
	/** 表示当前任务在服务器的下载进度，范围为0 - 1000 (ro) **/
	public int serverProgress;
	/** 离线下载失败错误码 **/
	public int failedCode;
	
	/**
	 * Builds the copy without super.clone, so no Cloneable is needed and the declared exception is
	 * never thrown.
	 */
	@Override
	public LiXianChannel clone()
			throws CloneNotSupportedException {
		LiXianChannel lixianchannel = new LiXianChannel();
		lixianchannel.state = this.state;
		lixianchannel.downloadBytes = this.downloadBytes;
		lixianchannel.speed = this.speed;
		lixianchannel.serverSpeed = this.serverSpeed;
		lixianchannel.serverProgress = this.serverProgress;
		lixianchannel.failedCode = this.failedCode;
		return lixianchannel;
	}
}
