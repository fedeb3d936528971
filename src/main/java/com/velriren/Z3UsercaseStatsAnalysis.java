/*
 * Walks a directory tree for ".stat" files, reads the tab-separated score rows that follow a
 * header line starting with "maxfg", scales them by FPS/60 and turns each column into a percentage
 * histogram with bins of width BIN_SIZE, clamped at MAX_SCORE. scanCurrentDir fills one
 * StatsResult per file, keyed by its parent directory name, and writes it out at once.
 * handleResult must run afterwards: it pools every row into mTotal and averages the per-file
 * histograms, then writes both next to the scanned root. BIN_SIZE, FPS and MAX_SCORE are static
 * and shared, so main sets them before scanning.
 */
package com.velriren;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * Computes the percentage distribution of the scores over bins of a specific
 * BIN size.
 * 
 */
public class Z3UsercaseStatsAnalysis {

    /**
     * Holds raw values per column and their bin-index to percent maps; maxSpec and totalSpec get a
     * value from every row, while leftSpec, sceneTotal and sceneExfgTotal only get one from rows
     * with at least 3, 4 or 5 columns.
     */
    public static class StatsResult {
        ArrayList<Float> maxSpec = new ArrayList<>();
        HashMap<Integer, Float> mMaxSpecDis = new HashMap<>();
        HashMap<Integer, Float> mTotalSpecDis = new HashMap<>();
        HashMap<Integer, Float> mLeftSpecDis = new HashMap<>();
        ArrayList<Float> totalSpec = new ArrayList<>();
        ArrayList<Float> leftSpec = new ArrayList<>();

        ArrayList<Float> sceneTotal = new ArrayList<>();
        ArrayList<Float> sceneExfgTotal = new ArrayList<>();
        HashMap<Integer, Float> mSceneTotalSpecDis = new HashMap<>();
        HashMap<Integer, Float> msceneExfgTotalSpecDis = new HashMap<>();
        String mName;

        /**
         * Writes each histogram as a tag-prefixed header line followed by "bin start, tab,
         * percent" rows, in HashMap key order rather than sorted; the max and total sections are
         * always written, even when empty, while the other three appear only when their map has
         * entries.
         */
        public void dumpToFile(String tag, String saveFile) {
            StringBuilder sb = new StringBuilder();
            sb.append(tag + "max_index\t  max_percent\n");
            for (Integer k : this.mMaxSpecDis.keySet()) {
                float v = mMaxSpecDis.get(k);
                // The bin index maps back to the bin's lower bound, e.g. k = 7 with BIN_SIZE 0.5
                // prints 3.5.
                float b = BIN_SIZE * k;
                // With the default threshold of 0 every bin is written, since percentages are
                // never negative.
                if (v >= MIN_SHOW_PERCENT_THROL) {
                    sb.append(b + "\t");
                    sb.append(v + " \n");
                }
            }

            sb.append(tag + "total_index\t");
            sb.append("TOTAL_PERCENT\n");
            for (Integer k : this.mTotalSpecDis.keySet()) {
                float v = mTotalSpecDis.get(k);
                float b = BIN_SIZE * k;
                if (v >= MIN_SHOW_PERCENT_THROL) {
                    sb.append(b + "\t");
                    sb.append(v + "\n");
                }
            }
            if (this.mLeftSpecDis.size() > 0) {

                sb.append(tag + "left_index\t");
                sb.append("left_PERCENT\n");
                for (Integer k : this.mLeftSpecDis.keySet()) {
                    float v = mLeftSpecDis.get(k);
                    float b = BIN_SIZE * k;
                    if (v >= MIN_SHOW_PERCENT_THROL) {
                        sb.append(b + "\t");
                        sb.append(v + "\n");
                    }
                }
            }
            if (this.mSceneTotalSpecDis.size() > 0) {

                sb.append(tag + "scenetotal_index\t");
                sb.append("scenetotal_PERCENT\n");
                for (Integer k : this.mSceneTotalSpecDis.keySet()) {
                    float v = mSceneTotalSpecDis.get(k);
                    float b = BIN_SIZE * k;
                    if (v >= MIN_SHOW_PERCENT_THROL) {
                        sb.append(b + "\t");
                        sb.append(v + "\n");
                    }
                }
            }
            if (this.msceneExfgTotalSpecDis.size() > 0) {

                sb.append(tag + "sceneexfg_index\t");
                sb.append("sceneexfg_PERCENT\n");
                for (Integer k : this.msceneExfgTotalSpecDis.keySet()) {
                    float v = msceneExfgTotalSpecDis.get(k);
                    float b = BIN_SIZE * k;
                    if (v >= MIN_SHOW_PERCENT_THROL) {
                        sb.append(b + "\t");
                        sb.append(v + "\n");
                    }
                }
            }
            Util.appendStringBufferToFile(sb, saveFile, false);
        }
    }

