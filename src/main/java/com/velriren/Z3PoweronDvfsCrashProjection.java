/*
 * Parses every trace in a directory, then prints what the shared CPUPowerOnDVFSAnalysis instance
 * holds and writes it to DvfsResult inside that directory. main appends a separator to the given
 * directory, or uses a fixed default when no argument is given.
 */
package com.velriren;

import java.util.HashMap;

public class Z3PoweronDvfsCrashProjection {

    public void work(String workDir) {
        SystraceParser sp = SystraceParser.getInstance();
        HashMap<String, SystraceParseResult> results = new HashMap<String, SystraceParseResult>();

        System.out.println("starting  analysis " + workDir );
        sp.scanCurrentDir(workDir, 20, true, false, false, results, false, false, true, false);

        CPUPowerOnDVFSAnalysis ca = CPUPowerOnDVFSAnalysis.getInstance();
        ca.dump();

        ca.dumpToFile(workDir + "/DvfsResult");
    }

    public static void main(String[] args) {
        Z3PoweronDvfsCrashProjection ca = new Z3PoweronDvfsCrashProjection();

        if (args.length != 0) {
            ca.work(args[0] + "/");
        } else {
            ca.work("perfrecord/idletest/weibo_new/");
        }
    }

}
