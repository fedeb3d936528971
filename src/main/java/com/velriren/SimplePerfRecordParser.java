/*
 * Reads a text dump of sampled profiling records, builds per-thread tallies of samples by file and
 * symbol, and writes a ranked summary. parse reads the input line by line: a line containing
 * "sample:" starts a new SimplePerfRecord, which fills its fields from tagged lines until its
 * "symbol:" line hands it to addRecordForTid. Each record is counted twice: once under its own
 * thread id and once under the pseudo thread id -1, which aggregates every thread and is left out
 * when threads are ranked or exported. After reading, parse ranks the hottest files of the -1
 * aggregate into mTopFiles and writes a tab-separated report. The dump, title and hot-file methods
 * read that state afterwards.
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class SimplePerfRecordParser {
	public static final String TAG_EVENT_TYPE = "event_type:";
	public static final String TAG_EVENT_TIME = "time:";
	public static final String TAG_EVENT_COUNT = "event_count:";
	public static final String TAG_THREAD_ID = "thread_id:";
	public static final String TAG_THREAD_NAME = "thread_name:";
	public static final String TAG_VADDR_INFILE = "vaddr_in_file:";
	public static final String TAG_FILE = "file:";
	public static final String TAG_SYMBOL = "symbol:";

	/**
	 * One sample, filled field by field as tagged lines arrive; a field whose line never appears
	 * keeps its default (empty string, zero, or a null thread name).
	 */
	public static class SimplePerfRecord{
		String eventType = "";
		double timeStamp;
		long eventCount;
		int threadId;
		String threadName;
		String vAddr = "";
		String file = "";
		String symbol = "";
		
		/**
		 * Dispatches on the leading tag and ignores lines that match none. Only the symbol line
		 * registers the record with the parser, so a sample without a symbol line is never
		 * counted, and the tags seen after it are not in the tallies.
		 */
		public void processLine(String line, SimplePerfRecordParser parent){
			if(line.startsWith(TAG_EVENT_TYPE)){
				eventType = Util.getSubString(TAG_EVENT_TYPE, line);
			}else if(line.startsWith(TAG_EVENT_TIME)){
				// Nanoseconds to seconds in double precision; a value of 1500000000 becomes 1.5.
				timeStamp = 1.0 * Util.getLongFromString(TAG_EVENT_TIME, line) / 1e9;
			}else if(line.startsWith(TAG_EVENT_COUNT)){
				eventCount = Util.getLongFromString(TAG_EVENT_COUNT, line);
			}else if(line.startsWith(TAG_THREAD_ID)){
				// The parsed long is narrowed to int, keeping its low 32 bits.
				threadId = (int)Util.getLongFromString(TAG_THREAD_ID, line);
			}else if(line.startsWith(TAG_THREAD_NAME)){
				threadName = Util.getSubString(TAG_THREAD_NAME, line);
			}else if(line.startsWith(TAG_VADDR_INFILE)){
				vAddr = Util.getSubString(TAG_VADDR_INFILE, line);
			}else if(line.startsWith(TAG_FILE)){
				file = Util.getSubString(TAG_FILE, line);
			}else if(line.startsWith(TAG_SYMBOL)){
				symbol = Util.getSubString(TAG_SYMBOL, line);
				//as symbol is the last element of sampleRecord, so sampleRecord persist
				parent.addRecordForTid(threadId, this);
			}
		}
		
		public void dump(){
			System.out.println(
					"eventType:" + eventType +
					"|timeStamp:" + timeStamp +
					"|eventCount:" + eventCount +
					"|threadId:" + threadId +
					"|threadName:" + threadName +
					"|vAddr:" + vAddr +
					"|file:" + file +
					"|symbol:" + symbol);
		}
	}
	
	//global singleton
	private static SimplePerfRecordParser sInstance = null;
	/**
	 * Created on first call; later calls return the same instance, so data from successive parse
	 * calls accumulates in one mData.
	 */
	public static SimplePerfRecordParser getInstance(){
		if(sInstance == null){
			sInstance =  new SimplePerfRecordParser();
		}
		return sInstance;
	}
	
	/**
	 * The -1 aggregate is left out. clone is shallow: the returned lists are new, but the
	 * SimplePerfRecord objects in them are the ones the parser holds.
	 */
	public HashMap<Integer, ArrayList<SimplePerfRecord>>getTotalPerfRecords(){
		HashMap<Integer, ArrayList<SimplePerfRecord>> out = new HashMap<Integer, ArrayList<SimplePerfRecord>>();
		
		for(Integer i: mData.keySet()){
			if(i != -1){
				SimplePerfThreadRecord r = mData.get(i);
				out.put(i, (ArrayList<SimplePerfRecord>) r.getList().clone());
			}
		}
		return out;
	}
	

	/**
	 * Tally for one symbol within one file: accessCount counts samples, and mVaddress counts
	 * samples per virtual-address string.
	 */
	static class SymbolRecord{
		String name;
		long accessCount;
		HashMap<String, Long> mVaddress = new HashMap<String, Long>();
		public void updateVaddress(String vAddress){
			Long count = mVaddress.get(vAddress);
			if(count == null) count = 0l;
			count = count + 1;
			mVaddress.put(vAddress, count);
		}
		
		public long getVaddressAccessCount(String vAddress){
			Long count = mVaddress.get(vAddress);
			if(count == null) count = 0l;
			return count;
		}
		
		/**
		 * Gives the share of distinct addresses, not of samples, that me classifies as
		 * floating-point. For example, 4 distinct addresses with 1 floating give 25.0, however
		 * many samples hit each address. With no addresses it returns 0.
		 */
		public float getFloatingPercent(MethodInstructions me){
			int floatingCount = 0;
			Set<String> vadds = mVaddress.keySet();
			Iterator<String> it = vadds.iterator();
			while(it.hasNext()){
				String vadd = it.next();
				if(me.isFloatingInstr(vadd)){
					floatingCount++;
				}
			}
			float percent = 0.0f;
			if(mVaddress.size() != 0)
				percent = 100.0f * floatingCount / mVaddress.size();
			
			return  percent;
		}
		private SymbolRecord(){
			
		}
	}
	
	static class FileRecord{
		String name;
		long accessCount;
		HashMap<String, SymbolRecord> mSymbols = new HashMap<String, SymbolRecord>();
		
		public FileRecord(String fileName){
			name = fileName;
		}
		
		/**
		 * The SymbolRecord is created on first sight of the symbol. The put on every call only
		 * re-inserts the same object.
		 */
		private void updateSymbols(String symbol, String vAddress){
			SymbolRecord s = mSymbols.get(symbol);
			if(s == null){
				s = new SymbolRecord();
				s.name = symbol;
				s.accessCount = 0;
			}
			s.updateVaddress(vAddress);
			s.accessCount += 1;
			mSymbols.put(symbol, s);
		}
		
		public long getSymbleAccessCount(String symbol){
			SymbolRecord s = mSymbols.get(symbol);
			if(s != null) 
				return s.accessCount;
			else
				return 0;
		}
		
		private ArrayList<SymbolRecord> getSymbolList(){
			ArrayList<SymbolRecord> out = new ArrayList<SymbolRecord>();
			for(SymbolRecord s: mSymbols.values()){
				out.add(s);
			}
			return out;
		}
		
		/**
		 * Returns at most top symbols, in descending order of accessCount; a top of 0 or less
		 * gives an empty list.
		 */
		private ArrayList<SymbolRecord> sortHotSymbols(int top){
			ArrayList<SymbolRecord> list = new ArrayList<SymbolRecord>();
			ArrayList<SymbolRecord> out = new ArrayList<SymbolRecord>();
			list = getSymbolList();
			//sort SymbolRecord
			list.sort(new Comparator<SymbolRecord>(){
				@Override
				public int compare(SymbolRecord l, SymbolRecord r) {
					return (int)(r.accessCount - l.accessCount);
				}
			});
			//choose top SymbolRecord
			for(int index = 0; index < list.size() && index < top; index++){
				out.add(list.get(index));
			}
			return out;
		}
		
		private void dump(){
			ArrayList<SymbolRecord> list = sortHotSymbols(5);
			System.out.println("for File: " + name);
			for(SymbolRecord s: list){
				long count = s.accessCount;
				// The percentage is the symbol's share of this file's samples.
				System.out.println("Symbol: " + s.name + "|Count " + count + " @" + (100f * count / accessCount));
			}
		}
	}
	
	/**
	 * Per-thread aggregate of the raw records plus the file and symbol tallies. totalSampleCount
	 * always equals the sum of the files' accessCount, because updateFileRecords raises both
	 * together.
	 */
	static class SimplePerfThreadRecord{
		//classification is by thread id:tid
		int tid;
		String threadName = "";
		ArrayList<SimplePerfRecord> mRecords = new ArrayList<SimplePerfRecord>();
		HashMap<String, FileRecord> mFileRecords = new HashMap<String, FileRecord>();
		int totalSampleCount;
		
		public SimplePerfThreadRecord(int tid){
			this.tid = tid;
		}
		
		/**
		 * Writes one line per thread: name|tid, then the thread's share of total, then for each
		 * hot file its share of this thread's samples, then each hot symbol's share of that file's
		 * samples. For example, total 1000 with 250 thread samples writes "25.0% ".
		 */
		private void writeToFile(BufferedWriter bw, long total, int topFile, int topSymbol, ArrayList<MethodInstructions> methods) throws IOException{
			ArrayList<String> list = sortHotFiles(topFile);
			StringBuilder sb = new StringBuilder();
			//short info: one thread in one line
			sb.append(threadName);
			sb.append("|" + tid + "\t");//start for file record
			sb.append((100f * totalSampleCount / total) + "% \t");
			for(String s: list){
				FileRecord r = mFileRecords.get(s);
				ArrayList<SymbolRecord> symbols = r.sortHotSymbols(topSymbol);
				sb.append("File:" + Util.toShortName(r.name, 20) + "\t");
				sb.append((100f * r.accessCount / totalSampleCount) + "% \t");
				for(SymbolRecord symbol: symbols){
					String shortName = Util.toShortName(symbol.name, 20);
					sb.append(shortName + " \t");
					//floating share taken from the first method whose name is part of the symbol
					float floatingPercent = 0.0f;
					if(methods != null && methods.size() != 0) {
						for(MethodInstructions me: methods) {
							// The match is a substring test against the symbol name after
							// Util.toShortName has shortened it, not against the full name.
							if(shortName.contains(me.methodName)) {
								floatingPercent = symbol.getFloatingPercent(me);
								break;
							}
						}
					}
					if (floatingPercent != 0.0f) {
						sb.append((100f * symbol.accessCount / r.accessCount)+ "%,");
						sb.append("floating: " + floatingPercent + "% \t");
					}else {
						sb.append((100f * symbol.accessCount / r.accessCount)+ "% \t");
					}
				}
			}
			bw.write(sb.toString());
			bw.newLine();
		}
		
		private void dump(int top){
			// Prints each of the five hottest files' share of this thread's samples, then each of
			// those files' symbol breakdown.
			ArrayList<String> list = sortHotFiles(5);
			for(String s: list){
				String fn = Util.toShortName(s, 20);
				System.out.println(fn+" :" + (100f * getFileAccessCount(s) / totalSampleCount));
			}
			System.out.println("-----for file-----");
			for(String s: list){
				FileRecord fr = mFileRecords.get(s);
				fr.dump();
			}
		}
		
		/**
		 * Ranks file names by this thread's access count, highest first, and keeps at most top of
		 * them.
		 */
		private ArrayList<String> sortHotFiles(int top){
			ArrayList<String> list = new ArrayList<String>();
			ArrayList<String> out = new ArrayList<String>();
			list = getFileList();
			//sort SimplePerfRecord
			list.sort(new Comparator<String>(){
				@Override
				public int compare(String l, String r) {
					return (int)(getFileAccessCount(r) - getFileAccessCount(l));
				}
			});
			//choose top SimplePerfRecord
			for(int index = 0; index < list.size() && index < top; index++){
				out.add(list.get(index));
			}
			return out;
		}
		//functions to update record
		private void updateFileRecords(SimplePerfRecord r){
			// Counts one sample into its file and symbol tallies and into this thread's total.
			FileRecord fr = mFileRecords.get(r.file);
			if(fr == null){
				fr = new FileRecord(r.file);
				mFileRecords.put(r.file, fr);
			}
			fr.updateSymbols(r.symbol, r.vAddr);
			fr.accessCount += 1;
			totalSampleCount ++;
			// The thread name comes from the first record that reaches this thread. For the -1
			// aggregate, that is the name of whichever thread's record arrived first.
			if(threadName.equals(""))
				threadName = r.threadName;
		}
		
		//functions for file records
		public ArrayList<String> getFileList(){
			ArrayList<String> out = new ArrayList<String>();
			for(String s: mFileRecords.keySet()){
				out.add(s);
			}
			return out;
		}
		
		public long getFileAccessCount(String fileName){
			FileRecord r = mFileRecords.get(fileName);
			if(r != null) return r.accessCount;
			return 0;
		}
		
		//functions for raw perf records
		public ArrayList<SimplePerfRecord> getList(){
			return mRecords;
		}

		public void addRecord(SimplePerfRecord r){
			mRecords.add(r);
		}
	}
	//map of thread id tid to sample record of specif thread
	private HashMap<Integer, SimplePerfThreadRecord> mData = new HashMap<Integer, SimplePerfThreadRecord>();
	/**
	 * Read from the input's "sample_count:" line rather than counted from records, so it can
	 * differ from the per-thread totals.
	 */
	private long totalSampleCount = 0;
	
	//get sample record for specif thread id
	private synchronized SimplePerfThreadRecord getOrCreateThreadRecordForTid(int tid) {
		SimplePerfThreadRecord r = mData.get(tid);
		if(r == null){
			r = new SimplePerfThreadRecord(tid);
			mData.put(tid, r);
		}
		return r;
	}
	public synchronized ArrayList<SimplePerfRecord> getRecordListForTid(int tid){
		SimplePerfThreadRecord r = mData.get(tid);
		if(r != null)
			return r.getList();
		return null;
	}
	public synchronized boolean isPerfDataForTidExist(int tid) {
		ArrayList<SimplePerfRecord> list = getRecordListForTid(tid);
		if(list != null && list.size() != 0)
			return true;
		return false;
	}
	
	/**
	 * The same record object is appended to its thread's list and to the -1 aggregate's list.
	 */
	private synchronized void addRecordForTid(int tid, SimplePerfRecord r){
		SimplePerfThreadRecord tr = getOrCreateThreadRecordForTid(tid);
		tr.updateFileRecords(r);
		tr.addRecord(r);
		
		//fill data for global thread
		SimplePerfThreadRecord tg = getOrCreateThreadRecordForTid(-1);
		tg.updateFileRecords(r);
		tg.addRecord(r);
	}
	//functions for sort 
	private ArrayList<Integer> sortHotThreads(int top){
		// Ranks real thread ids by their per-thread sample count, highest first; the -1 aggregate
		// is never included.
		ArrayList<Integer> list = new ArrayList<Integer>();
		ArrayList<Integer> out = new ArrayList<Integer>();
		for(Integer i: mData.keySet()){
			if(i != -1)
				list.add(i);
		}
		list.sort(new Comparator<Integer>(){
			@Override
			public int compare(Integer l, Integer r) {
				return mData.get(r).totalSampleCount - mData.get(l).totalSampleCount;
			}
		});
		for(int index = 0; index < list.size() && index < top; index++){
			out.add(list.get(index));
		}
		return out;
	}
	
	private synchronized void dump(){
		for(SimplePerfThreadRecord tr: mData.values()){
			System.out.println("SimplePerfRecord for tid :" + tr.tid);
			ArrayList<SimplePerfRecord> list = tr.getList();
			for(SimplePerfRecord r: list){
				r.dump();
			}
		}
	}
	
	private ArrayList<String> mTopFiles = null;
	public String getTitleForHotFiles(int tid){
		// Writes "tid|" before each hot file name, each name shortened by Util.toShortName and
		// followed by " \t". mTopFiles is assigned only in parse.
		StringBuilder sb = new StringBuilder();
		for(String s: mTopFiles){
			//fill thread info for each file
			sb.append(tid + "|");
			sb.append(Util.toShortName(s, 20));
			sb.append(" \t");
		}
		return sb.toString();
	}
	public ArrayList<String> getHotFiles(){
		if(mTopFiles != null)
			return (ArrayList<String>) mTopFiles.clone();
		return null;
	}
	
	public static final String TAG_TOTAL_COUNT = "sample_count:";
	private synchronized void dumpTop(){
		// Prints each hot file's share of sample_count, using the -1 aggregate's counts for that
		// file.
		SimplePerfThreadRecord global = mData.get(-1);
		if(mTopFiles == null) return;
		for(String s: mTopFiles){
			String fn = Util.toShortName(s, 20);
			System.out.println(fn + " :" + (100f * global.getFileAccessCount(s) / totalSampleCount));
		}
	}
	
	private synchronized void dumpFileSymbols(){
		// Prints the three busiest threads, each with its five hottest files and their top
		// symbols.
		ArrayList<Integer> list = sortHotThreads(3);
		for(Integer i: list){
			SimplePerfThreadRecord threadRecord = mData.get(i);
			System.out.println("for ThreadId:" + threadRecord.tid + "  " + threadRecord.threadName);
			threadRecord.dump(5);
		}
	}
	
	private void writeParseResultToFile(String filePath, int top, int topFile, int topSymbol, ArrayList<MethodInstructions> methods){
		try{
			// false truncates any existing report. Exceptions while writing are caught without any
			// output.
			FileOutputStream fis = new FileOutputStream(filePath, false);
			OutputStreamWriter fsr = new OutputStreamWriter(fis, "UTF-8");
			BufferedWriter wr = new BufferedWriter(fsr);
			ArrayList<Integer> list = sortHotThreads(top);
			for(Integer i: list){
				SimplePerfThreadRecord str = mData.get(i);
				str.writeToFile(wr, totalSampleCount, topFile, topSymbol, methods);
			}
			wr.flush();
			wr.close();
		} catch (Exception e) {
		}
	}
	
	//user api for analysis
	public void parse(String filePath, int top, ArrayList<MethodInstructions> list){
		// The start time feeds the cost line printed in finally.
		long now = System.currentTimeMillis();
		System.out.println("Start to parse perfrecord :" + filePath);
		
		try{
			if(!new File(filePath).exists()) {
				System.out.println("file not exisist");
				return;
			}
			FileInputStream fis = new FileInputStream(filePath);
			InputStreamReader fsr = new InputStreamReader(fis, "utf-8");
			BufferedReader reader = new BufferedReader(fsr);
			
			String line = null;
			SimplePerfRecord r = null;
			int size = 0;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// This is a contains test, so any line holding "sample:" anywhere starts a fresh
				// record. The previous record is dropped here, and was already stored only if its
				// symbol line had been seen.
				if(line.contains("sample:")){
					size++;
					r = new SimplePerfRecord();//new sample record
					continue;
				}
				
				// This value is the denominator for thread and file percentages in the report and
				// in dumpTop.
				if(line.startsWith(TAG_TOTAL_COUNT)){
					totalSampleCount = Util.getLongFromString(TAG_TOTAL_COUNT, line);
					continue;
				}
				// Lines before the first sample header have no record to fill and are skipped.
				if(r != null)
					r.processLine(line, this);
			}
			reader.close();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			// finally runs after a read error part-way through and also after the early return for
			// a missing file. Either way, whatever mData holds, including data from earlier
			// parses, is ranked and written out.
			SimplePerfThreadRecord global = mData.get(-1);
			if(global != null)
				mTopFiles = global.sortHotFiles(top);
			// The one top value limits threads, files per thread and symbols per file alike. For
			// example, 5 writes up to 5 threads with up to 5 files and 5 symbols each.
			writeParseResultToFile(filePath + ".simplerecord", top, top, top, list);
			System.out.println("done for perfrecord :" + filePath + "cost " + (1.0f * (System.currentTimeMillis() - now) / 1000) + "s");
		}
	}
	
	/**
	 * Returns 0 when the tid is unknown or frameCount is 0. For example, 300 samples in a file
	 * over 60 frames give 5.0.
	 */
	public synchronized double getAverageFileSampleCountForTidPerFrame(int tid, String file, int frameCount){
		SimplePerfThreadRecord sr = mData.get(tid);
		if(sr != null && frameCount != 0){
			return 1.0f * sr.getFileAccessCount(file) / frameCount;
		}
		return 0;
	}
	public synchronized double getAverageTotalSampleCountForTidPerFrame(int tid, int frameCount){
		SimplePerfThreadRecord sr = mData.get(tid);
		if(sr != null && frameCount != 0){
			return 1.0f * sr.totalSampleCount / frameCount;
		}
		return 0;
	}
	
	public long getTotalSampleCount(){
		return this.totalSampleCount;
	}
	
	public static void main(String[] args){
		// Parses with top 5 and no method list, then prints the hot files and the busiest threads'
		// breakdowns.
		SimplePerfRecordParser p = SimplePerfRecordParser.getInstance();
		p.parse("perfrecord/pubg/renoz/qqq.profbuf", 5, null);
		p.dumpTop();
		p.dumpFileSymbols();
	}
}
