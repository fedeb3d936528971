/*
 * Counts, per configured delta in microseconds, how often a frequency change on a cluster begins
 * within delta after a cpu leaves a long idle state, using idle and frequency records from a
 * SystraceParser. doAnalysis pairs each qualifying idle exit with every frequency record of the
 * cpu's cluster and hands each pair to doCrashAnayisi, which fills one SceneDvfsPowerCrashResult
 * per delta in mMap. The single shared instance adds to its totals and results on every doAnalysis
 * call and never resets them, so dump and dumpToFile report everything analysed so far.
 */
package com.velriren;

import java.util.ArrayList;
import java.util.HashMap;

import com.velriren.CpuFreqParser.ClusterFreqInfo;
import com.velriren.CpuFreqParser.CpuFreqInfo;
import com.velriren.CpuIdleInfo.CpuIdleRecord;
import com.velriren.FrameInfo.PerFrame;
import com.velriren.FrameInfo.TaskStatusInfo;

public class CPUPowerOnDVFSAnalysis {

	
	
	public static long DELTA_THROL1 = 40;
	public static long DELTA_THROL2 = 85;
	
	ArrayList<Long> mDeltaConfig = new ArrayList<>();
	/**
	 * Replaces the default deltas of 40 and 85; results already stored for other deltas stay in
	 * mMap but are no longer dumped.
	 */
	public void setCrashThrol(ArrayList<Long> list) {
		mDeltaConfig.clear();
		mDeltaConfig.addAll(list);
	}
	
	/**
	 * crashCount rises only through addRecord, while totalPowerOnCount is raised by doCrashAnayisi
	 * for every checked pair, crash or not.
	 */
	public static class SceneDvfsPowerCrashResult{

		long totalPowerOnCount;
		long crashCount;
		double totalWaitingUs;//for average
		ArrayList<DvfsPowerOnCrashRecord> mRecords = new ArrayList<>();
		long delta; //config
		
		public void addRecord(DvfsPowerOnCrashRecord r) {
			mRecords.add(r);
			crashCount++;
			totalWaitingUs += r.waitingTimeUs;
		}
		
		/**
		 * The average is totalWaitingUs divided by crashCount, which gives NaN when no crash was
		 * recorded.
		 */
		public void dump() {
			System.out.println("dumping for opt" + delta + ", crash " + crashCount + ", total " + totalPowerOnCount + "avgWaitingUs" 
								+ (totalWaitingUs/crashCount));
			for (DvfsPowerOnCrashRecord r : mRecords) {
				System.out.println(r);
			}
		}
		public String getTitle() {
			return "config \t crash \t avgWaiting \t";
		}
		
		public void dumpToFile(String out) {
			Util.appendStringToFile(getTitle(), out, true);
			Util.appendStringToFile((delta + "\t" + crashCount + "\t" + (totalWaitingUs/crashCount)), out, true);
			Util.appendStringToFile(DvfsPowerOnCrashRecord.getTitle(), out, true);
			for (DvfsPowerOnCrashRecord r : mRecords) {
				r.dumpToFile(out);
			}
		}
		
	}
	
	/**
	 * Creates and stores an empty result on first request, so callers never get null; results are
	 * keyed by delta.
	 */
	public SceneDvfsPowerCrashResult getSceneResult(long config) {
		SceneDvfsPowerCrashResult r = mMap.get(config);
		if (r == null) {
			r = new SceneDvfsPowerCrashResult();
			r.delta = config;
			mMap.put(config, r);
		}
		return r;
	}
	HashMap<Long, SceneDvfsPowerCrashResult> mMap = new HashMap<>();
	private CPUPowerOnDVFSAnalysis() {
		mDeltaConfig.add(DELTA_THROL1);
		mDeltaConfig.add(DELTA_THROL2);
	}
	
	private static CPUPowerOnDVFSAnalysis sInstance = null;
	public static CPUPowerOnDVFSAnalysis getInstance() {
		if (sInstance == null) {
			sInstance = new CPUPowerOnDVFSAnalysis();
		}
		return sInstance;
	}
	
	
	/**
	 * Maps cpus 0-3 to cluster id 0, 4-6 to 4 and 7 and above to 7; these ids are the keys used
	 * for freqMap.
	 */
	private int getClusterId(int cpu) {
		if (cpu <= 3) {
			return 0;
		}else if (cpu <= 6) {
			return 4;
		}else {
			return 7;
		}
	}
	
	
	
