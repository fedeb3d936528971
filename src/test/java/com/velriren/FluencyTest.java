/*
 * Tests fluency analysis, game fluency with its restore path, the Hok per-frequency summary and
 * jank detection. Each test writes synthetic traces in which thread running time scales as
 * reference frequency over trace frequency. It then runs each tool's main, or SystraceParser
 * directly, and checks the rows, fits and files left behind. writeAppDir builds the per-frequency
 * tree and mhzFor60Fps reads a fitted frequency back from the output. Each test works in its own
 * temporary directory.
 */
package com.velriren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fluency, game fluency, the fixed-frequency (Hok) analysis and the jank rules beneath them. */
class FluencyTest {
	/**
	 * A fresh directory for each test, so the tmp/app paths used by the tests cannot clash.
	 */
	@TempDir
	Path tmp;

	/** One trace per frequency directory; the threads' running time scales with 1 / frequency. */
	private Path writeAppDir(String config, long[] freqs, long refFreq, String ui, String fluencyCase) throws Exception {
		// Every call writes under tmp/app, so each test calls this helper only once.
		Path app = tmp.resolve("app");
		for (long f : freqs) {
			TestFiles.Trace t = new TestFiles.Trace();
			t.frames = 30;
			// With refFreq 2000000 and f 1000000 the scale is 2, so a 4 ms UI slice becomes 8 ms.
			t.scale = 1.0 * refFreq / f;
			t.ui = ui;
			t.fluencyCase = fluencyCase;
			TestFiles.writeTrace(app.resolve(config).resolve("f_" + f).resolve("t.html"), t);
		}
		return app;
	}

	/**
	 * Finds the line that starts with the fit label and reads the number between ':' and "MHz" on
	 * the following line. If the label is missing, the test fails naming it.
	 */
	private static float mhzFor60Fps(List<String> show, String fit) {
		for (int i = 0; i < show.size(); i++) {
			if (show.get(i).startsWith(fit)) {
				String l = show.get(i + 1);
				return Float.parseFloat(l.substring(l.indexOf(':') + 1, l.indexOf("MHz")));
			}
		}
		throw new AssertionError(fit);
	}

	@Test
	void fluencyAnalysisFitsFrequencyPerCase() throws Exception {
		Path app = writeAppDir("a_C1_config", new long[] {1000000, 1500000, 2000000}, 2000000, "com.app", "scroll");
		FluencyAnalysis.main(new String[] {app + "/", "true"});
		List<String> show = TestFiles.lines(app.resolve("a_C1_config/total.result.show"));
		for (String f : new String[] {"1000000", "1500000", "2000000"}) {
			String[] row = TestFiles.row(show, f);
			assertEquals("scroll", row[1]);
			assertEquals(29f, Float.parseFloat(row[2]));
			assertEquals(1f, Float.parseFloat(row[3]));
		}
		// The UI thread runs 4 ms at 2000 MHz, 8000 ms*MHz: 16.67 ms needs 480 MHz.
		assertEquals(480f, mhzFor60Fps(show, "98th fitting"), 1f);
		// The first entry of fitting.result combines cluster, case and the 0.99 level.
		assertTrue(TestFiles.read(app.resolve("fitting.result")).startsWith("C1_scroll_0.99"));
		assertTrue(Files.exists(app.resolve("a_C1_config/f_1000000/gen/scroll")));
	}

	@Test
	void gameFluencyRerunRestoresTheSameTable() throws Exception {
		Path app = writeAppDir("a_C1_config", new long[] {1000000, 1500000, 2000000}, 2000000, "UnityMain", null);
		GameFluencyAnalysis.main(new String[] {app + "/", "true"});
		Path config = app.resolve("a_C1_config");
		String first = TestFiles.read(config.resolve("total.result.show"));
		assertEquals("Gaming", TestFiles.row(TestFiles.lines(config.resolve("total.result.show")), "2000000")[1]);
		// Per-frame dumps stay in their own frequency directory.
		assertFalse(Files.exists(config.resolve("Gaming_uithread_perframe")));
		for (String f : new String[] {"f_1000000", "f_1500000", "f_2000000"}) {
			assertTrue(Files.exists(config.resolve(f).resolve("Gaming_uithread_perframe")));
			assertTrue(Files.exists(config.resolve(f).resolve(f + "_systrace_results")));
		}
		// The second run passes false, false and must take its results from SystraceParseResults,
		// reporting this in the printed message. The regenerated table must then equal the first
		// run's table exactly.
		String out = TestFiles.captureOut(() -> GameFluencyAnalysis.main(new String[] {app + "/", "false", "false"}));
		assertTrue(out.contains("successfully resotred fluency results from SystraceParseResults"), out);
		assertEquals(first, TestFiles.read(config.resolve("total.result.show")));
	}

