/*
 * Finds janky frames in a per-frame timing list and writes jank counts and rates into a shared
 * result object. analysis estimates the rate the content targets from the mean frame duration and
 * derives a standard frame period in milliseconds. It marks frames that overrun that period as
 * jank, counts runs of three and frames past a per-rate critical limit, and asks updateJankCause
 * for a cause string. It also queues time windows as JankFrameTraceInfo objects for
 * SystraceCutter. The jank flag is set in place on the PerFrame objects, so later readers of those
 * lists see it.
 */
package com.velriren;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class JankFrameAnalysis {
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static JankFrameAnalysis sJankFrameAnalysis = null;

	private static float JANK_FRAME_MARGIN = 1f;
	/**
	 * Frame periods in milliseconds, e.g. 1000/60f is about 16.67 ms, matched against mean frame
	 * durations in getMostPossibleFps.
	 */
	private static float FPS_20_DURATION = 1000/20f;
	private static float FPS_25_DURATION = 1000/25f;
	private static float FPS_30_DURATION = 1000/30f;
	private static float FPS_45_DURATION = 1000/45f;
	private static float FPS_60_DURATION = 1000/60f;
	private static float FPS_90_DURATION = 1000/90f;
	private static float FPS_120_DURATION = 1000/120f;
	private static float FPS_BUFFER = 1f;//1 ms buffer for mostpossiblefps

	/**
	 * A frame is a miss when it overruns the standard period by at least this fraction; at 60 fps
	 * that is 0.05 * 16.67 ≈ 0.83 ms, so frames of 17.5 ms or more count.
	 */
	private static float JANK_FRAME_DURATION_THROL = 0.05f;
	private static float JANK_FRAME_CRITIAL_THROL = 0.1f;
	private static double JANK_FRAME_CONTINUE_THRIL = 3;
	/**
	 * Half-width of the window cut around a frame start, in the same units as mFrameStart; also
	 * sets the minimum spacing of 2 * 2.5 between queued windows.
	 */
	private static double JANK_FRAME_DUMP_FIXVALUE = 2.5;
	/**
	 * A frame is GPU bound when its render cost reaches 80% of its own duration, e.g. 16000 us of
	 * a 20000 us frame.
	 */
	private static float JANK_GPU_BOUND_PERCENT_THROL = 0.8f;
	/**
	 * A task is a CPU-bound candidate when its loading in a frame reaches 95% of the standard
	 * period, converted to microseconds by the factor 1000 in updateJankCause.
	 */
	private static float JANK_CPU_BOUND_PERCENT_THROL = 0.95f;

	private JankFrameAnalysis() {
	}

	/**
	 * One window [begin, end] to cut from a trace, plus an appending writer for fileName; openFile
	 * must come before writeLine, and writeFileDone writes the closing script, body and html tags
	 * and closes the stream.
	 */
	static public class JankFrameTraceInfo {
		/**
		 * Stays empty when no trace file name is given, leaving an empty segment in fileName.
		 */
		String targetFile = "";
		String reason;
		double begin;
		double end;
		FileOutputStream fos;
		OutputStreamWriter fsr;
		BufferedWriter wr;
		String fileName;
		boolean hasContent = false;
		boolean opened = false;

		/**
		 * Appends rather than truncates; on failure the exception is printed, opened stays false,
		 * and if no writer was created, writeLine and writeFileDone do nothing.
		 */
		public void openFile() {
			try {
				fos = new FileOutputStream(fileName, true);
				fsr = new OutputStreamWriter(fos, "utf-8");
				wr = new BufferedWriter(fsr);
				hasContent = false;
				opened = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void writeLine(String line) {
			if (wr != null) {
				try {
					wr.write(line);
					wr.newLine();
					hasContent = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * opened is cleared only if flush and close succeed; wr keeps its reference to the closed
		 * writer.
		 */
		public void writeFileDone() {
			if (wr != null) {
				try {
					wr.newLine();
					wr.write("  </script>");
					wr.newLine();
					wr.write("</body>");
					wr.newLine();
					wr.write("</html>");
					wr.newLine();
					wr.flush();
					wr.close();

					opened = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Critical-lag limit in milliseconds, a little above one period, e.g. 20 ms at 60 fps.
	 * getMostPossibleFps returns only the listed rates, so analysis never reaches the default; a 0
	 * limit would count every frame as critical.
	 */
	private float getCritialJankThrol(int fps) {
		switch (fps) {
		case 20:
			return 52f;
		case 25:
			return 42f;
		case 30:
			return 34f;
		case 45:
			return 23f;
		case 60:
			return 20f;
		case 90:
			return 12f;
		case 120:
			return 8.69f;
		default:
			System.out.println("SHITFPSGET...");
			return 0;
		}
	}

	public int getMostPossibleFps( FrameInfo info) {
		float avgFrameDuration = info.getFrameDurationStatics().getMean();
		return getMostPossibleFps(avgFrameDuration);
	}

	/**
	 * Returns the rate one step above the first period that, less the 1 ms buffer, still covers
	 * the mean. A mean of 16.0 ms fails 10.11 and 15.67 but fits 21.22, giving 60; a mean of 15.5
	 * ms fits 15.67, giving 90.
	 */
	private int getMostPossibleFps(float avgFrameDuration) {
		if (avgFrameDuration <= FPS_90_DURATION - FPS_BUFFER) {
			return 120;
		}
		if (avgFrameDuration <= FPS_60_DURATION - FPS_BUFFER) {
			return 90;
		}
		if (avgFrameDuration <= FPS_45_DURATION - FPS_BUFFER) {
			return 60;
		}
		if (avgFrameDuration <= FPS_30_DURATION - FPS_BUFFER) {
			return 45;
		}
		if (avgFrameDuration <= FPS_25_DURATION - FPS_BUFFER) {
			return 30;
		}
		if (avgFrameDuration <= FPS_20_DURATION - FPS_BUFFER) {
			return 25;
		}
		return 20;
	}

	public static JankFrameAnalysis getInstance() {
		if (sJankFrameAnalysis == null) {
			sJankFrameAnalysis = new JankFrameAnalysis();
		}
		return sJankFrameAnalysis;
	}

	/**
	 * Cause labels; updateJankCause joins them with a trailing "|".
	 */
	public static final String JANK_CAUSE_UNKNOW = "Unknow";
	public static final String JANK_CAUSE_GPU_BOUND = "GPU Bound";
	public static final String JANK_CAUSE_CPU_BOUND = "CPU Bound";

	private void dumpCritialSectionToSystrace(String filePath, String reason,
			double begin, double end) {
		String target = filePath + "jank" + "/" + "slplit" + begin + "_" + end
				+ "_" + reason + ".html";
		SystraceCutter.generateSystraceForDir(filePath, target, begin, end);
		System.out.println("dumpCritialSectionToSystrace :" + target);
	}

	/**
	 * Builds cause and detail text for one missed frame from its render cost, per-task state times
	 * and perf samples. mFrameDuration and the task times are in microseconds, so the standard
	 * period is multiplied by 1000 before each comparison.
	 */
	private void updateJankCause(SystraceParser parser,
			SimplePerfRecordParser sp, float stdFrameDuration, int fps,
			FrameInfo.PerFrame rt, FrameInfo rtFrameInfo) {
		String reason = "";
		String detial = "";
		if (rt.mRenderCost >= JANK_GPU_BOUND_PERCENT_THROL * rt.mFrameDuration) {
			reason += JANK_CAUSE_GPU_BOUND + "|";
			detial += "GpuCompletion:"
					+ ((1.0f * rt.mRenderCost)/1000) + "ms"
					+ " gpufreq@" + rt.mGpuFreq + "mHz" + " Loading:"
					+ rt.mGpuLoading + "%; ";
		}
		ArrayList<FrameInfo.TaskStatusInfo> list = rt
				.getAnyTaskLoadingOverHead(
						1000 * JANK_CPU_BOUND_PERCENT_THROL * stdFrameDuration,
						rtFrameInfo.mPid);
		if (list != null && list.size() > 0) {
			reason += JANK_CAUSE_CPU_BOUND + "|";

			for (FrameInfo.TaskStatusInfo info : list) {
				// status 4 is sleeping
				long noneSleepingUs = rt.mFrameDuration
						- info.getTaskStatusUs(4);
				if (noneSleepingUs > (1000 * stdFrameDuration)) {
					String comm = parser.getScheduleInfoParser().getCommByTid(info.tid);
					detial += "long running of tid" + info.tid + "|" + comm
							+ "| for R:" + info.runningUs + "RunnablePreempt:"
							+ info.getTaskStatusUs(1)
							+ "RunnalbeWkupLatency:"
							+ info.getTaskStatusUs(2)
							+ "D:" + info.getTaskStatusUs(5)
							+ "DK:" + info.getTaskStatusUs(6)
							+ "IOW:"
							+ info.getTaskStatusUs(14)
							+ "Sleep:"
							+ info.getTaskStatusUs(4) + "|";

					// Lists only clusters where the task ran, with each cluster's frequency for
					// this frame.
					for (int i = 0; i < rt.mClusterFreq.length; i++) {
						if (info.runningUsCluster[i] != 0) {
							detial += "C" + i + "@" + (long) rt.mClusterFreq[i] + ":"
									+ info.runningUsCluster[i] + "us ";
						}
					}

					// PerfRecordInfo
					double averageSamplePerFrame = sp
							.getAverageTotalSampleCountForTidPerFrame(info.tid,
									rtFrameInfo.mCompletedFrameCount);
					// For up to three hot files, shows the file's share of the task's samples in
					// this frame and its average per-frame count and percentage across all
					// completed frames.
					if (sp.isPerfDataForTidExist(info.tid)) {
						FrameInfo.TaskPerfInfo pInfo = rt
								.getPerfDataForTid(info.tid);
						if (pInfo != null) {
							ArrayList<FrameInfo.PerfRecord> records = pInfo
									.getHotFiles(3);
							for (FrameInfo.PerfRecord r : records) {
								double averageFileSampleCountPerFrame = sp
										.getAverageFileSampleCountForTidPerFrame(
												info.tid, r.file,
												rtFrameInfo.mCompletedFrameCount);
								double averageFileSamplePercentPerFrame = 100 * averageFileSampleCountPerFrame
										/ averageSamplePerFrame;
								detial += (r.file
										+ ":"
										+ r.mCount
										+ "@"
										+ (100.0f * r.mCount / pInfo.totalCount)
										+ "%" + " Avgis: "
										+ averageFileSampleCountPerFrame + "@"
										+ averageFileSamplePercentPerFrame + "%|");
							}
						}
					}

				}

			}
		}

		// Overwrites any earlier cause; both strings stay empty when neither check matches.
		rt.mJankCause.cause = reason;
		rt.mJankCause.detialReason = detial;
	}

	/**
	 * Returns the start of the first frame after startTime that lasts at least five standard
	 * periods, e.g. about 83.3 ms at 60 fps, while the threads identified by mPid and mTid each
	 * ran under 1 ms in it. Returns -1 when rtFrameInfo is null or no frame qualifies.
	 */
	public double getRenderThreadIdleTimeStamp(double startTime,
			FrameInfo rtFrameInfo) {

		if (rtFrameInfo != null) {
			ArrayList<FrameInfo.PerFrame> data = rtFrameInfo.mData;
			int fps = getMostPossibleFps(rtFrameInfo.getFrameDurationStatics()
					.getMean());
			float stdFrameDuration =  1000.0f / fps;
			for (int i = 0; i < data.size(); i++) {
				FrameInfo.PerFrame f = data.get(i);
				float duration =  1.0f * f.mFrameDuration / 1000;
				double uiThreadRunning = f.getTaskRunningTimeMs(rtFrameInfo.mPid);
				double renderThreadRunning = f.getTaskRunningTimeMs(rtFrameInfo.mTid);

				if (startTime < f.mFrameStart && 
					duration >= 5*stdFrameDuration &&
					uiThreadRunning < 1 &&
					renderThreadRunning < 1) {
					System.out.println("getRenderThreadIdleTimeStamp : frameidx:" + i );
						return f.mFrameStart;
				}
			}
		}
		System.out.println("getRenderThreadIdleTimeStamp : not found:");
		return -1;
	}

	/**
	 * Same as the full overload with window cutting enabled.
	 */
	public void analysis(SystraceParser parser, String dir,
			String traceFileName, FrameInfo sfFrameInfo,
			FrameInfo rtFrameInfo, SystraceParseResult totalResult) {
		analysis(parser, dir, traceFileName, sfFrameInfo, rtFrameInfo, totalResult, true);
	}
	private float getPortionBad(float stdFrameDuration) {
		return JANK_FRAME_DURATION_THROL * stdFrameDuration;
	}

	public void analysis(SystraceParser parser, String dir,
			String traceFileName, FrameInfo sfFrameInfo,
			FrameInfo rtFrameInfo, SystraceParseResult totalResult, boolean genJankTrace) {
		// Without render frames, totalResult is left unchanged.
		if (rtFrameInfo == null) {
			return ;
		}
		long now = System.currentTimeMillis();
		System.out.println("JankFrameAnalysis begin.." + traceFileName);
		ArrayList<FrameInfo.PerFrame> data = rtFrameInfo.mData;
		int fps = getMostPossibleFps(rtFrameInfo.getFrameDurationStatics()
				.getMean());
		SimplePerfRecordParser sp = SimplePerfRecordParser.getInstance();
		float stdFrameDuration =  1000.0f / fps;
		int frameMissCount = 0;
		int sfFrameMissCount = 0;
		int contiFrameMissCount = 0;
		int sfContiFrameMissCount = 0;
		int critialFrameMissCount = 0;
		int sfCritialFrameMissCount = 0;

		float critialThrol = getCritialJankThrol(fps);
		double lastDump = 0;
		// dir is concatenated without a separator, so it must end with one; mkdir creates only the
		// last level.
		File jankDir = new File(dir + "jank" + "/");
		if (!jankDir.exists()) {
			jankDir.mkdir();
		}
		ArrayList<JankFrameTraceInfo> jList = new ArrayList<JankFrameTraceInfo>();
		float frameMissThrol = getPortionBad(stdFrameDuration);
		// Second list, same rules: each frame that is the third or later in a run of misses adds
		// one, so a run of five adds three.
		if (sfFrameInfo != null) {
			ArrayList<FrameInfo.PerFrame> sfData = sfFrameInfo.mData;
			for (int i = 0; i < sfData.size(); i++) {
				FrameInfo.PerFrame f = sfData.get(i);
				float duration =  1.0f * f.mFrameDuration / 1000;
				float delta =  duration - stdFrameDuration;
				if (delta >= frameMissThrol) {
					sfFrameMissCount++;
					f.jank = true;
					if (i >= 2 && sfData.get(i - 1).jank
							&& sfData.get(i - 2).jank) {
						sfContiFrameMissCount++;
					}
				}
				if (duration >= critialThrol) {
					sfCritialFrameMissCount++;
				}
			}
		}
		for (int i = 0; i < data.size(); i++) {
			FrameInfo.PerFrame f = data.get(i);
			float duration =  1.0f * f.mFrameDuration / 1000;
			float delta =  duration - stdFrameDuration;
			// Window of 2.5 on each side of the frame start, clamped at 0.
			double begin = (f.mFrameStart - JANK_FRAME_DUMP_FIXVALUE) > 0 ? f.mFrameStart
					- JANK_FRAME_DUMP_FIXVALUE
					: 0;
			double end = f.mFrameStart + JANK_FRAME_DUMP_FIXVALUE;

			if (delta >= frameMissThrol) {
				frameMissCount++;
				f.jank = true;
				if (i >= 2 && data.get(i - 1).jank && data.get(i - 2).jank) {
					contiFrameMissCount++;					
					// Queues a window when none has been queued yet, when the last one starts
					// after this frame ends, or when this frame starts more than 5 after it. A
					// continuous-lag window sets lastDump to begin = start - 2.5, and begin + 5 is
					// not below start, so the critical check on the same frame queues no second
					// window.
					if (lastDump == 0 || lastDump > f.mFrameEnd || (lastDump+JANK_FRAME_DUMP_FIXVALUE*2 < f.mFrameStart)) {
						JankFrameTraceInfo info = new JankFrameTraceInfo();				
						info.begin = begin;
						info.end = end;
						info.reason = "continuous_lag";
						if (traceFileName != null) {
							info.targetFile = traceFileName;
						}
						info.fileName = dir + "jank" + "/" + "slplit" + "_"
								+ info.targetFile + "_" + begin + "_" + end + "_"
								+ info.reason + "_Fn_" + i + ".html"; 
						jList.add(info);
						lastDump = begin;
					}
				}
				// Causes are computed only for missed frames; critical frames that are not misses
				// get none.
				updateJankCause(parser, sp, stdFrameDuration, fps, f,
						rtFrameInfo);
			}
			// Counted independently of the miss test, so a frame can add to both counts.
			if (duration >= critialThrol) {
				critialFrameMissCount++;
				if (lastDump == 0
						|| lastDump > f.mFrameEnd
						|| (lastDump + JANK_FRAME_DUMP_FIXVALUE * 2 < f.mFrameStart)) {
					JankFrameTraceInfo info = new JankFrameTraceInfo();
					info.begin = begin;
					info.end = end;
					if (traceFileName != null) {
						info.targetFile = traceFileName;
					}
					info.reason = "critial_lag_" + f.mFrameDuration+"us";
					info.fileName = dir + "jank" + "/" + "slplit" + "_"
							+ info.targetFile + "_" + begin + "_" + end + "_"
							+ info.reason + "_Fn_" + i + ".html";
					jList.add(info);
					lastDump = begin;
				}
			}

		}
		System.out.println("JankFrameAnalysis generate jank trace...");
		if (genJankTrace) {
		 // Cuts every queued window; the counts below are written whether or not this runs.
		 SystraceCutter.generateSystrace(dir, jList);
		}

		totalResult.mJr.renderPid = rtFrameInfo.mPid;
		totalResult.mJr.renderTid = rtFrameInfo.mTid;
		totalResult.mJr.totalFrameCount = rtFrameInfo.mCompletedFrameCount;
		totalResult.mJr.frameMissCount = frameMissCount;
		totalResult.mJr.critialLagFrameCount = critialFrameMissCount;
		totalResult.mJr.continuousLag3FrameCount = contiFrameMissCount;
		if (sfFrameInfo != null) {
			// All four rates divide by the second list's frame count, including the render-thread
			// rates; without that list the rate fields are not set.
			totalResult.mJr.frameMissRate = 100.0f * frameMissCount
					/ sfFrameInfo.getFrameCount();
			totalResult.mJr.critialLagRate = 100.0f * critialFrameMissCount
					/ sfFrameInfo.getFrameCount();
			totalResult.mJr.totalSfFrameCount = sfFrameInfo.mCompletedFrameCount;
			totalResult.mJr.SfFrameMissCount = sfFrameMissCount;
			totalResult.mJr.sfContinuousLag3FrameCount = sfContiFrameMissCount;
			totalResult.mJr.sfCritialLagFrameCount = sfCritialFrameMissCount;
			totalResult.mJr.sfFrameMissRate = 100.0f * sfFrameMissCount
					/ sfFrameInfo.getFrameCount();
			totalResult.mJr.sfCritialLagRate = 100.0f * sfCritialFrameMissCount
					/ sfFrameInfo.getFrameCount();
		}
		System.out.println("JankFrameAnalysis done, cost "
				+ (1.0f * (System.currentTimeMillis() - now) / 1000) + "s");
	}
}
