/*
 * Extracts key=value fields from trace lines that contain a search key and writes them as
 * tab-separated rows to a result file. parse reads the trace body between the start and end
 * markers and passes each line to processLine, which builds a ShareBuckResult through
 * createFromeString. The first match also writes a header row of the field names before its
 * values.
 */
package com.velriren;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class SharebuckEnergyParser {
	
	public static final String CONTENT_ENERGY_COMPUTE = "sched_shb_compute_energy:";
	public static final int TYPE_COMPUTE = 0;
	public static final String CONTENT_ENERGY_COMPUTE_COST = "sched_shb_compute_energy_cost";
	public static final int TYPE_COST = 1;
	
	private static int getType(String contentKey){
		if(contentKey.equals(CONTENT_ENERGY_COMPUTE)){
			return TYPE_COMPUTE;
		}
		return TYPE_COST;
	}
	
	private static class ShareBuckResult{
		
		/**
		 * Field name to raw value; a name repeated on one line keeps its last value.
		 */
		HashMap<String, String> values = new HashMap<String, String>();
		
		int type;
		public ShareBuckResult(){}
		
		/**
		 * Joins every entry of values, keys or values by isDebugKeys, each followed by " \t", in
		 * HashMap iteration order; a '/' inside one becomes " \t" and so splits into extra
		 * columns.
		 */
		public void storeToFile(String targetResultFle, boolean isDebugKeys, boolean isAppend){
			String value = "";
			for (String key : values.keySet()) {
				String tempKey = key;
				tempKey = key.replace("/", " \t");
				String tempValue = values.get(key);
				tempValue = tempValue.replace("/", " \t");
				if(isDebugKeys){
					value += (tempKey + " " + "\t");
				}else{
					value += (tempValue + " " + "\t");
				}
			}
			Util.appendStringToFile(value, targetResultFle, isAppend);
		}
		
		private static String getSubString(String tokenKey, String line){
			int pos = line.indexOf(tokenKey);
			if(pos != -1){
				String data  = line.substring(pos);
				// replace drops every occurrence of the key, not just the one at pos.
				data = data.replace(tokenKey, "");
				data = data.trim();
				data  = data.replace("\t", "");
				return data;
			}else{
				return null;
			}
		}
		
		public static ShareBuckResult createFromeString(String line, String cKey, int type){
			ShareBuckResult energyCompute = new ShareBuckResult();
			energyCompute.type = type;
			String data = getSubString(cKey, line);
			if(data == null || data.equals("")){
				return null;
			}
			String[] dataA = null;
			// Commas win when present: "a=1, b=2" splits on commas, and the trims below drop the
			// leading space of " b=2".
			if(data.contains(",")){
				dataA = data.split(",");
			}else{
				dataA = data.split(" ");
			}
			for(String obj : dataA){
				// A token without '=', such as the empty one between doubled spaces, is skipped.
				int i  = obj.indexOf("=");
				if (i == -1) continue;
				String key = obj.substring(0, i).trim();
				String value = obj.substring(i + 1).trim();
				energyCompute.values.put(key, value);
			}
			return energyCompute;
		}
	}
	
	public static ShareBuckResult processLine(String line, String contentKey){
		ShareBuckResult iip = null;
		if (line.contains(contentKey))
		{
			// Every result is tagged TYPE_COMPUTE whatever contentKey is.
			iip = ShareBuckResult.createFromeString(line, contentKey, TYPE_COMPUTE);
		}
		return iip;
	}
	
	
	public void parse(String resultFile, String accurateResult, String searchKey){
		
		try{
			File f = new File(resultFile);
			if(!f.exists()){
				return;
			}
			FileInputStream fis = new FileInputStream(resultFile);
			InputStreamReader isr = new InputStreamReader(fis, "utf-8");
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			boolean isEnvRecord = false;
			boolean isDebugInfoPrint = false;
			// Called with isAppend false before reading, so every row of this run follows this
			// write.
			Util.appendStringToFile("", accurateResult, false);
			while((line = br.readLine()) != null)
			{
				if(line.trim().equals(SystraceParser.TRACE_BODY_END)){
					break;
				}
				// Lines before a start marker are skipped, though the end-marker check above
				// applies from the first line; once set, isEnvRecord stays true.
				if(!isEnvRecord && (line.trim().equals(SystraceParser.TRACE_BODY_START) || line.trim().equals("TRACE:") || line.equals("# tracer: nop")))
				{
					isEnvRecord = true;
					continue;
				}
				if(!isEnvRecord || line.startsWith("#")){
					continue;
				}
				ShareBuckResult mli = SharebuckEnergyParser.processLine(line, searchKey);
				if(mli == null){
					continue;
				}
				// the first match writes the column names, then its values
				if(!isDebugInfoPrint){
					// The header uses append false, then every match, this one included, is
					// written with append true.
					mli.storeToFile(accurateResult, true, false);
					isDebugInfoPrint = true;
				}
				mli.storeToFile(accurateResult, false, true);
			}
			br.close();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public static void main(String[] args){
		SharebuckEnergyParser parser = new SharebuckEnergyParser();
		if(args.length > 2){
			String traceFile = args[0];
			String targetResultFile = args[1];
			String targetKEY = args[2];
			parser.parse(traceFile, targetResultFile, targetKEY);
		}else{
			String traceFile = "benchmark/little.pftrace.html";
			String targetResultFile = "benchmark/wz.qq.shb";
			String targetKEY = "sched_ideal_eas:";
			parser.parse(traceFile, targetResultFile, targetKEY);
		}
	}
}
