/*
 * Turns directories of trace captures, grouped by configuration and then by frequency, into
 * per-test-case fluency statistics and curve fits of UI-thread frame time against frequency.
 * scanAppDir walks each configuration directory, and scanCurrentConfigdir walks each frequency
 * directory inside it. scanCurrentFreqDir either restores earlier results from saved files or cuts
 * each trace into test sections through the processLine callback, parses every section and
 * condenses it into one FluencyCaseResult per case. Results are then grouped per case across
 * frequencies in FluencyTestCaseTotalResult, which appends power and reciprocal fits and outlier
 * frequencies to text files. The shared state is mTestSections, locked on itself, plus the public
 * static thresholds that main may override before any scan starts.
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

import com.velriren.CurveFittingHelper.PolynomialFittingResult;
import com.velriren.CurveFittingHelper.PowerFittingResult;
import com.velriren.CurveFittingHelper.WithOutFittingData;
import com.velriren.SystraceCutter.scanTraceCallBack;

/**
 * Serves as the line callback for SystraceCutter.scanSystrace, collecting fluency test sections
 * from begin and end markers into mTestSections.
 */
public class FluencyAnalysis implements scanTraceCallBack {

    /**
     * Marker text that opens a test section inside a tracing_mark_write begin event; the end
     * marker closes it and carries the section's comma-separated description after the last '|'.
     */
    public static final String STR_FLUENCY_TEST_BEGIN = "fluencytestbegin";
    public static final String STR_FLUENCY_TEST_END = "fluencytestend";

	public static boolean DELETE_TEMP_DIR = false;
	/**
	 * Coefficient-of-determination threshold for the power fits:
	 * appendLnValueFreqFitingResultToFile reports a fit at or below it, and it is also handed to
	 * the helper that picks outlier points.
	 */
	public static double ERROR_FITTING_THROL = 0.95;
	private static int ERROR_FITTING_REPORT_NUMB = 0;
	/**
	 * A FluencyCaseResult with this many dropped traces or more fails valid() and is left out of
	 * fitting and of the average frame count.
	 */
	public static int TRACE_ERROR_THRESHOLD = 3;
	/**
	 * Index into a per-frame running-time list; a zero at this index makes isInvalidValue reject
	 * the whole list.
	 */
	public static int ZERO_DATA_THRESHOLD = 3;
	/**
	 * When true, a non-forced scan reuses only fluency.results. When false, the per-case
	 * _systrace_results files are preferred whenever they yield any results.
	 */
	public static boolean RESTORE_FROM_FLUENCY = false;

	/**
	 * Sections found in the trace currently being cut. The list is cleared before each trace file
	 * and guarded by locking on the list itself, and scanCurrentFreqDir holds that lock for its
	 * whole cut-and-parse pass.
	 */
	private ArrayList<TestSection> mTestSections = new ArrayList<TestSection>();

	void addTraceSection(TestSection ts) {
		synchronized (mTestSections) {
			mTestSections.add(ts);
		}
	}

	/**
	 * Returns the newest section so an end marker fills the section its begin marker opened. If no
	 * begin has been seen yet, a fresh section is created whose beginTime stays 0, so
	 * TestSection.valid() rejects it. Taking the lock again inside createTraceSection works
	 * because Java monitors are reentrant.
	 */
	private TestSection getLastTraceSection() {
		synchronized (mTestSections) {
			if (mTestSections.size() == 0) {
				return createTraceSection();
			}
			return mTestSections.get(mTestSections.size() - 1);
		}
	}

	private TestSection createTraceSection() {
		TestSection ts = new TestSection();
		addTraceSection(ts);
		return ts;
	}

	/**
	 * Writes one line per case result and skips cases named "null". In raw mode each line is the
	 * storeToString form that restoreFluencyCaseResultFromFile reads back. In nice mode the header
	 * row is written only once, before the first row, and only when the file was not valid
	 * beforehand, so appending to an existing show file adds no second header. An I/O error is
	 * printed and the remaining rows are not written.
	 */
	private void saveFluencyResultsToFile(boolean append,
			String resultfile,
			HashMap<String, FluencyCaseResult> results,
			boolean niceValue) {
		// Checked before the stream is opened, because opening a FileOutputStream creates the
		// file.
		boolean needWriteHeadInfo = !Util.isFileValid(resultfile);
		try {
			FileOutputStream fis = new FileOutputStream(resultfile, append);
			OutputStreamWriter fsr = new OutputStreamWriter(fis, "UTF-8");
			BufferedWriter wr = new BufferedWriter(fsr);
			for (String str : results.keySet()) {
				FluencyCaseResult sr = results.get(str);
				if (sr.testCase.equals("null")) {
					continue;
				}
				if (niceValue) {
					if (needWriteHeadInfo) {
						String s = sr.getHeader();
						wr.write(s);
						wr.newLine();
						needWriteHeadInfo = false;
					}
					sr.writeToFileNice(wr);
				} else {
					sr.writeToFile(wr);
				}
			}
			wr.flush();
			wr.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads fluency.results from a directory path that must end with a separator, keeps only lines
	 * that begin with '<' plus this class name, and keys them by test case; a later line for the
	 * same case replaces an earlier one. Returns null when the file is missing, and an empty or
	 * partial map when reading fails.
	 */
	private HashMap<String, FluencyCaseResult> restoreFluencyCaseResultFromFile(
			String appDir) {
		String resultFile = appDir + "fluency.results";
		HashMap<String, FluencyCaseResult> results = new HashMap<String, FluencyAnalysis.FluencyCaseResult>();
		try {
			File f = new File(resultFile);
			if (!f.exists()) {
				return null;
			}
			FileInputStream fis = new FileInputStream(resultFile);
			InputStreamReader fsr = new InputStreamReader(fis, "utf-8");
			BufferedReader reader = new BufferedReader(fsr);
			String line = null;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("<" + FluencyCaseResult.class.getName())) {
					FluencyCaseResult sr = FluencyCaseResult
							.createFromString(line);
					results.put(sr.testCase, sr);
				}
			}
			reader.close();
		} catch (Exception e) {
			System.out.println("exception in restoreFreqBasedResultFromFile");
			e.printStackTrace();
		}
		return results;
	}

