/*
 * Projects energy for a master and a slave trace directory run together, for each CPU config file
 * and target frame rate. work scans or restores parsed systrace results for both directories and
 * pools their per-frame loading. It then merges the slave frame stats into the master ones,
 * computes merged per-frame power and dumps stat files beside the master directory.
 * doConfigDirScanWork calls work for every config whose name ends in txt at 60, 90 and 120 fps,
 * and writes one summary row per config. The EnergyAnalysis and SystraceParser settings are static
 * and replaced by each work call, so calls run one after another.
 */
package com.velriren;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Z3ConcurrentSceneEnergyProjection {
    private static float MID_CPU_SPECINT                        = 32.79f;
    /**
     * Frame rates swept for each config by doConfigDirScanWork; both header builders emit one
     * column group per entry, so adding a rate widens the headers and every summary row.
     */
    private static int[] sTargetFps = {60, 90, 120};


    /**
     * Builds the first header row: a leading tab, then each rate followed by eight tabs, giving
     * "\t60", eight tabs, "90", eight tabs, "120", eight tabs.
     */
    private String getFpsConfigString() {
        String s = "\t";
        for (int i = 0; i < sTargetFps.length; i++) {
            s += sTargetFps[i] + "\t \t \t \t \t \t \t \t" ;
        }
        return s;
    }

    /**
     * Builds the second header row: the same seven column names repeated once per target rate,
     * each name followed by a tab.
     */
    private String getPowerConfigString() {
        String s = "\t";
        for (int i = 0; i < sTargetFps.length; i++) {
            s += "temp(c) \t shellTemp(c)\t  fps \t  shareBuck(mw) \t fpsStdVar \t fpsstdvarInterval\t fpsinterval\t"  ;
        }
        return s;
    }

    /**
     * confdir must be an existing directory, because listFiles returns null otherwise; the summary
     * file is written into traceDir, while slaveTraceDir and force are passed through to every
     * work call.
     */
    public void doConfigDirScanWork(String traceDir, String slaveTraceDir,String confdir, float midSpec, boolean force) {
        File traceDirFile = new File(traceDir);
        File woringDir = new File(confdir);
        File[] files = woringDir.listFiles(new TxtFilter());
        List<File> sortfiles = Arrays.asList(files);
        // Sorts in place with String.compareTo on the bare name, which is case-sensitive and
        // character-wise, so "B.txt" comes before "a.txt" and "10.txt" before "9.txt".
        Collections.sort(sortfiles, new Comparator<File>() {
            public int compare(File o1, File o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        String avgStatFile = traceDir + File.separator + "totalAvgMergedPowerStat.result";
        // The first write passes false and the later ones true; the file starts with the master
        // directory's name followed by the two header rows.
        Util.appendStringToFile(""+traceDirFile.getName(), avgStatFile, false);
        Util.appendStringToFile(getFpsConfigString(), avgStatFile, true);
        Util.appendStringToFile(getPowerConfigString(), avgStatFile, true);


        for(File file : sortfiles) {
            String configPath = confdir + File.separatorChar + file.getName();
            File configFile = new File(configPath);
            String configResult = configFile.getName();
            // Runs the whole analysis three times per config, once per rate, and appends each
            // summary string to a row that starts with the config file name.
            for (int i = 0; i < sTargetFps.length; i++) {
                PowerAnalysisResult total = work(traceDir, slaveTraceDir, midSpec, sTargetFps[i], configPath, force);
                configResult += total.getSummaryPowerString();
            }
            Util.appendStringToFile(configResult, avgStatFile, true);
        }
        System.out.println("energy analysis done");
    }

    /**
     * Fills results from the ".total_summary" files in dir, keyed by file name, and skips every
     * other entry; dir must be a directory, because list returns null otherwise.
     */
    public void restoreSystraceResults(String dir,
                                       HashMap<String, SystraceParseResult> results) {
        File woringDir = new File(dir);
        String[] files = woringDir.list();
        for (String str : files) {
            if (str.endsWith(".total_summary")) {
                SystraceParseResult r = SystraceParseResult.restoredFromFile(woringDir + File.separator + str);
                results.put(str, r);
                System.out.println("restored Result from :" + woringDir + File.separator + str);
            }
        }
    }

    public void restoreSystraceResults(String dir,
                                       HashMap<String, SystraceParseResult> results, int count) {
        restoreSystraceResults(dir, results);
        File woringDir = new File(dir);
        String[] files = woringDir.list();
        for (String str : files) {
            if(results != null && results.get(str) != null) {
                int threadCount = results.get(str).mThreadsResults.size();
            }
        }
    }

    public PowerAnalysisResult work(String workDir, String slaveDir, float midSpec, int fps,
                                    String configPath, boolean force) {
        // A midSpec of 0 leaves the parser's current mid spec in place.
        if (midSpec != 0)
            SystraceParser.setMidSpecint(midSpec);
        // These static settings stay set after return, so the next call with another config or
        // rate replaces them.
        EnergyAnalysis.setConfigPath(configPath);
        EnergyAnalysis.setFps(fps);
        SystraceParser sp = SystraceParser.getInstance();
        HashMap<String, SystraceParseResult> results = new HashMap<String, SystraceParseResult>();

        System.out.println("starting  analysis " + workDir + " energy for " + configPath + "@ " + fps + "fps");
        System.out.println("\tslave dir " + slaveDir);
        // The master directory is rescanned only when the parser reports that a scan is needed;
        // force is not consulted here, only for the slave directory below.
        if (sp.isScanDirNeeded(workDir)) {
            sp.scanCurrentDir(workDir, 20, true, false, false, results, false, false);
        } else {
            restoreSystraceResults(workDir, results);
        }

        // Removes any result file left in either directory; the master path also serves as the
        // base name of the stat files written at the end.
        File traceResult = new File(workDir + File.separator + "total_systrace_results");
        if (traceResult.exists()) {
            traceResult.delete();
        }


        File traceResultSlave = new File(slaveDir + File.separator + "total_systrace_results");
        if (traceResultSlave.exists()) {
            traceResultSlave.delete();
        }

        PerFrameLoadingResult totalLoadingMaster = new PerFrameLoadingResult();
        // Pools the per-frame loading of every master trace into one result, in HashMap iteration
        // order.
        for (String key : results.keySet()) {
            SystraceParseResult r = results.get(key);
            totalLoadingMaster.appendFrames(r.mPerFrameLoading);
        }


        /****pre frame power understanding **********/
        PowerAnalysisResult totalPowerMaster = new PowerAnalysisResult();
        System.out.println("update Frame power...");
        File fileMaster = new File(workDir);

        /****slave frame loading analysis *****/
        SystraceParser sp2 = SystraceParser.getNewInstance();
        HashMap<String, SystraceParseResult> results2 = new HashMap<String, SystraceParseResult>();

        // force rescans the slave directory even when restorable summaries exist there.
        if (force || sp2.isScanDirNeeded(slaveDir)) {
            sp2.scanCurrentDir(slaveDir, 3, true, false, false, results2, false, false, false, true);
        } else {
            restoreSystraceResults(slaveDir, results2);
        }

        PerFrameLoadingResult totalLoadingSlave = new PerFrameLoadingResult();
        for (String key : results2.keySet()) {
            SystraceParseResult r = results2.get(key);

            totalLoadingSlave.appendFrames(r.mPerFrameLoading);

            // Counts the thread ids of this slave trace that also occur in a master trace,
            // checking each master trace separately, so a tid present in two master traces counts
            // twice: slave tids {10, 11} against two master traces that each hold 10 give a count
            // of 2. The count restarts for every slave trace and is only printed.
            ArrayList<Integer> set = null ;
            int count = 0;
            for (String key2 : results.keySet()) {
                SystraceParseResult r2 = results.get(key2);
                set = new ArrayList<Integer>(r2.mThreadsResults.keySet());
                for (Map.Entry<Integer, SystraceParseResult.ThreadResult> entry : r.mThreadsResults.entrySet()) {
                    Integer tid = entry.getKey();
                    SystraceParseResult.ThreadResult val = entry.getValue();
                    if (set.contains(tid)) {
                        count++;
                        System.out.println("same process: " + val.mThreadName);
                    }
                }
            }
            System.out.println("same process count: " + count);

        }

        /****pre slave frame power understanding *******/
        PowerAnalysisResult totalPowerSlave = new PowerAnalysisResult();
        System.out.println("update Slave Frame power...");
        File fileSlave = new File(slaveDir);
        // Slave power is filled first because updateMergedFramePower takes totalPowerSlave
        // together with the master loading, and the slave frame stats are merged into that loading
        // before the master power is updated.
        totalLoadingSlave.updateFramePower(totalPowerSlave, fileSlave.getName(), fps);

        totalLoadingMaster.mergeFrameStats(totalLoadingSlave, fps);
        totalLoadingMaster.updateMergedFramePower(totalPowerMaster, totalPowerSlave, fileMaster.getName(), fps);




        File ConfigFile = new File(configPath);
        // For example, workDir "m", rate 90 and config "c.txt" give the absolute form of
        // "m/total_systrace_results.mergedstatpower.90fps_c.txt"; the frequency stats and FPS
        // stats both go to the matching "mergedotherstat" path.
        String finalStatFile = traceResult.getAbsolutePath() + ".mergedstatpower." + fps + "fps_"
                + ConfigFile.getName();
        String freqStatFile = traceResult.getAbsolutePath() + ".mergedotherstat." + fps + "fps_"
                + ConfigFile.getName();

        totalPowerMaster.dumpToFile(finalStatFile);
        totalPowerMaster.dumpFreqStatsToFile(freqStatFile);
        totalPowerMaster.dumpFPSToFile(freqStatFile);

        System.out.println("" + totalPowerMaster.mPower.size() + " Frame analysised.");
        return totalPowerMaster;
    }

    public static void main(String[] args) {
        Z3ConcurrentSceneEnergyProjection anal = new Z3ConcurrentSceneEnergyProjection();

        // Defaults for missing arguments. Arguments are positional: directory, mid spec, config
        // path, fps, force, config-dir flag, slave directory, so setting fps requires giving spec
        // and path first.
        int fps               = 90;
        float spec            = 38;
        boolean force         = false;
        String path           = "benchmark/test/z3_b0_1.8_disable_elp1.txt";
        boolean confdir       = false;
        String slaveDir       = "benchmark/test/concurrent/slave";
        if (args.length > 0) {
                        /*build from command line*/
            if (args.length > 1) {
                spec = Float.parseFloat(args[1].trim());
            }

            if (args.length > 2) {
                path = Util.format(args[2].trim());
            }

            if (args.length > 3) {
                fps = Integer.parseInt(args[3].trim());
            }

            if (args.length > 4) {
                // Boolean.parseBoolean yields true only for "true" in any letter case; anything
                // else, including "1", means false.
                force = Boolean.parseBoolean(args[4].trim());
            }

            if (args.length > 5) {
                confdir = Boolean.parseBoolean(args[5].trim());
            }
            if (args.length > 6) {
                slaveDir = Util.format(args[6].trim());
            }


            System.out.println("Z3SceneEnergyProjection: scan directory="
                    + args[0] + ", mid spec = " + spec+
                    ", arch config=" + path + ", fps = " + fps + (force ? ", Force scan trace" : "")
                    + (confdir ? ", scan config dir" : ""));
            // In config-dir mode, path names a directory of configs and the fps argument has no
            // effect, since every rate in sTargetFps is run.
            if(confdir) {
                anal.doConfigDirScanWork(args[0], slaveDir, path, spec, force);
            }else {
                anal.work(args[0], slaveDir, spec, fps, path, force);
            }
        } else {
            // With no arguments, sweeps fixed master, slave and config directories.
            anal.doConfigDirScanWork("benchmark\\test\\concurrent\\master\\",
                    "benchmark\\test\\concurrent\\slave\\", "benchmark\\test\\", spec, force);
        }

    }

    private class TxtFilter implements FilenameFilter {
        @Override
        public boolean accept(File filePath, String fileName) {
            return isTxt(fileName);
        }

        boolean isTxt(String fileName) {
            // Accepts any name whose lowercased form ends in "txt", so "a.TXT" passes.
            if (fileName.toLowerCase().endsWith("txt")) {
                return true;
            }
            return false;
        }
    }



}
