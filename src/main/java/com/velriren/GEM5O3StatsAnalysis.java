/*
 * Parses a simulator statistics text dump into per-CPU and shared-cache counters, derives CPU
 * performance metrics from them, and writes those metrics plus the raw counters to text files.
 * parse reads only the lines between the begin and end markers and sends each one to processLine.
 * processLine routes "system.cpuN" lines to a CpuRawStats for index N and every other line to a
 * single global CpuRawStats. Each line becomes a StatsData stored in a Category, and a stat that
 * repeats across dump blocks is summed, with a count kept for averaging. After reading,
 * onParseDone has each CPU's CookedCpuStats compute its metrics; cook reads per-CPU categories and
 * the global l2/l3/llc categories. The results then go to an output file, and the raw counters go
 * to a sibling ".raw" file.
 */
package com.velriren;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

public class GEM5O3StatsAnalysis {
	
	/**
	 * Both markers are matched with contains on the trimmed line, so extra text around them on the
	 * same line is allowed.
	 */
	public static String STATS_BEGIN = "---------- Begin Simulation Statistics ";
	public static String STATS_END = "---------- End Simulation Statistics";
	
	/**
	 * Used only in BadSpeculation, where each retired mispredict is charged ISSUE_WIDTH *
	 * MISSPREDICTED_PENALTY issue slots; with width 6 that is 60 slots per mispredict.
	 */
	public static final int MISSPREDICTED_PENALTY = 10;
	
	/**
	 * Not final: main overwrites it from the third argument before parsing. It is static, so the
	 * value is shared by every instance, and cook reads it when it runs, not when the object is
	 * built.
	 */
	public static int ISSUE_WIDTH = 6;
	
	/**
	 * Divisor for BTBUsageRate; an average usage of 4096 gives a rate of 0.5.
	 */
	public static final int BTB_ENTRY = 8192;
	
	/**
	 * Reads from the global stats. Through getValueByCateName, an absent category or stat is
	 * created empty and 0 is returned, never null.
	 */
	public float getLLCValues(String name){
		return mGlobalStats.getValueByCateName("llc", name);
	}
	public float getL3Values(String name){
		return mGlobalStats.getValueByCateName("l3", name);
	}
	
			
	public static final int CACHE_L3 = 0;
	public static final int CACHE_LLC = 1;
	
	
	/**
	 * Type codes passed to getCacheAccess; getCacheMissEndFix turns each into the key suffix for
	 * that access source.
	 */
	public static final int CACHE_ACCESS_TYPE_DTB = 0;
	public static final int CACHE_ACCESS_TYPE_ITB = 1;
	public static final int CACHE_ACCESS_TYPE_INST = 2;  
	public static final int CACHE_ACCESS_TYPE_DATA = 3;  
	public static final int CACHE_ACCESS_TYPE_PREFETCH = 4;
	public static final int CACHE_ACCESS_TYPE_PREFETCH_PREV_DATA = 5;
	public static final int CACHE_ACCESS_TYPE_PREFETCH_PREV_INST = 6;

	
	/**
	 * Stat-name prefixes that getCacheAccessString joins with ".cpu", the CPU index and a type
	 * suffix to form a lookup key.
	 */
	public static final String CACHE_ACCESS_PREFIX = "overall_accesses::";
	public static final String CACHE_MISS_PREFIX = "overall_misses::";
	public static final String CACHE_MISS_LAT_PREFIX = "overall_miss_latency::";
	
	/**
	 * An unknown type code matches no case and yields an empty suffix, so the key ends at the CPU
	 * part.
	 */
	private static String getCacheMissEndFix(int type){
		String fix = "";
		switch(type){
		case CACHE_ACCESS_TYPE_DTB :
			fix = ".dtb.walker";
			break;
		case CACHE_ACCESS_TYPE_ITB :
			fix = ".itb.walker";
			break;
		case CACHE_ACCESS_TYPE_INST :
			fix = ".inst";
			break;
		case CACHE_ACCESS_TYPE_DATA :
			fix = ".data";
			break;
		case CACHE_ACCESS_TYPE_PREFETCH :
			fix = ".l2.prefetcher";
			break;
		case CACHE_ACCESS_TYPE_PREFETCH_PREV_DATA :
			fix = ".dcache.prefetcher";
			break;
		case CACHE_ACCESS_TYPE_PREFETCH_PREV_INST :
			fix = ".inst.prefetcher";
			break;
		}
		return fix;
	}
	/**
	 * Builds keys such as "overall_misses::.cpu1.inst" for cpu 1, CACHE_MISS_PREFIX and
	 * CACHE_ACCESS_TYPE_INST. A cpu of -1 leaves out the index, giving
	 * "overall_misses::.cpu.inst". Reassigning PREFIX changes only the local copy of the
	 * reference.
	 */
	private static String getCacheAccessString(int cpu, String PREFIX, int type){
		String endFix = getCacheMissEndFix(type);
		if(cpu == -1){
			PREFIX += ".cpu" + endFix;
		}else{
			PREFIX += ".cpu" + cpu + endFix;
		}
		return PREFIX;
	}

