/*
 * Simulates how an energy-aware scheduler places a task on one CPU of several clusters and
 * estimates the resulting power. An SOC holds clusters of cores whose capacity, cost and power
 * tables are derived when it is built, either from the built-in tables or from cluster and DSU
 * configuration read from a file. QcomEAS reproduces the WALT selection path: candidate search,
 * per-cluster energy, equal-energy tie-breaks and a margin for leaving the previous CPU. Z3EAS
 * extends it with its own candidate filter and a sharebuck and DSU-aware energy model, and either
 * compares its choice with the QcomEAS one or returns its own. PowerResult collects per-cluster
 * and per-task power, utilization and fps figures, and the driver methods enqueue tasks on cores
 * between selections so later calls see the load left by earlier ones.
 */
package com.velriren;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * Simulates EAS CPU selection behavior.
 */
public class EASSimulation {
	/**
	 * Static switch read by every debug print; the driver methods flip it around single calls so
	 * that only those calls are traced.
	 */
	static boolean DEBUG = false;
	/**
	 * Utilization scale: a fully used CPU of the largest capacity is 1024, and the per-util power
	 * tables have this many entries.
	 */
	int MAX_UTIL = 1024;
	int C_ELP = 1024;
	int C_BIG = 667;
	int C_LITTLE = 483;
	/**
	 * The DMIPS_* values are the default capacities of the built-in clusters; capacities at lower
	 * frequencies scale linearly from them.
	 */
	int DMIPS_ELP = 1024;
	int DMIPS_BIG = 799;
	int DMIPS_LITTLE = 201;
	/**
	 * A waking task is not yet counted in any core's util, while a running task's util is already
	 * in its currentCpu's util; cpu_util_without and cpu_util_next_walt depend on this
	 * distinction.
	 */
	final static int TASK_STATUS_WAKING = 0;
	final static int TASK_STATUS_RUNNING = 1;
	
	/**
	 * Built-in cluster ids double as positions in SOC.mClusters, which getCluster indexes by
	 * position.
	 */
	final static int CLUSTER_ID_LITTLE = 0;
	final static int CLUSTER_ID_BIG = 1;
	final static int CLUSTER_ID_ELP = 2;
	/**
	 * Overwritten by the configured SOC constructor with the real cluster count; the CPU orders
	 * and candidate loops read it.
	 */
	static int CLUSTER_COUNT = 3;
	
	/**
	 * Also overwritten from the configured SOC; Task masks and the comparison output loop over CPU
	 * ids 0 to CORE_COUNT-1.
	 */
	static int CORE_COUNT = 8;
	
	/**
	 * Exit latency per idle level, indexed by a core's idle field (0 for WFI, 1 for the deeper
	 * level).
	 */
	final static int[] LITTLE_IDLE_EXIT_LATENCY = new int[] {0,750};
	final static int[] BIG_IDLE_EXIT_LATENCY = new int[] {0,1550};
	final static int[] ELP_IDLE_EXIT_LATENCY = new int[] {0,1550};
	
	/**
	 * IDLE_LEVEL_NONE marks a core that is running something; available_idle_cpu treats any other
	 * value as idle.
	 */
	final static int IDLE_LEVEL_NONE = -1;
	final static int IDLE_LEVEL_WFI = 0;
	final static int IDLE_LELVEL_RAIL_PC = 1;
	/**
	 * Target load in percent used when no TargetLoads record covers a frequency; 80 gives a sched
	 * margin of 1280, that is 1.25x headroom.
	 */
	final static int DEFAULT_TARGET_LOAD = 80;
	
	/**
	 * Discount factors in 1/1024 units applied by z3_walt_pd_compute_energy; 994 trims about 3
	 * percent from an estimate.
	 */
	final static int POWER_IDLE_DISCOUNT = 994;
	final static int POWER_PREV_DISCOUNT = 994;
	final static boolean enableConcurrentApp = false; // whether simulate multiple apps running
	
	
	/**
	 * Cost per MHz for each LITTLE frequency, indexed in parallel with LITTLE_FREQ_TABLE; both
	 * hold 30 entries.
	 */
	float[] LITTLE_COST_TABLE = new float[] {0.1306f,0.1152f,0.1075f,0.1048f,0.1034f,0.1006f,0.1078f,0.1027f,0.0999f,0.1006f,
			0.1021f,0.0984f,0.1003f,0.1040f,0.1049f,0.1080f,0.1096f,0.1143f,0.1176f,0.1208f,
			0.1244f,0.1274f,0.1326f,0.1383f,0.1406f,0.1454f,0.1493f,0.1665f,0.1781f,0.1910f};
	/**
	 * Same layout for the big cluster, 31 entries matching BIG_FREQ_TABLE.
	 */
	float[] BIG_COST_TABLE = new float[]{0.1120f,0.1066f,0.1084f,0.1210f,0.1241f,0.1338f,0.1423f,0.1481f,0.1574f,0.1632f,
			0.1734f,0.1819f,0.1915f,0.1976f,0.2097f,0.2134f,0.2131f,0.2113f,0.2108f,0.2199f,
			0.2269f,0.2215f,0.2354f,0.2445f,0.2485f,0.2538f,0.2635f,0.2724f,0.2913f,0.3217f,0.3436f};
	
	/**
	 * ELP costs, 28 entries matching ELP_FREQ_TABLE.
	 */
	float[] ELP_COST_TABLE = new float[]{0.2208f,0.2024f,0.2086f,0.2239f,0.2402f,0.2561f,0.2727f,0.2804f,0.2937f,0.2993f,
			0.3028f,0.3180f,0.3320f,0.3497f,0.3570f,0.3635f,0.3769f,0.3956f,0.4065f,0.4159f,
			0.4345f,0.4511f,0.4647f,0.4900f,0.5099f,0.5263f,0.5769f,0.6038f};
	
	/**
	 * Frequencies in MHz in ascending order; utilToIndex and the capacity tables depend on that
	 * order, and the last entry is taken as the cluster's maximum frequency.
	 */
	int[] ELP_FREQ_TABLE = {1300,1400,1500,1600,1700,1800,1900,2000,2050,2100,2150,2200,2250,2300,2350,2400,2450,2500,2550,2600,2650,2700,2750,2800,2850,2900,3000,3050,};
	int[] BIG_FREQ_TABLE = {300,400,500,600,700,800,900,1000,1100,1200,1300,1400,1500,1600,1700,1800,1900,2000,2050,2100,2150,2200,2250,2300,2350,2400,2450,2550,2650,2750,2850};
	int[] LITTLE_FREQ_TABLE = {200,250,300,350,400,450,500,550,600,650,700,750,800,850,900,950,1000,1050,1100,1150,1200,1250,1300,1350,1400,1450,1500,1600,1700,1800};
	
	
	
	
	/**
	 * Per-cluster power lookups indexed by utilization 0..1023: power[u] is the power at the
	 * frequency chosen for u, and sharebuckPower[u][v] is the power when the rail voltage is
	 * shared with a brother cluster at util v, or, for a DSU-shared cluster, with DSU opp index v.
	 */
	class CorePower {
		long[] power;
		float[][] sharebuckPower;
		
		CorePower() {
			power = new long[MAX_UTIL];
			sharebuckPower = new float[MAX_UTIL][MAX_UTIL];
		}
	}
	
	/**
	 * Power report tree: the top object has clusterId -1 and holds one child PowerResult per
	 * cluster in mClusterPower. updateClusterPower writes a child and adds its powers into the
	 * parent totals, and appendPowerResult accumulates whole reports across runs.
	 */
	public static class PowerResult {
		/**
		 * One task line of the report; mTaskRunningScaled is filled only by updateMaxFps.
		 */
		static class TaskResult {
			Float mTaskPower;
			Float mTaskRunningUsOrigin;
			
			Float mTaskUtil;
			Float mTaskRunningScaled;
			int mTaskCpu;
			
			int taskId;
			
			private TaskResult() {}
		}
		
		int clusterId=-1;
		float fps =0;
		float intervalFps = 0;
		float maxRunningMs;
		int maxRunningCPU;
		float fpsStdVar;
		float fpsStdVarInterval;
		float originPoweruW;
		float shareBuckPoweruW;
		float fixedPoweruW;	
		float dsuIndex;
		HashMap<Integer, PowerResult> mClusterPower = new HashMap<Integer, PowerResult>();
		ArrayList<TaskResult> mTaskResult = new ArrayList<TaskResult>();
		/**
		 * Records the task's placement and measured running time; mTaskRunningScaled stays null
		 * until updateMaxFps runs, so getTaskRunningString prints null before then.
		 */
		public void appendTaskResult(int cpu,float taskPower,int id,float util,float runningUs) {
			TaskResult r = new TaskResult();
			r.mTaskCpu = cpu;
			r.mTaskPower = taskPower;
			r.taskId= id;
			r.mTaskUtil = util;
			r.mTaskRunningUsOrigin = runningUs;
			mTaskResult.add(r);
		}
		/**
		 * Estimates frame rate from the heaviest task: the highest-util task with a non-zero
		 * running time sets fps to one second divided by its scaled running time, capped at
		 * targetFps. Each counted task's cluster must already have a child entry here, because its
		 * frequency is read from that entry.
		 */
		public void updateMaxFps(float dutScalingFactor,EASSimulation sim, float targetFps) {
			float maxUs = 0;
			TaskResult maxUtil = null;
			// Sorts by util in descending order, so the string getters list tasks from heaviest to
			// lightest.
			mTaskResult.sort(new Comparator<TaskResult>() {

				@Override
				public int compare(TaskResult o1, TaskResult o2) {
					if(o1.mTaskUtil < o2.mTaskUtil){
						return 1;
					}else if(o1.mTaskUtil > o2.mTaskUtil) {
						return -1;
					}
					return 0;
				}
				
			});
			for(TaskResult r : mTaskResult) {
				// Tasks with no recorded running time are ignored for both fps and scaling.
				if(r.mTaskRunningUsOrigin == 0){
					continue;
				}
				if(maxUtil == null || maxUtil.mTaskUtil < r.mTaskUtil) {
					 maxUtil = r;
				}
				Cluster cl = sim.mSoc.getCpuCluster(r.mTaskCpu);
				PowerResult clusterPower = mClusterPower.get(cl.clusterId);
				int cap = cl.getFreqCap((int)clusterPower.freq);
				// Rescales running time to the cluster's capacity at its reported frequency: 8000
				// us with factor 1.0 on a cluster at cap 512 becomes 8000*1024/512 = 16000 us.
				r.mTaskRunningScaled = 1.0f*r.mTaskRunningUsOrigin*dutScalingFactor*1024/cap;
				if(r.mTaskRunningScaled > maxUs) {
					maxUs = r.mTaskRunningScaled;
				}
			}
			// Continuing the example, 1e6/16000 = 62.5 fps, which a targetFps of 60 caps to 60,
			// and maxRunningMs becomes 16.0.
			if(maxUtil != null && maxUtil.mTaskRunningScaled != 0){
				float temp = (1f*1000*1000)/maxUtil.mTaskRunningScaled;
				this.fps = temp > targetFps ? targetFps : temp;
				maxRunningMs = (1.0f*maxUtil.mTaskRunningScaled)/1000f;
				maxRunningCPU = maxUtil.mTaskCpu;
			}
		}
		
		/**
		 * Builds a '|'-separated column of per-task values ending in a tab, in the current list
		 * order.
		 */
		public String getTaskPowerString() {
			String s= "";
			for(TaskResult f: mTaskResult) {
				s = s+"|"+ f.mTaskPower;
			}
			s = s+"\t";
			return s;
		}
		
		public String getTaskUtilString() {
			String s= "";
			for(TaskResult f: mTaskResult) {
				s = s+"|"+ f.mTaskUtil;
			}
			s = s+"\t";
			return s;
		}
		
		public String getTaskRunningString() {
			String s= "";
			for(TaskResult f: mTaskResult) {
				s = s+"|"+ f.mTaskRunningScaled;
			}
			s = s+"\t";
			return s;
		}
		/**
		 * Per-cluster figures set through updateClusterPower; freq is the MHz chosen for the
		 * cluster.
		 */
		long sumUtil;
		long maxUtil;
		float usage;
		long freq;
		public PowerResult getClusterPower(int id) {
			PowerResult r = mClusterPower.get(id);
			return r;
		}
		/**
		 * Adds only the three power totals; utilization and frequency stay per cluster.
		 */
		private void addSubPowerResult(PowerResult r) {
			this.originPoweruW += r.originPoweruW;
			this.shareBuckPoweruW += r.shareBuckPoweruW;
			this.fixedPoweruW += r.fixedPoweruW;
			
		}
		/**
		 * Adds every figure of another report into this one. Only the top-level report (clusterId
		 * -1) descends into the children, creating any missing cluster entry, so each cluster's
		 * child is summed once.
		 */
		public void appendPowerResult(PowerResult r) {
			this.fps += r.fps;
			this.intervalFps += r.intervalFps;
			this.maxRunningMs += r.maxRunningMs;
			this.originPoweruW += r.originPoweruW;
			this.shareBuckPoweruW += r.shareBuckPoweruW;
			this.fixedPoweruW += r.fixedPoweruW;
			this.sumUtil += r.sumUtil;
			this.maxUtil += r.maxUtil;
			this.usage+=r.usage;
			this.freq += r.freq;
			this.dsuIndex += r.dsuIndex;
			if(clusterId == -1) {
				for(PowerResult subR : r.mClusterPower.values()){
					PowerResult myR = getOrCreate(subR.clusterId);
					myR.appendPowerResult(subR);
				}
			}
		}
		/**
		 * Creates the child for a cluster on first use, so updates and appends can target clusters
		 * not seen before.
		 */
		private PowerResult getOrCreate(int clusterId) {
			PowerResult r = mClusterPower.get(clusterId);
			if(r == null ) {
				r = new PowerResult();
				r.clusterId = clusterId;
				mClusterPower.put(clusterId, r);
			}
			return r;
		}
		
