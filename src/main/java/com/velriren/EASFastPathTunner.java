/*
 * Brute-forces the CPU choices of a simulated scheduler. Each CPU of the simulated SoC gets one
 * background task whose utilization steps from 0 to its cluster's mCapMax in fixed percentage
 * steps, and every combination of these loads is built recursively. For each combination, a target
 * task's util is swept up to 1024 and passed to walt_find_energy_efficient_cpu. The load row plus
 * the target util is appended to target_<cpu>.txt for the CPU that was picked. setUpRunningEnv
 * must run first: in low-cost mode it simulates each combination as soon as it is complete, and
 * otherwise it stores them for doSimulation.
 */
package com.velriren;

import java.util.ArrayList;

public class EASFastPathTunner {
	static class TaskLoadingConfig {
		int util;
		public TaskLoadingConfig() {
		}
		public TaskLoadingConfig(int util) {
			this.util = util;
		}
		public String toString() {
			return String.valueOf(util) + "\t";
		}
		/**
		 * Every background task gets group id TGID_TASK_INDEX, so background tasks differ only in
		 * utilization.
		 */
		public EASSimulation.Task toTask() {
			return new EASSimulation.Task(TGID_TASK_INDEX, 0, util, 0xFFF, false);
		}
		/**
		 * Whitespace around the field is trimmed; a non-numeric field throws
		 * NumberFormatException.
		 */
		static public TaskLoadingConfig createFromeString(final String content) {
			TaskLoadingConfig t = new TaskLoadingConfig();
			t.util = Integer.valueOf(content.trim());
			return t;
		}		
	}
	/**
	 * The list position is the CPU index; storeToString gives the tab-separated row that both the
	 * output files and createFromeString use.
	 */
	static class CpuLoadingConfig {
		ArrayList<TaskLoadingConfig> mConfigList = new ArrayList<>();
		/**
		 * Appended only by storeToString(true); the copy constructor does not carry it over.
		 */
		int result;
		public CpuLoadingConfig() {
		}
		public void clear() {
			mConfigList.clear();
		}
		/**
		 * Copies the list, not its elements. That is enough because addCpuUtil replaces elements
		 * rather than changing them, so a saved copy never sees later values.
		 */
		public CpuLoadingConfig(CpuLoadingConfig in) {
			mConfigList.addAll(in.mConfigList);
		}
		public String storeToString() {
			return storeToString(false);
		}
		public String storeToString(boolean withResult) {
			StringBuilder out = new StringBuilder();
			for (int i = 0; i < mConfigList.size(); i++) {
				TaskLoadingConfig t = mConfigList.get(i);
				out.append(t.toString());
			}
			if (withResult) {
				out.append(result);
			}
			return out.toString();
		}
		/**
		 * Overwrites an existing slot, and otherwise inserts at cpuId. The insert only works when
		 * cpuId equals the current size, which holds because the recursion fills CPUs 0, 1, 2 in
		 * order.
		 */
		public void addCpuUtil(int cpuId, int util) {
			if ((mConfigList.size() - 1 >= cpuId)) {
				mConfigList.set(cpuId, new TaskLoadingConfig(util));
			} else {
				mConfigList.add(cpuId, new TaskLoadingConfig(util));
			}
		}
		static public CpuLoadingConfig createFromeString(final String content) {
			CpuLoadingConfig c = new CpuLoadingConfig();
			// Empty or single-space fields are skipped, so doubled or leading tabs do not add
			// extra CPUs.
			String temp[] = content.split("\t");
			for (String s : temp) {
				if (s.equals(" ") || s.equals("")) continue;
				TaskLoadingConfig t = TaskLoadingConfig.createFromeString(s);
				c.mConfigList.add(t);
			}
			return c;
		}
	}
	class RunningEnvConfig {
		ArrayList<CpuLoadingConfig> mCpuLoadingConfigs = new ArrayList<CpuLoadingConfig>();
	}
	RunningEnvConfig mRunningEnv = new RunningEnvConfig();
	EASSimulation mSim;
	
	long mConfigLoopCount = 0;
	long mCurLoopCount = 0;
	long mSkipFastPathCount = 0;
	