	/**
	 * cate names a category inside the given stats object. cook passes a per-CPU object for "l2"
	 * and the global object for "l3" and "llc", with the CPU index inside the key. A missing key
	 * reads as 0.
	 */
	public static float getCacheAccess(CpuRawStats stats ,String cate, int cpu, String PREFIX, int type){
		String str = getCacheAccessString(cpu, PREFIX, type);
		return stats.getValueByCateName(cate, str);
	}
	
	
	/**
	 * Holds the metrics one cook call derives from a CpuRawStats. Every field is 0 until cook
	 * runs. Ratios use plain float division, so a zero denominator gives NaN or Infinity instead
	 * of an exception.
	 */
	public class CookedCpuStats{
		String Name;
		/**
		 * The top-down fields FrontEndBound, BackEndBound, Retired and BadSpeculation are
		 * percentages of issue slots, and their sum is 100 by construction.
		 */
		float FrontEndBound;
		float BackEndBound; 
		float Retired;      
		float BadSpeculation;
		float FrontEndLatency;
		float FrontEndICacheMiss;
		float FrontEndITLBMiss;
		float FrontEndBranchResteers;
		float FrontEndBandWidth;
		float BadSpecMissPredict;
		float BadSpecMachineClear;
		float BackEndBoundCoreBound;
		float BackEndBoundMemBound;
		float BackEndBOundMemL1Bound;
		float BackEndBOundMemL2Bound;
		float BackEndBOundMemL3Bound;
		float CpuCycles;             
		float CpuIdleCycles;         
		float InstructionsRetired;   
		float InstructionsSpec;      
		float UopsSpec;             
		float BranchPredicted;      
		float BranchMisPredicted;   
		float BranchRetired;        
		float BranchMissPredRetired;
		float BranchMissRate;       
		float BranchMissPerInstr;   
		float ICacheAccess;         
		float ICacheMiss;           
		float ICacheMissRate;       
		float ICacheMissPerInstr;   
		float DCacheAccess;         
		float DCacheMiss;           
		float DCacheMissRate;       
		float DCacheMissPerInstr;   
		float BackEndStall;         
		float FrontEndStall;        
		float SpecPerInst;          
		float uopRetired;           
		float FetchIPC;             
		float DecodeIPC_uop;
		float RenameIPC_uop;
		float DispatchIPC_uop;
		float ExecuteIPC_uop;
		float IPC;
		float CommitSquashedIPC;    
		float DecodeSquashedIPC_uop;
		float ExecuteSquashedIPC_uop;
		float DecodeIPCFix;         
		float RenameIPCFix;         
		float DispatchIPCFix;       
		float ExecuteIPCFix;        
		float BranchPredictPerSpecInst;  
		float BranchPredictPerRetiredInst;
		float ConditionBranchPct;        
		float UnConditionBranchPct;      
		float directBranchPct;            
		float indirectBranchPct;          
		float indirectBranchMissRate;
		float condiBranchMissRate;   
		float RASMissRate;           
		float BTBHitRate;            
		float BTBUsageRate;          
		float BTBMissByIndexConflictRate;
		float BTBIndexConflit;        
		float BTBLookUp;              
		float BTBHit;                 
		float BranchResolvedDecode;   
		float BranchResolvedIEW;      
		float BranchMissDetectedCommit;
		float BranchMissDetectedDecode; 
		float BranchMissDetectedIEW;    
		float BPUSquashed;              
		float IcacheMissStallCycles;    
		/**
		 * IntAluPct to MemWritePct and the FullXxxPct fields are fractions from 0 to 1. The
		 * Committed...Pct fields are scaled by 100.
		 */
		float IntAluPct;           
		float IntMultPct;          
		float MemReadPct;          
		float MemWritePct;         
		float CommittedBranchPct;  
		float CommittedMemRefPct;  
		float CommittedMemReadPct; 
		float CommittedMemAtomicPct;
		float CommittedMemWritePct; 
		float CommittedMemBarrierPct;
		float CommittedIntPct;      
		float CommittedFloatPct;    
		float CommittedVectorPct;   
		float CommittedCallPct;
		float CommittedReturnPct;
		float CommittedDirectControlPct;
		float CommittedInDirectControlPct;
		float CommittedCondCtrlPct;       
		float CommittedUnCondiCtrlPct;    
		float FullIntAluPct;              
		float FullIntMultPct;             
		float FullMemReadPct;             
		float FullMemWritePct;            
		float FUBusyPct;                  
		float FetchStallCyclesIcache;     
		float FetchStallCyclesTlb;        
		float FetchStallCyclesSquash;     
		float FetchStallCycles;           
		float FetchRunningCycles;         
		float FetchInstructions;          
		float FetchPredictedTakenBranches;
		float FetchTotalCycles;           
		float FetchBranchRate;            
		float IEWIdleCycles;              
		float IEWStallCycles;             
		float IEWIQFull;                  
		float IEWLSQFull;                 
		float IEWIssueInst;               
		float IEWExecuteInst;             
		float IEWDispatchedInst;          
		float RenameTotalStall;           
		float CommitSquashInstr;          
		float CommitSquashRate;           
		float CommitSquashInstrPerMisPredict;
		float OpsPerInstr;                   
		float L2CacheAccess;                 
		float L2CacheMiss; 
		float L2MissRate;
		float L3CacheAccess;
		float L3CacheMiss;
		float L3MissRate;
		float LLCAccess;
		float LLCMiss;
		float LLCMissRate;
		float L2InstAccess;
		float L2InstMiss;
		float L2InstMissRate;
		float L2DataAccess;
		float L2DataMiss;
		float L2DataMissRate;
		float L2DTLBAccess;
		float L2DTLBMiss;
		float L2DTLBMissRate;
		float L2ITLBAccess;
		float L2ITLBMiss;
		float L2ITLBMissRate;
		float L2L1DataPrefetchAccess;
		float L2L1DataPrefetchMiss;
		float L2L1DataPrefetchMissRate;
		float L2InstAccessPct;
		float L2DataAccessPct;
		float L2DTLBAccessPct;
		float L2ITLBAccessPct;
		float L2L1DataPrefetchPct;
		float L3InstAccess;
		float L3InstMiss;
		float L3InstMissRate;
		float L3DataAccess;
		float L3DataMiss;
		float L3DataMissRate;
		float LLCInstAccess;
		float LLCInstMiss;
		float LLCInstMissRate;
		float LLCDataAccess;
		float LLCDataMiss;
		float LLCDataMissRate;
		float L3L2DataPrefetchAccess;
		float L3L2DataPrefetchMiss;
		float L3L2DataPrefetchMissRate;
		float L1InstAccessPerInst;
		float L1DataAccessPerInst;
		float L1AccessPerInst;
		float DTBAccess;
		float DTBMiss;
		float DTBMissRate;
		float ITBAccess;
		float ITBMiss;
		float ITBMissRate;
		float ITBWalkCacheAccess;
		float ITBWalkCacheMiss;
		float ITBWalkCacheMissRate;
		float DTBWalkCacheAccess;
		float DTBWalkCacheMiss;
		float DTBWalkCacheMissRate;
		float FullIntAluInst;                       
		float FullIntMultInst;                      
		float FullMemReadInst;                      
		float FullMemWriteInst;                     
		float FetchIdleCycles;                      
		float FetchCacheLines;                      
		float FetchCacheLineAvgLat;                 
		float FetchicacheAccessTotalLat;            
		float FetchCacheLineAvgLat2;                
		float CondiBranchPredCount;                 
		float UnCondiBranchPredCount;               
		float UncondiMissRate;                      
		float CommittedTotalBranch;                 
		float CommittedCall;                        
		float CommittedReturn;                      
		float CommittedDirectControl;               
		float CommittedInDirectControl;             
		float CommittedCondCtrl;                    
		float CommittedUnCondiCtrl;                 
		float unCondiBranchesSquashedAfterOldMiss;  
		float newBranchesSquashedAfterOldMiss;      
		float BackEndBoundCycles;                   
		float MemStallAnyData;                      
		float MemStallDataL1Hit;                    
		float MemStallDataL1Miss;                   
		float MemStallDataL2Miss;                   
		float MemStallDataL3Miss;                   
		float MemStallDataLlcMiss;                  
		/**
		 * Misses per thousand retired instructions, computed in cook from the matching miss
		 * counts.
		 */
		float MPKI_L1I;                             
		float MPKI_L1D;                             
		float MPKI_L2;                              
		float MPKI_L3;                              
		float MPKI_llc;                             
		float MPKI_Branch;                          

		public CookedCpuStats(){
			
		}
		
