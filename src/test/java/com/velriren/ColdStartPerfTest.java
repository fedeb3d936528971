/*
 * Tests the cold-start, simpleperf stat, simpleperf record, instruction-mix and per-frame sample
 * tools. Each test writes small synthetic inputs under a JUnit temporary directory, runs a tool
 * through its main method, an instance method or TestFiles.runTool, and reads back the files or
 * console text the tool leaves. Trace inputs come from TestFiles with a scale factor, so work at a
 * lower frequency takes proportionally longer and each expected number can be worked out by hand.
 * Every test builds its own inputs, so the tests share no state and need no call order.
 */
package com.velriren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Cold-start analysis, simpleperf stat and record parsing, objdump and PubgAnalysis. */
class ColdStartPerfTest {
	/**
	 * JUnit injects a fresh directory for each test method and removes it afterwards, so files
	 * written by one test never reach another.
	 */
	@TempDir
	Path tmp;

	/**
	 * A 20-frame cold-start trace. The scale passed in multiplies thread running time: 2000000.0 /
	 * 1000000 gives 2.0, doubling the work at 1000 MHz.
	 */
	private static TestFiles.Trace coldTrace(double scale) {
		TestFiles.Trace t = new TestFiles.Trace();
		t.frames = 20;
		t.coldStart = true;
		t.scale = scale;
		return t;
	}

	/**
	 * Returns the text after "key = " on the first line that begins with it, so "BigCoreLnP1 =
	 * 0.5" gives "0.5". The offset of 3 skips " = ". If no line matches, the test fails with the
	 * key as its message, which names the missing parameter.
	 */
	private static String value(List<String> lines, String key) {
		for (String l : lines) {
			if (l.startsWith(key + " = ")) {
				return l.substring(key.length() + 3);
			}
		}
		throw new AssertionError(key);
	}

	@Test
	void coldStartFitsBothClustersIntoThePlot() throws Exception {
		Path app = tmp.resolve("app");
		// Two clusters times three frequencies give six trace directories of the form
		// a_C<c>_config/f_<kHz>.
		for (int c = 1; c <= 2; c++) {
			for (long f : new long[] {1000000, 1500000, 2000000}) {
				TestFiles.writeTrace(app.resolve("a_C" + c + "_config/f_" + f + "/t.html"), coldTrace(2000000.0 / f));
			}
		}
		// The app path is passed with a trailing slash, followed by 10 and true. The 10 matches
		// the 10th traversal named in the check below.
		ColdStartAnalysisHelper.main(new String[] {app + "/", "10", "true"});
		List<String> show = TestFiles.lines(app.resolve("a_C1_config/freqBased_ShowResults"));
		// The UI thread runs 8 x 4 ms at 2000 MHz up to the 10th traversal.
		assertEquals("32.0", TestFiles.row(show, "2000000")[2]);
		// Half the frequency doubles the scale, so the 32.0 at 2000 MHz becomes 64.0 at 1000 MHz.
		// Column 2 of the row keyed by the frequency holds this value.
		assertEquals("64.0", TestFiles.row(show, "1000000")[2]);
		List<String> plt = TestFiles.lines(app.resolve("plt.py"));
		String fit = TestFiles.read(app.resolve("a_C2_config/freqBased_ShowResults"));
		// The formula printed in the ShowResults file must reuse exactly the coefficients written
		// to plt.py, so the two outputs cannot drift apart. The spacing around each term is
		// matched exactly as written here.
		assertTrue(fit.contains("CurveFitting = Ln(BigFreq) * " + value(plt, "BigCoreLnP1") + " + " + value(plt, "BigCoreLnP2")
				+ "+ Ln(MidFreq) * " + value(plt, "MidCoreLnP1") + " +" + value(plt, "MidCoreLnP2")), fit);
		assertEquals(153.6, Double.parseDouble(value(plt, "CurrenBestTotalTime")), 0.001);
		// The plotting part follows the parameters.
		assertTrue(TestFiles.read(app.resolve("plt.py")).endsWith(TestFiles.read(Path.of("plthelper_base.py"))));
	}

