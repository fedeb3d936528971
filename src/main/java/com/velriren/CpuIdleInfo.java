/*
 * Holds one CPU's idle intervals built from cpu_idle events. An enter event appends an open
 * record, and an exit event closes the most recent open one and adds its length to a running
 * total. The recorded intervals and per-frame idle values can be written to text files. Updates
 * and dumps lock on the instance.
 */
package com.velriren;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class CpuIdleInfo {
    int mCpu = -1;
    ArrayList<CpuIdleRecord> mCpuIdleRecords = new ArrayList<>();
    /**
     * Per-frame idle values; CpuIdleParser reduces them to the median and mean fields below.
     */
    ArrayList<Float> mPerFrameIdleTime = new ArrayList<>();
    long mTotalIdleUs  = 0;


    float perFrame50thIdleMs,perFrameAvgIdleMs;

    public static class CpuIdleRecord{
        double idleStart,idleEnd;
        long idleDurationUs;
        long cState;
    }

    /**
     * Writes to fileName followed by the CPU number, one line per record with start, end, duration
     * in microseconds and stored state. Errors are printed and not thrown.
     */
    public void dumpToFile(String fileName){
        try{
            FileOutputStream fis = new FileOutputStream(fileName+mCpu);
            OutputStreamWriter fsr = new OutputStreamWriter(fis, "utf-8");
            BufferedWriter wr = new BufferedWriter(fsr);
            synchronized (this){
                for (CpuIdleRecord r : mCpuIdleRecords){
                    wr.write(r.idleStart+"\t"+r.idleEnd+"\t"+r.idleDurationUs+" \t"+r.cState);
                    wr.newLine();
                }
            }
            wr.flush();
            wr.close();

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Writes one value per line to fileName, the CPU number and "perFrame".
     */
    public void dumpPerframeInfo(String fileName){
        try{
            FileOutputStream fis = new FileOutputStream(fileName+mCpu+"perFrame");
            OutputStreamWriter fsr = new OutputStreamWriter(fis, "utf-8");
            BufferedWriter wr = new BufferedWriter(fsr);
            synchronized (this){
                for (Float r : mPerFrameIdleTime){
                    wr.write(r+"\t");
                    wr.newLine();
                }
            }
            wr.flush();
            wr.close();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Example: state 1 at 3.0 opens a record with cState 2, and the exit at 3.25 closes it, adding
     * 250000us to mTotalIdleUs.
     */
    public void updateCpuIdleStatus(double timeStamp, long cState) {
        synchronized (this) {
            // state 4294967295 marks the exit from idle
            if (cState == 4294967295L) {
                CpuIdleRecord r = getLastIncompletedRecordLocked();
                if (r != null) {
                    r.idleEnd = timeStamp;
                    r.idleDurationUs = (long)(r.idleEnd*1000000 - r.idleStart*1000000);
                    // Records closed after the total passes 15 s (15000000us), or placeholders,
                    // get idleStart -1 and are not counted.
                    if(r.idleStart == -1|| mTotalIdleUs > 15*1000*1000){
                        r.idleStart = -1;
                    }else{
                        mTotalIdleUs += r.idleDurationUs;
                    }
                } else {
                    System.out.println("SHIT!");
                }
            } else {       
                CpuIdleRecord r = new CpuIdleRecord();
                r.cState = cState + 1;
                r.idleStart = timeStamp;
                r.idleEnd = 0;
                mCpuIdleRecords.add(r);
            }
        }
    }
    /**
     * Same backward search as the frequency parser, matching on idleEnd 0.0 and appending a
     * placeholder with idleStart -1 when none is found.
     */
    private CpuIdleRecord getLastIncompletedRecordLocked() {
        if (mCpuIdleRecords.size() == 0) {
            CpuIdleRecord r = new CpuIdleRecord();
            r.idleStart = -1;
            mCpuIdleRecords.add(r);
            return r;
        }
        int size = mCpuIdleRecords.size();
        for (int i = size - 1; i >= 0; i--) {
            CpuIdleRecord r = mCpuIdleRecords.get(i);
            if (r != null && r.idleEnd == 0.0) {
                return r;
            }
        }
        CpuIdleRecord r = new CpuIdleRecord();
        r.idleStart = -1;
        mCpuIdleRecords.add(r);
        return r;
    }
}