		/**
		 * Derives every metric in a fixed order. OpsPerInstr must come before InstructionsSpec,
		 * CommitSquashInstr and the ...IPCFix fields. The top-down block at the end reads
		 * FrontEndStall, uopRetired, UopsSpec and BranchMissPredRetired, so it must stay after
		 * them. Categories are fetched with create-on-miss, so an absent unit gives zeros rather
		 * than a null pointer.
		 */
		public void cook(CpuRawStats stats, String fileName){
			Category commit = stats.getCategoryByName(CpuRawStats.TAG_COMMIT);
			Category iew = stats.getCategoryByName(CpuRawStats.TAG_IEW);
			Category bpu = stats.getCategoryByName(CpuRawStats.TAG_BPU);
			Category fetch = stats.getCategoryByName(CpuRawStats.TAG_FETCH);
			Category decode = stats.getCategoryByName(CpuRawStats.TAG_DECODE);
			Category icache = stats.getCategoryByName(CpuRawStats.TAG_ICACHE);
			Category dcache = stats.getCategoryByName(CpuRawStats.TAG_DCACHE);
			Category iq = stats.getCategoryByName(CpuRawStats.TAG_IQ);
			Category rename = stats.getCategoryByName(CpuRawStats.TAG_RENAME);
			Category dtb = stats.getCategoryByName(CpuRawStats.TAG_DTB);
			Category itb = stats.getCategoryByName(CpuRawStats.TAG_ITB);
			Category walkDtb = stats.getCategoryByName(CpuRawStats.TAG_L2DTB);
			Category walkItb = stats.getCategoryByName(CpuRawStats.TAG_L2ITB);
			Category l2 = stats.getCategoryByName(CpuRawStats.TAG_L2);
			// make sure the shared cache categories exist in the global stats
			stats.mGlobal.getCategoryByName(CpuRawStats.TAG_L3); 
			stats.mGlobal.getCategoryByName(CpuRawStats.TAG_LLC);
			stats.mGlobal.getCategoryByName(CpuRawStats.TAG_L2);
			
			Name = fileName; 
			// fromString stores a three-part key such as "system.cpu0.numCycles" with category and
			// name both "numCycles", which is why the same string is used twice here.
			CpuCycles = stats.getCategoryByName("numCycles").getOrCreateData("numCycles").value; 
			CpuIdleCycles = stats.getCategoryByName("idleCycles").getOrCreateData("idleCycles").value;
			
			UopsSpec = iew.getValue("iewDispatchedInsts"); 
			InstructionsRetired = commit.getValue("instsCommitted");
			// Micro-ops per instruction: 1200 ops over 1000 instructions gives 1.2.
			OpsPerInstr = commit.getValue("opsCommitted")/InstructionsRetired; 
			// Converts dispatched micro-ops to instructions: 1500 uops / 1.2 gives 1250
			// speculative instructions.
			InstructionsSpec = UopsSpec / OpsPerInstr;
			IPC = InstructionsRetired/CpuCycles;
			
			BranchPredicted = bpu.getValue("lookups");
			// Counts mispredicts detected at decode plus those detected at execute, unlike
			// BranchMissPredRetired below, which takes only the execute count.
			BranchMisPredicted = decode.getValue("branchMispred") + iew.getValue("branchMispredicts");  
			
			BranchRetired = iew.getValue("exec_branches");  
			BranchMissPerInstr = BranchMisPredicted / InstructionsRetired; 
			
			BranchMissPredRetired = iew.getValue("branchMispredicts");    
			// The only ratio in this block guarded against a zero divisor; with no executed
			// branches the rate is 0.
			BranchMissRate = (BranchRetired != 0) ? BranchMissPredRetired / BranchRetired:0;      
		
			
			ICacheAccess = icache.getValue("overall_accesses::total");  
			ICacheMiss = icache.getValue("overall_misses::total");      
			// Both counts come from the per-CPU "icache" category's "::total" entries; zero
			// accesses make the rate NaN.
			ICacheMissRate = ICacheMiss  / ICacheAccess; 
			ICacheMissPerInstr = ICacheMiss / InstructionsRetired;  

			
			DCacheAccess = dcache.getValue("overall_accesses::total");  
			DCacheMiss = dcache.getValue("overall_misses::total");      
			DCacheMissRate = DCacheMiss /DCacheAccess; 
			DCacheMissPerInstr = DCacheMiss / InstructionsRetired;  
			
			L1InstAccessPerInst = ICacheAccess / InstructionsRetired;
			L1DataAccessPerInst = DCacheAccess / InstructionsRetired;
			L1AccessPerInst = (ICacheAccess + DCacheAccess) / InstructionsRetired;
			
			ITBAccess = itb.getValue("accesses");       
			ITBMiss = itb.getValue("misses");           
			ITBMissRate = ITBMiss /ITBAccess;    
			
			DTBAccess = dtb.getValue("accesses");           
			DTBMiss = dtb.getValue("misses");               
			DTBMissRate = DTBMiss/ DTBAccess;    
			
			// For cpu 0 this looks up "overall_accesses::.cpu0.data" in this CPU's "l2" category.
			L2DataAccess = getCacheAccess(stats, "l2", stats.cpu, CACHE_ACCESS_PREFIX, CACHE_ACCESS_TYPE_DATA);
			L2DataMiss = getCacheAccess(stats, "l2", stats.cpu, CACHE_MISS_PREFIX, CACHE_ACCESS_TYPE_DATA);
			L2DataMissRate = L2DataMiss / L2DataAccess;
			
			L2InstAccess = getCacheAccess(stats, "l2", stats.cpu, CACHE_ACCESS_PREFIX, CACHE_ACCESS_TYPE_INST);
			L2InstMiss = getCacheAccess(stats, "l2", stats.cpu, CACHE_MISS_PREFIX, CACHE_ACCESS_TYPE_INST);
			L2InstMissRate = L2InstMiss / L2InstAccess;
			
			L2L1DataPrefetchAccess = getCacheAccess(stats, "l2", stats.cpu, CACHE_ACCESS_PREFIX, CACHE_ACCESS_TYPE_PREFETCH_PREV_DATA);
			L2L1DataPrefetchMiss = getCacheAccess(stats, "l2", stats.cpu, CACHE_MISS_PREFIX, CACHE_ACCESS_TYPE_PREFETCH_PREV_DATA);
			L2L1DataPrefetchMissRate = L2L1DataPrefetchMiss / L2L1DataPrefetchAccess;
			
			// The L2 totals add data, instruction and L1 data-prefetch traffic only. Table-walker
			// traffic has its own fields below and is left out.
			L2CacheAccess = L2DataAccess + L2InstAccess + L2L1DataPrefetchAccess;
			L2CacheMiss = L2DataMiss + L2InstMiss + L2L1DataPrefetchMiss;
			L2MissRate = L2CacheMiss / L2CacheAccess;
			
			L2DTLBAccess = getCacheAccess(stats, "l2", stats.cpu, CACHE_ACCESS_PREFIX, CACHE_ACCESS_TYPE_DTB);
			L2DTLBMiss = getCacheAccess(stats, "l2", stats.cpu, CACHE_MISS_PREFIX, CACHE_ACCESS_TYPE_DTB);
			L2DTLBMissRate = L2DTLBMiss / L2DTLBAccess;
			
			L2ITLBAccess = getCacheAccess(stats, "l2", stats.cpu, CACHE_ACCESS_PREFIX, CACHE_ACCESS_TYPE_ITB);
			L2ITLBMiss = getCacheAccess(stats, "l2", stats.cpu, CACHE_MISS_PREFIX,CACHE_ACCESS_TYPE_ITB);
			L2ITLBMissRate = L2ITLBMiss / L2ITLBAccess;
			
			// The share fields divide by the category's own "overall_accesses::total", not by
			// L2CacheAccess, so the five shares need not sum to 1.
			float tempAccess = l2.getValue("overall_accesses::total");
			L2InstAccessPct = L2InstAccess / tempAccess;
			L2DataAccessPct = L2DataAccess / tempAccess;
			L2DTLBAccessPct = L2DTLBAccess / tempAccess;
			L2ITLBAccessPct = L2ITLBAccess / tempAccess;
			L2L1DataPrefetchPct = L2L1DataPrefetchAccess / tempAccess;
			
			DTBWalkCacheAccess = walkDtb.getValue("overall_accesses::total");
			DTBWalkCacheMiss = walkDtb.getValue("overall_misses::total");
			DTBWalkCacheMissRate = DTBWalkCacheMiss/ DTBWalkCacheAccess;
			
			ITBWalkCacheAccess = walkItb.getValue("overall_accesses::total");
			ITBWalkCacheMiss = walkItb.getValue("overall_misses::total");
			ITBWalkCacheMissRate = ITBWalkCacheMiss / ITBWalkCacheAccess;
			
			// Shared L3 counters live in the global stats and are told apart by the CPU index in
			// the key.
			L3L2DataPrefetchAccess = getCacheAccess(stats.mGlobal, "l3", stats.cpu, CACHE_ACCESS_PREFIX, CACHE_ACCESS_TYPE_PREFETCH);
			L3L2DataPrefetchMiss = getCacheAccess(stats.mGlobal, "l3", stats.cpu, CACHE_MISS_PREFIX, CACHE_ACCESS_TYPE_PREFETCH);
			L3L2DataPrefetchMissRate = L3L2DataPrefetchMiss  /L3L2DataPrefetchAccess;
		
			L3DataAccess = getCacheAccess(stats.mGlobal, "l3", stats.cpu, CACHE_ACCESS_PREFIX, CACHE_ACCESS_TYPE_DATA);
			L3DataMiss = getCacheAccess(stats.mGlobal, "l3", stats.cpu, CACHE_MISS_PREFIX, CACHE_ACCESS_TYPE_DATA);
			L3DataMissRate = L3DataMiss / L3DataAccess;
			
			L3InstAccess = getCacheAccess(stats.mGlobal, "l3", stats.cpu, CACHE_ACCESS_PREFIX, CACHE_ACCESS_TYPE_INST);
			L3InstMiss = getCacheAccess(stats.mGlobal, "l3", stats.cpu, CACHE_MISS_PREFIX, CACHE_ACCESS_TYPE_INST);
			L3InstMissRate = L3InstMiss / L3InstAccess;
			
			// L3 totals include L2 prefetch traffic, while the LLC totals below add only data and
			// instruction traffic.
			L3CacheAccess = L3L2DataPrefetchAccess + L3DataAccess + L3InstAccess; 
			L3CacheMiss = L3L2DataPrefetchMiss + L3DataMiss + L3InstMiss;
			L3MissRate = L3CacheMiss / L3CacheAccess;
			
			
			LLCDataAccess = getCacheAccess(stats.mGlobal, "llc", stats.cpu, CACHE_ACCESS_PREFIX, CACHE_ACCESS_TYPE_DATA);
			LLCDataMiss = getCacheAccess(stats.mGlobal, "llc", stats.cpu, CACHE_MISS_PREFIX, CACHE_ACCESS_TYPE_DATA);
			LLCDataMissRate = LLCDataMiss / LLCDataAccess;
			
			LLCInstAccess = getCacheAccess(stats.mGlobal, "llc", stats.cpu, CACHE_ACCESS_PREFIX, CACHE_ACCESS_TYPE_INST);
			LLCInstMiss = getCacheAccess(stats.mGlobal, "llc", stats.cpu, CACHE_MISS_PREFIX, CACHE_ACCESS_TYPE_INST);
			LLCInstMissRate = LLCInstMiss / LLCInstAccess;
			
			LLCAccess = LLCDataAccess + LLCInstAccess;
			LLCMiss = LLCDataMiss + LLCInstMiss;
			LLCMissRate = LLCMiss / LLCAccess;
			
			// With 500 L1I misses over 100000 retired instructions: 500 * 1000 / 100000 = 5.
			MPKI_L1I = ICacheMiss * 1000 /InstructionsRetired;
			MPKI_L1D = DCacheMiss * 1000 / InstructionsRetired;
			MPKI_L2 = L2CacheMiss * 1000 / InstructionsRetired;
			MPKI_L3 = L3CacheMiss * 1000 / InstructionsRetired;
			MPKI_llc = LLCMiss * 1000 / InstructionsRetired;
			MPKI_Branch = BranchMissPredRetired * 1000 / InstructionsRetired;
						
			
			FetchStallCyclesIcache = fetch.getValue("icacheStallCycles");
			FetchStallCyclesSquash = fetch.getValue("squashCycles");
			FetchStallCyclesTlb = fetch.getValue("tlbCycles");
			FetchRunningCycles = fetch.getValue("cycles");
			FetchInstructions = fetch.getValue("insts");
			FetchPredictedTakenBranches = fetch.getValue("predictedBranches");
			FetchIPC = FetchInstructions / CpuCycles; 
			FetchBranchRate = fetch.getValue("branches") / FetchInstructions;
			FetchTotalCycles = CpuCycles;
			FetchIdleCycles = fetch.getValue("idleCycles");
			FetchCacheLines = fetch.getValue("cacheLines");
			FetchCacheLineAvgLat = FetchStallCyclesIcache / FetchCacheLines;
			// Cycles fetch neither ran nor idled: 1000 total, 700 running and 100 idle leave 200
			// stall cycles, which also become FrontEndStall.
			FetchStallCycles = FetchTotalCycles - FetchRunningCycles - FetchIdleCycles; 
			FrontEndStall = FetchStallCycles;                  
			FetchicacheAccessTotalLat = fetch.getValue("icacheAccessTotalLat");
			FetchCacheLineAvgLat2 = FetchicacheAccessTotalLat / FetchCacheLines;
			
			
			IEWIdleCycles = iew.getValue("iewIdleCycles");
			IEWStallCycles = iew.getValue("iewBlockCycles") + iew.getValue("iewSquashCycles") +iew.getValue("iewUnblockCycles");
			RenameTotalStall = rename.getValue("blockCycles") + rename.getValue("serializeStallCycles") + rename.getValue("unblockCycles");
			// Back-end stall adds IEW block, squash and unblock cycles to rename block, serialize
			// and unblock cycles.
			BackEndStall = IEWStallCycles + RenameTotalStall; 
			IEWIQFull = iew.getValue("iewIQFullEvents");
			IEWLSQFull = iew.getValue("iewLSQFullEvents");
			IEWExecuteInst = iew.getValue("iewExecutedInsts");
			IEWDispatchedInst = iew.getValue("iewDispatchedInsts");
			ExecuteIPC_uop = IEWExecuteInst / CpuCycles; 
			DispatchIPC_uop = IEWDispatchedInst / CpuCycles;
			// Speculative instructions per retired one; 1250 / 1000 gives 1.25.
			SpecPerInst = InstructionsSpec / InstructionsRetired;
			
			RenameIPC_uop =  rename.getValue("renamedInsts") / CpuCycles;
			uopRetired = commit.getValue("opsCommitted");
			
			BranchPredictPerSpecInst = BranchPredicted / InstructionsSpec;
			BranchPredictPerRetiredInst = BranchPredicted / InstructionsRetired;
					
			ConditionBranchPct = bpu.getValue("condPredicted") / BranchPredicted;
			// Unconditional and direct shares are taken as complements of the conditional and
			// indirect shares, not read from counters.
			UnConditionBranchPct = 1 - ConditionBranchPct;
			indirectBranchPct = bpu.getValue("indirectLookups") / BranchPredicted;
			directBranchPct = 1 - indirectBranchPct;
			indirectBranchMissRate = bpu.getValue("indirectMispredicted") / bpu.getValue("indirectLookups");
			// getAverageValue divides the summed BTBUsage by the number of dump blocks it appeared
			// in. Values 4000 and 6000 give 5000, and 5000 / 8192 is about 0.61.
			BTBUsageRate = bpu.getAverageValue("BTBUsage") / (float)BTB_ENTRY;
			// The divisor, lookups minus hits, is the BTB miss count, so this is the share of
			// misses charged to index coverage.
			BTBMissByIndexConflictRate = bpu.getValue("BTBIndexCoverage") /( bpu.getValue("BTBLookups") - bpu.getValue("BTBHits"));
			
			BTBHit = bpu.getValue("BTBHits") ;
			BTBIndexConflit = bpu.getValue("BTBIndexCoverage");
			BTBLookUp = bpu.getValue("BTBLookups");
			BTBHitRate = BTBHit / BTBLookUp;
			
			// Decode-detected mispredicts are removed from condIncorrect before dividing by
			// conditional predictions.
			condiBranchMissRate = (bpu.getValue("condIncorrect") - decode.getValue("branchMispred")) / bpu.getValue("condPredicted");
			RASMissRate = bpu.getValue("RASIncorrect") / bpu.getValue("RASUsed"); 
			
			CondiBranchPredCount = bpu.getValue("condPredicted");
			UnCondiBranchPredCount = bpu.getValue("unCondPredicted");
			// Guarded: with no unconditional predictions the rate is 0. The numerator is the
			// decode-stage mispredict count.
			UncondiMissRate = UnCondiBranchPredCount > 0? decode.getValue("branchMispred") / UnCondiBranchPredCount : 0;
			BranchResolvedDecode = decode.getValue("branchResolved");
			BranchResolvedIEW = iew.getValue("exec_branches");
			
			IcacheMissStallCycles = icache.getValue("overall_miss_latency::total");
			
			BranchMissDetectedCommit = commit.getValue("branchMispredicts");
			BranchMissDetectedDecode = decode.getValue("branchMispred");
			BranchMissDetectedIEW = iew.getValue("branchMispredicts");			
			BPUSquashed = bpu.getValue("condIncorrect");
			
			newBranchesSquashedAfterOldMiss = bpu.getValue("newBranchesSquashedAfterOldMiss");
			unCondiBranchesSquashedAfterOldMiss = bpu.getValue("unCondiBranchesSquashedAfterOldMiss");
			
			// Shares of each functional-unit class among all issued FU operations, as fractions.
			float totalFuOps = iq.getValue("FU_type_0::total");
			IntAluPct = iq.getValue("FU_type_0::IntAlu") / totalFuOps;
			IntMultPct = iq.getValue("FU_type_0::IntMult") / totalFuOps;
			MemReadPct = iq.getValue("FU_type_0::MemRead") / totalFuOps;
			MemWritePct = iq.getValue("FU_type_0::MemWrite") / totalFuOps;
			
			// The same classes measured against "fu_busy_cnt"; the raw counts are kept next to the
			// fractions.
			float totalFullFuOps = iq.getValue("fu_busy_cnt");
			FullIntAluPct = iq.getValue("fu_full::IntAlu") / totalFullFuOps;
			FullIntMultPct = iq.getValue("fu_full::IntMult") / totalFullFuOps;
			FullMemReadPct = iq.getValue("fu_full::MemRead") / totalFullFuOps;
			FullMemWritePct = iq.getValue("fu_full::MemWrite") / totalFullFuOps;
			FullIntAluInst = iq.getValue("fu_full::IntAlu");
			FullIntMultInst = iq.getValue("fu_full::IntMult");
			FullMemReadInst = iq.getValue("fu_full::MemRead");
			FullMemWriteInst = iq.getValue("fu_full::MemWrite");
			
			IEWIssueInst = iq.getValue("iqInstsIssued");
			FUBusyPct = iq.getValue("fu_busy_cnt") / IEWIssueInst;
			
			// Squashed micro-ops converted to instructions: 600 ops / 1.2 gives 500.
			CommitSquashInstr = commit.getValue("commitSquashedInsts") / OpsPerInstr; 
			// Squashed share of all committed-stage work: 500 / (500 + 1000) gives about 0.33.
			CommitSquashRate = CommitSquashInstr / (CommitSquashInstr + InstructionsRetired);
			CommitSquashInstrPerMisPredict = CommitSquashInstr / BranchMissDetectedCommit;
			CommitSquashedIPC = CommitSquashInstr / CpuCycles; 
					
			ExecuteSquashedIPC_uop = iew.getValue("iewExecSquashedInsts") / CpuCycles;
			DecodeSquashedIPC_uop = decode.getValue("squashedInsts") / CpuCycles;         
			
			DecodeIPC_uop = decode.getValue("decodedInsts") / CpuCycles;
			
			// The "Fix" rates convert per-cycle micro-op rates to instruction rates with the same
			// OpsPerInstr used above.
			DecodeIPCFix = DecodeIPC_uop  / OpsPerInstr; 
			RenameIPCFix = RenameIPC_uop / OpsPerInstr; 
			DispatchIPCFix = DispatchIPC_uop / OpsPerInstr;
			ExecuteIPCFix = ExecuteIPC_uop  / OpsPerInstr;
			
			float totalBranch = commit.getValue("debugTotalBranches");
			CommittedTotalBranch = totalBranch;
			// These percentages are taken against committed micro-ops, not committed instructions.
			CommittedBranchPct = 100f * totalBranch / uopRetired;
			CommittedMemRefPct = 100f * commit.getValue("memRefs") / uopRetired;
			CommittedMemReadPct  = 100f * commit.getValue("loads") / uopRetired;
			CommittedMemAtomicPct = 100f * commit.getValue("amos") / uopRetired;
			// Writes are not read from a counter: they are what is left of memory references after
			// loads and atomics are taken out.
			CommittedMemWritePct = CommittedMemRefPct - CommittedMemReadPct - CommittedMemAtomicPct;
			CommittedMemBarrierPct = 100f * commit.getValue("membars") / uopRetired;
			CommittedIntPct = 100f * commit.getValue("integer") / uopRetired;
			CommittedFloatPct = 100f * commit.getValue("floating") / uopRetired;
			CommittedVectorPct = 100f * commit.getValue("vector") / uopRetired;
			CommittedCall = commit.getValue("functionCalls");
			CommittedReturn = commit.getValue("debugTotalReturn");
			CommittedDirectControl = commit.getValue("debugTotalDirectBranches");
			CommittedInDirectControl =  commit.getValue("debugTotalIndirectBranches");
			CommittedCondCtrl = commit.getValue("debugTotalCondiBranches");
			CommittedUnCondiCtrl = commit.getValue("debugTotalUncondiBranches");
			
			// Call, return and control-type percentages are relative to total committed branches,
			// not to all ops.
			CommittedCallPct = 100f * commit.getValue("functionCalls") / totalBranch;
			CommittedReturnPct = 100f * commit.getValue("debugTotalReturn") / totalBranch;
			CommittedDirectControlPct = 100f *commit.getValue("debugTotalDirectBranches") / totalBranch;
			CommittedInDirectControlPct = 100f *commit.getValue("debugTotalIndirectBranches") / totalBranch;
			CommittedCondCtrlPct = 100f * commit.getValue("debugTotalCondiBranches") / totalBranch;
			CommittedUnCondiCtrlPct = 100f * commit.getValue("debugTotalUncondiBranches")/ totalBranch;
			
			
			// top-down breakdown over all issue slots
			float total = CpuCycles * ISSUE_WIDTH;
			// With 1000 cycles and width 6 there are 6000 slots. A FrontEndStall of 100 becomes
			// 600 slots, or 10%, and 3000 retired uops give 50%.
			FrontEndBound = 100f * (FrontEndStall * ISSUE_WIDTH) / total; 
			Retired = 100f * uopRetired / total;
			// Wasted slots are speculative uops minus retired uops, plus a fixed charge per
			// retired mispredict: (3300 - 3000) + 6 * 10 * 5 = 600, or 10%.
			BadSpeculation = 100f * (UopsSpec - uopRetired + (ISSUE_WIDTH * MISSPREDICTED_PENALTY * BranchMissPredRetired)) / total;
			// Back-end bound is the remainder, 100 - 10 - 50 - 10 = 30 in the example, so it can
			// go negative if the other three exceed 100.
			BackEndBound = 100f - FrontEndBound - Retired - BadSpeculation;
	
			// These three are percentages of cycles. FrontEndBound reduces to 100 * FrontEndStall
			// / CpuCycles, so they share its scale.
			FrontEndICacheMiss = 100f*(FetchStallCyclesIcache / CpuCycles); 
			FrontEndITLBMiss = 100f*(FetchStallCyclesTlb / CpuCycles); 
			FrontEndBranchResteers = 100f*(FetchStallCyclesSquash/ CpuCycles);
			FrontEndLatency = FrontEndICacheMiss + FrontEndITLBMiss + FrontEndBranchResteers;
			FrontEndBandWidth = FrontEndBound - FrontEndLatency;
			// Latency causes can exceed the front-end total; bandwidth is clamped at 0 so it never
			// shows a negative share.
			if(FrontEndBandWidth < 0) FrontEndBandWidth = 0; 
			
			// Splits bad speculation between branch mispredicts and memory-order violations: 30
			// mispredicts and 10 violations give a factor of 0.75.
			float mispredFactor = BranchMissPredRetired / (iew.getValue("memOrderViolationEvents") + BranchMissPredRetired);
			BadSpecMissPredict = mispredFactor * BadSpeculation;
			BadSpecMachineClear = BadSpeculation - BadSpecMissPredict;  
			
			// Miss-latency totals for data accesses at each level, each divided by 1000. L2 is per
			// CPU, while L3 and LLC come from the global stats.
			MemStallDataL1Miss = dcache.getValue("overall_miss_latency::total") / 1000f;
			MemStallDataL2Miss = getCacheAccess(stats, "l2", stats.cpu, CACHE_MISS_LAT_PREFIX, CACHE_ACCESS_TYPE_DATA) / 1000f;
			MemStallDataL3Miss = getCacheAccess(stats.mGlobal, "l3", stats.cpu, CACHE_MISS_LAT_PREFIX, CACHE_ACCESS_TYPE_DATA) / 1000f;
			MemStallDataLlcMiss = getCacheAccess(stats.mGlobal, "llc", stats.cpu, CACHE_MISS_LAT_PREFIX, CACHE_ACCESS_TYPE_DATA) / 1000f;
			MemStallDataL1Hit = DCacheAccess * 4f;
			MemStallAnyData = MemStallDataL1Hit + MemStallDataL1Miss;
			// Converts the back-end percentage back to the units of total: 6000 * 30 / 100 gives
			// 1800.
			BackEndBoundCycles = total * BackEndBound / 100f;
		}
		
