/*
 * Turns directories of cold-start trace captures into per-frequency load summaries, then fits
 * UI-thread time against inverse clock frequency for each master. scanAppDir walks an app
 * directory's config subdirectories, and scanAppConfigDirGetFreqBaseResultsMT either restores
 * cached results from freqbased_parse.results or runs worker tasks on a fixed-size pool. Each task
 * calls gatherAndSaveColdStatResultToFile, which cuts traces into a gen/ directory, parses them,
 * writes a coldparse table and returns an averaged SceneLoadResult tagged with a SocConfig decoded
 * from the directory names. The workers share one results map guarded by mResultsLock. The
 * finished map is saved, fitted by getFittingResultFromSocConfig, and written with the formula to
 * freqBased_ShowResults.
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ColdStartAnalysisHelperV2 {
    /**
     * Slice marker handed to SystraceCutter as the cut anchor in the multi-package path; POST_FORK
     * plays the same role in the same-package path.
     */
    private static String PERFORM_TOUCH = "PerformClick";
    private static String POST_FORK = "PostFork";
    /**
     * Passed both as the cut window to SystraceCutter and to getDurationFromFileName when a
     * trace's duration is read back from its generated file name.
     */
    private static final long COLD_START_DURATION = 3000L;
    /**
     * When true, every table row written to a coldparse file is also echoed to stdout.
     */
    private static boolean DEBUG = true;
    public static boolean DELETE_TEMP_AFTER_PARSE = false; //删除整个trace中间文件
    public static boolean DELETE_TRACE_AFTER_PARSE = false;//删除trace文件
    public static boolean IGNORE_BAD_RESULTS = true;
    public static double BAD_RESULTS_THROL = 0.15f;
    /**
     * Used as both core and maximum size of the executor in the multi-threaded scan, so at most
     * two config directories are parsed at the same time and the rest wait in the queue.
     */
    private static int MAX_THREAD_POOL_SIZE = 2; //多线程分析的最大线程池
    /**
     * processResultData averages every usable trace up to this count; above it, only the
     * BEST_DATA_PERCENT share with the lowest UI-thread total is kept.
     */
    private static int PROCESS_DATA_COUNT_THROL = 20;
    public static double BEST_DATA_PERCENT = 0.4;//好的适配的用来做拟合对结果的比例
    /**
     * Guards the results map that worker tasks fill concurrently, through addResults.
     */
    Object mResultsLock = new Object();
    Object mIOLock = new Object();

    /**
     * Collects the distinct frequencies seen for one master name across all configs, sorts them
     * lazily, and holds the linear fit found for that master.
     */
    public static class MasterFreqTable {
        String mName="";
        ArrayList<MasterConfig> mTable = new ArrayList<MasterConfig>();
        CurveFittingHelper.PolynomialFittingResult mFitting=null;
        /**
         * Set by the first sort() and never cleared, so callers finish all checkAndUpdate calls
         * before asking for min or max, as getFittingResultFromSocConfig does.
         */
        boolean mSorted = false;

        @Override
        public String toString() {
            String out = mName+":";
            for (MasterConfig mc : mTable) {
                out+=mc.freq+",";
            }
            return out;
        }

        /**
         * Sorts if needed and takes the last entry; an empty table throws
         * IndexOutOfBoundsException, but tables built in getFittingResultFromSocConfig always hold
         * at least the entry that created them.
         */
        public long getMaxFreq() {
            sort();
            return mTable.get(mTable.size()-1).freq;
        }
        public long getMinFreq() {
            sort();
            return mTable.get(0).freq;
        }

        public void sort() {
            if (mSorted)
                return;
            mTable.sort(new Comparator<MasterConfig>() {
                @Override
                public int compare(MasterConfig l, MasterConfig r) {
                    return Long.compare(l.freq, r.freq);
                }
            });
            mSorted=true;
        }

        private boolean contains(long freq) {
            for (MasterConfig mc : mTable) {
                if (mc.freq==freq) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The SocConfig argument is not read. An entry is added only when the name matches this
         * table and the frequency is new, so the first MasterConfig seen for each frequency is the
         * one kept.
         */
        public void checkAndUpdate(SocConfig sc,MasterConfig in) {
            if (in.mName.equals(mName)) {
                if (!contains(in.freq))
                    mTable.add(in);
            }
        }
    }

    /**
     * One master name paired with the frequency parsed for it in a SocConfig.
     */
    public static class MasterConfig {
        String mName;
        long freq;
        ArrayList<SocConfig> mSubList = new ArrayList<SocConfig>();
    }

    /**
     * Maps master names to their frequencies for one captured configuration. It does not override
     * equals or hashCode, so as a HashMap key each instance is distinct even when two hold the
     * same pairs.
     */
    public static class SocConfig {
        HashMap<String,MasterConfig> mMasters = new HashMap<String,MasterConfig>();
        /**
         * Pairs names and frequencies by position after splitting both on underscores; for example
         * "big_mid" with "1800_1200" gives big=1800 and mid=1200. When the counts differ, it
         * prints an error and leaves the map unchanged. A non-numeric frequency throws
         * NumberFormatException.
         */
        private void updateMasterFreq(String master,String freq) {
            String[] temps = master.split("_");
            String[] freqs = freq.split("_");
            if (temps.length!=freqs.length) {
                System.out.println("error in create socConfig :"+master+","+freq);
                return;
            }
            for (int i = 0;i<temps.length;i++) {
                MasterConfig c = new MasterConfig();
                c.mName=temps[i];
                c.freq=Long.valueOf(freqs[i]);
                mMasters.put(c.mName,c);
            }
        }

        /**
         * Builds the config from directory names. The master list is the text between "freq_" and
         * "_config" in the parent name, and the frequencies are the child name with "freq_"
         * removed. For example, a parent "x_freq_big_mid_config" and a child "freq_1800_1200" give
         * big=1800 and mid=1200. Both markers must appear in the parent name, or the substring
         * bounds are invalid.
         */
        public SocConfig(String masterConfig,String freqConfig) {
            String temp = masterConfig.substring(masterConfig.indexOf("freq_")+5,masterConfig.indexOf("_config"));
            String freq = freqConfig.replace("freq_","");
            updateMasterFreq(temp,freq);
        }

        /**
         * Parses the "names;freqs" form written by saveToString; input without a semicolon throws
         * ArrayIndexOutOfBoundsException.
         */
        public SocConfig(String config) {
            String[] array = config.trim().split(";");
            updateMasterFreq(array[0],array[1]);
        }

        @Override
        public String toString() {
            return saveToString();
        }
        /**
         * Names and frequencies are appended in one pass over the map, so their positions stay
         * paired even though HashMap order is unspecified. Each list then loses its trailing
         * underscore, giving for example "big_mid;1800_1200". An empty map makes substring(0,-1)
         * throw.
         */
        public String saveToString() {
            String out = "";
            String freq = "";
            for (String s : mMasters.keySet()) {
                MasterConfig c = mMasters.get(s);
                out = out+c.mName+"_";
                freq = freq+c.freq+"_";
            }
            out = out.substring(0,out.length()-1);
            freq = freq.substring(0,freq.length()-1);
            return out+";"+freq;
        }
    }

    /**
     * Only type 0 runs an analysis; any other type leaves coldparse holding just a newline.
     * Exceptions are printed and swallowed.
     */
    public void gatherAndSaveColdStatResultToFiles(String workingDir,int type) {
        String resultfile = workingDir+"coldparse";
        boolean append = false;
        try {
            FileOutputStream fis = new FileOutputStream(resultfile,append);
            OutputStreamWriter fsr = new OutputStreamWriter(fis,"UTF-8");
            BufferedWriter wr = new BufferedWriter(fsr);
            if (type==0) {
                analysisDifferentPkgsInOneDir(workingDir,wr);
            }
            wr.newLine();
            wr.flush();
            wr.close();
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Cuts every trace in workingDir around the PerformClick marker into gen_ files under gen/,
     * parses them, and writes one tab-separated row per generated trace. The header starts with a
     * tab so that its columns line up after the app-name cell of each row.
     */
    private void analysisDifferentPkgsInOneDir(String workingDir,BufferedWriter bw) throws IOException{
        File gen = new File(workingDir+"gen/");
        if (!gen.exists()) {
            gen.mkdir();
        }
        SystraceParser p = SystraceParser.getNewInstance();
        SystraceCutter.generateSystraceForDir("gen_",workingDir,gen.getPath()+"/",PERFORM_TOUCH,COLD_START_DURATION);
        HashMap<String,SystraceParseResult> results = new HashMap<String,SystraceParseResult>();
        p.scanCurrentDir(gen.getPath()+"/",10,true,false,false,results);
        if (DELETE_TEMP_AFTER_PARSE)
            Util.deleteDir(gen.getPath());
        String title = "\t StartDuration \t TotalScaledRunningMs \t TotalScaledBigCoreCount \t ForegroundTaskCount \t TotalTaskCount \t Top10TaskRunnalbeMs \t Top10TaskDMs \t TotalTaskRunnableMs \t TotalTaskDMs"+
                " \t ForegroundTaskRunnalbeMs \t ForegroundTaskDms \t ForeGroundTaskRunningScaledMs \t"+
                " UIThreadTotal \t UIThreadRunnableMs  \t UIThreadDMS \t UIThreadSleepMs \tUIThreadRunningScaledMs\t AvgTotalRunningEfficiency \t AvgFgRunningEfficiency \t AvgFgUIRunningEfficiency";
        if(DEBUG)
            System.out.println(title);
        bw.write(title);
        bw.newLine();
        for (String key: results.keySet()) {
            SystraceParseResult r = results.get(key);
            // The duration is recovered from the generated file name, which SystraceCutter wrote
            // with the same default.
            long duration = SystraceCutter.getDurationFromFileName(key,COLD_START_DURATION);
            StringBuilder sb = new StringBuilder();
            HashMap<Integer,SystraceParseResult.ThreadResult> mThreads = r.mThreadsResults;
            double topTaskRunnable = 0f,topTaskD = 0f;
            // Sums runnable and D ms over every thread in the parsed result; these fill the Top10
            // columns of the header.
            for (Integer i: mThreads.keySet()) {
                SystraceParseResult.ThreadResult tr = mThreads.get(i);
                topTaskRunnable+= tr.mTotalRunnalbe;
                topTaskD+=tr.mTotalDMs;
            }
            // For example, "gen_foo.html" becomes "foo".
            String appName = key.replace("gen_","").replace(".html","");
            sb.append(appName+"\t");
            sb.append(duration+"\t");
            sb.append(r.mSceneLoad.mTotalSceneRunningScaledMs+"\t");
            // The scaled running ms divided by the capture duration, in floating point; for
            // example, 1500 over 3000 gives 0.5. A zero duration gives Infinity or NaN rather than
            // an exception.
            sb.append(1.0*r.mSceneLoad.mTotalSceneRunningScaledMs/duration+"\t");
            sb.append(r.mSceneLoad.mFgProcessRunningThreadCount+"\t");
            sb.append(r.mSceneLoad.mTotalRunningThreadCount+"\t");
            sb.append(topTaskRunnable+"\t");
            sb.append(topTaskD+"\t");
            sb.append(r.mSceneLoad.mTotalSceneRunnableMs+"\t");
            sb.append(r.mSceneLoad.mTotalSceneDMs+"\t");
            sb.append(r.mSceneLoad.mFgProcessRunnableMs+"\t");
            sb.append(r.mSceneLoad.mFgProcessDMs+"\t");
            sb.append(r.mSceneLoad.mFgRunningScaledMs+"\t");
            sb.append(r.mSceneLoad.mFgUIThreadTotalMs+"\t");
            sb.append(r.mSceneLoad.mFgUIThreadRunnableMs+"\t");
            sb.append(r.mSceneLoad.mFgUIThreadDMs+"\t");
            sb.append(r.mSceneLoad.mFgUIThreadSleepMs+"\t");
            sb.append(r.mSceneLoad.mFgUIThreadRunningScaled+"\t");
            sb.append(r.mSceneLoad.mAvgTotalRunningefficiency+"\t");
            sb.append(r.mSceneLoad.mAvgFgRunningEfficiency+"\t");
            sb.append(r.mSceneLoad.mAvgFgUIThreadRunningEfficiency+"\t");
            String content = sb.toString();
            if(DEBUG)
                System.out.println(content);
            bw.write(content);
            bw.newLine();
        }
    }

    /**
     * Keeps results with a non-zero UI-thread running time and sorts them by ascending UI-thread
     * total ms. It then appends the first index entries into totalResult and averages by that
     * count. For example, 30 usable results exceed the threshold of 20, so index = (int)(30 * 0.4)
     * = 12. With 15 results, all 15 are used.
     */
    private void processResultData(HashMap<String,SystraceParseResult> results,SystraceParseResult.SceneLoadResult totalResult) {
        ArrayList<SystraceParseResult> list = new ArrayList<SystraceParseResult>();
        for (String key : results.keySet()) {
            SystraceParseResult r = results.get(key);
            if (r.mSceneLoad.mFgUIThreadRunningMs==0.0f)
                continue;
            list.add(r);
        }
        list.sort(new Comparator<SystraceParseResult>() {
            @Override
            public int compare(SystraceParseResult l, SystraceParseResult r) {
                // The difference is truncated to int, so entries less than 1 ms apart compare as
                // equal.
                return (int) (l.mSceneLoad.mFgUIThreadTotalMs - r.mSceneLoad.mFgUIThreadTotalMs);
            }
        });

        int index = list.size();
        if (list.size()>PROCESS_DATA_COUNT_THROL) {
            index = (int) (list.size() * BEST_DATA_PERCENT);
        }
        for (int i = 0;i<index;i++) {
            SystraceParseResult r = list.get(i);
            totalResult.append(r.mSceneLoad);
        }
        totalResult.calcAvg(index);

    }

    /**
     * Runs two passes. The first scans the raw traces for each trace's cold-start end at frame
     * stopFrameIdx and stores them in frameEnds. The cutter then slices each trace from the
     * PostFork marker to that end into gen/, and the second pass parses the slices. It writes a
     * per-trace table and a summary of the averaged best subset, and returns that average tagged
     * with the directory's SocConfig string.
     */
    public SystraceParseResult.SceneLoadResult analysisSamePkgInOneDir(String workingDir,BufferedWriter bw,int stopFrameIdx) throws IOException{
        File gen = new File(workingDir+"gen/");
        if (!gen.exists()) {
            gen.mkdir();
        }
        SystraceParser p = SystraceParser.getNewInstance();
        HashMap<String,Double> frameEnds = new HashMap<String,Double>();
        // This is a static flag, so the setting applies to every parser in the process, including
        // those used by concurrent worker tasks.
        FrameInfoParser.COMPA_PIXEL6=false;
        p.getFrameInfoParser().setFrameDetectionType(1);
        p.scanCurrentDirGetColdStartTimeEnd(workingDir,stopFrameIdx,frameEnds);
        SystraceCutter.generateSystraceForDir("gen_",workingDir,gen.getPath()+"/",POST_FORK,frameEnds);
        HashMap<String,SystraceParseResult> results = new HashMap<String,SystraceParseResult>();
        p.getFrameInfoParser().setPerFrameSortBy(1);
        p.scanCurrentDir(gen.getPath()+"/",10,true,false,false,results);
        if (DELETE_TEMP_AFTER_PARSE)
            Util.deleteDir(gen.getPath());
        String title = "\t ForegroundTaskRunnalbeMs \t ForegroundTaskDms \t ForeGroundTaskRunningScaledMs \t"+
                " UIThreadTotal \t UIThreadRunnableMs  \t UIThreadDMS \t UIThreadSleepMs \tUIThreadRunningMs\t AvgTotalRunningEfficiency \t AvgFgRunningEfficiency \t AvgFgUIRunningEfficiency";
        if(DEBUG)
            System.out.println(title);
        bw.write(title);
        bw.newLine();
        SystraceParseResult.SceneLoadResult totalResult = new SystraceParseResult.SceneLoadResult();
        int count = results.size();
        for (String key: results.keySet()) {
            SystraceParseResult r = results.get(key);
            // Traces with zero UI-thread running time are left out of the table, matching the
            // filter in processResultData.
            if (r.mSceneLoad.mFgUIThreadRunningMs==0.0f) {
                count--;
                continue;
            }
            StringBuilder sb = new StringBuilder();
            String appName = key.replace("gen_","").replace(".html","");
            sb.append(appName+"\t");
            sb.append(r.mSceneLoad.mFgProcessRunnableMs+"\t");
            sb.append(r.mSceneLoad.mFgProcessDMs+"\t");
            sb.append(r.mSceneLoad.mFgRunningScaledMs+"\t");
            sb.append(r.mSceneLoad.mFgUIThreadTotalMs+"\t");
            sb.append(r.mSceneLoad.mFgUIThreadRunnableMs+"\t");
            sb.append(r.mSceneLoad.mFgUIThreadDMs+"\t");
            sb.append(r.mSceneLoad.mFgUIThreadSleepMs+"\t");
            sb.append(r.mSceneLoad.mFgUIThreadRunningMs+"\t");
            sb.append(r.mSceneLoad.mAvgTotalRunningefficiency+"\t");
            sb.append(r.mSceneLoad.mAvgFgRunningEfficiency+"\t");
            sb.append(r.mSceneLoad.mAvgFgUIThreadRunningEfficiency+"\t");
            String content = sb.toString();
            if(DEBUG)
                System.out.println(content);
            bw.write(content);
            bw.newLine();
        }
        processResultData(results,totalResult);
        String summary = "AvgTotalMs \t Avg RunningMs \t  Avg Dms \t Avg SleepMs \t Avg RunnableMs \t";
        bw.write(summary);
        bw.newLine();
        StringBuilder sb = new StringBuilder();
        sb.append(totalResult.mFgUIThreadTotalMs+" \t");
        sb.append(totalResult.mFgUIThreadRunningMs+" \t");
        sb.append(totalResult.mFgUIThreadDMs+" \t");
        sb.append(totalResult.mFgUIThreadSleepMs+" \t");
        sb.append(totalResult.mFgUIThreadRunnableMs+" \t");
        // The summary row ends without a newline; gatherAndSaveColdStatResultToFile adds it after
        // this returns.
        bw.write(sb.toString());
        if(DEBUG) {
            System.out.println(summary);
            System.out.println(sb.toString());
        }
        // java.io.File drops the trailing slash, so getName is the frequency directory and
        // getParentFile().getName() is the config directory, which is the pair the SocConfig
        // constructor expects.
        File dir = new File(workingDir);
        SocConfig c = new SocConfig(dir.getParentFile().getName(),dir.getName());
        // This string is what later identifies the result's configuration, both in worker tasks
        // and when restoring from the saved file.
        totalResult.sceneConfig = c.saveToString();
        return totalResult;
    }

    /**
     * Returns null when any exception occurs, including a SocConfig parse failure; both scan
     * methods skip null results.
     */
    public SystraceParseResult.SceneLoadResult gatherAndSaveColdStatResultToFile(String workingDir,int stopFrameIdx) {
        String resultfile = workingDir+"coldparse";
        boolean append = false;
        SystraceParseResult.SceneLoadResult r = null;
        try {
            FileOutputStream fis = new FileOutputStream(resultfile,append);
            OutputStreamWriter fsr = new OutputStreamWriter(fis,"UTF-8");
            BufferedWriter wr = new BufferedWriter(fsr);
            r = analysisSamePkgInOneDir(workingDir,wr,stopFrameIdx);
            wr.newLine();
            wr.flush();
            wr.close();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }

    /**
     * Overwrites freqbased_parse.results with one serialized SceneLoadResult per entry, in
     * whatever format writeToFile uses; restoreFreqBasedResultFromFile reads back the lines that
     * start with the class-name tag.
     */
    private void saveFreqBaseResultsToFile(String appDir,HashMap<SocConfig,SystraceParseResult.SceneLoadResult> results) {
        String resultfile = appDir+"freqbased_parse.results";
        boolean append = false;
        try {
            FileOutputStream fis = new FileOutputStream(resultfile,append);
            OutputStreamWriter fsr = new OutputStreamWriter(fis,"UTF-8");
            BufferedWriter wr = new BufferedWriter(fsr);
            for (SocConfig freq : results.keySet()) {
                SystraceParseResult.SceneLoadResult sr = results.get(freq);
                sr.writeToFile(wr);
            }
            wr.newLine();
            wr.flush();
            wr.close();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null only when the file is absent. Otherwise it rebuilds a fresh SocConfig key from
     * each stored sceneConfig and skips any line without the SceneLoadResult tag.
     */
    private HashMap<SocConfig,SystraceParseResult.SceneLoadResult> restoreFreqBasedResultFromFile(String appDir) {
        String resultFile = appDir + "freqbased_parse.results";
        HashMap<SocConfig,SystraceParseResult.SceneLoadResult> results = new HashMap<SocConfig,SystraceParseResult.SceneLoadResult>();
        BufferedReader reader = null;
        try {
            if (!new File(resultFile).exists())
                return null;
            FileInputStream fis = new FileInputStream(resultFile);
            InputStreamReader fsr = new InputStreamReader(fis,"utf-8");
            reader = new BufferedReader(fsr);
            while (true) {
                String line = reader.readLine();
                if (line==null)
                    break;
                if (line.startsWith("<"+ SystraceParseResult.SceneLoadResult.class.getName())) {
                    SystraceParseResult.SceneLoadResult sr = SystraceParseResult.SceneLoadResult.createFromString(line);
                    results.put(new SocConfig(sr.sceneConfig),sr);
                }
            }
        }catch (Exception e) {
            // keep whatever was restored before the failure
            System.out.println("exception in restoreFreqBasedResultFromFile");
            e.printStackTrace();
        } finally {
            try {
                if (reader != null)
                    reader.close();
            }catch (IOException e) {
                System.out.println("exception in restoreFreqBasedResultFromFile");
                e.printStackTrace();
            }
        }
        return results;
    }

    /**
     * Analyses one frequency directory on a pool thread, stores the result in the shared map and
     * then counts down the latch that the scanning thread waits on.
     */
    private class ColdStartAnalysisWorkerTask implements Runnable{
        String mWoringDir;
        int stopIndex;
        HashMap<SocConfig,SystraceParseResult.SceneLoadResult> results;
        long freq;
        CountDownLatch latch;
        public ColdStartAnalysisWorkerTask(HashMap<SocConfig,SystraceParseResult.SceneLoadResult> results,String workingDir,int stopIndex,long freq,CountDownLatch latch) {
            mWoringDir = workingDir;
            this.stopIndex = stopIndex;
            this.results = results;
            this.freq = freq;
            this.latch = latch;
        }

        @Override
        public void run() {
            // Exceptions inside the analysis are caught there and yield null, so the countdown
            // below is still reached.
            SystraceParseResult.SceneLoadResult r = gatherAndSaveColdStatResultToFile(mWoringDir,stopIndex);
            addResults(r);
            latch.countDown();
        }

        /**
         * The map is shared by all tasks of one scan, so puts are serialized on the outer
         * instance's lock.
         */
        void addResults(SystraceParseResult.SceneLoadResult r) {
            synchronized (ColdStartAnalysisHelperV2.this.mResultsLock) {
                if (r != null) {
                    // Overwrites the frequency with the value parsed from the directory name by
                    // the scanner.
                    r.freq = freq;
                    results.put(new SocConfig(r.sceneConfig),r);
                }
            }
        }
    }

    /**
     * The latch count must equal the number of tasks submitted, which are exactly the directories
     * in the same array.
     */
    private int getsubDirCounts(File[] files) {
        int count = 0;
        for (File file : files) {
            if (file.isDirectory()) {
                count++;
            }
        }
        return count;
    }

    /**
     * For example, a percent of 0.1 and a value of 500 give 50.
     */
    private double getImprovementsByPercent(double percent,double value) {
        return percent * value;
    }

    /**
     * Selects the configs in which every master other than targetMaster runs at its table maximum,
     * so only targetMaster's frequency varies. They are keyed by targetMaster's frequency, and a
     * later config with the same frequency replaces an earlier one. For example, with mid's
     * maximum at 2000, the configs (big 1000, mid 2000), (big 1500, mid 2000) and (big 1500, mid
     * 1200) leave big keyed at 1000 and 1500.
     */
    private void getSubListForMaster(HashMap<Long,SocConfig> list, HashMap<String,MasterFreqTable> masterFreqTable,HashMap<SocConfig,SystraceParseResult.SceneLoadResult> results,String targetMaster) {
        for (SocConfig sc : results.keySet()) {
            boolean need = true;
            for (MasterConfig mc : sc.mMasters.values()) {
                if (mc.mName.equals(targetMaster))
                    continue;
                MasterFreqTable table = masterFreqTable.get(mc.mName);
                if (mc.freq!=table.getMaxFreq()) {
                    need = false;
                    break;
                }
            }
            if (need) {
                list.put(sc.mMasters.get(targetMaster).freq,sc);
            }
        }
    }

    /**
     * Builds one frequency table per master from all configs. It then fits UI-thread total ms
     * against 1e9/freq for each master, holding the others at their maximum. The constant is the
     * average, over every config, of the total ms minus the sum of each master's coefficients[1]
     * times 1e9/freq. The result is a formula string of the form "ColdStartTime= b *10^9 /name +
     * ... + constant".
     */
    private String getFittingResultFromSocConfig(HashMap<SocConfig,SystraceParseResult.SceneLoadResult> results) {
        ArrayList<String> masterList = new ArrayList<String>();
        int masterCount = 0;
        // Master names come from whichever config the map yields first; each config is taken to
        // name the same masters.
        for (SocConfig c : results.keySet()) {
            for (MasterConfig s : c.mMasters.values()) {
                masterList.add(s.mName);
                masterCount++;
            }
            break;
        }

        HashMap<String,MasterFreqTable> masterFreqList = new HashMap<String,MasterFreqTable>();
        for (SocConfig c : results.keySet()) {
            for (MasterConfig s : c.mMasters.values()) {
                MasterFreqTable mf = masterFreqList.get(s.mName);
                if (mf==null) {
                    mf = new MasterFreqTable();
                    mf.mName=s.mName;
                    masterFreqList.put(mf.mName,mf);
                }
                mf.checkAndUpdate(c,s);
            }
        }
        for (String s: masterFreqList.keySet()) {
            MasterFreqTable t = masterFreqList.get(s);
            t.sort();
            System.out.println(t);
        }
        for (String m : masterList) {
            HashMap<Long,SocConfig> list = new HashMap<Long,SocConfig>();
            getSubListForMaster(list,masterFreqList,results,m);
            MasterFreqTable curMaster = masterFreqList.get(m);
            for (Long freq : list.keySet()) {
                System.out.println(list.get(freq));
            }
            double[] freqReverse = new double[list.size()];
            double[] totalTime = new double[list.size()];
            int i = 0 ;
            for (Long freq : list.keySet()) {
                SocConfig sc = list.get(freq);
                // The quotient is computed in float before widening; for example, a frequency of
                // 500000000 gives 2.0.
                freqReverse[i] = (double)(1e9f/freq);
                totalTime[i] = results.get(sc).mFgUIThreadTotalMs;
                System.out.println(freq+" \t" +totalTime[i]);
                i++;
            }
            CurveFittingHelper.PolynomialFittingResult r = generateFittingResult(freqReverse,totalTime);
            System.out.println("master:"+m+","+r);
            curMaster.mFitting = r;
        }

        float constantCoeff = 0.0f;
        String outFoma = "ColdStartTime= ";
        for (SocConfig sc : results.keySet()) {
            float freqContrlPart = 0.0f;
            for (MasterConfig mc : sc.mMasters.values()) {
                float b = (float) (masterFreqList.get(mc.mName).mFitting.coefficients[1]);
                freqContrlPart = freqContrlPart + b*1e9f/(float)mc.freq;
            }
            // For example, with a single master where b = 2 and 1e9/freq = 2, a total of 100 ms
            // leaves a constant part of 96.
            float constantPart = (float) results.get(sc).mFgUIThreadTotalMs - freqContrlPart;
            constantCoeff += constantPart;
        }
        // Callers reach this only with a non-empty map, so the divisor is at least one.
        constantCoeff/= results.size();
        for (MasterFreqTable mt : masterFreqList.values()) {
            outFoma = outFoma+mt.mFitting.coefficients[1] + " *10^9 /"+mt.mName+" + ";
        }
        System.out.println(outFoma + constantCoeff);

        return outFoma + String.valueOf(constantCoeff);

    }

    /**
     * Reuses the cached freqbased_parse.results unless force is set or the cache holds nothing.
     * Otherwise it analyses every frequency subdirectory in parallel, waits for all of them and
     * saves the cache. With any results, it stores the fitted formula in params and writes a
     * per-config table to freqBased_ShowResults.
     */
    public void scanAppConfigDirGetFreqBaseResultsMT(ColdStartAnalysisHelper.MatPlotParams params,String appDir,boolean force,int stopFrameIdx) {
        File baseDir = new File(appDir);
        File[] files = baseDir.listFiles();
        if (files==null || files.length==0) {
            System.out.println("Skip scan due to null dir...."+appDir);
            return;
        }
        HashMap<SocConfig,SystraceParseResult.SceneLoadResult> results = new HashMap<SocConfig,SystraceParseResult.SceneLoadResult>();
        String resultFile = appDir + "freqbased_parse.results";
        System.out.println("scanAppConfigDirGetFreqBaseResults begin -->"+appDir);
        // The pool is created before the cache check and shut down after either branch.
        ThreadPoolExecutor tpe = new ThreadPoolExecutor(MAX_THREAD_POOL_SIZE,MAX_THREAD_POOL_SIZE,1000, TimeUnit.SECONDS,new LinkedBlockingDeque<Runnable>());
        long now = System.currentTimeMillis();
        if (new File(resultFile).exists()) {
            System.out.println("freqBaseResult exists, retore...");
            results=restoreFreqBasedResultFromFile(appDir);
        }
        if (force || results==null || results.size()<=0) {
            results.clear();
            // One count per subdirectory, matching the tasks submitted in the loop below.
            CountDownLatch latch = new CountDownLatch(getsubDirCounts(files));
            for (File file : files) {
                if(file.isDirectory()) {
                    long freq = SystraceParser.getFreqFromDirName(file.getPath());
                    System.out.println("Start analysis @freq:"+freq);
                    // The trailing slash matters because the analysis builds file paths such as
                    // coldparse and gen/ by plain concatenation.
                    tpe.execute(new ColdStartAnalysisWorkerTask(results,file.getPath()+"/",stopFrameIdx,freq,latch));
                }
            }
            try {
                // The cache is written only after every task has counted down, so it holds the
                // complete map.
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            saveFreqBaseResultsToFile(appDir,results);
        } else {
            System.out.println("freqBaseResult valid, skip parse...");
        }
        tpe.shutdown();
        if (DELETE_TRACE_AFTER_PARSE) {
            System.out.println("Deleting trace...."+appDir);
            // Removes .trace files at any depth below appDir; parsed results are already in memory
            // and in the cache file.
            cleanCurrentDir(appDir);
        }
        double costSec = (float)(System.currentTimeMillis() - now)/1000;
        int clusterID = Util.getClusterIDFromAppDirName(appDir);
        System.out.println("scanAppConfigDirGetFreqBaseResults for cluster "+clusterID+" done cost "+costSec+" s");
        if (results.size()>0) {
            String showFile = appDir + "freqBased_ShowResults";
            boolean append = false ;
            String masterNames = "";
            // The master columns follow the first config's iteration order, and each row looks its
            // frequencies up by the same names, so every config must name every master in that
            // list.
            ArrayList<String> masterList = new ArrayList<String>();
            for (SocConfig c : results.keySet()) {
                for (MasterConfig mc : c.mMasters.values()) {
                    masterNames+=mc.mName+"\t";
                    masterList.add(mc.mName);
                }
                break;
            }
            String foma = getFittingResultFromSocConfig(results);
            params.fittingResult = foma;
            try {
                FileOutputStream fis = new FileOutputStream(showFile, append);
                OutputStreamWriter fsr = new OutputStreamWriter(fis, "UTF-8");
                BufferedWriter wr = new BufferedWriter(fsr);
                wr.write(foma);
                wr.newLine();
                String title = masterNames+" UIThreadTotalMs \t UIThreadRunningMs \t UIThreadThreadRunnableMs \t UIThreadSleeppingMs \t UIThreadDms \t UIthreadC0Ms \t UIThreadC1Ms \t UIThreadC2Ms";
                wr.write(title);
                wr.newLine();
                for (SocConfig config : results.keySet()) {
                    SystraceParseResult.SceneLoadResult result = results.get(config);
                    StringBuilder sb = new StringBuilder();
                    for (String m : masterList) {
                        sb.append(config.mMasters.get(m).freq+"\t");
                    }
                    sb.append(result.mFgUIThreadTotalMs + "\t");
                    sb.append(result.mFgUIThreadRunningMs + "\t");
                    sb.append(result.mFgUIThreadRunnableMs + "\t");
                    sb.append(result.mFgUIThreadSleepMs + "\t");
                    sb.append(result.mFgUIThreadDMs + "\t");
                    sb.append(result.mFgUIThreadC0RunningMs + "\t");
                    sb.append(result.mFgUIThreadC1RunningMs + "\t");
                    sb.append(result.mFgUIThreadC2RunningMs + "\t");
                    wr.write(sb.toString());
                    wr.newLine();
                }
                wr.newLine();
                wr.flush();
                wr.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Finds the running ms reached by cutting percent of totalMs from current. For example,
     * current 300, totalMs 500 and percent 0.1 give a target of 250. When the target is positive,
     * it fits x against y, predicts at the log of the target, divides by 1000 and prints the
     * result with the fit's determination.
     */
    private void fittingFreqResults(double[] x, double[] y,double current,double totalMs,double percent) {
        double targetDeltaMs = getImprovementsByPercent(percent,totalMs);
        double targetRunningms = current - targetDeltaMs;
        if (targetRunningms>0) {
            CurveFittingHelper.PolynomialFittingResult rp = generateFittingResult(x,y);
            double targetFreq = rp.predict(Math.log(targetRunningms))/1000;
            System.out.println("Current:"+current +"Target:"+targetRunningms+", IMPROVE "+(percent*100)+"% need freq"+targetFreq+"Ghz @ R2 :"+rp.determination);
        }
        return;
    }

    /**
     * Single-threaded form of the frequency scan with the same cache rule. It analyses the
     * frequency directories one after another and adds each non-null result, tagged with its
     * directory frequency, to the map. It then writes a per-frequency table and prints a fit of
     * frequency against ln of the scaled UI running time.
     */
    public void scanAppConfigDirGetFreqBaseResults(String appDir,boolean force,int stopFrameIdx) {
        File baseDir = new File(appDir);
        File[] files = baseDir.listFiles();
        HashMap<SocConfig,SystraceParseResult.SceneLoadResult> results = new HashMap<SocConfig,SystraceParseResult.SceneLoadResult>();
        String resultFile = appDir + "freqbased_parse.results";
        System.out.println("scanAppConfigDirGetFreqBaseResults begin -->"+appDir);
        long now = System.currentTimeMillis();
        if (new File(resultFile).exists()) {
            System.out.println("freqBaseResult exists, retore...");
            results=restoreFreqBasedResultFromFile(appDir);
        }
        if (force || results==null || results.size()<=0) {
            results.clear();
            for (File file : files) {
                if(file.isDirectory()) {
                    long freq = SystraceParser.getFreqFromDirName(file.getPath());
                    System.out.println("Start analysis @freq:"+freq);
                    SystraceParseResult.SceneLoadResult r = gatherAndSaveColdStatResultToFile(file.getPath()+"/",stopFrameIdx);
                    if (r!=null) {
                        r.freq=freq;
                        results.put(new SocConfig(r.sceneConfig),r);
                    }
                }
            }
            saveFreqBaseResultsToFile(appDir,results);
        } else {
            System.out.println("freqBaseResult valid, skip parse...");
        }
        if (DELETE_TRACE_AFTER_PARSE) {
            cleanCurrentDir(appDir);
        }
        double costSec = (float)(System.currentTimeMillis() - now)/1000;
        System.out.println("scanAppConfigDirGetFreqBaseResults done cost "+costSec+" s");
        if (results.size()>0) {
            String showFile = appDir + "freqBased_ShowResults";
            boolean append = false ;
            SystraceParseResult.SceneLoadResult maxFreqResult = null;
            try {
                FileOutputStream fis = new FileOutputStream(showFile, append);
                OutputStreamWriter fsr = new OutputStreamWriter(fis, "UTF-8");
                BufferedWriter wr = new BufferedWriter(fsr);
                String title = "Freq \t UIThreadTotalMs \t UIThreadRunningMs \t UIThreadThreadRunnableMs \t UIThreadSleeppingMs \t UIThreadDms \t UIthreadC0Ms \t UIThreadC1Ms \t UIThreadC2Ms";
                wr.write(title);
                wr.newLine();
                double[] freq = new double[results.size()];
                double[] running = new double[results.size()];
                double[] sleeping = new double[results.size()];
                double[] lnFreq = new double[results.size()];
                double[] lnRunning = new double[results.size()];
                double[] lnSleeping = new double[results.size()];
                int i = 0 ;
                for (SystraceParseResult.SceneLoadResult result : results.values()) {
                    freq[i] = (double)result.freq;
                    lnFreq[i] = Math.log(freq[i]);
                    running[i] = result.mFgUIThreadRunningScaled;
                    // Math.log gives -Infinity for a zero value and NaN for a negative one; these
                    // values go straight into the fit.
                    lnRunning[i] = Math.log(running[i]);
                    sleeping[i] = result.mFgUIThreadSleepMs;
                    lnSleeping[i] = Math.log(sleeping[i]);
                    i++;
                    if (maxFreqResult==null || maxFreqResult.freq<result.freq) {
                        maxFreqResult=result;
                    }
                    StringBuilder sb = new StringBuilder();
                    sb.append(result.freq+"\t");
                    sb.append(result.mFgUIThreadTotalMs + "\t");
                    sb.append(result.mFgUIThreadRunningMs + "\t");
                    sb.append(result.mFgUIThreadRunnableMs + "\t");
                    sb.append(result.mFgUIThreadSleepMs + "\t");
                    sb.append(result.mFgUIThreadDMs + "\t");
                    sb.append(result.mFgUIThreadC0RunningMs + "\t");
                    sb.append(result.mFgUIThreadC1RunningMs + "\t");
                    sb.append(result.mFgUIThreadC2RunningMs + "\t");
                    wr.write(sb.toString());
                    wr.newLine();
                }
                wr.newLine();
                wr.flush();
                wr.close();
                // The fit is only printed; nothing from it is stored or returned.
                CurveFittingHelper.PolynomialFittingResult rp = generateFittingResult(lnRunning,freq);
                System.out.println(rp);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the shared CurveFittingHelper instance and caps the polynomial degree at 1 before each
     * fit, so the returned fit is at most linear.
     */
    private CurveFittingHelper.PolynomialFittingResult generateFittingResult(double x[],double y[]) {
        CurveFittingHelper helper = CurveFittingHelper.getInstance();
        helper.setMaxPolynomial(1);
        CurveFittingHelper.PolynomialFittingResult r = helper.getBestPolynomialCurveFitting(x,y);
        return r;
    }

    /**
     * Recurses into every entry that is not a .trace file; for ordinary files listFiles returns
     * null, so the recursion stops there.
     */
    private void cleanCurrentDir(String curDir) {
        File dir = new File(curDir);
        File[] files = dir.listFiles() ;
        if (files!=null) {
            for (File f : files) {
                if (f.isFile()  && f.getName().endsWith(".trace")) {
                    f.delete();
                } else {
                    cleanCurrentDir(f.getPath());
                }
            }
        }
    }

    /**
     * Sums, for the big and mid clusters, ln(frequency) times that cluster's first parameter plus
     * its second, and adds the fixed runnable-and-D term.
     */
    private double predictResults(double bigfreq,double midfreq,ColdStartAnalysisHelper.MatPlotParams param) {
        return Math.log(bigfreq) * param.bigcoreLnP1 +  param.bigcoreLnP2 + Math.log(midfreq) * param.midcoreLnP1 + param.midcoreLnP2 + param.totalRunnableAndDms;
    }

    /**
     * Runs the multi-threaded frequency scan on each subdirectory with one shared params object.
     * Each scan with results overwrites fittingResult, so the value returned comes from the last
     * such subdirectory. Returns null when appDir cannot be listed.
     */
    public ColdStartAnalysisHelper.MatPlotParams scanAppDir(String appDir,boolean force,int stopFrameIdx) {
        File dir = new File(appDir);
        File[] files = dir.listFiles();
        if (files==null) {
            System.out.println("Start scanAppDir EMPTY: "+appDir);
            return null;
        }
        System.out.println("Start scanAppDir:"+appDir);
        ColdStartAnalysisHelper.MatPlotParams param = new ColdStartAnalysisHelper.MatPlotParams();
        param.FigTitle = "ClusterFreq and "+dir.getName() +" RunningMs";
        String C2Path = "";
        for (File file : files) {
            if(file.isDirectory()) {
                if (Util.getClusterIDFromAppDirName(file.getPath()+"/") == 2) {
                    C2Path = file.getPath();
                }
                scanAppConfigDirGetFreqBaseResultsMT(param,file.getPath()+"/",force,stopFrameIdx);
            }
        }
        return param;
    }

    /**
     * Recreates total_fitting_results with a header line, then scans each app directory without
     * forcing a reparse and with a stop frame index of 0. For each one it appends the fitting
     * formula that scanAppDir returns.
     */
    public void scanWholeTestDir(String testDir) {
        File dir = new File(testDir);
        String resultFile = testDir+"/total_fitting_results";
        {
            File temp = new File(resultFile);
            if (temp.exists())
                temp.delete();
        }
        File[]files = dir.listFiles();
        StringBuilder sb = new StringBuilder();
        sb.append("packageName \t BigCoreR2 \t MidCoreR2 \t  134Result \t 224 Result \t FittingMethod \t");
        Util.appendStringBufferToFile(sb,resultFile);
        for (File f : files) {
            if (f.isDirectory()) {
                ColdStartAnalysisHelper.MatPlotParams param = scanAppDir(f.getPath()+"/",false,0);
                sb = new StringBuilder();
                sb.append(param.fittingResult);
                Util.appendStringBufferToFile(sb,resultFile);
            }
        }
    }

    public static void main(String[] args) {
        ColdStartAnalysisHelperV2 ca = new ColdStartAnalysisHelperV2();
        // The arguments are the directory, stopFrameIdx and force, then optional flags for
        // deleting the gen directory and the trace files. force defaults to false.
        if (args.length>1){
            // Any value other than a case-insensitive "true" parses as false.
            String force = args.length>2 ? args[2] : "false";
            System.out.println("ColdStartAnalysis: scan directory="+args[0]+", stopFrameIdx="+args[1]+", force="+force+", args.length="+args.length);
            if (args.length>3) {
                DELETE_TEMP_AFTER_PARSE = Boolean.parseBoolean(args[3]);
            }
            if (args.length>4) {
                DELETE_TRACE_AFTER_PARSE = Boolean.parseBoolean(args[4]);
            }
            ca.scanAppDir(args[0],Boolean.parseBoolean(force),Integer.parseInt(args[1]));
        } else {
            DELETE_TRACE_AFTER_PARSE = false;
            // With too few arguments, it scans a fixed default directory with force on and a stop
            // frame index of 8.
            ca.scanAppDir("W:\\PerformanceSqueezer\\systrace_results\\com.tencent.mm\\",true,8);
        }
        System.out.println("done.");
    }


}
