/*
 * Turns kgsl GPU trace lines into timed intervals and averages them over frame windows.
 * handleGpuInfo sends frequency-change lines to handleGpuFreq, which closes the open interval and
 * opens a new one. It sends busy-counter lines to handleGpuLoad, which appends one interval per
 * sample. updateGpuInfoForFrame then time-weights the intervals overlapping a frame into an
 * average frequency in MHz and a busy percentage. Scans resume from cursors left by the previous
 * frame, so frames must arrive in increasing time order, and restLastResult must run before
 * parsing another trace.
 */
package com.velriren;

import java.util.ArrayList;

public class GpuInfoParser {
    public static class GpuLoadInfo extends Segment{
        long busy;
        double busyPercent;
    }
    public static class GpuFreqInfo extends Segment{
        long freq;
    }

    /**
     * Intervals are kept in parse order. An end of 0 marks an interval still open, and a begin of
     * -1 marks one whose start predates the first event.
     */
    ArrayList<GpuLoadInfo> mLoads = new ArrayList<GpuLoadInfo>();
    ArrayList<GpuFreqInfo> mFreqs = new ArrayList<GpuFreqInfo>();

    public void handleGpuInfo(String line) {
        if (line.contains(SystraceParser.CONTENT_QCOM_GPU_BUSY)) {
            handleGpuLoad(line);
        } else if (line.contains(SystraceParser.CONTENT_QCOM_GPU_FREQ)) {
            handleGpuFreq(line);
        }
    }

    public void restLastResult() {
        mLoads = new ArrayList<GpuLoadInfo>();
        mFreqs = new ArrayList<GpuFreqInfo>();
        lastFoundLoadIndex = 0;
        lastFoundFreqIndex = 0;
    }

    /**
     * Index of the last interval matched for the previous frame; the next frame's scan starts
     * there instead of at 0.
     */
    private int lastFoundFreqIndex = 0;
    private int lastFoundLoadIndex = 0;
    public void updateGpuInfoForFrame(FrameInfo.PerFrame frame) {
        double begin = frame.mFrameStart;
        double end = frame.mFrameEnd;
        double freqSum = 0.0f;
        double period = end - begin;

        // Each interval is weighted by its overlap with the frame. One covering the whole frame
        // sets the sum and stops, one straddling the start adds its tail, one inside adds its full
        // length, and one straddling the end adds its head and stops. For example, a frame from
        // 1.000 to 1.010 at 300 MHz until 1.004 and then 500 MHz gives 0.004·300e6 + 0.006·500e6 =
        // 4.2e6, which divided by 0.01 is 420 MHz.
        for (int i = lastFoundFreqIndex; i < mFreqs.size(); i++) {
            GpuFreqInfo info = mFreqs.get(i);
            // Normalizes in place: an open end becomes Double.MAX_VALUE and an unknown begin
            // becomes 0, so later frames see the already changed stored values.
            if (info.end == 0.0)
                info.end = Double.MAX_VALUE;
            if (info.begin == -1.0f)
                info.begin = 0.0;
            if (info.begin <= begin && info.end >= end) {
                freqSum = period * info.freq;
                lastFoundFreqIndex = i;
                break;
            } else if (info.begin < begin && end > info.end && info.end >= begin) {
                if (info.begin != -1.0) {
                    freqSum += (info.end-begin) * info.freq;
                    lastFoundFreqIndex = i;
                }
            } else if (info.begin >= begin && end >= info.end) {
                freqSum += (info.end-info.begin) * info.freq;
                lastFoundFreqIndex = i;
            } else if (info.end >= end && info.begin >= begin && info.begin <= end){
                freqSum += (end-info.begin) * info.freq;
                lastFoundFreqIndex = i;
                break;
            }
        }
        // Dividing by the frame length gives Hz, and dividing by 1,000,000 gives MHz.
        frame.mGpuFreq = freqSum/period;
        frame.mGpuFreq = frame.mGpuFreq/1000000;//change to mhz

        double load = 0.0;
        // Applies the same overlap weighting to busyPercent, giving a time-averaged load in
        // percent.
        for (int i = lastFoundLoadIndex; i < mLoads.size(); i++) {
            GpuLoadInfo info = mLoads.get(i);
            if (info.end == 0.0)
                info.end = Double.MAX_VALUE;
            if (info.begin == -1.0f)
                info.begin = 0.0;
            if (info.begin <= begin && info.end >= end) {
                load = period * info.busyPercent;
                lastFoundLoadIndex = i;
                break;
            } else if (info.begin < begin && end > info.end && info.end >= begin) {
                if (info.begin != -1.0) {
                    load += (info.end-begin) * info.busyPercent;
                    lastFoundLoadIndex = i;
                }
            } else if (info.begin >= begin && end >= info.end) {
                load += (info.end-info.begin) * info.busyPercent;
                lastFoundLoadIndex = i;
            } else if (info.end >= end && info.begin >= begin && info.begin <= end){
                load += (end-info.begin) * info.busyPercent;
                lastFoundLoadIndex = i;
                break;
            }
        }
        frame.mGpuLoading = load/period;
        if (frame.mGpuLoading < 0.0f || frame.mGpuLoading >= 100.0f)
            System.out.println( " invalid gpuloading value get for frame:" +frame.mFrameStart);
    }

