/*
 * Estimates the power of a frame's UI tasks by turning each task's running time into a utilization
 * and enqueueing the tasks one by one into an EASSimulation, which adds into a PowerResult.
 * Utilization is running time as a share of one frame window at TARGET_FPS, scaled by the mid
 * specint over the SoC's maxSpec and capped at 1024. The shared instance is built lazily from
 * CONFIG_PATH, so setConfigPath must come before the first getInstance. walk tries every task
 * ordering and keeps the one with the lowest shareBuckPoweruW.
 */
package com.velriren;

import java.util.ArrayList;
import java.util.Stack;

public class EnergyAnalysis {
	private EASSimulation mSimu;
	private static EnergyAnalysis sEnergyAnalysis = null;
	private static String CONFIG_PATH = "benchmark/EAS/xx.txt";
	private float mRemapUtilFactorBig = 1.0f;
	private float mReMapUtilFactorLittle = 1.0f;
	private static int TARGET_FPS = 60;
	/**
	 * Integer division happens before widening, so at 60 fps this is 16666.
	 */
	private static float WINDOW_US = 1000000 / TARGET_FPS;
	public static class WalkRes {
		EASSimulation.PowerResult mPower = new EASSimulation.PowerResult();
	}
	
    public Stack<Float> stack = new Stack<>();
    // Array indices of the values in stack, so equal values are told apart.
    private Stack<Integer> mUsedIndex = new Stack<>();
    /**
     * Evaluates all n! orderings, each with a fresh simulation run, so six tasks already mean 720
     * runs. stack and mUsedIndex are instance state, so calls must not overlap.
     */
    public EASSimulation.PowerResult walk(Float[] list) {
    	WalkRes r = new WalkRes();
        range(list, list.length, 0, r);
        return r.mPower;
    }
    /**
     * Depth-first permutation builder: cur is the depth and targ the required length. At full
     * depth the ordering is evaluated and kept if it uses less shareBuckPoweruW; a stored 0 counts
     * as no result yet, so the first ordering is always taken.
     */
    private void range(Float[] array, int targ, int cur, WalkRes r) {
        if (cur == targ) {  //输出栈中的所有不重复组合
            System.out.println(stack);
            EASSimulation.PowerResult temp = new EASSimulation.PowerResult();
            analysisArrayEnergy(stack, temp);
            if (r.mPower.shareBuckPoweruW == 0 || r.mPower.shareBuckPoweruW > temp.shareBuckPoweruW) {
            	r.mPower = temp;
            }
            return;
        }
        for (int i = 0; i < array.length; i++) {
            if (!mUsedIndex.contains(i)) { //栈中无此元素时
                mUsedIndex.push(i);
                stack.add(array[i]); //入栈
                range(array, targ, cur + 1, r); //递归
                stack.pop(); //递归结束后出栈
                mUsedIndex.pop();
            }
        }
    }	
	/**
	 * CONFIG_PATH is read here, so setConfigPath only affects instances created afterwards.
	 */
	private EnergyAnalysis() {
		mSimu = new EASSimulation(CONFIG_PATH);

	    float curSpec = SystraceParser.getMidSpecint();
	    mRemapUtilFactorBig = (curSpec * 1.0f)/mSimu.getSoc().maxSpec;
	    mReMapUtilFactorLittle = SystraceParser.getLittleSpecint() / mSimu.getSoc().maxSpec;
	}
	
	public static void setConfigPath(String path) {
		CONFIG_PATH = path;
	}
	public static void setFps(int fps) {
		TARGET_FPS = fps;
		WINDOW_US = 1000000 / TARGET_FPS;
	}
	public static EnergyAnalysis getInstance() {
		if (sEnergyAnalysis == null) {
			sEnergyAnalysis = new EnergyAnalysis();
		}
		return sEnergyAnalysis;
	}
	/**
	 * Always replaces the shared instance, rebuilding the simulation from the current CONFIG_PATH.
	 */
	public static EnergyAnalysis getNewInstance() {
			sEnergyAnalysis = new EnergyAnalysis();
			return sEnergyAnalysis;
	}