	/**
	 * Turns cluster ids 0, 4 and 7 into indices 0, 1 and 2; for example cpu 5 gives id 4 and then
	 * index 1.
	 */
	private int clusterIdToIndex(int id) {
		if (id <= 3) {
			return 0;
		}else if (id <= 6) {
			return 1;
		}else {
			return 2;
		}
	}
	
	
	public static class DvfsPowerOnCrashRecord{
		int cpu;
		long deltaConfig; //us, idle -> dvfs exec
		double powerOnTimeStamp;
		double dvfsTimeStamp;
		int cluster;
		float prevFreq;
		float nextFreq;
		double deltaTimeUs;
		double waitingTimeUs; //waiting = powerOnTimeStamp + deltaConfig - dvfs
		double idleDurationUs;
		double freqDurationUs;
		
		double mipsLoostPercent;
		
		PerformanceLostResult mainResult;
		PerformanceLostResult rtResult;
		
		public static String getTitle() {
			return "cpu\t cluster\t powerOn\t dvfs\t prevFreq\t nextFreq \t deltaUs\t  waitingUs\t idleDurationUs\t freqDurationUs\t loostPct \t rtDelta \t rtPct\t mainDelta\t mainpct";
		}
		
		/**
		 * Reads rtResult and mainResult, so both must be set first, as doCrashAnayisi does before
		 * addRecord.
		 */
		public void dumpToFile(String file) {
			String line = cpu + "\t" + cluster + "\t" + powerOnTimeStamp + "\t" + dvfsTimeStamp + "\t" + prevFreq + "\t" + nextFreq + "\t" +
					deltaTimeUs + "\t" + waitingTimeUs + "\t" + idleDurationUs + "\t" + freqDurationUs + "\t" +
					mipsLoostPercent + "\t" + rtResult.deltaUs +"\t" + rtResult.percent + "\t" + mainResult.deltaUs + "\t" + mainResult.percent;
			Util.appendStringToFile(line, file, true);
		}
 		public DvfsPowerOnCrashRecord(long delta, int cpu, int cluster, CpuIdleRecord idleRecord, CpuFreqInfo info, CpuFreqInfo prevFreqInfo) {
			this.cpu = cpu;
			this.deltaConfig = delta;
			this.cluster = cluster;
			powerOnTimeStamp = idleRecord.idleEnd;
			dvfsTimeStamp = info.beginTime;
			// Timestamps are in seconds, so the gap is scaled by one million; a dvfs at 1.000030
			// after an idle end at 1.000000 gives 30 us.
			deltaTimeUs = 1000.0 * 1000.0f * (info.beginTime - idleRecord.idleEnd);
			idleDurationUs = idleRecord.idleDurationUs;
			this.prevFreq = (prevFreqInfo != null ? prevFreqInfo.freq : 0);
			this.nextFreq = info.freq;
			this.freqDurationUs = info.durationUs;
			
			//waiting=powerOntime + delta - freqDvfs-> us
			waitingTimeUs = (1000.0 * 1000.0f * powerOnTimeStamp) + deltaConfig - (1000.0 * 1000.0f * dvfsTimeStamp);
			// With waiting 10 us, prevFreq 1000, nextFreq 2000 and freqDurationUs 1000, this is
			// 100*10*1000/(2000*1000) = 0.5.
			mipsLoostPercent = 100.00f * waitingTimeUs * (nextFreq - prevFreq) / (nextFreq * freqDurationUs);
		}
		
		@Override
		public String toString() {			
			return "option" + this.deltaConfig + "_crash~: cpu " + this.cpu + "idle end" + this.powerOnTimeStamp + ",cluster " + 
					this.cluster + "dvfs " + this.dvfsTimeStamp + ",freq=" + this.nextFreq + " lastfreq="+this.prevFreq + "" +
					",delta_us=" + this.deltaTimeUs + ", idle_duration =" + this.idleDurationUs
					+",waitingUs" + this.waitingTimeUs + ",performance_lost=" + this.mipsLoostPercent + ",freq_duration" + this.freqDurationUs
					+ ",rt_delta=" + rtResult.deltaUs  + ",rt_percent=" + rtResult.percent 
					+ ",main_delta=" + mainResult.deltaUs + ", main_percent=" + mainResult.percent;
		}
		}
	
	/**
	 * True when the dvfs starts no earlier than power-on and at most throl us after it. With
	 * power-on at 1.000000 s and throl 40, a dvfs at 1.000030 s counts and one at 1.000050 s does
	 * not.
	 */
	public boolean crash(double dvfsTime, double powerOnTime, long throl) {
		double idleExitTend100us = powerOnTime * 1000000.0;//us
		if ((idleExitTend100us + throl >= (dvfsTime * 1000000.0)) && (dvfsTime >= powerOnTime)) {
			return true;
		}
		return false;
		
	}
	