	/**
	 * Replays the util stepping of generateCpuLoadingConfigs to count the values one CPU will
	 * take. Example: mCapMax 1024 and step 50 give minStep 512 and the values 0, 512 and 1024, so
	 * the count is 3. minStep must be positive or util never advances.
	 */
	private int getConfigLoopSingleCount(EASSimulation sim, int step, int id) {
		EASSimulation.Cluster cl = sim.getSoc().getCpuCluster(id);
		int maxSpec = (int)cl.mCapMax;
		int minStep = (int)(1.0f * maxSpec * step / 100);
		int loop = 0;
		for (int util = 0; util <= maxSpec;) {
			loop++;
			if (util == maxSpec) break;
			util += minStep;
			util = Math.min(maxSpec, util);
			// A value landing one below the cap is raised to the cap, which ends the sweep on the
			// next pass.
			if (util == maxSpec -1) {
				util = maxSpec;
			}
		}
		return loop;
	}
	/**
	 * Product of the per-CPU counts, which is the number of complete combinations; for example, 9
	 * CPUs with 3 values each give 19683. Used as the denominator for progress.
	 */
	private long getConfigLoopCount(EASSimulation sim, int step) {
		long count = 1;
		int cpuNumb = sim.getSoc().getCpuNumb();
		for (int i = 0; i < cpuNumb; i++) {
			count *= getConfigLoopSingleCount(sim, step, i);
		}
		return count;
	}	
	/**
	 * Recursive odometer: for CPU curentIndex it writes each util value into config and recurses
	 * into the next CPU, so the last CPU varies fastest. Only at the last CPU is a combination
	 * complete; it is then simulated at once (lowCost) or copied into mRunningEnv.
	 */
	private void generateCpuLoadingConfigs(EASSimulation sim, int curentIndex, int step, CpuLoadingConfig config, boolean lowCost, boolean ignore, String outDir) {
		int cpuNumb = sim.getSoc().getCpuNumb();
		EASSimulation.Cluster cl = sim.getSoc().getCpuCluster(curentIndex);
		int maxSpec = (int)cl.mCapMax;
		int minStep = (int)(1.0f * maxSpec * step / 100);
		for (int util = 0; util <= maxSpec;) {
			config.addCpuUtil(curentIndex, util);
			if (curentIndex != cpuNumb - 1) { // not last cpu result, recursive
				generateCpuLoadingConfigs(sim, curentIndex + 1, step, config, lowCost, ignore, outDir);
			} else { // last one, save
				if (lowCost) {
					doSimuLowCost(config, ignore, outDir);
				} else {
					mRunningEnv.mCpuLoadingConfigs.add(new CpuLoadingConfig(config));
				}
				// Rebinds only this local. Later values for the last CPU go into the copy while
				// callers keep writing into the original, and since every slot is rewritten before
				// each save, each saved combination is still complete.
				config = new CpuLoadingConfig(config);
				mConfigLoopCount++;
			}			
			// Must match the stepping in getConfigLoopSingleCount, or mTotalCount and the progress
			// figures drift.
			if (util == maxSpec) break;
			util += minStep;
			util = Math.min(maxSpec, util);
			if (util == maxSpec -1) {
				util = maxSpec;
			}			
		}
		curentIndex -= 1;
	}
	
	
	/**
	 * Creates mSim and mTargetTask and turns stepUtil into mMinUtilSetp (10 gives 1024*10/100 =
	 * 102). It computes mTotalCount before generation so progress can be shown, and writes each
	 * target file's header before any rows.
	 */
	private void setUpRunningEnv(int step, String configFile, String outDir, int stepUtil, boolean skipOverUtil, boolean lowCost) {
		mSim = new EASSimulation(configFile);
		String header = "";
		mTargetTask = new EASSimulation.Task(TGID_TARGET_TASK_INDEX, TASK_PRIO_TARGET_TASK, 1, 0xFFF, false);
		mMinUtilSetp = (int)(1.0f * MAX_UTIL * stepUtil / 100);
		mTotalCount = getConfigLoopCount(mSim, step);
		System.out.println("config loop:" + mTotalCount);
		for (int i = 0; i < mSim.getSoc().getCpuNumb(); i++) {
			header += "cpu" + i;
			header += "\t";			
		}
		// Columns match the later rows: one load per CPU, then the target util.
		header += "taskUtil";
		for (int i = 0; i < mSim.getSoc().getCpuNumb(); i++) {
			Util.appendStringToFile("targetCpu:" + i, outDir + "/target_"+i+".txt", false);
			Util.appendStringToFile(header, outDir + "/target_"+i+".txt", true);
		}
		
		CpuLoadingConfig config = new CpuLoadingConfig();
		generateCpuLoadingConfigs(mSim, 0, step, config, lowCost, skipOverUtil, outDir);
		System.out.println("Env setup done...:" + mConfigLoopCount);
	}
	
