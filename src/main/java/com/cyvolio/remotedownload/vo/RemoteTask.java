/*
 * Mutable record of one remote task. It holds state and type codes, file details, progress, speed,
 * timing and a fail code, plus optional VIP and offline channel records. clone makes a deep copy
 * of both channels, while the strings are shared references.
 */
package com.cyvolio.remotedownload.vo;

/**
 * 云播放任务
 */
public class RemoteTask {
	/**
	 * WAITING to DELETED are the taskState codes 0 to 5; taskType uses its own codes.
	 */
	public final static int WAITING = 0;
	public final static int RUNNING = 1;
	public final static int PAUSED = 2;
	public final static int SUCCESS = 3;
	public final static int FAILED = 4;
	public final static int DELETED = 5;

	/** 任务Id **/
	public long taskId;
	/** 任务状态 (0: 等待中，1:下载中，2:暂停中，3:下载成功、4：下载失败，5:任务已删除)**/
	public int taskState;
    /** 任务类型：0 BT，1 普通下载，2外链 **/
	public int taskType;
    /** 文件名称 **/
    public String fileName;
    /** 文件路径 **/
    public String filePath;
    /** 文件大小 **/
    public long fileSize;
    /** 加速下载的下载进度(范围0 - 100) **/
    public int progress;
    /** 任务下载速度 **/
    public int speed;
    /** 任务开始时间 **/
    public int startTime;
    /** 任务完成时间 **/
    public int finishTime;
    /** 任务失败错误代码 **/
    public int failCode;
    /** 加速下载通道信息 **/
    public VipChannel vipChannel;
    /** 离线下载通道信息 **/
    public LiXianChannel liXianChannel;
    
    /**
     * Leaves numbers at zero and strings and channels null; clone starts from this state.
     */
    public RemoteTask() {
    	super();
    }
    /**
     * Stores every argument as given; the channel objects are kept by reference, so later changes
     * made through the caller's objects show here too.
     */
    public RemoteTask(long taskId, int taskState, int taskType,
			String fileName, String filePath, long fileSize, int progress,
			int speed, int startTime, int finishTime, int failCode,
			VipChannel vipChannel, LiXianChannel liXianChannel) {
		super();
		this.taskId = taskId;
		this.taskState = taskState;
		this.taskType = taskType;
		this.fileName = fileName;
		this.filePath = filePath;
		this.fileSize = fileSize;
		this.progress = progress;
		this.speed = speed;
		this.startTime = startTime;
		this.finishTime = finishTime;
		this.failCode = failCode;
		this.vipChannel = vipChannel;
		this.liXianChannel = liXianChannel;
	}
	
	/**
	 * Builds the copy through the no-arg constructor rather than super.clone, so RemoteTask needs
	 * no Cloneable. The exception could only come from a channel clone, and VipChannel.clone and
	 * LiXianChannel.clone never throw it.
	 */
	@Override
  public RemoteTask clone() throws CloneNotSupportedException {
  	RemoteTask task = new RemoteTask();
  	task.taskId = this.taskId;
  	task.taskState = this.taskState;
  	task.taskType = this.taskType;
  	task.fileName = this.fileName;
  	task.filePath = this.filePath;
  	task.fileSize = this.fileSize;
  	task.progress = this.progress;
  	task.speed = this.speed;
  	task.startTime = this.startTime;
  	task.finishTime = this.finishTime;
  	task.failCode = this.failCode;
  	// Both channels are copied with their own clone; a null channel stays null.
  	task.vipChannel = this.vipChannel == null ? null : this.vipChannel.clone();
  	task.liXianChannel = this.liXianChannel == null ? null : this.liXianChannel.clone();
  	return task;
  }

	@Override
	public String toString() {
		// The channels are not included in this text.
		return "RemoteTask [taskId=" + taskId + ", taskState=" + taskState
				+ ", taskType=" + taskType + ", fileName=" + fileName
				+ ", filePath=" + filePath + ", fileSize=" + fileSize
				+ ", progress=" + progress + ", speed=" + speed
				+ ", startTime=" + startTime + ", finishTime=" + finishTime
				+ ", failCode=" + failCode + "]";
	}
	
}
