/*
 * Serializable snapshot of one download task: ids, type, state, sizes, speeds, content ids,
 * cookie, URL and lifetime. The state constants cover 0 to 6, and the ETT_ constants are separate
 * type codes 0 to 6. clone copies every field one by one into a new instance.
 */
package com.cyvolio.remotedownload.vo;

import java.io.Serializable;

public class TaskInfo implements Serializable {
	
	/**
	 * WAITING to DELETED match RemoteTask's state codes 0 to 5; READY (6) exists only here.
	 */
	public final static int WAITING = 0;
	public final static int RUNNING = 1;
	public final static int PAUSED = 2;
	public final static int SUCCESS = 3;
	public final static int FAILED = 4;
	public final static int DELETED = 5;
	public final static int READY = 6;
	
	public final static int ETT_URL = 0;// 普通URL和 VOD URL
	public final static int ETT_BT = 1;// bt种子URL
	public final static int ETT_TCID = 2;// 旧版本bt种子文件的
	public final static int ETT_KANKAN = 3;// 迅雷看看文件的
	public final static int ETT_EMULE = 4;// EMULE文件的
	public final static int ETT_FILE = 5; // 文件
	public final static int ETT_LAN = 6;
	
	/** 任务ID **/
	public int taskId;
	/**
	 * Kept apart from taskId and wider than it: long here, int there.
	 */
	public long lxTaskId;
	/** 离线下载任务类型 **/
	public int taskType;
	/** 下载状态(0: 等待中，1:下载中，2:暂停中，3:下载成功、4：下载失败，5:任务已删除) **/
	public int taskState;
	public String fileName;
	public long downloadedSize;
	public long fileSize;
	public int downloadSpeed;
	public int downloadSpeedFromLx;
	public String cid;
	public String gcid;
	public int progress;
    public String cookie;
    public String url;
    /** 生命期(毫秒时间戳) **/
    public int liveTime;
    public int failedCode;
    public int btTotalFileNum;
    public String fileSuffix;
	
    /**
     * Copies field by field instead of calling super.clone, so no Cloneable is needed. Every field
     * is a primitive or a String, so the copy shares only immutable values. Being protected, it is
     * callable only from this package and subclasses.
     */
    @Override
    protected TaskInfo clone() throws CloneNotSupportedException {
    	TaskInfo task = new TaskInfo();
    	task.taskId = this.taskId;
    	task.lxTaskId = this.lxTaskId;
    	task.taskType = this.taskType;
    	task.taskState = this.taskState;
    	task.fileName = this.fileName;
    	task.downloadedSize = this.downloadedSize;
    	task.fileSize = this.fileSize;
    	task.downloadSpeed = this.downloadSpeed;
    	task.downloadSpeedFromLx = this.downloadSpeedFromLx;
    	task.cid = this.cid;
    	task.gcid = this.gcid;
    	task.progress = this.progress;
    	task.cookie = this.cookie;
    	task.url = this.url;
    	task.liveTime = this.liveTime;
    	task.failedCode = this.failedCode;
    	task.btTotalFileNum = this.btTotalFileNum;
    	task.fileSuffix = this.fileSuffix;
    	return task;
    }
	
	@Override
	public String toString() {
		// Lists every field, cookie and url included, under the label Task rather than TaskInfo.
		return "Task [taskId=" + taskId + ", lxTaskId=" + lxTaskId
				+ ", taskType=" + taskType + ", taskState=" + taskState
				+ ", fileName=" + fileName + ", downloadedSize="
				+ downloadedSize + ", fileSize=" + fileSize
				+ ", downloadSpeed=" + downloadSpeed
				+ ", downloadSpeedFromLx=" + downloadSpeedFromLx + ", cid="
				+ cid + ", gcid=" + gcid + ", progress=" + progress
				+ ", cookie=" + cookie + ", url=" + url + ", liveTime="
				+ liveTime + ", failedCode=" + failedCode
				+ ", btTotalFileNum=" + btTotalFileNum + ", fileSuffix="
				+ fileSuffix + "]";
	}

}