		float activePercent;
		PowerResult slave = null;
		PowerResult master = null;
		public PowerResult() {
			
		}
		/**
		 * Column names must stay in the same order as the values written by reformateToString.
		 */
		public String reformateHeader(){
			String s = "";
			for(int i =0; i<mClusterPower.size();i++) {
				String temp = new StringBuilder()
				.append("C").append(i).append("freq").append("\t")
				.append("C").append(i).append("usage").append("\t")
				.append("C").append(i).append("sumUtil").append("\t")
				.append("C").append(i).append("maxUtil").append("\t")
				.append("C").append(i).append("power(mW)").append("\t")
				.append("C").append(i).append("shbPower(mW)").append("\t ")
				.append("C").append(i).append("fixedPower(mW)").append("\t").toString();
				s = s+temp;
			}
			s = new StringBuilder().append("MaxRunningMs \t")
					.append(" MaxRunningCPU \t")
					.append(" fps\t")
					.append(" dsuIndex \t ")
					.append(" originPower(mW) \t")
					.append(" ShbPower(mW) \t ")
					.append(" FixedPower(mW) \t").append(s)
					.append("TaskPower \t")
					.append("TaskUtil\t")
					.append("TaskRunningUs \t")
					.toString();
			return s;
		}
		public String reformateToString() {
			StringBuilder sb = new StringBuilder();
			sb.append(maxRunningMs+"\t");
			sb.append(maxRunningCPU+"\t");
			sb.append(Util.format(fps)+"\t ");
			sb.append(dsuIndex+" \t ");
			sb.append(Util.format(originPoweruW/1000)+"\t ");
			sb.append(Util.format(shareBuckPoweruW/1000)+" \t");
			sb.append(Util.format(fixedPoweruW/1000)+" \t");
			// Children are read by keys 0..size-1, so cluster ids must be contiguous from 0 for
			// every column to be filled.
			for(int i =0; i<mClusterPower.size();i++) {
				PowerResult result = mClusterPower.get(i);
				sb.append(result.freq+" \t ");
				sb.append(Util.format(result.usage)+" \t ");
				sb.append(result.sumUtil+" \t ");
				sb.append(result.maxUtil+" \t ");
				sb.append(Util.format(result.originPoweruW/1000)+" \t ");
				sb.append(Util.format(result.shareBuckPoweruW/1000)+" \t ");
				sb.append(Util.format(result.fixedPoweruW/1000)+" \t ");
			}
			sb.append(getTaskPowerString());
			sb.append(getTaskUtilString());
			sb.append(getTaskRunningString());
			return sb.toString();
		}
		/**
		 * Overwrites the cluster child with the given figures, then adds its three powers into
		 * this report's totals; callers call rest first so the totals reflect one evaluation.
		 */
		public void updateClusterPower(int clusterId,long origin,long shb,long fix,long sumUtil,long maxUtil,long freq,float usage,float active) {
			PowerResult pr = getOrCreate(clusterId);
			pr.originPoweruW = origin;
			pr.shareBuckPoweruW= shb;
			pr.sumUtil = sumUtil;
			pr.maxUtil = maxUtil;
			pr.usage = usage;
			pr.freq = freq;
			pr.activePercent = active;
			pr.fixedPoweruW = fix;
			
			this.addSubPowerResult(pr);
		}
		/**
		 * Zeroes powers, the DSU index and the per-cluster figures before a new evaluation; fps,
		 * usage and the task list are kept.
		 */
		public void rest() {
			this.originPoweruW = 0;
			this.shareBuckPoweruW = 0;
			this.fixedPoweruW = 0;
			this.dsuIndex = 0;
			for(PowerResult r : mClusterPower.values()) {
				r.originPoweruW = 0;
				r.shareBuckPoweruW = 0;
				r.sumUtil = 0;
				r.maxUtil = 0;
				r.freq = 0;
				r.fixedPoweruW = 0;
			}
		}
		
		/**
		 * Prints this report and then each cluster child, recursively.
		 */
		public void dump() {
			System.out.println("PowerResult: "+clusterId+","
					+"originPower:"+originPoweruW+", ShbPower="+shareBuckPoweruW+"fixedPower="+fixedPoweruW
					+",sumUtil ="+sumUtil+",maxUtil ="+this.maxUtil+",freq = "+this.freq+", dsu = "+this.dsuIndex);
			for(PowerResult r : mClusterPower.values()) {
				r.dump();
			}
		}
	}
	/**
	 * One CPU: util is the summed util of its queued tasks, capped at cap; idle is IDLE_LEVEL_NONE
	 * while anything runs and WFI once the core is emptied.
	 */
	class Core {
		long util;
		long cap ;
		int id ;
		int clusterId;
		int nr_running;
		int idle ;
		Task current;
		ArrayList<Task> mRunq = new ArrayList<Task>();
		Cluster cluster;
		public Core(int id, long cap, long util, int clusterId, int nr_running, int idle, boolean online, boolean isolate, Cluster cluster) {
			super();
			this.id = id;
			this.cap = cap;
			this.util = util;
			this.clusterId = clusterId;
			this.nr_running = nr_running;
			this.idle = idle;
			this.online = online;
			this.isolate = isolate;
			this.cluster = cluster;
		}
		boolean online;
		boolean isolate;
		/**
		 * A core is usable for placement only when it is online and not isolated; CPUs disabled in
		 * the config have both flags set against them.
		 */
		public boolean active() {
			if(online && !isolate) {
				return true;
			}
			return false;
		}
		
		public int getIdleExitLatency() {
			return cluster.getIdleExitLatency(idle);
		}
		
		/**
		 * Empties the core and puts it back at the WFI idle level, so it reads as an idle
		 * candidate again.
		 */
		public void dequeueTaskAll() {
			util = 0;
			mRunq.clear();
			idle = IDLE_LEVEL_WFI;
			nr_running = 0;
			current = null;
		}
		
		/**
		 * With detachOther the core first drops all its tasks, which lets a sweep replace a core's
		 * load with a single task.
		 */
		public void enqueueTask(Task p ,boolean detachOther) {
			if(detachOther) {
				dequeueTaskAll();
			}
			enqueueTask(p);
		}
		
		public void enqueueTask(Task p) {
			// Zero-util tasks are not queued, so enqueueing one after a detach leaves the core
			// idle.
			if(p.util> 0) {
				// The sum is capped at the core's capacity: cap 201 with util 150 plus a 100-util
				// task gives 201, not 250.
				this.util = Math.min(cap, this.util +p.util );
				nr_running++;
				current= p;
				p.currentCpu = this.id;
				mRunq.add(p);
				// Any queued task marks the core busy, which removes it from the idle paths of the
				// selection code.
				idle = -1;
			}
		}
		
		@Override
		public String toString() {
			return "CPU"+id+", CAP="+cap+",util="+util+",online = "+online+",idle = "+idle+", isolate = "+isolate
					+" nrRunning = "+nr_running;
		}
		public void dump() {
			System.out.println(toString());
		}
	}
	
	/**
	 * Models a DSU frequency domain whose opp follows the clusters: updateFreqMap maps each
	 * cluster frequency index to a DSU index, and the highest index any cluster needs gives the
	 * DSU opp.
	 */
	class Dsu {
		class FreqMapping {
			@Override
			public String toString() {
				return "cluster "+clId +", Core freq :"+coreFreq+"@"+coreFreqIndex+", dsuFreq:"+dsuFreq+"@"+ dsuFreqIndex;
			}
			int clId;
			int coreFreqIndex;
			int dsuFreqIndex;
			int coreFreq;
			int dsuFreq;
		}
		int shareBuckClusterId = -1;
		int[] mFreqTable = null;
		int[] mVolTable = null;
		HashMap<Integer,ArrayList<FreqMapping>> mFreqMapping = new HashMap<Integer,ArrayList<FreqMapping>>();
		private SOC mSoc;
		/**
		 * Linear search of one cluster's mapping; returns null if the cluster was not mapped or
		 * the index is absent.
		 */
		public FreqMapping getFreqMapping(int cl, int corefreqIndex) {
			ArrayList<FreqMapping> map = mFreqMapping.get(cl);
			if(map!= null) {
				for(FreqMapping f : map) {
					if(f.coreFreqIndex == corefreqIndex) {
						return f;
					}
				}
			}
			return null;
		}
		/**
		 * Returns the highest DSU opp any cluster needs after its sched margin is applied, whether
		 * or not a result is passed. Clusters without a frequency mapping never raise the opp.
		 */
		public int getDsuWorkingOppIndex(PowerResult r,Task p,Core destCpu,Z3EAS eas) {
			int maxId =0;
			for(Cluster cl : mSoc.mClusters) {
				long max_util = 0;
				long cpu_util=0;
				for(Core c : cl.mCores ) {
					// Capacity comes from the first core of the cluster, the same value every core
					// of the cluster receives at construction.
					cpu_util = Math.min(mSoc.capacity_of(cl.mCores.get(0).id), 
								eas.cpu_util_next_walt(c,p,destCpu)
							);
					max_util = Math.max(cpu_util, max_util);
				}
				int margin = cl.getSchedMargin(max_util);
				// Applies target-load headroom: with target load 80 the margin is 1280, so util
				// 400 becomes 400*1280>>10 = 500 before capping.
				max_util = max_util*margin >> 10;
				max_util = Math.min(mSoc.capacity_of(cl.mCores.get(0).id), max_util);
				int freqIndex = cl.utilToIndex((int) max_util);
				FreqMapping map = this.getFreqMapping(cl.clusterId, freqIndex);
				if(map != null) {
					if(maxId < map.dsuFreqIndex) {
						maxId = map.dsuFreqIndex;
					}
				}
			}
			return maxId;
		}
		
		/**
		 * Both lookups index the configured tables by opp, so opp has to come from
		 * getDsuWorkingOppIndex or stay below the table length.
		 */
		public int getDsuWorkingVoltage(int oppIndex) {
			return mVolTable[oppIndex];
		}
		
		public int getDsuWoringFreq(int oppIndex) {
			return mFreqTable[oppIndex];
		}
		
