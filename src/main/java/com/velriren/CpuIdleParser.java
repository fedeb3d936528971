/*
 * Routes cpu_idle trace lines to one CpuIdleInfo per CPU, each created on first sight. When
 * parsing ends, it reduces each CPU's per-frame idle values to a median and a mean, provided the
 * frame parser reports a nonzero render frame count. writeIdleInfo emits those figures as summary
 * rows, and dump writes the raw intervals under the "trace/cpuidle_" prefix. All access to the map
 * locks on the parser.
 */
package com.velriren;

import java.io.BufferedWriter;
import java.util.HashMap;

/**
 * track CPU idle trace
 */

public class CpuIdleParser extends TraceParser{
    private HashMap<Integer,CpuIdleInfo> mData = new HashMap<>();

    public void resetLastResult() {
        synchronized (this) {
            mData.clear();
        }
    }

    /**
     * Returns the live map, not a copy, so callers see later updates.
     */
    public HashMap<Integer, CpuIdleInfo> getIdleMap() {
        synchronized (this) {
            return mData;
        }
    }

    @Override
    public void onParseStart() {
        ;
    }

    @Override
    public void onParseEnd() {
        SystraceParser sp = SystraceParser.getInstance();
        // The count is used only to skip the statistics when no frames were found.
        int frameCount = sp.getFrameInfoParser().getMostPossibleRenderFrameCount(sp);
        if(frameCount == 0)
            return;
        synchronized (this) {
            for (Integer i : mData.keySet()) {
				CpuIdleInfo info = mData.get(i);
                Statistics s = new Statistics(info.mPerFrameIdleTime);
                info.perFrame50thIdleMs = s.percentile(50);
                info.perFrameAvgIdleMs = s.getMean();
            }
        }
    }

    @Override
    public void dump() {
        synchronized (this){
            for (Integer i : mData.keySet()){
                CpuIdleInfo info = mData.get(i);
                info.dumpToFile("trace/cpuidle_");
            }
        }
    }


    private CpuIdleInfo getOrCreateCpuIdleInfo(int cpu) {
        synchronized (this) {
            CpuIdleInfo info = mData.get(cpu);
            if (info == null) {
                info = new CpuIdleInfo();
                info.mCpu = cpu;
                mData.put(cpu, info);
            }
            return info;
        }
    }

    /**
     * Uses the same token layout as the frequency parser. If the state token is missing, idle
     * stays -1, which is handled as an enter event rather than an exit.
     */
    public void handleCpuIdle(String line) {
        String[] temp = line.split(" ");
        if (temp == null || temp.length < 1) {
            return;
        }

        int timeStampIdx = -1;
        double timeStamp = -1;
        int cpu = -1;
        long idle = -1;
        try {
            for (int i = 0; i < temp.length; i++) {
                String str = temp[i];
                if (str.startsWith("cpu_idle:")) {
                    timeStampIdx = i - 1;
                }
                if (str.startsWith("cpu_id=")) {
                    cpu = Integer.valueOf(str.replace("cpu_id=", "").trim());
                }
                if (str.startsWith("state=")) {
                    idle = Long.valueOf(str.replace("state=", "").trim());
                }
            }


            if (timeStampIdx > 0 &&  timeStampIdx < temp.length) {
                timeStamp = Double.valueOf(temp[timeStampIdx].replace(":", "").trim());
            }

            // When no cpu_idle token is found, the index is -1, so the update still runs with
            // timestamp -1.
            if (timeStampIdx != 0 && cpu != -1) {
                CpuIdleInfo info = getOrCreateCpuIdleInfo(cpu);
                info.updateCpuIdleStatus(timeStamp, idle);
            }
        }catch (Exception e){
            System.out.println("error handleFrameMiscTrace:"+line);
            e.printStackTrace();

        }

    }

    /**
     * Writes every average row first, then every median row. Each row has the label with the CPU
     * number, two blank tab columns and the value, in map iteration order.
     */
    public void writeIdleInfo(BufferedWriter wr) throws Exception{
        synchronized (this) {
            for (Integer i : mData.keySet()) {
                CpuIdleInfo info = mData.get(i);
                wr.write("AVG_IDLE_PERFRAME_CPU" + info.mCpu + "\t" + " " + "\t" + " " + "\t" +
                        info.perFrameAvgIdleMs);
                wr.newLine();
            }

            for (Integer i : mData.keySet()) {
                CpuIdleInfo info = mData.get(i);
                wr.write("50TH_IDLE_PERFRAME_CPU" + info.mCpu + "\t"
                        + " " + "\t" + " " + "\t" +
                        info.perFrame50thIdleMs);
                wr.newLine();
            }
        }
    }
}
