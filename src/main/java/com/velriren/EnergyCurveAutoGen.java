/*
 * Reads per-cluster measurements of frequency, voltage and power, fits curves through them, and
 * writes one generated cluster table per cluster. doAutoFitting loads EnergyConfig records keyed
 * by cluster and may seed each output from an existing ClusterConfig map. It then calls
 * doVoltageFreqFitting before doVoltagePowerFitting: the first clears the output lists and fills
 * frequency and voltage, and the second reads those lists to append power. Wherever a target
 * frequency exactly matches a measured one, the measured value replaces the fitted value. The
 * first cluster written truncates the output file and the rest append to it.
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
import java.util.HashMap;

public class EnergyCurveAutoGen {
    /**
     * Set once the range-mismatch warning has printed, so doAutoFitting reports it at most once
     * per instance rather than once per cluster.
     */
    boolean checkWarning = false;

    /**
     * Measured input for one cluster. mFreqMhz, mVolMv and mPower are parallel lists indexed by
     * measurement, and minFreq, maxFreq and freqStep define the generated frequency grid. A
     * non-empty mTargetFreqMhz replaces that grid.
     */
    public static class EnergyConfig {
        int mCluster = 0;
        float minFreq;
        float maxFreq;
        float freqStep;
        float minVol;
        float maxVol;
        ArrayList<Float> mFreqMhz;
        ArrayList<Float> mVolMv;
        ArrayList<Float> mPower;
        ArrayList<Float> mTargetFreqMhz;

        public EnergyConfig() {
            mFreqMhz = new ArrayList<Float>();
            mVolMv = new ArrayList<Float>();
            mPower = new ArrayList<Float>();
            mTargetFreqMhz = new ArrayList<Float>();
        }

        public void writeToFile(BufferedWriter bw) throws IOException {
            String s = Util.storeToString(EnergyConfig.class.getName(), this);
            bw.write(s);
            bw.newLine();
        }

        public String dumpToString() {
            return Util.storeToString(EnergyConfig.class.getName(), this);
        }

        public static EnergyConfig createFromString(String content) {
            return (EnergyConfig)Util.createFromString(content);
        }

        /**
         * Writes this record as one line; append=false truncates fileName first. Errors are
         * printed and swallowed, so callers get no failure signal.
         */
        public void dumpToFile(boolean append, String fileName) {
            try {
                FileOutputStream fis = new FileOutputStream(fileName, append);
                OutputStreamWriter fsr = new OutputStreamWriter(fis,"utf-8");

                BufferedWriter wr = new BufferedWriter(fsr);
                writeToFile(wr);

                wr.flush();
                wr.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns null only when the file does not exist; a read or parse error partway through
         * prints a trace and returns the clusters parsed so far. Only lines starting with '<' are
         * parsed, and a later line for the same cluster replaces an earlier one.
         */
        public static HashMap<Integer, EnergyConfig> restoreFromFile(String fileName) {
            HashMap<Integer, EnergyConfig> list = new HashMap<Integer, EnergyConfig>();
            try {
                File f = new File(fileName);
                if (!f.exists())
                    return null;

                FileInputStream fis = new FileInputStream(fileName);
                InputStreamReader fsr = new InputStreamReader(fis,"utf-8");
                BufferedReader reader = new BufferedReader(fsr);
                String line = null;

                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("<")) {
                        EnergyConfig r = EnergyConfig.createFromString(line);
                        list.put(r.mCluster, r);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return list;
        }
    }

    /**
     * Fits voltage as a quadratic in frequency from the measured points, then evaluates it at each
     * target frequency into clConfig.
     */
    private void doVoltageFreqFitting(EnergyConfig in, ClusterConfig clConfig) {
        CurveFittingHelper helper = CurveFittingHelper.getInstance();
        helper.setMaxPolynomial(2);

        double[] freqList = Util.FloatlistToDoubleArray(in.mFreqMhz);
        double[] volMvList = Util.FloatlistToDoubleArray(in.mVolMv);
        CurveFittingHelper.PolynomialFittingResult r = helper.polynomialCurveFitting(freqList, volMvList, 2);

        ArrayList<Float> targetFreqList = null;
        // With no explicit targets, steps from minFreq by freqStep while not above maxFreq, then
        // adds maxFreq if the last step missed it. For example, 600 to 2350 by 100 gives 600, 700
        // … 2300, then 2350. freqStep must be positive and minFreq must not exceed maxFreq, or the
        // loop does not end or the list is empty when its last element is read.
        if (in.mTargetFreqMhz.size() == 0) {
            targetFreqList = new ArrayList<Float>();
            float freq = in.minFreq;
            while (freq <= in.maxFreq) {
                targetFreqList.add(freq);
                freq += in.freqStep;
            }

            if (targetFreqList.get(targetFreqList.size()-1) != in.maxFreq)
                targetFreqList.add(in.maxFreq);
        } else
            targetFreqList = in.mTargetFreqMhz;

        // Clears all four output lists, including any loaded from a config file, so
        // doVoltagePowerFitting must run after this and append onto the freshly emptied mPower.
        clConfig.mFreqMhz.clear();
        clConfig.mCosts.clear();
        clConfig.mVolMv.clear();
        clConfig.mPower.clear();

        for (int i = 0; i < targetFreqList.size(); i++) {
            float freqTemp = targetFreqList.get(i);
            float vol = (float)r.predict(freqTemp);
            // An exactly matching measured frequency keeps its measured voltage instead of the
            // fitted one. Matching is exact float equality, so 1300.0 matches but 1299.99 uses the
            // fit.
            if (in.mFreqMhz.contains(freqTemp)) {
                for (int k = 0; k < in.mFreqMhz.size(); k++) {
                    if (in.mFreqMhz.get(k) == freqTemp) {
                        vol = in.mVolMv.get(k);
                        break;
                    }
                }
            }

            clConfig.mFreqMhz.add(freqTemp);
            clConfig.mVolMv.add(vol);
        }
    }

    /**
     * Fits power as a quadratic in V·V·f/1,000,000 and evaluates it at each frequency/voltage pair
     * that doVoltageFreqFitting left in clConfig.
     */
    private void doVoltagePowerFitting(EnergyConfig in, ClusterConfig clConfig) {
        CurveFittingHelper helper = CurveFittingHelper.getInstance();
        helper.setMaxPolynomial(2);

        double[] data = new double[in.mVolMv.size()];
        for (int i = 0; i < in.mVolMv.size(); i++) {
            float vol = in.mVolMv.get(i);
            // For 550 mV at 600 MHz the term is 550·550·600/1,000,000 = 181.5, paired with the
            // measured power 120.402.
            data[i] = 1.0f*vol*vol*in.mFreqMhz.get(i)/1000000.0f;
        }
        double[] power = Util.FloatlistToDoubleArray(in.mPower);
        CurveFittingHelper.PolynomialFittingResult r = helper.polynomialCurveFitting(data, power, 2);

        // use the fitting result to predict power for the target frequencies
        for (int k = 0; k < clConfig.mFreqMhz.size(); k++) {
            float vol = clConfig.mVolMv.get(k);
            float freq = clConfig.mFreqMhz.get(k);
            double dataTemp = 1.0f*vol*vol*freq/1000000.0f;
            float powerOut = (float) r.predict(dataTemp);

            // As with voltage, a measured frequency reports its measured power, so generated
            // tables pass through the input points.
            if (in.mFreqMhz.contains(freq)) {
                for (int j = 0; j < in.mFreqMhz.size(); j++) {
                    if (in.mFreqMhz.get(j) == freq) {
                        powerOut = in.mPower.get(j);
                        break;
                    }
                }
            }

            // Prints one row per target in GHz, MHz, mV and power, matching the header printed in
            // doAutoFitting.
            System.out.println((1.0f*freq/1000)
                                + "\t" +freq
                                +"\t " + vol
                                + "\t " + powerOut);
            clConfig.mPower.add(powerOut);
        }
    }

    /**
     * Runs the whole pipeline for one input file. An empty outFile becomes file + ".config". An
     * empty configFile starts every cluster from a new ClusterConfig; otherwise clusters found in
     * that file are reused, so their other fields carry into the output.
     */
    public void doAutoFitting(String file, String outFile, String configFile) {
        System.out.println("autoFitting for " +file);
        HashMap<Integer,EnergyConfig> list = EnergyConfig.restoreFromFile(file);
        if (list == null) {
            System.out.println("no such file: " + file);
            return;
        }

        if (outFile.trim().equals(""))
            outFile = file + ".config";
        HashMap<Integer, ClusterConfig> configs = new HashMap<Integer, ClusterConfig>();
        if (!configFile.trim().equals(""))
            configs = ClusterConfig.restoreFromFile(configFile);

        // HashMap iteration order decides which cluster is written first, and only that one
        // truncates the output file.
        boolean append = false;
        for (EnergyConfig f : list.values()) {
            // Warns when the first measured frequency is not minFreq or the last is not maxFreq,
            // since the generated grid then does not start and end on measured points.
            if (!checkWarning)
                if (f.mFreqMhz != null && (f.mFreqMhz.get(0)!=f.minFreq || f.mFreqMhz.get(f.mFreqMhz.size()-1)!=f.maxFreq)) {
                    System.out.println(file + " Incorrect input configuration?");
                    checkWarning = true;
                }

            ClusterConfig outConfig = null;
            if (configs != null)
                outConfig = configs.get(f.mCluster);
            if (outConfig == null)
                outConfig = new ClusterConfig();

            System.out.println("AutoGen for cluster " + f.mCluster);
            System.out.println( "freqGhz \t freqMhz \t voltageMv \t PowerMw");
            outConfig.mCluster = f.mCluster;
            doVoltageFreqFitting(f, outConfig);
            doVoltagePowerFitting(f, outConfig);
            outConfig.dumpToFile(append, outFile);
            append = true;
        }
    }

    /**
     * Round-trip check that writes a four-point cluster, reads the file back and re-serializes it.
     * It prints "good" when both strings match, and otherwise prints both strings.
     */
    public static void unitTest() {
        EnergyConfig e = new EnergyConfig();
        e.mCluster = 0;
        e.mFreqMhz.add(600.0f);
        e.mFreqMhz.add(1300.0f);
        e.mFreqMhz.add(1800.0f);
        e.mFreqMhz.add(2350.0f);
        e.mVolMv.add(550.0f);
        e.mVolMv.add(650.0f);
        e.mVolMv.add(750.0f);
        e.mVolMv.add(900.0f);
        e.mPower.add(120.402f);
        e.mPower.add(280.782f);
        e.mPower.add(483.0f);
        e.mPower.add(866.0f);

        e.maxFreq = 2350.0f;
        e.minFreq = 600.0f;
        e.minVol = 550.0f;
        e.maxVol = 1000.0f;
        e.freqStep = 100.0f;

        e.dumpToFile(false, "benchmark/em/test.txt");

        String out = Util.readFiletoString("benchmark/em/test.txt");
        EnergyConfig f = EnergyConfig.createFromString(out);
        String dumpS = f.dumpToString();
        if (out.trim().equals(dumpS.trim()))
            System.out.println("good");
        else {
            System.out.println(dumpS);
            System.out.println(out);
        }
    }

    /**
     * With no arguments, uses built-in paths. Otherwise it expects at least three arguments
     * (input, output and config paths), where an empty output or config argument falls back to the
     * defaults in doAutoFitting.
     */
    public static void main(String[] args) {
        EnergyCurveAutoGen e = new EnergyCurveAutoGen();
        if (args.length == 0)
            e.doAutoFitting("benchmark/em/pd_1125.txt", "", "benchmark/em/z3_target_hunter_2.55_elp0_2.55_no_elp1.txt");
        else
            e.doAutoFitting(args[0], args[1], args[2]);
    }
}