	/**
	 * Condensed metrics for one test case at one frequency: frame and miss counts averaged over
	 * the case's traces, plus UI-thread and render-thread per-frame running times, taken both as
	 * per-trace averages and as percentiles over all frames pooled together.
	 */
	public static class FluencyCaseResult {

		long freq;
		String testCase;
		float avgframeCount;// avg frame count
		float avgFrameMissCount;
		float frameMissPercent;
		double UIThreadRunningMsAvgPerFrame;
		double UIThreadRunningMs99thPerFrame;
		double UIThreadRunningMsMaxPerFrame;
		double UIThreadRunningMs98thPerFrame;
		/**
		 * Mean over traces of each trace's own 98th percentile, unlike
		 * UIThreadRunningMs98thPerFrame, which is taken over all frames pooled together.
		 */
		double UIThreadRunningMsAvg98thPerFrame;
		double UIThreadRunningMsAvg99thPerFrame;
		double UIThreadRunningMsAvgMaxPerFrame;
		double RTThreadRunningMsAvgPerFrame;
		double RTThreadRunningMs99thPerFrame;
		double RTThreadRunningMsMaxPerFrame;
		double RTThreadRunningMs98thPerFrame;
		double UIThreadRunningMs90to99thPerFrame;
		double RTThreadRunningMs90to99thPerFrame;
		/**
		 * Number of traces dropped because their render-thread per-frame list failed
		 * isInvalidValue.
		 */
		int traceErrorCount;

		/**
		 * The fields start at zero, so a zero 98th percentile is what remains when no trace passed
		 * the filters in createFromSystraceParseResults.
		 */
		public boolean valid() {
			if (UIThreadRunningMs98thPerFrame == 0
					|| RTThreadRunningMs98thPerFrame == 0
					|| traceErrorCount >= TRACE_ERROR_THRESHOLD) {
				return false;
			}
			return true;
		}

		public void writeToFile(BufferedWriter bw) throws IOException {
			String s = Util.storeToString(FluencyCaseResult.class.getName(),
					this);
			bw.write(s);
			bw.newLine();
		}

		/**
		 * These fields are left out of both the header and the nice rows, so they appear only in
		 * the raw format.
		 */
		private ArrayList<String> getIgnoreList() {
			ArrayList<String> ignoreList = new ArrayList<String>();
			ignoreList.add("UIThreadRunningMsAvg98thPerFrame");
			ignoreList.add("traceErrorCount");
			ignoreList.add("UIThreadRunningMsAvg99thPerFrame");
			ignoreList.add("UIThreadRunningMsAvgMaxPerFrame");
			ignoreList.add("UIThreadRunningMs90to99thPerFrame");
			ignoreList.add("RTThreadRunningMs90to99thPerFrame");
			return ignoreList;
		}

		/**
		 * Uses the same ignore list as writeToFileNice, so the header columns line up with the
		 * rows.
		 */
		public String getHeader() {
			return Util.convertToString(FluencyCaseResult.class.getName(),
					this, true, getIgnoreList());
		}

		public void writeToFileNice(BufferedWriter bw) throws IOException {
			String s = Util.convertToString(FluencyCaseResult.class.getName(),
					this, false, getIgnoreList());
			bw.write(s);
			bw.newLine();
		}

		public static FluencyCaseResult createFromString(String content) {
			return (FluencyCaseResult) Util.createFromString(content);
		}

