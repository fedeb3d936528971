/*
 * Estimates the CPU frequency needed to reach 60, 90 and 120 fps by fitting per-frame running time
 * against frequency across a set of fixed-frequency trace results. analysis opens the dir +
 * "total_summary" output and hands the writer to analysisInner. analysisInner sorts the results by
 * frequency, writes one tab-separated row per result, then writes fits from the shared
 * CurveFittingHelper singleton. When there are more than FREQ_SPLIT_THROL results it also fits the
 * lowest and the remaining frequencies separately on log running times. Because setMaxPolynomial
 * changes the singleton's state, each fit uses whatever degree was set last.
 */
package com.velriren;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class HokParseResultAnalysis {
	/**
	 * Number of lowest-frequency results that go into the "low" fits; the rest go into the "high"
	 * fits.
	 */
	static final private int LOW_FREQ_COUNT = 6;
	/**
	 * The low/high split only happens when the result count is strictly greater than this, so the
	 * high part always keeps at least seven points.
	 */
	static final private int FREQ_SPLIT_THROL = 12;
	
	public void analysis(String dir, HashMap<Long, SystraceParseResult> results) {
		 try {
	            // dir is concatenated directly, so it must end with a path separator; the false
	            // flag truncates any earlier summary.
	            FileOutputStream fis = new FileOutputStream(dir+"total_summary", false);
	            OutputStreamWriter fsr = new OutputStreamWriter(fis, "utf-8");
	            BufferedWriter wr = new BufferedWriter(fsr);
	            analysisInner(wr, results);
	            
	            wr.newLine();
	            wr.flush();
	            wr.close();
	        } catch (Exception e) {
	            e.printStackTrace();

	        }
	}
	
	private void analysisInner(BufferedWriter wr, HashMap<Long, SystraceParseResult> results)
			throws IOException {
		// All arrays share indexes with the frequency-sorted list built below, so index i in each
		// refers to the same result.
		double[] freq = new double[results.size()];
		double[] runningAvgPerFrame = new double[results.size()];
		double[] running95thPerFrame = new double[results.size()];
		double[] running98thPerFrame = new double[results.size()];
		
		double[] runningAvgPerFrameLog = new double[results.size()];
		double[] running95thPerFrameLog = new double[results.size()];
		double[] running98thPerFrameLog = new double[results.size()];
		
		double[] freqLog = new double[results.size()];
		
		ArrayList<SystraceParseResult> list = new ArrayList<SystraceParseResult>();
		// The header has 13 columns, in the same order as the 13 values appended to each row
		// below.
		wr.write("Freq\t avgRunning\t 95thRunning\t 98thRunning\t ThreadTotalRunning\t FrameTotalRunning\t RTFrameDuration98\t SFFrameDuration\t Fps\t FrameMissCount\t CritialFrameMissCount\t ContinuousLagCount \tFrameMissRate\t");
		wr.newLine();
		
		for (Long f : results.keySet()) {
			list.add(results.get(f));
		}
		
		list.sort(new Comparator<SystraceParseResult>() {
			@Override
			public int compare(SystraceParseResult arg0, SystraceParseResult arg1) {
				// Sorts in ascending frequency, so the first LOW_FREQ_COUNT entries are the lowest
				// frequencies used for the low fits.
				return (int) (arg0.freq - arg1.freq);
			}
		});
		
		for (int i = 0; i < list.size(); i++) {
			SystraceParseResult r = list.get(i);
			// Scales the raw frequency by one million, so for example 1800000 becomes 1.8, the
			// unit that the "ghz" labels below report.
			freq[i] = 1.0f * r.freq / 1E06F;
			String out = freq[i] + "\t";
			SystraceParseResult.ThreadResult tr = r.getThreadResultByName("UnityMain");
			// A result without a UnityMain thread stops the analysis; the header and any earlier
			// rows are already written, and no fit is written.
			if (tr == null) {
				System.out.println("BAD parse result.");
				return;
			}
			runningAvgPerFrame[i] = tr.mAvgRunningMs;
			running95thPerFrame[i] = tr.m95thRunningMs;
			running98thPerFrame[i] = tr.m98thRunningMs;
			
			freqLog[i] = Math.log(freq[i]);
			// Natural logs; a zero running time becomes negative infinity and is passed into the
			// log-based fits.
			runningAvgPerFrameLog[i] = Math.log(runningAvgPerFrame[i]);
			running95thPerFrameLog[i] = Math.log(running95thPerFrame[i]);
			running98thPerFrameLog[i] = Math.log(running98thPerFrame[i]);
			
			out += (tr.mAvgRunningMs + "\t");
			out += (tr.m95thRunningMs + "\t");
			out += (tr.m98thRunningMs + "\t");
			out += tr.mTotalRunningPerFrameMs + "\t";
			out += r.totalRunningScaledMs + "\t";
			out += r.mRT.frameDuration98thMs + "\t";
			
			out += r.mSF.frameDuration98thMs + "\t";
			out += r.mSF.fps + "\t";
			out += r.mJr.frameMissCount + "\t";
			out += r.mJr.critialLagFrameCount + "\t";
			out += r.mJr.continuousLag3FrameCount + "\t";
			out += r.mJr.frameMissRate + "";
			System.out.println(out);
			wr.write(out);
			wr.newLine();
		}
		
		CurveFittingHelper helper = CurveFittingHelper.getInstance();
		if (list.size() > FREQ_SPLIT_THROL) {
			// The split fits are limited to degree 1, a straight line from log running time to
			// frequency in each range.
			helper.setMaxPolynomial(1);
			double[] freqlow = Arrays.copyOfRange(freq, 0, LOW_FREQ_COUNT);
			// With 15 results, the low slices hold indexes 0 to 5 and the high slices hold indexes
			// 6 to 14.
			double[] freqHigh = Arrays.copyOfRange(freq, LOW_FREQ_COUNT, freqLog.length);

			double[] runningAvgPerFrameLow = Arrays.copyOfRange(runningAvgPerFrameLog, 0, LOW_FREQ_COUNT);
			double[] runningAvgPerFrameHigh = Arrays.copyOfRange(runningAvgPerFrameLog, LOW_FREQ_COUNT, runningAvgPerFrame.length);
			
			double[] running95thPerFrameLow = Arrays.copyOfRange(running95thPerFrameLog, 0, LOW_FREQ_COUNT);
			double[] running95thPerFrameHigh = Arrays.copyOfRange(running95thPerFrameLog, LOW_FREQ_COUNT, running95thPerFrame.length);
			
			double[] running98thPerFrameLow = Arrays.copyOfRange(running98thPerFrameLog, 0, LOW_FREQ_COUNT);
			double[] running98thPerFrameHigh = Arrays.copyOfRange(running98thPerFrameLog, LOW_FREQ_COUNT, running98thPerFrame.length);
			
			
			// The running-time values come first and frequency second; predict is then given a log
			// frame budget and returns a frequency.
			CurveFittingHelper.PolynomialFittingResult avgLow = helper.getBestPolynomialCurveFitting(runningAvgPerFrameLow, freqlow);

			// Log frame budgets in milliseconds: ln(16.67) is about 2.81 for 60 fps, ln(11.11) is
			// about 2.41 for 90 fps and ln(8.33) is about 2.12 for 120 fps.
			double frameDuration60 = Math.log(1000.0f/60);
			double frameDuration90 = Math.log(1000.0f/90);
			double frameDuration120 = Math.log(1000.0f/120);
			
			wr.write("BaseOn LowLnAvg, 60 90 120 fps need " 
								+ avgLow.predict(frameDuration60) + "ghz"
								+ "\t" + avgLow.predict(frameDuration90) + "ghz"
								+ "\t" + avgLow.predict(frameDuration120) + "ghz");
			wr.newLine();
			
			CurveFittingHelper.PolynomialFittingResult avgHigh = helper.getBestPolynomialCurveFitting(runningAvgPerFrameHigh, freqHigh);

			wr.write("BaseOn HighLnAvg, 60 90 120 fps need " 
								+ avgHigh.predict(frameDuration60) + "ghz"
								+"\t"+ avgHigh.predict(frameDuration90) + "ghz"
								+"\t"+ avgHigh.predict(frameDuration120) + "ghz");
			wr.newLine();
		
			CurveFittingHelper.PolynomialFittingResult r95Low = helper.getBestPolynomialCurveFitting(running95thPerFrameLow, freqlow);
			wr.write("BaseOn LowLn95th, 60 90 120 fps need " + r95Low.predict(frameDuration60) + "ghz"
								+ "\t" + r95Low.predict(frameDuration90)+ "ghz"
								+ "\t" + r95Low.predict(frameDuration120)+ "ghz");
			wr.newLine();
			CurveFittingHelper.PolynomialFittingResult r95High = helper.getBestPolynomialCurveFitting(running95thPerFrameHigh, freqHigh);
			wr.write("BaseOn HighLn95th, 60 90 120 fps need " + r95High.predict(frameDuration60) + "ghz"
					+ "\t" + r95High.predict(frameDuration90)+ "ghz"
					+ "\t" + r95High.predict(frameDuration120)+ "ghz");
			wr.newLine();
			
			CurveFittingHelper.PolynomialFittingResult r98Low = helper.getBestPolynomialCurveFitting(running98thPerFrameLow, freqlow);
			wr.write("BaseOn LowLn98th, 60 90 120 fps need " + r98Low.predict(frameDuration60) + "ghz"
								+ "\t" + r98Low.predict(frameDuration90)+ "ghz"
								+ "\t" + r98Low.predict(frameDuration120)+ "ghz");
			wr.newLine();
			
			CurveFittingHelper.PolynomialFittingResult r98High = helper.getBestPolynomialCurveFitting(running98thPerFrameHigh, freqHigh);
			wr.write("BaseOn HighLn98th, 60 90 120 fps need " + r98High.predict(frameDuration60) + "ghz"
					+ "\t" + r98High.predict(frameDuration90)+ "ghz"
					+ "\t" + r98High.predict(frameDuration120)+ "ghz");
			
			// Prints the low 98th-percentile estimate for a 33.3 ms (30 fps) budget to the console
			// only.
			System.out.println(r98Low.predict(Math.log(1000.0f/30)));
			wr.newLine();
		}
		// Must be reset here because the split branch left the singleton at degree 1; these
		// full-range fits allow degree 2.
		helper.setMaxPolynomial(2);
		// These fits use the raw millisecond values, not the logs, so predict is given plain frame
		// budgets.
		CurveFittingHelper.PolynomialFittingResult favg = helper.getBestPolynomialCurveFitting(runningAvgPerFrame, freq);
		CurveFittingHelper.PolynomialFittingResult f95 = helper.getBestPolynomialCurveFitting(running95thPerFrame, freq);
		CurveFittingHelper.PolynomialFittingResult f98 = helper.getBestPolynomialCurveFitting(running98thPerFrame, freq);
		
		
		// 16.6666666 ms is 1000/60 and 11.1111111 ms below is 1000/90.
		double freqMin60FpsBaseOnAvg = favg.predict(16.6666666f);
		double freqMin90FpsBaseOnAvg = favg.predict(11.1111111f);
		wr.write("BaseOn Avg, 60 fps need " + freqMin60FpsBaseOnAvg + "ghz");
		wr.newLine();
		wr.write("BaseOn Avg, 90 fps need " + freqMin90FpsBaseOnAvg + "ghz");
		wr.newLine();
		
		double freqMin60FpsBaseOn95 = f95.predict(16.6666666f);
		double freqMin90FpsBaseOn95 = f95.predict(11.1111111f);
		wr.write("BaseOn 95th, 60 fps need " + freqMin60FpsBaseOn95 + "ghz");
		wr.newLine();
		wr.write("BaseOn 95th, 90 fps need " + freqMin90FpsBaseOn95 + "ghz");
		wr.newLine();
		
		double freqMin60FpsBaseOn98 = f98.predict(16.6666666f);
		double freqMin90FpsBaseOn98 = f98.predict(11.1111111f);
		wr.write("BaseOn 98th, 60 fps need " + freqMin60FpsBaseOn98 + "ghz");
		wr.newLine();
		wr.write("BaseOn 98th, 90 fps need " + freqMin90FpsBaseOn98 + "ghz");
		wr.newLine();
		
	}
	
	/**
	 * Arguments: the base directory of <x>_<freqKHz> sub-directories, ending with a separator, and
	 * force. Writes base/total_summary.
	 */
	public static void main(String[] args) {
		// Boolean.parseBoolean treats anything other than "true", ignoring case, as false; both
		// arguments must be present.
		SystraceParser.getInstance().scanFixFreqAndAnalysis(args[0], Boolean.parseBoolean(args[1]));
	}
}
