/*
 * Parses kernel trace files, either wrapped in an HTML body or plain text, by reading each event
 * line in the trace body and handing it, by substring match, to one of several sub-parsers. These
 * sub-parsers cover scheduling, CPU idle, CPU frequency, GPU, activity and frame events, and each
 * keeps its own accumulated state. The scan methods walk a directory of trace files and take the
 * mid-cluster frequency from the directory name. They then reset or keep that state between files,
 * may re-parse a time window, pick the top threads, fill per-frame running data and write detail
 * and summary files. Results are kept per mid-cluster frequency in a map that resetLastResult
 * replaces. Static tables describe a three-cluster CPU layout and supply the per-cluster capacity,
 * frequency and score figures used by the scaling helpers.
 */
package com.velriren;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class SystraceParser {
	/**
	 * These markers are matched with contains, not as whole tokens, so processLine routes any line
	 * holding one of them anywhere in its text.
	 */
	public static String TRACE_BODY_START = "<body>";
	public static String TRACE_BODY_END ="</body>";
	public static String CONTENT_TASK_SWITCH = ": sched_switch";
	public static String CONTENT_TASK_WAKUP = ": sched_wakeup";
	public static String CONTENT_TASK_BLOCK_REASON = "sched_blocked_reason";
	public static String CONTENT_CPU_IDLE = "cpu_idle:";
	public static String CONTENT_CPU_FREQ = "cpu_frequency:";
	public static String CONTENT_QCOM_GPU_FREQ = "kgsl_pwrlevel:";
	public static String CONTENT_QCOM_GPU_BUSY = "kgsl_gpubusy";
	public static String CONTENT_ACTIVITY_START = "activityStart";
	public static final int RESULT_MODE_DETIAL  = 0;
	public static final int RESULT_MODE_SUMMARY_ONLY = 1;
	public static final int SCALED_FREQ_ENABLED = 0;
	public static final String DEFAULT_SUMMARY_FILE = "parse.total_summary";
	/**
	 * Indexed by cpu id, one entry per CPU; the 4 + 3 + 1 cluster counts below add up to its eight
	 * entries, so any id from 0 to 7 is valid.
	 */
	static private int[] CPU_CAP = {0x15F,0x15F,0x15F,0x15F,0x367,0x367,0x367,0x400}; 
	
	private static int[] LITTLE_CPU_FREQ_TAB = {300000,403200,518400,614400,691200,787200,883200,979200,
		1075200,1171200,1248000,1344000,1420800,1516800,1612800,1708800,1804800};
	
	private static int[] MID_CPU_FREQ_TAB = {710400, 825600, 940800, 1056000, 1171200, 1286400, 1382400, 1478400,
		1574400, 1670400, 1766400, 1862400, 1958400, 2054400, 2150400, 2246400, 2342400, 2419200};
	
	
	/**
	 * Static initializers run in text order, so the frequency tables above must stay declared
	 * before these two fields read their last entries (2419200 and 1804800).
	 */
	private static long MID_CPU_MAX_FREQ = MID_CPU_FREQ_TAB[MID_CPU_FREQ_TAB.length -1];
	private static long LITTLE_CPU_MAX_FREQ = LITTLE_CPU_FREQ_TAB[LITTLE_CPU_FREQ_TAB.length -1];
	private static int LITTLE_CPU_CPUNT = 4;
	private static int MID_CPU_COUNT = 3;
	private static int BIG_CPU_COUNT = 1;
	private static int CLUSTER_COUNT = 3;
	
	private static float LITTLE_CPU_SPECINT = 8.4f;
	private static float MID_CPU_SPECINT = 32.79f;
	private static float BIG_CPU_SPECINT = 37.21f;
	
	
	/**
	 * The lookup and insert happen inside one lock on this parser, so concurrent callers asking
	 * for the same frequency get one shared result object rather than two.
	 */
	public SystraceParseResult getOrCreateSystraceParseResult(Long freq) {
		SystraceParseResult result = null;
		synchronized (this) {
			result = mResults.get(freq);
			if(result == null) {			
				result = new SystraceParseResult(freq);
				mResults.put(freq,result);
			}
		}
		
		return result;
	}
	
	public static float getLittleSpecint() {
		return LITTLE_CPU_SPECINT;
	}
	
	public static float getMidSpecint() {
		return MID_CPU_SPECINT;
	}
	
	public static float getBigSPECint() {
		return BIG_CPU_SPECINT;
	}
	
	/**
	 * The score fields are static, so this change applies to every parser instance, including
	 * those made by getNewInstance.
	 */
	public static void setMidSpecint(float spec) {
		MID_CPU_SPECINT = spec;
	}
	
	public void updateParseResults(Long freq,SystraceParseResult result) {
		synchronized (this) {
			mResults.put(freq,result);
		}
	}
	public ActivityInfoParser getActivityInfoParser() {
		return mActivityInfoParser;
	}
	
	public TaskScheduleInfoParser getScheduleInfoParser() {
		return mTaskScheduleInfoParser;
	}
	
	public FrameInfoParser getFrameInfoParser(){
		return mFrameInfoParser;
	}
	
	public CpuFreqParser getCpuFreqParser() {
		return mCpuFreqParser;
	}
	
	public CpuIdleParser getCpuIdleParser() {
		return mCpuIdleParser;
	}
	
	private SystraceParser() {
		
	}
	/**
	 * Case 1 returns a literal, so a value given to setMaxFreqForMidCluster does not change what
	 * this returns for the mid cluster; unknown ids also yield 2419200.
	 */
	public static long getClusterMaxFreq(int id) {
		switch(id) {
		case 0:
			return LITTLE_CPU_MAX_FREQ;
		case 1:
			return 2419200L;
		case 2:
			return 2841600;
		default:
			break;
		}
		
		return 2419200L;
	}
	
	public static int getLittleCpuCount() {
		return LITTLE_CPU_CPUNT;
	}
	
	public static int getClusterCount() {
		return CLUSTER_COUNT;
	}
	/**
	 * Returns the first cpu id of a cluster from the cluster counts: cluster 1 gives 4 and cluster
	 * 2 gives 4 + 3 = 7; unknown clusters give 0.
	 */
	public static int getClusterLeader(int cluster) {
		switch (cluster) {
		case 0:
			return 0;
		case 1:
			return LITTLE_CPU_CPUNT;
		case 2:
			return LITTLE_CPU_CPUNT + MID_CPU_COUNT;
		default:
			break;
		}
		
		return 0;
	}
	
	/**
	 * Ranges follow the cluster counts: ids 0-3 map to 0 and 4-6 to 1; every id of 7 or more,
	 * including out-of-range ids, maps to 2, and negative ids map to 0.
	 */
	public static int getClusterByCpuid(int id) {
		if(id < LITTLE_CPU_CPUNT)
			return 0;
		
		if(id < LITTLE_CPU_CPUNT + MID_CPU_COUNT)
			return 1;
		
		return 2;
	}
	
	public static int getMidCpuCount() {
		return MID_CPU_COUNT;
	}
	
	public static int getBigCpuCount() {
		return BIG_CPU_COUNT;
	}
	
	/**
	 * Writes a static field through an instance method, so all instances see the new value;
	 * mCurrentMidFreq of an existing instance is not changed by it.
	 */
	public void setMaxFreqForMidCluster(long freq) {
		MID_CPU_MAX_FREQ = freq; 
	}
	
	public static double getSpecintForCluster(int cluster)
	{
		// Starts from the mid-cluster score so that an unknown cluster id falls back to it.
		float spec = getMidSpecint();
		switch (cluster) {
		case 0:
			spec = LITTLE_CPU_SPECINT; 
			break;
		case 1:
			spec = MID_CPU_SPECINT;
			break;
		case 2:
			spec = BIG_CPU_SPECINT;
			break;
		default:
			break;
		}
		
		return spec;
	}
	
	/**
	 * Scales the running time against the frame budget 1000/fps ms: at 60 fps the budget is 16.67
	 * ms, so 8 ms on cluster 1 gives 32.79 * 8 / 16.67 ≈ 15.74. With fps 0, the float division
	 * gives an infinite budget and the result is 0.
	 */
	public static float scaleRuntimeToSpecInt(int fps,double runningTime ,int cluster)
	{
		double targetRuntime = 1000f/fps;
		
		double spec = getSpecintForCluster(cluster);
		
		return (float) (1d*spec*runningTime/targetRuntime);
	}
	
	public long getMaxFreqForMidCluster() {
		return MID_CPU_MAX_FREQ;
	}
	
	public void setFilePath(String file) {
		mFilePath = file;
	}
	
	
	/**
	 * Lazily creates one shared instance on first call; getNewInstance instead returns an
	 * independent parser with its own sub-parsers and results, though the static tables stay
	 * shared.
	 */
	public static SystraceParser getInstance() {
		if(sParser == null) {
			sParser = new SystraceParser();
		}
		
		return sParser;
	}
		

    public static SystraceParser getNewInstance() {
		return new SystraceParser();
	}
	
	public void storePerFrameRunningInfoToThreadResult(boolean save) {
		mSavePerframeRunningInfoToRenderResult = save;
	}
	
	public boolean getStorePerFrameRunningInfoToThreadResult() {
		return mSavePerframeRunningInfoToRenderResult;
	}
	
	/**
	 * Branches are tested in order and the first match wins, so a line holding both a switch and a
	 * wakeup marker goes only to the switch handler. The activity and frame parsers see only lines
	 * that match none of the markers above.
	 */
	private void processLine(String line, String[] filter) {
		
		if(line.contains(CONTENT_TASK_SWITCH)) {
			getScheduleInfoParser().handleTaskSwitch(line);
		} 
		
		else if(line.contains(CONTENT_CPU_IDLE)) {
			getCpuIdleParser().handleCpuIdle(line);
		}
		
		else if(line.contains(CONTENT_CPU_FREQ)) {
			getCpuFreqParser().handleCpuFreq(line);
		} 
		
		else if(line.contains(CONTENT_TASK_WAKUP)) {
			getScheduleInfoParser().handleTaskWakeUp(line);
		} 
		
		else if(line.contains(CONTENT_TASK_BLOCK_REASON)) {
			getScheduleInfoParser().handleTaskBlockReason(line);
		}
		
		else if(line.contains(CONTENT_QCOM_GPU_FREQ) || line.contains(CONTENT_QCOM_GPU_BUSY)) {
			getGpuInfoParser().handleGpuInfo(line);
		}
		
		else { 
			getActivityInfoParser().handleActivityInfo(line);
			getFrameInfoParser().handleLineIfNeeded(line);
		}
	}
	
	public void parse(String[] filter) {
		parse(filter,-1,-1);
	}
	
	/**
	 * Events are pushed into the sub-parsers, which are not cleared here, so a caller must call
	 * resetLastResult first or the new file's events add to the previous state. A start or end
	 * time of -1 switches that bound off.
	 */
	public void parse(String[] filter , double startTime, double endTime) {	
		FileInputStream fis;
		try {
			// A missing file returns silently, leaving all sub-parser state unchanged.
			if(!new File(mFilePath).exists()) {
				return;
			}
			fis = new FileInputStream(mFilePath);
			InputStreamReader fsr = new InputStreamReader(fis, "utf-8");
			String line;
			boolean bodyStart = false;
			BufferedReader reader = new BufferedReader(fsr);

			while ((line = reader.readLine()) != null) {
				// Reading stops at the closing body tag, so text after the trace data is never
				// routed.
				if(line.trim().equals(TRACE_BODY_END)) {
					break;
				}
				
				// trace events only begin after one of the body start markers
				if(!bodyStart && (line.trim().equals(TRACE_BODY_START) || line.trim().equals("TRACE:") || line.equals("# tracer: nop"))) {
					bodyStart = true;
					continue;
				}
				if(!bodyStart) {
					continue;
				}
				
				// Comment lines inside the body, such as the column header of a text trace, are
				// skipped.
				if(line.startsWith("#")) {
					continue;	
				}
				if(startTime != -1)
				{
					double timeStamp = SystraceCutter.getTimeStamp(line);
					// A timestamp of 0 is treated as having none, so such lines pass the window
					// check and still reach processLine.
					if(timeStamp != 0 && (timeStamp < startTime))
						continue;
					
				}
				
				if(endTime != -1)
				{
					double timeStamp = SystraceCutter.getTimeStamp(line);
					// Lines are assumed to be in time order: the first line past the end time
					// stops the whole read rather than being skipped.
					if(timeStamp!= 0 && (timeStamp > endTime))
					{
						System.out.println("END timeStamp Deteced, break loop");
						break;
					}					
				}
				processLine(line,filter);				 
			}
			
			reader.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}			
	}
	
	public String [] getResultString() {
		return null;
	}
	
	public String getResultFile() {
		return null;
	}
	public GpuInfoParser getGpuInfoParser() {
		return mGpuInfoParser;
	}
	/**
	 * Replacing mResults with a new map means result objects handed out earlier stay with the
	 * caller but are no longer found by getOrCreateSystraceParseResult.
	 */
	public void resetLastResult() {
		getFrameInfoParser().resetLastResult();
		getScheduleInfoParser().resetLastResult();
		getCpuIdleParser().resetLastResult();
		getCpuFreqParser().restLastResult();
		getGpuInfoParser().restLastResult();
		mResults = new HashMap<Long,SystraceParseResult>();
		getActivityInfoParser().resetLastResult();
	}
	
	public void setCurrentMidFreq(long freq) {
		mCurrentMidFreq = freq;
	}
	
	public long getCurrentMidFreq() {
		return mCurrentMidFreq;
	}
	
	/**
	 * Every branch returns 1.0f, so fixCpuRunningTime currently divides by one for every cpu.
	 */
	private float getFreqScaled(int cpu) {
		if(cpu < 0 || cpu > 3)
		{			
			if(cpu <= 6&&cpu>=4) {
				return 1.0f;
			}	                              
			return 1.0f;                            
		}                                           
		return 1.0f;
	}
	
	/**
	 * Scales a runtime by the cpu's capacity entry over 1024. For example, a runtime of 2048 with
	 * an entry of 512 gives 1024; the result is truncated to a long. A cpu id outside 0-7 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static long scaleCpuRunningTime(int cpu , long origRuntime)
	{
		return (long) (1.0f*origRuntime*CPU_CAP[cpu]/1024);
	}
	/**
	 * Picks one of two empirical formulas depending on whether the target is at least the current
	 * runtime. For runtimeCur 10, target 10 and freq 1000, the first branch gives 0.7913 * 10000 /
	 * (10 - 2) ≈ 989.1. The denominator reaches zero or turns negative once the target is at most
	 * 0.0002 (or 0.0003) times runtime times frequency.
	 */
	public float getFixedFreqByRunningTime(float runtimeCur, float runtimeTraget, float freqCurKHZ){
		if(runtimeTraget>=runtimeCur)
			return (float) ((-0.0002f*freqCurKHZ+0.9913f)*runtimeCur*freqCurKHZ / (runtimeTraget-0.0002*runtimeCur*freqCurKHZ));
		else
			return (float) ((-0.0003f*freqCurKHZ+0.9888)*runtimeCur*freqCurKHZ / (runtimeTraget-0.0003*runtimeCur*freqCurKHZ));
	}
	
	/**
	 * Example: a deltaFreq of 100000 gives 0.9913 - 200 / 1000 = 0.7913.
	 */
	public float getFreqbasedCValue(long deltaFreq){//c(freq) = 0.9913-0.002f*deltaFreq(mhz)
		return 0.9913f-0.002f*deltaFreq/1000;
	}
	/**
	 * Normalises a runtime to a capacity of 871: the runtime is multiplied by 871 and divided by
	 * the cpu's capacity entry, so cpus with a larger entry get a shorter runtime.
	 */
	public float fixCpuRunningTime(int cpu,float origRuntime)
	{
		return origRuntime*871.0f/CPU_CAP[cpu]/this.getFreqScaled(cpu);
	}
	
	public long getMinFreqForFpsOnMid(int fps ,float runningTime) {
		return getMinFreqForFpsOnMid(fps,runningTime,0.0f);
	}
	
	/**
	 * Scales the current mid frequency by how much of the frame budget, less renderCost, the work
	 * fills. For example, at 2419200, 8 ms, 60 fps and no render cost, 2419200 * 8 / 16.67 ≈
	 * 1161216. A renderCost at or above the budget makes the divisor zero or negative.
	 */
	public long getMinFreqForFpsOnMid(int fps ,float runningTime , float renderCost) {
		return (long) (getCurrentMidFreq()*runningTime/(1000f/fps - renderCost));
	}
	
	/**
	 * Unlike the mid variant, this starts from the little cluster's top frequency and first
	 * normalises the runtime with cpu 0's capacity entry.
	 */
	public long getMinFreqForFpsOnLittle(int fps, float runningTime, float renderCost) {
		
		return (long) (LITTLE_CPU_MAX_FREQ*fixCpuRunningTime(0,runningTime)/(1000f/fps - renderCost));
	}
	
	
	/**
	 * Example: a 20 ms frame time gives 50 fps; a frame time of 0 gives an infinite result.
	 */
	public float getMaxFpsAccordingToFrameTime(float frameTime) {
		return 1000/frameTime;
	}
	
	/**
	 * Summary-only mode appends to total_result in the process's working directory; detail mode
	 * overwrites the trace path plus .parse. The summary file name depends on allInOneSummary and
	 * must match what the skip checks in scanCurrentDir and isScanDirNeeded look for.
	 */
	public void saveParseResultsToFile(String traceFileName,int mode,boolean jank,boolean allInOneSummary, String currentTraceName,boolean genJankTrace) {
		String resultfile = mode == RESULT_MODE_SUMMARY_ONLY ?"total_result":mFilePath + ".parse"; 
		boolean append = mode == RESULT_MODE_SUMMARY_ONLY; 
		// The total result is keyed by the current mid frequency, the same object that
		// scanCurrentDir stores into its resultList.
		SystraceParseResult totalResult = getOrCreateSystraceParseResult(getCurrentMidFreq());
		
		try {
			FileOutputStream fis = new FileOutputStream(resultfile,append);
			OutputStreamWriter fsr = new OutputStreamWriter(fis, "utf-8");
			BufferedWriter wr = new BufferedWriter(fsr);
			// Jank analysis runs before the frame results are written, so it sees the same frame
			// info and total result.
			if(jank) {
				JankFrameAnalysis ja = JankFrameAnalysis.getInstance();
				ja.analysis(this, mWorkingDir, traceFileName, 
						getFrameInfoParser().getSurfaceFlingerFrameInfo(),
						getFrameInfoParser().getMostPossibleRenderFrameInfo(this),
						totalResult,genJankTrace);
			}
			
			getFrameInfoParser().saveResultsToFile(this,wr, mode,true,false,true,true);
			wr.newLine();
			wr.flush();
			wr.close();		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The header's total is the scaled running time of the threads written below.
		totalResult.totalRunningScaledMs = 0;
		for (SystraceParseResult.ThreadResult tr : totalResult.mThreadsResults.values()) {
			totalResult.totalRunningScaledMs += tr.mTotalRunningScaledMs;
		}
		if(allInOneSummary) {
			totalResult.dumpToFile(false,mWorkingDir+DEFAULT_SUMMARY_FILE);
		} else {
			totalResult.dumpToFile(false,mWorkingDir+currentTraceName+DEFAULT_SUMMARY_FILE);
		}
	}
	
	// the frequency is the last '_'-separated part of the directory name
	public static long getFreqFromDirName(String dir) {
		// Slashes are removed before splitting, so only the text after the last underscore counts:
		// "trace_freq_test/test_12345/" becomes "trace_freq_testtest_12345" and yields 12345. A
		// name without an underscore, or with a non-numeric last part, gives 0.
		String[] temp = dir.replace("/", "").trim().split("_");
		try {
			if(temp.length<=1) return 0;
			return Long.valueOf(temp[temp.length-1]);
		} catch (Exception e) {
			return 0;
		}		
	}
	
	/**
	 * Order matters here: frequency data is finalised before the top threads are chosen, and
	 * per-frame running info is filled from those threads before anything is saved.
	 */
	private void handleParseResult(String fileName, int threadCount,ArrayList<Integer> includeTids, boolean jank , boolean addAllInOneSummary, String currentTraceName,boolean genJankTrace) {
		getCpuFreqParser().updateData();
		ArrayList<TaskScheduleInfo> list = getScheduleInfoParser().getTopPid(threadCount,includeTids);
		getFrameInfoParser().updatePerFrameRunningInfo(this, list);
		saveParseResultsToFile(fileName,RESULT_MODE_DETIAL,jank,addAllInOneSummary,currentTraceName,genJankTrace);
	}
	
	/**
	 * Accepts names ending in .html or .trace, except those containing "slplit".
	 */
	static public boolean isTargetFile(String str) {
		if(!(str.endsWith(".html") || str.endsWith(".trace")) ||str.contains("slplit")) {
			return false;
		}
		
		return true;
	}
	/**
	 * Each trace is parsed in full from a reset state. The frame timestamp is stored only when a
	 * foreground pid was found; the directory must end with a separator, since file names are
	 * appended to it directly.
	 */
	public void scanCurrentDirGetColdStartTimeEnd(String dir, int frameIndex ,HashMap<String,Double> resultList) {
		System.out.println("Start to scanCurrentDirGetColdStartTimeEnd...." + dir);
		long parseStartTime = System.currentTimeMillis();	
		mWorkingDir = dir;
		File traceDir = new File(mWorkingDir);
		String [] files = traceDir.list();
		long freq = getFreqFromDirName(dir);
		setCurrentMidFreq(freq);
		if(files != null) {
			for (String str : files) {
				if(isTargetFile(str)) {
					System.out.println("parsing "+str);
					resetLastResult();

					setFilePath(mWorkingDir+str);
					parse(null);
					int fgPid = getActivityInfoParser().getCurrentFgPid();
	            	if (fgPid!=-1 && resultList!=null){
	            		double t = getFrameInfoParser().getTimeStampForFrameIndex(fgPid,frameIndex,true);
	            		resultList.put(str, t);
	            		System.out.println("getting stop time... @"+t+" Done.");
	            	}
					System.out.println("scanCurrentDirGetColdStartTimeEnd "+str+"Done.");
				}
			}
		}
		System.out.println("dir scanCurrentDirGetColdStartTimeEnd done, cost "+(1f*(System.currentTimeMillis() - parseStartTime)/1000)+"s");
	}
	
	
	public void scanCurrentDir(String dir,int threadCount,boolean force, boolean jank , boolean addAllInOneSummary, HashMap<String,SystraceParseResult> resultList) {
		scanCurrentDir(dir,threadCount,force,jank,addAllInOneSummary,resultList,false,true);
	}
	
	/**
	 * Looks for the per-trace summary file, named trace name plus the summary suffix, that
	 * saveParseResultsToFile writes outside all-in-one mode. If the path is not a readable
	 * directory, list() returns null and the loop throws NullPointerException.
	 */
	public boolean isScanDirNeeded(String dir) {
		File woringDir = new File(dir);
		String [] files = woringDir.list();
		boolean needed = false;
		for (String str : files) {
			if(isTargetFile(str)) {
				if(!(new File(woringDir+File.separator +str+DEFAULT_SUMMARY_FILE).exists())) {
					needed=true;
					System.out.println("need scan :"+str);
					break;
				}				
			}
		}
		return needed;
	}
	
	public void scanCurrentDir(String dir,int threadCount,boolean force, boolean jank , boolean addAllInOneSummary, HashMap<String,SystraceParseResult> resultList,boolean skipRtThreadIdle,boolean genJankTrace) {
		scanCurrentDir(dir,threadCount,force,jank,addAllInOneSummary,resultList,skipRtThreadIdle,genJankTrace,false,false);
	}
	
	public void scanCurrentDir(String dir,int threadCount,boolean force, boolean jank , boolean addAllInOneSummary, HashMap<String,SystraceParseResult> resultList,boolean skipRtThreadIdle,boolean genJankTrace
	,boolean dvfs, boolean perFrameTracking) {
		
		
		
		// Later steps build file paths by concatenation, so the trailing separator is added here
		// once.
		if(!dir.endsWith(File.separator))
			dir = dir+File.separator;
		
		System.out.println("Start to parse...." + dir);
		// This check looks for the all-in-one summary name, so a directory parsed only per trace
		// is not skipped by it.
		File checkfile = new File(dir+DEFAULT_SUMMARY_FILE);
		if(checkfile.exists() && !force) {
			System.out.println("Skip "+dir+" due to parse result exist....");	
			return;
		}	
		
		long parseStartTime = System.currentTimeMillis();	
		mWorkingDir = dir;
		File traceDir = new File(mWorkingDir);
		String [] files = traceDir.list();
		long freq = getFreqFromDirName(dir);
		setCurrentMidFreq(freq);
		if(files != null) {
			for (String str : files) {
				if(isTargetFile(str)) {
					System.out.println("parsing "+str);
					// In all-in-one mode state is kept, so every trace in the directory adds to
					// one set of results that are saved once after the loop.
					if(!addAllInOneSummary) {
						resetLastResult();
					}
					
					setFilePath(mWorkingDir+"/"+str);
					parse(null);
					getCpuFreqParser().updateData();
					
					// The render frame's pid and tid are passed so that getTopPid keeps those
					// threads among the chosen ones even when they would not make the top count.
					ArrayList<Integer> includeTids = new ArrayList<Integer>();
					FrameInfo frameInfo = getFrameInfoParser().getMostPossibleRenderFrameInfo(this);
					if (frameInfo != null) {
						 includeTids.add(Integer.valueOf(frameInfo.mPid));
						 includeTids.add(Integer.valueOf(frameInfo.mTid));
					}
					// Frequency data is updated before the top threads are chosen, so any use of
					// frequency in that choice sees this trace's data.
					ArrayList<TaskScheduleInfo> list = getScheduleInfoParser().getTopPid(threadCount, includeTids);
					
					if(addAllInOneSummary) {
						getFrameInfoParser().updatePerFrameRunningInfo(this, list);
					}	
					JankFrameAnalysis ja = JankFrameAnalysis.getInstance();
					
					if(skipRtThreadIdle) {		
						 if(!addAllInOneSummary) {
							 getFrameInfoParser().updatePerFrameRunningInfo(this, list);
						 }
						 double startTime = getActivityInfoParser().getFirstInputTime();
			             double endTime = ja.getRenderThreadIdleTimeStamp(startTime, getFrameInfoParser().getMostPossibleRenderFrameInfo(this));
			             System.out.println("Start: "+startTime+" EndTime :"+endTime);
			             // The trace is parsed again from empty state, restricted to the window
			             // from first input to render-thread idle. Outside all-in-one mode it is
			             // always parsed again, which drops the running info filled for the check.
			             if(startTime != -1 || endTime != -1 || !addAllInOneSummary)
			            {
							resetLastResult();
							parse(null,startTime, endTime);
			            }
					}
					
					// Outside all-in-one mode, exactly one of this block and the per-frame block
					// below runs, selected by perFrameTracking.
					if(!addAllInOneSummary && !perFrameTracking) {
						
						handleParseResult(str,threadCount,includeTids,jank,false,str,genJankTrace);
						
						if(resultList != null)
							resultList.put(str, getOrCreateSystraceParseResult(getCurrentMidFreq()));
					}
					
					if(dvfs) {					
					  CPUPowerOnDVFSAnalysis ca = CPUPowerOnDVFSAnalysis.getInstance();
					  ca.doAnalysis(this);
					}
					
					// Render ids are included only when a chosen thread belongs to the render
					// process; each such thread adds the pid and tid pair again, so the list can
					// hold repeats.
					if(!addAllInOneSummary && perFrameTracking) {
						includeTids = new ArrayList<Integer>();
						for (TaskScheduleInfo taskInfo : list){
							if(frameInfo != null && taskInfo.pid != -1 && taskInfo.pid == frameInfo.mPid) {
								includeTids.add(Integer.valueOf(frameInfo.mPid));
								includeTids.add(Integer.valueOf(frameInfo.mTid));
							}
						}
						handleParseResult(str,threadCount,includeTids,jank,false,str,genJankTrace);
						
						if(resultList != null)
							resultList.put(str, getOrCreateSystraceParseResult(getCurrentMidFreq()));
					}
					
					
					
					System.out.println("parse "+str+"Done.");	
				}				
			}
			
			// The directory-wide save passes a null file name and empty trace name, so the summary
			// goes to the directory's all-in-one summary file.
			if(addAllInOneSummary){
			  handleParseResult(null,threadCount,null,jank,addAllInOneSummary,"",genJankTrace);
			}
			
		}
		
		System.out.println("dir parsing done, cost "+(1f*(System.currentTimeMillis() - parseStartTime)/1000)+"s");
	}
	
	/**
	 * State is never reset between files here, so all traces in the directory are aggregated and
	 * saved once under the all-in-one summary name. The directory must already end with a
	 * separator.
	 */
	public void scanCurrentDirWithPerfRecord(String dir,boolean force, boolean jank , HashMap<Integer,ArrayList<SimplePerfRecordParser.SimplePerfRecord>> perfData , int topThread) {
		System.out.println("Start to parse...." + dir);
		File checkfile = new File(dir+DEFAULT_SUMMARY_FILE);
		if(checkfile.exists() && !force) {
			System.out.println("Skip "+dir+" due to parse result exist....");	
			return;
		}	
		
		long parseStartTime = System.currentTimeMillis();	
		mWorkingDir = dir;
		File traceDir = new File(mWorkingDir);
		String [] files = traceDir.list();
		long freq = getFreqFromDirName(dir);
		setCurrentMidFreq(freq);		
		if(files != null) {
			for (String str : files) {
				if(isTargetFile(str)) {
					System.out.println("parsing "+str);
					setFilePath(mWorkingDir+str);
					parse(null);
					System.out.println("parse "+str+"Done.");					
				}
			}
			
			getCpuFreqParser().updateData();
			ArrayList<TaskScheduleInfo> list = getScheduleInfoParser().getTopPid(topThread);
			getFrameInfoParser().updatePerFrameRunningInfo(this, list);
			if(perfData != null) {
			  getFrameInfoParser().updatePerFramePerfInfo(this, list,perfData);
			}
			saveParseResultsToFile(null,RESULT_MODE_DETIAL,jank,true,"",true);			
		}
		
		System.out.println("dir parsing done, cost "+(1f*(System.currentTimeMillis() - parseStartTime)/1000)+"s");
	}
	
	/**
	 * Uses the perf-record path with jank analysis on, no perf samples and the top 5 threads.
	 */
	public void scanCurrentDir(String dir ,boolean force) {
		
		scanCurrentDirWithPerfRecord(dir,force,true,null,5);
	}
		

	/**
	 * Each immediate subdirectory is parsed with the trailing separator the scan needs, and state
	 * is reset afterwards so one directory's events do not carry into the next.
	 */
	public void scanBaseDir(String baseDir,boolean force) {
		System.out.println("Start to parse....");
		long parseStartTime = System.currentTimeMillis();	
		File f = new File(baseDir);
		if(f.exists()) {
			File []files = f.listFiles();
			for(File child : files) {
				if(child.isDirectory()) {
					scanCurrentDir(child.getPath()+"/",force);
					resetLastResult();
				}
			}			
		}	
		System.out.println("all job done, cost "+(1f*(System.currentTimeMillis() - parseStartTime)/1000)+"s");
	}
	
	/**
	 * Each subdirectory's all-in-one summary is loaded and stored under the frequency recorded in
	 * it, replacing any result already held for that frequency.
	 */
	public void restoreParseResultsFromFile(String baseDir) {
		File f = new File(baseDir);
		if(f.exists()) {
			File []files = f.listFiles();
			for(File child : files) {
				if(child.isDirectory()) {
					String  summaryFile = child.getPath()+"/"+DEFAULT_SUMMARY_FILE;
					if(new File(summaryFile).exists()) {
						SystraceParseResult r = SystraceParseResult.restoredFromFile(summaryFile);
						updateParseResults(r.freq, r);
					}			
				}
			}	
		}	
	}
	
	/**
	 * Scanning must come first: it writes the summary files that the restore step then reads into
	 * mResults. An entry for 2419200 is ensured before the analysis receives the map.
	 */
	public void scanFixFreqAndAnalysis(String dir ,boolean force) {
		scanBaseDir(dir,force);
		
		restoreParseResultsFromFile(dir);
		getOrCreateSystraceParseResult(2419200L);
		HokParseResultAnalysis hpr = new HokParseResultAnalysis();
		hpr.analysis(dir,mResults);
	}
	
	public static void main(String args[]) {
		SystraceParser p = SystraceParser.getInstance();
		// The frequency 12345 is taken from the directory name; no threads are forced into the top
		// 5, and no summaries are produced from this run.
		p.scanCurrentDir("trace_freq_test/test_12345/",5,true,false,false,null);
		
		System.out.println();
	}
	private TaskScheduleInfoParser mTaskScheduleInfoParser = new TaskScheduleInfoParser();
	private FrameInfoParser mFrameInfoParser = new FrameInfoParser();
	private CpuIdleParser mCpuIdleParser = new CpuIdleParser();
	private CpuFreqParser mCpuFreqParser = new CpuFreqParser();
	/**
	 * Taken from the static maximum when the parser is built, so a later setMaxFreqForMidCluster
	 * does not change it; the scan methods overwrite it from the directory name.
	 */
	private long mCurrentMidFreq = MID_CPU_MAX_FREQ;
	private HashMap<Long, SystraceParseResult> mResults = new HashMap<Long, SystraceParseResult>();
	private boolean mSavePerframeRunningInfoToRenderResult = false;
	/**
	 * Paths are built by appending file names to this field, so it must end with a separator.
	 */
	private String mWorkingDir = "";
	private GpuInfoParser mGpuInfoParser = new GpuInfoParser();
	private ActivityInfoParser mActivityInfoParser = new ActivityInfoParser();
	String mFilePath = "";
	private static SystraceParser sParser = null;
}