	/**
	 * Example: 8333 µs at 60 fps with factor 1 gives 1024*8333/16666 = 512; truncation turns very
	 * short tasks into 0, which callers skip.
	 */
	private int reMapTaskRunningUsToTargetPlatformUtil(float runningUs) {
		int util = (int)(1024.0f * (1.0f *(runningUs) / WINDOW_US) * mRemapUtilFactorBig);
		if (util > 1024)  {
			util = 1024;
		}
		return util;
	}
	public void analysisPerFrameEnergyRange(PerFrameLoadingResult.Frame frame, WalkRes r) {
		Float[] list = Util.FloatlistToFloatArray(frame.mTaskRunningTimeUs);
		r.mPower = walk(list);  
	}
	/**
	 * Resets the simulation and enqueues every non-zero task under the same id 1001, adding into
	 * r.
	 */
	private void analysisArrayEnergy(Stack<Float> e, EASSimulation.PowerResult r) {
		mSimu.restEnv();
		for (Float t : e) { // iterate all ui tasks in current frame
			int util = reMapTaskRunningUsToTargetPlatformUtil(t);
			if (util == 0) continue;
			mSimu.enqueueTaskAndUpdatePower(1001, 4, util, r);
		}		
	}
	public void analysisPerFrameEnergy(PerFrameLoadingResult.Frame frame, EASSimulation.PowerResult r) {
		analysisPerFrameEnergyInner(frame, r);
	}
	public void analysisPerFrameEnergy(ArrayList<Float> perFrameRunningTimeArrayList,
			EASSimulation.PowerResult r) {
		mSimu.restEnv();
		// i advances only for enqueued tasks. Each task's power is the rise in shareBuckPoweruW
		// across its enqueue.
		int i = 0;
		for (Float t : perFrameRunningTimeArrayList) { // iterate all ui tasks in current frame
			float lastPower = r.shareBuckPoweruW;
			int util = reMapTaskRunningUsToTargetPlatformUtil(t);
			if (util == 0) continue;
			int cpu = mSimu.enqueueTaskAndUpdatePower(i, 4, util, r);
			r.appendTaskResult(cpu, r.shareBuckPoweruW - lastPower, i++, util, t);
		}
		r.updateMaxFps(mRemapUtilFactorBig, mSimu, TARGET_FPS);
	}
	
	public void analysisPerFrameEnergyInner(PerFrameLoadingResult.Frame frame, EASSimulation.PowerResult r) {
		mSimu.restEnv();
		int i = 0;
		for (Float t : frame.mTaskRunningTimeUs) { // iterate all ui tasks in current frame
			float lastPower = r.shareBuckPoweruW;
			int util = reMapTaskRunningUsToTargetPlatformUtil(t);
			// Added before the zero skip, so mTaskUtil stays aligned with mTaskRunningTimeUs if it
			// starts empty.
			frame.mTaskUtil.add(util);
			if (util == 0) continue;
			int cpu = mSimu.enqueueTaskAndUpdatePower(i, 4, util, r);
			r.appendTaskResult(cpu, r.shareBuckPoweruW - lastPower, i++, util, t);
		}
		r.updateMaxFps(mRemapUtilFactorBig, mSimu, TARGET_FPS);
	}
	/**
	 * Same per-task recording as analysisPerFrameEnergy, but without updateMaxFps.
	 */
	public void createMasterData(ArrayList<Float> perFrameRunningTimeArrayList, EASSimulation.PowerResult r) {
		mSimu.restEnv();
		int i = 0;
		for (Float t : perFrameRunningTimeArrayList) { // iterate all ui tasks in current frame
			float lastPower = r.shareBuckPoweruW;
			int util = reMapTaskRunningUsToTargetPlatformUtil(t);
			if (util == 0) continue;
			int cpu = mSimu.enqueueTaskAndUpdatePower(i, 4, util, r);
			r.appendTaskResult(cpu, r.shareBuckPoweruW - lastPower, i++, util, t);
		}
	}	
}
