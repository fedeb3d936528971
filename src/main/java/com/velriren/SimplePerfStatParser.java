/*
 * Reads simpleperf stat text dumps, turns each run's counter lines into a SimplePerfRecord, and
 * writes per-frequency tables with curve fits. main calls parseWholeDir, which calls
 * parseConFigDir for each configuration directory. That method calls parse on every .perfstat
 * file; parse feeds counters through handlePmuCounter and then calls updateStats to derive ratios.
 * Records are grouped by run name into simplePerfResult objects that key them by frequency and
 * merge duplicates. dump writes each group as a table through Util.convertToString and appends
 * CurveFittingHelper fits. analysis is a separate single-file path that keeps its records in
 * mResults.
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
import java.util.Iterator;

public class SimplePerfStatParser {

    /**
     * Collects the records of one run name across frequencies; each record's freq is its key, so
     * one entry exists per frequency.
     */
    public static class simplePerfResult {
        public String name;
        /**
         * Guarded by synchronizing on the map itself in addRecord, getRecord and the fitting pass;
         * dump iterates it without that lock.
         */
        HashMap<Long, SimplePerfRecord> mData = new HashMap<Long, SimplePerfRecord>();
        public simplePerfResult(String name) {
            this.name = name;
        }

        /**
         * A second record with an already-present freq is summed into the stored one, and its
         * ratios are recomputed; otherwise the incoming object itself becomes the stored entry.
         */
        public void addRecord(SimplePerfRecord r) {
            synchronized (mData) {
                SimplePerfRecord curr =  mData.get(r.freq);
                if (curr != null) {
                    curr.append(r);
                    curr.updateStats();
                }else {
                    mData.put(r.freq, r);
                }
            }
        }

        /**
         * Fits runtime and cycles against frequency over every stored record and returns the
         * report text, or "" when fitting is skipped or any fit throws.
         */
        private String dumpFreqFittingIfNeeded() {
            // Arrays are sized before the lock is taken, so they assume no record is added between
            // sizing and filling.
            double freq2[] = new double[mData.size()];
            double freq[] = new double[mData.size()];
            double totalCycles[] = new double[mData.size()];
            double totalTime[] = new double[mData.size()];

            synchronized (mData) {
                int i = 0;
                for (Long f : mData.keySet()) {
                    SimplePerfRecord r = mData.get(f);
                    // One record with zero cycles or zero running time aborts the whole fit, not
                    // just that frequency, because the arrays would hold an unfilled zero row.
                    if (r.totalCycle == 0 || r.totalRunningMs == 0) {
                        System.out.println("Skip freq fitting due to bad values for freq:"+f);
                        return "";
                    } else {
                        freq[i] = ((float) f.longValue());
                        // Inverse frequency scaled by 1e9, so fitting time against it gives T = a
                        // + b*(1e9/freq); for freq 2,000,000,000 the value is 0.5.
                        freq2[i] = ((float) 1000000000) / f.longValue();
                        totalCycles[i] = ((float) r.totalCycle);
                        totalTime[i] = 1.0 *r.totalRunningMs;
                        i++;
                    }
                }
            }

            CurveFittingHelper.PowerFittingResult fr_power;
            CurveFittingHelper helper;
            CurveFittingHelper.PolynomialFittingResult fr2;
            CurveFittingHelper.PolynomialFittingResult fr_t;

            StringBuilder sb = new StringBuilder();

            try {
                // Runtime against raw frequency goes to Util's power fit; its result object is
                // printed through string concatenation.
                fr_power = Util.genPowerFittingResult(freq,totalTime);
                helper = CurveFittingHelper.getInstance();
                // First-degree polynomial, i.e. a straight line of total cycles over frequency.
                fr2 = helper.polynomialCurveFitting(freq, totalCycles, 1);
                fr_t = helper.polynomialCurveFitting(freq2, totalTime, 1);

                sb.append("For freq-TotalRuntime(Power Fitting origin): " + fr_power + "\n");
                // Multiplying the fitted slope back by 1e9 undoes the scaling of freq2, so a slope
                // of 2 prints as 2.0E9 times freq^-1.
                sb.append("For freq-TotalRuntime(T = a +b/freq): y = " + fr_t.coefficients[1]*1e9 + " * freq^-1 + " + fr_t.coefficients[0] + ", R2 = "+fr_t. determination + "\n");
                sb.append("for freq-TotalCycle: " + fr2 + "\n" );
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("Exception in freq-fitting...");
                return "";
            }
            return sb.toString();
        }

        /**
         * Returns null when no record exists for that frequency.
         */
        public SimplePerfRecord getRecord(Long freq) {
            SimplePerfRecord r = null;
            synchronized (mData) {
                r = mData.get(freq);
            }
            return r;
        }

        public void dump(String filePath) {
            saveParseResultToFile(mData, filePath);
        }

        /**
         * Overwrites the file; rows follow HashMap key order, so frequencies are not sorted.
         */
        private void saveParseResultToFile(HashMap<Long, SimplePerfRecord> results, String outPutFilePath) {
            try {
                FileOutputStream fis = new FileOutputStream(outPutFilePath, false);
                OutputStreamWriter fsr = new OutputStreamWriter(fis, "utf-8");
                BufferedWriter wr = new BufferedWriter(fsr);
                boolean needHeadInfo = true;
                // The header comes from whichever record is iterated first; all records share the
                // same field layout, so any one serves.
                for (Long freq : results.keySet()) {
                    SimplePerfRecord r = results.get(freq);
                    if (needHeadInfo) {
                        String head = r.getHeader();
                        wr.write(head);
                        wr.newLine();
                        needHeadInfo = false;
                    }
                    r.writeToFileNice(wr);
                }

                // The fitting report goes after a blank line below the table, and may be empty.
                wr.newLine();
                wr.write(dumpFreqFittingIfNeeded());

                wr.flush();
                wr.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds raw PMU counters for one run or the sum of several runs, plus ratios that are valid
     * only after updateStats has run on the current totals.
     */
    public static class SimplePerfRecord {
        public String name;
        public  long L1IAccess;
        public  long L1DAccess;
        public  long L2Access;
        public  long L3Access;

        public  long L1IMiss;
        public  long L1DMiss;
        public  long L2Miss;
        public  long L3Miss;

        public long LlcAccess;
        public  long llcMiss;

        public long BrRetiredMissPredict;

        public  long freq;
        public  double time;
        public  long totalCycle;

        public long branchMiss;
        public  long stallCycle;
        public long stallFrontEndCycle;
        public  long stallbackEndCycle;
        public long effectiveCycle;
        public long instructions;
        public long speculativeInstrs;

        public double effectiveRate;
        public double stallRate;
        public double fStallRate;
        public double bStallRate;

        public long branchPredict;
        public double branchMissRate;
        public long L1MissOuter;
        public long L1MissInner;

        public double ipc;
        public double eipc;

        public double cpi;
        public double ecpi; //Effective CPI
        public double fscpi; //FrontEnd Stall CPI
        public double bscpi; // backEnd Stall CPI,
        public double ASCPI; //All Stall CPI

        public double bmpi;

        public  double bpi;
        public double L1Ipi;
        public double L1IMpi;
        public double L1Dpi;
        public double L1DMpi;
        public double L2pi;
        public double L3pi;

        public  double L1IMissRate;
        public  double L1DMissRate;
        public double L1MissRateGen;

        public double L2MissRate;

        public double L3MissRate;

        public double LlcMissRate;

        public  double totalRunningMs;
        public  double totalStallMs;
        public  double totalFrontStallMs;
        public  double totalBackEndStallMs;
        public  double totalEffectiveMs;

       /* ARM Cortex-A73
        8	Memory	Size	1	2MB
	    1.1	L1D cache	Latency	1	4 clock	3-5 mops
        2.1	L2 cache	Latency	1	12 clock	actual 12
        3.1	L3 cache	Latency	1certain	38 clock	2-16MB

        Cortex -A53
        8	Memory	Size	1	0.5MB
        1.1	L1D cache	Latency	1	2 clock	5 mops
        2.1	L2 cache	Latency	1	10 clock	lite MB actual 9
        3.1	L3 cache	Latency	1certain	28 clock	--care

        */

        public double stallCyclesPerAccessBig;
        /**
         * Filled by updateStats as expected cycles (and, below, nanoseconds) per memory access,
         * for the two latency sets in the comment above.
         */
        public double stallCyclesPerAccessLittle;
        public double stallNsPerAccessBig;
        public double stallNsPerAccessLittle;

       /**
        * Raw counters named here are passed to Util.convertToString for both the header and the
        * rows, so the output shows derived values rather than these totals.
        */
       private ArrayList<String> getIgnoreList() {
            ArrayList<String> ignoreList = new ArrayList<String>();
            ignoreList.add("L1IAccess");
            ignoreList.add("L1DAccess");
            ignoreList.add("L2Access");
            ignoreList.add("L3Access");
            ignoreList.add("L1IMiss");
            ignoreList.add("L1DMiss");
            ignoreList.add("L2Miss");
            ignoreList.add("L3Miss");
           ignoreList.add("LlcAccess");
           ignoreList.add("llcMiss");
            ignoreList.add("BrRetiredMissPredict");
            return ignoreList;
        }

       public SimplePerfRecord(String name) {
            this.name = name;
        }

        /**
         * Adds only raw counters and time; freq and every derived ratio are left as they were, so
         * updateStats must be called after merging.
         */
        public void append(SimplePerfRecord in) {
            L1IAccess+=in.L1IAccess;
            L1DAccess+=in.L1DAccess;
            L2Access+=in.L2Access;
            L3Access+=in.L3Access;

            L1IMiss+=in.L1IMiss;
            L1DMiss+=in.L1DMiss;
            L2Miss+=in.L2Miss;
            L3Miss+=in.L3Miss;

            totalCycle+=in.totalCycle;
            branchMiss+=in.branchMiss;
            stallCycle+=in.stallCycle;
            stallFrontEndCycle+=in.stallFrontEndCycle;
            stallbackEndCycle+=in.stallbackEndCycle;
            instructions+=in.instructions;
            time+=in.time;
            speculativeInstrs+=in.speculativeInstrs;

            llcMiss+=in.llcMiss;
            LlcAccess+=in.LlcAccess;
            L1MissInner+=in.L1MissInner;
            L1MissOuter+=in.L1MissOuter;
            branchPredict+=in.branchPredict;;
            BrRetiredMissPredict+=in.BrRetiredMissPredict;

        }

        /**
         * Each ratio is rewritten only when its guard holds; otherwise it keeps its earlier value,
         * which is zero on a fresh record.
         */
        public void updateStats() {
            // Requires both instruction and data accesses, because L1MissRateGen divides the
            // combined misses by the combined accesses.
            if(L1IAccess!=0 && L1DAccess!=0) {
                L1IMissRate = ((float) L1IMiss) / L1IAccess;
                L1MissRateGen = ((float) (L1DMiss + L1IMiss)) / (L1IAccess + L1DAccess);
                L1DMissRate = ((float) L1DMiss) / L1DAccess;
            }
            if (L2Access !=0) {
                L2MissRate = ((float)L2Miss)/  L2Access;
            }

            if (L3Access!=0){
                L3MissRate = ((float)L3Miss)/ L3Access;
            }

            if (LlcAccess!=0) {
                LlcMissRate = ((float) llcMiss) / LlcAccess;
            }


            // All time, per-instruction and latency values depend on these three counters, so a
            // run missing cycles, instructions or freq gets none of them.
            if (totalCycle != 0 && instructions !=0 && freq != 0) {
                ipc = ((float) instructions) / totalCycle;
                effectiveCycle = totalCycle - stallCycle;
                effectiveRate = ((float)effectiveCycle)/ totalCycle;

                // Cycles divided by freq; the result's unit depends on the unit of freq as set by
                // parse.
                totalRunningMs = ((float) totalCycle)/freq;
                totalStallMs = ((float) stallCycle)/freq;
                totalEffectiveMs = ((float)effectiveCycle)/freq;
                totalFrontStallMs = ((float) stallFrontEndCycle) /freq ;
                totalBackEndStallMs = ((float) stallbackEndCycle) /freq ;

                // stallCycle is the sum of the front-end and back-end stalls added in
                // handlePmuCounter, so ASCPI equals fscpi plus bscpi.
                ASCPI = ((float) stallCycle)/instructions;
                if (effectiveCycle !=0) {
                    eipc = ((float) instructions) / effectiveCycle;
                }
                stallRate = ((float)stallCycle)/totalCycle;
                fStallRate = ((float)stallFrontEndCycle)/totalCycle;
                bStallRate = ((float)stallbackEndCycle)/totalCycle;

                fscpi = ((float)stallFrontEndCycle)/instructions;
                bscpi = ((float)stallbackEndCycle)/instructions;
                bmpi = ((float)branchMiss)/instructions;

                if (branchPredict != 0) {
                    branchMissRate = ((float) branchMiss) / branchPredict;
                    bpi = ((float) branchPredict) / instructions;
                }

                cpi = ((float) totalCycle) / instructions;

                ecpi = ((float) effectiveCycle) / instructions;

                // cycleNs is 1,000,000 divided by freq, and ddrLatency converts a fixed 100 into
                // cycles by dividing it by cycleNs.
                double cycleNs = (1f / (1f *freq/1000000f));
                double ddrLatency = 100f / cycleNs;

                double l1 = 4f*(1f-L1MissRateGen);
                double l2 = 12f*(L1MissRateGen*(1f-L2MissRate));
                double l3 = 38f*(L1MissRateGen*L2MissRate*(1f-L3MissRate));
                double ddr = 100f*L3MissRate;

                // Weights each level's latency by the share of accesses served there. With L1 miss
                // 0.1 and L2 and L3 miss 0.5, the terms are 4*0.9=3.6, 12*0.05=0.6 and
                // 38*0.025=0.95, plus ddrLatency*0.025. A zero-access level keeps a zero miss
                // rate, so it absorbs all of its traffic.
                stallCyclesPerAccessBig = 4f *(1f-L1MissRateGen) + 12f*(L1MissRateGen*(1f-L2MissRate)) + 38f*(L1MissRateGen*L2MissRate*(1f-L3MissRate)) + ddrLatency*(L1MissRateGen*L2MissRate*L3MissRate);
                // Same blend as the big-core value, with the smaller latencies 2, 10 and 28 and
                // the same memory term.
                stallCyclesPerAccessLittle = 2f*(1f-L1MissRateGen) + 10f*(L1MissRateGen*(1f-L2MissRate)) + 28f*(L1MissRateGen*L2MissRate*(1f-L3MissRate)) + ddrLatency*(L1MissRateGen*L2MissRate*L3MissRate);

                stallNsPerAccessBig = stallCyclesPerAccessBig*cycleNs;
                stallNsPerAccessLittle = stallCyclesPerAccessLittle*cycleNs;

                // Per-instruction access and miss densities; these stay zero when the matching
                // counter was never seen.
                L1Ipi = ((float) L1IAccess) / instructions;
                L1Dpi = ((float) L1DAccess) / instructions;
                L2pi = ((float) L2Access) / instructions;
                L3pi = ((float) L3Access) / instructions;

                L1DMpi = ((float) L1DMiss) / instructions;
                L1IMpi = ((float) L1IMiss) / instructions;
            }
        }

        /**
         * The true flag makes Util.convertToString emit column names instead of this record's
         * values.
         */
        public String getHeader() {
            return Util.convertToString(SimplePerfRecord.class.getName(), this, true, getIgnoreList());
        }

        /**
         * Writes one row in the same column order as getHeader, followed by a newline.
         */
        public void writeToFileNice(BufferedWriter bw ) throws IOException{
            String s = Util.convertToString(SimplePerfRecord.class.getName(), this, false, getIgnoreList());
            bw.write(s);
            bw.newLine();
        }

    }


    /**
     * Returns the position of the first character that is neither a digit nor a comma, marking
     * where the counter name begins. If there is none, it returns 0, which yields an empty number
     * string.
     */
    private int getStartDigestIndex(String source) {
        char[] temp = source.toCharArray();
        int index = 0;
        for (int i = 0 ;i< temp.length;i++) {
            // Commas count as part of the number so thousands separators such as 1,234,567 stay in
            // the leading digits.
            if ((temp[i] > '9' || temp[i] < '0')  &&  temp[i]!=',') {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Only immediate subdirectories are processed, each as one configuration; plain files and a
     * missing path are ignored.
     */
    public void parseWholeDir(String dir) {
        File dirFile = new File(dir);
        if (dirFile.exists()) {
            File[] files = dirFile.listFiles();
            if (files != null) {
                for (File file : files) { //each is a configuration
                    if (file.isDirectory()) {
                        parseConFigDir(file.getPath());
                    }
                }
            }
        }
    }



    /**
     * Expects config/<frequency dir>/<name>.perfstat. Files with the same name in different
     * frequency directories end up in one result, keyed by the frequency parse reads from each
     * parent directory name.
     */
    public void parseConFigDir(String dir) {
        File dirFile = new File(dir);
        if (dirFile.exists()) {
            File[] files = dirFile.listFiles();
            if (files != null) {
                HashMap<String, simplePerfResult> configResult = new HashMap<String, simplePerfResult>(); //each file represents  config with frequency, like 200mhz
                for (File file : files) {
                    if (file.isDirectory()) {
                        File[] subFiles = file.listFiles();
                        if (subFiles!=null) {
                            for (File subFile: subFiles) {
                                String fileName = subFile.getName();
                                // Files without the .perfstat suffix, and files directly inside
                                // the configuration directory, are skipped.
                                if (fileName.endsWith(".perfstat")) { //each "sub file" represents one run
                                    // After the suffix is removed, everything up to and including
                                    // the first dot is dropped; "3.app.perfstat" becomes "app".
                                    String name = fileName.replace(".perfstat", "");
                                    int index = name.indexOf(".");
                                    if (index != -1) {
                                        name = name.substring(index+1);
                                    }
                                    simplePerfResult result = configResult.get(name);
                                    if (result == null) {
                                        result = new simplePerfResult(name);
                                        configResult.put(name, result);
                                    }

                                    // parse receives the grouped name, so every record in one
                                    // result carries the same name.
                                    SimplePerfRecord r = parse(subFile.getPath(), name);
                                    result.addRecord(r);
                                }
                            }
                        }

                    }
                }

                // Each name gets its own output file placed in the configuration directory, for
                // example app.statparse.
                for (String key : configResult.keySet()) {
                    simplePerfResult result = configResult.get(key);
                    String outputPath = dir + "/" + key + ".statparse";
                    result.dump(outputPath);
                }
            }
        }

    }

    /**
     * Used only by analysis; it persists across calls, and a later file with the same frequency
     * replaces the earlier entry.
     */
    private HashMap<Long, SimplePerfRecord> mResults = new HashMap<>();

    /**
     * Adds value to the field mapped to either the event name or the raw code; unlisted tags are
     * ignored. Aliases share a field, so repeated lines accumulate.
     */
    private void handlePmuCounter(SimplePerfRecord r, String pmu, long value) {

        switch (pmu) {
            case "instructions":
            case "r0x8": {
                r.instructions += value;
                break;
            }

            case "cpu-cycles":
            case "r0x11": {
                r.totalCycle += value;
                break;
            }

            case "raw-br-mis-pred":
            case "branch-misses":
            case "r0x10": {
                r.branchMiss += value;
                break;
            }

            case "raw-br-pred":{
                r.branchPredict += value;
                break;
            }

            // Both stall kinds also add to stallCycle, which keeps stallCycle equal to front-end
            // plus back-end stalls.
            case "stalled-cycles-frontend":
            case "r0x23": {
                r.stallFrontEndCycle += value;
                r.stallCycle += value;
                break;
            }

            case "stalled-cycles-backend":
            case "r0x24": {
                r.stallbackEndCycle += value;
                r.stallCycle += value;
                break;
            }

            case "r0x1": // Cache miss for L1I$
            case "raw-l1i-cache-refill":
            case "raw-l1-icache-refill":{
                r.L1IMiss += value;
                break;
            }

            case "r0x4": //Cache access for L1D$
            case "raw-l1d-cache":
            case "raw-l1-dcache":{
                r.L1DAccess+= value;
                break;
            }

            case "r0x14": //L1I$ access
            case "raw-l1i-cache":
            case "raw-l1-icache":{
                r.L1IAccess+= value;
                break;
            }

            case "r0x3": //Cache miss for L1D$
            case "raw-l1d-cache-refill":
            case "raw-l1-dcache-refill":{
                r.L1DMiss += value;
                break;
            }

            case "r0x17": //Cache miss for L2 unified
            case "raw-l2d-cache-refill":
            case "raw-l2-dcache-refill":{
                r.L2Miss += value;
                break;
            }

            case "r0x16":
            case "raw-l2d-cache":
            case "raw-l2-dcache":{
                r.L2Access += value;
                break;
            }


            case "r0x2a":
            case "r0x2A":
            case "raw-l3d-cache-refill":
            case "raw-l3-dcache-refill": {
                r.L3Miss += value;
                break;
            }

            case "r0x2b":
            case "raw-l3d-cache":
            case "raw-l3-dcache":{
                r.L3Access += value;
                break;
            }

            case "r0x36":{
                r.LlcAccess += value;
                break;
            }

            case "r0x37":{
                r.llcMiss += value;
                break;
            }

            case "r0x1b": {
                r.speculativeInstrs += value;
                break;
            }
            case "r0x44":{
                r.L1MissInner += value;
                break;
            }
            case "r0x45":{
                r.L1MissOuter += value;
                break;
            }


        }
    }

   /**
    * Sums every stats block in the file into one record, sets its frequency from the parent
    * directory name and derives its ratios. Returns null only if the file is missing; a parse
    * exception is printed and the blocks summed so far are still returned.
    */
   public SimplePerfRecord parse(String filePath, String name) {
       SimplePerfRecord total = new SimplePerfRecord(name);
       System.out.println("Parsing simpleperf stats for " + filePath+":@"+name);

       try {
            File f = new File(filePath);
            if (!f.exists()) {
                return null;
            }
            FileInputStream fis = new FileInputStream(filePath);
            InputStreamReader fsr = new InputStreamReader(fis, "utf-8");
            BufferedReader reader = new BufferedReader(fsr);
            String line;
            SimplePerfRecord r = null;
            boolean verboseMode = false;
            // A "Performance counter statistics" line starts a block, counter lines fill it, and
            // the "Total test time" line closes it by adding it to total.
            while (true) {
                line = reader.readLine();
                if (line == null) {
                    reader.close();
                    break;
                }
                if (line.startsWith("#")) {    // comments
                    continue;
                } else if (line.contains("Performance counter statistics")) {   //New Stats
                    // Counters read before the next start line go into this fresh record, so every
                    // block is summed separately before being appended.
                    r = new SimplePerfRecord(name);
                } else if (line.contains("Total test time")) {//New Stats End
                    // Removes the label and the unit and keeps the number of seconds, which
                    // becomes the time of the current block.
                    double time = Double.valueOf(line.replace("Total test time:", "").replace("seconds.", ""));
                    r.time = time;
                    total.append(r);
                } else if (line.trim().equals("") || line.contains("time_enabled")) {    // Skip empty line
                    // Any line with time_enabled switches the parser to verbose form for the rest
                    // of the file.
                    if (line.contains("time_enabled")) { //verbose
                        verboseMode = true;
                        //cpu-cycles(92.72%)[cpu_core]
                        int index = line.indexOf("(");
                        // The tag is the text before the first '(', so a suffix such as a
                        // percentage or a CPU label is dropped.
                        String tag = line.substring(0, index);
                        // After the first ':', the fields are count, time_enabled and time
                        // running, separated by commas.
                        String[] temp = line.substring(line.indexOf(":")+1).split(",");
                        long count = Long.valueOf(temp[0].replace("count", "").trim());
                        long timeEnabled = Long.valueOf(temp[1].replace("time_enabled","").trim());
                        long timeRunning = Long.valueOf(temp[2].replace("time running","").trim());

                        // Scales a multiplexed count up to the full enabled time; count 900 with
                        // 900 running out of 1000 enabled gives 900/0.9 = 1000.
                        float percent = ((float) timeRunning)/ timeEnabled;
                        count /= percent;
                        handlePmuCounter(r, tag, count);
                    }
                } else {
                    // Once verbose lines have appeared, plain-format lines are skipped, so the two
                    // formats are never both counted.
                    if (verboseMode)
                        continue;
                    // Removing all spaces joins the number and the name, for example "1,234
                    // cpu-cycles  # 1.2 GHz (100%)" becomes "1,234cpu-cycles#1.2GHz(100%)".
                    String trans = line.replace(" ", "");
                    // In that example the index is 5, so the number is "1,234" and the tag runs
                    // from index 5 to the '#', giving "cpu-cycles".
                    int index = getStartDigestIndex(trans) ;
                    String digest = trans.substring(0, index);
                    int pound = trans.indexOf('#');

                    long value = Long.valueOf(digest.replace(",",""));
                    String tag = trans.substring(index, pound);
                    String p = trans.substring(pound);
                    // Keeps the text from the first '(' after '#' and strips the brackets and '%';
                    // a decimal percentage makes Integer.valueOf throw and stops parsing.
                    p = p.substring(p.indexOf("("));
                    p = p.replace("(", "").replace(")", "").replace("%", "");
                    int percent = Integer.valueOf(p);
                    // Long arithmetic scales the count to full coverage; 1,000 counted at 50%
                    // becomes 2,000, with the remainder truncated.
                    value = (100 * value) / percent;
                    handlePmuCounter(r, tag, value);
                    continue;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Frequency comes only from the directory name, so files of one frequency must share a
        // directory.
        total.freq = Util.getFreqFromDirName(new File(filePath).getParentFile().getName());
        total.updateStats();
        return total;
    }


    /**
     * Solves a*f^2 + b*f + c = 0 with a and b as the negated fit coefficients and c built from
     * avgEffectiveCycle and the frame time. Both roots are printed and the second is returned; a
     * negative discriminant gives NaN.
     */
    public double predictFreqByFps(CurveFittingHelper.PolynomialFittingResult fr, double fps, double avgEffectiveCycle) {
        double perFrameRunning = 1000/fps;
        double a = -fr.coefficients[1];
        double b = -fr.coefficients[0];
        // perFrameRunning is 1000/fps, so fps 60 gives about 16.67 here.
        double c  = avgEffectiveCycle / (18000 * perFrameRunning * 1000000);
        double freqOut = (-b+Math.sqrt(b*b-4*a*c))/(2*a);
        double freqOut2 =(-b-Math.sqrt(b*b-4*a*c))/(2*a);

        System.out.println("FPS "+fps +"Freq = "+freqOut+"  OR  " + freqOut2);
        return freqOut2;
    }

    public double predictFreqByFpsASCPI(CurveFittingHelper.PolynomialFittingResult fr, long avgEffectiveCycle, long avgInstr, double totalRunning) {
        // Long division by 18000 truncates toward zero before the fit is applied.
        avgEffectiveCycle/=18000;
        avgInstr/=18000;
        double freqA = (1.0*(avgEffectiveCycle + fr.coefficients[0]*avgInstr))/(totalRunning - fr.coefficients[1]*avgInstr);
        System.out.println("predictFreqByFpsASCPI @With freq @" + freqA);
        return freqA;
    }

    /**
     * Parses one file, adds it to mResults and writes a table of every record held so far, with a
     * blank line after each row.
     */
    public void analysis(String inputFilePath, String outPutFilePath) {

        boolean predict = false;

        try {
            FileOutputStream fis = new FileOutputStream(outPutFilePath, false);
            OutputStreamWriter fsr = new OutputStreamWriter(fis, "utf-8");
            BufferedWriter wr = new BufferedWriter(fsr);

            // An empty name is passed, so the record's name column is blank; parse returning null
            // for a missing file throws here and only the stack trace is printed.
            SimplePerfRecord stat = parse(inputFilePath, ""); //Retrieve Stat
            mResults.put(stat.freq, stat);
            int i=0;
            // Sized after the put, so the arrays hold exactly one slot per stored frequency.
            double freqList[] = new double[mResults.size()];
            double effective[] = new double[mResults.size()];
            double totalRuntime[] = new double[mResults.size()];
            double ASCPI[] = new double[mResults.size()];
            long avgEffectiveCycle = 0;
            long avgInstr = 0;
            boolean needHeadInfo = true;

            for (Long freq : mResults.keySet()) {
                SimplePerfRecord r = mResults.get(freq);

                if (needHeadInfo) {
                    String head = r.getHeader();
                    wr.write(head);
                    wr.newLine();
                    needHeadInfo = false;
                }

                r.writeToFileNice(wr);
                // Frequency is divided by 1,000,000 before fitting, so fit coefficients refer to
                // that scaled unit.
                freqList[i] = 1.0 *r.freq/1000000;
                effective[i] = r.effectiveRate;
                totalRuntime[i] = r.totalRunningMs;
                ASCPI[i] = r.ASCPI;
                i++;
                avgEffectiveCycle += r.effectiveCycle;
                avgInstr += r.instructions;
                wr.newLine();
            }

            // Runs only when predict is true; it turns the summed cycles and instructions into
            // per-record averages and fits the effective rate and ASCPI against frequency.
            if (predict) {
                avgEffectiveCycle /= mResults.size();
                avgInstr /=mResults.size();
                CurveFittingHelper helper = CurveFittingHelper.getInstance();
                helper.setMaxPolynomial(2);
                // The maximum degree is set to 2, but this call asks for a first-degree fit.
                CurveFittingHelper.PolynomialFittingResult fr = helper.polynomialCurveFitting(freqList, effective, 1);
                System.out.println(fr);
                double freqN = 0.51d;
                double effectiveN = fr.predict(freqN);
                System.out.println(effectiveN);
                // Divides the average effective cycles by rate times frequency, with frequency
                // rescaled by 1,000,000, to estimate running time at the sample frequency.
                double runningTimeN = (avgEffectiveCycle / (effectiveN * freqN * 1000000));
                System.out.println("freq = " + freqN + "TotalRunning" + runningTimeN + " PerFrame = " + runningTimeN / 18000);

                wr.newLine();
                wr.write("FPS 60 @" + predictFreqByFps(fr, 60, avgEffectiveCycle));
                wr.newLine();
                wr.write("FPS 90 @" + predictFreqByFps(fr, 90, avgEffectiveCycle));
                wr.newLine();
                wr.write("FPS 120 @" + predictFreqByFps(fr, 120, avgEffectiveCycle));

                wr.newLine();
                //asc cpi

                fr = helper.polynomialCurveFitting(freqList, ASCPI, 1);
                System.out.println(fr);
                wr.newLine();
                // The frame budget passed in is 1e9 divided by the fps, i.e. about 16,666,667 for
                // 60.
                wr.write("ASCPI FPS 60 @" + predictFreqByFpsASCPI(fr, avgEffectiveCycle, avgInstr, (1f / 60) * 1000000000));
                wr.newLine();
                wr.write("ASCPI FPS 90 @" + predictFreqByFpsASCPI(fr, avgEffectiveCycle, avgInstr, (1f / 90) * 1000000000));
                wr.newLine();
                wr.write("ASCPI FPS 120 @" + predictFreqByFpsASCPI(fr, avgEffectiveCycle, avgInstr, (1f / 120) * 1000000000));
                wr.newLine();

            }

            wr.flush();
            wr.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the first argument as the root directory of configurations, or a fixed relative path
     * when none is given.
     */
    public static void main(String[] args) {
        SimplePerfStatParser p = new SimplePerfStatParser();

        if (args.length>0) {
            //live mode
            System.out.println("SimplePerfStatParser: scan directory="+args[0]);
            p.parseWholeDir(args[0]);
        } else {
            p.parseWholeDir("prd_cold_tencentmm/");
        }
        System.out.println("simple perf Done");
    }
}