		/**
		 * getHeader and the value forms below make the same Util.convertToString call and differ
		 * only in its boolean argument.
		 */
		public String getHeader(){
			return Util.convertToString(getClass().getName(), this, true, null);
		}
		/**
		 * Writes one converted row followed by a platform line separator.
		 */
		public void writeToFileNice(BufferedWriter bw) throws IOException{
			String s = Util.convertToString(getClass().getName(), this, false, null);
			bw.write(s);
			bw.newLine();
		}
		
		public StringBuilder toStringBuilder(){
			String s = Util.convertToString(getClass().getName(), this, false, null);
			StringBuilder sb = new StringBuilder();
			sb.append(s);
			return sb;
		}
	}
	
	
	/**
	 * Per-CPU raw stats keyed by the index parsed from "system.cpuN"; a line whose index cannot be
	 * parsed maps to key -1.
	 */
	private HashMap<Integer, CpuRawStats> mData = new HashMap<Integer, CpuRawStats>();
	/**
	 * Holds every non-CPU line, including the shared l2/l3/llc caches. It has no global link of
	 * its own and is never cooked; only entries in mData are.
	 */
	private CpuRawStats mGlobalStats = new CpuRawStats(-1);
	
	/**
	 * Raw counters for one CPU index, grouped by category name, plus the CookedCpuStats that cook
	 * fills from them.
	 */
	public class CpuRawStats{
		int cpu;
		/**
		 * Starts at 1 and goes up once per category merged by append; it only numbers the progress
		 * messages.
		 */
		int count = 1;
		public static final String TAG_FETCH = "fetch";
		public static final String TAG_DECODE = "decode";
		public static final String TAG_IEW = "iew";
		public static final String TAG_BPU = "branchPred";
		public static final String TAG_IQ = "iq";
		public static final String TAG_COMMIT = "commit";
		public static final String TAG_RENAME = "rename";
		public static final String TAG_ICACHE = "icache";
		public static final String TAG_DCACHE = "dcache";
		public static final String TAG_DTB = "dtb";
		public static final String TAG_ITB = "itb";
		public static final String TAG_LSQ = "lsq0";
		public static final String TAG_L2 = "l2";
		public static final String TAG_L3 = "l3";
		public static final String TAG_LLC = "llc";
		public static final String TAG_L2DTB = "dtb_walker_cache";
		public static final String TAG_L2ITB = "itb_walker_cache";
		