		/**
		 * Splits each cluster's frequency indexes into equal runs, one per DSU index, and sends
		 * the leftover top indexes to the highest DSU index. For 30 core frequencies and 4 DSU
		 * frequencies, step is 7 and left is 2: indexes 0-6 map to DSU 0, up to 21-27 on DSU 3,
		 * and 28-29 also go to DSU 3.
		 */
		public void updateFreqMap(ArrayList<Cluster> clusters) {
			int dsuFreqSize = mFreqTable.length;
			for(Cluster cl : clusters) {
				ArrayList<FreqMapping> mappings = new ArrayList<FreqMapping>();
				int coreFreqSize = cl.mFreqtab.length;
				// clusters with fewer core frequencies than DSU frequencies are not mapped
				if(coreFreqSize >= dsuFreqSize) {
					int step = coreFreqSize/dsuFreqSize;
					int left = coreFreqSize - step*dsuFreqSize;
					int j = 0;
					if(DEBUG){
						System.out.println("step:"+step+",left:"+left+"total core:"+coreFreqSize+", total dsu"+dsuFreqSize);
					}
					for(int i =0; i < dsuFreqSize;i++) {
						for(j = step*i; j< step*(i+1) && j < coreFreqSize; j++) {
							FreqMapping map = new FreqMapping();
							map.coreFreqIndex = j;
							map.dsuFreqIndex = i;
							map.coreFreq = cl.mFreqtab[j];
							map.dsuFreq = mFreqTable[i];
							map.clId = cl.clusterId;
							System.out.println("1j="+j+", i ="+i+","+map.toString());
							mappings.add(map);
						}
					}
					// remaining core frequencies map to the highest DSU frequency
					for(j =coreFreqSize- left; j< coreFreqSize ; j++) {
						FreqMapping map = new FreqMapping();
						map.coreFreqIndex = j;
						map.dsuFreqIndex = dsuFreqSize-1;
						map.coreFreq = cl.mFreqtab[j];
						map.dsuFreq = mFreqTable[dsuFreqSize -1];
						map.clId = cl.clusterId;
						System.out.println("2j="+j+", i ="+(dsuFreqSize -1)+","+map.toString());
						mappings.add(map);
					}
					mFreqMapping.put(cl.clusterId, mappings);
				}
			}
		}
		/**
		 * Converts the configured MHz and mV lists to int tables; updateFreqMap must run
		 * afterwards, before any lookup.
		 */
		public Dsu(DSUConfig config,SOC soc) {
			this.mFreqTable = Util.FloatlistToIntArray(config.mFreqMhz);
			this.mVolTable = Util.FloatlistToIntArray(config.mVolMv);
			this.mSoc = soc;
			this.shareBuckClusterId = config.sharebuckClId;
		}
	}
	 
	
	/**
	 * A cluster of identical cores sharing one frequency: mFreqtab, mCapTable, mCostTable and
	 * mVolMv are parallel arrays indexed by frequency index, while mPower is indexed by
	 * utilization.
	 */
	class Cluster {
		int coreCount;
		ArrayList<Core> mCores = new ArrayList<Core>();
		int clusterId;
		long  mCapMax;
		float spec ;
		float gb;
		CorePower mPower = new CorePower() ;
		int[] mFreqtab = null;
		int[] mCapTable = null;
		float[] mCostTable = null;
		float[] mVolMv = null;
		int mFmax = 0;
		int[] idleExitLatency;
		TargetLoads mTargetLoads = new TargetLoads();
		/**
		 * Id of the cluster sharing this cluster's voltage rail, or -1; when it is set, SOC builds
		 * the paired sharebuck tables.
		 */
		int shareBuckBro = -1;
		boolean sharebuckPowerInited = false;
		boolean sharebuckWithDsu = false;//sharebuck and dsu power together 
		/**
		 * Energy from the last sharebuck evaluation; -1 means it has not yet been computed in the
		 * current z3_walt_compute_energy pass.
		 */
		long shbEnergy=-1;//shareBuck Power;
		/**
		 * When userIPC is positive, coefA*userIPC+coefB converts the Dhrystone-based power into
		 * the fixed-power estimate.
		 */
		float userIPC= -1f;
		float coefA = 0f;
		float coefB = 0f;
		/**
		 * A value of 1024 is clamped to 1023 to stay inside the 1024-entry tables, and a brother
		 * util of 0 falls back to the single-cluster power table.
		 */
		public float getSharebuckPowerCost(int util,int broUtil) {
			if(util == 1024) {
				util = 1023;
			}
			if(broUtil == 1024) {
				broUtil = 1023;
			}
			if(broUtil == 0) {
				return mPower.power[util];
			}else {
				return mPower.sharebuckPower[util][broUtil];
			}
			
		}
		public boolean intersects(ArrayList<Core> list) {
			for(Core cpu : mCores) {
				if(list.contains(cpu)) {
					return true;
				}
			}
			return false;
		}
		
		public boolean contains(Core cpu) {
			return this.mCores.contains(cpu);
		}
		
		/**
		 * A running core prints a warning and yields 0. Otherwise the table is read only when
		 * idleState is below length-1, so with the two-entry tables only state 0 is looked up and
		 * deeper states give 0.
		 */
		public int getIdleExitLatency(int idleState) {
			if(idleState == IDLE_LEVEL_NONE) {
				System.out.println("try to get idle exit latency on a running core  shit !");
				return 0;
			}else if(idleExitLatency.length-1 > idleState) {
				return idleExitLatency[idleState];
			}else {
				return 0;
			}
		}
		
		private void addCpu(int id,long cap, int clusterId) {
			Core c= new Core(id, cap, 0, clusterId, 0, IDLE_LEVEL_WFI, true, false,this);
			mCores.add(c);
		}
		
		private void addCpu(int id,long cap, int clusterId, boolean online) {
			Core c= new Core(id, cap, 0, clusterId, 0, IDLE_LEVEL_WFI, online, false,this);
			mCores.add(c);
		}
		
		public ArrayList<Core> getCpus() {
			return mCores;
		}
		
		public String getCpuString() {
			String cpus = "";
			for(Core c : mCores) {
				cpus += c.id+" ";
			}
			return cpus;
		}
		
		/**
		 * Maps util to the first frequency whose capacity covers it and returns that frequency's
		 * target load.
		 */
		public int getTargetLoad(long util) {
			int index = utilToIndex((int) util);
			int freq = mFreqtab[index];
			return mTargetLoads.getTargetLoad(freq);
		}

		/**
		 * Margin in 1/1024 units derived from the target load: 100*1024/80 = 1280, and 100*1024/95
		 * = 1077 after truncation.
		 */
		public int getSchedMargin(long util) {
			return (int) (100.0f*MAX_UTIL/getTargetLoad(util));
		}
		
		public float getDhryPowerToUserPowerFactor() {
			if(this.userIPC <=0 ) {
				return 1.0f;
			}else {
				return this.coefA*this.userIPC+ this.coefB;
			}
		}
		/**
		 * Builds a cluster from configuration. The tables must be filled before updatePower, which
		 * reads mCapTable, mCostTable and mFmax, and the cores are added afterwards with mCapMax
		 * as their capacity.
		 */
		Cluster(ClusterConfig config ) {
			this.clusterId = config.mCluster;
			this.coreCount = config.cpuCount;
			// A zero discount means no discount, so costs are multiplied by 1.0.
			float powerDiscount  = config.powerDiscount == 0 ? 1.0f : config.powerDiscount;
			if(powerDiscount < 1.0f) {
				System.out.println("");
			}
			mCostTable = Util.FloatlistToArray(config.mCosts);
			mFreqtab = Util.FloatlistToIntArray(config.mFreqMhz);
			mCapMax = config.maxCap;
			this.idleExitLatency = Util.FloatlistToIntArray(config.mIdleExitLatency);
			this.mTargetLoads = new TargetLoads(config.targetLoadConfig);
			mFmax = mFreqtab[mFreqtab.length -1];
			mCapTable = new int[mFreqtab.length];
			mVolMv = Util.FloatlistToArray(config.mVolMv);
			this.spec = config.spec;
			this.gb = config.gb;
			// Without a configured maxCap, capacity comes from the spec line at fmax relative to
			// socMaxCap, capped at 1024: fmax 2000 MHz, specA 5, specB 0 and socMaxCap 12 give
			// 1024*10/12 = 853.
			if(config.socMaxCap != 0 && this.mCapMax == 0) {
				long temp = (long) (1024*(0.001f*mFmax*config.specA + config.specB)/config.socMaxCap);
				mCapMax = Math.min(temp, 1024L);
			}
			
			this.userIPC = config.userIPC;
			this.coefA = config.coefA;
			this.coefB = config.coefB;
			boolean calcCost = false;
			// A cost table is derived only when per-frequency power is given and no cost list is.
			if(config.mPower != null && config.mPower.size()>0) {
				if(mCostTable == null || mCostTable.length ==0) {
					calcCost = true;
					mCostTable = new float[mFreqtab.length];
				}
			}
			for(int i =0; i < mFreqtab.length; i++) {
				// Linear capacity scaling: cap 201 with fmax 1800 gives 22 at 200 MHz and 201 at
				// 1800 MHz.
				mCapTable[i] = (int) this.mCapMax*this.mFreqtab[i]/this.mFmax;
				// A spec line replaces the linear value at each frequency, again capped at 1024.
				if(config.specA != 0) {
					mCapTable[i] = Math.min((int)(1024*(0.001f*mFreqtab[i]*config.specA
							+config.specB)/config.socMaxCap),
							1024);
				}
				if(calcCost) {
					// Cost is power per MHz: a power of 500 at 1000 MHz with no discount gives
					// 0.5.
					mCostTable[i] = powerDiscount*1.0f*config.mPower.get(i)/mFreqtab[i];
				}
			}
			shareBuckBro = config.shareBuckBro;
			updatePower();
			for(int i = config.startCpu; i<config.startCpu+coreCount;i++) {
				addCpu(i, mCapMax, clusterId);
			}
			// Listed disabled CPUs are marked offline and isolated, so active() and
			// available_idle_cpu reject them.
			for(Float f : config.mDisableCpus) {
				int index = f.intValue();
				for(Core cpu : mCores) {
					if(cpu.id == index) {
						cpu.online = false;
						cpu.isolate = true;
					}
				}
			}
		}
		
		/**
		 * Builds one of the built-in clusters; ids other than 0, 1 and 2 fall back to the LITTLE
		 * tables, and only big and ELP get target-load records.
		 */
		Cluster(int id, int coreCount, int startCpuIndex){
			clusterId = id;
			this.coreCount = coreCount;
			switch(clusterId) {
			case 0:
				this.mCostTable = LITTLE_COST_TABLE;
				this.mFreqtab = LITTLE_FREQ_TABLE;
				this.mCapMax = DMIPS_LITTLE;
				this.idleExitLatency = LITTLE_IDLE_EXIT_LATENCY;
				break;
			case 1:
				this.mCostTable = BIG_COST_TABLE;
				this.mFreqtab = BIG_FREQ_TABLE;
				this.mCapMax = DMIPS_BIG;
				this.idleExitLatency = BIG_IDLE_EXIT_LATENCY;
				this.mTargetLoads.addRecord(2100, 80);
				this.mTargetLoads.addRecord(2900, 95);
				break;
			case 2:
				this.mCostTable = ELP_COST_TABLE;
				this.mFreqtab = ELP_FREQ_TABLE;
				this.mCapMax = DMIPS_ELP;
				this.idleExitLatency = ELP_IDLE_EXIT_LATENCY;
				this.mTargetLoads.addRecord(2300, 80);
				this.mTargetLoads.addRecord(3050, 95);
				break;
			default:
				this.mCostTable = LITTLE_COST_TABLE;
				this.mFreqtab = LITTLE_FREQ_TABLE;
				this.mCapMax = DMIPS_LITTLE;
				this.idleExitLatency = LITTLE_IDLE_EXIT_LATENCY;
				break;
			}
			mFmax = mFreqtab[mFreqtab.length -1];
			mCapTable = new int[mFreqtab.length];
			for(int i =0; i < mFreqtab.length; i++) {
				mCapTable[i] = (int) this.mCapMax*this.mFreqtab[i]/this.mFmax;
			}
			updatePower();
			for(int i = startCpuIndex; i<startCpuIndex+coreCount;i++) {
				addCpu(i, mCapMax, id);
			}
		}
		public void dump() {
			String freq = "";
			for(int i = 0;  i<this.mFreqtab.length; i++) {
				freq+=mFreqtab[i]+",";
			}
			System.out.println("Cluster "+clusterId+", MaxCap = "+mCapMax+", CoreCount="+coreCount
					+",Freq:"+freq);
			
			for(Core c : mCores) {
				c.dump();
			}
		}
		
		/**
		 * Returns the first frequency index whose capacity is at least util, or the top index when
		 * util exceeds every capacity; this relies on mCapTable being ascending. With capacities
		 * 22, 27, 33, a util of 25 gives index 1.
		 */
		int utilToIndex(int util) {
			for(int i =0; i< mCapTable.length;i++) {
				if(mCapTable[i] >= util) {
					return i;
				}
			}
			return mCapTable.length -1;
		}
	
		/**
		 * Fills power[u] with 1000*cost*fmax at the frequency index that utilToIndex(u) picks, so
		 * all utils mapped to one frequency share one value.
		 */
		void updatePower() {
			for(int i =0; i< MAX_UTIL;i++) {
				int index = utilToIndex(i);
				mPower.power[i] = (int) (1000*mCostTable[index]*mFmax);
			}
		}
		/**
		 * Scales the full-capacity power at maxUtil's frequency by the share of capacity in use,
		 * power[max]*sumUtil/mCapMax: power 100000, sumUtil 402 and mCapMax 201 give 200000. A sum
		 * of zero counts as powered down.
		 */
		long calcPower(long sumUtil, long maxUtil) {
			if(maxUtil == MAX_UTIL) {
				maxUtil--;
			}
			if(sumUtil == 0) {
				return 0;//power down;
			}
			return (long) (1.0f*mPower.power[(int) maxUtil]*sumUtil/mCapMax) ;
		}
		/**
		 * Capacity at the frequency util would select, which can be above util because frequencies
		 * are discrete.
		 */
		int getUtilCap(int util) {
			int index = utilToIndex(util);
			int freq = mFreqtab[index];
			return getFreqCap(freq);
		}
		/**
		 * Linear capacity at a given MHz: cap 799 at 1400 of 2850 MHz gives 392.
		 */
		int getFreqCap(int freq) {
			return (int)(1.0f*mCapMax*freq/mFmax);
		}
	}
	
	/**
	 * Step table mapping frequency to target load in percent; records are searched in insertion
	 * order, so they must be added by ascending frequency.
	 */
	class TargetLoads {
		class TargetLoadRecord {
			long freq;
			int targetLoad;
			public TargetLoadRecord(long freq, int targetLoad) {
				super();
				this.freq = freq;
				this.targetLoad = targetLoad;
			}
			
		}
		ArrayList<TargetLoadRecord> mRecords = new ArrayList<TargetLoadRecord>();
		