	@Test
	void hokWritesRowsAndFrameRateFits() throws Exception {
		Path base = tmp.resolve("hok");
		for (long f : new long[] {1209600, 1804800, 2419200}) {
			TestFiles.Trace t = new TestFiles.Trace();
			t.frames = 30;
			// The top frequency 2419200 is the reference, so lower frequencies get proportionally
			// longer work.
			t.scale = 2419200.0 / f;
			t.ui = "UnityMain";
			TestFiles.writeTrace(base.resolve("h_" + f).resolve("t.html"), t);
		}
		HokParseResultAnalysis.main(new String[] {base + "/", "true"});
		List<String> rows = TestFiles.lines(base.resolve("total_summary"));
		double[] x = new double[3];
		double[] y = new double[3];
		for (int i = 0; i < 3; i++) {
			// Rows 1 to 3 hold the data. Column 0 is the frequency in GHz (1209600 kHz gives
			// 1.2096), column 1 is the x value the fit uses, and column 5 must exceed a positive
			// column 4.
			String[] r = rows.get(i + 1).split("\t");
			y[i] = Double.parseDouble(r[0]);
			x[i] = Double.parseDouble(r[1]);
			assertTrue(Double.parseDouble(r[5]) > Double.parseDouble(r[4]) && Double.parseDouble(r[4]) > 0, rows.get(i + 1));
		}
		assertEquals(1.2096, y[0], 0.0001);
		assertEquals(4.0, x[2], 0.0001);
		// Three points: the best fit is the parabola through them.
		double v = 16.6666666f;
		double expected = 0;
		// Lagrange form: each y_i is multiplied by the product of (v - x_j) / (x_i - x_j) over the
		// other points. With three points this equals a quadratic least-squares fit evaluated at
		// v.
		for (int i = 0; i < 3; i++) {
			double l = y[i];
			for (int j = 0; j < 3; j++) {
				if (j != i) {
					l *= (v - x[j]) / (x[i] - x[j]);
				}
			}
			expected += l;
		}
		// Row 4, after the header and the three data rows, reports the fitted GHz needed for 60
		// fps.
		String fit = rows.get(4);
		assertTrue(fit.startsWith("BaseOn Avg, 60 fps need "), fit);
		assertEquals(expected, Double.parseDouble(fit.replace("BaseOn Avg, 60 fps need ", "").replace("ghz", "")), 1e-3);
	}

	@Test
	void jankAnalysisCountsSurfaceFlingerRunsAndCpuBoundThreads() throws Exception {
		TestFiles.Trace t = new TestFiles.Trace();
		t.frames = 40;
		t.slowFrames = 3;
		// 16.2 ms of RenderThread work: over 95% of the 60 fps period, but not over the period.
		t.rtSlowMs = 16.1;
		// GPU work of 45.05 ms in each 50 ms frame.
		t.gpuSlowMs = 45;
		Path dir = tmp.resolve("j");
		// Results are keyed by file name, so "a.html" is looked up below.
		TestFiles.writeTrace(dir.resolve("a.html"), t);
		HashMap<String, SystraceParseResult> results = new HashMap<>();
		SystraceParser.getInstance().scanCurrentDir(dir + "/", 10, true, true, false, results);
		SystraceParseResult r = results.get("a.html");
		// The three slow frames count as three SurfaceFlinger misses, and they form a single run
		// of three consecutive lags.
		assertEquals(3, r.mJr.SfFrameMissCount);
		assertEquals(1, r.mJr.sfContinuousLag3FrameCount);
		String parse = TestFiles.read(dir.resolve("a.html.parse"));
		assertTrue(parse.contains("CPU Bound|"), parse);
		// No RenderThread slice exceeds the frame period, so tid 2002 must not be reported as long
		// running.
		assertFalse(parse.contains("long running of tid2002"));
		assertTrue(parse.contains("GPU Bound|"), parse);
		assertTrue(parse.contains("GpuCompletion:45.05ms"), parse);
	}
}