		/**
		 * Writes one value per line; with append false the file is replaced. Errors are printed
		 * and swallowed.
		 */
		public static void dumpArrayToFile(ArrayList<Float> list,
				boolean append, String fileName) {
			try {
				FileOutputStream fis = new FileOutputStream(fileName, append);
				OutputStreamWriter fsr = new OutputStreamWriter(fis, "utf-8");
				BufferedWriter wr = new BufferedWriter(fsr);
				for (Float d : list) {
					wr.write(d + "");
					wr.newLine();
				}
				wr.flush();
				wr.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Same as the five-argument form with dump switched on, which also writes the pooled
		 * per-frame lists next to the results.
		 */
		public static FluencyCaseResult createFromSystraceParseResults(
				long freq, String testCase,
				HashMap<String, SystraceParseResult> results, String curDir) {
			return createFromSystraceParseResults(freq, testCase, results,
					curDir, true);
		}

		/**
		 * Lists of five frames or fewer are rejected outright. Otherwise a zero at index
		 * ZERO_DATA_THRESHOLD marks the data as bad; the default of 3 always exists once the size
		 * check has passed.
		 */
		private static boolean isInvalidValue(ArrayList<Float> list) {
			if (list.size() <= 5) {
				return true;
			}
			if (list.get(ZERO_DATA_THRESHOLD) == 0) {
				return true;
			}
			return false;
		}

		public static FluencyCaseResult createFromSystraceParseResults(
				long freq, String testCase,
				HashMap<String, SystraceParseResult> results, String curDir,
				boolean dump) {
			FluencyCaseResult fcr = new FluencyCaseResult();
			int count = 0;
			ArrayList<Float> perframeUIThread = new ArrayList<Float>();
			ArrayList<Float> perframeRenderThread = new ArrayList<Float>();
			// For directory paths containing the package string checked here, the render thread is
			// taken by its tid from the parse result instead of being looked up by the name
			// RenderThread.
			boolean isBaiduMap = curDir.contains("com.baidu.BaiduMap");
			for (String key : results.keySet()) {
				SystraceParseResult r = results.get(key);
				if (r == null) {
					continue;
				}
				// Traces with no frames, or with no known render pid and tid, cannot supply thread
				// data; they are skipped without counting as trace errors.
				if (r.mJr.totalFrameCount == 0 || r.mJr.renderPid <= 0
						|| r.mJr.renderTid <= 0) {
					continue;
				}
				SystraceParseResult.ThreadResult uiThread = r.mThreadsResults
						.get(r.mJr.renderPid);
				SystraceParseResult.ThreadResult rtThread = null;
				rtThread = isBaiduMap ? r.mThreadsResults.get(r.mJr.renderTid)
						: r.getThreadResultByName(r.mJr.renderPid, "RenderThread");
				if (uiThread == null || rtThread == null) {
					continue;
				}

				// Only the render thread's list is checked. A bad list increments traceErrorCount
				// and keeps the whole trace out of every sum.
				if (isInvalidValue(rtThread.perFrameRunning)) {
					System.out
							.println("Ingore bad testing value for:" + key
									+ "@freq:" + freq);
					fcr.traceErrorCount++;
					continue;
				}
				fcr.avgframeCount += r.mJr.totalFrameCount;
				fcr.avgFrameMissCount += r.mJr.frameMissCount;
				fcr.UIThreadRunningMsAvgPerFrame += uiThread.mAvgRunningMs;
				fcr.RTThreadRunningMsAvgPerFrame += rtThread.mAvgRunningMs;
				perframeUIThread.addAll(uiThread.perFrameRunning);
				perframeRenderThread.addAll(rtThread.perFrameRunning);

				// Per-trace percentiles are summed here and divided by count below, which gives
				// the mean of each trace's 98th percentile, 99th percentile and maximum.
				Statistics s = new Statistics(uiThread.perFrameRunning);
				fcr.UIThreadRunningMsAvg98thPerFrame += s.percentile(98);
				fcr.UIThreadRunningMsAvg99thPerFrame += s.percentile(99);
				fcr.UIThreadRunningMsAvgMaxPerFrame += s.percentile(100);
				count++;
			}

			// With no usable trace, every metric stays zero and only testCase and freq are set, so
			// valid() returns false. Example: two traces of 100 and 120 frames with 5 and 7 misses
			// give avgframeCount 110, avgFrameMissCount 6 and frameMissPercent 100 * 6 / 110 ≈
			// 5.45.
			if (count != 0) {
				fcr.avgframeCount = fcr.avgframeCount / count;
				fcr.avgFrameMissCount = fcr.avgFrameMissCount / count;
				fcr.frameMissPercent = 100 * fcr.avgFrameMissCount
						/ fcr.avgframeCount;
				fcr.UIThreadRunningMsAvgPerFrame = fcr.UIThreadRunningMsAvgPerFrame
						/ count;

				fcr.RTThreadRunningMsAvgPerFrame = fcr.RTThreadRunningMsAvgPerFrame
						/ count;
				// Pooled percentiles rank the per-frame values from every accepted trace together,
				// so longer traces weigh more here than in the per-trace averages.
				Statistics sUI = new Statistics(perframeUIThread);
				Statistics sRT = new Statistics(perframeRenderThread);
				fcr.UIThreadRunningMs99thPerFrame = sUI.percentile(99);
				fcr.UIThreadRunningMsMaxPerFrame = sUI.percentile(100);
				fcr.UIThreadRunningMs98thPerFrame = sUI.percentile(98);
				fcr.RTThreadRunningMs99thPerFrame = sRT.percentile(99);
				fcr.RTThreadRunningMs98thPerFrame = sRT.percentile(98);
				fcr.RTThreadRunningMsMaxPerFrame = sRT.percentile(100);
				fcr.UIThreadRunningMs90to99thPerFrame = sUI.percentileAvg(97.5,
						97.5);
				fcr.RTThreadRunningMs90to99thPerFrame = sRT.percentileAvg(
						97.5, 97.5);

				fcr.UIThreadRunningMsAvg98thPerFrame = fcr.UIThreadRunningMsAvg98thPerFrame
						/ count;
				fcr.UIThreadRunningMsAvg99thPerFrame = fcr.UIThreadRunningMsAvg99thPerFrame
						/ count;
				fcr.UIThreadRunningMsAvgMaxPerFrame = fcr.UIThreadRunningMsAvgMaxPerFrame
						/ count;

				// File names are built from curDir plus the test case, so curDir must end with a
				// separator; each call overwrites the previous dump.
				if (dump) {
					dumpArrayToFile(perframeUIThread, false, curDir + testCase
							+ "_uithread_perframe");
					dumpArrayToFile(perframeRenderThread, false, curDir
							+ testCase + "_rtthread_perframe");
				}
			}

			fcr.testCase = testCase;
			fcr.freq = freq;
			return fcr;
		}
	}

	/**
	 * Rebuilds case results from the _systrace_results files that scanCurrentFreqDir writes,
	 * without reparsing any trace. Each restored entry is keyed by its list index, and dump is off
	 * so the per-frame files are not rewritten. A file that restores to null still yields a result
	 * for its case, all zeros and therefore invalid.
	 */
	private HashMap<String, FluencyCaseResult> restoreFluencyResultFromSystraceResults(
			long freq, String dir) {
		ArrayList<SystraceParseResult> list = null;
		HashMap<String, FluencyCaseResult> total = new HashMap<String, FluencyCaseResult>();
		String caseName = "";
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File f : files) {
				String fileName = f.getName();
				if (fileName.endsWith("_systrace_results")) {
					caseName = fileName.replace("_systrace_results", "");
					list = SystraceParseResult.restoreResultsFromFile(f
							.getPath());
					HashMap<String, SystraceParseResult> map = new HashMap<String, SystraceParseResult>();
					if (list != null) {
						int index = 0;
						for (SystraceParseResult r : list) {
							map.put(index + "", r);
							index++;
						}
					}
					FluencyCaseResult fcr = FluencyCaseResult
							.createFromSystraceParseResults(freq, caseName,
									map, dir, false);
					total.put(caseName, fcr);
				}
			}
		}
		return total;
	}

