/*
 * Summarizes CPU load for every trace in a directory. work parses the traces and writes one
 * tab-separated row per trace with each cluster's average frequency, busy percentage and frequency
 * stats. It adds every trace's scene load into a running total. It then writes a ".stat" file with
 * the overall cluster percentages and five columns of percentile values. main takes the directory
 * and an optional mid spec.
 */
package com.velriren;

import java.io.File;
import java.util.HashMap;

public class Z3UsercaseAnalysis {
    private static float MID_CPU_SPECINT                        = 32.79f;


    public static void main(String[] args) {
        Z3UsercaseAnalysis anal = new Z3UsercaseAnalysis();
        if (args.length > 0) {
            // Without a second argument the class default mid spec is used; with no arguments at
            // all, work runs on a fixed directory and spec.
            float spec = MID_CPU_SPECINT;
            if (args.length > 1) {
                spec = Float.parseFloat(args[1].trim());
            }
            System.out.println("Z3UsercaseAnalysis: scan directory="
                    + args[0] + ", mid spec = " + spec);
            anal.work(args[0], spec);
        } else {
            anal.work("Y:\\Z3ELP\\DOU\\Douyin\\", 28.8f);
        }
    }

    public void work(String workDir, float midSpec) {
        // A midSpec of 0 keeps the parser's current mid spec.
        if (midSpec != 0)
            SystraceParser.setMidSpecint(midSpec);
        SystraceParser sp = SystraceParser.getInstance();
        HashMap<String, SystraceParseResult> results = new HashMap<String, SystraceParseResult>();

        // Always rescans, since this class has no path for restoring saved summaries.
        sp.scanCurrentDir(workDir, 10, true, false, false, results, true, false);

        // Deletes any earlier result file before the header and the rows below are written to this
        // path.
        File traceResult = new File(workDir + "/total_systrace_results");
        if (traceResult.exists()) {
            traceResult.delete();
        }

        StringBuilder sb = new StringBuilder();
        // 38 column names in all: eight fixed ones, then five frequency/percent pairs for each of
        // the three clusters, each name followed by a tab.
        sb.append("CaseName \t tracetime \t LittleFreq \t LittleLoad \t BigFreq \t BigLoad \t PrimeFreq \t PrimeLoad \t");
        int freqStats = 5;
        for (int i = 0; i < freqStats; i++) {
            sb.append("little-Freq \t Percent \t");
        }
        for (int i = 0; i < freqStats; i++) {
            sb.append("big-Freq \t Percent \t");
        }
        for (int i = 0; i < freqStats; i++) {
            sb.append("prime-Freq \t Percent \t");
        }
        Util.appendStringBufferToFile(sb, traceResult.getAbsolutePath());
        SystraceParseResult.SceneLoadResult total = new SystraceParseResult.SceneLoadResult();
        for (String key : results.keySet()) {
            SystraceParseResult r = results.get(key);
            sb = new StringBuilder();
            // The case name is the map key with every ".html" removed, so "scroll.html" becomes
            // "scroll".
            sb.append(key.replace(".html", "") + "\t");
            sb.append(r.mSceneLoad.mTraceDurationMs + "\t");
            sb.append(r.mSceneLoad.mC0AverageFreq + "\t");
            // Busy percentage is 100 times running ms over trace ms, computed in double, so 250 ms
            // over 1000 ms gives 25.0; a zero duration yields Infinity or NaN instead of an
            // exception.
            sb.append(100.0 * r.mSceneLoad.mTotalSceneC0RunningMs / r.mSceneLoad.mTraceDurationMs + "\t");
            sb.append(r.mSceneLoad.mC1AverageFreq + "\t");
            sb.append(100.0 * r.mSceneLoad.mTotalSceneC1RunningMs / r.mSceneLoad.mTraceDurationMs + "\t");
            sb.append(r.mSceneLoad.mC2AverageFreq + "\t");
            sb.append(100.0 * r.mSceneLoad.mTotalSceneC2RunningMs / r.mSceneLoad.mTraceDurationMs + "\t");
            sb.append(r.mSceneLoad.mC0FreqStats);
            sb.append(r.mSceneLoad.mC1FreqStats);
            sb.append(r.mSceneLoad.mC2FreqStats);
            Util.appendStringBufferToFile(sb, traceResult.getAbsolutePath());
            // Accumulates this trace into total so that the summary below covers all traces.
            total.append(r.mSceneLoad);
        }
        Statistics mMaxStats = new Statistics(total.mFgMaxSpecPercentil);
        mMaxStats.sort();
        Statistics mTotalStats = new Statistics(total.mFgTotalSpecPercentil);
        mTotalStats.sort();
        Statistics mExcluStats = new Statistics(total.mFgExcluMaxSpecPercentil);
        mExcluStats.sort();
        Statistics sceneTotal = new Statistics(total.mSceneTotalSpecPercentil);
        sceneTotal.sort();
        Statistics sceneExfgTotal = new Statistics(total.mSceneExclueFgSpecPercentil);
        sceneExfgTotal.sort();
        System.out.println("total.mFgTotalSpecPercentil size = " + total.mFgTotalSpecPercentil.size());
        String finalStatFile = traceResult.getAbsolutePath() + ".stat";

        sb = new StringBuilder();
        sb.append("# Trace \t LITTLE \t  BIG \t PRIME \t\n");
        sb.append("# " + total.mTraceDurationMs + "\t");
        // Applies the same percentage formula to the summed running times and the summed duration.
        sb.append(100.0 * total.mTotalSceneC0RunningMs / total.mTraceDurationMs + "\t");
        sb.append(100.0 * total.mTotalSceneC1RunningMs / total.mTraceDurationMs + "\t");
        sb.append(100.0 * total.mTotalSceneC2RunningMs / total.mTraceDurationMs + "\t");
        System.out.println(sb);
        Util.appendStringBufferToFile(sb, finalStatFile, false);
        Util.appendStringToFile("maxfg\t fgtotal \t fgleft \t scenetotal \t sceneexfgtotal", finalStatFile,
                true);
        // Row i joins the i-th entry of all five percentile lists, so the other four lists must be
        // at least as long as mFgMaxSpecPercentil.
        for (int i = 0; i < total.mFgMaxSpecPercentil.size(); i++) {
            Util.appendStringToFile(total.mFgMaxSpecPercentil.get(i) + "\t"
                    + total.mFgTotalSpecPercentil.get(i) + "\t" + total.mFgExcluMaxSpecPercentil.get(i) + "\t"
                    + total.mSceneTotalSpecPercentil.get(i) + "\t" + total.mSceneExclueFgSpecPercentil.get(i), finalStatFile,
                    true);
        }
    }
}
