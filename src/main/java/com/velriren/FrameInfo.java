/*
 * Builds a per-frame timeline from a trace and reports per-thread CPU usage for each frame.
 * updateFrameInfo opens and closes frames in mData, updateRenderCostInfo attaches GPU fence
 * timing, and each PerFrame collects scheduling, idle and sample data keyed by thread or CPU. The
 * update* methods then turn those per-frame maps into per-thread series on TaskScheduleInfo
 * objects. dumpPerFrameRunningInfoToFile writes one tab-separated row per completed frame plus
 * summary rows, and fills a SystraceParseResult. Frames whose mFrameStart is -1, or whose
 * mFrameEnd is still 0, are skipped by every report.
 */
package com.velriren;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class FrameInfo {

	/**
	 * Identifies the render thread whose name processRunningInfomationLocked refreshes from the
	 * scheduler parser.
	 */
	int mPid = -1;
	int mTid = -1;
	int type = 0;
	/**
	 * Sum of kept frame durations in microseconds; discarded frames are left out.
	 */
	long mTotalFrameDuration;
	int mCompletedFrameCount; /*整个systrace中完整的帧的数目*/
	String comm = "";

	String targetString = "";
	/**
	 * Cached frame-duration statistics, built on the first call to getFrameDurationStatics and
	 * never rebuilt.
	 */
	Statistics st = null;

	public static class JankCause {
		String cause = "";
		String detialReason = "";
	}
	/**
	 * Threads reported per frame, set by updateTotalTasksRunningInfo; the dump and summary methods
	 * read it and rely on that call having run.
	 */
	ArrayList<TaskScheduleInfo> mCandicateList;
	long mTotalPerfCount;
	/* Frame info region */
	public static class PerFrame {
		public double mFrameStart;
		public double mFrameEnd;
		/**
		 * Microseconds, (end - start) * 1000000, set only when the frame closes with a real start.
		 */
		public long mFrameDuration;
		/**
		 * GPU fence completion minus fence begin, in microseconds; stays 0 when no fence pair was
		 * seen after the frame start.
		 */
		public long mRenderCost;
		public double mGpuCompletionBegin;
		public double mGpuCompletionEnd;
		public boolean jank = false;
		/**
		 * Arrays are sized from the cluster count when the frame is built, so the cluster count
		 * must be known before any frame is created.
		 */
		public double[] mClusterFreq = new double[SystraceParser.getClusterCount()];
		public long mTotalPerfCount = 0;
		public double mGpuFreq;
		public double mGpuLoading;

		public JankCause mJankCause = new JankCause();
		public long[] mClusterRunningUs = new long[SystraceParser.getClusterCount()];
		public long mTotalRunningUs;
		public double mTotalRunningUsScaled;
		public float mFgRunningSpec = 0;
		public float mFgRunningMs = 0;
		public float mFgMaxRunningSpec = 0;
		/**
		 * Keyed by tid, so each thread has one aggregate however many scheduling slices it has in
		 * the frame.
		 */
		HashMap<Integer, TaskStatusInfo> mTaskSchedInfo = new HashMap<Integer, TaskStatusInfo>();
		TaskStatusInfo mFgInfo = null;
		HashMap<Integer, CPUIdleInfo> mIdleInfo = new HashMap<Integer, CPUIdleInfo>();
		HashMap<Integer, TaskPerfInfo> mPerfInfo = new HashMap<Integer, TaskPerfInfo>();
		/**
		 * Creates the per-thread record on first sample, then counts the sample under its file and
		 * symbol; mTotalPerfCount counts every sample in the frame.
		 */
		public void addPerfInfo(int tid, String file, String symbol) {
			synchronized(mPerfInfo) {
				TaskPerfInfo info = getPerfDataForTid(tid);
				if (info == null) {
					info = new TaskPerfInfo();
					info.tid = tid;
					mPerfInfo.put(tid, info);
				}
				info.addPerfRecord(file, symbol);
				mTotalPerfCount++;
			}
		}

		public TaskPerfInfo getPerfDataForTid(int tid) {
			synchronized(mPerfInfo) {
				return mPerfInfo.get(tid);
			}
		}

		public boolean perfDataExistForTid(int tid) {
			synchronized(mPerfInfo) {
				TaskPerfInfo info = getPerfDataForTid(tid);
				return (info != null && info.valid());
			}
		}

		/**
		 * Despite the map holding microseconds, the result is milliseconds; an unknown tid gives
		 * 0.
		 */
		public double getTaskRunningTimeMs(int tid) {
			synchronized(mTaskSchedInfo) {
				TaskStatusInfo info = mTaskSchedInfo.get(tid);
				if (info != null) {
					return (1.0f * info.runningUs)/1000;
				}
				return 0;
			}
		}

		/**
		 * Returns threads of renderPid whose running time in this frame is at least throl,
		 * compared in microseconds; the list is empty when none qualify.
		 */
		public ArrayList<TaskStatusInfo> getAnyTaskLoadingOverHead(double throl, int renderPid) {
			ArrayList<TaskStatusInfo> list = new ArrayList<TaskStatusInfo>();
			synchronized(mTaskSchedInfo) {
				for (TaskStatusInfo info : mTaskSchedInfo.values()) {
					if (info.pid != renderPid)
						continue;
					if (info.runningUs >= throl)
						list.add(info);
				}
			}
			return list;
		}

		/**
		 * Idle time adds up across calls for the same CPU, so several idle slices in one frame sum
		 * together.
		 */
		public void addIdleInfo(int cpu, long idleUs) {
			synchronized(mIdleInfo) {
				CPUIdleInfo info = mIdleInfo.get(cpu);
				if (info == null) {
					info = new CPUIdleInfo();
					info.cpu = cpu;
					info.idleUs = idleUs;
					mIdleInfo.put(cpu, info);
				} else {
					info.idleUs += idleUs;
				}
			}
		}

		public float getIdleMsForCpu(int cpu) {
			synchronized(mIdleInfo) {
				CPUIdleInfo info = mIdleInfo.get(cpu);
				if (info != null) {
					return info.idleUs * 1.0f/1000;
				} else {
					return 0;
				}
			}
		}

		/**
		 * Records one scheduling slice for a thread: the aggregate keeps totals per status, the
		 * history keeps the slice with begin and end in seconds. Example: durationUs 2500 at
		 * statusBegin 10.0 gives end 10.0025.
		 */
		public void addTaskSchedInfo(int cluster, int pid, int tid, long durationUs, int status, String comm, double statusBegin) {
			synchronized(mTaskSchedInfo) {
				TaskStatusInfo info = mTaskSchedInfo.get(tid);
				if (info == null) {
					info = new TaskStatusInfo(pid, tid, comm);
					mTaskSchedInfo.put(tid, info);
				}
				TaskStatusHistoryRecord r = new TaskStatusHistoryRecord();
				r.begin = statusBegin;
				r.end = statusBegin + durationUs * 1.0f/1000000;
				r.durationUs = durationUs;
				r.cluster = cluster;
				r.status = status;
				info.addTaskStatusInfo(status, durationUs, cluster);
				info.mHistory.add(r);
				/*Running*/
				if (status == 0) {
					mTotalRunningUs += durationUs;
					mClusterRunningUs[cluster] += durationUs;
				}
			}
		}
		/**
		 * Adds each thread's per-cluster running time weighted by scaledFactor[cluster]; it
		 * accumulates, so a second call on the same frame adds the weighted totals again.
		 */
		public void updateRunningInfoScaled(double[] scaledFactor) {
			synchronized(mTaskSchedInfo) {
				Iterator it = mTaskSchedInfo.keySet().iterator();
				while (it.hasNext()) {
					Integer i = (Integer)it.next();
					TaskStatusInfo tr = mTaskSchedInfo.get(i);
					for (int j = 0; j < tr.runningUsCluster.length; j++) {
						tr.runningUsScaled += tr.runningUsCluster[j] * scaledFactor[j];
					}
					mTotalRunningUsScaled += tr.runningUsScaled;
				}
			}
		}
		/**
		 * The values named Us here are divided by 1000, so these getters return milliseconds.
		 */
		public float getRunningUsScaledForTid(int tid) {
			synchronized(mTaskSchedInfo) {
				TaskStatusInfo r = mTaskSchedInfo.get(tid);
				if (r != null) {
					return 1.0f * r.runningUsScaled/1000;
				} else {
					return 0.0f;
				}
			}
		}

		public float getRunningUsClusterForTid(int tid, int cluster) {
			synchronized(mTaskSchedInfo) {
				TaskStatusInfo r = mTaskSchedInfo.get(tid);
				if (r != null) {
					return 1.0f * r.runningUsCluster[cluster]/1000;
				} else {
					return 0.0f;
				}
			}
		}

		public float getStatusMsForTid(int tid, int status) {
			synchronized(mTaskSchedInfo) {
				TaskStatusInfo r = mTaskSchedInfo.get(tid);
				if (r != null) {
					return 1.0f * r.getTaskStatusUs(status)/1000;
				} else {
					return 0.0f;
				}
			}
		}

		public float getRunningUsForTid(int tid) {
			synchronized(mTaskSchedInfo) {
				TaskStatusInfo r = mTaskSchedInfo.get(tid);
				if (r != null) {
					return 1.0f * r.runningUs/1000;
				} else {
					return 0.0f;
				}
			}
		}

		/**
		 * Stores a precomputed spec value on an existing thread only; unknown tids are ignored,
		 * and getSpecForTid then returns 0.
		 */
		public void updateSpecForTid(int tid, float spec) {
			synchronized(mTaskSchedInfo) {
				TaskStatusInfo r = mTaskSchedInfo.get(tid);
				if (r != null) {
					r.runningSpec = spec;
				}
			}
		}
		public float getSpecForTid(int tid) {
			synchronized(mTaskSchedInfo) {
				TaskStatusInfo r = mTaskSchedInfo.get(tid);
				if (r != null) {
					return r.runningSpec;
				} else {
					return 0.0f;
				}
			}
		}
		public int getUtilForTid(int tid) {
			synchronized(mTaskSchedInfo) {
				TaskStatusInfo r = mTaskSchedInfo.get(tid);
				if (r != null) {
					return r.util;
				} else {
					return 0;
				}
			}
		}

		public float getPowerForTid(int tid) {
			synchronized(mTaskSchedInfo) {
				TaskStatusInfo r = mTaskSchedInfo.get(tid);
				if (r != null) {
					return r.power;
				} else {
					return 0.0f;
				}
			}
		}

		/**
		 * Sums every thread of pid into proc through TaskStatusInfo.append, giving a per-process
		 * total for this frame.
		 */
		public void genRunningInfoForPid(int pid, TaskStatusInfo proc) {
			Iterator it = mTaskSchedInfo.values().iterator();
			while(it.hasNext()) {
				TaskStatusInfo info = (TaskStatusInfo)it.next();
				if (info.pid == pid) {
					proc.append(info);
				}
			}
		}
		/**
		 * Largest runningSpec among threads of pid, or 0 if none; only threads given a spec by
		 * updateSpecForTid have a non-zero value. The comparator sorts descending, scaling the
		 * difference by 10000 before truncating, so gaps below 0.0001 compare equal.
		 */
		public float getMaxSpec(int pid) {
			ArrayList<TaskStatusInfo> list = new ArrayList<TaskStatusInfo>();
			Iterator it = mTaskSchedInfo.values().iterator();
			while(it.hasNext()) {
				TaskStatusInfo info = (TaskStatusInfo)it.next();
				if (info.pid == pid) {
					list.add(info);
				}
			}
			if (list.size() == 0) {
				return 0;
			} else if (list.size() == 1) {
				return list.get(0).runningSpec;
			} else {
				Collections.sort(list, new Comparator<TaskStatusInfo>() {

					@Override
					public int compare(TaskStatusInfo o1, TaskStatusInfo o2) {
						return (int)((o2.runningSpec - o1.runningSpec)*10000);
					}

				});
				return list.get(0).runningSpec;
			}
		}
		/**
		 * Prints nothing for placeholder, still-open or empty frames.
		 */
		public void dumpRunningInfo() {
			if (mFrameStart == -1 ||
					mFrameEnd == 0 ||
					mTaskSchedInfo.size() <= 0)
				return ;
			System.out.println("Frame------" + mFrameStart);
			synchronized(mTaskSchedInfo) {
				Iterator it = mTaskSchedInfo.keySet().iterator();
				while (it.hasNext()) {
					Integer i = (Integer)it.next();
					TaskStatusInfo tr = mTaskSchedInfo.get(i);
					System.out.println("PID :" + tr.pid + " TID :" + tr.tid + "  " + tr.runningUs);
				}
			}
		}
	}

	/**
	 * Walks frames in append order, which is start-time order: skips frames ending before begin
	 * and stops at the first frame starting after end. Unlike the method below it does not skip
	 * placeholder frames.
	 */
	public ArrayList<PerFrame> getPerFrameDataForDuration(double begin, double end) {
		ArrayList<PerFrame> list = new ArrayList<PerFrame>();
		for (int i = 0; i < mData.size(); i++) {
			PerFrame r = mData.get(i);
			if (r.mFrameEnd < begin) {

			} else if (r.mFrameStart > end) {
				break;
			} else {
				list.add(r);
			}
		}
		return list;
	}

	/**
	 * Returns the first frame that strictly encloses the window on both sides, or null.
	 * Placeholder and discarded frames are skipped.
	 */
	public PerFrame getPerFrameDataContainsDuration(double begin, double end) {
		for (int i = 0; i < mData.size(); i++) {
			PerFrame r = mData.get(i);
			if (r.mFrameStart == -1 || r.mFrameEnd < begin || r.mFrameStart > end)
				continue;
			if (r.mFrameStart < begin && r.mFrameEnd > end)
				return r;
		}
		return null;
	}

	/**
	 * Pairs two frames and records the earliest start and latest end of the pair in mFrame2Start
	 * and mFrame2End.
	 */
	public static class MergedPerFrame extends PerFrame {
		ArrayList<PerFrame> mFrames = new ArrayList<PerFrame>();
		ArrayList<PerFrame> mSplitFrames = new ArrayList<PerFrame>();
		public double mFrame2Start;
		public double mFrame2End;
		public long mFrame2Duration;
		MergedPerFrame(PerFrame pf1, PerFrame pf2) {
			mFrames.add(pf1);
			mFrames.add(pf2);
			mFrame2Start = Math.min(pf1.mFrameStart, pf2.mFrameStart);
			mFrame2End   = Math.max(pf1.mFrameEnd, pf2.mFrameEnd);
			int times = 1;
			if (pf1.mFrameDuration < pf2.mFrameDuration) {
				times = (int)(pf2.mFrameDuration/pf1.mFrameDuration);
			}
		}
		public void merge(PerFrame pf) {

		}
	}
	ArrayList<PerFrame> mData = new ArrayList<PerFrame>();;


	/**
	 * Sample counts for one file, with a per-symbol breakdown in symbolMap.
	 */
	public static class PerfRecord {
		String file;
		long mCount;
		HashMap<String, Long> symbolMap = new HashMap<String, Long>();
		public void addSymbol(String symbol) {
			Long count = symbolMap.get(symbol);
			if (count == null) {
				count = 0L;
			}
			count++;
			symbolMap.put(symbol, count);
		}
	}
	/**
	 * Sample counts for one thread within a frame, grouped by file; totalCount is the sum over all
	 * files.
	 */
	public static class TaskPerfInfo {
		public HashMap<String, PerfRecord> perfRecords = new HashMap<String, PerfRecord>();
		public int tid;
		public long totalCount;

		/**
		 * True once at least one sample has been added.
		 */
		public boolean valid() {
			if (perfRecords.size() == 0) {
				return false;
			} else {
				return true;
			}
		}
		public void addPerfRecord(String file, String symbol) {
			PerfRecord r = perfRecords.get(file);
			if (r == null) {
				r = new PerfRecord();
				r.file = file;
				perfRecords.put(file, r);
			}
			r.mCount++;
			totalCount++;
			file.contains("adreno");
			r.addSymbol(symbol);
		}

		/**
		 * Sorts files by sample count, highest first, and returns at most top of them; top of 0 or
		 * less gives an empty list.
		 */
		public ArrayList<PerfRecord> getHotFiles(int top) {
			ArrayList<PerfRecord> out = new ArrayList<PerfRecord>();
			ArrayList<PerfRecord> list = new ArrayList<PerfRecord>();
			Iterator<PerfRecord> it = perfRecords.values().iterator();
			while (it.hasNext()) {
				PerfRecord r = it.next();
				list.add(r);
			}
			Collections.sort(list, new Comparator<PerfRecord>(){
				@Override
				public int compare(PerfRecord l, PerfRecord r) {
					return (int)(r.mCount - l.mCount);
				}
			});
			for (int i = 0; i < list.size(); i++) {
				if (i >= top)
					break;
				PerfRecord r = list.get(i);
				out.add(r);
			}
			return out;
		}
	}

	/**
	 * One scheduling slice: begin and end in seconds, durationUs in microseconds, status 0 meaning
	 * running.
	 */
	public static class TaskStatusHistoryRecord {
		double begin;
		double end;
		long durationUs;
		int cluster;
		int status;
	}
	/**
	 * Per-thread totals for one frame, or a per-process sum built with append.
	 */
	public static class TaskStatusInfo {
		public int tid;
		public int pid;
		public long runningUs;
		public long[] runningUsCluster = new long[SystraceParser.getClusterCount()];
		public float runningUsScaled;
		String comm;
		public float runningSpec;
		int util;
		float power;
		public TaskScheduleStatusSummary mSummary = new TaskScheduleStatusSummary();
		public ArrayList<TaskStatusHistoryRecord> mHistory = new ArrayList<TaskStatusHistoryRecord>();
		public TaskStatusInfo(int pid, int tid, String comm) {
			this.tid = tid;
			this.pid = pid;
			this.comm = comm;
		}

		/**
		 * Running time on one cluster that overlaps [begin, end], in microseconds. A slice
		 * covering the whole window returns the window length at once; partial overlaps are
		 * clipped. Example: window 10.000 to 10.010 and a slice 9.995 to 10.004 adds (10.004 -
		 * 10.000) * 1000000 = 4000.
		 */
		public long getRunningUsInClusterAtDuration(double begin, double end, int cluster) {
			if (runningUsCluster[cluster] == 0)
				return 0;
			if (begin == 90484.56845) {
				System.out.println();
			}
			// Zero-cluster-time threads returned early above, so only threads that ran on this
			// cluster scan their history.
			long runtimeUs = 0;
			for (TaskStatusHistoryRecord r : mHistory) {
				if (r.status != 0 || r.cluster != cluster) {
					continue;
				}
				if (r.end < begin || r.begin > end)
					continue;
				if (r.begin <= begin && r.end >= end) {
					return (long)((end-begin) * 1000000);
				}
				if (r.begin >= begin && r.end <= end) {
					runtimeUs += r.durationUs;
				} else if (r.end >= begin && r.begin <= begin) {
					runtimeUs += (long)((r.end * 1000000 - begin * 1000000));
				} else {
					runtimeUs += (long)((end * 1000000 - r.begin * 1000000));
				}
			}
			return runtimeUs;
		}
		/**
		 * Adds another record's totals into this one; pid, tid and history are not merged.
		 */
		public void append(TaskStatusInfo in) {
			this.runningUs += in.runningUs;
			for (int i = 0; i < SystraceParser.getClusterCount(); i++) {
				this.runningUsCluster[i] += in.runningUsCluster[i];
			}
			this.runningUsScaled += in.runningUsScaled;
			this.runningSpec += in.runningSpec;
			this.mSummary.append(in.mSummary);
		}
		/**
		 * Every status feeds the summary, but only status 0 feeds the running totals.
		 */
		public void addTaskStatusInfo(int type, long durationUs, int cluster) {
			mSummary.updateTaskStausSummary(durationUs, type);
			if (type == 0) {
				runningUs += durationUs;
				runningUsCluster[cluster] += durationUs;
			}
		}

		public long getTaskStatusUs(int type) {
			return mSummary.getTaskStatusDurationUs(type);
		}


	}

	public static class CPUIdleInfo {
		public int cpu;
		public long idleUs;
	}

	/**
	 * Counts every entry, including placeholders and the open frame.
	 */
	public long getFrameCount() {
		synchronized(this) {
			return mData.size();
		}
	}
	public void dump() {
		synchronized(this) {
			Iterator<PerFrame> it = mData.iterator();
			while (it.hasNext()) {
				PerFrame r = it.next();
				if (r.mFrameStart == -1 || r.mFrameEnd == 0)
					continue;
				r.dumpRunningInfo();
			}
		}
	}
	/**
	 * Mean render cost in milliseconds over completed frames with a non-zero cost. Example: costs
	 * 4000 and 6000 us give 10000 / 2000 = 5.0.
	 */
	private float getAvgRenderCost() {
		int count = 0;
		long sum = 0;
		Iterator<PerFrame> it = mData.iterator();
		while (it.hasNext()) {
			PerFrame r = it.next();
			if (r.mFrameStart == -1 || r.mFrameEnd == 0 || r.mRenderCost == 0)
				continue;
			sum += r.mRenderCost;
			count++;
		}
		return count == 0 ? 0 : 1.0f * sum / (count * 1000);
	}

	/**
	 * Writes four summary rows (sum, median, variance, 95th percentile of per-frame running time)
	 * with one tab-separated column per candidate that has data, in list order. Callers hold the
	 * lock on this object.
	 */
	private void processRunningInfomationLocked(SystraceParser sParser,
			BufferedWriter wr,
			SystraceParseResult totalResult) throws Exception {

		String avg = "";
		String var = "";
		String nith = "";
		String sum = "";
		float avgRenderCost = getAvgRenderCost();
		if (mCandicateList == null)
			return ;

		if (mCandicateList.size() == 0)
			return ;

		TaskScheduleInfoParser tp = sParser.getScheduleInfoParser();
		// Scene load is computed for the process of the first candidate.
		totalResult.mSceneLoad = tp.genSceneLoadInfo(sParser, mCandicateList.get(0).pid);
		String commForTid = tp.getCommByTid(mTid);
		if (!comm.equals(commForTid)) {
			comm = commForTid;
		}
		for (int i = 0; i < mCandicateList.size(); i++) {
			TaskScheduleInfo taskSchedInfo = mCandicateList.get(i);
			Statistics s = taskSchedInfo.getPerFrameRunningStatics();
			if (s.data.size() == 0) {
				continue;
			}
			float percentile95 = s.percentile(95);
			float runningAvg = (float)s.median();
			float runningSum = s.getSum();
			SystraceParseResult.ThreadResult result = taskSchedInfo.genThreadResult(
					sParser.getStorePerFrameRunningInfoToThreadResult());
			totalResult.addThreadResults(result.tid, result);
			avg += runningAvg + "\t";
			var += s.getVariance() + "\t";
			nith += percentile95 + "\t";
			sum += runningSum + "\t";
		}
		// One blank column per cluster pads the rows so candidate values line up under the
		// per-frame table.
		String tab = "";
		for (int i = 0; i < SystraceParser.getClusterCount(); i++) {
			tab += " \t";
		}
		wr.write("SUM_RUNNING_MID_CORE_@CURFREQ \t \t \t \t " + tab + sum);
		wr.newLine();
		wr.write("AVG_RUNNING_PERFRAME_MID_CORE@CURFREQ \t \t \t " + avgRenderCost + "\t" + tab +
				avg);
		wr.newLine();
		wr.write("VAR_RUNNING_PERFRAME_MID_CORE@CURFREQ \t \t \t \t" + tab +
				var);
		wr.newLine();
		wr.write("95TH_RUNNING_PERFRAME_MID_CORE@CURFREQ \t \t \t \t" + tab +
				nith);
		wr.newLine();
	}

	public void updateTotalTaskPerfInfo(ArrayList<TaskScheduleInfo> candicateList) {
		synchronized(this) {
			Iterator<PerFrame> it = mData.iterator();
			while (it.hasNext()) {
				PerFrame r = it.next();
			}
		}
	}
	/**
	 * Adds one loading frame per completed frame, summing running time of every thread except
	 * those whose name contains "traced_probes".
	 */
	public void updateFramePowerInfo(PerFrameLoadingResult pLoading) {
		Iterator<PerFrame> it = mData.iterator();
		while (it.hasNext()) {
			PerFrame r = it.next();
			if (r.mFrameStart == -1 || r.mFrameEnd == 0)
				continue;
			PerFrameLoadingResult.Frame frame = new PerFrameLoadingResult.Frame();
			Iterator<TaskStatusInfo> it1 = r.mTaskSchedInfo.values().iterator();
			while (it1.hasNext()) {
				TaskStatusInfo info = it1.next();
				if (info.comm.contains("traced_probes"))
					continue;
				frame.addRunningTime(info.runningUs);
			}
			pLoading.addFrame(frame);
		}
	}
	/**
	 * For each completed frame and each candidate, records running milliseconds and a spec summed
	 * over clusters, and stores the spec back on the frame. getMaxSpec later reads these stored
	 * specs, so this must run before updateFgTaskRunningInfo.
	 */
	public void updateTotalTasksRunningInfo(ArrayList<TaskScheduleInfo> candicateList) {
		synchronized(this) {
			mCandicateList = candicateList;
			int fps = this.getFps();
			Iterator<PerFrame> it = mData.iterator();
			while (it.hasNext()) {
				PerFrame r = it.next();
				if (r.mFrameStart == -1 || r.mFrameEnd == 0)
					continue;
				for (int i = 0; i < candicateList.size(); i++) {
					TaskScheduleInfo sceneInfo = candicateList.get(i);
					float time = r.getRunningUsForTid(sceneInfo.tid);
					sceneInfo.mPerFrameRunningTime.add(time);
					float spec = 0;
					for (int k = 0; k < SystraceParser.getClusterCount(); k++) {
						spec += SystraceParser.scaleRuntimeToSpecInt(fps,
								r.getRunningUsClusterForTid(sceneInfo.tid, k), k);
					}
					r.updateSpecForTid(sceneInfo.tid, spec);
					sceneInfo.mPerFrameTotalRunSpec.add(spec);
				}
			}
			// Statistics are refreshed only after all frames have added their values.
			for (TaskScheduleInfo sceneInfo : mCandicateList) {
				sceneInfo.updatePerFrameRunningStatics();
			}
		}
	}

	/**
	 * Always returns 60.
	 */
	private int getFps() {
		JankFrameAnalysis.getInstance();
		return 60;
	}
	/**
	 * For each completed frame, sums all threads of pid into a fresh record and derives the
	 * process spec, the whole-frame spec across all threads, the top single-thread spec and the
	 * remainders. Values are appended in frame order, so each series has one entry per completed
	 * frame.
	 */
	public void updateFgTaskRunningInfo(int pid, TaskScheduleInfo proc) {
		int fps = getFps();
		Iterator<PerFrame> it = mData.iterator();
		while (it.hasNext()) {
			PerFrame r = it.next();
			if (r.mFrameStart == -1 || r.mFrameEnd == 0)
				continue;
			TaskStatusInfo info = new TaskStatusInfo(pid, pid, proc.comm);
			r.genRunningInfoForPid(pid, info);
			float t = 1.0f * info.runningUs/1000;
			proc.mPerFrameRunningTime.add(t);
			float spec = 0;
			float totalSpec = 0;
			for (int k = 0; k < SystraceParser.getClusterCount(); k++) {
				spec += SystraceParser.scaleRuntimeToSpecInt(fps,
						1.0f * info.runningUsCluster[k]/1000, k);
				totalSpec += SystraceParser.scaleRuntimeToSpecInt(fps,
						1.0f * r.mClusterRunningUs[k]/1000, k);
			}

			proc.mPerFrameSceneTotalRunSpec.add(totalSpec);
			proc.mPerFrameTotalRunSpec.add(spec);
			r.mFgMaxRunningSpec = r.getMaxSpec(pid);
			r.mFgRunningSpec = spec;
			proc.mPerFrameMaxRunSpec.add(r.mFgMaxRunningSpec);
			proc.mPerFrameExcluMaxRunSpec.add(spec-r.mFgMaxRunningSpec);
			proc.mPerFrameSceneExFgRunSpec.add(totalSpec - spec);
			r.mFgRunningMs = t;
			r.mFgInfo = info;
		}
		proc.updatePerFrameRunningStatics();
	}

	/**
	 * Appends each CPU's idle milliseconds per completed frame, so each CPU's series has one entry
	 * per completed frame.
	 */
	public void updateTotalCpuIdleInfo(HashMap<Integer, CpuIdleInfo> idleMap) {
		synchronized(this) {
			Iterator<PerFrame> it = mData.iterator();
			while (it.hasNext()) {
				PerFrame r = it.next();
				if (r.mFrameStart == -1 || r.mFrameEnd == 0)
					continue;
				Iterator it1 = idleMap.keySet().iterator();
				while (it1.hasNext()) {
					Integer i = (Integer)it1.next();
					CpuIdleInfo cpuInfo = idleMap.get(i);
					float time = r.getIdleMsForCpu(cpuInfo.mCpu);
					cpuInfo.mPerFrameIdleTime.add(time);
				}
			}
		}
	}

	/**
	 * Main report: refreshes foreground and loading data, writes the column header, per-frame rows
	 * when mode is 0, candidate summaries and frame-duration statistics, and copies results into
	 * totalResult. Any exception is printed and the rest of the report is dropped.
	 */
	public void dumpPerFrameRunningInfoToFile(SystraceParser sParser, BufferedWriter wr,
			int mode, boolean showCLusterFreq, boolean showScaledRuntime, boolean showClusterRuntime, boolean showTaskStatus) {
		double[] clusterAvgFreq = new double[SystraceParser.getClusterCount()];
		int[] frameCount = new int[SystraceParser.getClusterCount()];
		SimplePerfRecordParser perf = SimplePerfRecordParser.getInstance();
		try {
			SystraceParseResult totalResult = sParser.getOrCreateSystraceParseResult(sParser.getCurrentMidFreq());
			TaskScheduleInfoParser tp = sParser.getScheduleInfoParser();
			// The render pid is taken from the scheduler record of the most likely render thread.
			int renderTid = sParser.getFrameInfoParser().getMostPossibleRenderTid(sParser);
			TaskScheduleInfo info = tp.getTaskScheduleInfoByTid(renderTid);
			int renderPid = info.pid;
			TaskScheduleInfo fgInfo = tp.getFgScheduleInfo();
			updateFgTaskRunningInfo(renderPid, fgInfo);
			updateFramePowerInfo(totalResult.mPerFrameLoading);
			synchronized(this) {
				String desc = " ";
				String str = " ";
				for (int j = 0; j < mCandicateList.size(); j++) {
					TaskScheduleInfo ti = mCandicateList.get(j);
					desc += ti.tid + "|" + ti.comm + "\t ";
					if (showScaledRuntime) {
						desc += ti.tid + "|" + ti.comm + "|Scaled" +"\t ";
					}
					if (showClusterRuntime) {
						for (int k = 0; k < SystraceParser.getClusterCount(); k++)
							desc += ti.tid + "|" +ti.comm + "|C"+k + " \t";
					}
					// Five status headers; the row code writes statuses 1+2, 5, 6, 14 and 4 in
					// this order.
					if (showTaskStatus) {
						desc += "RunnableMs"+" \t";
						desc += "DMs"+" \t";
						desc += "DKMs"+" \t";
						desc += "IOWMs"+" \t";
						desc += "SleepMs"+" \t";
					}
					// Adds a total column plus one column per hot file for threads with sample
					// data, matching the per-frame cells written below.
					if (perf.isPerfDataForTidExist(ti.tid)) {
						desc += "simplePerftotalCount" + " \t";
						desc += perf.getTitleForHotFiles(ti.tid);
					}
					desc += "ScaledSpec \t";
				}
				if (showCLusterFreq) {
					for (int i = 0; i < SystraceParser.getClusterCount(); i++) {
						str += "AvgFreqCluster" + SystraceParser.getClusterLeader(i) + "\t";
					}
				}
				wr.write(sParser.mFilePath + " \t " + sParser.getCurrentMidFreq());
				wr.newLine();
				if (mode == 0) {
					wr.write("FrameBegin" + "\t FrameEnd" + "\t FrameDuration"
						+ "\t RenderCost"
						+ " \t "
						+ " GpuRendeBegin" + "\t"
						+ " GpuRenderEnd" + "\t "
						+ " GPUFreq" + " \t"
						+ " GPULloading" + "\t"
						+ " JankReason" + " \t"
						+ " JankDetial" + " \t"
						+ " FgRunningMs" + " \t"
						+ " FgSpec"
						+ "\t" + " FgMaxSpec"
						+ "\t" + str + desc);
					wr.newLine();
				} else {
					wr.write(" \t \t \t \t " + str  + desc);
					wr.newLine();
				}

				// Hot-file order here must match the order used in getTitleForHotFiles so counts
				// fall under the right headers.
				ArrayList<String> hotFiles = perf.getHotFiles();
				if (mode == 0){
					Iterator it = mData.iterator();
					while (it.hasNext()) {
						PerFrame r = (PerFrame)it.next();
						if (r.mFrameStart == -1 || r.mFrameEnd == 0)
							continue;
						String str1 = "";
						String str2 = "";
						for (int i = 0; i < mCandicateList.size(); i++) {
							TaskScheduleInfo sceneInfo = mCandicateList.get(i);
							float time = r.getRunningUsForTid(sceneInfo.tid);
							str1 += " " + (time) + "\t";
							if (showScaledRuntime) {
								str1 += r.getRunningUsScaledForTid(sceneInfo.tid) + "\t";
							}
							if (showClusterRuntime) {
								for (int k = 0; k < SystraceParser.getClusterCount(); k++) {
									str1 += r.getRunningUsClusterForTid(sceneInfo.tid, k) + "\t";
								}
							}
							if (showTaskStatus) {
								float runnableTime = r.getStatusMsForTid(sceneInfo.tid, 1);
								runnableTime += r.getStatusMsForTid(sceneInfo.tid, 2);
								str1 += String.format("%.2f", runnableTime) + "\t";
								str1 += String.format("%.2f", r.getStatusMsForTid(sceneInfo.tid, 5)) + "\t";
								str1 += String.format("%.2f", r.getStatusMsForTid(sceneInfo.tid, 6)) + "\t";
								str1 += String.format("%.2f", r.getStatusMsForTid(sceneInfo.tid, 14)) + "\t";
								str1 += String.format("%.2f", r.getStatusMsForTid(sceneInfo.tid, 4)) + "\t";
							}
							if (perf.isPerfDataForTidExist(sceneInfo.tid)) {
								long taskCount = 0;
								TaskPerfInfo perfInfo = r.mPerfInfo.get(sceneInfo.tid);
								if (perfInfo != null) {
									taskCount = perfInfo.totalCount;
								}
								str1 += taskCount + "\t";
								for (String s : hotFiles) {
									long count = 0;
									if (perfInfo != null && perfInfo.perfRecords != null
											&& perfInfo.perfRecords.get(s) != null) {
										count = (perfInfo.perfRecords.get(s)).mCount;
									}
									str1 += count + "\t";
								}
							}
							str1 += r.getSpecForTid(sceneInfo.tid) + "\t";
						}
						// Every frame's frequency is added to the sum, but only non-zero ones
						// raise frameCount, so the average is taken over frames where the cluster
						// had a frequency.
						for (int i = 0; i < SystraceParser.getClusterCount(); i++) {
							if (showCLusterFreq) {
								str2 += " " + r.mClusterFreq[i] + "\t";
							}
							if (r.mClusterFreq[i] != 0) {
								frameCount[i]++;
							}
							clusterAvgFreq[i] += r.mClusterFreq[i];
						}

						wr.write(r.mFrameStart + "\t" + r.mFrameEnd + "\t"
								+ ((1.0f * r.mFrameDuration)/1000)
								+ "\t"
								+ ((1.0f * r.mRenderCost)/1000) + "\t"
								+ r.mGpuCompletionBegin + "\t"
								+ r.mGpuCompletionEnd + "\t"
								+ r.mGpuFreq + "\t"
								+ r.mGpuLoading + "%\t"
								+ r.mJankCause.cause + "\t"
								+ r.mJankCause.detialReason + " \t"
								+ r.mFgRunningMs + "\t"
								+ r.mFgRunningSpec + "\t"
								+ r.mFgMaxRunningSpec + "\t"
								+ str2 + str1);
						wr.newLine();
					}
				}
				processRunningInfomationLocked(sParser, wr, totalResult);
			}

			// Only clusters 0 to 2 are stored; a cluster with no non-zero frequency keeps its
			// earlier value.
			if (frameCount[0] != 0)
				totalResult.mCpuFreqResult.avgFreqC0 = 1.0 * clusterAvgFreq[0]/frameCount[0];
			if (frameCount[1] != 0)
				totalResult.mCpuFreqResult.avgFreqC1 = 1.0 * clusterAvgFreq[1]/frameCount[1];
			if (frameCount[2] != 0)
				totalResult.mCpuFreqResult.avgFreqC2 = 1.0 * clusterAvgFreq[2]/frameCount[2];

			Statistics st = getFrameDurationStatics();
			float avgFrameDuration = st.getMean();
			// Frames per second from the mean duration in milliseconds; a mean of 16.67 gives
			// about 60.
			float fps = 1000/avgFrameDuration;
			float var = st.getVariance();
			wr.write("AVG_RT_FRAME_DURATION \t" + avgFrameDuration);
			wr.newLine();
			wr.write("RT_FRAME_DURATION_VAR \t" + var);
			wr.newLine();
			wr.write("RT_FRAME_95TH_FRAME_DURATION \t" + st.percentile(95));
			wr.newLine();
			wr.write("AVG_RT_FPS \t" + fps);
			wr.newLine();
			wr.flush();

			ArrayList<Float> rArray = getFrameTotalRunningArray();
			Statistics st1 = new Statistics(rArray);

			totalResult.mRT.frameDurationAvgMs = avgFrameDuration;
			totalResult.mRT.frameDurationVar = var;
			totalResult.mRT.frameDuration95thMs = st.percentile(95);
			totalResult.mRT.frameDuration98thMs = st.percentile(98);
			totalResult.mRT.fps = fps;
			totalResult.mRT.frameCount = st.getSize();
			totalResult.mRT.frameTotalRunning95thMs = st1.percentile(95);
			totalResult.mRT.frameTotalRunning98thMs = st1.percentile(98);
			totalResult.mRT.frameTotalRunningAvgMs = (st1.getMean());
			totalResult.mRT.frameTotalRunningSumMs = (st1.getSum());
			totalResult.mRT.frameTotalRunningVar = (st1.getVariance());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Built once from the frames present at the first call; frames added later are not reflected.
	 */
	public Statistics getFrameDurationStatics() {
		if (st == null) {
			ArrayList<Float> array = getFrameDurationArray();
			Statistics st = new Statistics(array);
			this.st = st;
		}
		return st;
	}

	/**
	 * Attaches a GPU fence event to the open frame. fenceValue 0 ends the span and sets render
	 * cost; 1 starts it if not yet started; any other value closes the span of the second-to-last
	 * frame and starts a new span on the open one. Example: begin 10.004 and end 10.010 give 6000
	 * us.
	 */
	public void updateRenderCostInfo(double timeStamp, int fenceValue) {
		synchronized(this) {
			PerFrame last = getLastIncompletedRecordLocked();
			if (last == null) {
				return ;
			}
			if (last.mFrameDuration == -1) {
				last.mGpuCompletionBegin = -1;
				last.mGpuCompletionBegin = -1;
			} else {
				if (fenceValue == 0) {
					last.mGpuCompletionEnd = timeStamp;
					if (last.mGpuCompletionBegin > last.mFrameStart) {
						last.mRenderCost = (long)(timeStamp * 1000000 - last.mGpuCompletionBegin * 1000000);
					}
				} else if (fenceValue == 1) {
					if (last.mGpuCompletionBegin == 0) {
						last.mGpuCompletionBegin = timeStamp;
					}
				} else {
					PerFrame completedLast = getLastIncompletedRenderCostLocked();
					if (completedLast != null) {
						completedLast.mGpuCompletionEnd = timeStamp;
						if (completedLast.mGpuCompletionBegin > completedLast.mFrameStart) {
							completedLast.mRenderCost = (long)(completedLast.mGpuCompletionEnd * 1000000 - completedLast.mGpuCompletionBegin * 1000000);
						}
					}
					last.mGpuCompletionBegin = timeStamp;
				}
			}
		}
	}

	/**
	 * Each call closes the open frame at timeStamp and opens a new one starting there, so
	 * consecutive markers bound one frame. Example: 10.000 then 10.016 gives 16000 us and a kept
	 * frame.
	 */
	public void updateFrameInfo(double timeStamp) {
		synchronized(this) {
			PerFrame last = getLastIncompletedRecordLocked();
			if (last != null) {
				last.mFrameEnd = timeStamp;
				if (last.mFrameStart != -1) {
					last.mFrameDuration = (long)(last.mFrameEnd * 1000000 - last.mFrameStart * 1000000);
					/* frames of 100ms or longer, or negative, are discarded */
					if (last.mFrameDuration >= 100000 || last.mFrameDuration < 0)
						last.mFrameStart = -1; /* frame is not completed */
					else {
						mTotalFrameDuration += last.mFrameDuration;
						mCompletedFrameCount++;
					}
				}
			}
			// The new frame keeps mFrameEnd 0, which marks it as the open frame for the next call.
			PerFrame now = new PerFrame();
			now.mFrameStart = timeStamp;
			mData.add(now);
		}
	}
	public int getCompletedFrameCount() {
		return mCompletedFrameCount;
	}
	/**
	 * Durations in milliseconds of completed frames, in frame order.
	 */
	public ArrayList<Float> getFrameDurationArray() {
		ArrayList<Float> a = new ArrayList<Float>();
		Iterator<PerFrame> it = mData.iterator();
		while (it.hasNext()) {
			PerFrame r = it.next();
			if (r.mFrameStart == -1 || r.mFrameEnd == 0)
				continue;
			float frameDuration = 1.0f * r.mFrameDuration/1000;
			a.add(frameDuration);
		}
		return a;
	}
	/**
	 * Total running time of all threads per completed frame, in milliseconds.
	 */
	public ArrayList<Float> getFrameTotalRunningArray() {
		ArrayList<Float> a = new ArrayList<Float>();
		Iterator<PerFrame> it = mData.iterator();
		while (it.hasNext()) {
			PerFrame r = it.next();
			if (r.mFrameStart == -1 || r.mFrameEnd == 0)
				continue;
			float runningUs = 1.0f * r.mTotalRunningUs/1000;
			a.add(runningUs);
		}
		return a;
	}
	public long getTotalFrameDuration() {
		return mTotalFrameDuration;
	}

	/**
	 * The second-to-last entry, which follows the open frame; null with fewer than two frames.
	 */
	private PerFrame getLastIncompletedRenderCostLocked() {
		if (mData.size() > 1) {
			return mData.get(mData.size()-2);
		} else {
			return null;
		}
	}
	/**
	 * Returns the newest frame whose end is still 0. If there is none, including on an empty list,
	 * it appends and returns a placeholder with start -1, so a close or fence event always has a
	 * record to update.
	 */
	private PerFrame getLastIncompletedRecordLocked() {
		if (mData.size() == 0) {
			PerFrame r = new PerFrame();
			r.mFrameStart = -1;
			mData.add(r);
			return r;
		} else {
			int size = mData.size();
			for (int i = size - 1; i >= 0; i-- ) {
				PerFrame r = mData.get(i);
				if (r != null && r.mFrameEnd == 0) {
					return r;
				}
			}
			PerFrame r = new PerFrame();
			r.mFrameStart = -1;
			mData.add(r);
			return r;
		}
	}

}