	/**
	 * Produces the case results for one frequency directory, whose path must end with a separator
	 * and whose frequency is parsed from its name. Unless force is set, it first tries the saved
	 * files. Only when that gives nothing does it cut every .trace or .html file into per-section
	 * traces under gen, parse each section directory, and save fluency.results for the next run.
	 */
	private HashMap<String, FluencyCaseResult> scanCurrentFreqDir(String dir,
			boolean force) {
		long freq = SystraceParser.getFreqFromDirName(new File(dir).getPath());
		boolean isBaiduMap = dir.contains("com.baidu.BaiduMap");
		System.out.println("FluencyAnalysis scan current dir start..." + dir
				+ "@" + freq);
		// A directory name without a frequency yields 0, and the scan still goes on with freq 0.
		if (freq == 0) {
			System.out.println();
		}
		long now = System.currentTimeMillis();
		HashMap<String, FluencyCaseResult> fluencyResults = null;
		if (!force) {
			fluencyResults = restoreFluencyCaseResultFromFile(dir);
			// A non-empty restore from the systrace result files wins over fluency.results,
			// because it recomputes the metrics from the stored parse data.
			if (RESTORE_FROM_FLUENCY == false) {
				HashMap<String, FluencyCaseResult> fluencyResultsTemp = restoreFluencyResultFromSystraceResults(
						freq, dir);
				if (fluencyResultsTemp != null && fluencyResultsTemp.size() > 0) {
					fluencyResults = fluencyResultsTemp;
					System.out
							.println("successfully resotred fluency results from SystraceParseResults...");
				}
			}
		}

		if (fluencyResults != null && fluencyResults.size() != 0) {
			System.out
					.println("Skip scan due to successfully resotred fluency results...");
		} else {
			fluencyResults = new HashMap<String, FluencyAnalysis.FluencyCaseResult>();
			// Holding the list lock keeps other threads using this instance out of mTestSections
			// while the list is cleared, filled through scanSystrace and read by
			// generateSystraceForTestSections.
			synchronized (mTestSections) {
				File tempFile = new File(dir + "/gen");
				if (!tempFile.exists()) {
					tempFile.mkdir();
				}

				File[] files = new File(dir).listFiles();
				if (files != null) {
					for (File f : files) {
						String fileName = f.getName();
						if (f.isFile()
								&& (fileName.endsWith(".trace") || fileName
										.endsWith(".html"))) {
							// Clearing for each file keeps the sections of an earlier trace from
							// being cut again out of this one.
							this.mTestSections.clear();
							SystraceCutter.scanSystrace(f.getPath(), this);
							SystraceCutter.generateSystraceForTestSections(
									f.getPath(), dir, f.getName(),
									mTestSections);
						}
					}
					// Each subdirectory of gen is one test case named by the directory, and a
					// fresh parser is configured for each case.
					File[] genDirs = tempFile.listFiles();
					for (File file : genDirs) {
						SystraceParser sp = SystraceParser.getNewInstance();
						// The sort mode is 1 for the special-cased package path and 2 otherwise,
						// and the render thread is ignored only for that path.
						sp.getFrameInfoParser().setPerFrameSortBy(
								isBaiduMap ? 1 : 2);
						sp.getFrameInfoParser().ignoreRenderThread(isBaiduMap);
						sp.storePerFrameRunningInfoToThreadResult(true);

						// Plain files and a directory named "null" are skipped, in line with
						// "null" cases being dropped everywhere else in the document.
						if (!file.isDirectory()
								|| file.getName().equals("null")) {
							continue;
						}

						File temp = new File(file.getPath() + "/fluency_results");
						if (temp.exists()) {
							temp.delete();
						}

						HashMap<String, SystraceParseResult> results = new HashMap<String, SystraceParseResult>();
						sp.scanCurrentDir(file.getPath() + "/", 10, true, true,
								false, results, true, false);
						// The per-case parse results go into the frequency directory itself, where
						// restoreFluencyResultFromSystraceResults finds them. The old file is
						// deleted first because each result is appended to it.
						File traceResult = new File(tempFile.getParent() + "/"
								+ file.getName() + "_systrace_results");
						if (traceResult.exists()) {
							traceResult.delete();
						}
						for (String key : results.keySet()) {
							SystraceParseResult r = results.get(key);
							r.dumpToFile(true, traceResult.getPath());
						}

						// The dump directory is the frequency directory with a trailing separator,
						// so the per-frame files sit beside the _systrace_results file.
						FluencyCaseResult fcr = FluencyCaseResult
								.createFromSystraceParseResults(freq,
										file.getName(), results,
										tempFile.getParent() + "/");
						fluencyResults.put(file.getName(), fcr);
						System.out.println("done for " + file.getName());
					}
					// Saved in raw format, overwriting any earlier file, so
					// restoreFluencyCaseResultFromFile can read it back on a later non-forced run.
					String resultfile = dir + "fluency.results";
					saveFluencyResultsToFile(false, resultfile, fluencyResults,
							false);
				}
			}
		}
		System.out.println("FluencyAnalysis scan current dir done, cost "
				+ (1.0f * (System.currentTimeMillis() - now) / 1000.0f) + "s");
		return fluencyResults;
	}

	/**
	 * Returns the median among subdirectory frequencies that parse to a nonzero value, or 0 when
	 * there are fewer than ten. Example: ten frequencies sorted ascending give index 10 / 2 = 5,
	 * the sixth smallest.
	 */
	long getCurrentSplitFreq(File[] files) {
		ArrayList<Long> list = new ArrayList<Long>();
		for (File f : files) {
			if (!f.isDirectory()) {
				continue;
			}
			long freq = SystraceParser.getFreqFromDirName(f.getPath());
			if (freq != 0) {
				list.add(freq);
			}
		}

		int count = list.size();
		if (count <= 9) {
			return 0;
		}
		list.sort(new Comparator<Long>() {
			@Override
			public int compare(Long arg0, Long arg1) {
				return (int) (arg0 - arg1);
			}
		});

		return list.get(count / 2);
	}

