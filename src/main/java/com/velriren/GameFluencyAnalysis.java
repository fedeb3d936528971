/*
 * Turns systrace captures, grouped into one directory per frequency, into per-frequency frame-time
 * statistics, then fits those statistics against frequency. scanAppDir walks config directories,
 * each given a cluster ID, and calls scanCurrentConfigdir, which runs scanCurrentFreqDir on every
 * frequency subdirectory. scanCurrentFreqDir either restores saved results or parses the traces
 * again, and FluencyCaseResult.createFromSystraceParseResults reduces them to UI and render thread
 * per-frame running times. Results are appended to total.result and total.result.show and grouped
 * by test case into FluencyTestCaseTotalResult, whose fitting method writes power and reciprocal
 * fits plus error lines. The static thresholds are shared by all of this and are set from main's
 * arguments before scanning starts.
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

import com.velriren.CurveFittingHelper.PolynomialFittingResult;
import com.velriren.CurveFittingHelper.PowerFittingResult;
import com.velriren.CurveFittingHelper.WithOutFittingData;

public class GameFluencyAnalysis {
    public static final String STR_FLUENCY_TEST_BEGIN = "fluencytestbegin";
    public static final String STR_FLUENCY_TEST_END = "fluencytestend";
    public static boolean DELETE_TEMP_DIR = false;
    /**
     * Coefficient-of-determination threshold for the fits. appendLnValueFreqFitingResultToFile
     * reports a fit whose R² is at or below it, while checkFreqTimePowerFitting passes one at or
     * above it. main's fourth argument replaces it.
     */
    public static double ERROR_FITTING_THROL = 0.95;
    private static int ERROR_FITTING_REPORT_NUMB = 0;
    /**
     * A FluencyCaseResult stays valid only while fewer traces than this were rejected for bad
     * render-thread data. With the default of 3, two rejected traces still pass and a third makes
     * the result invalid.
     */
    public static int TRACE_ERROR_THRESHOLD = 3;
    /**
     * Index of the render-thread per-frame sample that isInvalidValue checks for zero.
     */
    public static int ZERO_DATA_THRESHOLD = 3;
    /**
     * When true and force is off, scanCurrentFreqDir keeps the results read from fluency.results
     * instead of recomputing them from the stored _systrace_results file.
     */
    public static boolean RESTORE_FROM_FLUENCY = false;

    /**
     * Frame statistics for one test case at one frequency. It is serialized as one line through
     * Util, either in the store form that createFromString reads back or in the readable column
     * form whose header comes from getHeader.
     */
    public static class FluencyCaseResult {
        /**
         * Frequency taken from the directory name. fitting divides it by 1000 to get the MHz value
         * it fits against.
         */
        long freq;

        String testCase;
        /**
         * Means over usable traces of total frames and missed frames. frameMissPercent is derived
         * from the two.
         */
        float avgframeCount;
        float avgFrameMissCount;
        float frameMissPercent;

        /**
         * The Avg…PerFrame fields and the Avg98th, Avg99th and AvgMax fields are means over traces
         * of per-trace values. The other percentile fields are taken once, over the pooled frames
         * of all usable traces.
         */
        double UIThreadRunningMsAvgPerFrame;
        double UIThreadRunningMs99thPerFrame;
        double UIThreadRunningMsMaxPerFrame;
        double UIThreadRunningMs98thPerFrame;
        double UIThreadRunningMsAvg98thPerFrame;
        double UIThreadRunningMsAvg99thPerFrame;
        double UIThreadRunningMsAvgMaxPerFrame;
        double RTThreadRunningMsAvgPerFrame;
        double RTThreadRunningMs99thPerFrame;
        double RTThreadRunningMsMaxPerFrame;
        double RTThreadRunningMs98thPerFrame;
        double UIThreadRunningMs90to99thPerFrame;
        double RTThreadRunningMs90to99thPerFrame;

        /**
         * Number of traces dropped by isInvalidValue. valid compares it with
         * TRACE_ERROR_THRESHOLD.
         */
        int traceErrorCount;

        public FluencyCaseResult(){
        }
        /**
         * Both 98th percentiles stay zero when no trace was aggregated, so this check also rejects
         * results built from no usable trace.
         */
        public boolean valid() {
            if (UIThreadRunningMs98thPerFrame != 0 && RTThreadRunningMs98thPerFrame != 0 && traceErrorCount < TRACE_ERROR_THRESHOLD) {
                return true;
            }
            return false;
        }
        public void writeToFile(BufferedWriter bw) throws IOException {
           // Writes the round-trip form. restoreFluencyCaseResultFromFile parses back only lines
           // that start with "<" followed by this class name.
           String s = Util.storeToString(FluencyCaseResult.class.getName(), this);
           bw.write(s);
           bw.newLine();
        }

        /**
         * Fields left out of the readable output. getHeader and writeToFileNice use the same list,
         * so the header columns line up with each row.
         */
        private ArrayList<String> getIgnoreList() {
            ArrayList<String> ignoreList = new ArrayList<String>();
            ignoreList.add("UIThreadRunningMsAvg98thPerFrame");
            ignoreList.add("traceErrorCount");
            ignoreList.add("UIThreadRunningMsAvg99thPerFrame");
            ignoreList.add("UIThreadRunningMsAvgMaxPerFrame");
            ignoreList.add("UIThreadRunningMs90to99thPerFrame");
            ignoreList.add("RTThreadRunningMs90to99thPerFrame");
            return ignoreList;
        }
        public String getHeader() {
            // The true flag asks Util for the column names instead of the values, as opposed to
            // writeToFileNice.
            return Util.convertToString(FluencyCaseResult.class.getName(), this, true, getIgnoreList());
        }

        public void writeToFileNice(BufferedWriter bw) throws IOException {
            String s = Util.convertToString(FluencyCaseResult.class.getName(), this, false, getIgnoreList());
            bw.write(s);
            bw.newLine();
        }
        public static FluencyCaseResult createFromString(String content) {
            return (FluencyCaseResult)Util.createFromString(content);
        }

        /**
         * Writes one value per line in UTF-8, and append false replaces an existing file. An I/O
         * failure is printed and otherwise ignored.
         */
        public static void dumpArrayToFile(ArrayList<Float> list, boolean append, String fileName) {
            try {
                FileOutputStream fis = new FileOutputStream(fileName, append);
                OutputStreamWriter fsr = new OutputStreamWriter(fis, "utf-8");
                BufferedWriter wr = new BufferedWriter(fsr);
                for (Float d : list) {
                    wr.write(d + "");
                    wr.newLine();
                }
                wr.flush();
                wr.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Same as the five-argument form with dump on, so the pooled per-frame lists are also
         * written to files.
         */
        static public FluencyCaseResult createFromSystraceParseResults(long freq, String testCase, HashMap<String, SystraceParseResult> results, String curDir) {
            return createFromSystraceParseResults(freq, testCase, results, curDir, true);
        }

        // Too few samples, or a zero sample at index ZERO_DATA_THRESHOLD, marks the data as unusable
        private static boolean isInvalidValue(ArrayList<Float> list) {
            // The size check runs first, so with the default threshold of 3 the index lookup below
            // only runs on lists of six or more samples.
            if (list.size() <= 5) {
                return true;
            }
            if (list.get(ZERO_DATA_THRESHOLD) == 0F) {
                return true;
            }
            return false;
        }
        /**
         * Reduces one frequency's parsed traces to a single result. Each usable trace adds its
         * frame counts and thread averages to running sums, and adds its per-frame samples to two
         * pooled lists. The sums are then divided by the number of usable traces, and the pooled
         * lists give the percentile fields. Map keys appear only in the log line.
         */
        static public FluencyCaseResult createFromSystraceParseResults(long freq, String testCase, HashMap<String, SystraceParseResult> results, String curDir, boolean dump) {
            FluencyCaseResult fcr = new FluencyCaseResult();
            int count = 0;
            ArrayList<Float> perframeUIThread = new ArrayList<Float>();
            ArrayList<Float> perframeRenderThread = new ArrayList<Float>();
            for (String key : results.keySet()) {
                SystraceParseResult r = results.get(key);
                if (r == null) {
                    continue;
                }
                // Traces with no frames, no render process or thread id, or no matching threads
                // are skipped silently and do not count toward traceErrorCount.
                if (r.mJr.totalFrameCount == 0 || r.mJr.renderPid <= 0 || r.mJr.renderTid <= 0) {
                    continue;
                }
                // The UI thread is the render process's thread named UnityMain. Without one,
                // getThreadResultByLoadIndex is asked for load index 0 in that process and is also
                // given the render thread id.
                SystraceParseResult.ThreadResult uiThread = r.getThreadResultByName(r.mJr.renderPid, "UnityMain");
                if (uiThread == null) {
                    uiThread = r.getThreadResultByLoadIndex(r.mJr.renderPid, 0, r.mJr.renderTid);
                }
                // The render thread is looked up directly by the frame result's render thread id.
                SystraceParseResult.ThreadResult rtThread = r.mThreadsResults.get(r.mJr.renderTid);
                if (uiThread == null || rtThread == null) {
                    continue;
                }

                // 这里屏蔽了渲染线程运行数据异常的结果
                if (isInvalidValue(rtThread.perFrameRunning)) {
                    System.out.println("Ingore bad testing value for:" + key + "@freq:" + freq);
                    fcr.traceErrorCount ++;
                    continue;
                }
                // Running sums. They become means only after the loop divides them by count.
                fcr.avgframeCount += r.mJr.totalFrameCount;
                fcr.avgFrameMissCount += r.mJr.frameMissCount;
                fcr.UIThreadRunningMsAvgPerFrame += uiThread.mAvgRunningMs;
                fcr.RTThreadRunningMsAvgPerFrame += rtThread.mAvgRunningMs;
                perframeUIThread.addAll(uiThread.perFrameRunning);
                perframeRenderThread.addAll(rtThread.perFrameRunning);

                // These per-trace percentiles feed the Avg98th, Avg99th and AvgMax fields. Those
                // fields differ from the pooled percentiles below when traces have different
                // lengths or spreads.
                Statistics s = new Statistics(uiThread.perFrameRunning);
                fcr.UIThreadRunningMsAvg98thPerFrame += s.percentile(98);
                fcr.UIThreadRunningMsAvg99thPerFrame += s.percentile(99);
                fcr.UIThreadRunningMsAvgMaxPerFrame += s.percentile(100);
                count++;
            }

            // With no usable trace every metric stays zero, which makes valid return false.
            // testCase and freq are still filled in below.
            if (count != 0) {
                fcr.avgframeCount /= count;
                fcr.avgFrameMissCount /= count;
                // Example: a mean of 600 frames with 30 missed gives 100 × 30 / 600 = 5 percent.
                fcr.frameMissPercent = 100.0f * fcr.avgFrameMissCount / fcr.avgframeCount;
                fcr.UIThreadRunningMsAvgPerFrame /= count;
                fcr.RTThreadRunningMsAvgPerFrame /= count;
                // Pooled percentiles, in which a long trace weighs more than a short one, unlike
                // the per-trace averages.
                Statistics sUI = new Statistics(perframeUIThread);
                Statistics sRT = new Statistics(perframeRenderThread);
                fcr.UIThreadRunningMs99thPerFrame = sUI.percentile(99);
                fcr.UIThreadRunningMsMaxPerFrame = sUI.percentile(100);
                fcr.UIThreadRunningMs98thPerFrame = sUI.percentile(98);
                fcr.RTThreadRunningMs99thPerFrame = sRT.percentile(99);
                fcr.RTThreadRunningMs98thPerFrame = sRT.percentile(98);
                fcr.RTThreadRunningMsMaxPerFrame = sRT.percentile(100);
                // percentileAvg with both bounds at 97.5 fills the fields named 90to99, which the
                // ignore list keeps out of the readable output.
                fcr.UIThreadRunningMs90to99thPerFrame = sUI.percentileAvg(97.5, 97.5);
                fcr.RTThreadRunningMs90to99thPerFrame = sRT.percentileAvg(97.5, 97.5);

                fcr.UIThreadRunningMsAvg98thPerFrame /= count;
                fcr.UIThreadRunningMsAvg99thPerFrame /= count;
                fcr.UIThreadRunningMsAvgMaxPerFrame /= count;

                // Both dumps overwrite any earlier file. Each name is curDir followed by testCase
                // and a suffix, so curDir must end with a separator.
                if (dump) {
                    dumpArrayToFile(perframeUIThread, false, curDir + testCase + "_uithread_perframe");
                    dumpArrayToFile(perframeRenderThread, false, curDir + testCase + "_rtthread_perframe");
                }
            }
            // Set after aggregation, so even an empty result carries its case and frequency into
            // the grouping done by appendFcrResults.
            fcr.testCase = testCase;
            fcr.freq = freq;
            return fcr;
        }
    }
    
    /**
     * Writes every result whose testCase is not the string "null", in the readable form when
     * niceValue is set and in the store form otherwise. Errors are printed, not thrown, so callers
     * go on with the next directory.
     */
    private void saveFluencyResultsToFile(boolean append, String resultfile, HashMap<String, FluencyCaseResult> results, boolean niceValue) {
        // Checked before the stream is opened, since opening creates or truncates the file. In
        // readable mode the header is written once, ahead of the first row.
        boolean needWriteHeadInfo = !Util.isFileValid(resultfile);
        try{
            FileOutputStream fis = new FileOutputStream(resultfile, append);
            OutputStreamWriter fsr = new OutputStreamWriter(fis, "UTF-8");
            BufferedWriter wr = new BufferedWriter(fsr);
            for (String str : results.keySet()) {
                FluencyCaseResult sr = results.get(str);
                if (sr.testCase.equals("null")) {
                    continue;
                }
                if (niceValue) {
                    if (needWriteHeadInfo) {
                        String s = sr.getHeader();
                        wr.write(s);
                        wr.newLine();
                        needWriteHeadInfo = false;
                    }
                    sr.writeToFileNice(wr);
                } else {
                    sr.writeToFile(wr);
                }
            }
            wr.flush();
            wr.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Reads fluency.results from a frequency directory, so appDir must end with a separator.
     * Returns null when the file is missing and an empty map when it holds no result lines. If
     * reading fails, it returns whatever was parsed before the exception.
     */
    private HashMap<String, FluencyCaseResult> restoreFluencyCaseResultFromFile(String appDir) {
        String resultFile = appDir + "fluency.results";
        HashMap<String, FluencyCaseResult> results = new HashMap<String, FluencyCaseResult>();
        try {
            if (!new java.io.File(resultFile).exists()) {
                return null;
            }
            FileInputStream fis = new FileInputStream(resultFile);
            InputStreamReader fsr = new InputStreamReader(fis, "utf-8");
            BufferedReader reader = new BufferedReader(fsr);
            while (true) {
                String line = reader.readLine();
                if (line == null)
                    break;
                if(line.startsWith("<" + FluencyCaseResult.class.getName())) {
                    FluencyCaseResult sr = FluencyCaseResult.createFromString(line);
                    // Keyed by testCase, so when two lines share a case the later one is kept.
                    results.put(sr.testCase, sr);
                }
            }
            reader.close();
        } catch (Exception e) {
            System.out.println("exception in restoreFreqBasedResultFromFile");
            e.printStackTrace();
        }
        return results;
    }


    /**
     * One result per "<dir>_systrace_results" file, keyed by the file name without that suffix and
     * named "Gaming" as the scan names it.
     * dump is false so per-frame files are not rewritten. An unreadable file yields an all-zero,
     * invalid result.
     */
    private HashMap<String, FluencyCaseResult> restoreFluencyResultFromSystraceResults(long freq, String dir) {
        ArrayList<SystraceParseResult> list = null;
        HashMap<String, FluencyCaseResult> total = new HashMap<String, FluencyCaseResult>();
        String fileName;
        String caseName = "";
        File[] files = new File(dir).listFiles();
        // A missing or unreadable directory gives an empty map, which scanCurrentFreqDir treats as
        // nothing restored.
        if (files == null) {
            return total;
        }

        for (File f : files) {
            fileName = f.getName();
            if (!fileName.endsWith("_systrace_results")) {
                continue;
            }
            caseName = fileName.replace("_systrace_results", "");
            list = SystraceParseResult.restoreResultsFromFile(f.getPath());
            HashMap<String, SystraceParseResult> map = new HashMap<String, SystraceParseResult>();
            if (list != null) {
                int i = 0;
                for (SystraceParseResult r : list) {
                    // Keys are only positions. createFromSystraceParseResults reads the values and
                    // uses the keys only in its log line.
                    map.put(i + "", r);
                    i++;
                }
            }
            FluencyCaseResult fcr = FluencyCaseResult.createFromSystraceParseResults(freq, "Gaming", map, dir, false);
            total.put(caseName, fcr);
        }
        return total;
    }

    /**
     * Produces the results for one frequency directory, whose path must end with a slash. Unless
     * force is set, it first tries saved results. If nothing is restored, it parses the traces,
     * rewrites the directory's _systrace_results and fluency.results files, and returns a
     * one-entry map.
     */
    private HashMap<String, FluencyCaseResult> scanCurrentFreqDir(String dir, boolean force) {
        // The frequency comes from the directory name. A value of 0 means none was found, and the
        // scan still goes on with that value.
        long freq = SystraceParser.getFreqFromDirName(new File(dir).getPath());
        // Paths that contain this package name make the frame parser ignore the render thread, as
        // set below.
        boolean isBaiduMap = dir.contains("com.baidu.BaiduMap");
        System.out.println("GameFluencyAnalysis scan current dir start..." + dir + "@" + freq);
        if (freq == 0) {
            System.out.println();
        }
        long now = System.currentTimeMillis();

        HashMap<String, FluencyCaseResult> fluencyResults = null;
        // Restore order: fluency.results is read first. Then, unless RESTORE_FROM_FLUENCY is set,
        // a non-empty set rebuilt from the stored _systrace_results replaces it. That way the
        // statistics are recomputed from the stored parse results without parsing the traces
        // again.
        if (!force) {
            fluencyResults = restoreFluencyCaseResultFromFile(dir);
            if (!RESTORE_FROM_FLUENCY) {
                HashMap<String, FluencyCaseResult> fluencyResultsTemp = restoreFluencyResultFromSystraceResults(freq, dir);
                if (fluencyResultsTemp != null && fluencyResultsTemp.size() > 0) {
                    fluencyResults = fluencyResultsTemp;
                    System.out.println("successfully resotred fluency results from SystraceParseResults...");
                }
            }
        }
        String resultfile;
        if (fluencyResults == null || fluencyResults.size() == 0) {
            fluencyResults = new HashMap<String, FluencyCaseResult>();
            File file = new File(dir);
            SystraceParser sp = SystraceParser.getNewInstance();
            sp.getFrameInfoParser().setPerFrameSortBy(1);
            sp.getFrameInfoParser().ignoreRenderThread(isBaiduMap);
            sp.storePerFrameRunningInfoToThreadResult(true);
            File temp = new File(file.getPath()+"/fluency_results");
            if (temp.exists()) {
                temp.delete();
            }
            HashMap<String, SystraceParseResult>results = new HashMap<String, SystraceParseResult>();
            sp.scanCurrentDir(file.getPath() + "/", 10, true, true, false, results, true, false);

            // dumpToFile is called in append mode for each trace, so the old file is deleted first
            // to keep earlier runs out of it. restoreFluencyResultFromSystraceResults looks for
            // this <dir name>_systrace_results file and strips the suffix back to the same
            // directory-name key.
            File traceResult = new File(file.getPath() + "/" + file.getName() + "_systrace_results");
            if (traceResult.exists()) {
                traceResult.delete();
            }
            for (String key : results.keySet()) {
                SystraceParseResult r = results.get(key);
                r.dumpToFile(true, traceResult.getPath());
            }

            // The map key is the directory name while testCase is "Gaming". appendFcrResults
            // groups by testCase. The per-frame dumps go into this frequency directory.
            FluencyCaseResult fcr = FluencyCaseResult.createFromSystraceParseResults(freq, "Gaming", results, dir);
            fluencyResults.put(file.getName(), fcr);
            System.out.println("done for " + file.getName());
            // Written with append off, replacing any earlier fluency.results for this directory.
            resultfile = dir + "fluency.results";
            saveFluencyResultsToFile(false, resultfile, fluencyResults, false);
        } else {
            System.out.println("Skip scan due to successfully resotred fluency results...");
        }
        System.out.println("GameFluencyAnalysis scan current dir done, cost " + ((1.0f * System.currentTimeMillis() - now) / 1000) + "s");
        return fluencyResults;
    }

    /**
     * Returns the median of the nonzero frequencies parsed from subdirectory names, or 0 when
     * fewer than ten are found. A nonzero value would make the fits split the points into a low
     * set and a high set.
     */
    long getCurrentSplitFreq(File[] files) {
        ArrayList<Long> list = new ArrayList<Long>();
        for (File f : files) {
            if (!f.isDirectory()) {
                continue;
            }
            long freq = SystraceParser.getFreqFromDirName(f.getPath());
            if (freq == 0) {
                continue;
            }
            list.add(freq);
        }
        int count = list.size();
        if (count <= 9) {
            return 0;
        }
        list.sort(new Comparator<Long>() {
            @Override
            public int compare(Long arg0, Long arg1) {
                return (int)(arg0 - arg1);
            }});
        // With an even count this picks the upper middle: ten frequencies give index 5, the sixth
        // smallest.
        return list.get(count / 2);
    }

    /**
     * Handles one config directory, whose path must end with a slash. It scans each frequency
     * subdirectory, appends the results to the two summary files and groups them by test case.
     * Then it fits each case, writing fit errors and R² lines into the parent directory.
     */
    void scanCurrentConfigdir(String appdir, boolean force, boolean deleteTempAfterScan, int clusterID) {
        File dir = new File(appdir);
        File[] files = dir.listFiles();
        File totalResult = new File(appdir + "total.result");
        // Both summary files are removed first, because every frequency directory appends to them.
        if (totalResult.exists()) {
            totalResult.delete();
        }
        File showResult = new File(appdir + "total.result.show");
        if (showResult.exists()) {
            showResult.delete();
        }
        // A missing directory returns only after the old summaries have been deleted.
        if (files == null) {
            return;
        }
        long now = System.currentTimeMillis();
        System.out.println("GameFluencyAnalysis scan App dir start..." + appdir);
        // splitFreq stays 0 here, so every fit takes the single-curve path in
        // appendLnValueFreqFitingResultToFile.
        long splitFreq = 0;

        HashMap<String, FluencyTestCaseTotalResult> totalResults = new HashMap<String, FluencyTestCaseTotalResult>();
        for (File f : files) {
            if (!f.isDirectory()) {
                continue;
            }
            HashMap<String, FluencyCaseResult> fluencyResults = scanCurrentFreqDir(f.getPath() + "/", force);
            if (fluencyResults != null) {
                saveFluencyResultsToFile(true, totalResult.getPath(), fluencyResults, false);
                saveFluencyResultsToFile(true, showResult.getPath(), fluencyResults, true);
                appendFcrResults(totalResults, fluencyResults);
            }
            // Removes the gen subdirectory only after that directory's results have been saved.
            if (deleteTempAfterScan) {
                Util.deleteDir(f.getPath() + "/" + "gen");
            }
        }

        System.out.println("GameFluencyAnalysis scan app dir all done, cost " + ((1.0f * System.currentTimeMillis() - now) / 1000) + "s");

        if (totalResults.size() == 0) {
            return;
        }
        for (FluencyTestCaseTotalResult r : totalResults.values()) {
            if (r.caseName.equals("null")) {
                continue;
            }
            // The readable summary file also receives the fit text, after all rows. fitting.err
            // and fitting.result sit in the parent directory, which scanAppDir clears at the
            // start.
            r.fitting(clusterID, showResult.getPath(), splitFreq, dir.getParent() + "/" + "fitting.err", dir.getParent() + "/" + "fitting.result");
        }
    }

    private void clearErrorFile(String fileName) {
        File errResult = new File(fileName);
        if (errResult.exists()) {
            errResult.delete();
        }
    }
    /**
     * Groups results by testCase, creating a FluencyTestCaseTotalResult the first time a case
     * appears. Results whose testCase is the string "null" are dropped.
     */
    private void appendFcrResults(HashMap<String, FluencyTestCaseTotalResult> total, HashMap<String, FluencyCaseResult> fluencyResults) {
        for (FluencyCaseResult fcr : fluencyResults.values()) {
            if (fcr.testCase.equals("null")) {
                continue;
            }
            FluencyTestCaseTotalResult caseTotal = total.get(fcr.testCase);
            if (caseTotal == null) {
                caseTotal = new FluencyTestCaseTotalResult(fcr.testCase);
                total.put(fcr.testCase, caseTotal);
            }
            caseTotal.appendResults(fcr);
        }
    }
    /**
     * Collects one test case's results across frequencies, keyed by frequency, and fits them. The
     * public methods other than the constructor lock mTotalResults, so appends and fits on the
     * same case do not interleave.
     */
    public static class FluencyTestCaseTotalResult {
        String caseName = "";
        /**
         * Despite the name, this is a running sum of avgframeCount over valid appends.
         * processAbnormalFreqs divides it by mEffectiveCount, which counts those appends and also
         * sizes the arrays in fitting.
         */
        double mAverageFrameCount = 0;
        int mEffectiveCount = 0;
        HashMap<Long, FluencyCaseResult> mTotalResults = new HashMap<Long, FluencyCaseResult>();
        public FluencyTestCaseTotalResult(String caseName) {
            this.caseName = caseName;
        }

        /**
         * Every result is stored, replacing any earlier one at the same frequency, but only valid
         * results add to the frame-count sum and the effective count.
         */
        public void appendResults(FluencyCaseResult fcr) {
            synchronized (mTotalResults) {
                mTotalResults.put(fcr.freq, fcr);
                if (fcr.valid()) {
                    mAverageFrameCount += fcr.avgframeCount;
                    mEffectiveCount ++;
                }
            }
        }
        public FluencyCaseResult getFluencyCaseResult(Long freq) {
            synchronized (mTotalResults) {
                return mTotalResults.get(freq);
            }
        }

        /**
         * Best polynomial fit up to degree poly. The degree limit is set on the helper from
         * getInstance right before fitting.
         */
        private PolynomialFittingResult generateFittingResult(double[] x, double[] y, int poly) {
            CurveFittingHelper helper = CurveFittingHelper.getInstance();
            helper.setMaxPolynomial(poly);
            PolynomialFittingResult r = helper.getBestPolynomialCurveFitting(x, y);
            return r;
        }
        private PolynomialFittingResult generateFittingResult(ArrayList<Double> x, ArrayList<Double> y, int poly) {
            CurveFittingHelper helper = CurveFittingHelper.getInstance();
            helper.setMaxPolynomial(poly);
            PolynomialFittingResult r = helper.getBestPolynomialCurveFitting(x, y);
            return r;
        }
        /**
         * Power-curve fit. The helper's maximum degree is set to 1 first.
         */
        private PowerFittingResult generatePowerFittingResult(double[] x, double[] y) {
            CurveFittingHelper helper = CurveFittingHelper.getInstance();
            helper.setMaxPolynomial(1);
            PowerFittingResult r = helper.getPowerCurveFitting(x, y);
            return r;
        }
        private PowerFittingResult generatePowerFittingResult(ArrayList<Double> x, ArrayList<Double> y) {
            CurveFittingHelper helper = CurveFittingHelper.getInstance();
            helper.setMaxPolynomial(1);
            PowerFittingResult r = helper.getPowerCurveFitting(Util.listToArray(x), Util.listToArray(y));
            return r;
        }

        /**
         * True when a power fit of running time against frequency reaches ERROR_FITTING_THROL.
         */
        private boolean checkFreqTimePowerFitting(double[] freq, double[] runningTime) {
            PowerFittingResult r = generatePowerFittingResult(freq, runningTime);
            if (r.determination >= ERROR_FITTING_THROL) {
                return true;
            }
            return false;
        }
        /**
         * Fits frequency as a power function of running time and records the predicted frequency
         * for frame budgets of 1000/60, 1000/90, 1000/120 and 1000/144 ms. With splitFreq nonzero,
         * points at or below it get one fit, used for 60, and the rest get another, used for 90
         * and up. Returns true when any fit's R² is at or below ERROR_FITTING_THROL.
         */
        private boolean appendLnValueFreqFitingResultToFile(String file, String fittingType, long splitFreq, double[] freq, double[] runningTime, String resultFile, int cluster) {
            boolean shouldReportFittingError = false;
            if (splitFreq != 0) {
                ArrayList<Double> freqLow = new ArrayList<Double>();
                ArrayList<Double> freqHigh = new ArrayList<Double>();
                ArrayList<Double> lnLow = new ArrayList<Double>();
                ArrayList<Double> lnHigh = new ArrayList<Double>();
                for (int i = 0; i < freq.length;i++) {
                    if (freq[i] <= splitFreq) {
                        freqLow.add(freq[i]);
                        lnLow.add(runningTime[i]);
                    } else {
                        freqHigh.add(freq[i]);
                        lnHigh.add(runningTime[i]);
                    }
                }
                // Running time is passed as x and frequency as y, so predict takes a frame time
                // and returns a frequency.
                PowerFittingResult lowR = generatePowerFittingResult(lnLow, freqLow);
                PowerFittingResult highR = generatePowerFittingResult(lnHigh, freqHigh);
                StringBuilder sb = new StringBuilder();
                sb.append("for testCase:" + caseName + "\n");
                sb.append(fittingType + " HighFreq fitting:" + highR + "\n");
                sb.append(fittingType + " lowFreq fitting:" + lowR + "\n");
                sb.append("60 :" + lowR.predict(16.6667) + "MHz" + "\n");
                sb.append("90 :" + highR.predict(11.11) + "MHz" + "\n");
                sb.append("120 :" + highR.predict(8.333) + "MHz" + "\n");
                sb.append("144 :" + highR.predict(6.944) + "MHz" + "\n");
                Util.appendStringBufferToFile(sb, file);
                // Only the 98th-percentile fit writes the C<cluster>_<case>_<R²> line, and when
                // the points are split it uses the low fit's R².
                if (fittingType.equals("98th")) {
                    sb = new StringBuilder();
                    sb.append("C" + cluster + "_" + caseName + "_" + lowR.determination);
                    Util.appendStringBufferToFile(sb, resultFile);
                }

                // Example: with the default of 0.95, an R² of 0.93 in either half marks the fit as
                // failed.
                if (lowR.determination <= ERROR_FITTING_THROL ||
                    highR.determination <= ERROR_FITTING_THROL) {
                    shouldReportFittingError = true;
                }
            } else {
                PowerFittingResult r = generatePowerFittingResult(runningTime, freq);
                StringBuilder sb = new StringBuilder();
                sb.append("for testCase:" + caseName + "\n");
                sb.append(fittingType + " fitting:" + r + "\n");
                sb.append("60 :" + r.predict(16.6667) + "MHz" + "\n");
                sb.append("90 :" + r.predict(11.11) + "MHz" + "\n");
                sb.append("120 :" + r.predict(8.333) + "MHz" + "\n");
                sb.append("144 :" + r.predict(6.944) + "MHz" + "\n");
                Util.appendStringBufferToFile(sb, file);
                if (fittingType.equals("98th")) {
                    sb = new StringBuilder();
                    sb.append("C" + cluster + "_" + caseName + "_" + r.determination);
                    Util.appendStringBufferToFile(sb, resultFile);
                }
                if (r.determination <= ERROR_FITTING_THROL) {
                    shouldReportFittingError = true;
                }
            }
            return shouldReportFittingError;
        }
        /**
         * Writes one line of the form C<cluster>_<freq>_<case>.
         */
        private void appendAbnormalFreqToFile(String file, Long freq, int cluster, String testCase) {
            StringBuilder sb = new StringBuilder();
            sb.append("C" + cluster + "_" + freq + "_" + testCase);
            Util.appendStringBufferToFile(sb, file);
        }
        /**
         * Flags frequencies whose result has a zero 98th percentile. It also flags those whose
         * mean frame count strays from the mean over valid results by more than 28 percent, or by
         * 15 frames or more. Nothing is written when no valid result was appended.
         */
        public void processAbnormalFreqs(int cluster, String errorFile) {
            synchronized (mTotalResults) {
                if (mEffectiveCount == 0) {
                    return;
                }
                double avgFrameCount = mAverageFrameCount / mEffectiveCount;
                for (FluencyCaseResult fcr : mTotalResults.values()) {
                    if (fcr.RTThreadRunningMs98thPerFrame == 0 ||
                            fcr.UIThreadRunningMs98thPerFrame == 0) {
                        System.out.println("invalid value while processAbnormalFreqs @ freq" + fcr.freq + " case:" + fcr.testCase);
                        appendAbnormalFreqToFile(errorFile, fcr.freq, cluster, caseName);
                        continue;
                    }
                    double delta = Math.abs(fcr.avgframeCount - avgFrameCount);
                    // Example: a mean of 100 frames flags a delta of 15, because the 15-frame rule
                    // is reached before 28. A mean of 40 flags a delta of 12, which exceeds 11.2.
                    if (delta > 0.28 * avgFrameCount || delta >= 15) {
                        appendAbnormalFreqToFile(errorFile, fcr.freq, cluster, caseName);
                    }
                }
            }
        }
        /**
         * Fills the arrays with valid results in HashMap order, not sorted by frequency, then
         * writes four power fits and four reciprocal fits. Whether frequencies go to
         * fittingErrorFile depends only on the 98th-percentile power fit and on any invalid
         * results.
         */
        public void fitting(int cluster, String file, long splitFreq, String fittingErrorFile, String fittingResultFile) {
            synchronized (mTotalResults) {
                double[] freq = new double[mEffectiveCount]; // MHz
                double[] ui99RunningPerFrame = new double[mEffectiveCount];
                double[] ui98RunningPerFrame = new double[mEffectiveCount];
                double[] uiMaxRunningPerFrame = new double[mEffectiveCount];
                double[] uiAvgRunningPerFrame = new double[mEffectiveCount];

                // for ln-value fitting
                double[] lnFreq = new double[mEffectiveCount];
                double[] lnUi95RunningPerFrame = new double[mEffectiveCount];
                double[] lnUi98RunningPerFrame = new double[mEffectiveCount];
                double[] lnUiAvgRunningPerFrame = new double[mEffectiveCount];
                long[] freqOrigin = new long[mEffectiveCount];
                // for reciprocal-value fitting
                double[] rFreq = new double[mEffectiveCount];
                int count = 0;

                ArrayList<FluencyCaseResult> invalidValues = new ArrayList<FluencyCaseResult>();

                for (FluencyCaseResult fcr : mTotalResults.values()) {
                    if (fcr.valid()) {
                        // 1.0f makes the division floating point, so a freq of 1804800 becomes
                        // 1804.8.
                        freq[count] = 1.0f * fcr.freq / 1000; // MHz
                        freqOrigin[count] = fcr.freq;
                        ui99RunningPerFrame[count] = fcr.UIThreadRunningMs99thPerFrame;
                        ui98RunningPerFrame[count] = fcr.UIThreadRunningMs98thPerFrame;
                        uiAvgRunningPerFrame[count] = fcr.UIThreadRunningMsAvgPerFrame;
                        uiMaxRunningPerFrame[count] = fcr.UIThreadRunningMsMaxPerFrame;

                        lnFreq[count] = Math.log(freq[count]); // MHz
                        lnUi95RunningPerFrame[count] =  Math.log(ui99RunningPerFrame[count]);
                        lnUi98RunningPerFrame[count] =  Math.log(ui98RunningPerFrame[count]);
                        lnUiAvgRunningPerFrame[count] = Math.log(uiAvgRunningPerFrame[count]);

                        // rFreq is 1000 divided by the MHz value. Example: 1804.8 gives about
                        // 0.554, which is kept. 12000 gives about 0.083, which is at most 0.1 and
                        // is scaled to about 83.3.
                        rFreq[count] = 1000.0 / freq[count];
                        if (rFreq[count] <= 0.1) {
                            rFreq[count] *= 1000.0;
                        }
                        count ++;
                    } else {
                        System.out.println("invalid value while fitting @ freq" + fcr.freq + " case:" + fcr.testCase + ", tracerr = " + fcr.traceErrorCount);
                        invalidValues.add(fcr);
                    }
                }

                boolean result98 = appendLnValueFreqFitingResultToFile(file, "98th", splitFreq, freq, ui98RunningPerFrame, fittingResultFile, cluster);

                appendLnValueFreqFitingResultToFile(file, "avg", splitFreq, freq, uiAvgRunningPerFrame, fittingResultFile, cluster);
                appendLnValueFreqFitingResultToFile(file, "99th", splitFreq, freq, ui99RunningPerFrame, fittingResultFile, cluster);
                appendLnValueFreqFitingResultToFile(file, "100th", splitFreq, freq, uiMaxRunningPerFrame, fittingResultFile, cluster);

                appendReciprocalFreqFitingResultToFile(file, "98th", rFreq, ui98RunningPerFrame, fittingResultFile, cluster);

                appendReciprocalFreqFitingResultToFile(file, "avg", rFreq, uiAvgRunningPerFrame, fittingResultFile, cluster);
                appendReciprocalFreqFitingResultToFile(file, "99th", rFreq, ui99RunningPerFrame, fittingResultFile, cluster);
                appendReciprocalFreqFitingResultToFile(file, "100th", rFreq, uiMaxRunningPerFrame, fittingResultFile, cluster);



                // Errors are written when the 98th power fit failed or when at least one result
                // was invalid.
                if (result98 || invalidValues.size() != 0) {
                    appendFittingErrorToFile(invalidValues, cluster, fittingErrorFile, freq, freqOrigin,
                        ui98RunningPerFrame, lnUi98RunningPerFrame);
                }
            }
        }

        /**
         * Straight-line fit of running time against rFreq. The printed text multiplies both
         * coefficients by 1000000, and R² is not compared with any threshold here.
         */
        private void appendReciprocalFreqFitingResultToFile(String file, String fittingType, double[] rFreq, double[] runningTime, String resultFile, int cluster) {
            CurveFittingHelper helper = CurveFittingHelper.getInstance();
            helper.setMaxPolynomial(1);
            PolynomialFittingResult r = helper.polynomialCurveFitting(rFreq, runningTime, 1);
            StringBuilder sb = new StringBuilder();
            sb.append("for testCase:" + caseName + "\n");
            // RunTime = a + b * (1000 / Freq)
            sb.append(fittingType + "For freq-TotalRuntime(T = a +b/freq): " + "y = " + (r.coefficients[1] * 1000000) + " * freq^-1 + " + (r.coefficients[0] * 1000000) + ", R2 = " + r.determination + "\n");

            Util.appendStringBufferToFile(sb, file);
        }

        /**
         * Maps a fitted MHz value back to the original frequency by exact equality at the same
         * index. A return of 0 means no match, and the caller then skips the point.
         */
        private long getFreqFromDoubleOne(double freq, long[] freqOrigins, double[]freqs) {
            for (int i = 0; i < freqOrigins.length; i++) {
                if (freqs[i] == freq) {
                    return freqOrigins[i];
                }
            }
            return 0L;
        }

        /**
         * Writes C<cluster>_<freq>_<case> for each point the helper reported. It matches on the
         * point's y value, because frequency is the y series in appendFittingErrorToFile.
         */
        private void writeBadFreqToFile(String fittingErrorFile, ArrayList<WithOutFittingData> list, int cluster, long[] freqOrigin, double[] freq) {
            if (list == null || list.size() == 0) {
                return;
            }
            for (WithOutFittingData data : list) {
                long origin = getFreqFromDoubleOne(data.y, freqOrigin, freq);
                if (origin != 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("C" + cluster + "_" + origin + "_" + caseName);
                    Util.appendStringBufferToFile(sb, fittingErrorFile);
                }
            }
        }

        /**
         * Writes the points that getErrorPowerCuvreFitting returns for a power fit of frequency on
         * 98th-percentile running time at ERROR_FITTING_THROL. It then lists every invalid result
         * as well. Results with frequency 0 are not written.
         */
        private void appendFittingErrorToFile(ArrayList<FluencyCaseResult> invalidList,
                int cluster, String fittingErrorFile, double[] freq, long[] freqOrigin, double[] ui98RunningPerFrame,
                double[] lnUi98RunningPerFrame) {
            CurveFittingHelper helper = CurveFittingHelper.getInstance();
            helper.setMaxPolynomial(1);
            ArrayList<WithOutFittingData> ignoreListRuntimeFreq = helper.getErrorPowerCuvreFitting(ui98RunningPerFrame, freq, ERROR_FITTING_THROL);

            writeBadFreqToFile(fittingErrorFile, ignoreListRuntimeFreq, cluster, freqOrigin, freq);

            if (invalidList == null || invalidList.size() == 0) {
                return;
            }
            for (FluencyCaseResult data : invalidList) {
                long origin = data.freq;
                if (origin != 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("C" + cluster + "_" + origin + "_" + caseName);
                    Util.appendStringBufferToFile(sb, fittingErrorFile);
                }
            }
        }
    }

    /**
     * Entry point for a whole app directory. It clears the summary files it owns, then scans each
     * subdirectory as a config directory whose cluster ID comes from its name.
     */
    public void scanAppDir(String appDir, boolean force, boolean deleteTemp) {
        File dir = new File(appDir);
        File[] files = dir.listFiles();
        long now = System.currentTimeMillis();
        System.out.println("Start scanAppDir:" + appDir);

        // Config scans append to fitting.err and fitting.result in this directory, so stale copies
        // are removed once per run.
        clearErrorFile(appDir + "/" + "freq.err");
        clearErrorFile(appDir + "/" + "fitting.err");

        clearErrorFile(appDir + "/" + "fitting.result");

        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!file.isDirectory()){
                continue;
            }
            scanCurrentConfigdir(file.getPath() + "/", force, deleteTemp, Util.getClusterIDFromAppDirName(file.getPath() + "/"));
        }
        System.out.println("GameFluencyAnalysis scan app dir all done, cost " + ((1.0f*System.currentTimeMillis() - now)/1000) + "s");
    }

    /**
     * With fewer than two arguments it scans a fixed directory with force on. The static
     * thresholds are set before scanAppDir is called, since every scan reads them.
     */
    public static void main(String[] args) {
        GameFluencyAnalysis fa = new GameFluencyAnalysis();
        // Arguments are: 0 directory, 1 force, 2 deleteTemp, 3 ERROR_FITTING_THROL, 4
        // TRACE_ERROR_THRESHOLD, 5 RESTORE_FROM_FLUENCY, 6 COMPA_PIXEL6. deleteTemp defaults to
        // false.
        if (args.length > 1) {
            String deleteTemp = args.length > 2 ? args[2] : "false";
            System.out.println("GameFluencyAnalysis: scan directory=" + args[0] +
                             " force =" + args[1] + ", deleteTemp=" + deleteTemp + ", args.length=" + args.length);
            if (args.length > 3) {
                ERROR_FITTING_THROL = Double.valueOf(args[3]);
            }
            if (args.length > 4) {
                TRACE_ERROR_THRESHOLD = Integer.valueOf(args[4]);
            }
            if (args.length > 5) {
                // Boolean.valueOf yields true only for "true" in any letter case, and anything
                // else gives false. A malformed number in argument 3 or 4 throws
                // NumberFormatException before scanning starts.
                RESTORE_FROM_FLUENCY = Boolean.valueOf(args[5]);
            }
            if (args.length > 6) {
                FrameInfoParser.COMPA_PIXEL6 = Boolean.valueOf(args[6]);
            }
            fa.scanAppDir(args[0], Boolean.parseBoolean(args[1]), Boolean.parseBoolean(deleteTemp));
        } else {
            fa.scanAppDir("fluency/com.velriren.hellounity2018/", true, false);
        }
    }
}