    /**
     * Width of a histogram bin in score units; main replaces it before any scan, so changing it
     * here only matters when the class is driven another way.
     */
    public static float BIN_SIZE = 1.0f;
    /**
     * Scores above this are clamped into the bin at MAX_SCORE / BIN_SIZE, e.g. 100 / 0.5 puts
     * every score of 100 or more into bin 200.
     */
    public static float MAX_SCORE = 100f;// 100 scores

    /**
     * 
     * if the percent is lower than this, it will not be written to file
     * 
     */
    public static float MIN_SHOW_PERCENT_THROL = 0f;
    /**
     * Scores in the files are scaled by FPS / 60 (90 gives 1.5), and FPS is also part of every
     * output file name.
     */
    public static int FPS = 60;


    /**
     * Two passes: first counts scores per bin index (int)(s / binSize), then replaces each count
     * with its share of scores.size(). Example with binSize 1: scores 1.2, 1.7, 3.0 give counts
     * {1:2, 3:1}, then {1:66.67, 3:33.33}. The cast truncates toward zero, so -0.3 also lands in
     * bin 0. The map must start empty, because any entry already present would be treated as a
     * count in the second pass. An empty list leaves an empty map, so no division happens.
     */
    public void comupteSpecCoreDistrub(float max, float binSize,
            ArrayList<Float> scores, HashMap<Integer, Float> dis) {
        int size = scores.size();
        for (int i = 0; i < size; i++) {
            float s = scores.get(i);
            if (s > max) {
                s = max;
            }
            int bi = (int) (s / binSize);
            Float bv = dis.get(bi);
            if (bv == null) {
                bv = 0f;
            }
            bv += 1;
            dis.put(bi, bv);
        }

        // Only values of existing keys are replaced here, which does not structurally change the
        // map, so iterating its keySet while calling put is allowed.
        for (Integer k : dis.keySet()) {
            float v = dis.get(k);
            float percent = 100.0f * v / size;
            dis.put(k, percent);
        }
    }

