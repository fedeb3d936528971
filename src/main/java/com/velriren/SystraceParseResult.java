/*
 * Bundles per-thread results, keyed by tid, with render, jank, CPU-frequency, scene-load and
 * per-frame summaries, and stores them as line-based UTF-8 text records. dumpToFile writes one
 * record: a header line with freq and totalRunningScaledMs, one line per object from
 * Util.storeToString, then a closing "/>", and it can append several records to one file.
 * restoreResultsFromFile and restoredFromFile read records back through handleLine, which picks
 * the target field from each line's class-name prefix and stops at "/>". addThreadResults and
 * getResultForTid synchronize on the instance, while the ranking and name lookups search the same
 * map.
 */
package com.velriren;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class SystraceParseResult {
    /**
     * Written as the first value of the header line and restored from it; the no-argument
     * constructor leaves it 0 until handleLine reads a header.
     */
    public long freq;
    public static final String TAG = "SystraceParseResult";
    /**
     * Per-thread record; handleLine keys restored instances by their own tid, and
     * getThreadResultByLoadIndex and dumpToFileInner rank them by mTotalRunningScaledMs.
     */
    public static class ThreadResult {
        String mThreadName;
        int pid;
        int tid;
        double mTotalRunningOrignMs;
        double mTotalRunningPerFrameMs;
        double mTotalRunningScaledMs;
        double mAvgRunningMs;
        double m95thRunningMs;
        double m98thRunningMs;
        double m50thRunningMs;
        double mTotalRunningC0Ms;
        double mTotalRunningC1Ms;
        double mTotalRunningC2Ms;
        double mTotalRunnalbe;
        double mTotalRunnablePreemptMs;
        double mTotalRunnalbeWakeUpLantencyMs;
        double mTotalSleepMs;
        double mTotalIowMs;
        double mTotalWakingMs;
        double mTotalDMs;
        double mTotalDkMs;
        /**
         * Serialized as a bracketed list such as [0.0, 2.451, ...], the form testArray checks for
         * a round trip.
         */
        ArrayList<Float> perFrameRunning = new ArrayList<>();
        public ThreadResult() {

        }

        //把本类序列化写入文件流中
        public void writeToFile(BufferedWriter bw) throws IOException {
            // Produces one tab-separated line that begins with "<" and the full class name, the
            // prefix handleLine matches; the newline after it keeps each object on its own line
            // for readLine.
            String s = Util.storeToString(ThreadResult.class.getName(),this);
            bw.write(s);
            bw.newLine();
        }
        //读取一行，反序列化
        public static ThreadResult createFromString(String content) {
            // The cast holds because handleLine only passes lines whose prefix names this class; a
            // line naming another class would throw ClassCastException here.
            return (ThreadResult) Util.createFromString(content);
        }
    }
    public static class RenderResult {
        /**
         * The type decides where handleLine stores a restored instance: TYPE_RT goes to mRT, and
         * any other value goes to mSF.
         */
        public static final int TYPE_RT = 0;
        public static final int TYPE_SF = 1;
        public int type;
        public double frameDurationAvgMs;
        public double frameDurationVar;
        public double frameDuration95thMs;
        public double frameDuration98thMs;
        public double fps;
        public int frameCount;
        public double frameTotalRunningAvgMs;
        public double frameTotalRunningVar;
        public double frameTotalRunningSumMs;
        public double frameTotalRunning95thMs;
        public double frameTotalRunning98thMs;
        public RenderResult(int type) {
            this.type = type;
        }
        /**
         * Leaves type at 0, which equals TYPE_RT, until a parsed line or a caller sets it.
         */
        public RenderResult(){};
        public void writeToFile(BufferedWriter bw) throws IOException {

            String s = Util.storeToString(RenderResult.class.getName(),this);

            bw.write(s);
            bw.newLine();
        }
        public static RenderResult createFromString(String content) {
            return (RenderResult) Util.createFromString(content);
        }
    }
    /**
     * Keyed by tid. addThreadResults takes the key from its caller, while handleLine uses each
     * restored ThreadResult's own tid, so a later line with the same tid replaces the earlier one.
     */
    public HashMap<Integer,ThreadResult> mThreadsResults = new HashMap<>();
    /**
     * Preset with their types, so a record without render lines still dumps one RT line and one SF
     * line.
     */
    public RenderResult mRT = new RenderResult(RenderResult.TYPE_RT);
    public RenderResult mSF = new RenderResult(RenderResult.TYPE_SF);

    /**
     * Stored in the header line next to freq rather than in a serialized object.
     */
    public double totalRunningScaledMs;
    /**
     * Unlike the other sections, dumpToFileInner writes it only when mJr is non-null.
     */
    public static class JankResult {

        public int renderTid;
        public int renderPid;

        public int totalFrameCount;
        public int frameMissCount;
        public int continuousLag3FrameCount;
        public int critialLagFrameCount;
        public double frameMissRate ;
        public double critialLagRate ;
        public int totalSfFrameCount;
        public int SfFrameMissCount;
        public int sfCritialLagFrameCount ;
        public int sfContinuousLag3FrameCount;
        public double sfFrameMissRate ;
        public double sfCritialLagRate ;
        public void writeToFile(BufferedWriter bw) throws IOException {

            String s = Util.storeToString(JankResult.class.getName(),this);

            bw.write(s);
            bw.newLine();
        }
        public static JankResult createFromString(String content) {
            return (JankResult) Util.createFromString(content);
        }

    }
    public static class CpuFreqResult {
        public double avgFreqC0;
        public double avgFreqC1;
        public double avgFreqC2;
        public void writeToFile(BufferedWriter bw) throws IOException {

            String s = Util.storeToString(CpuFreqResult.class.getName(),this);

            bw.write(s);
            bw.newLine();
        }
        public static CpuFreqResult createFromString(String content) {
            return (CpuFreqResult) Util.createFromString(content);
        }
    }
    /**
     * Can be merged across several results: append sums most scalar fields and concatenates the
     * five percentile lists, then calcAvg divides those same scalars by a count. freq,
     * sceneConfig, mTopTid, mTopTidName, the three freq-stats strings and mFgRunningC0Ms to
     * mFgRunningC2Ms are left out of both, so they keep this instance's own values.
     */
    public static class SceneLoadResult {

        public long freq;
        public double mTotalSceneRunningScaledMs;

        public String sceneConfig = "";
        public double mTotalSceneC0RunningMs;
        public double mTotalSceneC1RunningMs;
        public double mTotalSceneC2RunningMs;
        public double mTotalSceneRunnableMs;
        public double mTotalSceneDMs;
        public double mFgProcessRunnableMs;
        public double mFgProcessDMs;
        public double mFgRunningScaledMs;
        public double mTotalRunningThreadCount;
        public double mFgProcessRunningThreadCount;
        public double mNewStartProcsCount;
        public double mNewStartProcsRunableMs;
        public double mNewStartProcsDMs;
        public double mNewStartProcsRunningScaledMs;
        public double mAvgTotalRunningefficiency;
        public double mFgUIThreadRunnableMs;
        public double mFgUIThreadDMs;
        public double mFgUIThreadTotalMs;
        public double mFgUIThreadSleepMs;
        public double mFgUIThreadRunningScaled;
        public double mFgUIThreadRunningMs;
        public double mFgUIThreadC0RunningMs;
        public double mFgUIThreadC1RunningMs;
        public double mFgUIThreadC2RunningMs;
        public double mAvgFgRunningEfficiency;
        public double mAvgFgUIThreadRunningEfficiency;
        ArrayList<Float> mTopTid = new ArrayList<Float>();
        public String mTopTidName ="";
        public double mTraceDurationMs;
        public double mC0AverageFreq;
        public double mC1AverageFreq;
        public double mC2AverageFreq;
        public String mC0FreqStats;
        public String mC1FreqStats;
        public String mC2FreqStats;
        public double mFgRunningC0Ms;
        public double mFgRunningC1Ms;
        public double mFgRunningC2Ms;
        ArrayList<Float> mFgMaxSpecPercentil = new ArrayList<Float>();
        ArrayList<Float> mFgTotalSpecPercentil = new ArrayList<Float>();
        ArrayList<Float> mFgExcluMaxSpecPercentil = new ArrayList<Float>();
        ArrayList<Float> mSceneTotalSpecPercentil = new ArrayList<Float>();
        ArrayList<Float> mSceneExclueFgSpecPercentil = new ArrayList<Float>();

        public void writeToFile(BufferedWriter bw) throws IOException {
            String s = Util.storeToString(SceneLoadResult.class.getName(), this);
            bw.write(s);
            bw.newLine();
        }
        public static SceneLoadResult createFromString(String content) {
            return (SceneLoadResult) Util.createFromString(content);
        }
        /**
         * Adds other's values into this instance field by field and only reads other. The lists
         * grow by other's entries instead of being summed, so after merging n results they hold
         * all n sets of percentiles.
         */
        public void append(SceneLoadResult other) {
            mTotalSceneRunningScaledMs +=other.mTotalSceneRunningScaledMs;
            mTotalSceneC0RunningMs+=other.mTotalSceneC0RunningMs;
            mTotalSceneC1RunningMs+=other.mTotalSceneC1RunningMs;
            mTotalSceneC2RunningMs+=other.mTotalSceneC2RunningMs;
            mTotalSceneRunnableMs+=other.mTotalSceneRunnableMs;
            mTotalSceneDMs+=other.mTotalSceneDMs;
            mFgProcessRunnableMs+=other.mFgProcessRunnableMs;
            mFgProcessDMs+=other.mFgProcessDMs;
            mFgRunningScaledMs+=other.mFgRunningScaledMs;

            mTotalRunningThreadCount+=other.mTotalRunningThreadCount;
            mFgProcessRunningThreadCount+=other.mFgProcessRunningThreadCount;
            mNewStartProcsRunableMs +=other.mNewStartProcsRunableMs;
            mNewStartProcsCount+=other.mNewStartProcsCount;
            mNewStartProcsDMs+=other.mNewStartProcsDMs;
            mNewStartProcsRunningScaledMs+=other.mNewStartProcsRunningScaledMs;

            mAvgTotalRunningefficiency+=other.mAvgTotalRunningefficiency;
            mFgUIThreadRunnableMs+=other.mFgUIThreadRunnableMs;
            mFgUIThreadDMs+=other.mFgUIThreadDMs;
            mFgUIThreadTotalMs+=other.mFgUIThreadTotalMs;
            mFgUIThreadSleepMs+=other.mFgUIThreadSleepMs;
            mFgUIThreadRunningScaled+=other.mFgUIThreadRunningScaled;
            mFgUIThreadRunningMs+=other.mFgUIThreadRunningMs;
            mFgUIThreadC0RunningMs +=other.mFgUIThreadC0RunningMs;
            mFgUIThreadC1RunningMs +=other.mFgUIThreadC1RunningMs;
            mFgUIThreadC2RunningMs +=other.mFgUIThreadC2RunningMs;
            mAvgFgRunningEfficiency+=other.mAvgFgRunningEfficiency;
            mAvgFgUIThreadRunningEfficiency+=other.mAvgFgUIThreadRunningEfficiency;

            mTraceDurationMs+=other.mTraceDurationMs;
            mC0AverageFreq+=other.mC0AverageFreq;
            mC1AverageFreq+=other.mC1AverageFreq;
            mC2AverageFreq+=other.mC2AverageFreq;

            // List order follows the order of append calls, and calcAvg leaves these lists
            // untouched.
            mFgMaxSpecPercentil.addAll(other.mFgMaxSpecPercentil);
            mFgTotalSpecPercentil.addAll(other.mFgTotalSpecPercentil);
            mFgExcluMaxSpecPercentil.addAll(other.mFgExcluMaxSpecPercentil);
            mSceneTotalSpecPercentil.addAll(other.mSceneTotalSpecPercentil);
            mSceneExclueFgSpecPercentil.addAll(other.mSceneExclueFgSpecPercentil);
        }

        /**
         * Turns sums built by append into means by dividing each summed scalar by size. Example:
         * starting from an empty instance and appending three results whose mTraceDurationMs are
         * 100, 200 and 300 gives 600, and calcAvg(3) leaves 200. Because the fields are doubles,
         * size 0 throws nothing but yields Infinity, or NaN for fields that sum to 0; calling it
         * twice divides twice.
         */
        public void calcAvg(int size) {
            mTotalSceneRunningScaledMs /=size;

            mTotalSceneC0RunningMs/=size;
            mTotalSceneC1RunningMs/=size;
            mTotalSceneC2RunningMs/=size;
            mTotalSceneRunnableMs/=size;
            mTotalSceneDMs/=size;
            mFgProcessRunnableMs/=size;
            mFgProcessDMs/=size;
            mFgRunningScaledMs/=size;

            mTotalRunningThreadCount/=size;
            mFgProcessRunningThreadCount/=size;
            mNewStartProcsRunableMs /=size;
            mNewStartProcsCount/=size;
            mNewStartProcsDMs/=size;
            mNewStartProcsRunningScaledMs/=size;

            mAvgTotalRunningefficiency/=size;
            mFgUIThreadRunnableMs/=size;
            mFgUIThreadDMs/=size;
            mFgUIThreadTotalMs/=size;
            mFgUIThreadSleepMs/=size;
            mFgUIThreadRunningScaled/=size;
            mFgUIThreadRunningMs/=size;
            mFgUIThreadC0RunningMs /=size;
            mFgUIThreadC1RunningMs /=size;
            mFgUIThreadC2RunningMs /=size;
            mAvgFgRunningEfficiency/=size;
            mAvgFgUIThreadRunningEfficiency/=size;

            mTraceDurationMs/=size;
            mC0AverageFreq/=size;
            mC1AverageFreq/=size;
            mC2AverageFreq/=size;
        }

    }
    /**
     * Created up front, so a fresh result dumps a line for each section; handleLine replaces all
     * of them except mPerFrameLoading, which reads its own lines instead.
     */
    public SceneLoadResult mSceneLoad = new SceneLoadResult();
    public CpuFreqResult mCpuFreqResult = new CpuFreqResult();
    public PerFrameLoadingResult mPerFrameLoading = new PerFrameLoadingResult();
    public JankResult mJr = new JankResult();

    public SystraceParseResult(long freq) {
        this.freq = freq;
    }
    /**
     * Used by the restore paths, which fill freq and totalRunningScaledMs from the header line.
     */
    public SystraceParseResult() {

    }

    /**
     * Returns the first thread of the given pid whose name matches, or null when none does; the
     * map is a HashMap, so when several threads share pid and name, which one comes back is
     * unspecified.
     */
    public ThreadResult getThreadResultByName(int pid, String name) {
        Iterator<Integer> iter = mThreadsResults.keySet().iterator();

        while (iter.hasNext()) {
            Integer i = iter.next();
            ThreadResult r = mThreadsResults.get(i);
            if (r.pid == pid && r.mThreadName.equals(name)) {
                return r;
            }
        }
        return null;
    }
    /**
     * Collects candidates and ranks them by mTotalRunningScaledMs, heaviest first, so index 0 is
     * the busiest thread. With pid -1 every thread qualifies and ignoreTid is not applied;
     * otherwise only threads of that pid other than ignoreTid count. Example: pid 10 with threads
     * at 5, 9 and 7 ms, and ignoreTid naming the 9 ms one, gives 7 ms at index 0, 5 ms at index 1
     * and null at index 2.
     */
    public ThreadResult getThreadResultByLoadIndex(int pid, int index, int ignoreTid) {
        ArrayList<ThreadResult> l = new ArrayList<>();
        for (Integer i:mThreadsResults.keySet()) {
            ThreadResult r = mThreadsResults.get(i);
            if ((r.pid == pid && r.tid!=ignoreTid) || pid == -1) {
                l.add(mThreadsResults.get(i));
            }
        }

        l.sort(new Comparator<ThreadResult>() {
            @Override
            public int compare(ThreadResult l, ThreadResult r) {
                // Sorts by mTotalRunningScaledMs, largest first.
                return Double.compare(r.mTotalRunningScaledMs, l.mTotalRunningScaledMs);
            }
        });

        // An index past the end yields null instead of throwing.
        if (index>=l.size())
            return null;
        return l.get(index);
    }
    /**
     * Same search as the pid overload but across all processes, so a name used in several
     * processes returns whichever entry the map visits first.
     */
    public ThreadResult getThreadResultByName(String name) {
        Iterator<Integer> iter = mThreadsResults.keySet().iterator();

        while (iter.hasNext()) {
            Integer i = iter.next();
            ThreadResult r = mThreadsResults.get(i);
            if (r.mThreadName.equals(name)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Replaces any entry already stored under tid; the lock is the same one getResultForTid takes,
     * while the name and index lookups and dumpToFileInner read the map without it.
     */
    public void addThreadResults(Integer tid, ThreadResult r) {
        synchronized (this) {
            mThreadsResults.put(tid,r);
        }
    }
    public ThreadResult getResultForTid(Long tid) {
        synchronized (this) {
            // the map is keyed by Integer, so look up with the int value
            return tid == null ? null : mThreadsResults.get(tid.intValue());
        }
    }

    /**
     * Writes one record: the header, then threads heaviest first, then RT, SF, jank when non-null,
     * CPU frequency, scene load and per-frame lines, ending with "/>" and no newline, which
     * dumpToFile adds. handleLine matches the sections by prefix, not position, while
     * restoreFromFile needs the header first and each reader needs "/>" last.
     */
    private void dumpToFileInner(BufferedWriter bw ) throws IOException {

        // Tab-separated so that handleLine can split freq and totalRunningScaledMs back out in
        // this order.
        bw.write("<SystraceParseResult"+"\t"+freq+"\t"+totalRunningScaledMs);
        bw.newLine();
        ArrayList<ThreadResult> l = new ArrayList<>();
        Iterator<Integer> iter = mThreadsResults.keySet().iterator();
        while (iter.hasNext()) {
            Integer i = iter.next();
            l.add(mThreadsResults.get(i));
        }
        // Same descending order as getThreadResultByLoadIndex; ArrayList.sort is stable, so
        // threads with equal load keep the map's iteration order.
        l.sort(new Comparator<ThreadResult>() {
            @Override
            public int compare(ThreadResult l, ThreadResult r) {
                return Double.compare(r.mTotalRunningScaledMs, l.mTotalRunningScaledMs);
            }
        });

        for (ThreadResult i:l) {
            i.writeToFile(bw);
        }

        mRT.writeToFile(bw);
        mSF.writeToFile(bw);
        if (mJr!=null)
            mJr.writeToFile(bw);
        mCpuFreqResult.writeToFile(bw);
        mSceneLoad.writeToFile(bw);
        mPerFrameLoading.dumpToFileInner(bw);

        bw.write("/>");
    }
    /**
     * Reads every record in a file, such as one built up by several dumpToFile calls with append
     * true. Lines outside a record that do not start with the header are skipped, and each header
     * hands the reader to restoreFromFile, which consumes lines up to that record's "/>". Returns
     * null for a missing file; any exception is swallowed and the records parsed so far are
     * returned.
     */
    static public ArrayList<SystraceParseResult> restoreResultsFromFile(String filePath) {
        ArrayList<SystraceParseResult> retList = new ArrayList<>();
        try {
            //检查结果文件是否存在，如果不存在则返回Null
            if (!new File(filePath).exists()) {
                return null;
            }
            //设置字符编码为utf8
            FileInputStream fis = new FileInputStream(filePath);
            InputStreamReader fsr = new InputStreamReader(fis,"utf-8");
            BufferedReader reader = new BufferedReader(fsr);
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("<SystraceParseResult")) {
                    SystraceParseResult r = restoreFromFile(line,reader);
                    retList.add(r);
                }

            }
            reader.close();
        } catch (Exception e) {

        }
        return retList;
    }
    /**
     * Expects line to be the header the caller has already read and parses it first, then reads
     * until handleLine reports "/>". If the stream ends first, the partly filled result is
     * returned, and the reader stays open for the next record.
     */
    static public SystraceParseResult restoreFromFile(String line,BufferedReader reader) throws IOException {

        SystraceParseResult r = new SystraceParseResult();
        handleLine(r,line);
        while ((line = reader.readLine()) != null) {
            if (handleLine(r,line)) {
                break;
            }
        }
        return r;
    }
    static private boolean handleLine(SystraceParseResult r,String line) {
        // The header test runs first but never catches section lines: they start with
        // "<com.velriren.SystraceParseResult$", not "<SystraceParseResult", because class names carry
        // the package.
        if (line.startsWith("<SystraceParseResult")) {
            // Example: "<SystraceParseResult\t1000\t181.5" becomes "1000\t181.5" after the replace
            // and trim, so temp[0] is freq and temp[1] the total; a header with fewer than two
            // values throws out of handleLine.
            String temp[] = line.replace("<SystraceParseResult","").trim().split("\t");
            r.freq = Long.valueOf(temp[0]);
            r.totalRunningScaledMs = Double.valueOf(temp[1]);
        } else if (line.startsWith("<" + ThreadResult.class.getName())) {
            ThreadResult tr = ThreadResult.createFromString(line);
            if (tr != null)
                r.mThreadsResults.put(tr.tid,tr);
        } else if (line.startsWith("<"+RenderResult.class.getName())) {
            RenderResult rr = RenderResult.createFromString(line);
            if (rr != null) {
                if (rr.type == RenderResult.TYPE_RT)
                    r.mRT = rr;
                else
                    r.mSF = rr;
            }
        } else if (line.startsWith("<"+JankResult.class.getName())) {
            JankResult jr = JankResult.createFromString(line);
            // Assigned as returned, without the null check used for thread and render lines;
            // dumpToFileInner skips a null mJr.
            r.mJr = jr;
        } else if (line.startsWith("<"+CpuFreqResult.class.getName())) {
            CpuFreqResult cr = CpuFreqResult.createFromString(line);
            r.mCpuFreqResult = cr;
        } else if (line.startsWith("<"+SceneLoadResult.class.getName())) {
            SceneLoadResult sr = SceneLoadResult.createFromString(line);
            r.mSceneLoad = sr;
        } else if (line.startsWith("<"+PerFrameLoadingResult.class.getName())) {
            // Per-frame lines are passed to the existing mPerFrameLoading instead of replacing it.
            r.mPerFrameLoading.handleLine(line);
        } else {
            // Only an exact "/>" line ends a record, and the true return stops the callers' read
            // loops; any other unrecognised line is echoed to standard output and reading
            // continues.
            if (line.equals("/>")) {
                return true;
            }
            System.out.println(line);
        }

        return false;
    }
    //从本地存储中恢复对象
    static public SystraceParseResult restoredFromFile(String filePath) {
        SystraceParseResult r = new SystraceParseResult();
        try {
            //检查结果文件是否存在，如果不存在则返回Null
            if (!new File(filePath).exists()) {
                return null;
            }
            //设置字符编码为utf8
            FileInputStream fis = new FileInputStream(filePath);
            InputStreamReader fsr = new InputStreamReader(fis,"utf-8");
            BufferedReader reader = new BufferedReader(fsr);
            String line;
            while ((line = reader.readLine()) != null) {
                if (handleLine(r,line)) {
                    break;
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }
    //把自己对象，存储到文件中
    public void dumpToFile(boolean append,String filePath) {
        try {
            FileOutputStream fis = new FileOutputStream(filePath,append);
            OutputStreamWriter fsr = new OutputStreamWriter(fis,"utf-8");
            BufferedWriter wr = new BufferedWriter(fsr);
            dumpToFileInner(wr);
            wr.newLine();
            wr.flush();
            wr.close();

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Checks that Util.storeToString and Util.createFromString round-trip: it serializes, parses
     * and serializes again, then prints whether the two strings are equal, first for a
     * ThreadResult and then for a RenderResult.
     */
    public static void testUtilToStringAPI () {
        ThreadResult r = new ThreadResult();
        r.m50thRunningMs = 123.4556;
        r.m95thRunningMs = 434.1234;
        r.mThreadName = "qwert:1234";
        r.mAvgRunningMs = 4444.1111;
        r.mTotalRunningPerFrameMs = 12345.12321;
        r.tid  = 4444;
        String s = Util.storeToString(ThreadResult.class.getName(),r);
        ThreadResult t  = (ThreadResult) Util.createFromString(s);
        String s2 = Util.storeToString(ThreadResult.class.getName(),t);
        System.out.println("TEST1 :"+s.equals(s2));

        RenderResult rr = new RenderResult();
        rr.fps = 60.0;
        rr.frameCount =20;
        rr.frameDuration95thMs = 123.43124389648438;
        rr.frameDuration98thMs = 123333.4453125;
        rr.frameDurationAvgMs = 2.2244445E06;
        rr.type = 1;
        rr.frameDurationVar = 1.2000000476837158;
        String sr = Util.storeToString(RenderResult.class.getName(),rr);
        RenderResult rr2 = (RenderResult) Util.createFromString(sr);
        String sr2 = Util.storeToString(RenderResult.class.getName(),rr2);
        System.out.println("TEST2 :"+sr.equals(sr2));

    }
    /**
     * Reads the first record of a fixed summary file, writes it to the same path with "1"
     * appended, and prints whether both files hold identical text.
     */
    public static void testLoadStoreFile() {
        String filePath = "trace/trace_perf_2419200/parse.total_summary";
        SystraceParseResult r = restoredFromFile(filePath);
        r.dumpToFile(false,filePath+"1");
        String s1 = Util.readFiletoString(filePath);
        String s2 = Util.readFiletoString(filePath+"1");
        System.out.println(s1);
        System.out.println("TEST 3 "+s1.equals(s2));
    }
    /**
     * Parses a hand-written ThreadResult line in the serialized format, with "#" between field
     * name and value, tabs between fields, the list in brackets and "/>" at the end, and prints
     * whether serializing it again reproduces the line exactly.
     */
    public static void testArray() {
        String temp = "<com.velriren.SystraceParseResult$ThreadResult\t" +
                "mThreadName#RenderThread\t" +
                "pid#17797\t" +
                "tid#17980\t" +
                "mTotalRunningOrignMs#214.03500366210938\t" +
                "mTotalRunningPerFrameMs#214.0349884033203\t" +
                "mTotalRunningScaledMs#181.79800415039062\t" +
                "mAvgRunningMs#2.8980000019073486\t" +
                "m95thRunningMs#3.7829999923706055\t" +
                "m98thRunningMs#3.805999994277954\t" +
                "m50thRunningMs#2.8980000019073486\t" +
                "mTotalRunningC0Ms#0.0\t" +
                "mTotalRunningC1Ms#214.03500366210938\t" +
                "mTotalRunningC2Ms#0.0\t" +
                "mTotalRunnalbe#34.031999588012695\t" +
                "mTotalRunnablePreemptMs#23.820999145507812\t" +
                "mTotalRunnalbeWakeUpLantencyMs#10.211000442504883\t" +
                "mTotalSleepMs#941.1380004882812\t" +
                "mTotalIowMs#0.0\t" +
                "mTotalWakingMs#0.0\t" +
                "mTotalDMs#0.42500001192092896\t" +
                "mTotalDkMs#0.0\t" +
                "perFrameRunning#[0.0, 2.451, 2.55, 2.582, 2.608, 2.628, 2.632, 2.646, 2.655, 2.703, 2.706, 2.725, 2.728, 2.735, 2.738, 2.753, 2.764, 2.766, 2.774, 2.775, 2.778, 2.805, 2.813, 2.819, 2.828, 2.83, 2.834, 2.846, 2.848, 2.861, 2.875, 2.875, 2.88, 2.88, 2.891, 2.892, 2.898, 2.9, 2.908, 2.908, 2.91, 2.915, 2.921, 2.926, 2.927, 2.941, 2.943, 2.952, 2.967, 2.968, 2.974, 2.977, 3.013, 3.021, 3.028, 3.039, 3.05, 3.068, 3.069, 3.071, 3.121, 3.133, 3.136, 3.146, 3.57, 3.646, 3.692, 3.7, 3.721, 3.783, 3.798, 3.806, 4.015]\t" +
                "/>";
        ThreadResult r = ThreadResult.createFromString(temp);
        String temp2  = Util.storeToString(ThreadResult.class.getName(),r);
        System.out.println("TEST 4 : same ?"+temp2.equals(temp));
    }
    /**
     * Runs only the array round-trip check; the other two tests are not called from here.
     */
    public static void main(String args[]){
        testArray();
    }

}
