/*
 * Holds one cluster's cpu settings, such as frequency, cost, voltage and power tables and kernel
 * coefficients, and saves or loads them one object per line through the Util string helpers.
 * dumpToFile writes one line per call; restoreFromFile reads such lines back into a map keyed by
 * mCluster. main writes four sample clusters and reads the file back.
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

public class ClusterConfig {
	int mCluster;

	int cpuCount;
	int startCpu = 0;

	float spec;
	float gb;
	
	
	int shareBuckBro;

	int maxCap;
	String targetLoadConfig;

	float userIPC;
	
	
	//kernel config
	float coefA;
	float coefB;
	float socMaxCap;
	float specA;
	float specB;
	float powerDiscount;
	
	//freq
	ArrayList<Float> mFreqMhz = new ArrayList<>();
	ArrayList<Float> mCosts = new ArrayList<>();
	ArrayList<Float> mVolMv = new ArrayList<>();
	ArrayList<Float> mPower = new ArrayList<>();
	ArrayList<Float> mIdleExitLatency= new ArrayList<>(); //unit us, first idle state index = 0 by default
	
	ArrayList<Float> mDisableCpus = new ArrayList<>();
	
	
	/**
	 * -1 in shareBuckBro and userIPC marks an unset value; powerDiscount starts at 1.0, every
	 * other number at 0.
	 */
	public ClusterConfig() {
	
		shareBuckBro = -1;
		userIPC = -1;
		maxCap = 0;
		powerDiscount = 1.0f;
		cpuCount = 0;startCpu = 0;
		coefA = 0;coefB = 0;specA = 0; specB = 0;
		socMaxCap = 0; spec = 0; gb  = 0;
		targetLoadConfig = "";
	}
	
	public void writeToFile(BufferedWriter bw) throws IOException {
		String s = Util.storeToString(ClusterConfig.class.getName(), this);
		bw.write( s);
		bw.newLine();
	}
	
	public String dumpToString() {
		return Util.storeToString(ClusterConfig.class.getName(), this);
	}

	public static ClusterConfig createFromString(String content) {
		return (ClusterConfig)Util.createFromString(content);
	}

	/**
	 * With append false an existing file is overwritten; any failure is printed, not thrown.
	 */
	public void dumpToFile(boolean append, String fileName) {
		try {
			FileOutputStream fis = new FileOutputStream(fileName, append);
			
			OutputStreamWriter fsr = new OutputStreamWriter(fis, "utf-8");
			BufferedWriter wr = new BufferedWriter(fsr);
			
			writeToFile(wr);
			
			wr.flush();
			wr.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
			
	}
	
	
	/**
	 * Returns null when the file does not exist, but a map, possibly partial or empty, when
	 * reading fails.
	 */
	public static HashMap<Integer, ClusterConfig> restoreFromFile(String fileName) {
		HashMap<Integer, ClusterConfig> list = new HashMap<Integer, ClusterConfig>();
		try {
			if (new File(fileName).exists() == false) {
				return null;
			}
			FileInputStream fis = new FileInputStream(fileName);
			InputStreamReader fsr = new InputStreamReader(fis, "utf-8");
			try (BufferedReader reader = new BufferedReader(fsr)) {
				 String line = null;
				 while((line=reader.readLine())!=null) {
					 // Only lines starting with "<" and this class's full name are parsed; other
					 // lines are ignored.
					 if (line.startsWith("<com.velriren.ClusterConfig")) {
						ClusterConfig r = ClusterConfig.createFromString(line);
						// A later line for the same cluster replaces an earlier one, so repeated
						// appends leave the newest entry.
						list.put(r.mCluster, r);
					 }
				 }
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	
	/**
	 * Each run appends four more lines, but restoring still gives one config per cluster, 0 to 3.
	 */
	public static void main(String[] args) {
		for (int i = 0; i < 4; i++) {
			ClusterConfig e = new ClusterConfig();
			e.mCluster = i;
			e.cpuCount = i;
			e.shareBuckBro = 0;

			e.maxCap = 1024;
			e.targetLoadConfig = "1200:85 1900:90";
			
			e.mFreqMhz.add(1000.0f);
			e.mFreqMhz.add(1200.0f);
			e.mFreqMhz.add(1300.0f);
			e.mFreqMhz.add(1400.0f);
			
			e.mCosts.add(1.0f);
			e.mCosts.add(2.0f);
			e.mCosts.add(3.0f);
			e.mCosts.add(4.0f);
			e.powerDiscount = 0.95f;
			
			e.dumpToFile(true, "benchmark/EAS/xx.txt");
			
		}
		
		restoreFromFile("benchmark/EAS/xx.txt");
		
		
	}
	
}