		private HashMap<String, Category> mCates = new HashMap<String, Category>();
		/**
		 * Link to the shared global stats. cook reads l2/l3/llc through it, so cooking an object
		 * built with the one-argument constructor would reach a null reference.
		 */
		private CpuRawStats mGlobal = null;
		CookedCpuStats mCooked = new CookedCpuStats();
		public CpuRawStats(int cpu){
			this.cpu = cpu;
		}
		public CpuRawStats(int cpu, CpuRawStats global){
			this.cpu = cpu;
			this.mGlobal = global;
		}
		/**
		 * Creates and stores an empty Category on a miss. Lookups for absent units therefore never
		 * return null, and the map grows as a side effect.
		 */
		public Category getCategoryByName(String name){
			Category cat = mCates.get(name);
			if(cat == null){
				cat = new Category(name);
				mCates.put(name, cat);
			}
			return cat;
		}
		
		public float getValueByCateName(String CateName, String valueName){
			Category c = getCategoryByName(CateName);
			return c.getOrCreateData(valueName).value;
		}
		
		/**
		 * Lines that fromString marks invalid (empty category) are dropped. Valid ones are merged
		 * into their category. The return value is false in every case.
		 */
		public boolean processLine(String line){
			StatsData stats = StatsData.fromString(line);
			if(stats.valid()){
				Category cat = getCategoryByName(stats.cat);
				cat.updateData(stats);
			}
			return false;
		}
		