	EASSimulation.PowerResult mPowerResult = new EASSimulation.PowerResult();
	EASSimulation.FastPathResult mFastPathResult = new EASSimulation.FastPathResult();
	int mMinUtilSetp = 0;
	long mTotalCount = 0;
	EASSimulation.Task mTargetTask;
	long mStartTick = 0;
	int mLastReport = 0;
	/**
	 * mConfigLoopCount does not yet include this combination, because the caller raises it only
	 * after this returns.
	 */
	private void doSimuLowCost(CpuLoadingConfig c, boolean ignoreOverUtil, String outDir) {
		if (mStartTick == 0) {
			mStartTick = System.currentTimeMillis();
		}
		// Each CPU is emptied first so the previous combination's load does not carry over.
		for (int t = 0; t < c.mConfigList.size(); t++) {
			EASSimulation.Task task = c.mConfigList.get(t).toTask();
			mSim.getSoc().getCpu(t).dequeueTaskAll();
			mSim.getSoc().cpuEnqueuTask(t, task);
		}
		// The target util starts at 20 and steps by mMinUtilSetp; once it passes 1000 it jumps to
		// MAX_UTIL, so 1024 is always the last point. With stepUtil 10 the points are 20, 122, …,
		// 938, then 1040 becomes 1024, giving 11 in all.
		for (int util = 20; util <= MAX_UTIL; ) {
			mTargetTask.util = util;
			mPowerResult.rest();
			mCurLoopCount++;
			int targetCpu = mSim.mZ3EAS.walt_find_energy_efficient_cpu(mTargetTask, mPowerResult, mFastPathResult);
			EASSimulation.Cluster cl = mSim.getSoc().getCpuCluster(targetCpu);
			// When the chosen cluster's cap is below the target util and ignoreOverUtil is set,
			// the rest of this sweep is dropped.
			if (cl.mCapMax < util) {
				if (ignoreOverUtil) {
					break;
				}
			}
			// A row is written only when qFastPath is empty and more than one candidate was
			// reported; every other outcome is only counted.
			if (mFastPathResult.qFastPath.equals("") && (mFastPathResult.candidatesSize > 1) && !mFastPathResult.qFastPath.contains("PREV")) {
				Util.appendStringToFile(c.storeToString() + util, outDir + "/target_"+targetCpu+".txt", true);				
			} else {
				mSkipFastPathCount++;
			}			
			if (util == MAX_UTIL) break;
			util += mMinUtilSetp;
			if (util > 1000) { // for last utls 
				util = MAX_UTIL;
			}
		}
		// percent is in whole percent and kPercent in tenths of a percent. Totals of 100000 or
		// more report every 0.5 percent, others every 1 percent, and mLastReport stops the same
		// step from printing twice.
		int percent = (int)(100f * mConfigLoopCount / mTotalCount);
		int kPercent = (int)(1000f * mConfigLoopCount / mTotalCount);
		int dim = 1;
		if (mTotalCount >= 100000) {
			dim = 5;
		}
		float cost = 1.0f * (System.currentTimeMillis() - mStartTick) / 1000;
		// Total time is elapsed time divided by the fraction done: for example, 30 s at a quarter
		// done gives 120 s total and 90 s remaining. A remainder of 1000 s or more is shown in
		// minutes.
		float predictTotal = (long)((1f * cost)/(1f*mConfigLoopCount / mTotalCount));
		float remian = predictTotal - cost;
		String outString = remian + "sec";
		if (remian >= 1000) {
			outString = (1.0f * remian/ 60) + "min";
		}
		String outPercent = percent + "% :";
		if (mTotalCount >= 100000) {
			outPercent = (kPercent * 0.1f) + "%:";
			if (kPercent % dim == 0 && mLastReport != kPercent) {
				System.out.println(outPercent + mConfigLoopCount +" config has done, skip fastpath" + mSkipFastPathCount + ", cost:" + cost + "s, remaintime=" + outString);			
				mLastReport = kPercent;
			}
		} else {
			if (percent % dim == 0 && mLastReport != percent) {
				System.out.println(outPercent + mConfigLoopCount +" config has done, skip fastpath " + mSkipFastPathCount + ", cost:" + cost + "s, remaintime=" + outString);
				mLastReport = percent;
			}
		}
	}
	/**
	 * Batch form for combinations stored in mRunningEnv: same loading and sweep as doSimuLowCost,
	 * but it writes a row for every placement with no fast-path filter.
	 */
	private void doSimulation(int step, boolean ignoreOverUtil, String outDir) {
		for (int i = 0; i < mRunningEnv.mCpuLoadingConfigs.size(); i++) {
			CpuLoadingConfig c = mRunningEnv.mCpuLoadingConfigs.get(i);
			for (int t = 0; t < c.mConfigList.size(); t++) {
				EASSimulation.Task task = c.mConfigList.get(t).toTask();
				mSim.getSoc().getCpu(t).dequeueTaskAll();
				mSim.getSoc().cpuEnqueuTask(t, task);
			}
			for (int util = 20; util <= MAX_UTIL; ) {
				mTargetTask.util = util;
				mPowerResult.rest();
				mCurLoopCount++;
				int targetCpu = mSim.mZ3EAS.walt_find_energy_efficient_cpu(mTargetTask, mPowerResult);
				EASSimulation.Cluster cl = mSim.getSoc().getCpuCluster(targetCpu);
				if (cl.mCapMax < util) {
					if (ignoreOverUtil) {
						break;
					}
				}
				Util.appendStringToFile(c.storeToString() + util, outDir + "/target_"+targetCpu+".txt", true);
				if (util == MAX_UTIL) break;
				util += mMinUtilSetp;
				if (util > 1000) { // for last utls 
					util = MAX_UTIL;
				}
			}
		}
	}
	
