/*
 * Turns a tab-separated per-frame summary into one row of average and percentiles for each of two
 * threads. parse reads the input line by line. A line containing "FrameBegin" opens a block and
 * names the threads from columns 13 and 22, each later line adds one float per thread, and a line
 * containing "SUM_RUNNING_MID_CORE" closes the block. After reading, both ThreadResults build
 * their Statistics and a row for each is appended to the output file.
 */
package com.velriren;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class SummaryParser {
	/**
	 * Holds the keys "thread1" and "thread2" once a header is seen; a later header replaces both
	 * entries and drops the values read so far.
	 */
	private HashMap<String, ThreadResult> mData;
	public SummaryParser() {	
		mData = new HashMap();
	}
	
	public static class ThreadResult {
		String threadName;
		int ColId;
		ArrayList<Float> mList; 
		Statistics mStats;
		public ThreadResult() {
			mList = new ArrayList();
		}
		
		/**
		 * Builds the statistics from the values collected so far, so call it once parsing is over;
		 * until then the getters below return 0.
		 */
		public void initStats() {
			mStats = new Statistics(mList);
		}
		public float getPercentileValue(float p) {
			if (mStats != null) {
				return mStats.percentile(p);
			}
			return 0;
		}
		
		public float getAverage() {
			if (mStats != null) {
				return mStats.getMean();
			}
			return 0;
		}
	}
	
	
	// header line: columns 13 and 22 hold the names of the two threads,
	// following lines hold their values in the same columns
	private void processLine(String line) {		
		if(line.startsWith("FrameBegin")) {			
			String[] temp = line.split("\t");					
			
			ThreadResult tr = new ThreadResult();
			tr.threadName = temp[13];
			tr.ColId = 13;
			mData.put("thread1",tr);
			
			tr = new ThreadResult();
			tr.threadName = temp[22];
			tr.ColId = 22;
			mData.put("thread2",tr);			
		} else {
			String[] temp = line.split("\t");
			mData.get("thread1").mList.add(Float.valueOf(temp[13]));
			mData.get("thread2").mList.add(Float.valueOf(temp[22]));
		}		
	}
	public void parse(String file,String outPutFilePath,boolean writeHeader) {
		// An empty output path writes next to the input, e.g. "a.html.parse" gives
		// "a.html.parse.parse".
		if(outPutFilePath.equals("")) {
			outPutFilePath = file+".parse";
		}
		
		try {
			// A missing input writes nothing, not even the header.
			if(!new File(file).exists()) {
				return;
			}
			FileInputStream fis = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(fis,"utf-8");
	        BufferedReader reader = new BufferedReader(isr);
	        String line = null;	    
	        boolean bodyStart = false;
	        while((line = reader.readLine()) != null ){
	        	// The marker line is skipped, and so is everything after it until the next
	        	// "FrameBegin" line.
	        	if(line.trim().contains("SUM_RUNNING_MID_CORE")) {
	        		bodyStart = false;
	        		continue;
	        	}
	        	if(line.trim().contains("FrameBegin")) {
	        		bodyStart = true;
	        	}
	        	if(!bodyStart) {
	        		continue;
	        	}
	        	processLine(line);	        	
	        }
	        reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		StringBuilder sb = new StringBuilder();
		// The header is appended before the threads are checked, so it is written even when the
		// input had no block.
		if(writeHeader) {
			sb.append("ThreadName\t average \t 95th\t 98th\t 98.5th\t 99th\t 99.5th\t");
			Util.appendStringBufferToFile(sb, outPutFilePath);
		}
		
		sb = new StringBuilder();
		ThreadResult tr = mData.get("thread1");
		ThreadResult tr2 = mData.get("thread2");
		// Without a header line there are no threads to write.
		if(tr == null) {
			return;
		}
		// When thread1 lacks "RenderThread" the two swap and thread2 is written first; if neither
		// name has it the order is still reversed.
		if(!tr.threadName.contains("RenderThread")) {
			tr = tr2;
			tr2 = mData.get("thread1");			
		}
		
		tr.initStats();
		tr2.initStats();
		// Row layout matches the header: name, mean, then the 95, 98, 98.5, 99 and 99.5
		// percentiles, tab separated.
		sb.append(tr.threadName+"\t"+tr.mStats.getMean()+"\t"+tr.mStats.percentile(95)+"\t"+
				tr.mStats.percentile(98)+"\t"+tr.mStats.percentile(98.5F)+"\t"
				+tr.mStats.percentile(99)+"\t"+tr.mStats.percentile(99.5F));
		Util.appendStringBufferToFile(sb, outPutFilePath);
		sb = new StringBuilder();
		sb.append(tr2.threadName+"\t"+tr2.mStats.getMean()+"\t"+tr2.mStats.percentile(95)+"\t"+
				tr2.mStats.percentile(98)+"\t"+tr2.mStats.percentile(98.5F)+"\t"
					+tr2.mStats.percentile(99)+"\t"+tr2.mStats.percentile(99.5F));
		Util.appendStringBufferToFile(sb, outPutFilePath);
	}
	
	public static void scanDir(String dir,String resultFile) {
		File dirFile = new File(dir);
		// Each matching file gets a fresh parser, so no values carry over between files, and all
		// rows go to the one result file.
		for(File file:dirFile.listFiles()) {					
			if(file.getName().endsWith("html.parse")) {
				SummaryParser sp = new SummaryParser();							
				sp.parse(file.getAbsolutePath(), resultFile,false);
			} else if(file.isDirectory()) {
				scanDir(file.getAbsolutePath(), resultFile);
			}						
		}		
	}
	
	public static void main(String[] args) {
		SummaryParser sp = new SummaryParser();
		// With two or more arguments, args[0] is scanned and result.totalParse inside it gets one
		// header row, then a row per thread per file.
		if(args.length > 1) {
			System.out.println("SummaryParser: scan directory="+args[0]);
			StringBuilder sb = new StringBuilder();
			String targetFile = args[0]+"/result.totalParse";
			sb.append("ThreadName\t average \t 95th\t 98th\t 98.5th\t 99th\t 99.5th\t");
			Util.appendStringBufferToFile(sb, targetFile);
			scanDir(args[0],targetFile);
		} else {
			sp.parse("parseSummaryTest/little-1.pftrace.html.parse","parseSummaryTest/little-1.pftrace.html.parse.parse",true);
			System.out.println();
		}		
	}

}
