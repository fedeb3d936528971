/*
 * Accumulates microsecond durations per numeric status type in one map, with every method
 * synchronized on the instance; a type with no entry reads as 0, and the millisecond getters
 * divide by 1000.
 */
package com.velriren;

import java.util.HashMap;

public class TaskScheduleStatusSummary {
    HashMap<Integer, Long> mData = new HashMap<Integer, Long>();

    /**
     * Copies only types 0 to 14, adding each into this summary; a zero value still creates its
     * key.
     */
    public synchronized void append(TaskScheduleStatusSummary in) {
        for (int i = 0; i < 15; i++) {
            long inValue = in.getTaskStatusDurationUs(i);
            updateTaskStausSummary(inValue, i);
        }
    }

    public synchronized void updateTaskStausSummary(long delta, int type) {
        Long totalStats = mData.get(type);
        if (totalStats == null) {
            totalStats = 0l;
        }

        totalStats += delta;
        mData.put(type, totalStats);
    }

    public synchronized long getTaskStatusDurationUs(int type) {
        Long time = mData.get(type);
        if (time == null) {
            time = 0l;
        }
        return time;
    }

    public synchronized double getTaskStatusDurationMs(int type) {
        Long time = mData.get(type);
        if (time == null) {
            time = 0l;
        }
        return 1f * time / 1000;
    }

    /**
     * Sums all stored types, so 1500 and 2500 microseconds give 4.0 ms; an empty map gives 0.
     */
    public synchronized double getTaskTotalDurationMs() {
        double duration = 0;
        for (Integer type : mData.keySet()) {
            Long time = mData.get(type);
            if (time == null) {
                time = 0l;
            }
            duration += time;
        }

        return 1 * duration / 1000;

    }
}