	/**
	 * Processes one configuration directory whose frequency subdirectories each hold traces,
	 * accumulates every case across frequencies, and then fits each case. total.result and
	 * total.result.show are deleted first because each frequency's results are appended to them;
	 * the show file also receives the fitting text. Fitting errors and results go to files in the
	 * parent directory, the same files scanAppDir clears.
	 */
	void scanCurrentConfigdir(String appdir, boolean force,
			boolean deleteTempAfterScan, int clusterID) {
		File dir = new File(appdir);
		File[] files = dir.listFiles();
		File totalResult = new File(appdir + "total.result");
		if (totalResult.exists()) {
			totalResult.delete();
		}
		File showResult = new File(appdir + "total.result.show");
		if (showResult.exists()) {
			showResult.delete();
		}

		if (files != null) {
			long now = System.currentTimeMillis();
			System.out
					.println("FluencyAnalysis scan App dir start..." + appdir);
			// splitFreq stays 0 here, so every fit takes the single-curve path of
			// appendLnValueFreqFitingResultToFile.
			long splitFreq = 0;

			HashMap<String, FluencyTestCaseTotalResult> totalResults = new HashMap<String, FluencyTestCaseTotalResult>();
			for (File f : files) {
				if (!f.isDirectory()) {
					continue;
				}
				HashMap<String, FluencyCaseResult> fluencyResults = scanCurrentFreqDir(
						f.getPath() + "/", force);
				if (fluencyResults != null) {
					saveFluencyResultsToFile(true, totalResult.getPath(),
							fluencyResults, false);
					saveFluencyResultsToFile(true, showResult.getPath(),
							fluencyResults, true);
					appendFcrResults(totalResults, fluencyResults);
				}
				// The gen section traces are removed only after this frequency's results have been
				// written to both total files.
				if (deleteTempAfterScan == true) {
					Util.deleteDir(f.getPath() + "/gen");
				}
			}
			System.out
					.println("FluencyAnalysis scan app dir all done, cost "
							+ (1.0f * (System.currentTimeMillis() - now) / 1000.0f)
							+ "s");
			if (totalResults.size() != 0) {
				for (FluencyTestCaseTotalResult r : totalResults.values()) {
					if (r.caseName.equals("null")) {
						continue;
					}

					r.fitting(clusterID,
							showResult.getPath(),
							splitFreq,
							dir.getParent() + "/fitting.err",
							dir.getParent() + "/fitting.result");
				}
			}
		}
	}

	/**
	 * Removes an output file that later writes only append to.
	 */
	private void clearErrorFile(String fileName) {
		File errResult = new File(fileName);
		if (errResult.exists()) {
			errResult.delete();
		}
	}

	/**
	 * Groups each frequency's results by test case, creating the per-case accumulator the first
	 * time a case appears; cases named "null" are left out.
	 */
	private void appendFcrResults(
			HashMap<String, FluencyTestCaseTotalResult> total,
			HashMap<String, FluencyCaseResult> fluencyResults) {
		for (FluencyCaseResult fcr : fluencyResults.values()) {
			if (fcr.testCase.equals("null")) {
				continue;
			}
			FluencyTestCaseTotalResult caseTotal = total.get(fcr.testCase);
			if (caseTotal == null) {
				caseTotal = new FluencyTestCaseTotalResult(fcr.testCase);
				total.put(fcr.testCase, caseTotal);
			}

			caseTotal.appendResults(fcr);
		}
	}

	/**
	 * Collects one case's results across frequencies and fits UI-thread frame time against
	 * frequency. mAverageFrameCount and mEffectiveCount sum and count only results that pass
	 * valid(), and every method that reads them locks on mTotalResults.
	 */
	public static class FluencyTestCaseTotalResult {
		String caseName = "";
		double mAverageFrameCount = 0;
		int mEffectiveCount = 0;
		HashMap<Long, FluencyCaseResult> mTotalResults = new HashMap<Long, FluencyCaseResult>();

		public FluencyTestCaseTotalResult(String caseName) {
			this.caseName = caseName;
		}

		/**
		 * Results are keyed by frequency, so a later result for the same frequency replaces the
		 * stored one in the map, while the sum and count still add every valid result passed in.
		 */
		public void appendResults(FluencyCaseResult fcr) {
			synchronized (mTotalResults) {
				mTotalResults.put(fcr.freq, fcr);
				if (fcr.valid()) {
					mAverageFrameCount += fcr.avgframeCount;
					mEffectiveCount++;
				}
			}
		}

		public FluencyCaseResult getFluencyCaseResult(Long freq) {
			synchronized (mTotalResults) {
				return mTotalResults.get(freq);
			}
		}

		/**
		 * The helper's maximum degree is set right before each fit because it is a setting held on
		 * the helper, not an argument to the fitting call.
		 */
		private PolynomialFittingResult generateFittingResult(double[] x,
				double[] y, int poly) {
			CurveFittingHelper helper = CurveFittingHelper.getInstance();
			helper.setMaxPolynomial(poly);

			PolynomialFittingResult r = helper
					.getBestPolynomialCurveFitting(x, y);
			return r;
		}

		private PolynomialFittingResult generateFittingResult(
				ArrayList<Double> x, ArrayList<Double> y, int poly) {
			CurveFittingHelper helper = CurveFittingHelper.getInstance();
			helper.setMaxPolynomial(poly);

			PolynomialFittingResult r = helper
					.getBestPolynomialCurveFitting(x, y);
			return r;
		}

		private PowerFittingResult generatePowerFittingResult(double[] x,
				double[] y) {
			CurveFittingHelper helper = CurveFittingHelper.getInstance();
			helper.setMaxPolynomial(1);

			PowerFittingResult r = helper.getPowerCurveFitting(x, y);
			return r;
		}

		private PowerFittingResult generatePowerFittingResult(
				ArrayList<Double> x, ArrayList<Double> y) {
			CurveFittingHelper helper = CurveFittingHelper.getInstance();
			helper.setMaxPolynomial(1);
			PowerFittingResult r = helper.getPowerCurveFitting(
					Util.listToArray(x), Util.listToArray(y));
			return r;
		}

		/**
		 * Accepts a power fit whose R² reaches ERROR_FITTING_THROL.
		 */
		private boolean checkFreqTimePowerFitting(double freq[],
				double runningTime[]) {
			PowerFittingResult r = generatePowerFittingResult(freq, runningTime);

			if (r.determination >= ERROR_FITTING_THROL) {
				return true;
			}
			return false;
		}