	public static class PerformanceLostResult{
		double percent;
		long deltaUs;
	}

	/**
	 * Rescales the task's running time inside the window on the cluster by freq/prevFreq and
	 * reports the growth against its total running time. With runningUs 2000, mainUs 100, freq
	 * 2000 and prevFreq 1000, after is 2100, deltaUs 100 and percent 5.
	 */
	private double getPerformanceLoostPercent(TaskStatusInfo info, double begin, double end, int cluster, long freq, long prevFreq, PerformanceLostResult result) {
		long mainUs = info.getRunningUsInClusterAtDuration(begin, end, cluster);
		long beforeMainRunningUs = info.runningUs;
		long afterMainRunningUs = info.runningUs + (long) ((1.0f * mainUs * freq / prevFreq) - mainUs);
		double percent = 100.0f * (afterMainRunningUs - beforeMainRunningUs) / beforeMainRunningUs;
		
		result.percent = percent;
		result.deltaUs = (afterMainRunningUs - beforeMainRunningUs);
		return percent;
	}
	
	public void doCrashAnayisi(FrameInfo info, int cpu, int cluster, CpuIdleRecord record, CpuFreqInfo info2, CpuFreqInfo prevFreqInfo, int mainTid, int renderTid) {

		// Pairs without a known previous frequency or with an unchanged frequency are dropped
		// before any counting, so totalPowerOnCount only counts real frequency changes.
		if (prevFreqInfo == null || prevFreqInfo.freq == info2.freq) {
			//no dvfs change known
			return;
		}
		int clusterId = clusterIdToIndex(cluster);

		// Each delta is judged on its own, so one pair can count as a crash for 85 but not for 40.
		for (long delta : mDeltaConfig) {
			SceneDvfsPowerCrashResult result = getSceneResult(delta);
			if (crash(info2.beginTime, record.idleEnd, delta)) {
				DvfsPowerOnCrashRecord r = new DvfsPowerOnCrashRecord(delta, cpu, cluster, record, info2, prevFreqInfo);
				PerformanceLostResult mainResult = new PerformanceLostResult();
				PerformanceLostResult rtResult = new PerformanceLostResult();
				
				// The window runs from the dvfs start to power-on plus delta, converted from us to
				// seconds. With no render frames or no matching frame, both results stay zero.
				PerFrame frame = info == null ? null : info.getPerFrameDataContainsDuration(info2.beginTime, (record.idleEnd + 1.0f * delta/(1000.0f * 1000.0f)));
				if (frame != null) {
					TaskStatusInfo renderThread = frame.mTaskSchedInfo.get(renderTid);
					TaskStatusInfo mainThread = frame.mTaskSchedInfo.get(mainTid);
					if (renderThread != null) {
						getPerformanceLoostPercent(renderThread, info2.beginTime, (record.idleEnd + 1.0f * delta/(1000.0f * 1000.0f)), clusterId,  info2.freq, prevFreqInfo.freq, rtResult);
					}
					if (mainThread != null) {
						getPerformanceLoostPercent(mainThread, info2.beginTime, (record.idleEnd + 1.0f * delta/(1000.0f * 1000.0f)), clusterId,  info2.freq, prevFreqInfo.freq, mainResult);
					}
				}
				r.mainResult = mainResult;
				r.rtResult = rtResult;
				result.addRecord(r);
			}
			result.totalPowerOnCount++;
		}
		
	}

