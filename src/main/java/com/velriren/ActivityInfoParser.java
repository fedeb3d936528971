/*
 * Scans trace lines one at a time through handleActivityInfo, collecting the pid of the first
 * activity-start marker, the distinct pids on activity-start or bindApplication markers, and the
 * time of the first deliverInputEvent marker. Results stay in fields until resetLastResult; -1
 * means nothing found yet.
 */
package com.velriren;

import java.util.ArrayList;

public class ActivityInfoParser {

	private int mCurrentFgPid = -1;
	private double mFirstInputEventTime = -1;
	private ArrayList<Integer> mStartedAppProcs = new ArrayList<>();
	
	private static String CONTENT_BIND_APPLICATION = "bindApplication";
	private static String DELIVER_INPUT_EVENT = "deliverInputEvent";

	/**
	 * Swaps in a new pid list rather than clearing it, so a list taken earlier from
	 * getStartedAppProcs keeps its old entries.
	 */
	public void resetLastResult() {
		mCurrentFgPid = -1;
		mFirstInputEventTime = -1;
		mStartedAppProcs = new ArrayList<>();
	}

	public ActivityInfoParser(){
		
	}
	
	public int getCurrentFgPid() {
		return mCurrentFgPid;
	}
	
	public ArrayList<Integer> getStartedAppProcs(){
		return mStartedAppProcs;
	}
	
	public double getFirstInputTime() {
		return mFirstInputEventTime;
	}
	
	public void handleActivityInfo(String line) {
		
		if ((line.contains(SystraceParser.CONTENT_ACTIVITY_START) || line.contains(CONTENT_BIND_APPLICATION)) &&
				line.contains("tracing_mark_write")) {
			String temp[] = line.split(" ");
			if (temp == null || temp.length < 1) {
				return;
			}
			try {
				int pid = -1;
				// The pid comes from the first parenthesised group: "(1234)" gives 1234 and
				// "(-----)" gives 0, which is never recorded. A line without parentheses makes
				// substring throw, and the catch below reports it.
				int pidIdex = line.indexOf("(");
				int pidEndIndex = line.indexOf(")");
				String tempPidString = line.substring(pidIdex, pidEndIndex+1);
				if (tempPidString.startsWith("(") && tempPidString.endsWith(")")) {
					String spid = tempPidString.replace("(", "");
					spid = spid.replace(")", "").trim();
					if (spid.equals("-----")) {
						pid = 0;
					}else {
						pid = Integer.valueOf(spid);
					}
					
				}
				if (line.contains(SystraceParser.CONTENT_ACTIVITY_START) && (pid != 0) && mCurrentFgPid == -1) {
					mCurrentFgPid = pid;
				}
				if (pid != 0 && !mStartedAppProcs.contains(pid)) {
					mStartedAppProcs.add(pid);
				}
			}catch(Exception e) {
				System.out.println("error handleTaskWakeUp:" + line);
				e.printStackTrace();
			}	
		}else if (mFirstInputEventTime == -1) {
			if (line.contains(DELIVER_INPUT_EVENT) && line.contains("tracing_mark_write")) {
				double time = SystraceCutter.getTimeStamp(line);
				if (time != 0) {
					mFirstInputEventTime = time;
				}
			}
		}
		
	}
}
