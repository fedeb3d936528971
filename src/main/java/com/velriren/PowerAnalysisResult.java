/*
 * Gathers per-frame power results, averages them and derives FPS, temperature and frequency
 * statistics that it writes out as tab-separated text. Callers add frames with addPower, which
 * also folds each one into mTotal, and then call doAnalysis once. doAnalysis turns mTotal's sums
 * into per-frame averages, runs FpsAnalysis over the frame list, estimates temperatures from
 * per-cluster power, and fills the ClusterFreqStats and LowerFreqStats buckets. The dump methods
 * and getSummaryPowerString read those results, so they belong after doAnalysis; dumpFPSToFile
 * needs the FpsAnalysis that doAnalysis creates.
 */
package com.velriren;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PowerAnalysisResult {
    ArrayList<EASSimulation.PowerResult> mPower = new ArrayList<>();
    FpsAnalysis mFpsAnal;
    /**
     * Keyed by how many clusters other than cluster 0 ran at or below 1000 with non-zero util and
     * usage in a frame; key -1 holds cluster 0's own figures.
     */
    HashMap<Integer, LowerFreqStats> mLowerFreqList = new HashMap<>();
    EASSimulation.PowerResult mTotal = new EASSimulation.PowerResult();
    float mMaxCpuTemp = 0;
    float mShellTemp = 0;

    /**
     * doAnalysis later divides mTotal's fields by mPower.size(), so each result must come through
     * here to keep the two in step.
     */
    public void addPower(EASSimulation.PowerResult r) {
        mPower.add(r);
        mTotal.appendPowerResult(r);
    }

    public void addMergedPower(EASSimulation.PowerResult slaveFrame, int slaveFrameCount) {

    }

    private static class LowerFreqStats{
        int count;
        float powerSaving;
    }

    /**
     * Puts one frame into the bucket for its count of qualifying non-zero clusters, then adds each
     * qualifying cluster's activePercent share of 5000 as savings.
     */
    private int doLowerFreqAnalysis(EASSimulation.PowerResult r) {
        int count = 0;
        for(EASSimulation.PowerResult cl: r.mClusterPower.values()) {
            if(cl.clusterId != 0 && cl.freq <= 1000 && cl.sumUtil != 0 && cl.usage != 0) {
                count++;
            }
        }

        LowerFreqStats s = getLowerFreqStats(count);
        LowerFreqStats c0 = getLowerFreqStats(-1);
        // Every frame is counted once, even when no cluster qualifies, in which case the count
        // goes to bucket 0.
        s.count++;

        for(EASSimulation.PowerResult cl: r.mClusterPower.values()) {
            if(cl.clusterId != 0 && cl.freq <= 1000 && cl.sumUtil != 0 && cl.usage != 0) {
                // For example, activePercent 40 adds 5000*40/100 = 2000.
                s.powerSaving += 5000 * cl.activePercent / 100;
            }
            // Cluster 0 goes only to bucket -1, whose count is the number of frames in which
            // cluster 0 qualified.
            if(cl.clusterId == 0 && cl.freq <= 1000 && cl.sumUtil != 0 && cl.usage != 0) {
                c0.powerSaving += 5000 * cl.activePercent / 100;
                c0.count++;
            }
        }
        return count;
    }

    static class FreqStats {
        long freq;
        long count;
        float usage;
        float percent;

        private FreqStats() {}

        @Override
        public String toString() {
            // Frequency -1 marks the idle bucket that updateStats uses.
            String sfreq = (freq == -1)?"idle":""+freq;
            return sfreq
                    +" \t"+count+" \t"+percent+"\t"+usage +" \t";
        }
    }
    static class ClusterFreqStats {
        int cluster;

        private ClusterFreqStats() {}

        HashMap<Long, FreqStats> mFreqStats = new HashMap<>();
        long activeCounter;
        long totalCounter;

        public FreqStats getOrCreateFreqStats(long freq) {
            FreqStats s = mFreqStats.get(freq);
            if(s == null) {
                s = new FreqStats();
                s.freq = freq;
                mFreqStats.put(freq, s);
            }
            return s;
        }

        void updateStats(EASSimulation.PowerResult cl) {
            // A frame with zero usage is counted under -1 whatever its frequency, so activeCounter
            // only grows for frames with usage.
            long freq = (cl.usage == 0)? -1 : cl.freq;
            FreqStats s = getOrCreateFreqStats(freq);
            s.count += 1;
            s.usage += cl.usage;
            if (cl.usage != 0) {
                activeCounter += 1;
            }
            totalCounter += 1;
        }

        /**
         * Turns each bucket's summed usage into a mean and its count into a share of all frames; 3
         * of 12 frames gives 25.0. This must run once after every updateStats call, because a
         * second run would divide again.
         */
        void updateTotal() {
            for(FreqStats s : mFreqStats.values()) {
                if(activeCounter != 0) {
                    s.usage /= s.count;
                }
                s.percent = 100.0f * s.count /totalCounter;
            }
        }

        public String getSummryString() {
            return "Cluster" + cluster + ", activeCount=" + activeCounter +", totalCount = "+totalCounter;
        }

        public String getHeader() {
            return "Freq \t Count \t  Percet \t Usage \t";
        }

        public void dumpToFile(String fileName) {
            Util.appendStringToFile(getSummryString(), fileName, true);
            Util.appendStringToFile(getHeader(), fileName, true);
            List<Map.Entry<Long, FreqStats>> toSortList =
                    new ArrayList<Map.Entry<Long, FreqStats>>(mFreqStats.entrySet());
            // Ascending frequency puts the idle -1 row first.
            Collections.sort(toSortList, new Comparator<Map.Entry<Long, FreqStats>>() {
                public int compare(Map.Entry<Long, FreqStats> o1, Map.Entry<Long, FreqStats> o2) {
                    return (int) (o1.getValue().freq - o2.getValue().freq);
                }
            });
            for (Map.Entry<Long, FreqStats> s : toSortList) {
                FreqStats fs = s.getValue();
                Util.appendStringToFile(fs.toString(), fileName, true);
            }
        }
    }

    HashMap<Integer, ClusterFreqStats> mClusterFreqStats = new HashMap<>();

    private ClusterFreqStats getOrCreateClusterFreqStats(int cluster) {
        ClusterFreqStats s = mClusterFreqStats.get(cluster);
        if(s == null) {
            s = new ClusterFreqStats();
            s.cluster = cluster;
            mClusterFreqStats.put(cluster, s);
        }
        return s;
    }

    private LowerFreqStats getLowerFreqStats(int clCount) {
        LowerFreqStats lower = mLowerFreqList.get(clCount);
        if(lower == null) {
            lower = new LowerFreqStats();
            mLowerFreqList.put(clCount, lower);
        }
        return lower;
    }

    public void dumpLowerFreqStats(String fileName) {
        int totalDisCount = 0;
        // Reading key -1 first creates that bucket, so it always appears in the listing below.
        float c0Discount = getLowerFreqStats(-1).powerSaving;
        Util.appendStringToFile("Lower 1000Mhz Freq stats:", fileName, true);
        for(Integer count : mLowerFreqList.keySet()) {
            LowerFreqStats lower = mLowerFreqList.get(count);
            Util.appendStringToFile("Count "+count + ":"+lower.count, fileName, true);
            if(count != -1) {
                totalDisCount += lower.powerSaving;
            }
        }
        // Multiplying the averaged total by the frame count gives back the sum. Example: 2000 over
        // 10 frames gives 20000. With c0Discount 1000 and totalDisCount 3000, afterC0Power is 1.9,
        // afterPower is 1.6 and gap is about 15.8.
        float totalPower = mTotal.shareBuckPoweruW * mPower.size();
        float originPower = mTotal.shareBuckPoweruW / 1000;
        float afterPower = (totalPower - totalDisCount - c0Discount)/mPower.size() / 1000;
        float afterC0Power = (totalPower - c0Discount)/mPower.size() / 1000;
        float gap = 100 * (afterC0Power - afterPower)/afterC0Power;
        Util.appendStringToFile("origin\t c0after afterall \t gap \t total\t c0Count\t 0 \t 1\t 2 \t 3\t 4\t"
                , fileName, true);
        // Reading keys 0 to 4 creates any missing bucket with count 0.
        Util.appendStringToFile( originPower
                                + "\t" + afterC0Power + "\t" +afterPower +"\t"+gap
                                + "\t" + mPower.size() + "\t" + getLowerFreqStats(-1).count
                                + "\t" + getLowerFreqStats(0).count + "\t" + getLowerFreqStats(1).count
                                + "\t" + getLowerFreqStats(2).count + "\t" + getLowerFreqStats(3).count
                                + "\t" + getLowerFreqStats(4).count, fileName, true);
    }

    /**
     * Reads the per-frame results in mPower. updateTotal runs once at the end, after all frames
     * have been counted.
     */
    private void updateFreqStats() {
        for(EASSimulation.PowerResult r: mPower) {
            for(EASSimulation.PowerResult cl: r.mClusterPower.values()) {
                ClusterFreqStats cluster = getOrCreateClusterFreqStats(cl.clusterId);
                cluster.updateStats(cl);
            }
            doLowerFreqAnalysis(r);
        }
        for(ClusterFreqStats c : mClusterFreqStats.values()) {
            c.updateTotal();
        }
    }

    public void dumpFreqStatsToFile(String fileName) {
        Util.appendStringToFile("", fileName, false);
        dumpLowerFreqStats(fileName);
        for(ClusterFreqStats fs : mClusterFreqStats.values()) {
            fs.dumpToFile(fileName);
        }
    }

    public void calcTemp(String scene, int targetFps) {
        ThermalProjection thermal = new ThermalProjection();
        ArrayList<Float> in = new ArrayList<>();
        // Looks up clusters by keys 0 to size-1, so the list order follows cluster id and needs
        // ids without gaps.
        for(int i = 0; i < mTotal.mClusterPower.size(); i++) {
            in.add(1.0f * mTotal.mClusterPower.get(i).shareBuckPoweruW / 1000000);
        }
        mMaxCpuTemp = thermal.calcMaxTemp(in, scene, targetFps);
        mShellTemp = thermal.calcShellTemp(in, scene, targetFps);
    }

    public static class FpsAnalysis {
        public int INTERVAL = 1000;

        private class FpsInterval {
            int timeIndex;
            ArrayList<EASSimulation.PowerResult> mFrames = new ArrayList<>();

            public float getFps() {
                return (float)mFrames.size();
            }
        }
        HashMap<Integer, FpsInterval> mIntervalData = new HashMap<>();

        private int mTargetFps = 60;
        private int lastIndex = 0;
        private float mTargetFrameTime;
        EASSimulation.PowerResult mTotal;

        public FpsAnalysis(int targetFps, EASSimulation.PowerResult total) {
            mTargetFps = targetFps;
            mTargetFrameTime = 1000.0f / targetFps;
            mTotal = total;
        }

        private FpsInterval getOrCreatFpsInterval(int timerIndex) {
            FpsInterval fi = mIntervalData.get(timerIndex);
            if(fi == null) {
                fi = new FpsInterval();
                fi.timeIndex = timerIndex;
                mIntervalData.put(timerIndex, fi);
            }
            return fi;
        }

        /**
         * Lays the frames end to end, each lasting 1000/fps, and buckets them by one-second
         * intervals. At fps 50 each frame takes 20, so frames 0 to 49 fall in interval 0 and frame
         * 50, starting at 1000, falls in interval 1.
         */
        public void addFrames(ArrayList<EASSimulation.PowerResult> frames, int targetFps) {
            float currentTime = 0;
            for(int i = 0; i < frames.size(); i++) {
                EASSimulation.PowerResult pr = frames.get(i);
                float runtime = 1000.0f / pr.fps;
                int index = (int)currentTime / INTERVAL;
                FpsInterval interval = getOrCreatFpsInterval(index);
                interval.mFrames.add(pr);
                currentTime += runtime;
                // Ends as the interval of the last frame; the analysis stops before it, because
                // that interval may be partly filled.
                lastIndex = index;
            }
        }

        /**
         * Averages the frame counts of intervals 0 to lastIndex-1, which are FPS values because
         * each interval is one second. Intervals with no frames count as 0. For 150 frames at 60
         * fps, lastIndex is 2, so only intervals 0 and 1 are used.
         */
        public void analysisAndDump(String fileName, boolean dump){
            float fps = 0;
            float std = 0;
            for(int i = 0; i < lastIndex; i++) {
                FpsInterval fi = getOrCreatFpsInterval(i);
                fps += fi.getFps();
                if (dump) {
                    Util.appendStringToFile(i+" \t"+fi.getFps(), fileName, true);
                }
            }
            fps /= lastIndex;
            for(int i = 0; i < lastIndex; i++) {
                FpsInterval fi = getOrCreatFpsInterval(i);
                std += Math.pow((fps - fi.getFps()), 2);
            }
            // Sample standard deviation, dividing by n-1.
            std /= (lastIndex - 1);
            std = (float) Math.sqrt(std);
            if(dump) {
                Util.appendStringToFile("AVG:"+fps+" \t"+"std:"+std, fileName, true);
            }
            // mTotal is the same object as the outer result's total, so these values land in
            // PowerAnalysisResult.mTotal.
            mTotal.fpsStdVarInterval = std;
            mTotal.intervalFps = fps;
        }
    }

    /**
     * mFpsAnal exists only after doAnalysis has run on at least one frame.
     */
    public void dumpFPSToFile(String fileName) {
        mFpsAnal.analysisAndDump(fileName, true);
    }

    public void doAnalysis(String scene, int targetFps) {

        // With no frames nothing is averaged, and mFpsAnal stays null.
        if(mPower.size() == 0) {
            return;
        }

        // Captures the average before mTotal is divided, only for the log line.
        float dsuIndex = 1.0f * mTotal.dsuIndex / mPower.size();
        mFpsAnal = new FpsAnalysis(targetFps, mTotal);
        mFpsAnal.addFrames(mPower, targetFps);
        mFpsAnal.analysisAndDump("", false);

        // Converts mTotal's sums to per-frame averages; the cluster frequency and util fields use
        // long division, so fractions are dropped. Running this twice would divide again.
        mTotal.fps /= mPower.size();
        mTotal.dsuIndex /= mPower.size();
        mTotal.maxRunningMs /= mPower.size();
        mTotal.originPoweruW /= mPower.size();
        mTotal.shareBuckPoweruW /= mPower.size();
        mTotal.fixedPoweruW /= mPower.size();
        for (EASSimulation.PowerResult cl : mTotal.mClusterPower.values()) {
            cl.originPoweruW /= mPower.size();
            cl.shareBuckPoweruW /= mPower.size();
            cl.fixedPoweruW /= mPower.size();
            cl.freq = 1L*cl.freq/mPower.size();
            cl.sumUtil = 1L*cl.sumUtil/mPower.size();
            cl.maxUtil = 1L*cl.maxUtil/mPower.size();
            cl.usage /= mPower.size();
        }
        // Sample standard deviation of per-frame fps around the averaged fps, dividing by n-1.
        for(EASSimulation.PowerResult pr : mPower) {
            mTotal.fpsStdVar += Math.pow((mTotal.fps - pr.fps), 2);
        }
        mTotal.fpsStdVar /= (mPower.size() - 1);
        mTotal.fpsStdVar = (float) Math.sqrt(mTotal.fpsStdVar);
        System.out.println("FPS ="+ mTotal.fps +"std="+mTotal.fpsStdVar +",dsuIndex="+dsuIndex);
        // calcTemp reads the now-averaged cluster powers, while updateFreqStats reads the
        // unchanged per-frame results.
        calcTemp(scene, targetFps);
        updateFreqStats();
    }

    /**
     * Columns are max CPU temp, shell temp, fps, power divided by 1000, the per-frame fps
     * deviation, the interval fps deviation and the interval fps.
     */
    public String getSummaryPowerString() {
        return "\t"+mMaxCpuTemp+"\t" + mShellTemp+"\t"
                + Util.format(mTotal.fps) + "\t"
                + Util.format(mTotal.shareBuckPoweruW / 1000)
                +"\t "+Util.format(mTotal.fpsStdVar)+"\t"
                + Util.format(mTotal.fpsStdVarInterval)+"\t"+Util.format(mTotal.intervalFps);
    }

    public void dumpToFile(String fileName) {
        // This is the only write here that passes false, unlike every later write in this method.
        Util.appendStringToFile("# power Analysis "+mPower.size()+"Frames"+"for "+fileName, fileName, false);
        Util.appendStringToFile(mTotal.reformateHeader(), fileName, true);
        Util.appendStringToFile(mTotal.reformateToString(), fileName, true);
        for(EASSimulation.PowerResult r : mPower) {
            Util.appendStringToFile(r.reformateToString(), fileName, true);
        }
    }
}