		/**
		 * Fits frequency as a power function of running time and appends the fit, plus the
		 * predicted frequencies for the frame budgets 1000/60 ≈ 16.67, 1000/90 ≈ 11.11, 1000/120 ≈
		 * 8.33 and 1000/144 ≈ 6.94 ms. Predictions come out in the units of the freq array. For
		 * the 98th type it also appends C<cluster>_<case>_<R²> to resultFile. Returns true when an
		 * R² is at or below ERROR_FITTING_THROL.
		 */
		private boolean appendLnValueFreqFitingResultToFile(String file,
				String fittingType, long splitFreq, double[] freq,
				double[] runningTime, String resultFile, int cluster) {
			boolean shouldReportFittingError = false;
			// With a split frequency, points at or below it and points above it are fitted
			// separately. The low curve predicts the 60 budget and the high curve the faster ones,
			// and a weak fit on either side reports an error.
			if (splitFreq != 0) {
				ArrayList<Double> freqLow = new ArrayList<Double>();
				ArrayList<Double> freqHigh = new ArrayList<Double>();
				ArrayList<Double> lnLow = new ArrayList<Double>();
				ArrayList<Double> lnHigh = new ArrayList<Double>();
				for (int i = 0; i < freq.length; i++) {
					if (freq[i] <= splitFreq) {
						freqLow.add(freq[i]);
						lnLow.add(runningTime[i]);
					} else {
						freqHigh.add(freq[i]);
						lnHigh.add(runningTime[i]);
					}
				}
				PowerFittingResult lowR = generatePowerFittingResult(lnLow,
						freqLow);
				PowerFittingResult highR = generatePowerFittingResult(lnHigh,
						freqHigh);
				StringBuilder sb = new StringBuilder();
				sb.append("for testCase:" + caseName + "\n");
				sb.append(fittingType + " HighFreq fitting:" + highR + "\n");
				sb.append(fittingType + " lowFreq fitting:" + lowR + "\n");
				sb.append("60 :" + lowR.predict(16.6667) + "MHz\n");
				sb.append("90 :" + highR.predict(11.11) + "MHz\n");
				sb.append("120 :" + highR.predict(8.333) + "MHz\n");
				sb.append("144 :" + highR.predict(6.944) + "MHz\n");
				Util.appendStringBufferToFile(sb, file);
				if (fittingType.equals("98th")) {
					sb = new StringBuilder();
					sb.append("C" + cluster + "_" + caseName + "_"
							+ lowR.determination);
					Util.appendStringBufferToFile(sb, resultFile);
				}

				if (lowR.determination <= ERROR_FITTING_THROL
						|| highR.determination <= ERROR_FITTING_THROL) {
					return true;
				}

				return shouldReportFittingError;
			}

			// runningTime is passed as x and freq as y, so predict maps a time budget to a
			// frequency.
			PowerFittingResult r = generatePowerFittingResult(runningTime, freq);

			StringBuilder sb = new StringBuilder();
			sb.append("for testCase:" + caseName + "\n");
			sb.append(fittingType + " fitting:" + r + "\n");
			sb.append("60 :" + r.predict(16.6667) + "MHz\n");
			sb.append("90 :" + r.predict(11.11) + "MHz\n");
			sb.append("120 :" + r.predict(8.333) + "MHz\n");
			sb.append("144 :" + r.predict(6.944) + "MHz\n");
			Util.appendStringBufferToFile(sb, file);
			if (fittingType.equals("98th")) {
				sb = new StringBuilder();
				sb.append("C" + cluster + "_" + caseName + "_" + r.determination);
				Util.appendStringBufferToFile(sb, resultFile);
			}

			if (r.determination <= ERROR_FITTING_THROL) {
				shouldReportFittingError = true;
			}

			return shouldReportFittingError;
		}

		/**
		 * Each error line has the form C<cluster>_<freq>_<case>, the same form that
		 * writeBadFreqToFile and appendFittingErrorToFile write.
		 */
		private void appendAbnormalFreqToFile(String file, Long freq,
				int cluster, String testCase) {
			StringBuilder sb = new StringBuilder();
			sb.append("C" + cluster + "_" + freq + "_" + testCase);
			Util.appendStringBufferToFile(sb, file);
		}

		/**
		 * Flags frequencies whose results look off for this case: those with a zero 98th
		 * percentile, and those whose frame count strays from the average over valid results by
		 * more than 28% or by 15 frames or more. Example: with an average of 40, a result of 27
		 * differs by 13 > 11.2 and is flagged; with an average of 200, a result of 180 differs by
		 * 20 ≥ 15 and is flagged.
		 */
		public void processAbnormalFreqs(int cluster, String errorFile) {
			synchronized (mTotalResults) {
				if (mEffectiveCount == 0) {
					return;
				}

				double avgFrameCount = mAverageFrameCount / mEffectiveCount;
				for (FluencyCaseResult fcr : mTotalResults.values()) {
					if (fcr.RTThreadRunningMs98thPerFrame == 0
							|| fcr.UIThreadRunningMs98thPerFrame == 0) {
						System.out
								.println("invalid value while processAbnormalFreqs @ freq"
										+ fcr.freq + " case:" + fcr.testCase);
						appendAbnormalFreqToFile(errorFile, fcr.freq, cluster,
								caseName);
						continue;
					}
					double delta = Math.abs(fcr.avgframeCount - avgFrameCount);
					if (delta > 0.28 * avgFrameCount || delta >= 15) {
						appendAbnormalFreqToFile(errorFile, fcr.freq, cluster,
								caseName);
					}
				}
			}
		}

