/*
 * Loads a tab-separated instruction listing into a map keyed by address and reports what
 * percentage of its entries are floating-point instructions, judged by a mnemonic starting with f.
 * parseLib fills the map and the percentage, and isFloatingInstr then answers per address from
 * that map, so it returns false for every address until parseLib has run.
 */
package com.velriren;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class MethodInstructions {
	private static class MethodInstructionsRecord {
		private String vaddr;
		private String orignInstr;
		private String instr;
		boolean isFloating = false;

	}

	/**
	 * Keyed by address with the colon removed; a repeated address replaces the earlier record.
	 */
	private HashMap<String, MethodInstructionsRecord> mIns = new HashMap<>();
	String methodName = "";
	private float mFloatingPercent = 0;

	/**
	 * The address must be given without the colon; an unknown address gives false.
	 */
	public boolean isFloatingInstr(String vaddr) {
		MethodInstructionsRecord r = mIns.get(vaddr);

		if (r != null) {
			return r.isFloating;
		}

		return false;
	}

	public void parseLib(String filePath) {
		String line = "";

		long now = System.currentTimeMillis();
		System.out.println("Start to parse parseLib :" + filePath);
		File target = new File(filePath);
		long flotingIns = 0;

		try {
			if (!target.exists()) {
				System.out.println("file not exisist");
				return;
			}

			methodName = target.getName();

			FileInputStream is = new FileInputStream(filePath);
			InputStreamReader isr = new InputStreamReader(is, "utf-8");
			BufferedReader reader = new BufferedReader(isr);

			while ((line = reader.readLine()) != null) {
				// Column 0 is the address and column 1 the raw instruction text; what remains of
				// the line after removing both texts is the instruction, so a line without a tab
				// throws and ends the loop.
				String[] temp = line.split("\t");
				String vaddr = temp[0].trim();
				String originIns = temp[1].trim();
				String ins = line.replace(vaddr, "").replace(originIns, "").trim();
				vaddr = vaddr.replace(":", "");

				MethodInstructionsRecord r = new MethodInstructionsRecord();
				r.vaddr = vaddr;
				r.instr = ins;
				r.orignInstr = originIns;
				// now let's detect if it is floating ins
				r.isFloating = ins.startsWith("f");

				if (r.isFloating) {
					flotingIns++;
				}

				mIns.put(r.vaddr, r);

			}

			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even after an exception; 25 floating entries out of 200 give 12.5, and an empty
			// map leaves the value at 0.
			if (mIns.size() != 0) {
				mFloatingPercent = 100.0f * flotingIns / mIns.size();
			}

			System.out.println(methodName + " total ins:" + mIns.size() + ", floatingPercent is " + mFloatingPercent + "%");
			System.out.println("done for loadlib :" + filePath + "cost " + (1.0f * (System.currentTimeMillis() - now) / 1000) + "s");
		}
	}

	public static void main(String args[]) {
		MethodInstructions li = new MethodInstructions();
		li.parseLib("perfrecord/symbol/prepareTreeImpl");
	}
}
