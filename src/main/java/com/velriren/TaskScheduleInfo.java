/*
 * Builds one thread's scheduling timeline from trace events: switch-in and switch-out calls,
 * wake-ups and block reasons each close the record that is still open (end still 0) and usually
 * open a new one in the next state. Closed durations go into a per-state summary and into running
 * totals per cluster, raw and CPU-scaled. Per-frame running times come from elsewhere and are
 * turned into Statistics by updatePerFrameRunningStatics, which must run before genThreadResult.
 * Record-list changes from switches and from dumping are synchronized on the instance.
 */
package com.velriren;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class TaskScheduleInfo {

	public final static int TASK_STATUS_RUNNING = 0;
	public final static int TASK_STATUS_RUNNABLE_PREEMPT = 1;
	public final static int TASK_STATUS_RUNNABLE_WAKEUP_LANTENCY = 2;
	public final static int TASK_STATUS_WAKING = 3;
	public final static int TASK_STATUS_SLEEPPING = 4;
	public final static int TASK_STATUS_UNINTERRUPTIABLE_SLEEP = 5;
	public final static int TASK_STATUS_UNINERRUPTIABLE_SLEEP_WAKEKILL = 6;
	public final static int TASK_STATUS_STOPPED = 7;
	public final static int TASK_STATUS_DEBUG = 8;
	public final static int TASK_STATUS_ZOMBIE = 9;
	public final static int TASK_STATUS_EXIT_DEAD = 10;
	public final static int TASK_STATUS_TASK_DEAD = 11;
	public final static int TASK_STATUS_WAKE_KILL = 12;
	public final static int TASK_STATUS_UNINERRUPTIABLE_SLEEP_WAKING = 13;
	public final static int TASK_STATUS_UNINERRUPTIABLE_SLEEP_IOW = 14;
	public final static int TASK_STATUS_UNKNOW = 15;
	
	public double getTaskStatusDurationMs(int type){
		return mTaskScheduleStatusSummary.getTaskStatusDurationMs(type);
	}
	
	public double getTaskTotalDurationMs(){
		return mTaskScheduleStatusSummary.getTaskTotalDurationMs();
	}
	
	/**
	 * updatePerFrameRunningStatics must have run first, since the Statistics read here is only
	 * built there. Microsecond totals become milliseconds by dividing by 1000, e.g. 2500 µs gives
	 * 2.5 ms.
	 */
	public SystraceParseResult.ThreadResult genThreadResult(boolean savePerFrameInfo){
		SystraceParseResult.ThreadResult result = new SystraceParseResult.ThreadResult();
		
		Statistics statistics = getPerFrameRunningStatics();
		float percentile95 = statistics.percentile(95);
		float percentileSum = statistics.getSum();
		result.pid = pid;
		result.tid = tid;
		result.mTotalRunningOrignMs = totalRunningUs/1000.0F;
		result.mTotalRunningPerFrameMs = percentileSum;
		result.mTotalRunningScaledMs = totalRunningUsScaled/1000.0F;
		result.mThreadName = comm;
		result.mAvgRunningMs = statistics.getMean();
		result.m95thRunningMs = percentile95;
		result.m50thRunningMs = statistics.percentile(50);
		result.m98thRunningMs = statistics.percentile(98);
		// Reads the first three cluster slots, so the cluster count reported at construction must
		// be at least three.
		result.mTotalRunningC0Ms = totalRunningUsCLuster[0]/1000.0F;
		result.mTotalRunningC1Ms = totalRunningUsCLuster[1]/1000.0F;
		result.mTotalRunningC2Ms = totalRunningUsCLuster[2]/1000.0F;
		
		
		result.mTotalRunnablePreemptMs = getTaskStatusDurationMs(TASK_STATUS_RUNNABLE_PREEMPT);
		result.mTotalRunnalbeWakeUpLantencyMs = getTaskStatusDurationMs(TASK_STATUS_RUNNABLE_WAKEUP_LANTENCY);
		// Total runnable time is the sum of the preempted and wake-up-latency states, e.g. 3.0 +
		// 1.5 = 4.5 ms.
		result.mTotalRunnalbe = result.mTotalRunnablePreemptMs + result.mTotalRunnalbeWakeUpLantencyMs;
		result.mTotalSleepMs = getTaskStatusDurationMs(TASK_STATUS_SLEEPPING);
		result.mTotalIowMs = getTaskStatusDurationMs(TASK_STATUS_UNINERRUPTIABLE_SLEEP_IOW);
		result.mTotalDkMs = getTaskStatusDurationMs(TASK_STATUS_UNINERRUPTIABLE_SLEEP_WAKEKILL);
		result.mTotalDMs = getTaskStatusDurationMs(TASK_STATUS_UNINTERRUPTIABLE_SLEEP);
		result.mTotalWakingMs = getTaskStatusDurationMs(TASK_STATUS_WAKING);
		
		// The result then shares the same list object rather than a copy.
		if(savePerFrameInfo){
			result.perFrameRunning = mPerFrameRunningTime;
		}
		return result;
	}
	
	/**
	 * Maps a previous-state string from a switch event to a status code; "R" and "R+" both count
	 * as preemption, and any string not listed, including an empty one, gives TASK_STATUS_UNKNOW.
	 */
	public static int getTaskPrevStatus(String state){
		switch(state){
			case "R":
			case "R+":
				return TASK_STATUS_RUNNABLE_PREEMPT;
			case "W":
				return TASK_STATUS_WAKING;
			case "S":
				return TASK_STATUS_SLEEPPING;
			case "D|K":
				return TASK_STATUS_UNINERRUPTIABLE_SLEEP_WAKEKILL;
			case "D":
				return TASK_STATUS_UNINTERRUPTIABLE_SLEEP;
			case "T":
				return TASK_STATUS_STOPPED;
			case "t":
				return TASK_STATUS_DEBUG;
			case "Z":
				return TASK_STATUS_ZOMBIE;
			case "X":
				return TASK_STATUS_EXIT_DEAD;
			case "x":
				return TASK_STATUS_TASK_DEAD;
			case "K":
				return TASK_STATUS_WAKE_KILL;
			case "D|W":
				return TASK_STATUS_UNINERRUPTIABLE_SLEEP_WAKING;
			default:
				return TASK_STATUS_UNKNOW;			
		}
	}
	/**
	 * Fields of one switch event; cpu decides which cluster and scaling a finished running record
	 * gets.
	 */
	public static class TaskSwitchParams {
		double timeStamp;
		
		int switchFromTid;
		String switchFromComm = " ";
		int switchFromPid;
		
		int switchToTid;
		String switchToComm = " ";
		String switchFromState = "";
		int cpu = 0;
		@Override
		public String toString(){
			return "TIME:" + timeStamp + " switchFrom: " + switchFromComm +"@" + switchFromTid + "switchTo" + switchToComm +"@" + switchToTid;
		}
	}
	
	/**
	 * One span of time in a single state; a record counts as open while its end is still 0, and a
	 * begin of -1 marks a placeholder with no known start.
	 */
	public static class TaskScheduledStatusRecord extends Segment{
 		int taskStatus;
		
		long durationUsScaled;
		
		TaskScheduledStatusRecord prev;
		TaskScheduledStatusRecord next;
		
		int wakeUpFromTid;
		
		//for thread state D
 		String DStatusReason = "";
 		
 		/**
 		 * cpu is set only when a running record is closed by a switch-out.
 		 */
 		int prevState;
 		int cpu;
		
 		@Override
		public String toString(){
			return "Status"+taskStatus+"\t begin:"+begin + "\t end:" + end + "\t duraton = \t" + durationUs + "\n";
		}
 	}
	
	String comm = "";
	public int tid = -1;
	public int pid = -1;
	/**
	 * Sums of valid running spans in microseconds; the scaled total uses SystraceParser's per-CPU
	 * scaling.
	 */
	long totalRunningUs;
	long totalRunningUsScaled;
	
	/**
	 * Records in the order they were opened; at most the newest open one is updated by the
	 * handlers.
	 */
	ArrayList<TaskScheduledStatusRecord> mTaskScheduledRecords = new ArrayList<TaskScheduledStatusRecord>();
	
	TaskScheduleStatusSummary mTaskScheduleStatusSummary = new TaskScheduleStatusSummary();
	
	ArrayList<Float> mPerFrameRunningTime = new ArrayList<Float>();
	ArrayList<Float> mPerFrameTotalRunSpec = new ArrayList<Float>();
	ArrayList<Float> mPerFrameExcluMaxRunSpec = new ArrayList<Float>();
	ArrayList<Float> mPerFrameMaxRunSpec = new ArrayList<Float>();
	ArrayList<Float> mPerFrameSceneTotalRunSpec = new ArrayList<Float>();
	ArrayList<Float> mPerFrameSceneExFgRunSpec = new ArrayList<Float>();
	
	Statistics mStatics;
	Statistics mStaticsSpec;
	Statistics mStaticsMaxSpec;
	
	/**
	 * One running-time slot per cluster, indexed by SystraceParser.getClusterByCpuid.
	 */
	long[] totalRunningUsCLuster = new long[SystraceParser.getClusterCount()];

	public void updatePerFrameRunningStatics(){
		mStatics = new Statistics(mPerFrameRunningTime);
		mStaticsSpec = new Statistics(mPerFrameTotalRunSpec);
		mStaticsMaxSpec = new Statistics(mPerFrameMaxRunSpec);
	}
	
	public Statistics getPerFrameRunningStatics(){
		return mStatics;
	}
	
	public void dump(){
		System.out.println("PID:" + pid + " TID: " + tid + " comm: " + comm + " totalRunning: " + totalRunningUs + "totalRunningScaled " + totalRunningUsScaled);
	}
	
	public void dumpToFile() {
		dumpToFile("perfrecord/pubg2/find2/schedInfo_");
	}
	/**
	 * Writes one tab-separated line per record (status, begin, end, duration, scaled duration) to
	 * a file named prefix plus tid; any I/O error is printed and swallowed.
	 */
	public void dumpToFile(String fileNamePrex) {
		try{
			FileOutputStream fis;
			fis = new FileOutputStream(fileNamePrex + tid);   
	        OutputStreamWriter isr = new OutputStreamWriter(fis,"utf-8");   
	        BufferedWriter br = new BufferedWriter(isr);
	        synchronized (this) {
		        for (TaskScheduledStatusRecord r : mTaskScheduledRecords) {
					br.write(r.taskStatus +"\t" + r.begin + "\t" + r.end + "\t" + r.durationUs + "\t" + r.durationUsScaled);
					br.newLine();
				} 
			}
	        br.flush();
	        br.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void updateClusterRunningInfo(int cpuid, long runningUs){
		int cluster = SystraceParser.getClusterByCpuid(cpuid);
		totalRunningUsCLuster[cluster] += runningUs; 
	}
	
	/**
	 * Changes only the label of the open record, not its times: an I/O wait makes it IOW, and a
	 * record still marked running becomes D; the reason is stored either way.
	 */
	public void handleSchedBlockReason(double timeStamp, int ioWait, String reason){
	 	TaskScheduledStatusRecord tr = getLastIncompletedRecordLocked();   
	 	if(tr != null){
	 		if(ioWait == 1)
	 			tr.taskStatus = TASK_STATUS_UNINERRUPTIABLE_SLEEP_IOW;
	 		if(tr.taskStatus == TASK_STATUS_RUNNING)
	 			tr.taskStatus = TASK_STATUS_UNINTERRUPTIABLE_SLEEP;
	 		
	 		tr.DStatusReason = reason;
	 	}
	}
		
	/**
	 * Ends the open record unless it is a running one, which a wake-up does not end.
	 */
	public void handleWakedUp(double timeStamp, int fromTid){
		TaskScheduledStatusRecord tr = getLastIncompletedRecordLocked();   
	 	if( tr != null && tr.taskStatus != TASK_STATUS_RUNNING){
	 		tr.end = timeStamp;
	 		// Timestamps are in seconds, so begin 12.000100 and end 12.000350 give 250 µs.
	 		tr.durationUs = (long)(1E06 * tr.end - 1E06 * tr.begin);	
	 		
	 		if(tr.valid())
	 			updateTaskStausSummary(tr.durationUs, tr.taskStatus);
	 		// A placeholder with begin -1 is closed but starts no wake-up latency record, since
	 		// its start time is unknown.
	 		if(tr.begin != -1){
	 			addNewSchedStatusRecord(timeStamp, TASK_STATUS_RUNNABLE_WAKEUP_LANTENCY, fromTid);
	 		}
	 	}
	}

	private void addNewSchedStatusRecord(double begin, int type){
		TaskScheduledStatusRecord newRecord = new TaskScheduledStatusRecord();
		newRecord.begin = begin;
		newRecord.taskStatus = type;
		this.mTaskScheduledRecords.add(newRecord);
	}
	
	private void addNewSchedStatusRecord(double begin, int type, int wakeupFromTid){
		TaskScheduledStatusRecord newRecord = new TaskScheduledStatusRecord();
		newRecord.begin = begin;
		newRecord.taskStatus = type;
		newRecord.wakeUpFromTid = wakeupFromTid;
		this.mTaskScheduledRecords.add(newRecord);
	}
	
	private void updateTaskStausSummary(long delta, int type){
		this.mTaskScheduleStatusSummary.updateTaskStausSummary(delta, type);
	}
	
	/**
	 * start true means the thread is switched in; false means it is switched out.
	 */
	public void updateTaskScheduledRunningRecord(boolean start, TaskSwitchParams param){
		
	 	synchronized (this) {
	 		if(!start){	 				
	 			TaskScheduledStatusRecord r = getLastIncompletedRecordLocked();
	 			if(r != null ){	 				
	 				r.end = param.timeStamp;
		 			// The closed span is added to the summary as running time whatever its label,
		 			// and is then scaled for the CPU it ran on.
		 			r.durationUs = (long)(1E06 * r.end - 1E06 * r.begin);
		 			r.cpu = param.cpu;
		 			r.durationUsScaled = SystraceParser.scaleCpuRunningTime(r.cpu, r.durationUs);
		 			
		 			if(r.valid()){
		 				if(r.durationUs <0 )
		 					System.out.println("HOLY shit..." + r);
	 					totalRunningUs += r.durationUs;
	 					updateClusterRunningInfo(r.cpu, r.durationUs);
	 					totalRunningUsScaled += r.durationUsScaled;
	 					updateTaskStausSummary(r.durationUs, TASK_STATUS_RUNNING);		 					
	 					// The next open record takes its state from the switch event's
	 					// previous-state string, so a later wake-up closes it.
	 					addNewSchedStatusRecord(param.timeStamp, getTaskPrevStatus(param.switchFromState));
		 				
		 				if( tid != 0){	 					
		 					this.mTaskScheduleStatusSummary.getTaskStatusDurationUs(TASK_STATUS_RUNNING);
		 				}
		 			}else{
		 				if(r.begin != -1)
		 					System.out.println("shit... invalid running duration detected, ignore.");
		 				// An invalid span becomes a placeholder; with its end already set it is no
		 				// longer open, and no new record follows it.
		 				r.begin = -1;
		 			}
	 				
	 				// pid is filled only once, from the first switch-out that carries one.
	 				if( pid == -1 && param.switchFromPid != -1)
	 					pid = param.switchFromPid;
	 			}
	 		}else{
	 			// Whatever state was open, such as waking latency or sleep, ends when the thread
	 			// starts running.
	 			TaskScheduledStatusRecord tr = getLastIncompletedRecordLocked();
	 			if(tr != null){
	 				tr.end = param.timeStamp;
	 		 		tr.durationUs = (long)(1E06 * tr.end - 1E06 * tr.begin);
	 		 		
	 		 		if(tr.valid())
	 		 			updateTaskStausSummary(tr.durationUs, tr.taskStatus);
	 			}
	 			
				addNewSchedStatusRecord(param.timeStamp, TASK_STATUS_RUNNING, param.switchFromPid);
		 	}
	 		// The thread name follows the side of the switch this thread was on.
	 		this.comm = start ? param.switchToComm : param.switchFromComm;
		}
	 	
	}
	
	/**
	 * Returns the newest record whose end is 0, and otherwise appends and returns a placeholder
	 * with begin -1, so callers never get null.
	 */
	private TaskScheduledStatusRecord getLastIncompletedRecordLocked(){
		// no records yet: add a placeholder record marked with begin = -1
		if(mTaskScheduledRecords.size() == 0) {
			TaskScheduledStatusRecord r = new TaskScheduledStatusRecord();
			r.begin = -1D;
			mTaskScheduledRecords.add(r);
			return r;
		}
			
		 
		final int size = mTaskScheduledRecords.size();
        for (int i = size - 1; i >= 0; i--) {
            final TaskScheduledStatusRecord r = mTaskScheduledRecords.get(i);
            if (r != null && r.end == 0) {
                return r;
            }
        }
		// Every record is closed, so a new placeholder is opened, just as for an empty list.
		TaskScheduledStatusRecord r = new TaskScheduledStatusRecord();
		r.begin = -1D;
		mTaskScheduledRecords.add(r);
		return r;
	 }
}
