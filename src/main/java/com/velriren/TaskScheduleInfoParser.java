/*
 * Turns scheduler trace text lines into per-thread scheduling records and then summarizes those
 * records for a scene. handleTaskSwitch, handleTaskWakeUp and handleTaskBlockReason each parse one
 * line. When the fields they need are found, they pass them to the TaskScheduleInfo for that
 * thread id, which is created in mData the first time it is seen. Accepted switch events also
 * stretch the trace start and end timestamps. genSceneLoadInfo and getTopPid read the collected
 * records, so they only give figures after lines have been fed in, and resetLastResult clears all
 * of this state before the next trace.
 */
package com.velriren;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class TaskScheduleInfoParser {

    /**
     * Records keyed by thread id; entries are added only through getOrCreateTaskScheduleInfo and
     * are dropped all at once by resetLastResult.
     */
    HashMap<Integer, TaskScheduleInfo> mData = new HashMap<Integer, TaskScheduleInfo>();
    /**
     * Foreground record whose per-frame spec values genSceneLoadInfo copies into its result; it is
     * replaced by a new empty instance on reset.
     */
    TaskScheduleInfo mFgScheduleInfo = new TaskScheduleInfo();
    /**
     * Trace bounds in seconds, as read from event lines; start is the first positive timestamp of
     * an accepted switch, end is the latest one, and both stay 0 until such a switch arrives.
     */
    private double mTraceStartTimeStamp = 0;
    private double mTraceEndTimeStamp = 0;

    /**
     * Holds the lock for the whole dump, so a handler reaching getOrCreateTaskScheduleInfo waits
     * until it finishes.
     */
    public void dump() {
        synchronized (this) {
            for (Integer i : mData.keySet()) {
                TaskScheduleInfo t = mData.get(i);
                t.dump();
            }
        }
    }

    public TaskScheduleInfo getFgScheduleInfo() {
        return mFgScheduleInfo;
    }

    /**
     * Converts seconds to milliseconds, so bounds 1498.602872 and 1498.604552 give 1.68; before
     * any switch is accepted it returns 0.
     */
    public double getTraceDurationMs() {
        return (mTraceEndTimeStamp - mTraceStartTimeStamp) * 1000;
    }

    /**
     * Builds the scene summary in one pass over the records: every thread with a non-zero pid adds
     * to the scene totals, threads of the foreground process also add to the fg totals, the thread
     * whose tid equals that pid supplies the UI thread figures, and threads of newly started
     * processes add to their own totals. Efficiencies, the ten busiest threads, cluster
     * frequencies and the foreground spec values are filled in after the loop.
     */
    public SystraceParseResult.SceneLoadResult genSceneLoadInfo(SystraceParser sParser, int topLoadPid) {

        // The activity parser's foreground pid takes precedence; the caller's topLoadPid is used
        // only when that parser reports -1.
        int topPid = sParser.getActivityInfoParser().getCurrentFgPid();
        if (topPid == -1) {
            topPid = topLoadPid;
        }

        ArrayList<Integer> startProcs = sParser.getActivityInfoParser().getStartedAppProcs();
        SystraceParseResult.SceneLoadResult sr = new SystraceParseResult.SceneLoadResult();
        for (Integer i : mData.keySet()) {
            TaskScheduleInfo t = mData.get(i);
            // Records whose pid is 0 are left out of every sum below.
            if (t.pid == 0) {
                continue;
            }

            // Scaled running time is kept in microseconds, so 2500 becomes 2.5 ms.
            double taskRunningScaledMs = 1f * t.totalRunningUsScaled / 1000;
            sr.mTotalSceneRunningScaledMs += taskRunningScaledMs;

            // status types 1 and 2 are both counted as runnable time
            double taskRunnableMs = t.getTaskStatusDurationMs(1) +
                    t.getTaskStatusDurationMs(2);
            // Time in status type 5 is the D figure; together with running and the two runnable
            // types it forms the denominator of every efficiency ratio here.
            double taskDms = t.getTaskStatusDurationMs(5);
            double totalTime = taskRunningScaledMs
                    + taskRunnableMs
                    + taskDms;

            if (t.pid == topPid) {
                sr.mFgProcessRunnableMs += taskRunnableMs;
                sr.mFgProcessDMs += taskDms;
                sr.mFgRunningScaledMs += taskRunningScaledMs;
                sr.mFgRunningC0Ms += (1f * t.totalRunningUsCLuster[0] / 1000);
                sr.mFgRunningC1Ms += (1f * t.totalRunningUsCLuster[1] / 1000);
                sr.mFgRunningC2Ms += (1f * t.totalRunningUsCLuster[2] / 1000);
                sr.mFgProcessRunningThreadCount += 1;

                // The thread whose tid equals its pid is treated as the UI thread; running 6 ms,
                // runnable 3 ms and D 1 ms give an efficiency of 100 * 6 / 10 = 60, and if all
                // three are 0 the double division yields NaN.
                if (t.tid == t.pid) {
                    sr.mAvgFgUIThreadRunningEfficiency = 100 * (taskRunningScaledMs)
                            / totalTime;

                    sr.mFgUIThreadDMs = taskDms;
                    sr.mFgUIThreadRunnableMs = taskRunnableMs;
                    sr.mFgUIThreadRunningScaled = taskRunningScaledMs;
                    sr.mFgUIThreadRunningMs = 1f * t.totalRunningUs / 1000;
                    sr.mFgUIThreadTotalMs = t.getTaskTotalDurationMs();

                    sr.mFgUIThreadSleepMs = t.getTaskStatusDurationMs(4);

                    sr.mFgUIThreadC0RunningMs = 1f * t.totalRunningUsCLuster[0] / 1000;
                    sr.mFgUIThreadC1RunningMs = 1f * t.totalRunningUsCLuster[1] / 1000;
                    // The third cluster slot is read for the UI thread and for the scene totals
                    // only when more than two clusters are reported.
                    if (SystraceParser.getClusterCount() > 2) {
                        sr.mFgUIThreadC2RunningMs = 1f * t.totalRunningUsCLuster[2] / 1000;
                    }
                }
            }

            // Membership is tested per thread record, so every thread of a started process adds
            // once, and mNewStartProcsCount ends up counting threads rather than processes.
            if (startProcs.contains(t.pid)) {
                sr.mNewStartProcsDMs += taskDms;
                sr.mNewStartProcsRunableMs += taskRunnableMs;
                sr.mNewStartProcsRunningScaledMs += taskRunningScaledMs;
                sr.mNewStartProcsCount += 1;
            }

            sr.mTotalSceneRunnableMs += taskRunnableMs;
            sr.mTotalSceneDMs += taskDms;

            sr.mTotalSceneC0RunningMs += (1f * t.totalRunningUsCLuster[0] / 1000);
            sr.mTotalSceneC1RunningMs += (1f * t.totalRunningUsCLuster[1] / 1000);
            if (SystraceParser.getClusterCount() > 2) {
                sr.mTotalSceneC2RunningMs += (1f * t.totalRunningUsCLuster[2] / 1000);
            }
        }

        // Counts every record, including the pid 0 ones that the loop skipped.
        sr.mTotalRunningThreadCount = mData.keySet().size();
        // Scene and foreground efficiencies use the same ratio as the UI thread but on summed
        // times; when all summed times are 0 the result is NaN.
        sr.mAvgTotalRunningefficiency = 100 * sr.mTotalSceneRunningScaledMs /
                (sr.mTotalSceneRunnableMs + sr.mTotalSceneDMs + sr.mTotalSceneRunningScaledMs);

        sr.mAvgFgRunningEfficiency = 100 * sr.mFgRunningScaledMs /
                (sr.mFgProcessDMs + sr.mFgProcessRunnableMs + sr.mFgRunningScaledMs);

        // Names of the ten threads with the most scaled running time are joined with each followed
        // by ", ", so the string ends with that separator.
        ArrayList<TaskScheduleInfo> topList = getTopPid(10);
        for (TaskScheduleInfo info : topList) {
            sr.mTopTid.add((float) info.tid);

            sr.mTopTidName += info.comm + ", ";
        }

        sr.mTraceDurationMs = 1000 * (mTraceEndTimeStamp - mTraceStartTimeStamp);
        // The found index is reset before the three sequential average queries over the trace
        // bounds.
        sParser.getCpuFreqParser().restFoundIndex();
        sr.mC0AverageFreq = sParser.getCpuFreqParser().getAvgFreqForClusterSequenceLy(mTraceStartTimeStamp,
                mTraceEndTimeStamp, 0);
        sr.mC1AverageFreq = sParser.getCpuFreqParser().getAvgFreqForClusterSequenceLy(mTraceStartTimeStamp,
                mTraceEndTimeStamp, 4);
        sr.mC2AverageFreq = sParser.getCpuFreqParser().getAvgFreqForClusterSequenceLy(mTraceStartTimeStamp,
                mTraceEndTimeStamp, 7);

        sr.mC0FreqStats = sParser.getCpuFreqParser().getFreqStatsStringForCluster(0, 5);
        sr.mC1FreqStats = sParser.getCpuFreqParser().getFreqStatsStringForCluster(4, 5);
        sr.mC2FreqStats = sParser.getCpuFreqParser().getFreqStatsStringForCluster(7, 5);

        // Copied as they stand from mFgScheduleInfo; nothing in this class sets those fields, so
        // they hold whatever was put on that record since the last reset.
        sr.mFgMaxSpecPercentil = mFgScheduleInfo.mPerFrameMaxRunSpec;
        sr.mFgExcluMaxSpecPercentil = mFgScheduleInfo.mPerFrameExcluMaxRunSpec;
        sr.mFgTotalSpecPercentil = mFgScheduleInfo.mPerFrameTotalRunSpec;
        sr.mSceneExclueFgSpecPercentil = mFgScheduleInfo.mPerFrameSceneExFgRunSpec;
        sr.mSceneTotalSpecPercentil = mFgScheduleInfo.mPerFrameSceneTotalRunSpec;

        return sr;
    }

    //获取某个PID底下的存活Threadcount
    public int getProcThreadRunningCount(int pid) {
        synchronized (this) {
            int count = 0;
            for (Integer i : mData.keySet()) {
                TaskScheduleInfo t = mData.get(i);
                if (t.pid == pid) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * Returns a shallow copy taken under the lock: callers can iterate it without racing inserts,
     * but its values are the same TaskScheduleInfo objects the handlers keep updating.
     */
    public HashMap<Integer, TaskScheduleInfo> getAllScheduleInfo() {
        HashMap<Integer, TaskScheduleInfo> out = new HashMap<Integer, TaskScheduleInfo>();
        synchronized (this) {
            out = (HashMap<Integer, TaskScheduleInfo>) mData.clone();
        }
        return out;
    }


    /**
     * Ranks without appending any extra thread ids.
     */
    public ArrayList<TaskScheduleInfo> getTopPid(int count) {
        return getTopPid(count, null);
    }

    /**
     * Collects records under the lock, skipping tid 0, sorts them by scaled running time in
     * descending order and keeps the first count; -1 raises the cap to 65536. Each id in
     * includeTids that has a record and isn't already chosen is then appended, so the list can
     * exceed count and can include tid 0 this way.
     */
    public ArrayList<TaskScheduleInfo> getTopPid(int count, ArrayList<Integer> includeTids) {
        if (count == -1) {
            count = 65536; // out put all...
        }

        ArrayList<TaskScheduleInfo> tempList = new ArrayList<TaskScheduleInfo>();
        synchronized (this) {
            for (Integer i : mData.keySet()) {
                TaskScheduleInfo t = mData.get(i);
                if (t.tid == 0) {
                    continue;
                }
                tempList.add(t);
            }
        }

        tempList.sort(new Comparator<TaskScheduleInfo>() {
            @Override
            public int compare(TaskScheduleInfo l, TaskScheduleInfo r) {
                // Subtracting l from r puts the larger scaled total first.
                return (int) (r.totalRunningUsScaled - l.totalRunningUsScaled);
            }

        });

        ArrayList<TaskScheduleInfo> out = new ArrayList<TaskScheduleInfo>();
        for (int index = 0; index < tempList.size() && index < count; index++) {
            out.add(tempList.get(index));
        }

        //出了TOP count 之外的
        if (includeTids != null) {
            for (Integer i : includeTids) {
                synchronized (this) {
                    TaskScheduleInfo ti = mData.get(i);
                    // The candidate is the same object held in mData, so a thread already ranked
                    // is not added a second time.
                    if (ti != null && !out.contains(ti)) {
                        out.add(ti);
                    }
                }
            }
        }

        return out;
    }

    public void dumpToFileForTid(int tid) {
        synchronized (this) {
            TaskScheduleInfo t = mData.get(tid);
            if (t != null) {
                t.dumpToFile();
            }
        }
    }

    /**
     * An unknown tid gives the empty string, not null.
     */
    public String getCommByTid(int tid) {
        synchronized (this) {
            TaskScheduleInfo t = mData.get(tid);
            if (t != null) {
                return t.comm;
            }
        }
        return "";
    }

    /**
     * Reads the map without the lock and returns null for an unknown tid.
     */
    public TaskScheduleInfo getTaskScheduleInfoByTid(int tid) {
        return mData.get(tid);
    }

    /**
     * Lookup and insert happen under one lock, so two handlers can't both create a record for one
     * tid; a new record has only its tid set here.
     */
    private TaskScheduleInfo getOrCreateTaskScheduleInfo(int tid) {
        synchronized (this) {
            TaskScheduleInfo ts = mData.get(tid);

            if (ts == null) {
                ts = new TaskScheduleInfo();
                ts.tid = tid;
                mData.put(tid, ts);
            }
            return ts;
        }
    }

    /**
     * Parses one sched_blocked_reason line. The token before the event name is the timestamp, and
     * pid=, iowait= and caller= are found by prefix. The thread's record receives the event only
     * when the timestamp, iowait, tid, tgid column and a non-empty caller are all found; any parse
     * exception is printed and the line ignored.
     */
    public void handleTaskBlockReason(String line) {
//        [000] ...1    74.135011: sched_blocked_reason: pid=3801 iowait=0 caller=binder_transaction_buffer_release+0x768/0xee0

        String[] temp = line.split(" ");
        // Each field starts at -1 or empty as a not-found marker, and the final check tests these
        // markers before any record is touched.
        int tid = -1;
        int timeStampIdx = -1;
        double timeStamp = -1;
        int pid = -1;
        int ioWait = -1;
        String caller = "";

        if (temp == null || temp.length < 1) {
            return;
        }

        try {
            for (int i = 0; i < temp.length; i++) {
                String str = temp[i];
                // The pid= value names the thread the event is about, so it becomes tid; pid=3801
                // gives 3801.
                if (str.startsWith("pid=")) {
                    tid = Integer.valueOf(str.replace("pid=", " ").trim());
                }
                if (str.startsWith("iowait=")) {
                    ioWait = Integer.valueOf(str.replace("iowait=", " ").trim());
                }

                if (str.startsWith("sched_blocked_reason")) {
                    timeStampIdx = i - 1;
                }

                if (str.startsWith("caller=")) {
                    caller = str.replace("caller=", "");
                }
            }

            // Reads exactly seven characters from the first "(", such as "( 8547)" or "(-----)",
            // the latter meaning 0. A six-digit pid leaves no ")" in seventh place, so pid stays
            // -1 and the event is dropped. A line with no "(" throws here and ends in the catch
            // block.
            int pidIdex = line.indexOf("(");
            String tempPidString = line.substring(pidIdex, pidIdex + 7);

            if (tempPidString.startsWith("(") && tempPidString.endsWith(")")) {
                String spid = tempPidString.replace("(", "").replace(")", "").trim();
                if (spid.equals("-----")) {
                    pid = 0;
                } else {
                    pid = Integer.valueOf(spid);
                }
            }

            // An event name among the first two tokens leaves the timestamp unset; otherwise
            // "74.135011:" loses its colon and gives 74.135011 seconds.
            if (timeStampIdx > 0 && timeStampIdx < temp.length) {
                timeStamp = Double.valueOf(temp[timeStampIdx].replace(":", "").trim());
            }


            if (timeStamp != -1 && ioWait != -1 && tid != -1 && pid != -1 && !caller.equals("")) {
                TaskScheduleInfo p = getOrCreateTaskScheduleInfo(tid);
                p.handleSchedBlockReason(timeStamp, ioWait, caller);
            }

        } catch (Exception e) {
            System.out.println("error handleTaskWakeUp:" + line);
            e.printStackTrace();
        }
    }

    /**
     * Parses one sched_wakeup line the same way: pid= gives the woken thread id, and comm= must be
     * non-empty though its value is not passed on. The seven-character tgid column and the
     * timestamp are then handed to handleWakedUp.
     */
    public void handleTaskWakeUp(String line) {
//		   [000] d..3   289.552203: sched_wakeup: comm=kworker/u16:0 pid=7632 prio=120 target_cpu=005

        String[] temp = line.split(" ");
        int tid = -1;
        int timeStampIdx = -1;
        double timeStamp = -1;
        int pid = -1;
        String comm = "";

        if (temp == null || temp.length < 1) {
            return;
        }

        try {
            for (int i = 0; i < temp.length; i++) {
                String str = temp[i];
                if (str.startsWith("pid=")) {
                    tid = Integer.valueOf(str.replace("pid=", " ").trim());
                }
                if (str.startsWith("sched_wakeup")) {
                    timeStampIdx = i - 1;
                }

                if (str.startsWith("comm=")) {
                    comm = str.replace("comm=", "").trim();
                }
            }

            int pidIdex = line.indexOf("(");
            String tempPidString = line.substring(pidIdex, pidIdex + 7);

            if (tempPidString.startsWith("(") && tempPidString.endsWith(")")) {
                String spid = tempPidString.replace("(", "").replace(")", "").trim();
                if (spid.equals("-----")) {
                    pid = 0;
                } else {
                    pid = Integer.valueOf(spid);
                }
            }

            if (timeStampIdx > 0 && timeStampIdx < temp.length) {
                timeStamp = Double.valueOf(temp[timeStampIdx].replace(":", "").trim());
            }

            if (timeStamp != -1 && !comm.equals("")
                    && tid != -1 && pid != -1) {
                TaskScheduleInfo p = getOrCreateTaskScheduleInfo(tid);
                p.handleWakedUp(timeStamp, pid);
            }

        } catch (Exception e) {
            System.out.println("error handleTaskWakeUp:" + line);
            e.printStackTrace();
        }
    }

    /**
     * Parses one sched_switch line into a single TaskSwitchParams shared by two records. The
     * outgoing thread's record is updated with false first, then the incoming thread's with true.
     * Both comms, both thread ids, the cpu and the timestamp must be found; the tgid column is not
     * part of that check.
     */
    public void handleTaskSwitch(String line) {
        String[] temp = line.split(" ");
        int prevPid = -1;
        int nextPid = -1;
        int timeStampIdx = -1;
        double timeStamp = -1;
        int pid = -1;
        String prevComm = "";
        String nextComm = "";
        String prevState = "";

        int prevCommIndex = -1;
        int nextCommIndex = -1;

        int cpu = -1;


        //941027  78.300455: sched_switch: prev_comm=RenderThread 2 prev_pid=7029 prev_prio=120 prev_state=S ==> next_comm=swapper/0 next_pid=0
        //941024  78.291093: sched_switch: prev_comm=HeapTaskDaemon prev_pid=7260 prev_prio=139 prev_state=S ==> next_comm=surfaceflinger next_pid=1048 next_prio=112

        if (temp == null || temp.length < 1) {
            return;
        }

        try {
            for (int i = 0; i < temp.length; i++) {
                String str = temp[i];
                if (str.startsWith("prev_pid=")) {
                    prevPid = Integer.valueOf(str.replace("prev_pid=", " ").trim());
                }
                if (str.startsWith("next_pid=")) {
                    nextPid = Integer.valueOf(str.replace("next_pid=", " ").trim());
                }

                if (str.startsWith("sched_switch")) {
                    timeStampIdx = i - 1;
                }

                // Splitting on single spaces cuts a comm that contains a space, so
                // "prev_comm=RenderThread 1" yields "RenderThread"; the index of the next token is
                // kept for the case where the value after "=" is empty.
                if (str.startsWith("prev_comm=")) {
                    prevComm = str.replace("prev_comm=", "").trim();
                    prevCommIndex = i + 1;
                }

                if (str.startsWith("next_comm=")) {
                    nextComm = str.replace("next_comm=", "").trim();
                    nextCommIndex = i + 1;
                }

                if (str.startsWith("prev_state=")) {
                    prevState = str.replace("prev_state=", "").trim();
                }

                // Only an unpadded token such as "(8547)" matches here; "( 8547)" splits into two
                // tokens and "(-----)" fails the number pattern, so both leave pid to the fallback
                // below.
                if (pid == -1 && str.startsWith("(") && str.endsWith(")")) {
                    String content = str.replace("(", "").replace(")", "");
                    if (content.matches("-?\\d+(\\.\\d+)?")) {
                        pid = Integer.valueOf(content);
                    }
                }

                // The cpu column is a five-character token such as "[004]", which gives 4.
                if (cpu == -1 && str.startsWith("[") && str.endsWith("]") && str.length() == 5) {
                    String content = str.replace("[", "").replace("]", "");

                    if (content.matches("-?\\d+(\\.\\d+)?")) {
                        cpu = Integer.valueOf(content);
                    }
                }
            }

            int pidIdex = line.indexOf("(");
            // With "prev_comm= foo" the value after "=" is empty, so the next token, "foo", is
            // used.
            if (prevComm.equals("") && prevCommIndex != -1 && prevCommIndex < temp.length) {
                prevComm = temp[prevCommIndex];
            }

            if (nextComm.equals("") && nextCommIndex != -1 && nextCommIndex < temp.length) {
                nextComm = temp[nextCommIndex];
            }

            //已经不需要找 PID了，在前面给找到了
            int pidEndfix = line.indexOf(")") + 1;
            // A line without the tgid column has no "(", so the fallback finds nothing.
            String tempPidString = pidIdex == -1 ? "" : line.substring(pidIdex, pidEndfix);

            // The fallback reads from the first "(" to the first ")": "( 8547)" gives 8547, and a
            // value starting with "----" gives 0.
            if (pid == -1) {
                if (tempPidString.startsWith("(") && tempPidString.endsWith(")")) {
                    String spid = tempPidString.replace("(", "").replace(")", "").trim();
                    if (spid.startsWith("----")) {
                        pid = 0;
                    } else if (spid.matches("-?\\d+(\\.\\d+)?")) {
                        pid = Integer.valueOf(spid);
                    }

                    if (pid == -1) {
                        System.out.print(1);
                    }
                }
            }

            // An unresolved pid only prints a marker; the event is still recorded with
            // switchFromPid -1, because the check below does not test pid.
            if (pid == -1) {
                System.out.print(1);
            }
            // The token "1498.602872:" gives 1498.602872 seconds.
            if (timeStampIdx > 0 && timeStampIdx < temp.length) {
                timeStamp = Double.valueOf(temp[timeStampIdx].replace(":", "").trim());
            }

            if (cpu != -1 && prevPid != -1 && nextPid != -1 && timeStamp != -1
                    && !prevComm.equals("") && !nextComm.equals("")) {
                TaskScheduleInfo.TaskSwitchParams param = new TaskScheduleInfo.TaskSwitchParams();
                param.switchFromComm = prevComm;
                // The tgid column belongs to the task named at the start of the line, which in
                // these lines is the one switching out, so it becomes switchFromPid.
                param.switchFromPid = pid;
                param.switchFromTid = prevPid;
                param.switchToComm = nextComm;
                param.switchToTid = nextPid;
                param.timeStamp = timeStamp;
                param.cpu = cpu;
                param.switchFromState = prevState;

                TaskScheduleInfo prevOne = getOrCreateTaskScheduleInfo(prevPid);
                prevOne.updateTaskScheduledRunningRecord(false, param);

                TaskScheduleInfo nextOne = getOrCreateTaskScheduleInfo(nextPid);
                nextOne.updateTaskScheduledRunningRecord(true, param);

                // Start is set by the first accepted switch with a positive timestamp and end by
                // every later one, so the bounds assume lines arrive in time order; the six lines
                // in main give 1498.602872 and 1498.604552.
                if (timeStamp > 0) {
                    mTraceEndTimeStamp = timeStamp;
                    if (mTraceStartTimeStamp == 0) {
                        mTraceStartTimeStamp = timeStamp;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("error handleTaskSwitch:" + line);
            e.printStackTrace();
        }
    }

    /**
     * Replaces the map and the foreground record instead of clearing them, so lists or records
     * handed out earlier keep their old content.
     */
    public void resetLastResult() {
        synchronized (this) {
            mData = new HashMap<Integer, TaskScheduleInfo>();
            mTraceEndTimeStamp = 0;
            mTraceStartTimeStamp = 0;
            mFgScheduleInfo = new TaskScheduleInfo();
        }
    }

    /**
     * Feeds six sample switch lines on cpu 4 through handleTaskSwitch. The first line's "(-----)"
     * resolves to pid 0 through the fallback, and "next_comm=RenderThread 1" is recorded as
     * "RenderThread".
     */
    public static void main(String[] args){
        String test1 = "       <idle>-0     (-----) [004] d..2  1498.602872: sched_switch: prev_comm=swapper/4 prev_pid=0 prev_prio=120 prev_state=R ==> next_comm=RenderThread 1 next_pid=8931 next_prio=110";
        String test2 = "<8931>-8931  ( 8547) [004] d..2  1498.602885: sched_switch: prev_comm=RenderThread 1 prev_pid=8931 prev_prio=110 prev_state=S ==> next_comm=swapper/4 next_pid=0 next_prio=120";

        String test3 = "<idle>-0     (-----) [004] d..2  1498.602978: sched_switch: prev_comm=swapper/4 prev_pid=0 prev_prio=120 prev_state=R ==> next_comm=RenderThread 1 next_pid=8931 next_prio=110";
        String test4 = "<8931>-8931  ( 8547) [004] d..2  1498.602984: sched_switch: prev_comm=RenderThread 1 prev_pid=8931 prev_prio=110 prev_state=S ==> next_comm=swapper/4 next_pid=0 next_prio=120";

        String test5 = "RTHeartBeat 1-8932  ( 8547) [004] d..2  1498.604534: sched_switch: prev_comm=RTHeartBeat 1 prev_pid=8932 prev_prio=110 prev_state=S ==> next_comm=RenderThread 1 next_pid=8931 next_prio=110";
        String test6 = "<8931>-8931  ( 8547) [004] d..2  1498.604552: sched_switch: prev_comm=RenderThread 1 prev_pid=8931 prev_prio=110 prev_state=S ==> next_comm=swapper/4 next_pid=0 next_prio=120";

        TaskScheduleInfoParser info = new TaskScheduleInfoParser();
        info.handleTaskSwitch(test1);
        info.handleTaskSwitch(test2);
        info.handleTaskSwitch(test3);
        info.handleTaskSwitch(test4);
        info.handleTaskSwitch(test5);
        info.handleTaskSwitch(test6);
    }
}
