/*
 * Projects per-frame energy for one trace directory under each CPU config file and target frame
 * rate. work scans or restores parsed systrace results and pools per-frame loading across traces.
 * It turns that loading into per-frame power and dumps power, frequency and FPS stats beside the
 * directory. doConfigDirScanWork runs work for every config whose name ends in txt at 60, 90 and
 * 120 fps and writes one summary row per config. The static parser and EnergyAnalysis settings are
 * replaced on each call.
 */
package com.velriren;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class Z3SceneEnergyProjection {
    private static float MID_CPU_SPECINT                        = 32.79f;
    /**
     * Rates swept for each config; both header builders emit one column group per entry.
     */
    private static int[] sTargetFps = {60, 90, 120};


    /**
     * First header row: a leading tab, then each rate followed by eight tabs.
     */
    private String getFpsConfigString() {
        String s = "\t";
        for (int i = 0; i < sTargetFps.length; i++) {
            s += sTargetFps[i] + "\t \t \t \t \t \t \t \t" ;
        }
        return s;
    }

    /**
     * Second header row: seven column names per rate, each followed by a tab.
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
     * goes to totalAvgPowerStat.result inside traceDir.
     */
    public void doConfigDirScanWork(String traceDir, String confdir, float midSpec, boolean force) {
        File traceDirFile = new File(traceDir);
        File woringDir = new File(confdir);
        File[] files = woringDir.listFiles(new TxtFilter());
        List<File> sortfiles = Arrays.asList(files);
        // Case-sensitive, character-wise name order, so "10.txt" sorts before "9.txt".
        Collections.sort(sortfiles, new Comparator<File>() {
            public int compare(File o1, File o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        String avgStatFile = traceDir + "/totalAvgPowerStat.result";
        Util.appendStringToFile(""+traceDirFile.getName(), avgStatFile, false);
        Util.appendStringToFile(getFpsConfigString(), avgStatFile, true);
        Util.appendStringToFile(getPowerConfigString(), avgStatFile, true);


        for(File file : sortfiles) {
            String configPath = confdir + "/" + file.getName();
            File configFile = new File(configPath);
            String configResult = configFile.getName();
            // Three work calls per config; when force is true, each of those calls rescans the
            // trace directory.
            for (int i = 0; i < sTargetFps.length; i++) {
                PowerAnalysisResult total = work(traceDir, midSpec, sTargetFps[i], configPath, force);
                configResult += total.getSummaryPowerString();
            }
            Util.appendStringToFile(configResult, avgStatFile, true);
        }
        System.out.println("energy analysis done");
    }

    /**
     * Loads each ".total_summary" file in dir into results, keyed by file name; list returns null
     * if dir is not a directory.
     */
    public void restoreSystraceResults(String dir,
                                       HashMap<String, SystraceParseResult> results) {
        File woringDir = new File(dir);
        String[] files = woringDir.list();
        for (String str : files) {
            if (str.endsWith(".total_summary")) {
                SystraceParseResult r = SystraceParseResult.restoredFromFile(woringDir + "/" + str);
                results.put(str, r);
                System.out.println("restored Result from :" + woringDir + "/" + str);
            }
        }
    }

    public PowerAnalysisResult work(String workDir, float midSpec, int fps,
                                    String configPath, boolean force) {
        // A midSpec of 0 keeps the parser's current mid spec.
        if (midSpec != 0)
            SystraceParser.setMidSpecint(midSpec);
        EnergyAnalysis.setConfigPath(configPath);
        EnergyAnalysis.setFps(fps);
        SystraceParser sp = SystraceParser.getInstance();
        HashMap<String, SystraceParseResult> results = new HashMap<String, SystraceParseResult>();

        System.out.println("starting  analysis " + workDir + "  energy for " + configPath + "@ " + fps + "fps");
        // Either force or the parser's own check triggers a fresh scan; otherwise the saved
        // ".total_summary" files are loaded.
        if (force || sp.isScanDirNeeded(workDir)) {
            sp.scanCurrentDir(workDir, 20, true, false, false, results, false, false);
        } else {
            restoreSystraceResults(workDir, results);
        }

        // Deletes the leftover result file; its absolute path becomes the base name for the three
        // dumps below.
        File traceResult = new File(workDir + "/total_systrace_results");
        if (traceResult.exists()) {
            traceResult.delete();
        }

        PerFrameLoadingResult totalLoading = new PerFrameLoadingResult();
        for (String key : results.keySet()) {
            SystraceParseResult r = results.get(key);
            totalLoading.appendFrames(r.mPerFrameLoading);
        }
        PowerAnalysisResult totalPower = new PowerAnalysisResult();

        System.out.println("update Frame power...");
        File file = new File(workDir);
        // Passes only the directory's last name, not its full path, together with the rate.
        totalLoading.updateFramePower(totalPower, file.getName(), fps);

        File ConfigFile = new File(configPath);
        // For example, workDir "t", rate 60 and config "c.txt" give the absolute form of
        // "t/total_systrace_results.statpower.60fps_c.txt"; the frequency stats and FPS stats
        // share the matching "otherstat" path.
        String finalStatFile = traceResult.getAbsolutePath() + ".statpower." + fps + "fps_"
                + ConfigFile.getName();
        String freqStatFile = traceResult.getAbsolutePath() + ".otherstat." + fps + "fps_"
                + ConfigFile.getName();

        totalPower.dumpToFile(finalStatFile);
        totalPower.dumpFreqStatsToFile(freqStatFile);
        totalPower.dumpFPSToFile(freqStatFile);

        System.out.println("" + totalPower.mPower.size() + "Frame analysised.");
        return totalPower;
    }

    public static void main(String[] args) {
        Z3SceneEnergyProjection anal = new Z3SceneEnergyProjection();

        // Defaults for missing arguments; force starts as true, so a run without that argument
        // rescans. Arguments are positional: directory, mid spec, config path, fps, force,
        // config-dir flag.
        int fps               = 90;
        float spec            = 38;
        boolean force         = true;
        String path           = "benchmark/EAS/z3_hunter_2.55_elp0_2.55_no_elp1.txt";
        boolean confdir       = false;
        if (args.length > 0) {
                        /*build from command line*/
            if (args.length > 1) {
                spec = Float.parseFloat(args[1].trim());
            }

            if (args.length > 2) {
                path = args[2].trim();
            }

            if (args.length > 3) {
                fps = Integer.parseInt(args[3].trim());
            }

            if (args.length > 4) {
                // Only "true" in any letter case turns force on; any other text turns it off.
                force = Boolean.parseBoolean(args[4].trim());
            }

            if (args.length > 5) {
                confdir = Boolean.parseBoolean(args[5].trim());
            }


            System.out.println("Z3SceneEnergyProjection: scan directory="
                    + args[0] + ", mid spec = " + spec+
                    ", arch config=" + path + ", fps = " + fps + (force ? ", Force scan trace" : "")
                    + (confdir ? ", scan config dir" : ""));
            // In config-dir mode the fps argument has no effect, because every rate in sTargetFps
            // is run.
            if(confdir) {
                anal.doConfigDirScanWork(args[0], path, spec, force);
            }else {
                anal.work(args[0], spec, fps, path, force);
            }
        } else {
            // With no arguments, sweeps a fixed trace directory against a fixed config directory.
            anal.doConfigDirScanWork("benchmark\\test\\concurrent\\merged\\", "benchmark\\test\\", spec, force);
        }

    }

    private class TxtFilter implements FilenameFilter {
        @Override
        public boolean accept(File filePath, String fileName) {
            return isTxt(fileName);
        }

        boolean isTxt(String fileName) {
            // Accepts names whose lowercased form ends in "txt", such as "a.TXT".
            if (fileName.toLowerCase().endsWith("txt")) {
                return true;
            }
            return false;
        }
    }



}