		public void updateStats(String fileName){
			mCooked.cook(this, fileName);
		}
		
		/**
		 * Merges category by category into this object, creating categories it lacks. Within a
		 * category only keys this side already holds are summed.
		 */
		public void append(CpuRawStats input){
			for(String categoryName : input.mCates.keySet()){
				Category own = getCategoryByName(categoryName);
				Category plus = input.getCategoryByName(categoryName);
				own.append(plus);
				System.out.println("append: " + count + " records...");
				count++;
				
			}
		}
		
		
		/**
		 * Emits one "cpuN.category.name: \t value" line per stat. The global object has cpu -1, so
		 * its lines begin "cpu-1.". Order follows HashMap iteration.
		 */
		public void writeToStringBuilder(StringBuilder sb){
			for(String categoryName : this.mCates.keySet()){
				Category own = getCategoryByName(categoryName);
				own.writeToStringBuilder("cpu" + cpu + ".", sb);
			}
		}
		
		public String getHeader(){
			return mCooked.getHeader();
		}
	}
	

	/**
	 * One parsed statistic: category, name, summed value, description text and how many times it
	 * has been merged.
	 */
	public static class StatsData{
		String cat = "";
		String name;
		float value;
		String descriptions;
		/**
		 * 1 for a parsed line and 0 for a default-constructed placeholder. Each append adds 1.
		 */
		int count;
		