		public TargetLoads(){};
		/**
		 * Parses space-separated freq:load pairs such as "2100:80 2900:95". Pairs without exactly
		 * one colon are skipped, and a number that fails to parse stops parsing while keeping the
		 * records read so far.
		 */
		public TargetLoads(String content) {
			String[] temp = content.split(" ");
			try {
				for(String pair : temp) {
					if(pair.trim().equals("")) {
						continue;
					}
					String[] temp2 = pair.trim().split(":");
					if(temp2.length == 2) {
						long freq =Long.valueOf(temp2[0]);
						int targetLoad = Integer.valueOf(temp2[1]);
						addRecord(freq, targetLoad);
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
			
		}
		public void addRecord(long freq,int targetLoad) {
			mRecords.add(new TargetLoadRecord(freq, targetLoad));
		}
		
		/**
		 * Returns the load of the first record whose frequency is at least freq: with records
		 * 2100:80 and 2900:95, 2400 MHz gives 95, and 3000 MHz falls past both to
		 * DEFAULT_TARGET_LOAD.
		 */
		public int getTargetLoad(long freq) {
			for( TargetLoadRecord r: mRecords) {
				if(r.freq >= freq) {
					return r.targetLoad;
				}
			}
			return DEFAULT_TARGET_LOAD;
		}
	}
	
	/**
	 * Owns all clusters and a map from CPU id to core; cluster lookups use the position in
	 * mClusters, so a cluster's id must equal its position.
	 */
	class SOC {
		ArrayList<Cluster> mClusters = new ArrayList<Cluster>();
		Dsu mDsu = null;
		Cluster mLittle ;
		Cluster mBig;
		Cluster mElp ;
		float maxSpec = 0;
		HashMap<Integer,Core> mCpus= new HashMap<Integer,Core>(); 
		/**
		 * Built-in layout: four LITTLE CPUs 0-3, three big CPUs 4-6 and one ELP CPU 7. The
		 * built-in clusters never set shareBuckBro, so no sharebuck tables are built here.
		 */
		public SOC() {
			mLittle = new Cluster(CLUSTER_ID_LITTLE,4,0);
			mBig = new Cluster(CLUSTER_ID_BIG,3,4);
			mElp = new Cluster(CLUSTER_ID_ELP,1,7);
			mClusters.add(mLittle);
			mClusters.add(mBig);
			mClusters.add(mElp);
			for(Cluster cl : mClusters) {
				ArrayList<Core> cores = cl.getCpus();
				for(Core c : cores) {
					mCpus.put(c.id, c);
				}
				if(cl.shareBuckBro != -1 && !cl.sharebuckPowerInited){
					updateClusterSharebuckPower(cl,getCluster(cl.shareBuckBro));
				}
			}
		}
		
		/**
		 * Fills both clusters' paired tables. For each util pair the higher of the two voltages is
		 * taken, each side's cost is rescaled from its own voltage squared to that shared voltage
		 * squared, and the result is multiplied by 1000*fmax as in updatePower. Both clusters are
		 * marked so the pair is not rebuilt when the loop reaches the brother.
		 */
		private void updateClusterSharebuckPower(Cluster cl,Cluster bro) {
			for(int i=0;i<MAX_UTIL;i++){
				for(int j =0; j< MAX_UTIL;j++) {
					int freqIndex = cl.utilToIndex(i);
					int freqBroIndex = bro.utilToIndex(j);
					float vol = Math.max(cl.mVolMv[freqIndex], bro.mVolMv[freqBroIndex]);
					float c = (1.0f*cl.mCostTable[freqIndex]/(cl.mVolMv[freqIndex]*cl.mVolMv[freqIndex]));
					float cBro = (1.0f*bro.mCostTable[freqBroIndex]/(bro.mVolMv[freqBroIndex]*bro.mVolMv[freqBroIndex]));
					cl.mPower.sharebuckPower[i][j] = 1000f*c*vol*vol*(cl.mFmax);
					bro.mPower.sharebuckPower[j][i] = 1000f*cBro*vol*vol*(bro.mFmax);
				}
			}
			cl.sharebuckPowerInited= true;
			bro.sharebuckPowerInited = true;
		}
		
		/**
		 * Same rescaling against the DSU voltage for each DSU opp j, so sharebuckPower[u][j] is
		 * indexed by util and DSU opp; sharebuckWithDsu routes this cluster to the sharebuck
		 * energy path.
		 */
		private void updateClusterDsuSharebuckPower(Cluster cl,Dsu dsu) {
			for(int i=0;i<MAX_UTIL;i++){
				int freqIndex = cl.utilToIndex(i);
				for(int j =0; j< dsu.mFreqTable.length ;j++) {				
					float vol = Math.max(cl.mVolMv[freqIndex], dsu.mVolTable[j]);
					float c = (1.0f*cl.mCostTable[freqIndex]/(cl.mVolMv[freqIndex]*cl.mVolMv[freqIndex]));
					cl.mPower.sharebuckPower[i][j] = 1000f*c*vol*vol*(cl.mFmax);
				}
			}
			cl.sharebuckPowerInited= true;
			cl.sharebuckWithDsu = true;
		}
		

		/**
		 * Clusters are built in the map's key iteration order, and the position-based getCluster
		 * needs each cluster to land at the position matching its id.
		 */
		public SOC(HashMap<Integer, ClusterConfig> configs, DSUConfig dsu) {
			for(Integer i : configs.keySet()) {
				this.mClusters.add(new Cluster(configs.get(i)));
			}
			
			for(Cluster cl : mClusters) {
				if(maxSpec< cl.spec) {
					maxSpec = cl.spec;
				}
				ArrayList<Core> cores = cl.getCpus();
				for(Core c : cores) {
					mCpus.put(c.id, c);
				}
				// The brother is looked up by position, so it must already be in mClusters; every
				// cluster is added before this loop runs.
				if(cl.shareBuckBro != -1 && !cl.sharebuckPowerInited){
					updateClusterSharebuckPower(cl,getCluster(cl.shareBuckBro));
				}
			}
			// DSU setup comes after all clusters exist because updateFreqMap and the DSU sharebuck
			// tables read the clusters' frequency and voltage tables.
			if(dsu != null) {
				mDsu = new Dsu(dsu,this);
				mDsu.updateFreqMap(mClusters);
				if(mDsu.shareBuckClusterId != -1) {
					Cluster cl = mClusters.get(mDsu.shareBuckClusterId);
					updateClusterDsuSharebuckPower(cl,mDsu);
				}
			}
			CLUSTER_COUNT = mClusters.size();
			CORE_COUNT = mCpus.size();
		}
		public void dumpClusters() {
			for(Cluster cl : this.mClusters) {
				cl.dump();
			}
		}
		
		/**
		 * A core counts as idle only when it runs nothing and is also online and not isolated, so
		 * offline cores never count as idle.
		 */
		public boolean available_idle_cpu(Core cpu) {
			if(cpu.idle != IDLE_LEVEL_NONE && cpu.online && !cpu.isolate) {
				return true;
			}
			return false;
		}
		
		public void cpuEnqueuTask(int cpu,Task p) {
			mCpus.get(cpu).enqueueTask(p);
		}
		public Cluster getCluster(int id) {
			if(mClusters.size() <= id) {
				return null;
			}
			return mClusters.get(id);
		}
		public int getCpuNumb() {
			return mCpus.size();
		}
		
		public Core getCpu(int cpuId) {
			return this.mCpus.get(cpuId);
		}
		public Cluster getCpuCluster(int cpuId) {
			return getCluster(getCpu(cpuId).clusterId);
		}
		
		public long getCpuClusterUtil(int cpuId,int freq) {
			Cluster cl = getCluster(getCpu(cpuId).clusterId);
			return cl.getFreqCap(freq);
		}

		/**
		 * Margins in 1/1024 units, indexed by CPU id rather than by cluster.
		 */
		private int[] sched_capacity_margin_up = new int[]{1706,1706,1706,1706,1078,1078,1078,1024,1024,1024};
		private int[] sched_capacity_margin_down = new int[]{2560,2560,2560,1205,1205,1205,1205,1024,1024,1024};
		public long capacity_of(int cpu) {
			return getCpu(cpu).cap;
		}
		
		public long capacity_orig_of(int cpu) {
			return getCpu(cpu).cap;
		}
		
		/**
		 * Removes the task's util only when the task is already running on this core; a waking
		 * task is not yet counted anywhere.
		 */
		public long cpu_util_without(Core cpu,Task p) {
			if(p.currentCpu == cpu.id && p.status != TASK_STATUS_WAKING ) {
				return Math.max(cpu.util - p.util,0);
			}
			return cpu.util;
		}
		
		/**
		 * Overutilized when util plus delta, scaled by the CPU's up margin, exceeds capacity: with
		 * cap 799 and margin 1078, 758 passes and 759 does not, since 759*1078 > 799*1024.
		 */
		public boolean __cpu_overutilized(Core cpu,long delta) {
			if(capacity_orig_of(cpu.id)*MAX_UTIL < (cpu.util+delta)*sched_capacity_margin_up[cpu.id]){
				return true;
			}
			return false;
		}

		/**
		 * Fits when util stays under capacity*1024/1280, that is 80 percent: cap 201 fits a util
		 * of up to 160.
		 */
		public boolean task_fit_capacity(Task p, long capacity ,int cpu) {
			int margin = 1280;
			if(capacity*MAX_UTIL > p.util*margin) {
				return true;
			}
			return false;
		}
		/**
		 * A core at the full 1024 capacity accepts any demand.
		 */
		public boolean task_demand_fits(Task p,int cpu) {
			Core c = this.getCpu(cpu);
			if(c.cap == MAX_UTIL) {
				return true;
			}
			return task_fit_capacity(p, c.cap, cpu);
		}
		
	}
	/**
	 * A schedulable task with a util demand and a CPU affinity bitmask in which bit i allows CPU
	 * i.
	 */
	public static class Task {
		@Override
		public String toString() {
			return "Task:"+tid+",prevCpu:"+prevCpu+"currentCpu = "+currentCpu
					+", utill = "+ util+", status = "+status;
		}
		int tid;
		int prevCpu=0;
		int currentCpu = 0;
		int util = 0;
		int status = TASK_STATUS_WAKING;
		boolean perferIdle;
		int mAllowedCpuMask = 0;
		/**
		 * Lists the allowed CPU ids below CORE_COUNT in ascending order.
		 */
		public ArrayList<Integer> getAllowedCpuList() {
			ArrayList<Integer> list = new ArrayList<Integer>();
			for(int i =0;i<CORE_COUNT;i++) {
				if(isCpuAllowed(i)) {
					list.add(i);
				}
			}
			return list;
		}
		/**
		 * Returns the highest allowed CPU id, or -1 when no id below CORE_COUNT is allowed.
		 */
		public int getMaxCapAllowedCpuId() {
			int i = CORE_COUNT -1;
			while(i>=0) {
				if(isCpuAllowed(i)) {
					break;
				}
				i--;
			}
			return i;
		}
		
		/**
		 * Starts waking on prevCpu with the low twelve mask bits set, allowing CPU ids 0-11.
		 */
		public Task(int tid, int prevCpu,int util) {
		super();
		this.tid = tid;
		this.prevCpu = prevCpu;
		this.util = util;
		this.currentCpu= prevCpu;
		mAllowedCpuMask = mAllowedCpuMask |0xfff;
		
		}
		
		public Task(int tid, int prevCpu,int util, int allowed ,boolean perferIdle) {
		super();
		this.tid = tid;
		this.prevCpu = prevCpu;
		this.util = util;
		this.currentCpu= prevCpu;
		this.perferIdle = perferIdle;
		mAllowedCpuMask = mAllowedCpuMask |allowed;
		
		}
		
		/**
		 * Only this constructor sets status and a currentCpu that differs from prevCpu; its mask
		 * allows CPU ids 0-7.
		 */
		public Task(int tid, int prevCpu, int util, int status , boolean perferIdle, int currentCpu) {
			super();
			this.tid = tid;
			this.prevCpu = prevCpu;
			this.util = util;
			this.currentCpu = currentCpu;
			this.status = status;
			this.perferIdle = perferIdle;
			mAllowedCpuMask = mAllowedCpuMask |0xff;
		}
	
		int cpuIdToCpuBit(Integer i) {
			return 1<<(i);
		}
		boolean isCpuAllowed(Integer i) {
			if((mAllowedCpuMask & cpuIdToCpuBit(i)) !=0) {
				return true;
			}
			return false;
		}
		
	}
	
	private SOC mSoc = null;
	Z3EAS mZ3EAS = null;
	public SOC getSoc() {
		return mSoc;
	}
	/**
	 * Uses the built-in three-cluster SOC.
	 */
	public EASSimulation(){
		mSoc = new SOC();
		mZ3EAS = new Z3EAS(mSoc);
	}

	/**
	 * Reads cluster and DSU settings from the same file; the SOC must be built before Z3EAS, whose
	 * CPU orders read its clusters.
	 */
	public EASSimulation(String configPath) {
		HashMap<Integer,ClusterConfig> configs = ClusterConfig.restoreFromFile(configPath);
		DSUConfig dsuConfig = DSUConfig.restoreFromFile(configPath);
		mSoc = new SOC(configs,dsuConfig);
		mZ3EAS = new Z3EAS(mSoc);
	}

	// Simulation of the WALT energy-aware CPU selection.
	class QcomEAS {
		/**
		 * State passed from walt_get_indicies to walt_find_best_target: the starting order, the
		 * last cluster slot, the order's first CPU and the fast-path tag.
		 */
		class FBTENV {
			int orderIndex;
			int endIndex;
			Core startCpu;
			String fastPath;
		}
		/**
		 * Search order of clusters for one preferred cluster: slot 0 is that cluster, then higher
		 * ids in ascending order, then lower ids in descending order. With three clusters and
		 * preferred cluster 1, the slots are 1, 2, 0.
		 */
		class CpuOrder {
			int order;
			HashMap<Integer, ArrayList<Core>> mMap= new HashMap<Integer,ArrayList<Core>>();
			public ArrayList<Core> getCpus(int perfer) {
				return mMap.get(perfer);
			}
			public Core getCpu(int perfer,int index) {
				return getCpus(perfer).get(index);
			}
			public Core getFirstCpu() {
				return getCpus(0).get(0);
			}
			
			
			public CpuOrder(int perferCluster) {
				this.order = perferCluster;
				
				//always first add same to the perfered cluster
				ArrayList<Core> cores0 = mSoc.getCluster(perferCluster).getCpus();
				mMap.put(0, cores0);
				if(DEBUG) {
					System.out.println("order "+order+" "+0+" , "+mSoc.getCluster(perferCluster).getCpuString());
				}
				
				//then add the rest;
				int j = perferCluster +1;
				int k=1;
				while(j < CLUSTER_COUNT) {
					ArrayList<Core> cores = mSoc.getCluster(j).getCpus();
					if(DEBUG) {
						System.out.println("order "+order+" "+k+" , "+mSoc.getCluster(j).getCpuString());
					}
					mMap.put(k, cores);
					k++;
					j++;
				}
				j =perferCluster -1;
				while(j>=0) {
					ArrayList<Core> cores = mSoc.getCluster(j).getCpus();
					if(DEBUG) {
						System.out.println("order "+order+" "+k+" , "+mSoc.getCluster(j).getCpuString());
					}
					mMap.put(k, cores);
					k++;
					j--;
				}
			}
			
		}
		private ArrayList<CpuOrder> mCpuOrderList = new ArrayList<CpuOrder>();
		private SOC mSoc;
		/**
		 * One order per cluster, stored at the cluster's index, so mCpuOrderList.get(i) starts at
		 * cluster i.
		 */
		protected void initCpuArray() {
			for(int i =0; i<CLUSTER_COUNT;i++) {
				CpuOrder order = new CpuOrder(i);
				mCpuOrderList.add(order);
			}
		}
		public QcomEAS(SOC soc) {
			 mSoc = soc;
			 initCpuArray();
		}
		/**
		 * Picks the first order whose starting CPU fits the task by task_demand_fits, so a
		 * util-300 task skips an order starting on a 201-capacity CPU; endIndex is always the last
		 * cluster slot.
		 */
		protected void walt_get_indicies(Task p, FBTENV env) {
			int i = 0;
			for(i = 0; i< CLUSTER_COUNT;i ++) {
				CpuOrder order = mCpuOrderList.get(i);
				int firstCpu = order.getFirstCpu().id;
				if(mSoc.task_demand_fits(p, firstCpu)) {
					break;
				}
			}
			env.orderIndex = i;
			env.endIndex = CLUSTER_COUNT -1;
		}
		/**
		 * Accepts a target unless the start cluster is a single-CPU cluster and the target is that
		 * CPU; the last order always accepts.
		 */
		protected boolean walt_target_ok(int targetCpu,int orderIndex) {
			return (orderIndex == CLUSTER_COUNT -1) || 
				 !(mCpuOrderList.get(orderIndex).getCpus(0).size() == 1 && targetCpu == mCpuOrderList.get(orderIndex).getCpu(0, 0).id);
		}
		
		/**
		 * Adds at most one CPU per cluster to candidates, in the order's cluster sequence: the
		 * fitting idle CPU with the lowest exit latency if there is one, otherwise the busy CPU
		 * left with the most spare capacity after adding the task.
		 */
		protected void walt_find_best_target(ArrayList<Core> candidates,Task p,FBTENV env) {
			long min_task_util = p.util;
			Core startCpu = env.startCpu;
			Core prevCpu = mSoc.getCpu(p.prevCpu);
			int min_exit_latency = Integer.MAX_VALUE;
			int stop_index = Integer.MAX_VALUE;
			long best_idle_cuml_util = Long.MAX_VALUE;
			long target_max_spare_cap = 0;
			long spare_wake_cap, most_spare_wake_cap = 0;
			int most_spare_cap_cpu = -1;
			int active_candidate = -1;
			// Fast path: an idle, allowed previous CPU with the same capacity as the starting CPU
			// is taken alone, without walking the clusters.
			if(mSoc.capacity_orig_of(p.prevCpu) == startCpu.cap 
					&& mSoc.available_idle_cpu(prevCpu)
					&& p.isCpuAllowed(prevCpu.id)) {
				candidates.add(prevCpu);
				if(DEBUG) {
				System.out.println("FBT fastpath prevcpu:"+p.prevCpu);}
				env.fastPath = "FBTFAST_PREV";
				return;
			}
			for(int c =0; c < mSoc.mClusters.size(); c++) {
				int best_idle_cpu_cluster = -1;
				int target_cpu_cluster = -1;
				int this_complex_idle = 0;
				int best_complex_idle = 0;
				// Per-cluster bests are reset for each cluster, while most_spare_wake_cap and
				// active_candidate carry across all clusters for the fallback.
				target_max_spare_cap = 0;
				min_exit_latency = Integer.MAX_VALUE;
				best_idle_cuml_util = Long.MAX_VALUE;
				ArrayList<Core> list = mCpuOrderList.get(env.orderIndex).getCpus(c);
				for(Core cpu : list) {
					long capacity_orig = mSoc.capacity_orig_of(cpu.id);
					int idle_exit_latency = Integer.MAX_VALUE;
					if(p.isCpuAllowed(cpu.id) && cpu.active()) {
						if(active_candidate == -1) {
							active_candidate = cpu.id;
						}
						//util without task util
						long wake_cpu_util = mSoc.cpu_util_without(cpu,p);
						// Spare capacity before adding the task is tracked even for CPUs the task
						// will not fit on, so the fallback can still name one.
						spare_wake_cap = capacity_orig - wake_cpu_util;
						if(spare_wake_cap > most_spare_wake_cap) {
							most_spare_wake_cap = spare_wake_cap;
							most_spare_cap_cpu = cpu.id;
						}
						long new_cpu_util = wake_cpu_util+min_task_util;
						// CPUs that would overflow with the task are not candidates.
						if(new_cpu_util > capacity_orig) {
							continue;
						}
						if(mSoc.available_idle_cpu(cpu)) {
							idle_exit_latency = cpu.getIdleExitLatency();
							if(idle_exit_latency > min_exit_latency) {
								continue;
							}
							long new_util_cuml = cpu.util;
							// On equal exit latency the current best is kept if it is the previous
							// CPU; otherwise the previous CPU replaces it, or any CPU whose util
							// is not higher.
							if(min_exit_latency == idle_exit_latency &&
								(best_idle_cpu_cluster ==prevCpu.id ||
								(cpu.id != prevCpu.id &&
								new_util_cuml > best_idle_cuml_util)))
								continue;
							min_exit_latency = idle_exit_latency;
							best_idle_cuml_util = new_util_cuml;
							best_idle_cpu_cluster = cpu.id;
							best_complex_idle = this_complex_idle;
							continue;
						}
						// Once the cluster has an idle choice, busy CPUs in it are no longer
						// considered.
						if(best_idle_cpu_cluster != -1) {
							continue;
						}
						long spare_cap = capacity_orig - new_cpu_util;
						if(spare_cap < target_max_spare_cap) {
							continue;
						}
						target_max_spare_cap = spare_cap;
						target_cpu_cluster = cpu.id;
					}
				}
				if(best_idle_cpu_cluster != -1) {
					candidates.add(mSoc.getCpu(best_idle_cpu_cluster));
					if(DEBUG) {System.out.println("FBT : bestIdle:"+best_idle_cpu_cluster);}		
				}else if(target_cpu_cluster != -1) {
					candidates.add(mSoc.getCpu(target_cpu_cluster));
					if(DEBUG) {System.out.println("FBT : target:"+target_cpu_cluster);}
				}
				
				// Stops after the last cluster slot if a candidate exists and the start-cluster
				// rule in walt_target_ok allows it.
				if(c >= env.endIndex && candidates.size() > 0 &&
						walt_target_ok(target_cpu_cluster, env.orderIndex)
						) {
					break;
				}
				if(most_spare_cap_cpu != -1 && c >= stop_index) {
					break;
				}
			}
			// With no fitting CPU, the allowed active CPU with the most spare capacity before
			// placement is used; only when there is none and the previous CPU is inactive does the
			// first active allowed CPU serve.
			if(candidates.size() == 0) {
				if(most_spare_cap_cpu != -1) {
					candidates.add(mSoc.getCpu(most_spare_cap_cpu));
					if(DEBUG) {System.out.println("FBT : most_spare:"+most_spare_cap_cpu);}
				}else if(!prevCpu.active() &&  active_candidate != -1) {
					candidates.add(mSoc.getCpu(active_candidate));
					if(DEBUG) {System.out.println("FBT : active:"+active_candidate);}
				}
			}
		}
		
		
		/**
		 * Predicts a core's util if the task ends up on dest_cpu. A running task is removed from
		 * its current core when it leaves and added to dest when it arrives, while a waking task
		 * is only added to dest; the result is capped at the core's capacity.
		 */
		public long cpu_util_next_walt(Core cpu,Task p, Core dest_cpu) {
			long util = cpu.util;
			if(p.status == TASK_STATUS_RUNNING) {
				if(p.currentCpu == cpu.id) {
					if(dest_cpu.id != cpu.id) {
						util = Math.max(util -p.util,0);
					}
				}else if(dest_cpu.id == cpu.id) {
					//new waking task on CPU
					util += p.util;
				}
			}else {
				if(dest_cpu.id == cpu.id) {
					util += p.util;
				}
			}
			return Math.min(util, mSoc.capacity_orig_of(cpu.id));
		}
		
		/**
		 * Cluster energy for one placement: per-core predicted utils give sum and max, max gets 25
		 * percent headroom (400 becomes 500) and is capped, and calcPower turns them into power.
		 * The margin, frequency and usage feed the debug line.
		 */
		public long walt_pd_compute_energy(Task p, Core dest_cpu ,Cluster cl) {
			long max_util = 0;
			long 	sum_util = 0;
			long cpu_util =0;
				for(Core c : cl.mCores) {
					cpu_util = Math.min(mSoc.capacity_of(cl.mCores.get(0).id), 
								cpu_util_next_walt(c,p,dest_cpu));
					sum_util += cpu_util;
					max_util = Math.max(cpu_util, max_util);
				}
			max_util += max_util >> 2;
			int targetLoad = DEFAULT_TARGET_LOAD;
			int margin = cl.getSchedMargin(max_util);
			max_util = Math.min(mSoc.capacity_of(cl.mCores.get(0).id),max_util); 
			int freq = cl.mFreqtab[cl.utilToIndex((int) max_util)];
			long power = cl.calcPower(sum_util,max_util);
			int currentCap = cl.getUtilCap((int) max_util);
			int cpuUsage = max_util==0 ? 0: (int) (100*sum_util/(currentCap));
			if(DEBUG) {
			System.out.println("pd_power: "+" for dst_cpu :"+dest_cpu.id+"current Cluster:"+cl.clusterId
					+",max_util = "+max_util+", sum_util="+sum_util+",power = "+power+", targetload = "+targetLoad
					+",cpuUsage = "+cpuUsage+"freq ="+freq+",margin = "+margin);
			}
			return power;
		}
		
		/**
		 * Sums energy only over clusters that hold a candidate or the task's current CPU.
		 */
		public long walt_compute_energy(Task p, Core dst_cpu, ArrayList<Core> candidates) {
			long energy = 0;
			for(Cluster cl : mSoc.mClusters) {
				if(cl.intersects(candidates) || cl.contains(mSoc.getCpu(p.currentCpu))) {
					energy += walt_pd_compute_energy(p,dst_cpu,cl);
				}
			}
			return energy;
		}
		
		/**
		 * Equal-energy tie-breaker that returns true when cpu should replace bestCpu. Checks run
		 * in order: lower capacity wins, then an idle CPU with zero exit latency, then idle over
		 * busy, then the previous CPU, then keeping the best when both are idle, and lastly lower
		 * util, with ties keeping the best.
		 */
		public boolean select_cpu_same_energy(Core cpu,Core bestCpu, Core prevCpu) {
			boolean new_cpu_is_idle = mSoc.available_idle_cpu(cpu);
			boolean best_cpu_is_idle = mSoc.available_idle_cpu(bestCpu);
			if(mSoc.capacity_orig_of(bestCpu.id) < mSoc.capacity_orig_of(cpu.id)) {
				return false;
			}
			if(mSoc.capacity_orig_of(cpu.id) < mSoc.capacity_orig_of(bestCpu.id)) {
				return true;
			}
			if(best_cpu_is_idle && bestCpu.cluster.getIdleExitLatency(bestCpu.idle) == 0) {
				return false;
			}
			if(new_cpu_is_idle && cpu.cluster.getIdleExitLatency(cpu.idle) == 0) {
				return true;
			}
			if(best_cpu_is_idle && !new_cpu_is_idle) {
				return false;
			}
			if(new_cpu_is_idle && !best_cpu_is_idle) {
				return true;
			}
			if(bestCpu.id == prevCpu.id) {
				return false;
			}
			if(cpu.id == prevCpu.id) {
				return true;
			}
			if(best_cpu_is_idle && new_cpu_is_idle) {
				return false;
			}
			if(bestCpu.util <= cpu.util) {
				return false;
			}
			return true;
		}
		
		/**
		 * QcomEAS selection: find candidates, then take a single idle or previous candidate, or an
		 * idle first candidate for prefer-idle tasks, directly. Otherwise each candidate's energy
		 * is compared against staying on the previous CPU, and result.reason names the path taken.
		 */
		public int walt_find_energy_efficient_cpu(Task p, FEE_RESULT result) {
			long prev_energy = Long.MAX_VALUE;
			long best_energy,cur_energy = 0;
			int best_energy_cpu = p.prevCpu;
			Core first_cpu = null;
			Core prevCpu = mSoc.getCpu(p.prevCpu);
			FBTENV env = new FBTENV();
			walt_get_indicies(p, env);
			Core startCpu = mCpuOrderList.get(env.orderIndex).getFirstCpu();
			env.startCpu = startCpu;
			if(DEBUG) {
			System.out.println("find_energy_efficient_cpu:"+"get_indices:startorder ="+env.orderIndex+", endIndex ="+
					env.endIndex+",startCpu = "+startCpu.id+", prev = "+p.prevCpu+",Task = "+p);
			}
			ArrayList<Core> candidates = new ArrayList<Core>();
			walt_find_best_target(candidates,p,env);
			int weight = candidates.size();
			if(DEBUG) {System.out.println("fbt:"+weight+"candidates found");}
			long delta=0;
			// With no candidate the task stays on its previous CPU.
			if(weight == 0) {
				result.reason = "NONE,PREV";
				return p.prevCpu;
			}else {
				first_cpu = candidates.get(0);
				String endfix = "";
				if(env.fastPath != null) {
					endfix = env.fastPath;
				}
				if(weight == 1 && (mSoc.available_idle_cpu(first_cpu)
							|| first_cpu.id == prevCpu.id)) {
					if(DEBUG) {
					System.out.println("choose first_cpu  "+first_cpu.id+" for 1 candidates found");}
					
					if(first_cpu.id == prevCpu.id) {
						if(mSoc.available_idle_cpu(first_cpu)) {
							result.reason = "ONE,PREV_IDLE"+endfix;
						}else {
							result.reason = "ONE,PREV"+endfix;
						}
					}else if(mSoc.available_idle_cpu(first_cpu)) {
						result.reason = "ONE,IDLE"+endfix;
					}
					return first_cpu.id;
				}
				if(mSoc.available_idle_cpu(first_cpu) &&  p.perferIdle)  {
					if(DEBUG) {
					System.out.println("choose first_cpu "+first_cpu.id+" for cpuidle and perferid");}
					result.reason = "PERFERIDLE,FIRST_IDLE";
					return first_cpu.id;
				}
					
				// A waking task is not yet in prevCpu's util, so its util is added when testing
				// that CPU for overutilization.
				if(p.status == TASK_STATUS_WAKING) {
					delta = p.util;
				}
					
			}
			// Staying is priced only when prevCpu is allowed and not overutilized; otherwise any
			// candidate beats the MAX_VALUE baseline.
			if(p.isCpuAllowed(prevCpu.id)  && !mSoc.__cpu_overutilized(prevCpu, delta) 
				) {
				prev_energy = walt_compute_energy(p, prevCpu,candidates);
				best_energy = prev_energy;
			}else {
				prev_energy = Long.MAX_VALUE;
				best_energy = Long.MAX_VALUE;
			}
			
			if(DEBUG) {System.out.println("prev energy ="+prev_energy);}
			
			for(Core cpu : candidates) {
				if(cpu.id == prevCpu.id) {
					continue;
				}
				
				cur_energy = walt_compute_energy(p, cpu,candidates);
				if(DEBUG) {System.out.println(" energy ="+cur_energy+", for cpu"+cpu.id);}
				if (cur_energy < best_energy) {
					best_energy = cur_energy;
					best_energy_cpu = cpu.id;
				}else {
					if(cur_energy == best_energy 
							&& select_cpu_same_energy(cpu, mSoc.getCpu(best_energy_cpu),prevCpu)) {
						best_energy = cur_energy;
						best_energy_cpu = cpu.id;
					}
				}
			}
			Core bestEnergyCore = mSoc.getCpu(best_energy_cpu);
			if(DEBUG) {
				System.out.println(" best energy ="+best_energy+", for cpu"+best_energy_cpu+" value = "+
					(1.0f*(prev_energy-best_energy)/prev_energy));
			}
			if(DEBUG) {
				bestEnergyCore.dump();
			}
			// Moves off the previous CPU only for a shallow-idle best, when staying was not
			// priced, when the best is the previous CPU, when the saving exceeds 1/32 of the
			// previous energy, or when the best CPU is smaller. With prev 3200 and best 3150, the
			// saving of 50 is under 3200>>5 = 100, so the task stays unless another clause holds.
			if((mSoc.available_idle_cpu(bestEnergyCore) && bestEnergyCore.cluster.getIdleExitLatency(bestEnergyCore.idle)<=1)
				   || prev_energy == Long.MAX_VALUE
				   ||  best_energy_cpu == prevCpu.id
				   || prev_energy - best_energy > (prev_energy>>5)
				   || mSoc.capacity_orig_of(prevCpu.id) > mSoc.capacity_orig_of(best_energy_cpu)){
				if(mSoc.available_idle_cpu(bestEnergyCore) && bestEnergyCore.cluster.getIdleExitLatency(bestEnergyCore.idle)<=1) {
					result.reason = "PREFER_IDLE,CANDIDATES";
				}else {
					result.reason = "BEST_ENERGY,CANDIDATES";
				}
			}else {
				best_energy_cpu = prevCpu.id;
				result.reason = "BEST_ENERGY,PREV";
			}
			if(DEBUG) {System.out.println(" QCOM final choose ="+best_energy_cpu);}
			return best_energy_cpu;
		}
	}
	/**
	 * Outcome of one selection: the path reason, a comparison line filled by Z3EAS when it
	 * disagrees with QcomEAS, and the energy gap in percent.
	 */
	public class FEE_RESULT {
		String reason;
		String output;
		float gap;
	}
	
	public class Energy_RESULT {
		long originPower;
		long power;
	}
	/**
	 * Alternative selector that reuses QcomEAS helpers but builds candidates with its own filter
	 * and prices clusters with the sharebuck and DSU-aware model.
	 */
	class Z3EAS extends QcomEAS{

		private SOC mSoc;
		public Z3EAS(SOC soc) {
			super(soc);
			mSoc = soc;
		}

		/**
		 * True when cpu has full capacity or when no allowed CPU offers more capacity.
		 */
		private boolean isCpuMaxCapAllowed(Task p,int cpu) {
			if(mSoc.capacity_orig_of(cpu) == MAX_UTIL) {
				return true;
			}
			ArrayList<Integer> list = p.getAllowedCpuList();
		    for(Integer i : list) {
		    	if(mSoc.capacity_orig_of(i) > mSoc.capacity_orig_of(cpu)) {
		    		return false;
		    	}
		    }
		    return true;
		}
		
		/**
		 * Collects every allowed, active CPU that is busy or in a zero-latency idle state, fits
		 * the task without overflow, passes the demand test unless it is the largest allowed CPU,
		 * and is not overutilized when busy. The fallback order is most spare capacity after
		 * placing, then most spare before placing, then the first active CPU.
		 */
		private void getCandidates(Task p, ArrayList<Core> candidates) {
			long most_spare_cap = 0;
			Core most_spare_core = null;
			Core most_curent_spare_core = null;
			long most_current_spare_cap = 0; 
			Core active_core = null;
			for(Cluster cl : mSoc.mClusters) {
				for(Core cpu : cl.mCores) {
					if(!p.isCpuAllowed(cpu.id) || !cpu.active() ) {
						continue;
					}
					if(active_core == null) {
						active_core = cpu;
					}
					// Idle CPUs that report a wake-up latency are left out of the candidates and
					// the spare-capacity fallbacks, though one can still be the last-resort active
					// CPU.
					if(mSoc.available_idle_cpu(cpu) && cpu.getIdleExitLatency() >0) {
						continue;
					}
					long new_utill = mSoc.cpu_util_without(cpu, p) + p.util;
					long spare_cap = Math.max(mSoc.capacity_orig_of(cpu.id) - new_utill, 0);
					long current_spare_cap = Math.max(mSoc.capacity_orig_of(cpu.id) - mSoc.cpu_util_without(cpu, p), 0);
					if(current_spare_cap > most_current_spare_cap) {
						most_current_spare_cap = current_spare_cap;
						most_curent_spare_core = cpu;
					}
					if(spare_cap > most_spare_cap){
						most_spare_cap = spare_cap;
						most_spare_core = cpu;
					}
					if(new_utill > mSoc.capacity_orig_of(cpu.id)) {
						continue;
					}
					boolean isBestChoice = isCpuMaxCapAllowed(p,cpu.id);
					if(!z3_task_demand_fits(p,cpu.id) && !isBestChoice) {
						continue;
					}
					if(!mSoc.available_idle_cpu(cpu)) {
						long delta = p.util;
						// A task already running on this CPU is already counted in its util, so no
						// extra delta is added.
						if(p.status == TASK_STATUS_RUNNING && cpu.id == p.currentCpu) {
							delta = 0;
						}
						if(mSoc.__cpu_overutilized(cpu, delta)) {
							continue;
						}
					}
					candidates.add(cpu);
				}
			}
			if(candidates.size() == 0) {
				if(most_spare_core !=null) {
					candidates.add(most_spare_core);
				}else if(most_curent_spare_core != null){
					candidates.add(most_curent_spare_core);
				}else{
					if(active_core != null) {
						candidates.add(active_core);
					}
				}
			}
		}
		
		/**
		 * Fits when util stays under the target load of the frequency that util would select: cap
		 * 201 at load 80 accepts a util of up to 160.
		 */
		private boolean z3_task_demand_fits(Task p,int cpu) {
			Core c = mSoc.getCpu(cpu);
			if(c.cap == MAX_UTIL) {
				return true;
			}
			int margin = mSoc.getCluster(c.clusterId).getTargetLoad(p.util);
			if(c.cap*margin> p.util*100) {
				return true;
			}
			return false;
		}
		
		public long z3_walt_compute_energy(Task p, Core dst_cpu, ArrayList<Core> candidates) {
			return z3_walt_compute_energy(p, dst_cpu, candidates,true);
		}
		
		
		
		/**
		 * Clears every cluster's cached sharebuck energy so that a shared pair is computed once
		 * per evaluation.
		 */
		private void restShareBuckPower() {
			for(Cluster cl : mSoc.mClusters) {
				cl.shbEnergy = -1L;
			}
		}
		/**
		 * Energy of placing p on dst_cpu. Clusters touched by the candidates or by the current CPU
		 * use the sharebuck model when they share a rail with a brother or the DSU, and the
		 * per-cluster model otherwise; each cluster's figures go into r when it is given.
		 */
		public long z3_walt_compute_energy(Task p, Core dst_cpu, ArrayList<Core> candidates,boolean discount,PowerResult r) {
			long energy = 0;
			restShareBuckPower();
			for(Cluster cl : mSoc.mClusters) {
				if(cl.intersects(candidates) || cl.contains(mSoc.getCpu(p.currentCpu))) {
					if(cl.shareBuckBro != -1 || cl.sharebuckWithDsu) {
						energy += z3_sharebuck_compute_energy(p,dst_cpu,cl,cl.shareBuckBro,r,cl.sharebuckWithDsu);
					}else {
						energy += z3_walt_pd_compute_energy(p,dst_cpu,cl,discount,r);
					}
				}
			}
			return energy;
		}
		
		public long z3_walt_compute_energy(Task p, Core dst_cpu, ArrayList<Core> candidates,boolean discount) {
			return z3_walt_compute_energy(p, dst_cpu, candidates,discount,null);
		}
		
		/**
		 * Per-cluster figures from shb_update_pd_util for one placement.
		 */
		class sharebuck_params {
			long max_util;
			long sum_util;
			int target_load;
			float origin_power;
			int freq;
		}
		
		/**
		 * Like z3_walt_pd_compute_energy without a discount: predicted sum and max util, with max
		 * scaled by the target-load margin and capped, then the frequency and plain power.
		 */
		private void shb_update_pd_util(Task p,Core dest_cpu,sharebuck_params r,Cluster cl) {
			long max_util = 0;
			long 	sum_util = 0;
			long cpu_util =0;
				for(Core c : cl.mCores) {
					cpu_util = Math.min(mSoc.capacity_of(cl.mCores.get(0).id), 
								cpu_util_next_walt(c,p,dest_cpu)
							);
					sum_util += cpu_util;
					max_util = Math.max(cpu_util, max_util);
				}
			int targetLoad = cl.getTargetLoad(max_util);
			int margin = cl.getSchedMargin(max_util);
			max_util = max_util*margin >> 10;
			max_util = Math.min(mSoc.capacity_of(cl.mCores.get(0).id),max_util);
			int freq = cl.mFreqtab[cl.utilToIndex((int) max_util)];
			long power = cl.calcPower(sum_util,max_util);
			r.max_util = max_util;
			r.sum_util = sum_util;
			r.target_load = targetLoad;
			r.origin_power = power;
			r.freq = freq;
		}
		
		/**
		 * Prices a cluster together with its brother or the DSU using the shared-voltage tables
		 * and returns the energy of both. Each side's energy is the shared-voltage power scaled by
		 * sum_util/mCapMax, but never below its own-rail power.
		 */
		public long z3_sharebuck_compute_energy(Task p, Core dest_cpu ,Cluster cl,int broIndex,PowerResult result,boolean sharebuckDsu) {
			sharebuck_params r = new sharebuck_params();
			sharebuck_params rBro = new sharebuck_params();
			float cost_bro = 0;
			int opp = -1;
			long fixedPowerBro = 0;
			Cluster bro = null;
			if(broIndex != -1)
				bro = mSoc.getCluster(broIndex);
			// already accounted for together with its sharebuck brother
			if(cl.shbEnergy != -1 && (bro == null || bro.shbEnergy != -1)) {
				return 0;
			}
			shb_update_pd_util(p,dest_cpu,r,cl);
			if(bro != null){
				shb_update_pd_util(p,dest_cpu,rBro,bro);
			}
			if(sharebuckDsu) {
				//dsu index is chosen by target load of each cluster;
				opp = mSoc.mDsu.getDsuWorkingOppIndex(result,p,dest_cpu,this);
				//write into max util
				rBro.max_util = opp;
				if(result != null) {
					result.dsuIndex = opp;
				}
			}
			// With a DSU, rBro.max_util now holds the DSU opp, matching the second index of the
			// DSU sharebuck table; opp 0 falls back to the single-cluster table inside
			// getSharebuckPowerCost.
			float cost = cl.getSharebuckPowerCost((int)r.max_util , (int) rBro.max_util);
			if(bro != null) {
				cost_bro = bro.getSharebuckPowerCost((int)rBro.max_util , (int) r.max_util);
			}
			cl.shbEnergy = (long) (1.0f*cl.getSharebuckPowerCost((int)
					r.max_util , (int) rBro.max_util)
					*r.sum_util/cl.mCapMax);
			if(bro != null) {
				bro.shbEnergy = (long) (1.0f*bro.getSharebuckPowerCost((int) rBro.max_util , (int) r.max_util)
						*rBro.sum_util/bro.mCapMax);
				// Each side takes the higher of its own-rail power and the shared-voltage power.
				bro.shbEnergy = (long) Math.max(rBro.origin_power, bro.shbEnergy);
				// Fixed power divides by the Dhrystone-to-user factor, which is 1.0 when no IPC is
				// configured.
				fixedPowerBro =(long)( bro.shbEnergy/bro.getDhryPowerToUserPowerFactor());//fix power
			}
			cl.shbEnergy = (long) Math.max(r.origin_power, cl.shbEnergy);
			long fixedPower = (long) (cl.shbEnergy/cl.getDhryPowerToUserPowerFactor());//fixPower;
			if(DEBUG) {
				String dsuDebug = "";
				if(sharebuckDsu) {
					dsuDebug =",dsu working opp:"+opp+"@freq"+mSoc.mDsu.getDsuWoringFreq(opp)+"@vol"+mSoc.mDsu.getDsuWorkingVoltage(opp);
				}
				System.out.println("z3_shb_power: dst_cpu:"+dest_cpu+" cl:"+cl.clusterId+",origiPower:"+
					r.origin_power+",sharebuckPower ="+cl.shbEnergy+", MAX_UTIL:"+r.max_util+",Freq ="+r.freq+",sum_util =" +r.sum_util
					+",cost = "+cost+dsuDebug);
				if(bro != null) {
					System.out.println("z3_shb_power: dst_cpu:"+dest_cpu+" bro:"+bro.clusterId+",origiPower:"+
					rBro.origin_power+",sharebuckPower ="+bro.shbEnergy+", MAX_UTIL:"+rBro.max_util+", freq ="+
							rBro.freq+",sum_util ="+rBro.sum_util+",cost ="+cost_bro);
				}
			}
			if(result != null) {
				// Usage and active percent are relative to the capacity at the chosen frequency.
				result.updateClusterPower(cl.clusterId, (long) r.origin_power, 
					 cl.shbEnergy,  fixedPower,
					 r.sum_util, r.max_util, 
					r.freq, 100.0f*r.sum_util/(cl.getUtilCap((int) r.max_util)), 100.0f*(r.max_util)/cl.getUtilCap((int) r.max_util)
				);
				if(bro != null) {
					result.updateClusterPower(bro.clusterId, (long) rBro.origin_power, 
							 bro.shbEnergy, fixedPowerBro,
							 rBro.sum_util, rBro.max_util, 
							 rBro.freq,100.0f*rBro.sum_util/(bro.getUtilCap((int) rBro.max_util)), 100.0f*(rBro.max_util)/bro.getUtilCap((int) rBro.max_util)
					);
				}
			}
			return cl.shbEnergy + (bro!= null ? bro.shbEnergy : 0);
		}
		
		public long z3_walt_pd_compute_energy(Task p, Core dest_cpu ,Cluster cl,boolean discount) {
			return z3_walt_pd_compute_energy(p, dest_cpu, cl,discount,null);
		}
		
		/**
		 * Per-cluster energy with a margin-scaled max util; r receives the undiscounted power, and
		 * only the returned value is discounted.
		 */
		public long z3_walt_pd_compute_energy(Task p, Core dest_cpu ,Cluster cl,boolean discount,PowerResult r) {
			long max_util = 0;
			long 	sum_util = 0;
			long cpu_util =0;
			for(Core c : cl.mCores) {
				cpu_util = Math.min(mSoc.capacity_of(cl.mCores.get(0).id),  cpu_util_next_walt(c,p,dest_cpu));
				sum_util += cpu_util;
				max_util = Math.max(cpu_util, max_util);
			}
			int targetLoad = cl.getTargetLoad(max_util);
			long util_orig = max_util;
			int freqorig =cl.mFreqtab[cl.utilToIndex((int) max_util)];
			int margin = cl.getSchedMargin(max_util);
			
			long orig_util= Math.min(mSoc.capacity_of(cl.mCores.get(0).id),max_util);
			// Max util 400 at target load 80 gets margin 1280 and becomes 500 before capping to
			// the first core's capacity.
			max_util = max_util*margin >> 10;
			max_util = Math.min(mSoc.capacity_of(cl.mCores.get(0).id),max_util);
			int freq = cl.mFreqtab[cl.utilToIndex((int) max_util)];
			long power = cl.calcPower(sum_util,max_util);
			long origin = power;
			int currentCap = cl.getUtilCap((int) max_util);
			int cpuUsage = (int) (100*sum_util/currentCap);
			long powerDiscount = 1024;
			long fixedPower = (long) (power/cl.getDhryPowerToUserPowerFactor());//fixPower;
			if(r != null){
				r.updateClusterPower(cl.clusterId, power,power,fixedPower,sum_util,max_util, freq,
						100.0f*sum_util/currentCap,100.0f*max_util/currentCap);
			}
			// The previous-CPU discount overrides the idle one; both are 994, so 10240 becomes
			// 10240*994>>10 = 9940.
			if(discount) {
				if(mSoc.available_idle_cpu(dest_cpu) && p.perferIdle) {
					powerDiscount = POWER_IDLE_DISCOUNT;
				}
				if(dest_cpu.id == p.prevCpu) {
					powerDiscount = POWER_PREV_DISCOUNT;
				}
				power = power*powerDiscount >> 10; 
			}
			if (DEBUG) {
				System.out.println("z3pd_power: "+" for dst_cpu :"+dest_cpu.id+"current Cluster:"+cl.clusterId
					+",max_util = "+orig_util+", sum_util="+sum_util+",power = "+power+", targetload = "+targetLoad
					+", usage = "+cpuUsage+"Freq = "+freq+", margin = "+margin+",discount = "+powerDiscount
					+", origin power = "+origin+"origutil ="+util_orig+"freq orig"+freqorig);
			}
			return power;
		}
		
		/**
		 * Prices every cluster, without discounts, by passing all CPUs as candidates; used for
		 * whole-SOC comparisons and reporting.
		 */
		public long z3_walt_compute_total_energy(Task p, Core dst_cpu,PowerResult r)  {
			ArrayList<Core> candidates = new ArrayList<Core>();
			candidates.addAll(mSoc.mCpus.values());
			return z3_walt_compute_energy(p, dst_cpu, candidates,false,r);
		}
		
		public long z3_walt_compute_total_energy(Task p, Core dst_cpu)  {
			return z3_walt_compute_total_energy(p, dst_cpu,null);
		}
		
		@Override
		public int walt_find_energy_efficient_cpu(Task p, FEE_RESULT result) {
			long best_energy = Long.MAX_VALUE;
			long cur_energy = 0;
			int best_energy_cpu = p.prevCpu;
			Core prevCpu = mSoc.getCpu(p.prevCpu);
			if(DEBUG) {
				System.out.println("walt_find_energy_efficient_cpu: prev = "+p.prevCpu+",Task = "+p);
			}
			int qcpu = super.walt_find_energy_efficient_cpu(p, result);
			ArrayList<Core> candidates = new ArrayList<Core>();
			getCandidates(p, candidates);
			for(Core cpu : candidates) {
				if(DEBUG) {
					cpu.dump();
				}
				cur_energy = z3_walt_compute_energy(p, cpu,candidates);
				if(DEBUG) {
					System.out.println(" energy ="+cur_energy+", for cpu"+cpu.id);
				}
				if (cur_energy < best_energy) {
					best_energy = cur_energy;
					best_energy_cpu = cpu.id;
				}else {
					if(cur_energy == best_energy 
							&& select_cpu_same_energy(cpu, mSoc.getCpu(best_energy_cpu),prevCpu)) {
						best_energy = cur_energy;
						best_energy_cpu = cpu.id;
					}
				}
			}
			if(DEBUG) {
				System.out.println("Z3:best_energy_cpu ="+best_energy_cpu+",Qcom:"+qcpu);
			}
			if(best_energy_cpu != qcpu) {
				long z3Power  = z3_walt_compute_total_energy(p, mSoc.getCpu(best_energy_cpu));
				long qPower = z3_walt_compute_total_energy(p, mSoc.getCpu(qcpu));
				// The gap is the percent of whole-SOC energy that the Z3 choice saves, rounded to
				// two decimals: 900 against 1000 gives 10.0, and a negative gap means the Z3
				// choice costs more.
				float gap = 100f - 100f*z3Power/qPower; 
				gap = Math.round(gap*100)/100f;
				String config = "";
				for(int i=0; i<CORE_COUNT;i++) {
					config+=":"+mSoc.getCpu(i).util;
				}
				// Output line: task util, the ':'-separated util of each CPU, then the Z and Q
				// choices, the QcomEAS reason, and g followed by the gap.
				String output = p.util+config+"Z"+best_energy_cpu+"Q"+qcpu+result.reason+"g"+gap;
				result.output =output;
				result.gap = gap;
			}
			return qcpu;
		}
		
		/**
		 * Pure Z3 selection without discounts; result is reset, then filled with the whole-SOC
		 * breakdown for the chosen CPU, which is returned.
		 */
		public int walt_find_energy_efficient_cpu(Task p, PowerResult result) {
			FEE_RESULT fee = new FEE_RESULT();
			long best_energy = Long.MAX_VALUE;
			long cur_energy = 0;
			int best_energy_cpu = p.prevCpu;
			Core prevCpu = mSoc.getCpu(p.prevCpu);
			if(DEBUG) {
				System.out.println("walt_find_energy_efficient_cpu: prev = "+p.prevCpu+",Task = "+p);
				// QcomEAS runs here only to print its choice when debugging.
				int qcpu = super.walt_find_energy_efficient_cpu(p, fee);
				System.out.println("Util = "+p.util+"QCPU ="+qcpu);
			}
			result.rest();
			ArrayList<Core> candidates = new ArrayList<Core>();
			getCandidates(p, candidates);
			for(Core cpu : candidates) {
				if(DEBUG) {
					cpu.dump();
				}
				cur_energy = z3_walt_compute_energy(p, cpu,candidates,false);
				if(DEBUG) {
					System.out.println(" energy ="+cur_energy+", for cpu"+cpu.id);
				}
				if (cur_energy < best_energy) {
					best_energy = cur_energy;
					best_energy_cpu = cpu.id;
				}else {
					if(cur_energy == best_energy 
							&& select_cpu_same_energy(cpu, mSoc.getCpu(best_energy_cpu),prevCpu)) {
						best_energy = cur_energy;
						best_energy_cpu = cpu.id;
					}
				}
			}
			long z3Power  = z3_walt_compute_total_energy(p, mSoc.getCpu(best_energy_cpu),result);
			if(DEBUG) {
			System.out.println("Z3:best_energy_cpu ="+best_energy_cpu+",totalPower"+z3Power+
					"for task:"+p
					);}
			return best_energy_cpu;
		}
		/**
		 * Same as the PowerResult overload, but also runs QcomEAS to record the candidate count
		 * and, when both agree through a QcomEAS path that is not energy-based, that path's
		 * reason.
		 */
		public int walt_find_energy_efficient_cpu(Task p, PowerResult result,FastPathResult r) {
			FEE_RESULT fee = new FEE_RESULT();
			long best_energy = Long.MAX_VALUE;
			long cur_energy = 0;
			int best_energy_cpu = p.prevCpu;
			Core prevCpu = mSoc.getCpu(p.prevCpu);
			int qcpu = super.walt_find_energy_efficient_cpu(p, fee);
			result.rest();
			r.reset();
			ArrayList<Core> candidates = new ArrayList<Core>();
			getCandidates(p, candidates);
			for(Core cpu : candidates) {
				if(DEBUG) {
					cpu.dump();
				}
				cur_energy = z3_walt_compute_energy(p, cpu,candidates,false);
				if(DEBUG) {
					System.out.println(" energy ="+cur_energy+", for cpu"+cpu.id);
				}
				if (cur_energy < best_energy) {
					best_energy = cur_energy;
					best_energy_cpu = cpu.id;
				}else {
					if(cur_energy == best_energy 
							&& select_cpu_same_energy(cpu, mSoc.getCpu(best_energy_cpu),prevCpu)) {
						best_energy = cur_energy;
						best_energy_cpu = cpu.id;
					}
				}
			}
			long z3Power  = z3_walt_compute_total_energy(p, mSoc.getCpu(best_energy_cpu),result);
			if(DEBUG) {
			System.out.println("Z3:best_energy_cpu ="+best_energy_cpu+",totalPower"+z3Power+
					"for task:"+p
					);
			}
			r.candidatesSize = candidates.size();
			// A reason starting with BEST_ENERGY, or equal to PREFER_IDLE,CANDIDATES, came from
			// the energy comparison, so only the direct paths count as a fast path.
			if(qcpu ==best_energy_cpu &&
					!(fee.reason.startsWith("BEST_ENERGY") 
					|| fee.reason.equals("PREFER_IDLE,CANDIDATES"))) {
				r.qFastPath = fee.reason;
			}
			
			return best_energy_cpu;
		}
	}
	
	/**
	 * Filled by the FastPathResult overload and reset at the start of each call.
	 */
	public static class FastPathResult {
		int candidatesSize = 0;
		String qFastPath = "";
		public void reset() {
			candidatesSize = 0;
			qFastPath = "";
		}
	}
	
	/**
	 * Sweeps task util from 1 to 1024 from CPU 7 without enqueueing, so every call sees the same
	 * core state; r is overwritten each time.
	 */
	public void unityMainCases() {
		DEBUG = false;
		PowerResult r = new PowerResult();
		for(int i =1; i<= 1024;i++) {
			Task p = new Task(1001,7,i,0xfff,false);
			int cpu = mZ3EAS.walt_find_energy_efficient_cpu(p,r);
			System.out.println("UTIL= "+i+ "CPU = "+cpu);
		}
	}

	/**
	 * Places five tasks one after another, each enqueued before the next so later choices see the
	 * earlier load; debug output is on only for the last task, with util 157.
	 */
	public void yuanshenCases() {
		DEBUG = false;
		PowerResult r = new PowerResult();
		enqueueTaskAndUpdatePower(1001,3,46,r);
		enqueueTaskAndUpdatePower(1002,3,9,r);
		enqueueTaskAndUpdatePower(1003,3,15,r);
		enqueueTaskAndUpdatePower(1004,3,7,r);
		DEBUG = true;
		enqueueTaskAndUpdatePower(1005,3,157,r);
		DEBUG = false;
	}
	public void concurretAppCases() {};
	/**
	 * Empties every core back to WFI idle.
	 */
	public void restEnv() {
		for(Core cpu : mSoc.mCpus.values()) {
			cpu.dequeueTaskAll();
		}
	}
	/**
	 * Selects a CPU with the pure Z3 model, enqueues the task there and returns that CPU; r holds
	 * the power breakdown for the placement.
	 */
	public int enqueueTaskAndUpdatePower(int pid,int prevCpu,int util,PowerResult r) {
		Task p = new Task(pid,prevCpu,util,0xfff,false);
		int cpu = mZ3EAS.walt_find_energy_efficient_cpu(p,r);
		mSoc.mCpus.get(cpu).enqueueTask(p);
		return cpu;
	}
	/**
	 * Loads CPUs 0-5 with fixed tasks, then sweeps the tested task's util from 1 to 1024 with the
	 * comparing selector; the tested tasks are not enqueued.
	 */
	public void unityMainCasesPerferIdleExcludeELP() {
		Task unityRender = new Task(1002,4,400);
		Task UnityWorker1 = new Task(1003,3,100);
		Task UnityWorker2= new Task(1004,2,95);
		Task UnityWorker3= new Task(1005,1,60);
		Task UnityWorker4= new Task(1006,0,60);
		Task UnityWorker5= new Task(1007,0,200);
		mSoc.mCpus.get(0).enqueueTask(UnityWorker4);
		mSoc.mCpus.get(1).enqueueTask(UnityWorker3);
		mSoc.mCpus.get(2).enqueueTask(UnityWorker2);
		mSoc.mCpus.get(3).enqueueTask(UnityWorker1);
		mSoc.mCpus.get(4).enqueueTask(unityRender);
		mSoc.mCpus.get(5).enqueueTask(UnityWorker5);
		FEE_RESULT result =new FEE_RESULT();
		for(int i =1; i<= 1024;i++) {
			Task unityMain = new Task(1001,4,i,0xfff,false);
			int cpu = mZ3EAS.walt_find_energy_efficient_cpu(unityMain,result);
		}
	}

	/**
	 * Histogram of energy gaps for one QcomEAS reason, bucketed by the integer part of the gap.
	 */
	public class EASResult {
		String reason;
		long totalCount ;
		float mGapSum;
		HashMap<Integer, Long> mPercent = new HashMap<Integer, Long>();
		public EASResult(String res) {
			this.reason = res;
		}
		public void update(float gap) {
			// The cast truncates toward zero: gap 3.7 lands in bucket 3 and -0.5 in bucket 0.
			int index = (int) gap;
			Long count = mPercent.get(index);
			if(count == null) {
				count =0l;
			}
			count +=1;
			totalCount++;
			mPercent.put(index, count);
			this.mGapSum +=gap;
		}
		public void dump(long caseCount) {
			dump(caseCount,null);
		}
		public void dump(long caseCount,StringBuilder sb) {
			// Average gap over the recorded cases and their share of all simulated cases: 50 of
			// 2000 cases is 2.5 percent.
			float average = mGapSum/totalCount;
			float percent =  100f*totalCount/caseCount; 
			String s = this.reason+"\t "+totalCount+"\t"+percent+"% \t"+average;
			System.out.println(s);
			if(sb != null) {
				sb.append(s+"\n");
			}
			for(Integer i : mPercent.keySet()) {
				s = i+"\t "+mPercent.get(i)+" \t"+ 100f*mPercent.get(i)/totalCount +"%";
				System.out.println(s);
				if(sb != null) {
					sb.append(s+"\n");
				}
			}
		}
	}
	
	/**
	 * Exhaustive sweep: CPU0 util in steps of 20, CPUs 1-3 fixed at 100, 50 and 120, CPUs 4-7 in
	 * steps of 40 below capacity, and for each mix a tested task util from 1 to 1024.
	 * Disagreements that save at least 1 percent are written to targetFile, and per-reason
	 * histograms to targetFile.result.
	 */
	public void unityMainCasesLoop(String targetFile,boolean perferIdle) {
		long count  = 0;
		FEE_RESULT result =new FEE_RESULT();
		StringBuilder sb = new StringBuilder();
		HashMap<String, EASResult> resultMap = new HashMap<String,EASResult>(); 
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = sd.format(new Date());
		sb.append("begin"+date+", perferIdle :"+perferIdle);
		Util.appendStringBufferToFile(sb, targetFile, false);
		System.out.println(date+" unityMainCasesLoop for:"+targetFile);
		for(int i0 =0 ;i0 <=mSoc.capacity_orig_of(0);i0+=20) {
			// At util 0, CPU0 is left as it is rather than detached.
			if(i0 >0) {
				Task UnityWorker0 = new Task(1010,0,i0);
				// Detach replaces the core's load with this single task; a zero-util task is not
				// queued, which leaves the core idle.
				mSoc.mCpus.get(0).enqueueTask(UnityWorker0,true);
			}
			System.out.println(sd.format(new Date())+" C0 loop"+i0);
			for(int i1 =100; i1 <=100; i1+=20) {
				Task UnityWorker1 = new Task(1010,0,i1);
				mSoc.mCpus.get(1).enqueueTask(UnityWorker1,true);
				for(int i2 =50;i2 <=50; i2+=20) {
					Task UnityWorker2 = new Task(1010,0,i2);
					mSoc.mCpus.get(2).enqueueTask(UnityWorker2,true);
					for(int i3 = 120;i3<=120; i3+=20) {
						Task UnityWorker3 = new Task(1010,0,i3);
						mSoc.mCpus.get(3).enqueueTask(UnityWorker3,true);
						for(int i4 = 0; i4< mSoc.capacity_orig_of(4); i4+=40) {
							Task UnityWorker4 = new Task(1010,0,i4);
							mSoc.mCpus.get(4).enqueueTask(UnityWorker4,true);
							for(int i5 = 0; i5< mSoc.capacity_orig_of(5); i5+=40) {
								Task UnityWorker5= new Task(1010,0,i5);
								mSoc.mCpus.get(5).enqueueTask(UnityWorker5,true);
								for(int i6 = 0; i6< mSoc.capacity_orig_of(6); i6+=40) {
									Task UnityWorker6= new Task(1010,0,i6);
									mSoc.mCpus.get(6).enqueueTask(UnityWorker6,true);
									for(int i7 = 0; i7< mSoc.capacity_orig_of(7); i7+=40) {
										Task UnityWorker7= new Task(1010,0,i7);
										mSoc.mCpus.get(7).enqueueTask(UnityWorker7,true);
										for(int i =1; i<= 1024;i++) {
											// Mask 0x00FF allows CPU ids 0-7.
											Task unityMain = new Task(1001,4,i,0x00FF,perferIdle);
											// Reason and output are cleared before each call
											// because the comparing selector fills output only on
											// disagreement.
											result.reason ="";
											result.output="";
											int cpu = mZ3EAS.walt_find_energy_efficient_cpu(unityMain,result);
											if(result.output!=null && !(result.output.equals(""))) {
												if(result.gap >= 1) {
													EASResult resoncount = resultMap.get(result.reason);
													if(resoncount == null) {
														resoncount = new EASResult(result.reason);
														resultMap.put(result.reason, resoncount);
													}
													resoncount.update(result.gap);
													Util.appendStringToFile(result.output, targetFile,true);
												}
											}
											count++;
										}	
									}
								}
							}
						}
					}
				}
			}
		}
		System.out.println("unityMainCasesLoop :"+count+"cases simulated");
		sb = new StringBuilder();
		for(String key : resultMap.keySet()) {
			 EASResult resoncount = resultMap.get(key);
			 resoncount.dump(count,sb);
		}
		Util.appendStringBufferToFile(sb, targetFile+".result",false);
	}
	
	public void prepareSystemContext(String targetFile,boolean perferIdle) {
		DEBUG = false;
		yuanshenCases();
	}
	
	public void startSim(String tagetFile,boolean perferIdle) {
		prepareSystemContext(tagetFile,perferIdle);
	}
	/**
	 * Optional arguments are the result file path, then a prefer-idle flag; the SOC configuration
	 * path is fixed.
	 */
	public static void main(String[] args) {
		String targetFile = "benchmark/EAS/result.txt";
		boolean perferIdle = false;
		if(args.length >0) {
			targetFile = args[0];
			if(args.length >1) {
				perferIdle = Boolean.valueOf(args[1]);
			}
		}
		System.out.println("start EAS SIM : "+targetFile+", perferidle = "+perferIdle);
		EASSimulation eas = new EASSimulation("benchmark/EAS/z3_b0_1.8.txt");
		eas.startSim(targetFile,perferIdle);
		System.out.println("Done");
	}
	
	
}
