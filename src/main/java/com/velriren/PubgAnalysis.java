/*
 * Parses a simpleperf record, then scans a directory of traces against the totals that parse
 * collected; the command line gives the directory first and the record path second.
 */
package com.velriren;

import java.util.ArrayList;

public class PubgAnalysis {
	
	public void scanSimplePerfRecordAndTrace(
			String pubPerfRecordPath, String currentDir, ArrayList<String> cppFunctions){
		
		ArrayList<MethodInstructions> cppMethods = new ArrayList<MethodInstructions>();
		// A null list leaves cppMethods empty, so the parser gets no functions to match.
		if(cppFunctions != null){
			for(String cfn : cppFunctions){
				MethodInstructions mi = new MethodInstructions();
				mi.parseLib(cfn);
				cppMethods.add(mi);
			}
		}
		SimplePerfRecordParser pubPerfParser = SimplePerfRecordParser.getInstance();
		pubPerfParser.parse(pubPerfRecordPath, 10, cppMethods);
		
		SystraceParser  parser = SystraceParser.getNewInstance();
		// Must follow parse, since it reads getTotalPerfRecords from the same singleton.
		parser.scanCurrentDirWithPerfRecord(currentDir, true, true, pubPerfParser.getTotalPerfRecords(), 10);
		System.out.println();
	}
	
	public static void main(String[] args) {
		PubgAnalysis pubg = new PubgAnalysis();
		if(args.length > 1){
			System.out.println("PubgAnalysis: scan directory=" + args[0] +  
					",  probuff = " + args[1]);
			pubg.scanSimplePerfRecordAndTrace(args[1], args[0], null);
		}else{
			pubg.scanSimplePerfRecordAndTrace("perfrecord/gbfindx3/com.tencent.mm.profbu", "z3/", null);
			System.out.println();
		}
	}

}