		/**
		 * Mean over merged occurrences. A placeholder with count 0 gives NaN for a zero value.
		 */
		public float average(){
			return value / (float)count;
		}
		
		public StatsData(){
			
		}
		
		/**
		 * Sums the value and counts one more occurrence. Description and name stay those of the
		 * first occurrence.
		 */
		public void append(StatsData input){
			this.value += input.value;
			count++;
		}
		
		private StatsData(String cat, String name, float value, String descriptions){
			this.cat = cat;
			this.name = name;
			this.value = value;
			this.descriptions = descriptions;
			this.count = 1;
		}
		
		/**
		 * Only default-constructed objects keep the empty category, so this rejects exactly the
		 * early-return results of fromString.
		 */
		public boolean valid(){
			return !cat.equals("");
		}
		
		/**
		 * Parses "key value ... # description". For "system.cpu0.fetch.insts 5000 # Number" the
		 * category is "fetch", the name is "insts" and the value is 5000. A blank line yields an
		 * empty category and is rejected by valid.
		 */
		public static StatsData fromString(String line){
			if(line.startsWith("overall_miss_latency::.cpu0.data")){
				System.out.print("shit");
			}
			// The description is whatever follows the last '#'; the key and value come from the
			// text before the first '#'.
			String temp[] = line.split("#");
			if(temp == null || temp.length <= 0) return new StatsData();
			String des = temp[temp.length - 1];
			
			
			// Runs of spaces collapse before splitting, so temp[1] is the value. If there is no
			// second token, the index exception is caught and the value stays 0; unparsable
			// numbers also give 0.
			temp = temp[0].replaceAll("[' ']+", " ").split(" ");
			if(temp == null || temp.length <= 0) return new StatsData();
			float value = 0;
			try{
				value = Float.valueOf(temp[1]);
			}catch(Exception e){
			}
			
			String cat = "unknow";
			String name = "unknow";
			
			// split "system.<unit>.<category>[.<name>...]" into category and stat name
			String tempx = temp[0];
			 String []temp3 = tempx.split("\\.");
			 // A key without dots is used as both category and name.
			 if(temp3.length <= 1){
				 cat = temp[0];
				 name = cat;
			}else{
				// Otherwise the third dotted part is the category, for example "fetch" in
				// "system.cpu0.fetch.insts" or "numCycles" in "system.cpu0.numCycles".
				cat = temp3[2];
				name = cat;

				
				// For top-level l2/l3/llc keys the second part is the category, and the name is
				// everything after it. "system.l3.overall_misses::total" gives category "l3" and
				// name "overall_misses::total".
				if(temp3[1].equals("l2") || temp3[1].equals("l3") || temp3[1].equals("llc")){
					cat = temp3[1];
					int index = temp[0].indexOf(cat) + cat.length() + 1;
					name = temp[0].substring(index);
				}
				// For longer keys the name is the text after the first occurrence of the category
				// string plus the dot, so "system.cpu0.fetch.insts" gives "insts". Top-level l2
				// keys are skipped here because the branch above already set their name.
				if(temp3.length > 3 && !temp3[1].equals("l2")){
					int index = temp[0].indexOf(cat) + cat.length() + 1;
					name = temp[0].substring(index);
				}
			}
			 
			 
			return new StatsData(cat, name, value, des);
		}
	}
	
	/**
	 * Creates a CPU entry on first use, linked to this instance's global stats, so every CPU
	 * shares one global object.
	 */
	public CpuRawStats getOrCreateCpuStats(int cpu){
		CpuRawStats stats = mData.get(cpu);
		if(stats == null){
			stats = new CpuRawStats(cpu, this.mGlobalStats);
			mData.put(cpu, stats);
		}
		return stats;
	}
	
	/**
	 * A named group of StatsData keyed by stat name, with create-on-miss reads.
	 */
	public class Category{
		HashMap<String, GEM5O3StatsAnalysis.StatsData> mMap = new HashMap<String, GEM5O3StatsAnalysis.StatsData>();
		String name;
		public Category(String name){
			this.name = name;
		}
		
		/**
		 * Iterates this category's keys only. Stats present only in input are not copied, and each
		 * matching value is added through StatsData.append.
		 */
		public void append(Category input){
			for(String key : mMap.keySet()){
				StatsData stats = mMap.get(key);
				GEM5O3StatsAnalysis.StatsData statsInput = input.mMap.get(key);
				stats.append(statsInput);
			}
		}
		
		/**
		 * Writes one line per stat as prefix, category name, stat name, a tab and the summed
		 * value.
		 */
		public void writeToStringBuilder(String prefix, StringBuilder sb){
			for(String key : mMap.keySet()){
				StatsData stats = mMap.get(key); 
				sb.append(prefix + name +  "." + stats.name + ": \t " + stats.value + "\n");
			}
		}
		
		/**
		 * Returns the stored object so callers can read its value. A miss inserts a zero
		 * placeholder.
		 */
		public StatsData getOrCreateData(String name){
			StatsData stats = mMap.get(name);
			if(stats == null){
				stats = new StatsData();
				mMap.put(name, stats);
			}
			return stats;
		}
		
		/**
		 * Same create-on-miss rule as getOrCreateData; an absent stat reads as 0.
		 */
		public float getValue(String name){
			StatsData stats = mMap.get(name);
			if(stats == null){
				stats = new StatsData();
				mMap.put(name, stats);
			}
			return stats.value;
		}
		
		/**
		 * Summed value divided by occurrence count. A newly created placeholder has value 0 and
		 * count 0, which gives NaN.
		 */
		public float getAverageValue(String name){
			StatsData stats = mMap.get(name);
			if(stats == null){
				stats = new StatsData();
				mMap.put(name, stats);
			}
			return stats.value / stats.count;
		}
		
		/**
		 * The first occurrence stores the parsed object itself. Later ones with the same name are
		 * summed into it, which is how multiple dump blocks accumulate.
		 */
		public void updateData(StatsData data){
			StatsData own = mMap.get(data.name);
			if(own == null){
				mMap.put(data.name, data);
			}else{
				own.append(data);
			}
		}
	}
	
	/**
	 * Cooks each CPU entry, tagging its metrics with the name derived from the input path. The
	 * global stats are not cooked.
	 */
	private void onParseDone(String fileName){
		for(CpuRawStats raw : mData.values()){
			raw.updateStats(fileName);
		}
	}
	