	/**
	 * One fixed nine-CPU load with a target util of 20 and debugging on; it prints the row and the
	 * chosen CPU instead of writing files.
	 */
	public void configTest(String configFile) {
		mSim = new EASSimulation(configFile);
		EASSimulation.DEBUG = true;
		mTargetTask = new EASSimulation.Task(TGID_TARGET_TASK_INDEX, TASK_PRIO_TARGET_TASK, 1, 0xFFF, false);
		CpuLoadingConfig c = CpuLoadingConfig.createFromeString("0\t0\t0\t0\t0\t0\t0\t148\t0");
		{
			for (int t = 0; t < c.mConfigList.size(); t++) {
				EASSimulation.Task task = c.mConfigList.get(t).toTask();
				mSim.getSoc().getCpu(t).dequeueTaskAll();
				mSim.getSoc().cpuEnqueuTask(t, task);
			}
			mTargetTask.util = 20;
			mPowerResult.rest();
			mCurLoopCount++;
			int targetCpu = mSim.mZ3EAS.walt_find_energy_efficient_cpu(mTargetTask, mPowerResult);
			System.out.println(c.storeToString() + "->" + targetCpu);
		}
	}	
	
	final static int TASK_PRIO_TARGET_TASK= 4;
	final static int TGID_TARGET_TASK_INDEX = 100;
	final static int TGID_TASK_INDEX = 1001;
	final static int MAX_UTIL = 1024;
	static boolean TEST = false;
	public static void main(String[] args) {
		String configFile = "benchmark/EAS/z3_hunter_2.55_elp0_2.55_no_elp1.txt";
		String outDir = "benchmark/EAS/fastpath/";
		int stepConfig = 50;
		int stepUtil = 10;
		boolean skipOverUtil = true;
	    EASFastPathTunner tunner = new EASFastPathTunner();
		// Arguments are positional: the config file and output directory need two, the two step
		// percentages need four, and skipOverUtil needs five. Boolean.valueOf is true only for
		// "true", ignoring case.
		if (args.length >= 2) {
			configFile = args[0];
			outDir = args[1];
		}
		if (args.length >= 4) {
			stepConfig = Integer.valueOf(args[2]);
			stepUtil = Integer.valueOf(args[3]);
		}
		if (args.length >= 5) {
			skipOverUtil = Boolean.valueOf(args[4]);
		}
		System.out.println("start tunning fastpath for config" + configFile + ", stepConfig=" +stepConfig + ", stepUtil = " + stepUtil + ", ignoreOverUtil="+skipOverUtil);
		long now = System.currentTimeMillis();
		boolean lowCost = true;  // if true, simulate each config as soon as it is generated instead of storing all of them
		if (!TEST) {
			tunner.setUpRunningEnv(stepConfig, configFile, outDir, stepUtil, skipOverUtil, lowCost);
			if (!lowCost) {
				tunner.doSimulation(stepUtil, skipOverUtil, outDir);
			}
			System.out.println("configloop:" + tunner.mConfigLoopCount + "totalLoop:" + tunner.mCurLoopCount + " calc mTotalCount" + tunner.mTotalCount);
			System.out.println("total cost :" + (1.0f * (System.currentTimeMillis() -now)/1000) + "s");
		} else {
			tunner.configTest(configFile);
		}
	}

}