	@Test
	void coldStartV2WritesTheFittedFormulaPerApp() throws Exception {
		// scanWholeTestDir is later pointed at this parent directory, so the app sits one level
		// below it.
		Path whole = tmp.resolve("whole");
		Path app = whole.resolve("app");
		// Names carry the big and mid frequencies as big_mid. Only the big part sets the scale, so
		// 2000_1000 and 2000_1500 get identical traces.
		for (String f : new String[] {"1000_1000", "1500_1000", "2000_1000", "2000_1500"}) {
			double big = Double.parseDouble(f.split("_")[0]);
			TestFiles.writeTrace(app.resolve("xfreq_big_mid_config/freq_" + f + "/t.html"), coldTrace(2000 / big));
		}
		// Version two takes only the app path and the traversal count.
		ColdStartAnalysisHelperV2.main(new String[] {app + "/", "10"});
		List<String> show = TestFiles.lines(app.resolve("xfreq_big_mid_config/freqBased_ShowResults"));
		assertTrue(show.get(0).startsWith("ColdStartTime= "), show.get(0));
		// In this table the time sits in column 3, not in column 2 as in version one.
		assertEquals("72.0", TestFiles.row(show, "1000")[3]);
		// Row 1 of total_fitting_results must repeat the app's first ColdStartTime line. Row 0 is
		// not checked.
		new ColdStartAnalysisHelperV2().scanWholeTestDir(whole.toString());
		List<String> rows = TestFiles.lines(whole.resolve("total_fitting_results"));
		assertEquals(show.get(0), rows.get(1));
	}

	@Test
	void perfStatSumsCountersOfEveryThread() throws Exception {
		for (long f : new long[] {1000000, 2000000}) {
			Path file = tmp.resolve("cfg/f_" + f + "/1.app.perfstat");
			Files.createDirectories(file.getParent());
			// Total cycles are 500 per kHz, split evenly between two threads: 5e8 at 1000000 kHz
			// and 1e9 at 2000000 kHz.
			long cycles = f * 500;
			Files.writeString(file, "Performance counter statistics:\n\n"
					+ "cpu-cycles(tid 100, cpu 4): count " + cycles / 2 + ", time_enabled 1000, time running 1000\n"
					+ "cpu-cycles(tid 101, cpu 5): count " + cycles / 2 + ", time_enabled 1000, time running 1000\n"
					+ "instructions(tid 100, cpu 4): count 600000000, time_enabled 1000, time running 500\n"
					+ "instructions(tid 101, cpu 5): count 500000000, time_enabled 1000, time running 1000\n"
					+ counters("r0x4", 1000, "r0x3", 100, "r0x14", 1000, "r0x1", 100, "r0x16", 200, "r0x17", 100, "r0x2b", 100, "r0x2a", 50)
					+ "\nTotal test time: 1.000 seconds.\n");
		}
		// The parser is given only the root. The test expects one cfg/app.statparse, named after
		// the "app" part of 1.app.perfstat, holding a row per f_ directory.
		SimplePerfStatParser.main(new String[] {tmp.toString()});
		List<String> rows = TestFiles.lines(tmp.resolve("cfg/app.statparse"));
		// Columns are located by header name rather than by position.
		int ipc = TestFiles.column(rows.get(0), "ipc");
		int l3 = TestFiles.column(rows.get(0), "L3MissRate");
		int stall = TestFiles.column(rows.get(0), "stallCyclesPerAccessBig");
		// 600e6 counted half the time scales to 1.2e9, plus 0.5e9: 1.7e9 instructions.
		int apps = 0;
		for (String r : rows) {
			String[] f = r.split("\t");
			// Only rows keyed "app" are per-frequency data. Other rows, such as the fit line, are
			// skipped here.
			if (f[0].equals("app")) {
				apps++;
				float khz = Float.parseFloat(f[1]);
				// IPC is 1.7e9 instructions over khz * 500 cycles. At 2000000 kHz that gives 1.7e9
				// / 1e9 = 1.7.
				assertEquals(1.7e9f / (khz * 500), Float.parseFloat(f[ipc]), 0.001f);
				assertEquals(0.5, Double.parseDouble(f[l3]), 1e-6);
				// Miss rates 0.1, 0.5 and 0.5: cycles of 4, 12, 38 and 100 ns worth of cycles.
				assertEquals(4 * 0.9 + 12 * 0.05 + 38 * 0.025 + 100 * khz / 1e6 * 0.025, Double.parseDouble(f[stall]), 1e-4);
			}
		}
		// One row for each of the two frequency directories.
		assertEquals(2, apps);
		// One file on its own.
		Path one = tmp.resolve("one.txt");
		// On a single file, analysis writes a header line followed by one data row. At 2000000
		// kHz, IPC is 1.7e9 / 1e9.
		new SimplePerfStatParser().analysis(tmp.resolve("cfg/f_2000000/1.app.perfstat").toString(), one.toString());
		List<String> single = TestFiles.lines(one);
		assertEquals(1.7e9f / 1e9f, Float.parseFloat(single.get(1).split("\t")[TestFiles.column(single.get(0), "ipc")]), 0.001f);
		// Cycles grow 500 per kHz.
		String fit = rows.stream().filter(l -> l.startsWith("for freq-TotalCycle: y= ")).findFirst().get();
		// Offset 24 is the length of the "for freq-TotalCycle: y= " prefix, so the slope is the
		// text up to "x^1". It should equal the 500 cycles per kHz written above.
		assertEquals(500.0, Double.parseDouble(fit.substring(24, fit.indexOf("x^1"))), 1e-6);
	}

