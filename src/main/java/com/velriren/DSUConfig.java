/*
 * Holds frequency, voltage and power lists plus an id, and saves or loads them as one text line
 * built by Util.storeToString and parsed by Util.createFromString. A file may hold several such
 * lines; restoreFromFile returns the first one carrying the class's tag.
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

public class DSUConfig {
	/**
	 * Starts at -1, and no code here changes it.
	 */
	int sharebuckClId = -1;
	ArrayList<Float> mFreqMhz = new ArrayList<>();
	ArrayList<Float> mVolMv = new ArrayList<>();
	ArrayList<Float> mPower = new ArrayList<>();
	
	
	public DSUConfig(){
	}
	public void writeToFile(BufferedWriter bw) throws IOException{
		String s = Util.storeToString(DSUConfig.class.getName(),this);
		bw.write(s);
		// newLine keeps each record on its own line, which restoreFromFile relies on when reading
		// line by line.
		bw.newLine();
	}
	public  String dumpToString() {
		return Util.storeToString(DSUConfig.class.getName(),this);
	}
	public static DSUConfig createFromString(String content) {
		return (DSUConfig) Util.createFromString(content);
	}

	/**
	 * With append true the record goes after existing ones, and with false it replaces the file;
	 * errors are printed, not rethrown.
	 */
	public void dumpToFile(boolean append , String fileName) {
		try {
			FileOutputStream fis = new FileOutputStream(fileName,append);
			OutputStreamWriter fsr = new OutputStreamWriter(fis, "utf-8"); 
			BufferedWriter wr = new BufferedWriter(fsr);
			writeToFile(wr);
			wr.flush();
			wr.close();
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the file is missing, when no line matches, or when reading fails.
	 */
	public static DSUConfig restoreFromFile(String fileName) {
		try {
			if(!(new File(fileName).exists())){
				return null;
			}
			FileInputStream fis = new FileInputStream(fileName) ;
			InputStreamReader fsr = new InputStreamReader(fis, "utf-8"); 
			try(BufferedReader reader = new BufferedReader(fsr)){
				String line;
				while((line=reader.readLine())!=null ){
					// Only lines starting with this tag are parsed; when there are several
					// records, the first one wins.
					if(line.startsWith("<com.velriren.DSUConfig")){
						return createFromString(line);
					}
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	public static void main(String[] args) {

		int count = 0;
		// Appends four identical records to the same file on each run, then reads back the first
		// and discards the result.
		while(count<4){
			count++;		
			DSUConfig e = new DSUConfig();
			e.mFreqMhz.add(1000f);
			e.mFreqMhz.add(1200f);
			e.mFreqMhz.add(1300f);
			e.mFreqMhz.add(1400f);
			e.mVolMv.add(500f);
			e.mVolMv.add(550f);
			e.mVolMv.add(600f);
			e.mVolMv.add(650f);

			e.dumpToFile(true,"benchmark/EAS/dsu.txt");
		}
		restoreFromFile("benchmark/EAS/dsu.txt");
	}
}
