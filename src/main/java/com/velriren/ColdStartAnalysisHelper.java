/*
 * Turns directories of captured cold-start system traces into tab-separated statistics and a
 * frequency-based prediction model. scanWholeTestDir walks app directories, and scanAppDir walks
 * each app's cluster subdirectories, handing each one to scanAppConfigDirGetFreqBaseResultsMT.
 * That method runs one ColdStartAnalysisWorkerTask per frequency subdirectory on a small thread
 * pool; each task calls gatherAndSaveColdStatResultToFile, which cuts traces into a "gen/" folder,
 * parses them with SystraceParser and writes a "coldparse" table. Per-frequency SceneLoadResults
 * are cached in "freqbased_parse.results" and reused unless force is set. Log-linear fits of
 * UI-thread time against frequency then fill a MatPlotParams, which is written out as a Python
 * plotting script.
 */
package com.velriren;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ColdStartAnalysisHelper {

    /**
     * Marker passed to SystraceCutter as the event each cut trace starts from; this one is used by
     * the multi-package path, while POST_FORK is used by the same-package path.
     */
    static private String PERFORM_TOUCH = "PerformClick";
    static private String POST_FORK = "PostFork";

    /**
     * Window length handed to SystraceCutter both when cutting traces and when reading each cut
     * file's duration back from its name, so the two calls stay consistent.
     */
    static private final long COLD_START_DURATION = 3000;

    /**
     * When true, every header and row written to a result file is also echoed to standard output.
     */
    static private boolean DEBUG = true;
    /**
     * When true, the "gen/" folder of cut traces is removed once it has been parsed; main sets it
     * from the fourth argument.
     */
    public static boolean DELETE_TEMP_AFTER_PARSE = false;
    /**
     * When true, every ".trace" file under an app configuration directory is deleted after
     * parsing; main sets it from the fifth argument.
     */
    public static boolean DELETE_TRACE_AFTER_PARSE = false;
    public static boolean IGNORE_BAD_RESULTS = true;
    public static double BAD_RESULTS_THROL = 0.15f;
    /**
     * Used as both core and maximum pool size, so at most this many frequency directories are
     * parsed at the same time; extra tasks wait in the unbounded queue.
     */
    private static int MAX_THREAD_POOL_SIZE = 2;
    /**
     * processResultData averages every usable sample while their count is at most this value;
     * above it only the BEST_DATA_PERCENT share of fastest samples is kept.
     */
    private static int PROCESS_DATA_COUNT_THROL = 20;

    //sort results and get the target slice of result.
    public static double BEST_DATA_PERCENT = 0.4d;

    /**
     * Guards the HashMap shared by all worker tasks, since HashMap itself is not thread-safe.
     */
    Object mResultsLock = new Object();
    Object mIOLock = new Object();
    /**
     * Writes a "coldparse" table into workingDir, which must already end with a separator because
     * names are concatenated to it. Only type 0 produces rows; any other type leaves a file
     * holding a single blank line. Exceptions are printed and swallowed, so the caller gets no
     * signal of failure.
     */
    public void gatherAndSaveColdStatResultToFiles(String workingDir, int type) {
        String resultfile = workingDir + "coldparse";
        boolean append = false;
        try {
            FileOutputStream fos = new FileOutputStream(resultfile, append);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
            BufferedWriter wr = new BufferedWriter(osw);

            if (type == 0) {
                analysisDifferentPkgsInOneDir(workingDir,wr);
            }
            wr.newLine();
            wr.flush();
            wr.close();
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Cuts every trace in workingDir into "gen/" starting at the PerformClick marker, parses the
     * cut copies with 10 as the frame index, and writes one row per trace. Rows come out in
     * HashMap key order, not sorted by name.
     */
    private void analysisDifferentPkgsInOneDir(String workingDir, BufferedWriter bw)throws IOException {

        // mkdir creates only this last level, so workingDir itself must already exist.
        File gen = new File(workingDir + "gen/");
        if(!gen.exists()) {
            gen.mkdir();
        }

        SystraceParser p = SystraceParser.getNewInstance();
        // Cut files get the "gen_" prefix, which is stripped again when each row's first column is
        // built.
        SystraceCutter.generateSystraceForDir("gen_",workingDir,gen.getPath()+"/",PERFORM_TOUCH,COLD_START_DURATION);

        HashMap<String,SystraceParseResult> results = new HashMap<>();
        p.scanCurrentDir(gen.getPath()+"/",10,true,false,false,results);

        // Deletion runs only after scanCurrentDir has filled results, so the rows below are built
        // from memory and not from the removed files.
        if(DELETE_TEMP_AFTER_PARSE) {
            Util.deleteDir(gen.getPath());
        }

        // The header begins with a tab so the first, unlabelled column lines up with the app name
        // written at the start of each row.
        String title = "\t StartDuration \t TotalScaledRunningMs \t TotalScaledBigCoreCount \t ForegroundTaskCount \t TotalTaskCount \t Top10TaskRunnalbeMs \t Top10TaskDMs \t TotalTaskRunnableMs \t TotalTaskDMs \t ForegroundTaskRunnalbeMs \t ForegroundTaskDms \t ForeGroundTaskRunningScaledMs \t UIThreadTotal \t UIThreadRunnableMs  \t UIThreadDMS \t UIThreadSleepMs \tUIThreadRunningScaledMs\t AvgTotalRunningEfficiency \t AvgFgRunningEfficiency \t AvgFgUIRunningEfficiency";
        if(DEBUG)System.out.println(title);
        bw.write(title);
        bw.newLine();

        for (String key : results.keySet()) {
            SystraceParseResult r = results.get(key);
            // The duration is read back from the cut file's name, with the same window constant
            // used when cutting.
            long duration = SystraceCutter.getDurationFromFileName(key,COLD_START_DURATION);
            StringBuilder sb = new StringBuilder();

            HashMap<Integer,SystraceParseResult.ThreadResult> mThreads = r.mThreadsResults;
            // Runnable and D-state times are summed over every entry of mThreadsResults for this
            // trace.
            double topTaskRunnable = 0.f;
            double topTaskD = 0.f;
            for(Integer i : mThreads.keySet()) {
                SystraceParseResult.ThreadResult tr = mThreads.get(i);
                topTaskRunnable+=tr.mTotalRunnalbe;
                topTaskD+=tr.mTotalDMs;
            }

            // replace removes every occurrence of both substrings, not only the prefix and suffix;
            // for example "gen_abc.html" becomes "abc".
            String appName = key.replace("gen_","").replace(".html","");
            sb.append(appName+"\t");
            sb.append(duration+"\t");
            sb.append(r.mSceneLoad.mTotalSceneRunningScaledMs+"\t");
            // Multiplying by 1.0 forces floating-point division; for example 1500 scaled running
            // ms over a 3000 duration gives 0.5. A zero duration yields Infinity or NaN rather
            // than an exception.
            sb.append((1.0*r.mSceneLoad.mTotalSceneRunningScaledMs/duration)+"\t");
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

            if(DEBUG)System.out.println(content);
            bw.write(content);
            bw.newLine();
        }

    }

    /**
     * Drops results whose UI thread never ran, sorts the rest by UI-thread total time ascending,
     * adds the first index of them into totalResult and then averages by that count. With 50
     * usable samples (above 20) index is (int)(50 * 0.4) = 20, so the 20 shortest starts are
     * averaged; with 12 samples all 12 are. An empty list gives calcAvg a count of 0.
     */
    private void processResultData(HashMap<String,SystraceParseResult> results,SystraceParseResult.SceneLoadResult totalResult) {
        ArrayList<SystraceParseResult> list = new ArrayList<>();
        for (String key : results.keySet()) {
            SystraceParseResult r = results.get(key);
            if(r.mSceneLoad.mFgUIThreadRunningMs == 0) continue;
            list.add(r);
        }
        list.sort(new Comparator<SystraceParseResult>() {
            @Override
            public int compare(SystraceParseResult l, SystraceParseResult r) {
                // Ascending order puts the shortest UI-thread totals first, which is the slice the
                // loop below keeps.
                return (int)(l.mSceneLoad.mFgUIThreadTotalMs - r.mSceneLoad.mFgUIThreadTotalMs);
            }
        });

        int index = list.size();
        if(list.size() > PROCESS_DATA_COUNT_THROL) {
            index = (int)(list.size() * BEST_DATA_PERCENT);
        }
        for(int i=0;i<index;i++) {
            SystraceParseResult r = list.get(i);
            totalResult.append(r.mSceneLoad);
        }
        totalResult.calcAvg(index);
    }

    /**
     * Works in two passes over workingDir. The first pass finds, per trace file, where frame
     * stopFrameIdx ends; the second cuts each trace from the PostFork marker to that end, parses
     * the cut copies and writes one row per usable trace plus an averaged summary. The averaged
     * SceneLoadResult is returned for the per-frequency cache.
     */
    public SystraceParseResult.SceneLoadResult analysisSamePkgInOneDir(String workingDir, BufferedWriter bw,int stopFrameIdx)throws IOException {

        File gen = new File(workingDir + "gen/");
        if(!gen.exists()) {
            gen.mkdir();
        }

        SystraceParser p = SystraceParser.getNewInstance();

        //get end time first.
        HashMap<String,Double> frameEnds = new HashMap<>();
        // This static flag applies to every FrameInfoParser in the process, including those used
        // by other worker threads.
        FrameInfoParser.COMPA_PIXEL6 = true;
        // Detection settings must be applied before scanCurrentDirGetColdStartTimeEnd, because
        // that call is what reads the frame ends.
        p.getFrameInfoParser().setFrameDetectionType(2);
        p.scanCurrentDirGetColdStartTimeEnd(workingDir,stopFrameIdx,frameEnds);

        // Each trace is cut to end at its own entry in frameEnds, so the two scans must cover the
        // same set of files.
        SystraceCutter.generateSystraceForDir("gen_",workingDir,gen.getPath()+"/",POST_FORK,frameEnds);

        HashMap<String,SystraceParseResult> results = new HashMap<>();

        // The per-frame sort is changed only after the end times are gathered, so the first pass
        // keeps whatever sort setting the parser already had.
        p.getFrameInfoParser().setPerFrameSortBy(2);
        p.scanCurrentDir(gen.getPath()+"/",stopFrameIdx,true,false,false,results);

        if(DELETE_TEMP_AFTER_PARSE) {
            Util.deleteDir(gen.getPath());
        }

        String title = "\t ForegroundTaskRunnalbeMs \t ForegroundTaskDms \t ForeGroundTaskRunningScaledMs \t UIThreadTotal \t UIThreadRunnableMs  \t UIThreadDMS \t UIThreadSleepMs \tUIThreadRunningMs\t AvgTotalRunningEfficiency \t AvgFgRunningEfficiency \t AvgFgUIRunningEfficiency";
        if(DEBUG)System.out.println(title);
        bw.write(title);
        bw.newLine();

        SystraceParseResult.SceneLoadResult totalResult = new SystraceParseResult.SceneLoadResult();
        int count = results.size();
        for (String key : results.keySet()) {
            SystraceParseResult r = results.get(key);
            // A zero UI-thread running time means no foreground UI work was found;
            // processResultData applies the same filter, so the printed rows and the averaged
            // summary cover the same traces.
            if(r.mSceneLoad.mFgUIThreadRunningMs == 0) {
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

            if(DEBUG)System.out.println(content);
            bw.write(content);
            bw.newLine();
        }

        // Averaging happens only after all rows are written and fills totalResult in place.
        processResultData(results,totalResult);

        //append total
        String summary = "AvgTotalMs \t Avg RunningMs \t  Avg Dms \t Avg SleepMs \t Avg RunnableMs \t";
        bw.write(summary);
        bw.newLine();
        StringBuilder sb = new StringBuilder();
        sb.append(totalResult.mFgUIThreadTotalMs+" \t");
        sb.append(totalResult.mFgUIThreadRunningMs+" \t");
        sb.append(totalResult.mFgUIThreadDMs+" \t");
        sb.append(totalResult.mFgUIThreadSleepMs+" \t");
        sb.append(totalResult.mFgUIThreadRunnableMs+" \t");
        // No newline follows the summary values here; gatherAndSaveColdStatResultToFile adds it
        // before closing the file.
        bw.write(sb.toString());
        if (DEBUG) {
            System.out.println(summary);
            System.out.println(sb.toString());
        }
        return totalResult;
    }


    /**
     * Truncates and rewrites "coldparse" in workingDir. Any exception, including one from the
     * analysis, is printed and the method returns null, which both the worker and the serial scan
     * treat as no result for that frequency.
     */
    public SystraceParseResult.SceneLoadResult gatherAndSaveColdStatResultToFile(String workingDir,int stopFrameIdx) {
        String resultfile = workingDir + "coldparse";
        boolean append = false;
        SystraceParseResult.SceneLoadResult r  = null;
        try {
            FileOutputStream fos = new FileOutputStream(resultfile, append);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
            BufferedWriter wr = new BufferedWriter(osw);

            r = analysisSamePkgInOneDir(workingDir, wr,stopFrameIdx);
            wr.newLine();
            wr.flush();
            wr.close();
        } catch(Exception e) {
            e.printStackTrace();
        }

        return r;
    }

    /**
     * One task per frequency subdirectory: it runs the full per-directory analysis, records the
     * result under its frequency in the shared map, and counts down the latch the coordinator
     * waits on.
     */
    private class ColdStartAnalysisWorkerTask implements Runnable {

        String mWoringDir;
        int stopIndex;
        long freq;
        HashMap<Long, SystraceParseResult.SceneLoadResult> results;
        CountDownLatch latch;
        public ColdStartAnalysisWorkerTask(HashMap<Long, SystraceParseResult.SceneLoadResult> results,String workingDir,
                                           int stopIndex,long freq,CountDownLatch latch) {
            this.mWoringDir = workingDir;
            this.stopIndex = stopIndex;
            this.results = results;
            this.freq = freq;
            this.latch = latch;
        }

        @Override
        public void run() {
            SystraceParseResult.SceneLoadResult r = gatherAndSaveColdStatResultToFile(mWoringDir,stopIndex);
            addResults(r, freq);
            // The coordinator's latch.await returns only after each submitted task has counted
            // down once.
            latch.countDown();//finish current sub task.
        }
        /**
         * Null results are skipped. The frequency is stamped on the result before insertion, and a
         * later task with the same frequency replaces the earlier entry.
         */
        void addResults(SystraceParseResult.SceneLoadResult r,long freq) {
            synchronized (mResultsLock) {
                if(r != null) {
                    r.freq = freq;
                    results.put(freq,r);
                }
            }
        }
    }


    /**
     * The count must equal the number of tasks submitted, one per directory in the same array, so
     * the latch reaches zero exactly when all of them finish.
     */
    private int getsubDirCounts(File[] files) {
        int count = 0;
        for(File f: files) {
            if(f.isDirectory()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the share of the baseline to remove; for example 0.2 of 1000 ms is 200 ms.
     */
    private double getImprovementsByPercent(double percent,double baselines) {
        return percent * baselines;
    }

    /**
     * Filled by scanAppConfigDirGetFreqBaseResultsMT once per cluster and read by scanAppDir and
     * PythonSourceGen. The midcore fields come from cluster 1 and the bigcore fields from every
     * other cluster; each P1 takes coefficients[1] and each P2 coefficients[0] of a degree-one
     * fit.
     */
    public static class MatPlotParams{
        String FigTitle = "";
        String AxTitle = "";

        double currentBestTotalTime = 0L;
        double bigcoreLnP1 = 0L;
        double bigcoreLnP2 = 0L;
        double bigcoreLnR2 = 0;
        double midcoreLnR2 = 0;
        double midcoreLnP1 = 0;
        double midcoreLnP2 = 0;

        double totalRunnableAndDms = 0;

        long maxMidFreq = 0;
        double maxMidFreqTotalTime = 0;
        double maxMidFreqRunningTime = 0;

        CurveFittingHelper.PolynomialFittingResult lnTotalPrBig = null;
        CurveFittingHelper.PolynomialFittingResult lnRunningPrBig = null;

        String fittingResult = "";

    }
    /**
     * Parses every frequency subdirectory of one cluster directory in parallel, or reuses the
     * cached results, then writes "freqBased_ShowResults" and fits UI-thread times against
     * frequency into params. An empty or unreadable directory returns early and leaves params
     * untouched.
     */
    public void scanAppConfigDirGetFreqBaseResultsMT(MatPlotParams params,String appDir,boolean force,int stopFrameIdx) {
        File baseDir = new File(appDir);
        File[] files = baseDir.listFiles();
        if(files == null || files.length == 0) {
            System.out.println("Skip scan due to null dir...."+appDir);
            return;
        }

        HashMap<Long,SystraceParseResult.SceneLoadResult> results = new HashMap<>();
        String resultFile = appDir+"freqbased_parse.results";
        System.out.println("scanAppConfigDirGetFreqBaseResults begin -->"+appDir);
        // The pool is created even when the cache makes it unnecessary; it is shut down below in
        // both cases.
        ThreadPoolExecutor tpe = new ThreadPoolExecutor(MAX_THREAD_POOL_SIZE,MAX_THREAD_POOL_SIZE,1000, TimeUnit.SECONDS,new LinkedBlockingDeque<Runnable>());
        long now = System.currentTimeMillis();
        if(new File(resultFile).exists()) {
            System.out.println("freqBaseResult exists, retore...");
            results = restoreFreqBasedResultFromFile(appDir);

        }
        // The cache is reused only when force is false and the restore produced at least one
        // entry; otherwise the map is cleared and everything is parsed again.
        if(!force && results != null && results.size() > 0) {
            System.out.println("freqBaseResult valid, skip parse...");
        } else {
            results.clear();
            CountDownLatch latch = new CountDownLatch(getsubDirCounts(files));
            for(File file : files) {
                if(file.isDirectory()) {
                    // The frequency is taken from the subdirectory name and becomes the map key
                    // for that task's result.
                    long freq = SystraceParser.getFreqFromDirName(file.getPath());
                    System.out.println("Start analysis @freq:"+freq);
                    tpe.execute(new ColdStartAnalysisWorkerTask(results,file.getPath()+"/",stopFrameIdx,freq,latch));
                }
            }

            try {
                // If the wait is interrupted, the stack trace is printed and whatever results are
                // present so far are still saved.
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            saveFreqBaseResultsToFile(appDir,results);
        }
        tpe.shutdown();
        if(ColdStartAnalysisHelper.DELETE_TRACE_AFTER_PARSE) {
            System.out.println("Deleting trace...."+appDir);
            cleanCurrentDir(appDir);
        }

        double costSec = 1.f*(System.currentTimeMillis() - now)/1000;
        int clusterID = Util.getClusterIDFromAppDirName(appDir);
        System.out.println("scanAppConfigDirGetFreqBaseResults for cluster "+clusterID+" done cost "+costSec+" s");

        if(results.size() > 0) {//print freqBase
            String showFile = appDir+"freqBased_ShowResults";
            boolean append = false;
            SystraceParseResult.SceneLoadResult maxFreqResult = null;

            try {
                FileOutputStream fos = new FileOutputStream(showFile, append);
                OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
                BufferedWriter wr = new BufferedWriter(osw);

                String title = "Freq \t UIThreadTotalMs \t UIThreadRunningMs \t UIThreadThreadRunnableMs \t UIThreadSleeppingMs \t UIThreadDms \t UIthreadC0Ms \t UIThreadC1Ms \t UIThreadC2Ms";
                wr.write(title);
                wr.newLine();

                // All arrays share the index i and are filled in HashMap iteration order, so entry
                // k of each array describes the same frequency.
                double[] freq = new double[results.size()];
                double[] running = new double[results.size()];
                double[] sleeping = new double[results.size()];
                double[] total = new double[results.size()];

                double[] lnFreq = new double[results.size()];
                double[] lnTotal = new double[results.size()];
                double[] lnRunning = new double[results.size()];
                double[] lnSleeping = new double[results.size()];

                int i = 0;

                double avgRunnableAndD = 0;

                for(SystraceParseResult.SceneLoadResult result : results.values()) {
                    // The stored frequency is divided by 1000 before fitting; for example 2400000
                    // becomes 2400.0. A zero time gives a logarithm of negative infinity.
                    freq[i] = 1.f*result.freq/1000;
                    lnFreq[i] = Math.log(freq[i]);

                    running[i] = result.mFgUIThreadRunningMs;
                    lnRunning[i] = Math.log(running[i]);

                    sleeping[i] = result.mFgUIThreadSleepMs;
                    lnSleeping[i] = Math.log(sleeping[i]);

                    total[i] = result.mFgUIThreadTotalMs;
                    lnTotal[i] = Math.log(total[i]);

                    i++;

                    // Runnable plus D-state time is summed per frequency and later divided by the
                    // count; for example 30+10 and 50+10 average to 50.
                    avgRunnableAndD+=result.mFgUIThreadRunnableMs;
                    avgRunnableAndD+=result.mFgUIThreadDMs;

                    // The highest-frequency result becomes the baseline for the improvement
                    // targets and the stored reference times.
                    if(maxFreqResult == null || maxFreqResult.freq < result.freq) {
                        maxFreqResult = result;
                    }

                    StringBuilder sb = new StringBuilder();
                    sb.append(result.freq+"\t");
                    sb.append(result.mFgUIThreadTotalMs+"\t");
                    sb.append(result.mFgUIThreadRunningMs+"\t");
                    sb.append(result.mFgUIThreadRunnableMs+"\t");
                    sb.append(result.mFgUIThreadSleepMs+"\t");
                    sb.append(result.mFgUIThreadDMs+"\t");

                    sb.append(result.mFgUIThreadC0RunningMs+"\t");
                    sb.append(result.mFgUIThreadC1RunningMs+"\t");
                    sb.append(result.mFgUIThreadC2RunningMs+"\t");

                    wr.write(sb.toString());
                    wr.newLine();
                }

                avgRunnableAndD/=results.size();

                wr.newLine();
                wr.flush();
                wr.close();

                // Cluster 1 fits sleeping time and fills the midcore fields, while every other
                // cluster fits running time and fills the bigcore fields; a later cluster of the
                // same kind overwrites an earlier one's values.
                if(clusterID == 1) {
                    // Prints the frequency each fit predicts is needed to cut 10, 20 and 30
                    // percent of the baseline total from the baseline sleeping time.
                    fittingFreqResults(lnSleeping,freq,maxFreqResult.mFgUIThreadSleepMs,maxFreqResult.mFgUIThreadTotalMs,0.1);
                    fittingFreqResults(lnSleeping,freq,maxFreqResult.mFgUIThreadSleepMs,maxFreqResult.mFgUIThreadTotalMs,0.2);
                    fittingFreqResults(lnSleeping,freq,maxFreqResult.mFgUIThreadSleepMs,maxFreqResult.mFgUIThreadTotalMs,0.3);
                    // Here time is fitted against ln(frequency), the opposite direction to the
                    // improvement fits, so P1 is milliseconds per unit of ln(frequency).
                    CurveFittingHelper.PolynomialFittingResult rp = generateFittingResult(lnFreq,sleeping);
                    System.out.println(rp);

                    params.midcoreLnP1 = rp.coefficients[1];
                    params.midcoreLnP2 = rp.coefficients[0];
                    params.midcoreLnR2 = rp.determination;

                    // result.freq is a long, so this is integer division; for example 2400000
                    // becomes 2400.
                    params.maxMidFreq = maxFreqResult.freq/1000;
                    params.maxMidFreqTotalTime =  maxFreqResult.mFgUIThreadTotalMs;
                    params.maxMidFreqRunningTime =  maxFreqResult.mFgUIThreadRunningMs;

                } else {
                    fittingFreqResults(lnRunning,freq,maxFreqResult.mFgUIThreadRunningMs,maxFreqResult.mFgUIThreadTotalMs,0.1);
                    fittingFreqResults(lnRunning,freq,maxFreqResult.mFgUIThreadRunningMs,maxFreqResult.mFgUIThreadTotalMs,0.2);
                    fittingFreqResults(lnRunning,freq,maxFreqResult.mFgUIThreadRunningMs,maxFreqResult.mFgUIThreadTotalMs,0.3);

                    CurveFittingHelper.PolynomialFittingResult rp = generateFittingResult(lnFreq,running);
                    System.out.println(rp);

                    params.currentBestTotalTime =  maxFreqResult.mFgUIThreadTotalMs;

                    params.bigcoreLnP1 = rp.coefficients[1];
                    params.bigcoreLnP2 = rp.coefficients[0];
                    params.bigcoreLnR2 = rp.determination;

                    params.totalRunnableAndDms = avgRunnableAndD;
                    // These two fits give frequency as a function of ln(time), for use by the
                    // plotting script.
                    params.lnTotalPrBig = generateFittingResult(lnTotal,freq);
                    params.lnRunningPrBig = generateFittingResult(lnRunning,freq);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Target time is current minus percent of totalMs; for example current 600, total 1000 and 0.2
     * give 400. The fit maps x (log times) to y (frequencies), so it is evaluated at ln(400) and
     * the result divided by 1000 is printed. Targets at or below zero are skipped because their
     * logarithm is undefined.
     */
    private void fittingFreqResults(double[] x,double[] y,double current,double totalMs,double percent) {
        double targetDeltaMs = getImprovementsByPercent(percent,totalMs);
        double targetRunningms = current - targetDeltaMs;
        if(targetRunningms > 0) {
            CurveFittingHelper.PolynomialFittingResult rp = generateFittingResult(x, y);
            double targetFreq = rp.predict(Math.log(targetRunningms))/1000;
            System.out.println("Current:"+current+"Target:"+targetRunningms+", IMPROVE "+(percent*100)+"% need freq"+targetFreq+"Ghz"+ " @ R2 :"+rp.determination);
        }
    }
    /**
     * Single-threaded variant of the per-directory frequency scan with the same cache rules. It
     * fills no MatPlotParams, keeps frequencies undivided and fits scaled UI-thread running time
     * instead of running milliseconds.
     */
    public void scanAppConfigDirGetFreqBaseResults(String appDir,boolean force,int stopFrameIdx) {
        File baseDir = new File(appDir);
        File[] files = baseDir.listFiles();
        HashMap<Long,SystraceParseResult.SceneLoadResult> results = new HashMap<>();
        String resultFile = appDir+"freqbased_parse.results";

        System.out.println("scanAppConfigDirGetFreqBaseResults begin -->"+appDir);
        long now = System.currentTimeMillis();
        if(new File(resultFile).exists()) {
            System.out.println("freqBaseResult exists, retore...");
            results = restoreFreqBasedResultFromFile(appDir);

        }
        if(!force && results != null && results.size() > 0) {
            System.out.println("freqBaseResult valid, skip parse...");

        } else {
            results.clear();

            for(File file : files){
                if(file.isDirectory()) {
                    long freq = SystraceParser.getFreqFromDirName(file.getPath());
                    System.out.println("Start analysis @freq:"+freq);
                    SystraceParseResult.SceneLoadResult r = gatherAndSaveColdStatResultToFile(file.getPath()+"/",stopFrameIdx);
                    if(r != null) {
                        r.freq = freq;
                        results.put(freq,r);
                    }
                }
            }
            saveFreqBaseResultsToFile(appDir,results);
        }
        if(ColdStartAnalysisHelper.DELETE_TRACE_AFTER_PARSE) {
            cleanCurrentDir(appDir);
        }

        double costSec = 1.f*(System.currentTimeMillis() - now)/1000;
        System.out.println("scanAppConfigDirGetFreqBaseResults done cost "+costSec+" s");

        if(results.size() > 0) {//print freqBase
            String showFile = appDir+"freqBased_ShowResults";
            boolean append = false;
            SystraceParseResult.SceneLoadResult maxFreqResult = null;

            try {
                FileOutputStream fos = new FileOutputStream(showFile, append);
                OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
                BufferedWriter wr = new BufferedWriter(osw);

                String title = "Freq \t UIThreadTotalMs \t UIThreadRunningMs \t UIThreadThreadRunnableMs \t UIThreadSleeppingMs \t UIThreadDms \t UIthreadC0Ms \t UIThreadC1Ms \t UIThreadC2Ms";
                wr.write(title);
                wr.newLine();

                double[] freq = new double[results.size()];
                double[] running = new double[results.size()];
                double[] sleeping = new double[results.size()];

                double[] lnFreq = new double[results.size()];
                double[] lnRunning = new double[results.size()];
                double[] lnSleeping = new double[results.size()];

                int i = 0;
                for(SystraceParseResult.SceneLoadResult result : results.values()) {
                    freq[i] = result.freq;
                    lnFreq[i] = Math.log(freq[i]);

                    // This uses the scaled running value, whereas the multi-threaded variant uses
                    // mFgUIThreadRunningMs.
                    running[i] = result.mFgUIThreadRunningScaled;
                    lnRunning[i] = Math.log(running[i]);

                    sleeping[i] = result.mFgUIThreadSleepMs;
                    lnSleeping[i] = Math.log(sleeping[i]);

                    i++;

                    if(maxFreqResult == null || maxFreqResult.freq < result.freq) {
                        maxFreqResult = result;
                    }

                    StringBuilder sb = new StringBuilder();
                    sb.append(result.freq+"\t");
                    sb.append(result.mFgUIThreadTotalMs+"\t");
                    sb.append(result.mFgUIThreadRunningMs+"\t");
                    sb.append(result.mFgUIThreadRunnableMs+"\t");
                    sb.append(result.mFgUIThreadSleepMs+"\t");
                    sb.append(result.mFgUIThreadDMs+"\t");

                    sb.append(result.mFgUIThreadC0RunningMs+"\t");
                    sb.append(result.mFgUIThreadC1RunningMs+"\t");
                    sb.append(result.mFgUIThreadC2RunningMs+"\t");

                    wr.write(sb.toString());
                    wr.newLine();
                }

                wr.newLine();
                wr.flush();
                wr.close();

                CurveFittingHelper.PolynomialFittingResult rp = generateFittingResult(lnRunning,freq);
                System.out.println(rp);

            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Limits the best-fit search to degree one, so each result is a straight line in whatever axes
     * the caller passes, which in this class are log-transformed.
     */
    private CurveFittingHelper.PolynomialFittingResult generateFittingResult(double[] x,double[] y) {
        CurveFittingHelper helper = CurveFittingHelper.getInstance();
        helper.setMaxPolynomial(1);//use line PLZ
        CurveFittingHelper.PolynomialFittingResult r = helper.getBestPolynomialCurveFitting(x,y);
        return r;
    }

    /**
     * Deletes every ".trace" file below curDir and recurses into everything else; for a plain file
     * listFiles returns null, which ends that branch. Cut ".html" copies and result files are
     * kept.
     */
    private void cleanCurrentDir(String curDir) {
        File dir = new File(curDir);
        File[] files = dir.listFiles();
        if(files != null) {
            for(File f : files) {
                if(f.isFile() && f.getName().endsWith(".trace")) {
                    f.delete();
                } else {//go recurse
                    cleanCurrentDir(f.getPath());
                }
            }
        }
    }

    /**
     * Overwrites the cache with one serialized SceneLoadResult per frequency, in the format that
     * restoreFreqBasedResultFromFile reads back.
     */
    private void saveFreqBaseResultsToFile(String appDir, HashMap<Long,SystraceParseResult.SceneLoadResult> results) {
        String resultfile = appDir + "freqbased_parse.results";
        boolean append = false;

        try {
            FileOutputStream fos = new FileOutputStream(resultfile, append);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
            BufferedWriter wr = new BufferedWriter(osw);

            for(Long freq : results.keySet()) {
                SystraceParseResult.SceneLoadResult sr = results.get(freq);
                sr.writeToFile(wr);
            }

            wr.newLine();
            wr.flush();
            wr.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null only when the cache file is missing. Lines starting with "<" plus the binary
     * name of SceneLoadResult (which uses "$" for the nested class) are parsed and keyed by their
     * own freq, so a repeated frequency keeps the last one. On an exception the entries parsed so
     * far are returned.
     */
    private HashMap<Long,SystraceParseResult.SceneLoadResult> restoreFreqBasedResultFromFile(String appDir) {
        String resultFile = appDir+"freqbased_parse.results";
        HashMap<Long,SystraceParseResult.SceneLoadResult> results = new HashMap<>();
        BufferedReader reader = null;

        try {

            if(!(new File(resultFile).exists())) {
                return null;
            }
            FileInputStream fis = new FileInputStream(resultFile);
            InputStreamReader fsr = new InputStreamReader(fis, "utf-8");
            reader = new BufferedReader(fsr);

            String line = null;
            do {
                line = reader.readLine();
                if(line == null) {
                    break;
                }
                if(line.startsWith("<"+SystraceParseResult.SceneLoadResult.class.getName())) {
                    SystraceParseResult.SceneLoadResult sr = SystraceParseResult.SceneLoadResult.createFromString(line);
                    results.put(sr.freq,sr);
                }
            } while (true);

        } catch(Exception e) {
            System.out.println("exception in restoreFreqBasedResultFromFile");
            e.printStackTrace();
            return results;
        } finally {
            if(reader!=null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    System.out.println("exception in restoreFreqBasedResultFromFile");
                    e.printStackTrace();
                }
            }
        }
        return results;
    }
    /**
     * Adds the big-core fit and the mid-core fit, each evaluated at the log of its frequency, plus
     * the average runnable and D-state time. For example, P1 -300 with P2 2500 at 3100 gives about
     * 88.2; P1 -50 with P2 400 at 2400 gives about 10.8; adding 40 gives about 139.
     */
    private double predictResults(double bigfreq,double midfreq,MatPlotParams param) {
        return Math.log(bigfreq)*param.bigcoreLnP1+param.bigcoreLnP2 + Math.log(midfreq)*param.midcoreLnP1+param.midcoreLnP2
                + param.totalRunnableAndDms;
    }
    /**
     * Scans each cluster subdirectory of one app into a shared MatPlotParams, then writes the
     * combined prediction, a plot title and a "plt.py" script. Returns null when the directory
     * cannot be listed.
     */
    public ColdStartAnalysisHelper.MatPlotParams scanAppDir(String appDir,boolean force,int stopFrameIdx) {
        File dir = new File(appDir);
        File[] files = dir.listFiles();
        if(files == null) {
            System.out.println("Start scanAppDir EMPTY: "+appDir);
            return null;
        }
        System.out.println("Start scanAppDir:"+appDir);
        MatPlotParams param = new MatPlotParams();
        param.FigTitle = "ClusterFreq and "+dir.getName()+" RunningMs";

        String C2Path = "";

        for(File file : files) {
            if(file.isDirectory()) {
                int idx = Util.getClusterIDFromAppDirName(file.getPath()+"/");
                // The cluster 2 directory is remembered because the combined fit summary is
                // appended to its results file.
                if(idx == 2) {
                    C2Path = file.getPath();
                }
                scanAppConfigDirGetFreqBaseResultsMT(param,file.getPath()+"/",force,stopFrameIdx);
            }
        }

        // The combined model is reported only when a big-core fit exists and a cluster 1 baseline
        // was recorded.
        if(param.lnTotalPrBig != null && param.maxMidFreqTotalTime != 0) {

            StringBuilder sb = new StringBuilder();
            String resultfile = C2Path+"/"+"freqBased_ShowResults";

            // The combined model is evaluated at two fixed frequency pairs whose labels appear in
            // the output.
            double runningTime134 = predictResults(3100,2400,param);
            double runningTime224 = predictResults(2800,2533,param);
            sb.append(dir.getName()+" \t");
            sb.append("BigCoreLn R2 @"+param.bigcoreLnR2+"\t MidCoreLn R2 @"+param.midcoreLnR2+"\t");
            sb.append("134 @ 3.1 2.4 :"+runningTime134+"\t");
            sb.append("224 @ 2.8 2.4 :"+runningTime224+"\t");

            String fitting = "CurveFitting = Ln(BigFreq) * "+param.bigcoreLnP1+" + "+param.bigcoreLnP2+
                    "+ Ln(MidFreq) * "+param.midcoreLnP1+" +"+param.midcoreLnP2+" + "+param.totalRunnableAndDms+"\t";

            sb.append(fitting);

            // If no cluster 2 directory was found, C2Path is empty and the path resolves to
            // "/freqBased_ShowResults".
            Util.appendStringBufferToFile(sb,resultfile);

            sb = new StringBuilder();
            sb.append(dir.getName()+" \t");
            sb.append(param.bigcoreLnR2+"\t");
            sb.append(param.midcoreLnR2+"\t");
            sb.append(runningTime134+"\t");
            sb.append(runningTime224+"\t");
            sb.append(fitting);
            param.fittingResult = sb.toString();

        }

        // This prediction runs whether or not the block above ran; with all fit fields still zero
        // it reduces to totalRunnableAndDms.
        double X1RunningPredict = Math.log(3977.3999999999996)*param.bigcoreLnP1+param.bigcoreLnP2
                + Math.log(2784.2690000000002)*param.midcoreLnP1+param.midcoreLnP2+param.totalRunnableAndDms;
        // Percent saved against the big-core baseline total; for example a prediction of 700 ms
        // against 1000 ms gives 30%.
        double percent = (1-(X1RunningPredict/param.currentBestTotalTime))*100;
        param.AxTitle = dir.getName()+" MatterhornElp:"+((float)X1RunningPredict)+"ms @ "+((float)percent)+"%";


        System.out.println("completed scanAppDir:" + appDir);

        String outPyFile = appDir+"plt.py";
        PythonSourceGen.create(outPyFile,param);

        String path = new File(outPyFile).getAbsolutePath();
        String os = System.getProperty("os.name");
        // The generated script is launched only when the OS name contains "windows".
        if (os.toLowerCase().contains("windows")) {
            tryRunPython(path);
        }

        return param;
    }


    /**
     * Picks the first PATH entry containing "python", splitting on ";" as on Windows, and launches
     * the script through "cmd /k". It neither reads the output nor waits for the process. If no
     * entry matches, the command starts with "//python".
     */
    public void tryRunPython(String path) {

        String envPath = System.getenv("PATH");
        String[] temp = envPath.split(";");
        String pyPath = "";
        for(String s : temp) {
            if(s.toLowerCase().contains("python")) {
                pyPath = s;
                break;
            }
        }

        try {
            Process p = Runtime.getRuntime().exec("cmd /k "+pyPath+"//python " + path);
            InputStream ins = p.getInputStream();
            BufferedReader r = new BufferedReader(new InputStreamReader(ins));

            r.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds "total_fitting_results" from scratch: it writes the header, then scans every app
     * directory without forcing a reparse and with frame index 0, and appends each app's
     * fittingResult line. That line is empty when scanAppDir's guard was not met.
     */
    public void scanWholeTestDir(String testDir) {
        File dir = new File(testDir);
        String resultFile = testDir+"/"+"total_fitting_results";
        File temp = new File(resultFile);
        if(temp.exists()) {
            temp.delete();
        }
        File[] files = dir.listFiles();

        StringBuilder sb = new StringBuilder();
        sb.append("packageName \t BigCoreR2 \t MidCoreR2 \t  134Result \t 224 Result \t FittingMethod \t");
        Util.appendStringBufferToFile(sb,resultFile);

        for(File f : files) {
            if(f.isDirectory()) {
                MatPlotParams param = scanAppDir(f.getPath()+"/",false,0);

                sb = new StringBuilder();
                sb.append(param.fittingResult);
                Util.appendStringBufferToFile(sb,resultFile);
            }
        }
    }
    /**
     * Arguments are the directory, stopFrameIdx, and optionally force (false by default) and the
     * flags for deleting temp files and traces.
     */
    public static void main(String[] args) {
        ColdStartAnalysisHelper ca = new ColdStartAnalysisHelper();

        // Both a directory and a frame index are needed; with only one argument the fixed default
        // run below is used instead.
        if(args.length > 1) {
            String force = args.length > 2 ? args[2] : "false";
            System.out.println("ColdStartAnalysis: scan directory="+args[0]+", stopFrameIdx="+args[1]+", force="+force
                    +", args.length="+args.length);

            if(args.length > 3) {
                DELETE_TEMP_AFTER_PARSE = Boolean.parseBoolean(args[3]);
            }
            if(args.length > 4) {
                DELETE_TRACE_AFTER_PARSE = Boolean.parseBoolean(args[4]);
            }
            ca.scanAppDir(args[0], Boolean.parseBoolean(force),Integer.parseInt(args[1]));
        } else {

            DELETE_TRACE_AFTER_PARSE = false;

            // With no usable arguments, one fixed relative directory is scanned with force true
            // and frame index 2.
            ca.scanAppDir("test_cold_0928/com.tencent.mm/",true,2);

        }
        System.out.println("done.");
    }
}
