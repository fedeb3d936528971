/*
 * Turns cpu_frequency trace lines into per-cluster frequency timelines and answers time-weighted
 * questions about them. handleCpuFreq parses a line and, for the cluster leader CPU only, calls
 * ClusterFreqInfo.update, which closes the open interval, adds its length to the per-frequency
 * totals and opens a new interval. After parsing, updateData must run before
 * getAvgFreqForClusterSequenceLy: it sorts each timeline and leaves the last interval open to the
 * end. Average queries share a per-cluster cursor array, which restFoundIndex or restLastResult
 * clears. The per-frequency shares feed the top-N list and its tab-separated text form.
 */
package com.velriren;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class CpuFreqParser {

    /**
     * Total time one cluster spent at one frequency, in microseconds, and that time's share of the
     * cluster's recorded time as a fraction from 0 to 1.
     */
    public static class ClusterFreqStats{
        long freq;
        float percent;
        long duration;
    }

    /**
     * State for one cluster: mInfo is the list of frequency intervals, mFreqStats holds one
     * aggregate per distinct frequency, and mDvfsChangeCount counts closed intervals whose
     * frequency differs from the next one.
     */
    public static class ClusterFreqInfo{
        int clusterID;
        ArrayList<CpuFreqInfo> mInfo = new ArrayList<>();
        HashMap<Long,ClusterFreqStats> mFreqStats = new HashMap<>();
        long mDvfsChangeCount;
        private long totalDuration = 0;

        /**
         * Keyed by frequency, so every interval at the same frequency adds to one shared entry.
         */
        public ClusterFreqStats getOrCreatClusterFreqStats(long freq){
            ClusterFreqStats s = mFreqStats.get(freq);
            if(s == null){
                s = new ClusterFreqStats();
                s.freq = freq;
                mFreqStats.put(freq,s);
            }
            return s;
        }

        public void updateFreqStats(long freq,long durationUs){
            ClusterFreqStats s = getOrCreatClusterFreqStats(freq);
            s.duration += durationUs;
            totalDuration += durationUs;
            // Every entry's percent is taken against the new total, so the shares add up to 1.
            // Example: 2000us at A and then 6000us at B gives A 0.25 and B 0.75.
            for (ClusterFreqStats e : mFreqStats.values()) {
                e.percent = (float)e.duration* 1.0f /totalDuration;
            }
        }

        /**
         * Closes the latest open interval at timeStamp and opens a new one at freq. Example:
         * update(1800000, 2.0) then update(2400000, 2.5) closes the 2.0 interval with 500000us at
         * 1800000 and counts one change.
         */
        public void update(long freq, double timeStamp) {
            CpuFreqInfo r = getLastIncompletedRecordLocked();
            if (r != null) {
                r.endTime = timeStamp;
                // A placeholder with beginTime -1 gets an end time but adds no duration.
                if(r.beginTime != -1){
                    r.durationUs = (long)(1000000*(r.endTime - r.beginTime));
                    updateFreqStats(r.freq,r.durationUs);
                }
                // A placeholder has freq 0, so a nonzero first frequency also counts as a change.
                if(r.freq != freq){
                    mDvfsChangeCount++;
                }
            }
            CpuFreqInfo now = new CpuFreqInfo();
            now.beginTime = timeStamp;
            now.freq = freq;
            mInfo.add(now);
        }

        public void sort() {
            mInfo.sort(new Comparator<CpuFreqInfo>() {
                @Override
                public int compare(CpuFreqInfo cpuFreqInfo, CpuFreqInfo t1) {
                    return Double.compare(cpuFreqInfo.beginTime, t1.beginTime);
                }
            });
        }
        /**
         * Scans from the end for a record whose endTime is still 0.0. If none is found, it appends
         * a placeholder with beginTime -1, so the caller always gets a record.
         */
        private CpuFreqInfo getLastIncompletedRecordLocked() {
            if (mInfo.size() == 0) {
                CpuFreqInfo r = new CpuFreqInfo();
                r.beginTime = -1;
                mInfo.add(r);
                return r;
            }
            int size = mInfo.size();
            for (int i = size - 1; i >= 0; i--) {
                CpuFreqInfo r = mInfo.get(i);
                if (r != null && r.endTime == 0.0) {
                    return r;
                }
            }
            CpuFreqInfo r = new CpuFreqInfo();
            r.beginTime = -1;
            mInfo.add(r);
            return r;
        }
    }

    public static class CpuFreqInfo{
        long freq;
        double beginTime;
        double endTime;
        long durationUs;
    }

    private HashMap<Integer, ClusterFreqInfo> mData = new HashMap<>();
    /**
     * One search cursor per cluster, sized by SystraceParser.getClusterCount() when the array is
     * created.
     */
    private int[] currFoundIndex = new int[SystraceParser.getClusterCount()];

    long mMidCpuFreqMax = -1;
    long mDvfsChangeCount;

    public HashMap<Integer, ClusterFreqInfo> getFreqData(){
        return mData;
    }

    public void restFoundIndex(){
        currFoundIndex = new int[SystraceParser.getClusterCount()];
    }

    /**
     * Without this step the final interval keeps endTime 0, and average queries would skip it as
     * having ended before the window.
     */
    public void updateData() {
        for(Integer i : mData.keySet()){
            ClusterFreqInfo info = mData.get(i);
            info.sort();
            if(info.mInfo.size() > 0){
                CpuFreqInfo last = info.mInfo.get(info.mInfo.size() -1);
                last.endTime = Long.MAX_VALUE;
            }
        }
    }

    /**
     * Returns null for an unknown cluster. Otherwise it returns at most top entries, highest share
     * first. These are the stored stats objects, so edits show up in the cluster's data.
     */
    public List<ClusterFreqStats> getFreqStatsForCluster(int clusterId,int top){
        ClusterFreqInfo info = mData.get(clusterId);
        if(info == null){
            return null;
        }
        ArrayList<ClusterFreqStats> list = new ArrayList<ClusterFreqStats>();
        for(long f : info.mFreqStats.keySet()){
            list.add(info.mFreqStats.get(f));
        }
        list.sort(new Comparator<ClusterFreqStats>() {
            @Override
            public int compare(ClusterFreqStats clusterFreqStats, ClusterFreqStats t1) {
                return Float.compare(t1.percent, clusterFreqStats.percent);
            }
        });

        if(list.size() <= top){
            return list;
        }

        List<ClusterFreqStats> sub = new ArrayList<>();
        for(int i = 0 ; i < list.size() && i < top; i ++){
            sub.add(list.get(i));
        }

        return sub;
    }

    /**
     * Each entry becomes "freq\t percent\t". An unknown cluster gives top zero pairs, but a known
     * cluster with fewer frequencies gives fewer pairs.
     */
    public String getFreqStatsStringForCluster(int clusterId,int top){
        String out = "";
        List<ClusterFreqStats> list = getFreqStatsForCluster(clusterId,top);
        if(list == null){
            for(int i = 0 ; i < top; i ++){
                out += 0 + "\t " + 0 +" \t";
            }
            return out;
        }
        for (ClusterFreqStats s : list ) {
            out += s.freq + "\t "+ s.percent +"\t";
        }

        return out;
    }

    /**
     * Time-weighted average frequency over [begin, end]. The search starts at the cluster's saved
     * cursor and never goes back to earlier records, so windows must come in nondecreasing time
     * order unless the cursors are reset.
     */
    public double getAvgFreqForClusterSequenceLy(double begin,double end,int cluster){
        ClusterFreqInfo cInfo = mData.get(cluster);
        if(cInfo == null) // no data for this cluster
            return 0;

        ArrayList<CpuFreqInfo> flist = cInfo.mInfo;
        int lastFoundIndex = currFoundIndex[SystraceParser.getClusterByCpuid(cluster)];
        final double period = end - begin;
        CpuFreqInfo info;
        if(flist.size() == 0)
            return 0;
        double freqSum = 0;
        // Example: window [1.0, 2.0] with 1800000 from 0.5 to 1.5 and 2400000 from 1.5 onward
        // gives 0.5*1800000 + 0.5*2400000 = 2100000, which is then divided by the 1.0 period.
        for(int i = lastFoundIndex; i < flist.size(); i++ ){
            info = flist.get(i);
            if(info.beginTime <= begin && info.endTime >= end){
                freqSum = info.freq*period;
                lastFoundIndex = i;
                break;
            }else if(info.endTime < begin){
                continue;
            }else if(info.beginTime < begin && end > info.endTime ){
                if(info.beginTime != -1){
                    freqSum += (info.endTime - begin)*info.freq;
                    lastFoundIndex = i;
                }

            }else if(info.beginTime >= begin && end >= info.endTime ){
                freqSum += (info.endTime - info.beginTime)*info.freq;
                lastFoundIndex = i;
            }else if(info.endTime >= end && info.beginTime <= end){
                freqSum += (end - info.beginTime)*info.freq;
                lastFoundIndex = i;
            }else if(info.beginTime >= end){
                lastFoundIndex --;
                break;
            }else{
                System.out.println("oooooooo");
            }

        }

        currFoundIndex[SystraceParser.getClusterByCpuid(cluster)] = lastFoundIndex;
        return freqSum/period;
    }

    private ClusterFreqInfo getOrCreateClusterFreqInfo(int clusterID){
        ClusterFreqInfo info = mData.get(clusterID);
        if(info == null){
            info = new ClusterFreqInfo();
            info.clusterID = clusterID;
            mData.put(clusterID,info);
        }
        return info;
    }

    /**
     * Drops all cluster data and cursors, so the next parse starts empty.
     */
    public void restLastResult(){
        mData = new HashMap<>();
        currFoundIndex = new int[SystraceParser.getClusterCount()];
    }

    /**
     * Expects space-separated tokens such as "1234.5: cpu_frequency: state=1800000 cpu_id=4". The
     * token before cpu_frequency is the timestamp. Any parse exception is printed and the line is
     * dropped.
     */
    public void handleCpuFreq(String line) {
        String[] temp = line.split(" ");
        if (temp == null || temp.length < 1) {
            return;
        }

        int timeStampIdx = -1;
        double timeStamp = -1;
        int cpu = -1;
        long freq = -1;
        int clusterLeader = -1;
        int clusterID = -1;
        try {
            for (int i = 0; i < temp.length; i++) {
                String str = temp[i];
                if (str.startsWith("cpu_frequency")) {
                    timeStampIdx = i - 1;
                }
                if (str.startsWith("cpu_id=")) {
                    cpu = Integer.valueOf(str.replace("cpu_id=", "").trim());
                }
                if (str.startsWith("state=")) {
                    freq = Long.valueOf(str.replace("state=", "").trim());
                }
            }

            // An index of 0 or -1 is not parsed, so the timestamp stays -1.
            if (timeStampIdx > 0 &&  timeStampIdx < temp.length) {
                timeStamp = Double.valueOf(temp[timeStampIdx].replace(":", "").trim());
            }

            if (timeStampIdx != 0 && cpu != -1) {
                // only the cluster leader's frequency events are tracked
                clusterID = SystraceParser.getClusterByCpuid(cpu);
                clusterLeader = SystraceParser.getClusterLeader(clusterID);
                if(clusterLeader == cpu){
                    // Data is keyed by the leader's CPU id, not by the cluster index.
                    ClusterFreqInfo info = getOrCreateClusterFreqInfo(clusterLeader);
                    info.update(freq,timeStamp);
                }
            }
        }catch (Exception e){
            System.out.println("error handleCpuFreqLimits:"+line);
            e.printStackTrace();

        }

    }
}
