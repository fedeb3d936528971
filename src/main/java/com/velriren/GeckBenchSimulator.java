/*
 * Simulates a multi-cluster processor running one copy of a fixed-size workload per core, tick by
 * tick, and turns the elapsed ticks into an estimated score. main sets a power budget, and work
 * loads the SoC tables through EASSimulation before searching every per-cluster core count and
 * frequency index for the highest MIPS under that budget. Each candidate is a fresh instance built
 * by initTestCase. doSimLoop then runs the winner: a core that finishes takes over the task of a
 * slower core. In mode 1, whenever a core goes idle, the search reruns for the cores still
 * running, and tasks migrate to the new layout. Instances share the SoC object, while mCPUs (kept
 * fastest first), mClusters and mCurrentPower are per instance and must be filled by initTestCase
 * before doSimLoop.
 */
package com.velriren;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class GeckBenchSimulator {
	static final int MAX_LITTLE_COUNT = 4;
	static final int MAX_MID_COUNT = 2;
	static final int MAX_BIG_COUNT = 2;
	static final int MAX_PRIME_COUNT = 1;
	static final int MAX_EXTRA_COUNT = 1;
	
	static final boolean USE_DYNAMIC_CPU_COUNT = true;
	
	/**
	 * Leaves the mid count and index at zero and mSoc unset, so this instance carries only the
	 * counts and indexes it is given.
	 */
	public GeckBenchSimulator(int littleCount, int littleIndex,
			 	int bigCount, int bigIndex,
			 	int PrimeCount, int primeIndex) {
		  mLittleCount = littleCount ;
		  mLittleIndex = littleIndex ;
		  mBigCount = bigCount ;
		  mBigIndex = bigIndex ;
		  mPrimeCount = PrimeCount ;
		  mPrimeIndex = primeIndex ;
		  mExtraCount = 0;
	}
	
	public GeckBenchSimulator(int littleCount, int littleIndex,
			 	int bigCount, int bigIndex,
			 	int PrimeCount, int primeIndex,
			 	int extraCount, int extraIndex) {
		  mLittleCount = littleCount ;
		  mLittleIndex = littleIndex ;
		  mBigCount = bigCount ;
		  mBigIndex = bigIndex ;
		  mPrimeCount = PrimeCount ;
		  mPrimeIndex = primeIndex ;
		  mExtraCount = extraCount;
		  ExtraIndex = extraIndex;
	}
	
	/**
	 * Used by the search for each candidate; passing the caller's SoC makes every candidate price
	 * power and MIPS from the same tables.
	 */
	public GeckBenchSimulator(
			int littleCount, int littleIndex,
			int midCount, int midIndex,
			int bigCount, int bigIndex,
			int PrimeCount, int primeIndex,
			int extraCount, int extraIndex,
			EASSimulation.SOC soc) {
		mLittleCount = littleCount;
		mMidCount = midCount;
		mMidIndex = midIndex;
		mLittleIndex = littleIndex;
		mBigCount = bigCount;
		mBigIndex = bigIndex;
		mPrimeCount = PrimeCount;
		mPrimeIndex = primeIndex;
		mExtraCount = extraCount;
		ExtraIndex = extraIndex;
		mSoc = soc;
	}

	
	/**
	 * main uses this form, and work then fills mSoc from the config file before anything reads it.
	 */
	public GeckBenchSimulator() {
		
	}
	
	

	/**
	 * One workload copy: mInstructions is what is left to run, and onCPU is the id of the last
	 * core that took it.
	 */
	private class Task {
		long mInstructions ;
		int  onCPU = -1 ;
		
		public Task(long instr) {
			  mInstructions = instr ;
		}
		
		// excute delta cycles on it 
		// return : is task done ?
		public int exe(int delta) {
			mInstructions -= delta ;
			if (mInstructions<=0) {
				mInstructions = 0 ;
				return 1 ;
			}
			return 0 ;
		}
		
		boolean valid() {
			if (mInstructions > 0 ) {
				return true ;
			} else {
				return false ;
			}
		}
		
		String dumpToString() {
			return "task:" + onCPU + ", mInstr=" + mInstructions;
		}
	}
	
	/**
	 * Configured counts in little|big|prime|extra order; the mid count is not part of this string.
	 */
	String getCLusterConfig() {
		return mLittleCount + "|" + mBigCount + "|" + mPrimeCount + "|"+ mExtraCount;
	}
	
	/**
	 * Counts only cores in STATE_RUNNING, in little|mid|big|prime|extra order; absent cluster
	 * types are created empty on lookup and so show 0.
	 */
	String getClusterOnlineConfig() {
		Cluster little = getOrCreateCluster(CLUSTER_LITTLE);
		Cluster mid = getOrCreateCluster(CLUSTER_MID);
		Cluster big = getOrCreateCluster(CLUSTER_BIG);
		Cluster prime = getOrCreateCluster(CLUSTER_PRIME);
		Cluster extra = getOrCreateCluster(CLUSTER_EXTRA);
		return little.getCurrentRuningCores() + "|"+ mid.getCurrentRuningCores() + "|"  +
				big.getCurrentRuningCores() + "|" + prime.getCurrentRuningCores() + "|" + extra.getCurrentRuningCores();
	}
	
	
	String getFreqConfig() {
		return mLittleIndex + "|" + mMidIndex + "|" + mBigIndex + "|" + mPrimeIndex + "|" + ExtraIndex;
	}
	
	/**
	 * Reshapes this instance toward a search result: clusters only gain cores here, each new one
	 * an idle copy of the candidate's first core. Every core of the cluster then gets the
	 * candidate's frequency, power and KIPS. Frequency indexes are copied, but the configured
	 * counts are not.
	 */
	private void changeToCandidate(GeckBenchSimulator temp) {
		for ( Cluster cl : temp.mClusters.values()) {
			Cluster cur = getOrCreateCluster(cl.type);
			// For example, a candidate with 3 big cores against 2 here adds one idle big core; a
			// negative delta skips the loop and leaves existing cores as they are.
			int delta = cl.mCPUs.size() - cur.mCPUs.size();
			for (int i =0; i<delta; i++) {
				cur.addOneIdleCpu(this, cl.getOneCpu());
			}
			// change cpu info
			cur.updateCPUInfo(cl);
		}

		mLittleIndex = temp.mLittleIndex ;
		mMidIndex = temp.mMidIndex ;
		mBigIndex = temp.mBigIndex  ;
		mPrimeIndex = temp.mPrimeIndex  ;
		ExtraIndex = temp.ExtraIndex  ;
	}

	
	/**
	 * Called by doSimLoop after a core went idle. Searches for the best layout using exactly as
	 * many cores as are still running, applies it, moves tasks from clusters running more cores
	 * than the candidate wants to clusters with fewer, then recomputes totals.
	 */
	private void adjustFreqDueToPowerConsumeChangedIfNeeded(long tick, String fileName) {
		if (DEBUG)
			System.out.println("some cores idle ....current power: " + mCurrentPower);
		
		Cluster little = getOrCreateCluster(CLUSTER_LITTLE);
		Cluster mid = getOrCreateCluster(CLUSTER_MID);
		Cluster big = getOrCreateCluster(CLUSTER_BIG);
		Cluster prime = getOrCreateCluster(CLUSTER_PRIME);
		Cluster extra = getOrCreateCluster(CLUSTER_EXTRA);
		int littleCountRAW = little.getCurrentRuningCores();
		int midCountRAW = mid.getCurrentRuningCores();
		int bigCountRAW = big.getCurrentRuningCores();
		int primeCountRAW = prime.getCurrentRuningCores();
		int extraCountRAW = extra.getCurrentRuningCores();
		float currentTotalMips = little.getCurrentRuningCoresMIPS() + 
				big.getCurrentRuningCoresMIPS() + prime.getCurrentRuningCoresMIPS() + extra.getCurrentRuningCoresMIPS() + mid.getCurrentRuningCoresMIPS();
		
		// Used as the exact core-count target, so the candidate spreads the remaining tasks over
		// the same number of cores.
		int currentRunningCores = littleCountRAW + midCountRAW + bigCountRAW + primeCountRAW + extraCountRAW;   // try best to match core count

		GeckBenchSimulator temp = null ;
		{
			temp = getMaxMipsAtPowerBudgetLoop(currentRunningCores, fileName, POWER_THRES_HIGH, true);
		}

		if(temp != null) {
			if (DEBUG) {
				System.out.println("change to candidate freq config : " + temp.getFreqConfig() + " current: " + getFreqConfig());
				System.out.println("change to candidate cluster config : " + temp.getClusterOnlineConfig() + " current: " + getClusterOnlineConfig());
				System.out.println("candidate mips :" + temp.mTotalMips + ", current available mips :" +currentTotalMips);
				System.out.println("candidate  power :" + temp.mTotalPower + ", current power" + mTotalPower);
				for (Task t : mTasks ) {
					System.out.println(t.dumpToString());
				}
				for (Cluster cl : mClusters.values()) {
					for(CPU c : cl.mCPUs) {
						System.out.println(c);
					}	 
				}
			}
			changeToCandidate(temp);
			// Indexed by cluster type 0..4, matching the mClusters keys used below.
			int[] arrayTemp = {temp.mLittleCount, temp.mMidCount, temp.mBigCount, temp.mPrimeCount, temp.mExtraCount};
			
			int[] array = new int[5];
			boolean migration=false;
			
			// All five keys exist here because getOrCreateCluster was called for each type at the
			// top of this method.
			for (int key = 0; key < 5; key++) {
				
				Cluster cl = mClusters.get(key);
				// Positive means the cluster runs more tasks than the candidate wants and must
				// hand some off; negative means it has room. For example, big running 3 against 2
				// gives +1, and prime running 0 against 1 gives -1, so one task moves from big to
				// prime.
				int delta = cl.getCurrentRuningCores() - arrayTemp[key];
				if (delta != 0) {
					array[key] = delta;
					migration=true;
				}
			}
			if (migration == true) {
				for (int key = 0; key < 5; key++) {
					// Each pass moves one task to the first cluster with room and an idle core,
					// then breaks; the loop ends when this cluster's surplus reaches zero.
					while (array[key] > 0) {
						// there are some tasks to be taken
						CPU lower = mClusters.get(key).getOneRunningCpu();

						// find a CPU has no task
						
						for (int u = 0; u < 5; u++) {
							if (array[u] < 0) {
								Cluster cl = mClusters.get(u);
								CPU target = cl.getOneIdleCpu();
								if (target != null) {
									if (DEBUG)
										System.out.println("@tick " + tick + " CPU:" + target.id + "taken CPU:" + lower.id
												+ "task ,left instr :" + lower.getTask().mInstructions);
									// The same Task object moves, so its remaining instructions
									// carry over; the source core is flagged as taken and goes
									// idle, which removes its power from mCurrentPower.
									target.takeTask(lower.getTask());
									lower.taskTaken();
									lower.enterIdle(tick);
									array[u] += 1;
									array[key] -= 1;
									break;
								} else {
									System.out.print ("o merge failed");
								}
							}
						}
						
					}
					
				}if (migration == true) System.out.print ("");
			}	
		}
		// Resets mCurrentPower to the sum over running cores, which gives doSimLoop a new baseline
		// for its power-change check, and appends a printed history row.
		updateWholeCpuInfo(tick, true, fileName);
	}
		
	
	/**
	 * Each history string grows by one "~value@tick" segment per call; doSimLoop writes all of
	 * them into its final result row.
	 */
	void updateChangeHistory(long tick, boolean print, String fileName) {
		
	    // check change
		mFreqChangeHistory += "~" + getFreqConfig() + "@" + tick;
		mConfigChangeHistory += "~" + getClusterOnlineConfig() + "@" + tick;
		mPowerChangeHistory += "~" + mCurrentPower + "@" + tick;
		
		Cluster little = getOrCreateCluster(CLUSTER_LITTLE);
		Cluster mid = getOrCreateCluster(CLUSTER_MID);
		Cluster big = getOrCreateCluster(CLUSTER_BIG);
		Cluster prime = getOrCreateCluster(CLUSTER_PRIME);
		Cluster extra = getOrCreateCluster(CLUSTER_EXTRA);
		
		float currentTotalMips = little.getCurrentRuningCoresMIPS() + 
				mid.getCurrentRuningCoresMIPS() + big.getCurrentRuningCoresMIPS() + prime.getCurrentRuningCoresMIPS() + extra.getCurrentRuningCoresMIPS();

		mMipsChangeHistory += "~" + currentTotalMips + "@" + tick;
		
		// Summed over all five clusters, each already expressed as a percentage of one workload.
		float totalRetire = little.getCurrentRetiredInstr() + 
					big.getCurrentRetiredInstr() + mid.getCurrentRetiredInstr() + prime.getCurrentRetiredInstr() + extra.getCurrentRetiredInstr();  
		mInstrChangeHistoryTotal += "~" + totalRetire + "@" + tick;
		
		// cluster power
		mPowerChangeHistoryLittle += "~" + little.getCurrentRuningCoresPower() + "@" + tick;
		mPowerChangeHistoryMid += "~" + mid.getCurrentRuningCoresPower() + "@"+  tick;
		mPowerChangeHistoryBig += "~" + big.getCurrentRuningCoresPower() + "@" + tick;
		mPowerChangeHistoryPrime += "~" + prime.getCurrentRuningCoresPower() + "@" + tick;
		mPowerChangeHistoryExtra += "~" + extra.getCurrentRuningCoresPower() + "@" + tick;
		// Tick divided by 1e6, followed by total power and then per-cluster running power in
		// little, mid, big, prime, extra order.
		mPowerChangeDebugHistory += "~ " + ((1.0f*tick)/ (1000*1000f)) + "_" + mCurrentPower + "|" + 
				+ little.getCurrentRuningCoresPower() + "|" + mid.getCurrentRuningCoresPower() + "|" + 
				big.getCurrentRuningCoresPower() + "|" + prime.getCurrentRuningCoresPower() + "|" + extra.getCurrentRuningCoresPower() ;
		if (print) {
			printChangeHistory(tick, fileName);
		}
	}
	
	/**
	 * Writes one tab-separated row whose columns follow the second header line in work: time in
	 * seconds (tick/1000), display MIPS and power, then per-cluster power from extra down to
	 * little, then the online and frequency configs. The row goes to stdout and is appended to the
	 * file.
	 */
	void printChangeHistory(long tick, String fileName) {
		Cluster little = getOrCreateCluster(CLUSTER_LITTLE);
		Cluster mid = getOrCreateCluster(CLUSTER_MID);
		Cluster big = getOrCreateCluster(CLUSTER_BIG);
		Cluster prime = getOrCreateCluster(CLUSTER_PRIME);
		Cluster extra = getOrCreateCluster(CLUSTER_EXTRA);
		
		float currentTotalMips = little.getCurrentRuningCoresMIPS() + 
				mid.getCurrentRuningCoresMIPS() + big.getCurrentRuningCoresMIPS() + prime.getCurrentRuningCoresMIPS() + extra.getCurrentRuningCoresMIPS();

		String out = "";
		float time = 1.0f*tick/1000.0f;
		out += "\t" + time + "\t" + mDisplayMips  + "\t" + mDisplayPower;
		out += "\t" + extra.getCurrentRuningCoresPower() + "\t"  + prime.getCurrentRuningCoresPower() +  "\t" + big.getCurrentRuningCoresPower() + "\t" + mid.getCurrentRuningCoresPower() + "\t" + little.getCurrentRuningCoresPower() + "\t" + getClusterOnlineConfig() + "\t" + getFreqConfig();
		System.out.println(out);
		Util.appendStringToFile(out, fileName, true);
		
	}
	
	
	/**
	 * Reached only from CPU.enterIdle on a state change, so each core's power is subtracted once
	 * per transition into idle.
	 */
	void onCPUEnterIdle(CPU idleCore) {
		if (DEBUG) System.out.println("idling.. cpu" + idleCore.id + "power = " + idleCore.power);
		mCurrentPower -= idleCore.power;
	}
	
	/*************************Cluster******************************/
	
	private ArrayList<Task>			mTasks =   new ArrayList<Task>();
	
	
	/**
	 * One core. mKIPS holds MIPS times 1000, and state is one of the STATE_ constants. mTaskTaken
	 * marks a core whose task was moved away, which stops it from executing that task.
	 */
	private class CPU {
		int 	id ;
		float 	mKIPS;
		int 	state;
		float 	power ; // mW
		float 	freq ;  // Ghz
		private Task 	mTask ;
		boolean mTaskTaken ; // when this task on this cpu has been taken by another cpu
		private long  mInstrRetired;
		private int  mIdleTick = 0;
		private int  mRunningTick = 0;
		
		private GeckBenchSimulator sys;
		
		public CPU(int id, float mips) {
			this.id = id ;
			// The MIPS value is scaled by 1000 and truncated, so 1180.0 is stored as 1180000.
			this.mKIPS = (int)(mips*1000);
			this.state = STATE_RUNNING;
		}
		
		public String toString() {
			String task = (mTask!= null)? mTask.dumpToString() : "NULL";
			return ("CPU" + id + ", " + "Task = " + task + ",CurState = " +
					state + "freq = " + freq);
		}
		
		public CPU(GeckBenchSimulator sys, int id, float mips, float power, float freq) {
			this.id = id ;
			this.mKIPS = (int)(mips*1000);
			this.state = STATE_RUNNING;
			this.power = power;
			this.freq = freq;
			this.sys = sys;
		}
		
		/**
		 * Builds an idle core with another core's speed, power and frequency and no task;
		 * addOneIdleCpu uses it to grow a cluster.
		 */
		public CPU(GeckBenchSimulator sys, int id, CPU other) {
			this.id = id ;
			this.mKIPS = other.mKIPS;
			this.state = STATE_IDLE;
			this.power = other.power;
			this.freq = other.freq;
			this.sys = sys;
		}
		
		
		/**
		 * Clearing the taken flag matters for a core that was stolen from earlier, because excute
		 * skips work while the flag is set.
		 */
		public void takeTask(Task in) {
			mTask=in ;
			mTask.onCPU = this.id;
			this.state = STATE_RUNNING;
			mTaskTaken = false; // just in case
		}
			
		public Task getTask() {
			return mTask ;
		}
		
		public void taskTaken() {
			mTaskTaken = true; 
		}

		public int getState() { 
			return state ; 
		}
		
		/**
		 * The guard keeps an already idle core from being subtracted from mCurrentPower twice. A
		 * core in STATE_DONE_EXE still passes the guard.
		 */
		public void enterIdle(long tick) {
			if (state != STATE_IDLE) {
				state = STATE_IDLE;
				if (DEBUG) System.out.println ("CPU " + id + "@ tick " + tick + " IDLE....");
				sys.onCPUEnterIdle(this);
			}
		}
		
		/**
		 * Returns 1 when the task finished this tick (state DONE_EXE), 2 when it is still running,
		 * and 0 when there is no task, the task is empty, or it was taken. A core with mKIPS
		 * 1180000 retires 1,180,000 instructions per tick, which is 1180 million per 1000-tick
		 * second.
		 */
		public int excute(long tick) {
			
			if (!mTaskTaken) {
				if ( mTask != null && mTask.valid()) {
					int delta = (int)(mKIPS*1000/1000);
					mInstrRetired += delta;
					int status = mTask.exe(delta);
					if ( status == 1) {
						if (DEBUG) System.out.println ("CPU " + id + "@ tick " + tick + " Done Executing....");
						mTask = null;
						state = STATE_DONE_EXE ;
						return 1 ;
					} else{
						// after this tick, task not done
						mRunningTick++;
						state = STATE_RUNNING;
					}
					return 2;
				}
			}
			
			// Every tick spent without runnable work counts toward mIdleTick, which doSimLoop
			// reports as idle fractions.
			mIdleTick++;
			enterIdle(tick);
			return 0;
		}
	}
	
	
	/**
	 * A group of cores of one type. Its cores also appear in the simulator's mCPUs list, and freq,
	 * power and mips record the values initCluster used.
	 */
	private class Cluster {
		int type;
		int mCpuCount;
		float freq;
		float power;
		float mips;
		ArrayList<CPU> mCPUs = new ArrayList<CPU>();
		void addCpu(CPU c) { this.mCPUs.add(c); }
		
		/**
		 * The first core serves as the template for speed, power and frequency when another
		 * cluster copies from this one.
		 */
		private CPU getOneCpu() {
			if (mCPUs.size() == 0) {
				return null;
			} else {
				return mCPUs.get(0);
			}
		}
		
		int getCurrentRuningCores() {
			int count=0;
			for (CPU c : mCPUs) {
				if ( c.state == STATE_RUNNING) {
					count++;
				}
			}
			return count;
		}
		
		/**
		 * Any core not in STATE_RUNNING qualifies, including one in STATE_DONE_EXE.
		 */
		CPU getOneIdleCpu() {
			for (CPU c : mCPUs) {
				if ( c.state != STATE_RUNNING) {
					return c;
				}
			}
			return null;
		}
		
		CPU getOneRunningCpu() {
			for (CPU c : mCPUs) {
				if ( c.state == STATE_RUNNING) {
					return c;
				}
			}
			return null;
		}
		
		float getCurrentRetiredInstr() {
			long count = 0 ;
			for (CPU  c : mCPUs) {
				count += c.mInstrRetired;
			}
			// The divisor is WORKLOAD_INSTR in float form, so the result is the percentage of one
			// workload retired by this cluster.
			return 100.0f*count / (2.4995183e11f); // assume there are only one huge task
		}
		
		float getCurrentRuningCoresMIPS() {
			float count = 0 ;
			for (CPU  c : mCPUs) {
				if ( c.state == STATE_RUNNING) {
					// Dividing by 1000 turns KIPS back into MIPS, so the sum is the MIPS of
					// running cores only.
					count += c.mKIPS / 1000.0f; 
				}
			}
			return count;
		}
		
		float getCurrentRuningCoresPower() {
			float count = 0 ;
			for (CPU  c : mCPUs) {
				if ( c.state == STATE_RUNNING) {
					count += c.power; 
				}
			}
			return count;
		}
		
		/**
		 * Copies the other cluster's first-core values onto every core here; does nothing when
		 * that cluster is empty.
		 */
		void updateCPUInfo(Cluster cl) {
			CPU in = cl.getOneCpu();
			if (in != null) {
				updateCPUInfo (in.freq, in.power, in.mKIPS );
			}
		}
		
		public void addOneIdleCpu(GeckBenchSimulator sys, CPU other){
			// The id is the type plus the current size; for example, a big cluster (type 2) with 3
			// cores gives the new core id 5.
			int id = this.type + this.mCPUs.size();
			CPU c = new CPU(sys, id, other);
			mCPUs.add(c);		
			// The simulator runs and totals its own list, kept fastest first.
			int pos = 0;
			while (pos < sys.mCPUs.size() && sys.mCPUs.get(pos).mKIPS >= c.mKIPS) pos++;
			// For example, with KIPS [5000, 5000, 1180] a new 5000 core lands at position 2, after
			// the equal ones and before the slower one.
			sys.mCPUs.add(pos, c);
		}
		
		
		void updateCPUInfo(float freq, float power, float kips) {
			for (CPU c : mCPUs) {
				c.power = power;
				c.freq = freq;
				c.mKIPS = kips;
			}
		}
	}
	
	
	/**
	 * Every core of this instance; after initTestCase it is sorted fastest first, which doSimLoop
	 * and getLowestMIPSCPUWithTaskRunning rely on.
	 */
	private ArrayList<CPU>	   	mCPUs =   new ArrayList<CPU>();
	
	private static final int STATE_IDLE = 0;
	private static final int STATE_DONE_EXE = 1;
	private static final int STATE_RUNNING = 2;
	
	/**
	 * mTotal values cover all running cores, while the mDisplay values leave out cores whose task
	 * was taken; updateWholeCpuInfo fills all of them.
	 */
	private float mTotalMips = 0 ;
	private float mCurrentPower = 0 ;
	
	private float mDisplayMips = 0 ;
	private float mDisplayPower = 0 ;
	
	private float mTotalInstr = 0 ;
	private float mTotalPower = 0 ;
	private float 	mPowerThresLow = 0;
	private float	mPowerThresHigh = 0;
	private int mMaxPrimeFreqIndex;
	private int mMaxBigFreqIndex;
	private int mMaxLittleFreqIndex;
	private int mMaxMidFreqIndex;
	private int mMaxExtraFreqIndex;

	/**
	 * These keys are the same ids used for the EASSimulation clusters and in the switch statements
	 * below.
	 */
	private static final Integer CLUSTER_LITTLE = 0 ;
	private static final Integer CLUSTER_BIG = 2 ;
	private static final Integer CLUSTER_MID = 1;
	private static final Integer CLUSTER_PRIME = 3 ;
	private static final Integer CLUSTER_EXTRA = 4;
	private HashMap<Integer, Cluster> mClusters = new HashMap<Integer, Cluster> ();
	
	/**
	 * An absent type yields a new empty cluster instead of null, which is why callers can read all
	 * five types without checks.
	 */
	private Cluster getOrCreateCluster(int type) {
		Cluster cl = mClusters.get(type);
		if (cl == null){
			cl = new Cluster();
			cl.type = type ;
			mClusters.put(type, cl);
		}
		return cl ;
	}
	
	
	/**
	 * Power comes from the SoC tables at the given frequency index. When the cluster shares a buck
	 * with another, broIndex names that cluster, and its current frequency index feeds the
	 * shared-buck cost instead.
	 */
	private void initCluster(Integer type, int count, long instr, int index, int broIndex , int startIndex) {
		float power = getClusterPower(type,index);
		if (broIndex != -1) {
			power = getShbClusterPower(type, index, getClusterFreqIndex(broIndex));
		}
		float mips = getClusterDMIPS(type,index);
		float freq = getClusterFreq(type, index);
		initCluster(type, count, mips, instr, power, freq, startIndex);
	}
	
	/**
	 * Creates count cores with ids startIndex..startIndex+count-1, each with its own Task of instr
	 * instructions, registered in the task list, mCPUs and the cluster. A count of 0 leaves an
	 * empty cluster.
	 */
	private void initCluster(Integer type, int count, float mips, long instr, float power, float freq, int startIndex) {
		Cluster cl = getOrCreateCluster(type);
		for (int i =0 ; i<count ;i++) {
			CPU cpu = new CPU(this, startIndex+i, mips, power, freq);
			Task t = new Task(instr);
			cpu.takeTask(t);
			mTasks.add(t);
			mCPUs.add(cpu);
			cl.addCpu(cpu);
		}
		
		cl.freq = freq;
		cl.power = power;
		cl.mCpuCount = count;
		cl.mips = mips;
	}
		
	
	private int mLittleIndex  = 0 ;
	private int mBigIndex  = 0 ;
	private int mMidIndex = 0;
	private int mPrimeIndex = 0 ;
	private int ExtraIndex = 0;
	private int mLittleCount = 0 ; 
	private int mBigCount = 0 ;
	private int mMidCount = 0;
	private int mPrimeCount = 0 ;
	private int mExtraCount = 0;
	private boolean BigCluster33 = true;
	/**
	 * Mode 1 builds clusters from the SoC tables and enables retuning in doSimLoop; initTestCase
	 * switches to 0 for its hard-coded layout.
	 */
	private int mode = 1 ; // 1 DVFS only
	private EASSimulation mSim;
	private EASSimulation.SOC mSoc;
	private String mFreqChangeHistory = "";
	private String mConfigChangeHistory = "";
	private String mPowerChangeHistory = "";
	private String mMipsChangeHistory = "";
	private String mInstrChangeHistoryTotal = "";
	private String mPowerChangeHistoryLittle = "";
	private String mPowerChangeHistoryMid = "";
	private String mPowerChangeHistoryBig = "";
	private String mPowerChangeHistoryPrime = "";
	private String mPowerChangeHistoryExtra = "";
	private String mPowerChangeDebugHistory = "";
	
	/**
	 * Fallback IPC values used by getClusterDMIPS when the SoC cluster's gb value is 0.
	 */
	private static float GB_IPC_LITTLE = 0.923616f;
	private static float GB_IPC_MID = 2.6298723f;
	private static float GB_IPC_BIG = 2.6298723f;
	private static float GB_IPC_PRIME = 3.6328845f;
	private static float GB_IPC_EXTRA = 3.6328845f;
	
	private float TESTMIPS_TO_GBSCORE_FACTOR = 6.412552f; 
	/**
	 * Instruction count given to each core's task when search candidates are built.
	 */
	private static final long WORKLOAD_INSTR = 249951827822L;
	public	static final boolean SHARE_BUCK_ENABLE = true; 
	/**
	 * Ticks per simulated second, used in doSimLoop to convert elapsed ticks into seconds.
	 */
	static final int TICK_UNIT_PER_SEC = 1000;
		
	/* clusterType: 
	 * 		CLUSTER_LITTLE
	 * 		CLUSTER_MID
	 * 		CLUSTER_BIG
	 * 		CLUSTER_PRIME
	 * 		CLUSTER_EXTRA
	 */
	private int getClusterFreqIndex(int type) {
		// An unknown type falls back to the little index.
		switch (type) {
			case 0 :
				return mLittleIndex;
			case 1:
				return mMidIndex;
			case 2:
				return mBigIndex;
			case 3:
				return mPrimeIndex;
			case 4:
				return ExtraIndex;
			default : 
				return mLittleIndex;
	    }
	}
	
	/* clusterType: 
	 * 		CLUSTER_LITTLE
	 * 		CLUSTER_MID
	 * 		CLUSTER_BIG
	 * 		CLUSTER_PRIME
	 * 		CLUSTER_EXTRA
	 */
	private int getClusterCoreConfigCount(int type) {
		switch (type) {
			case 0 :
				return mLittleCount;
			case 1:
				return mMidCount;
			case 2:
				return mBigCount;
			case 3:
				return mPrimeCount;
			case 4:
				return mExtraCount;
			default : 
				return mLittleCount;
	    }
	}
		
	/**
	 * Each element is divided by discount; a discount of 0 gives infinite or NaN floats rather
	 * than an exception.
	 */
	private static float[] floatListToArray( ArrayList<Float> in, float discount) {
		float temp[] = new float[in.size()];
		for (int i = 0; i < in.size(); i++) {
			temp[i] = (1.0f * in.get(i).floatValue())/discount;
		}
		return temp;
	}
		
	/**
	 * A null or empty path leaves mSoc as it was; this must run before any getCluster helper reads
	 * mSoc.
	 */
	private void initClusterWithConfig(String config) {
		if ( config!= null && !config.equals("")) {
			mSim = new EASSimulation(config);
			mSoc = mSim.getSoc();
		}
	}
	
	private void initTestCase(long instr, int mode, String fileName) {
		initTestCase(instr, mode, true, fileName);
	}
		
	/**
	 * Converts the table frequency at freqIndex into a capacity, prices it with calcPower at that
	 * utilisation, and divides by 1000. An absent cluster costs 0, and freqIndex must lie within
	 * mFreqtab.
	 */
	private float getClusterPower(int clusterId, int freqIndex) {
		EASSimulation.Cluster cl = mSoc.getCluster(clusterId);
		if (cl == null)
			return 0;
		else {
			int util = cl.getFreqCap(cl.mFreqtab[freqIndex]);
			return (1.0f*cl.calcPower(util,util))/1000;
		}
	}
	
	/**
	 * The table entry divided by 1000; 0 when the cluster is absent.
	 */
	private float getClusterFreq(int clusterId, int freqIndex) {
		EASSimulation.Cluster cl = mSoc.getCluster(clusterId);
		if (cl == null)
			return 0;
		else {
			return (1.0f*cl.mFreqtab[freqIndex])/1000;
		}
	}
	
	/**
	 * Both clusters' capacities come from their own frequency tables. The shared-buck cost is
	 * scaled by this cluster's share of its maximum capacity and divided by 1000.
	 */
	private float getShbClusterPower(int clusterId, int freq, int freqBro) {
		EASSimulation.Cluster cl = mSoc.getCluster(clusterId);
		EASSimulation.Cluster clBro = mSoc.getCluster(cl.shareBuckBro);
		int util = cl.getFreqCap(cl.mFreqtab[freq]);
		int utilBro = clBro.getFreqCap(clBro.mFreqtab[freqBro]);
		return 1.0f * cl.getSharebuckPowerCost(util, utilBro) * util / cl.mCapMax / 1000;
	}
	
	/**
	 * IPC comes from the cluster's gb value when it is nonzero; otherwise mid uses the big value
	 * and extra uses the prime value. The result multiplies IPC by the raw table frequency without
	 * dividing by 1000.
	 */
	private float getClusterDMIPS(int clusterId, int freq) {
		EASSimulation.Cluster cl = mSoc.getCluster(clusterId);
		float ipc = cl.gb;
	
		if (ipc == 0) {
			switch (clusterId) {
			case 0: ipc = GB_IPC_LITTLE;break;
			case 1: 
			case 2: ipc = GB_IPC_BIG;break;
			case 3: 
			case 4: ipc = GB_IPC_PRIME;break;
			default: break;
			}
		}
		return  ipc * cl.mFreqtab[freq] ; 
	}
	
	
	/**
	 * In mode 1, each SoC cluster gets its configured count and frequency index, with ids starting
	 * at the SoC's first core id. Otherwise a fixed 4+3+1 layout is built and mode becomes 0.
	 * Sorting then updateWholeCpuInfo sets the totals the search compares.
	 */
	private void initTestCase(long instr, int mode, boolean print, String fileName) {
		if (mode == 1){	
			for (EASSimulation.Cluster cl : mSoc.mClusters) {
				initCluster (cl.clusterId, getClusterCoreConfigCount(cl.clusterId),
						instr, getClusterFreqIndex(cl.clusterId), cl.shareBuckBro, cl.mCores.get(0).id);
			}
		} else {
			initCluster(CLUSTER_LITTLE, 4, 1180.0f, instr,1.0f, 1.8f , 0);
			initCluster(CLUSTER_BIG, 3, 5135.0f, instr,1.0f, 2.4f, 4);
			initCluster(CLUSTER_PRIME, 1, 6667.0f, instr,1.0f, 2.8f , 7);
			this.mode = 0;
		}
		
		//sort cores by MIPS
		mCPUs.sort(new Comparator<CPU>() {
			@Override
			public int compare(CPU l, CPU r) {
				// Descending by KIPS, using the difference truncated to int.
				return (int)(r.mKIPS - l.mKIPS);
			}
			
		});
	
		updateWholeCpuInfo(0, print, fileName);
	}
	
	
	/**
	 * Recomputes totals from running cores only: MIPS, remaining instructions, power, and display
	 * values that leave out taken cores. mCurrentPower is reset to the running-power total.
	 */
	private void updateWholeCpuInfo(long tick, boolean print, String fileName) {
		mTotalMips = 0;
		mTotalInstr = 0;
		mTotalPower = 0;
		mDisplayPower = 0;
		mDisplayMips = 0;
		for (int i = 0 ; i < mCPUs.size(); i++)  {
			CPU target = mCPUs.get(i);
			if (target.state == STATE_RUNNING) {
				mTotalMips += (1.0f * target.mKIPS)/1000;
				mTotalInstr += target.getTask().mInstructions;
				mTotalPower += target.power;
				if (!target.mTaskTaken) {
					mDisplayPower += target.power;
					mDisplayMips += (1.0f * target.mKIPS)/1000;
				}
			}
		}
		
		mCurrentPower = mTotalPower;
		updateChangeHistory(tick, print, fileName);
	}
	
	
	
	
	/**
	 * Walks from the slow end of the sorted list, so it returns the slowest running core that is
	 * strictly slower than current and still holds its task. Cores of equal speed never take work
	 * from each other.
	 */
	private CPU getLowestMIPSCPUWithTaskRunning(CPU current) {
		for (int i = mCPUs.size()-1; i >=0; i--) {
			CPU target = mCPUs.get(i);
			if (target.getState() == STATE_RUNNING && (current.mKIPS > target.mKIPS)) {
				if (!target.mTaskTaken)
					return target;
			}
		}
		return null;
	}
	
	/**
	 * Runs the simulation with the default output file.
	 */
	public void doSimLoop() {
		doSimLoop("z3/gb5");
	}
	
	/**
	 * Snapshots the starting totals for the result row before the loop changes them. Each tick
	 * runs cores fastest first; a core that finishes takes a slower core's task or goes idle. The
	 * loop stops when every core is idle.
	 */
	public float doSimLoop(String fileName) {
		float totalInstr = mTotalInstr;
		float totalPower = mTotalPower ;
		float totalMIPS = mTotalMips;
		
		// Ticks start at 1 so the first tick already retires work.
		int   tick = 1;
		boolean done = false;
		
		while(!done) {
			// Cores going idle during this tick lower mCurrentPower, so comparing against this
			// snapshot tells whether retuning is due.
			float lastPower = mCurrentPower;
			for (int i = 0; i<mCPUs.size(); i++) {
				CPU c = mCPUs.get(i);
				int status = c.excute(tick);
				if ( status== 1) {
					CPU lower = getLowestMIPSCPUWithTaskRunning(c);
					if (lower == null) {
						// this CPU go to idle state
						c.enterIdle(tick);
					} else {
						if (DEBUG) System.out.println ("@tick " + tick + " CPU:" + c.id + "taken CPU:" + lower.id  
								+ "task ,left instr :" + lower.getTask().mInstructions);
						c.takeTask(lower.getTask());
						lower.taskTaken();
						lower.enterIdle(tick);
						
					}
				}
			}
			
			// check whether we have done all tasks
			boolean totalIdle = true;
			for ( int i = 0; i<mCPUs.size(); i++) 
				totalIdle = totalIdle && (mCPUs.get(i).getState()== 0);
			if (totalIdle) {
				if (DEBUG) System.out.println ("@tick " + tick + " all tasks done.....");
				done = true;
			} else if ( mode == 1 && lastPower != mCurrentPower) {
				adjustFreqDueToPowerConsumeChangedIfNeeded(tick, fileName);
			}
			tick ++ ;
		}
		
		updateChangeHistory(tick, true, fileName);
		
		// calculate
		float testMips = (1.0f * (totalInstr/(1.0f*tick/TICK_UNIT_PER_SEC))/1e6f); 
		long littleIdleTicks = 0;
		long bigIdleTicks = 0;
		long midIdleTicks = 0;
		long primeIdleTicks = 0;
		long extraIdleTicks = 0;
		
		// Idle ticks are bucketed by position in mCPUs: the first mExtraCount entries count as
		// extra, the next mPrimeCount as prime, then big and mid, and the rest as little.
		for (int i = 0; i<mCPUs.size(); i++) {
			long idleTicks = mCPUs.get(i).mIdleTick;
			if (i< mExtraCount) {
				extraIdleTicks += idleTicks;
			}else if (i< (mPrimeCount+mExtraCount)) {
				primeIdleTicks += idleTicks;
			} else if (i<(mBigCount+mPrimeCount+mExtraCount)) {
				bigIdleTicks +=  idleTicks;
			} else if (i<(mMidCount+mBigCount+mPrimeCount+mExtraCount)) {
				midIdleTicks += idleTicks;
			}else {
				littleIdleTicks += idleTicks;
			}
		}
		
		float score = getScoreByMips(testMips);
		// Columns follow the first header line written by work, ending with every accumulated
		// history string.
		String output =  totalInstr + "\t" + score + "\t " 
				+ tick + "\t " + testMips + "\t" + totalMIPS + "\t" + totalPower + "\t" + mLittleCount + "|" + mBigCount + "|" + mPrimeCount + "|" + mExtraCount + "\t" + mLittleIndex + "|" + mBigIndex + "|" + mPrimeIndex + "|" + ExtraIndex
				+ "\t" + BigCluster33 + "\t" + 
				 + ((1.0f*littleIdleTicks)/tick) 
				+ "\t " + ((1.0f*bigIdleTicks)/tick)
				+ "\t" + ((1.0f*primeIdleTicks)/tick) 
				+ "\t " + mConfigChangeHistory
				+ "\t " + mFreqChangeHistory 
				+ "\t" + mPowerChangeHistory
				+ "\t" + mMipsChangeHistory
				+ "\t" + mInstrChangeHistoryTotal
				+ "\t" + mPowerChangeHistoryLittle
				+ "\t" + mPowerChangeHistoryMid
				+ "\t" + mPowerChangeHistoryBig
				+ "\t" + mPowerChangeHistoryPrime
				+ "\t" + mPowerChangeHistoryExtra
				+ "\t" + mPowerChangeDebugHistory;
		
		System.out.println(output);
		Util.appendStringToFile(output, fileName, true);
		return score;
	}
	
	/**
	 * A linear map from MIPS to score; 10000 MIPS gives 0.1619*10000 - 10.645 = 1608.355.
	 */
	private float getScoreByMips(float mips) {
		return 0.1619f*mips - 10.645f;
	}
	
	
	/*********************************CLUSTER SIM END + POWER AND POLICY********************************/
	
	
	private static float POWER_THRES_LOW  = 4500;
	/**
	 * main replaces both thresholds with the requested power minus or plus 10; the search uses
	 * only the high one as its budget.
	 */
	private static float POWER_THRES_HIGH = 4550;
	private static float MIPS_THRES = 43000 ;
	private static boolean DEBUG   = false;
	private String   mConfigPath = "";
	
	/**
	 * Returns 0 for an absent cluster, which caps its count at zero in the search.
	 */
	private int getClusterCoreCount(int clusterId) {
		EASSimulation.Cluster cl = mSoc.getCluster(clusterId);
		if (cl!=null) {
			return cl.coreCount;
		} else 
			return 0;
	}
	
	/**
	 * Returns 1 for an absent cluster, so the nested index loops in the search still run once for
	 * it.
	 */
	private int getClusterFreqTableLength(int clusterId) {
		EASSimulation.Cluster cl = mSoc.getCluster(clusterId);
		if (cl!=null) {
			return cl.mFreqtab.length;
		} else 
			return 1;
	}
	

	// try to do dvfs detail tuning 
	private GeckBenchSimulator getMaxMipsAtPowerBudget(int maxLittle, int maxMid, int maxBig, int maxPrime, int maxExtra, 
												String fileName, float maxPower, GeckBenchSimulator temp) {
		// For fixed core counts, tries every frequency-index combination and builds and
		// initialises a candidate for each without printing. A candidate is kept when its power is
		// within maxPower and its MIPS are not below the best so far. A cluster with zero cores
		// breaks out after index 0, so its table does not multiply the work.
		int littleFreqLen = getClusterFreqTableLength(0);
		int midFreqLen    = getClusterFreqTableLength(1);
		int bigFreqLen    = getClusterFreqTableLength(2);
		int primeFreqLen  = getClusterFreqTableLength(3);
		int extraFreqLen  = getClusterFreqTableLength(4);
		
		for (int i =0 ;i<littleFreqLen; i++) {
			for (int q=0 ;q<midFreqLen; q++) {
				for (int j = 0 ; j<  bigFreqLen; j++) {
					for (int k= 0; k<primeFreqLen; k++) {
						for (int h=0; h<extraFreqLen; h++) 
						{
							GeckBenchSimulator gs = new GeckBenchSimulator(
									maxLittle, i,
									maxMid, q,
									maxBig, j, 
									maxPrime, k,
									maxExtra, h,
									mSoc
							);
							gs.BigCluster33 = true;
							gs.initTestCase(WORKLOAD_INSTR, 1, false, fileName);
							// All cores start running, so mTotalPower is the full power of this
							// layout at these frequencies.
							if (gs.mTotalPower <= maxPower)
								if (temp == null || gs.mTotalMips >= temp.mTotalMips ||  (gs.mTotalMips == temp.mTotalMips && gs.mTotalPower < temp.mTotalPower)) {
									temp = gs;
								}
						}
						if (maxPrime == 0)
							break;
					}
					if (maxBig==0)
						break;
				}
				if (maxMid==0)
					break;
			}
			if (maxLittle==0)
				return temp;
		}
		return temp;
	}

	/**
	 * Cores affordable at the lowest frequency, capped by the configured core count; for example,
	 * 4550/500 gives 9, capped to 4. An absent cluster prices at 0, so the float division gives
	 * Infinity, the cast gives Integer.MAX_VALUE, and the minimum with 0 cores is 0.
	 */
	private int getMaxClusterCoreCountAtPowerBudget(int clId, float maxPower){
		float minPower = getClusterPower(clId,0);
		int maxAllowed = (int) (maxPower / minPower) ;
		return Math.min(getClusterCoreCount(clId), maxAllowed);
	}
	
	/**
	 * Enumerates every count from 0 to each cluster's cap and, when matchCoreCount is set, keeps
	 * only totals equal to currentRunningCores. The best candidate is threaded through every inner
	 * search; null is returned when none fits the budget.
	 */
	private GeckBenchSimulator getMaxMipsAtPowerBudgetLoop(
			int currentRunningCores,
			String fileName, float maxPower, boolean matchCoreCount ) 
	{	
		int maxLittle = getMaxClusterCoreCountAtPowerBudget(0, maxPower);
		int maxMid = getMaxClusterCoreCountAtPowerBudget(1, maxPower);
		int maxBig = getMaxClusterCoreCountAtPowerBudget(2, maxPower);;
		int maxPrime = getMaxClusterCoreCountAtPowerBudget(3, maxPower);
		int maxExtra = getMaxClusterCoreCountAtPowerBudget(4, maxPower);
		GeckBenchSimulator temp = null;
		for (int littleCount = 0; littleCount<=maxLittle; littleCount++)
			for (int midCount = 0 ; midCount <=maxMid; midCount++) 
				for (int bigCount = 0; bigCount<=maxBig; bigCount++)
					for ( int primeCount = 0; primeCount<=maxPrime; primeCount++)
						for (int extraCount = 0; extraCount<=maxExtra; extraCount++) {
							if (!matchCoreCount || (littleCount + midCount + bigCount + primeCount + extraCount) == currentRunningCores ) {
								temp = getMaxMipsAtPowerBudget
								(littleCount, midCount, bigCount, primeCount, extraCount, fileName, maxPower, temp);
							}
						}
		return temp;
	}
	
	
	/**
	 * Loads the SoC config, then writes the headers: the first call starts a fresh file and the
	 * second appends. If all cores at the lowest frequency fit under the budget, the search must
	 * use every core; otherwise any count is allowed. The best layout's first row is printed, and
	 * its simulated score is returned.
	 */
	public float work(float 	power, String path, String fileName) {
		initClusterWithConfig(path);
		String output = "TotalInstr \t GBSCORE-EST \t ticks \t testMips \t totalMips \t power"
				+ "\t config \t freq \t hunter3.3 \t littleIdle \t bigIdle \t primeIdle \t configHis \t FreqHis \t PowerHis \t MipsHis \t RetireHis \t PowerHist little \t powerHist mid \t PowerHist Big \t PowerHist Prime" + "\t PowerHist extra"+
				"\tDebugHist";
		System.out.println(output);
		Util.appendStringToFile(output, fileName, false);
		output = "";
		output += power + "mw \t Times(s)\t\tMIPS\t\tTotalPower(mW)\t\telp1\t\telp0\t\tBig\t\tmid\t\tlittle\t\tCoreConfig(LMBPE)" + "\t";
		System.out.println(output);
		Util.appendStringToFile(output, fileName, true);
		
		int runningCores = 0;
		float minTotalPower=0;
	    // Total core count and power with every core at frequency index 0.
	    for (EASSimulation.Cluster cl :	mSoc.mClusters) {
	    	runningCores += cl.mCores.size();
	    	minTotalPower += getClusterPower(cl.clusterId, 0) * cl.mCores.size();
	    }
	    
	    boolean matchCoreCount = (minTotalPower < POWER_THRES_HIGH)? true : false;
	    GeckBenchSimulator temp = null;
	    temp = getMaxMipsAtPowerBudgetLoop(
							  runningCores, fileName, POWER_THRES_HIGH, matchCoreCount );
	    temp.printChangeHistory(0, fileName);
		return temp.doSimLoop(fileName);
	}
	
	/**
	 * args[0] overrides the power budget (default 6000) and args[1] overrides the config path.
	 * Per-run output goes under gb/, named after the power and the config file name, and one
	 * summary line is appended to gb/gb_total_result.
	 */
	public static void main(String[] args) {
		
		String configPath = "benchmark/EAS/8450.txt";
		float power = 6000;
		if (args.length > 0)
			power = Float.parseFloat(args[0]);
		if (args.length > 1)
			configPath = args[1];
		
		File ConfigFile = new File(configPath);

		File dir = new File("gb");
		if (!dir.exists())
			dir.mkdir();

		String fileName= "gb/gb5_" + power + "_" + ConfigFile.getName();
		// Must be set before work, because the search reads POWER_THRES_HIGH as its budget.
		POWER_THRES_LOW  = power-10;
		POWER_THRES_HIGH = power+10;
		GeckBenchSimulator gb = new GeckBenchSimulator();
		float score = gb.work(power, configPath, fileName);

		String out = ConfigFile.getName() + " \t" + power + "\t" + score;

		Util.appendStringToFile(out, "gb/gb_total_result", true);

		System.out.println();
	}
	
}