    /**
     * Returns the newest interval whose end is still 0, or adds one with begin -1 when none is
     * open, so the first frequency event also records the level in force before it.
     */
    private GpuFreqInfo getLastIncompletedFreqRecord() {
        GpuFreqInfo r = null;
        if (mFreqs.size() == 0) {
            r = new GpuFreqInfo();
            r.begin = -1.0;
            mFreqs.add(r);
            return r;
        }

        int size = mFreqs.size();
        for (int i = size-1; i >= 0; i--) {
            r = mFreqs.get(i);
            if (r != null && r.end == 0.0)
                return r;
        }

        r = new GpuFreqInfo();
        r.begin = -1.0;
        mFreqs.add(r);
        return r;
    }

    private void handleGpuFreq(String line) {
        // The timestamp is the token just before the kgsl_pwrlevel token, with its colon removed.
        // A missing token and an index of 0 are both rejected.
        String[] temp = line.split(" ");
        int timeStampIdx = -1;
        double timeStamp = -1;
        long freq = -1;
        long prev_freq = -1;

        if (temp == null || temp.length < 1)
            return;

        try {
            for (int i = 0; i < temp.length; i++) {
                String str = temp[i];
                if (str.startsWith("kgsl_pwrlevel"))
                    timeStampIdx = i - 1;
                if (str.startsWith("freq="))
                    freq = Util.getLongFromString("freq=", str);
                if (str.startsWith("prev_freq="))
                    prev_freq = Util.getLongFromString("prev_freq=", str);
            }
            if (timeStampIdx > 0 && timeStampIdx < temp.length)
                timeStamp = Double.valueOf(temp[timeStampIdx].replace(":", "").trim());

            // Needs all three values: prev_freq closes the open interval at the timestamp and freq
            // opens the next one. For example, a first event at 5.0 with prev_freq=300000000 and
            // freq=500000000 yields [-1, 5.0] at 300000000 and an open [5.0, …] at 500000000.
            if (timeStamp != -1 && freq != -1 && prev_freq != -1) {
                GpuFreqInfo last = getLastIncompletedFreqRecord();
                last.end = timeStamp;
                last.freq = prev_freq;

                GpuFreqInfo now = new GpuFreqInfo();
                now.begin = timeStamp;
                now.freq = freq;
                mFreqs.add(now);
            }
        } catch (Exception e) {
            System.out.println("error handleGpuFreq:" + line);
            e.printStackTrace();
        }
    }

    private void handleGpuLoad(String line) {
        String[] temp = line.split(" ");
        int timeStampIdx = -1;
        double timeStamp = -1;
        long busy = -1;
        long elapsed = -1;

        if (temp == null || temp.length < 1)
            return;

        try {
            for (int i = 0; i < temp.length; i++) {
                String str = temp[i];
                if (str.startsWith("kgsl_gpubusy"))
                    timeStampIdx = i - 1;
                if (str.startsWith("busy="))
                    busy = Util.getLongFromString("busy=",str);
                if (str.startsWith("elapsed="))
                    elapsed = Util.getLongFromString("elapsed=", str);
            }
            if (timeStampIdx > 0 && timeStampIdx < temp.length)
                timeStamp = Double.valueOf(temp[timeStampIdx].replace(":", "").trim());
            if (timeStamp != -1 && elapsed != -1 && busy != -1) {
                // elapsed is in microseconds, so a sample at 10.0 s with elapsed=10000 starts at
                // 9.99 s. When the previous sample has an end, that end is used instead so
                // intervals stay contiguous.
                double lastTimeStamp = timeStamp - 1.0f*elapsed/1000000.0f;
                if (mLoads.size() > 0) {
                    GpuLoadInfo last = mLoads.get(mLoads.size()-1);
                    if (last.end != 0.0f && last.end != -1.0f)
                        lastTimeStamp = last.end;
                }
                GpuLoadInfo info = new GpuLoadInfo();
                info.end = timeStamp;
                info.begin = lastTimeStamp;
                info.durationUs = elapsed;
                info.busy = busy;
                // For example, busy=2500 over elapsed=10000 gives 25 percent.
                info.busyPercent = 100.0f*busy/elapsed;
                mLoads.add(info);
            }
        } catch (Exception e) {
            System.out.println("error handleGpuLoad:" + line);
            e.printStackTrace();
        }
    }
}