    /**
     * Returns quietly when the file does not exist. Reading stops at end of file or at the first
     * blank line; lines up to and including the "maxfg" header are skipped, as are lines starting
     * with "#". Any exception is printed and ends the parse, and the rows added before it stay in
     * r.
     */
    public void parse(String file, StatsResult r) {
        try {
            if (!new File(file).exists()) {
                return;
            }
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader fsr = new InputStreamReader(fis, "utf-8");
            BufferedReader bufferedReader = new BufferedReader(fsr);
            String oneLine = null;
            boolean bodyStart = false;
            while (true) {
                oneLine = bufferedReader.readLine();
                // A blank line ends the whole read, even one that comes before the header, in
                // which case no rows are taken.
                if (oneLine == null || oneLine.trim().equals("")) {
                    break;
                }
                if (oneLine.startsWith("maxfg")) {
                    bodyStart = true;
                    continue;
                }
                if (bodyStart == false) {
                    continue;
                }
                if (!oneLine.startsWith("#")) {
                    processLine(oneLine, r);
                }
            }
            bufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first two tab-separated columns are required: a shorter row or a non-numeric field
     * throws, and parse catches this and stops reading the file. Each value is multiplied by FPS /
     * 60, e.g. FPS 30 turns 40 into 20; the 1f factor keeps the division from being integer
     * division.
     */
    private void processLine(String oneLine, StatsResult r) {
        String[] temp = oneLine.split("\t");
        float percent = 1f;
        if (FPS != 60) {
            percent = 1f * FPS / 60;
        }
        r.maxSpec.add(Float.valueOf(temp[0]) * percent);
        r.totalSpec.add(Float.valueOf(temp[1]) * percent);
        if (temp.length > 2) {
            r.leftSpec.add(Float.valueOf(temp[2]) * percent);
        }
        if (temp.length > 3) {
            r.sceneTotal.add(Float.valueOf(temp[3]) * percent);
        }
        if (temp.length > 4) {
            r.sceneExfgTotal.add(Float.valueOf(temp[4]) * percent);
        }

    }

    /**
     * Keyed by the parent directory name, so a second ".stat" file in the same directory replaces
     * the first.
     */
    HashMap<String, StatsResult> mMap = new HashMap<String, StatsResult>();
    StatsResult mTotal = new StatsResult();
    HashMap<String, Integer> mWeights = new HashMap<>();

    public void initDouWeights() {
    }

    /**
     * Recurses depth-first into subdirectories. listFiles returns null for a path that is not a
     * readable directory, and then nothing is scanned.
     */
    public void scanCurrentDir(String dirName) {
        System.out.println("Start to parse stat ...." + dirName);
        File f = new File(dirName);
        File[] allFs = f.listFiles();
        if (allFs != null) {
            for (File childF : allFs) {
                if (childF.isDirectory()) {
                    scanCurrentDir(childF.getAbsolutePath());
                } else {
                    if (childF.getName().endsWith(".stat")) {
                        StatsResult r = new StatsResult();
                        r.mName = childF.getParentFile().getName();
                        parse(childF.getAbsolutePath(), r);
                        mMap.put(r.mName, r);
                        // The histograms are built only after the whole file has been parsed; max
                        // and total are always computed, even from an empty list, while the
                        // optional columns are computed only when they have values.
                        comupteSpecCoreDistrub(MAX_SCORE, BIN_SIZE,
                                r.maxSpec, r.mMaxSpecDis);
                        comupteSpecCoreDistrub(MAX_SCORE, BIN_SIZE,
                                r.totalSpec, r.mTotalSpecDis);
                        if (r.leftSpec.size() > 0) {
                            comupteSpecCoreDistrub(MAX_SCORE, BIN_SIZE,
                                    r.leftSpec, r.mLeftSpecDis);
                        }
                        if (r.sceneTotal.size() > 0) {
                            comupteSpecCoreDistrub(MAX_SCORE, BIN_SIZE,
                                    r.sceneTotal, r.mSceneTotalSpecDis);
                        }
                        if (r.sceneExfgTotal.size() > 0) {
                            comupteSpecCoreDistrub(MAX_SCORE, BIN_SIZE,
                                    r.sceneExfgTotal, r.msceneExfgTotalSpecDis);
                        }
                        // The output sits beside the directory, not inside it: for directory
                        // /data/run1 and FPS 60 the file is /data/run160.score. Any old copy is
                        // deleted first so the dump starts fresh.
                        String savefile = childF.getParent() + FPS + ".score";
                        // Becomes the header prefix, e.g. "run160_max_index".
                        String title = childF.getParentFile().getName() + FPS
                                + "_";
                        File t = new File(savefile);
                        if (t.exists()) {
                            t.delete();
                        }
                        r.dumpToFile(title, savefile);
                        System.out.println("dump records...." + r.mName
                                + ", to " + savefile);
                    }
                }
            }
        }

    }

    /**
     * Run once after scanCurrentDir: mTotal is never reset, so a second call would add every row
     * again. Raw values from all files are concatenated into mTotal, and each per-file histogram
     * is summed bin by bin into a fresh average result.
     */
    public void handleResult(File in) {
        mTotal.mName = in.getName();
        StatsResult average = new StatsResult();
        average.mName = "average";
        // Divisor for the average is the number of files, including files that have no values for
        // an optional column; e.g. with two files where only one has 40% in a left bin, the
        // average for that bin is 20%.
        int size = this.mMap.size();
        for (String k : mMap.keySet()) {
            StatsResult sub = mMap.get(k);
            mTotal.maxSpec.addAll(sub.maxSpec);
            mTotal.totalSpec.addAll(sub.totalSpec);
            mTotal.leftSpec.addAll(sub.leftSpec);
            mTotal.sceneTotal.addAll(sub.sceneTotal);
            mTotal.sceneExfgTotal.addAll(sub.sceneExfgTotal);
            for (Integer i : sub.mMaxSpecDis.keySet()) {
                Float f = sub.mMaxSpecDis.get(i);
                Float af = average.mMaxSpecDis.get(i);
                if (af == null) {
                    af = 0f;
                }
                af += f;
                average.mMaxSpecDis.put(i, af);
            }

            for (Integer i : sub.mTotalSpecDis.keySet()) {
                Float f = sub.mTotalSpecDis.get(i);
                Float af = average.mTotalSpecDis.get(i);
                if (af == null) {
                    af = 0f;
                }
                af += f;
                average.mTotalSpecDis.put(i, af);
            }
            if (sub.mLeftSpecDis.size() > 0) {
                for (Integer i : sub.mLeftSpecDis.keySet()) {
                    Float f = sub.mLeftSpecDis.get(i);
                    Float af = average.mLeftSpecDis.get(i);
                    if (af == null) {
                        af = 0f;
                    }
                    af += f;
                    average.mLeftSpecDis.put(i, af);
                }
            }

            if (sub.mSceneTotalSpecDis.size() > 0) {
                for (Integer i : sub.mSceneTotalSpecDis.keySet()) {
                    Float f = sub.mSceneTotalSpecDis.get(i);
                    Float af = average.mSceneTotalSpecDis.get(i);
                    if (af == null) {
                        af = 0f;
                    }
                    af += f;
                    average.mSceneTotalSpecDis.put(i, af);
                }
            }

            if (sub.msceneExfgTotalSpecDis.size() > 0) {
                for (Integer i : sub.msceneExfgTotalSpecDis.keySet()) {
                    Float f = sub.msceneExfgTotalSpecDis.get(i);
                    Float af = average.msceneExfgTotalSpecDis.get(i);
                    if (af == null) {
                        af = 0f;
                    }
                    af += f;
                    average.msceneExfgTotalSpecDis.put(i, af);
                }
            }

        }
        // Turns the per-bin sums into means; with no files there are no keys here, so the zero
        // divisor is never used.
        for (Integer i : average.mMaxSpecDis.keySet()) {
            Float f = average.mMaxSpecDis.get(i);
            f = f / size;
            average.mMaxSpecDis.put(i, f);
        }
        for (Integer i : average.mTotalSpecDis.keySet()) {
            Float f = average.mTotalSpecDis.get(i);
            f = f / size;
            average.mTotalSpecDis.put(i, f);
        }
        for (Integer i : average.mLeftSpecDis.keySet()) {
            Float f = average.mLeftSpecDis.get(i);
            f = f / size;
            average.mLeftSpecDis.put(i, f);
        }
        for (Integer i : average.mSceneTotalSpecDis.keySet()) {
            Float f = average.mSceneTotalSpecDis.get(i);
            f = f / size;
            average.mSceneTotalSpecDis.put(i, f);
        }

        for (Integer i : average.msceneExfgTotalSpecDis.keySet()) {
            Float f = average.msceneExfgTotalSpecDis.get(i);
            f = f / size;
            average.msceneExfgTotalSpecDis.put(i, f);
        }

        // Output is written only when at least one ".stat" file was read.
        if (mMap.size() > 0) {
            // Unlike the average, this histogram is built from the pooled rows, so files with more
            // rows carry more weight.
            comupteSpecCoreDistrub(MAX_SCORE, BIN_SIZE, mTotal.maxSpec,
                    mTotal.mMaxSpecDis);
            comupteSpecCoreDistrub(MAX_SCORE, BIN_SIZE, mTotal.totalSpec,
                    mTotal.mTotalSpecDis);
            if (mTotal.leftSpec.size() > 0) {
                comupteSpecCoreDistrub(MAX_SCORE, BIN_SIZE, mTotal.leftSpec,
                        mTotal.mLeftSpecDis);
            }
            if (mTotal.sceneTotal.size() > 0) {
                comupteSpecCoreDistrub(MAX_SCORE, BIN_SIZE, mTotal.sceneTotal,
                        mTotal.mSceneTotalSpecDis);
            }
            if (mTotal.sceneExfgTotal.size() > 0) {
                comupteSpecCoreDistrub(MAX_SCORE, BIN_SIZE,
                        mTotal.sceneExfgTotal, mTotal.msceneExfgTotalSpecDis);
            }

            // For root /data/hok and FPS 90 the pooled result goes to /data/hok90.score and the
            // average to /data/hok90.score.avg.
            String targetFile = in.getAbsolutePath() + FPS + ".score";
            String targetMergeFile = in.getAbsolutePath() + FPS + ".mergescore";
            File targe = new File(targetFile);
            new File(targetMergeFile);
            if (targe.exists()) {
                targe.delete();
            }
            File merge = new File(targetMergeFile);
            if (merge.exists()) {
                merge.delete();
            }
            mTotal.dumpToFile(in.getName(), targetFile);
            average.dumpToFile(in.getName() + "avg", targetFile + ".avg");
            for (String k : mMap.keySet()) {
                StatsResult sr = mMap.get(k);
            }
        }
    }

    /**
     * Arguments are the root directory, then optional bin size, FPS and max score in that order.
     * With arguments the bin size defaults to 0.5, FPS keeps 60 and MAX_SCORE keeps 100. A
     * non-numeric optional argument throws before any scan.
     */
    public static void main(String[] args) {
        BIN_SIZE = 0.5f;
        Z3UsercaseStatsAnalysis anal = new Z3UsercaseStatsAnalysis();
        if (args.length > 0) {
            if (args.length > 1) {
                BIN_SIZE = Float.parseFloat(args[1].trim());
            }

            if (args.length > 2) {
                FPS = Integer.parseInt(args[2].trim());
            }
            if (args.length > 3) {
                MAX_SCORE = Float.parseFloat(args[3].trim());
            }

            System.out.println("Z3UsercaseAnalysis: scan directory=" + args[0]
                    + ", BIN_SIZE= " + BIN_SIZE + ", FPS = " + FPS
                    + "MAX_SCORE = " + MAX_SCORE);
            anal.scanCurrentDir(args[0]);
            anal.handleResult(new File(args[0]));
        } else {
            // Without arguments, a fixed directory is scanned with FPS 90, bins of 1 and scores
            // clamped at 150.
            FPS = 90;
            BIN_SIZE = 1.0f;
            MAX_SCORE = 150f;
            String dir = "Y:\\Z3ELP\\GAME\\HOK\\";
            anal.scanCurrentDir(dir);
            anal.handleResult(new File(dir));
        }

    }

}