	/**
	 * Lines starting "system.cpu_" are dropped. This check has to come before the "system.cpu"
	 * one, which also matches them. The digits after "system.cpu" give the index: "system.cpu12"
	 * maps to 12, and a non-digit, as in "system.cpu.fetch", maps to -1.
	 */
	private void processLine(String line){
		if(line.startsWith("system.cpu_")){
			return;
		}
		if(line.startsWith("system.cpu")){
			int cpuId = -1; 
			try{
				// replace removes every "system.cpu" in the line, and splitting at the first
				// non-digit keeps only the leading digits. An empty digit string makes valueOf
				// throw and leaves -1.
				cpuId = Integer.valueOf(line.replace("system.cpu", "").split("\\D", 2)[0]);
			}catch(Exception e){
				
			}
			CpuRawStats stats = getOrCreateCpuStats(cpuId);
			stats.processLine(line);
		}else{
			// Every line outside the CPU prefix, including shared caches, accumulates in the
			// single global object.
			mGlobalStats.processLine(line);
		}
	}
	
	/**
	 * Writes to the input path plus ".parse", with header, replacing any existing file.
	 */
	public void parse(String filePath, int cpuId){
		parse(filePath, "", cpuId, true, false, true);
	}
	
	
	/**
	 * Same defaults as above but with an explicit output path; an empty string still falls back to
	 * the input path plus ".parse".
	 */
	public void parse(String filePath, String outPutFilePath, int cpuId){
		parse(filePath, outPutFilePath, cpuId, true, false, true);
	}
	
	/**
	 * "runs/a.txt" gives "a". A separator found at index 0 counts as none, so "/a.txt" gives "/a".
	 * Every ".txt" in the name is removed.
	 */
	private String getNameFromFilePath(String path){
		int index = 0;
		index = path.lastIndexOf("/");
		if(index <= 0){
			index = path.lastIndexOf("\\");
			if(index <= 0){
				return path.replace(".txt", "");
			}
		}
		return path.substring(index + 1).replace(".txt", "");
	}
	
	/**
	 * Reads, cooks, then optionally writes. An absent input file returns at once with nothing
	 * cooked or written. A read error is printed, and cooking and output still run on whatever
	 * lines were read before it.
	 */
	public void parse(String filePath, String outPutFilePath, int cpuId, boolean writeHeader, boolean append, boolean dumpToFile){
		if(outPutFilePath.equals("")){
			outPutFilePath = filePath + ".parse";
		}
		
		try{
			File f = new File(filePath);
			// Returns before onParseDone, so no metrics are computed for a missing file.
			if(!f.exists()) return;
			
			FileInputStream fis = new FileInputStream(filePath);
			InputStreamReader fsr = new InputStreamReader(fis, "utf-8");
			BufferedReader reader = new BufferedReader(fsr);
			String line;
			boolean bodyStart = false;
			while ((line = reader.readLine()) != null) {
				// The end marker is checked first and stops collection. Later begin markers
				// restart it, so every dump block in the file is read and repeated stats are
				// summed.
				if(line.trim().contains(STATS_END)){
					bodyStart = false;
					continue;
				}
				if(line.trim().contains(STATS_BEGIN)){
					bodyStart = true;
					continue;
				}
				if(!bodyStart) continue;
				
				processLine(line);
			}
			reader.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		onParseDone(getNameFromFilePath(filePath));
		
		// Output happens only if some line mapped to this cpuId. With -1 that requires
		// "system.cpu" lines that carry no index.
		if(dumpToFile && mData.get(cpuId) != null){
			
			File out = new File(outPutFilePath);
			// Without append, an existing output file is deleted so the run starts a new file.
			if(!append){
				if(out.exists()){
					out.delete();
				}
			}
			try {
				out.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			StringBuilder sb = new StringBuilder();
			Util.appendStringBufferToFile(sb, outPutFilePath);
	
			
			sb = new StringBuilder();
			// The header always comes from the selected CPU's cooked stats, even when all CPUs are
			// written below.
			sb.append(mData.get(cpuId).mCooked.getHeader());
			
			
			
			if(writeHeader) {
				Util.appendStringBufferToFileVertical(sb, outPutFilePath);
			}
			
			
			// For -1, each CPU's metric row and raw counters are written, then the global raw
			// counters once at the end of the ".raw" file.
			if(cpuId == -1){
				for(CpuRawStats raw : mData.values()){
					Util.appendStringBufferToFileVertical(raw.mCooked.toStringBuilder(), outPutFilePath);
					StringBuilder rawdata = new StringBuilder();
					raw.writeToStringBuilder(rawdata);
					Util.appendStringBufferToFile(rawdata, outPutFilePath + ".raw", true);
				}
				
				sb = new StringBuilder();
				mGlobalStats.writeToStringBuilder(sb);
				Util.appendStringBufferToFile(sb, outPutFilePath + ".raw", true);
			}else{
				// A single CPU writes its own row and a raw file holding its counters followed by
				// the global counters.
				Util.appendStringBufferToFileVertical(mData.get(cpuId).mCooked.toStringBuilder(), outPutFilePath);
				StringBuilder raw = new StringBuilder();
				mData.get(cpuId).writeToStringBuilder(raw);
				mGlobalStats.writeToStringBuilder(raw);
				Util.appendStringBufferToFile(raw, outPutFilePath+".raw", false);
			}
		}
	}
	

	/**
	 * Parses every ".txt" file in dir into one shared dir/total.parse. The first file parsed
	 * writes the header into a new file, and later files append rows without one. listFiles does
	 * not guarantee an order, so row order can vary between runs.
	 */
	public static void scanDir(String dir, int cpu){
		File dirFile = new File(dir);
		boolean printHead = true;
		String totalFile = dir + "/total.parse";
		for(File file : dirFile.listFiles()){
			if(file.getName().endsWith(".txt")){
				// A new instance per file keeps counters from one file out of the next.
				GEM5O3StatsAnalysis gemp = new GEM5O3StatsAnalysis();
				if(printHead) {
					gemp.parse(file.getAbsolutePath(), totalFile, cpu);
					printHead = false;
				}else{
					gemp.parse(file.getAbsolutePath(), totalFile, cpu, false, true, true);
				}
			}
		}
	}
	
	/**
	 * The first argument is a stats file (ending ".txt") or a directory. The optional second and
	 * third set the CPU index (default 2) and the issue width. With no arguments it scans the
	 * default test directory with CPU -1.
	 */
	public static void main(String[] args) {
		if(args.length >= 1){
			GEM5O3StatsAnalysis gemp = new GEM5O3StatsAnalysis();
			System.out.println("GEM5 STATS: scan " + args[0]);
			int cpu = 2;
			if(args.length >= 2){
				// Integer.valueOf throws on a non-numeric argument, which ends the program before
				// any parsing.
				cpu = Integer.valueOf(args[1]);
			}
			if(args.length >= 3){
				// Changes the static width before any cook runs, so every later top-down result
				// uses it.
				ISSUE_WIDTH = Integer.valueOf(args[2]);
			}

			
			if(args[0].endsWith(".txt")){
				gemp.parse(args[0], "", cpu);
			}else{
				scanDir(args[0], cpu);
			}
		}else{
			scanDir("gem5/test/", -1);
		}
		
		System.out.println("done");
	}

}