	/** Verbose counter lines, fully counted: name, count, name, count... */
	private static String counters(Object... nameCount) {
		StringBuilder sb = new StringBuilder();
		// Arguments are read in name and count pairs. Every line reports time running equal to
		// time_enabled, so no scaling applies to these counters.
		for (int i = 0; i < nameCount.length; i += 2) {
			sb.append(nameCount[i]).append("(tid 100, cpu 4): count ").append(nameCount[i + 1]).append(", time_enabled 1000, time running 1000\n");
		}
		return sb.toString();
	}

	/**
	 * Builds one sample block with a fixed event count and vaddr. The time is in nanoseconds, and
	 * the parsed record is expected to hold seconds.
	 */
	private static String sample(long timeNs, int tid, String name, String file, String symbol) {
		return "sample:\n  event_type: cpu-clock\n  time: " + timeNs + "\n  event_count: 1000\n  thread_id: " + tid
				+ "\n  thread_name: " + name + "\n  vaddr_in_file: 1000\n  file: " + file + "\n  symbol: " + symbol + "\n";
	}

	@Test
	void perfRecordKeepsSampleTimesAndNamesSymbols() throws Exception {
		// The file sits under tmp at a fixed relative path, and runTool receives tmp alone.
		Path text = tmp.resolve("perfrecord/pubg/renoz/qqq.profbuf");
		Files.createDirectories(text.getParent());
		// A day of uptime: samples 5 ms apart.
		Files.writeString(text, sample(86_400_000_000_000L, 7, "Render", "libhwui.so", "drawFrame")
				+ sample(86_400_005_000_000L, 7, "Render", "libhwui.so", "drawFrame")
				+ sample(86_400_010_000_000L, 8, "Main", "libgame.so", "update"));
		String out = TestFiles.runTool(tmp, "SimplePerfRecordParser");
		// Two of the three samples hit drawFrame.
		assertTrue(out.contains("Symbol: drawFrame|Count 2"), out);
		assertTrue(TestFiles.read(Path.of(text + ".simplerecord")).contains("Render|7"));

		// parse fills a map of records keyed by thread id, which getTotalPerfRecords then exposes.
		SimplePerfRecordParser p = SimplePerfRecordParser.getInstance();
		p.parse(text.toString(), 5, null);
		ArrayList<SimplePerfRecordParser.SimplePerfRecord> render = p.getTotalPerfRecords().get(7);
		// Timestamps near 8.64e13 ns, 5 ms apart, must still differ by 0.005 s. This shows seconds
		// are held with enough precision after a day of uptime.
		assertEquals(0.005, render.get(1).timeStamp - render.get(0).timeStamp, 1e-6);
	}