	/**
	 * idleMap must hold entries for cpus 0 to 6 and freqMap for cluster ids 0, 4 and 7, since the
	 * loops below read them without null checks.
	 */
	public void doAnalysis(SystraceParser sp) {
		CpuIdleParser idle = sp.getCpuIdleParser();
		CpuFreqParser freq = sp.getCpuFreqParser();
		HashMap<Integer, CpuIdleInfo> idleMap = idle.getIdleMap();
		HashMap<Integer, ClusterFreqInfo> freqMap = freq.getFreqData();
		mTraceDurationMs += sp.getScheduleInfoParser().getTraceDurationMs();
		
		ArrayList<TaskScheduleInfo> list = sp.getScheduleInfoParser().getTopPid(5);
		int renderTid = sp.getFrameInfoParser().getMostPossibleRenderTid(sp);
		
		TaskScheduleInfo mainThr = null;
		TaskScheduleInfo renderThr = sp.getScheduleInfoParser().getTaskScheduleInfoByTid(renderTid);
		
		
		// The main thread is the first of the listed tasks whose comm contains "Unity" or
		// "Thread-", or whose pid equals the render thread's pid; if none matches, -1 is passed as
		// its tid.
		for (TaskScheduleInfo tInfo : list) {
			if (tInfo.comm.contains("Unity") 
				|| tInfo.comm.contains("Thread-")
				|| (renderThr != null && tInfo.pid == renderThr.pid)) {
				mainThr = tInfo;
			break;
			}
		}
		
		
		// Sums, over all clusters, the frequency records and the change counts kept by the parser.
		for (ClusterFreqInfo finfo : freqMap.values()) {
			mTotalDvfsCount += finfo.mInfo.size();
			mTotalDvfsChangeCount += finfo.mDvfsChangeCount;
		}
		
		

        // WFI share of the trace on cpus 0-3
        double totalDurationUs = sp.getScheduleInfoParser().getTraceDurationMs() * 1000.0f;
        double totalWfiUs = 0;
        // Only cState 1 records with a non-zero idleEnd are added, and only for cpus 0 to 3.
        for (int j = 0; j < 4; j++) {
            CpuIdleInfo idleInfo = idleMap.get(j);
            for (CpuIdleRecord r : idleInfo.mCpuIdleRecords) {
                if (r.idleEnd == 0 || r.cState != 1) {
                    continue;
                }
                totalWfiUs += r.idleDurationUs;
            }
        }
        System.out.println("Total:" + totalDurationUs + ", wfi:" + totalWfiUs + ",pct" + (100.0f * totalWfiUs/totalDurationUs));
		
		
		// Covers cpus 0 to 6 only.
		for (int i = 0; i < 7; i++) {
			CpuIdleInfo idleInfo = idleMap.get(i);
			ClusterFreqInfo freqInfo = freqMap.get((getClusterId(i)));
			mTotalIdleExitCount += idleInfo.mCpuIdleRecords.size();
			
			for (CpuIdleRecord r : idleInfo.mCpuIdleRecords) {
				// Keeps only cState 2 exits with a non-zero end and an idle time above 1400 us;
				// all others are skipped before they are counted as long exits.
				if (r.idleEnd == 0 || r.idleDurationUs <= 1400 || r.cState != 2) {
					continue;
				}
				mTotalLongIdleExitCount++;
				// The record just before each frequency record in the cluster list is taken as its
				// previous frequency; the first record has none and is dropped in doCrashAnayisi.
				for (int j = 0; j < freqInfo.mInfo.size(); j++) {
					CpuFreqInfo fr = freqInfo.mInfo.get(j);
					CpuFreqInfo prev = null;
					if (j > 0) {
						prev = freqInfo.mInfo.get(j-1);
					}
					if (fr.beginTime != -1 && r.idleEnd != 0) {
						doCrashAnayisi(sp.getFrameInfoParser().getMostPossibleRenderFrameInfo(sp), idleInfo.mCpu, getClusterId(i), r, fr, prev, mainThr == null ? -1 : mainThr.tid, renderTid);
					}
				}
			}
		}
	}

	/**
	 * These totals add up over every doAnalysis call on the shared instance.
	 */
	private double mTraceDurationMs;
	private long mTotalIdleExitCount;
	private long mTotalLongIdleExitCount;
	private long mTotalDvfsCount;
	private long mTotalDvfsChangeCount;

	public void dump() {
		for (long delta : mDeltaConfig) {
			getSceneResult(delta).dump();
		}
	}
	
	/**
	 * With title set, emits two column names per delta; otherwise emits that delta's crash count
	 * and average waiting time in the same order.
	 */
	public String getConfigSnapShot(boolean title) {
		String out = "";
		for (long delta : mDeltaConfig) {
			if (title) {
				out = out + delta + "crashCount \t" + delta + "avgWatingUs\t";
			}else {
				SceneDvfsPowerCrashResult r = getSceneResult(delta);
				out = out + r.crashCount + "\t" + (r.totalWaitingUs/r.crashCount) + "\t";
			}
		}
		return out;
	}
	
	public void dumpToFile(String file) {

		// The header write does not append, so it empties the file before the appended rows
		// follow.
		Util.appendStringToFile("totalTraceMs\t DVFS\t idleExit \t long idle \t " + getConfigSnapShot(true), file, false);
		Util.appendStringToFile((mTraceDurationMs + "\t" + mTotalDvfsChangeCount + "\t" + mTotalIdleExitCount + "\t" + mTotalLongIdleExitCount + "\t" + getConfigSnapShot(false)), file, true);
		for (long delta : mDeltaConfig) {
			getSceneResult(delta).dumpToFile(file);
		}
	}
}