		/**
		 * Builds arrays from the valid results only, in the map's iteration order, then appends
		 * four power fits and four reciprocal fits to file. A weak 98th fit or any invalid result
		 * triggers the error listing.
		 */
		public void fitting(int cluster, String file, long splitFreq,
				String fittingErrorFile, String fittingResultFile) {
			synchronized (mTotalResults) {
				double freq[] = new double[mEffectiveCount];
				double ui99RunningPerFrame[] = new double[mEffectiveCount];
				double ui98RunningPerFrame[] = new double[mEffectiveCount];
				double uiMaxRunningPerFrame[] = new double[mEffectiveCount];
				double uiAvgRunningPerFrame[] = new double[mEffectiveCount];
				double lnFreq[] = new double[mEffectiveCount];
				double lnUi95RunningPerFrame[] = new double[mEffectiveCount];
				double lnUi98RunningPerFrame[] = new double[mEffectiveCount];
				double lnUiAvgRunningPerFrame[] = new double[mEffectiveCount];
				long freqOrigin[] = new long[mEffectiveCount];
				double rFreq[] = new double[mEffectiveCount];
				int count = 0;
				ArrayList<FluencyCaseResult> invalidValues = new ArrayList<FluencyCaseResult>();
				for (FluencyCaseResult fcr : mTotalResults.values()) {
					if (fcr.valid() == true) {
						// freq is fcr.freq / 1000 in float arithmetic; for example, 1804800
						// becomes about 1804.8.
						freq[count] = (1.0f * fcr.freq) / 1000.0f;
						freqOrigin[count] = fcr.freq;
						ui99RunningPerFrame[count] = fcr.UIThreadRunningMs99thPerFrame;
						ui98RunningPerFrame[count] = fcr.UIThreadRunningMs98thPerFrame;
						uiAvgRunningPerFrame[count] = fcr.UIThreadRunningMsAvgPerFrame;
						uiMaxRunningPerFrame[count] = fcr.UIThreadRunningMsMaxPerFrame;
						lnFreq[count] = Math.log(freq[count]);
						lnUi95RunningPerFrame[count] = Math
								.log(ui99RunningPerFrame[count]);
						lnUi98RunningPerFrame[count] = Math
								.log(ui98RunningPerFrame[count]);
						lnUiAvgRunningPerFrame[count] = Math
								.log(uiAvgRunningPerFrame[count]);
						// Example: freq 1804.8 gives an rFreq of about 0.554, which is kept, while
						// freq 20000 gives 0.05, which is scaled to 50.
						rFreq[count] = 1000 / freq[count];
						if (rFreq[count] <= 0.1) {
							rFreq[count] = rFreq[count] * 1000;
						}
						count++;
					} else {
						System.out.println("invalid value while fitting @ freq"
								+ fcr.freq + " case:" + fcr.testCase
								+ ", tracerr = " + fcr.traceErrorCount);
						invalidValues.add(fcr);
					}
				}

				// Only the 98th fit's verdict decides whether errors are written; the other fits
				// are written to the file for reading only.
				boolean result98 = appendLnValueFreqFitingResultToFile(file,
						"98th", splitFreq, freq, ui98RunningPerFrame,
						fittingResultFile, cluster);
				appendLnValueFreqFitingResultToFile(
						file, "avg", splitFreq, freq, uiAvgRunningPerFrame,
						fittingResultFile, cluster);
				appendLnValueFreqFitingResultToFile(file,
						"99th", splitFreq, freq, ui99RunningPerFrame,
						fittingResultFile, cluster);
				appendLnValueFreqFitingResultToFile(
						file, "100th", splitFreq, freq, uiMaxRunningPerFrame,
						fittingResultFile, cluster);
				appendReciprocalFreqFitingResultToFile(file, "98th", rFreq,
						ui98RunningPerFrame, fittingResultFile, cluster);
				appendReciprocalFreqFitingResultToFile(file, "avg", rFreq,
						uiAvgRunningPerFrame, fittingResultFile, cluster);
				appendReciprocalFreqFitingResultToFile(file, "99th", rFreq,
						ui99RunningPerFrame, fittingResultFile, cluster);
				appendReciprocalFreqFitingResultToFile(file, "100th", rFreq,
						uiMaxRunningPerFrame, fittingResultFile, cluster);

				if (result98 || invalidValues.size() != 0) {
					appendFittingErrorToFile(invalidValues, cluster,
							fittingErrorFile, freq, freqOrigin,
							ui98RunningPerFrame, lnUi98RunningPerFrame);
				}
			}
		}

		/**
		 * Fits runningTime = c0 + c1 * rFreq with a degree-1 polynomial and prints both
		 * coefficients multiplied by 1000000; only the text file receives the output.
		 */
		private void appendReciprocalFreqFitingResultToFile(String file,
				String fittingType, double[] rFreq, double[] runningTime,
				String resultFile, int cluster) {
			CurveFittingHelper helper = CurveFittingHelper.getInstance();
			helper.setMaxPolynomial(1);

			PolynomialFittingResult r = helper.polynomialCurveFitting(rFreq,
					runningTime, 1);
			StringBuilder sb = new StringBuilder();
			sb.append("for testCase:" + caseName + "\n");
			sb.append(fittingType
					+ "For freq-TotalRuntime(T = a +b/freq): y = "
					+ r.coefficients[1] * 1000000 + " * freq^-1 + "
					+ 1000000.0 * r.coefficients[0] + ", R2 = "
					+ r.determination + "\n");
			Util.appendStringBufferToFile(sb, file);
		}

		/**
		 * Exact-equality lookup that returns 0 when nothing matches, and callers treat 0 as
		 * meaning no frequency.
		 */
		private long getFreqFromDoubleOne(double freq, long freqOrigins[],
				double freqs[]) {
			for (int i = 0; i < freqOrigins.length; i++) {
				if (freqs[i] == freq) {
					return freqOrigins[i];
				}
			}
			return 0;
		}

		/**
		 * Writes one line per outlier whose y value maps back to an original frequency (freq is
		 * the y series given to the helper); outliers that match nothing are dropped.
		 */
		private void writeBadFreqToFile(String fittingErrorFile,
				ArrayList<WithOutFittingData> list, int cluster,
				long freqOrigin[], double freq[]) {
			if (list == null || list.size() == 0) {
				return;
			}
			for (WithOutFittingData data : list) {
				long origin = getFreqFromDoubleOne(data.y, freqOrigin, freq);
				if (origin != 0) {
					StringBuilder sb = new StringBuilder();
					sb.append("C" + cluster + "_" + origin + "_" + caseName);
					Util.appendStringBufferToFile(sb, fittingErrorFile);
				}
			}
		}