	@Test
	void methodInstructionsCountsFloatingPointShare() throws Exception {
		Path file = tmp.resolve("perfrecord/symbol/prepareTreeImpl");
		Files.createDirectories(file.getParent());
		// Objdump-style lines give an address, an encoding, a mnemonic and operands. fmov and fadd
		// are two of the four instructions, which is 50%.
		Files.writeString(file, "  1000:\tf9400000\tldr\tx0, [x0]\n  1004:\t1e602000\tfmov\td0, d1\n"
				+ "  1008:\t1e612800\tfadd\td0, d0, d1\n  100c:\td65f03c0\tret\n");
		String out = TestFiles.runTool(tmp, "MethodInstructions");
		assertTrue(out.contains("prepareTreeImpl total ins:4, floatingPercent is 50.0%"), out);
	}

	@Test
	void pubgCountsSamplesPerFrame() throws Exception {
		Path traces = tmp.resolve("tr");
		TestFiles.writeTrace(traces.resolve("t.html"));
		StringBuilder perf = new StringBuilder();
		List<Double> times = new ArrayList<>();
		// The first sample of each thread lies inside the first frame (1000.0112 to 1000.0278).
		for (int i = 0; i < 60; i++) {
			// A sample every 4 ms from 1000.012 s. Even i go to thread 2000 and odd i to thread
			// 2002, so each thread is sampled every 8 ms.
			double ts = 1000.012 + i * 0.004;
			boolean render = i % 2 == 1;
			times.add(ts);
			// Seconds are rounded to whole nanoseconds for the sample time.
			perf.append(sample(Math.round(ts * 1e9), render ? 2002 : 2000, render ? "RenderThread" : "com.app",
					render ? "libhwui.so" : "libgame.so", render ? "drawFrame" : "update"));
		}
		Path text = tmp.resolve("perf.txt");
		Files.writeString(text, perf.toString());
		TestFiles.runTool(tmp, "PubgAnalysis", traces + "/", text.toString());
		List<String> rows = TestFiles.lines(traces.resolve("t.html.parse"));
		// Header row 1 names the per-thread columns as tid|library. A column that is not found
		// gives -1, which the next line rejects.
		int[] cols = {TestFiles.column(rows.get(1), "2000|libgame.so"), TestFiles.column(rows.get(1), "2002|libhwui.so")};
		assertNotEquals(-1, cols[1], rows.get(1));
		int frames = 0;
		// Data rows follow the header until a row too short for the column or a SUM row ends the
		// frame table.
		for (String r : rows.subList(2, rows.size())) {
			String[] f = r.split("\t");
			if (f.length <= cols[1] || f[0].startsWith("SUM")) {
				break;
			}
			frames++;
			double begin = Double.parseDouble(f[0]);
			double end = Double.parseDouble(f[1]);
			// Every sample of each thread is counted in the frame it lies in.
			for (int c = 0; c < 2; c++) {
				int expected = 0;
				// Thread c owns samples c, c+2, c+4 and so on. Both frame bounds are inclusive, so
				// a sample on an edge counts in that frame.
				for (int i = c; i < times.size(); i += 2) {
					if (times.get(i) >= begin && times.get(i) <= end) {
						expected++;
					}
				}
				assertEquals(expected, Integer.parseInt(f[cols[c]].trim()), r);
			}
		}
		// Guards against a table whose first data row already ends the loop, which would make the
		// test pass without checking anything.
		assertTrue(frames > 0);
	}
}