		/**
		 * Lists the outlier frequencies the helper finds for a power fit of frequency against
		 * 98th-percentile time, then the frequency of every invalid result, using the common
		 * error-line form.
		 */
		private void appendFittingErrorToFile(
				ArrayList<FluencyCaseResult> invalidList, int cluster,
				String fittingErrorFile, double freq[], long freqOrigin[],
				double ui98RunningPerFrame[], double lnUi98RunningPerFrame[]) {
			CurveFittingHelper helper = CurveFittingHelper.getInstance();
			helper.setMaxPolynomial(1);
			ArrayList<WithOutFittingData> ignoreListRuntimeFreq = helper
					.getErrorPowerCuvreFitting(ui98RunningPerFrame, freq,
							ERROR_FITTING_THROL);
			writeBadFreqToFile(fittingErrorFile, ignoreListRuntimeFreq,
					cluster, freqOrigin, freq);
			if (invalidList == null || invalidList.size() == 0) {
				return;
			}
			for (FluencyCaseResult data : invalidList) {
				long origin = data.freq;
				if (origin != 0) {
					StringBuilder sb = new StringBuilder();
					sb.append("C" + cluster + "_" + origin + "_" + caseName);
					Util.appendStringBufferToFile(sb, fittingErrorFile);
				}
			}
		}
	}

	/**
	 * One fluency test section cut from a trace: its time window, plus the package, case name and
	 * sequence number parsed from the end marker.
	 */
	public static class TestSection {

		double beginTime;
		double endTime;
		String packageName;
		String testCase;
		int seq = 0;

		/**
		 * Only a begin event that carries the end marker is handled. The description after the
		 * last '|' (the whole line if there is none) needs at least four comma-separated fields:
		 * package, case, a third field not read here, and seq=<n>. Fewer fields or a non-numeric
		 * seq throw.
		 */
		public void processLine(String line) {
			if (line.contains("tracing_mark_write: B")) {
				if (line.contains(STR_FLUENCY_TEST_END)) {
					endTime = SystraceCutter.getTimeStamp(line);
					String temp = line.substring(line.lastIndexOf("|") + 1);
					// trim both edges of a long enough section
					if (endTime - beginTime >= 0.9) {
						// Example: a section from 10.0 to 11.0 becomes 10.1 to 10.8, while a
						// section shorter than 0.9 is kept whole.
						endTime = endTime - 0.2;
						beginTime = beginTime + 0.1;
					}
					if (temp != null) {
						String[] total = temp.split(",");
						packageName = total[0];
						testCase = total[1];
						seq = Integer.valueOf(total[3].replace("seq=", "")
								.trim());
					}
				}
			}
		}

		public boolean valid() {
			if (this.beginTime == 0 || this.endTime == 0 || testCase == null
					|| testCase.equals("null")) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Callback that SystraceCutter.scanSystrace calls with trace lines. A begin marker opens a new
	 * section at the line's timestamp, and an end marker completes the newest section. Returns
	 * false for every line.
	 */
	@Override
	public boolean processLine(String line) {
		if (line.contains("tracing_mark_write: B")) {
			if (line.contains(STR_FLUENCY_TEST_BEGIN)) {
				TestSection ts = createTraceSection();
				ts.beginTime = SystraceCutter.getTimeStamp(line);
			} else if (line.contains(STR_FLUENCY_TEST_END)) {
				getLastTraceSection().processLine(line);
			}
		}
		return false;
	}

	/**
	 * Top-level walk in which each subdirectory of appDir is one configuration, scanned with the
	 * cluster id parsed from its name. The three error and result files are cleared first because
	 * the configuration scans only append to them. Expects appDir to be a readable directory.
	 */
	public void scanAppDir(String appDir, boolean force, boolean deleteTemp) {
		File dir = new File(appDir);
		File[] files = dir.listFiles();
		long now = System.currentTimeMillis();
		System.out.println("Start scanAppDir:" + appDir);
		clearErrorFile(appDir + "/freq.err");
		clearErrorFile(appDir + "/fitting.err");
		clearErrorFile(appDir + "/fitting.result");
		for (File file : files) {
			if (file.isDirectory()) {
				scanCurrentConfigdir(
						file.getPath() + "/",
						force,
						deleteTemp,
						Util.getClusterIDFromAppDirName(file.getPath() + "/"));
			}
		}
		System.out.println("FluencyAnalysis scan app dir all done, cost "
				+ (1.0f * (System.currentTimeMillis() - now) / 1000.0f) + "s");
	}

	public static void main(String[] args) {
		FluencyAnalysis fa = new FluencyAnalysis();
		// Arguments: directory, force, deleteTemp, then optional fitting R² threshold, trace-error
		// threshold, RESTORE_FROM_FLUENCY and a FrameInfoParser flag. deleteTemp defaults to
		// false. With fewer than two, a built-in directory is scanned with force on.
		if (args.length > 1) {
			String deleteTemp = args.length > 2 ? args[2] : "false";
			System.out
					.println("FluencyAnalysis: scan directory=" + args[0]
							+ " force =" + args[1] + ", deleteTemp="
							+ deleteTemp + ", args.length=" + args.length);
			// Overrides are applied before scanning because the scan reads these static
			// thresholds; an argument that does not parse as a number throws.
			if (args.length > 3) {
				ERROR_FITTING_THROL = Double.valueOf(args[3]);
			}
			if (args.length > 4) {
				TRACE_ERROR_THRESHOLD = Integer.valueOf(args[4]);
			}
			if (args.length > 5) {
				RESTORE_FROM_FLUENCY = Boolean.valueOf(args[5]);
			}
			if (args.length > 6) {
				FrameInfoParser.COMPA_PIXEL6 = Boolean.valueOf(args[6]);
			}
			// parseBoolean yields true only for "true" in any letter case, so any other force or
			// deleteTemp value means false.
			fa.scanAppDir(args[0], Boolean.parseBoolean(args[1]),
					Boolean.parseBoolean(deleteTemp));
		} else {
			fa.scanAppDir("fluency/test/com.android.fluencylistview/", true, false);
		}
	}
}
