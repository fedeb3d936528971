/*
 * Tests energy-curve generation, the line-fitting demo, Util formatting and its reflective round
 * trip, Statistics, the thermal projection, the share-buck event parser, the summary parser, gem5
 * stats and two memory-trace parsers. Each test writes a small input under the temporary directory
 * or reads a shipped data file, runs the tool, and recomputes the expected value by hand.
 * writeMemTrace and lineCount serve both memory-trace tests, which expect the output split into
 * one file per millisecond.
 */
package com.velriren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Energy curves, fitting, thermal, gem5, memory-trace, share-buck and summary tools. */
class ParsersTest {
	@TempDir
	Path tmp;

	@Test
	void energyCurveAutoGenFitsVoltageAndPower() throws Exception {
		Path power = tmp.resolve("pd.txt");
		Path out = tmp.resolve("out.txt");
		// Power is 2 * V^2 * f / 1e6 + 10 at the three measured points.
		Files.writeString(power, "<com.velriren.EnergyCurveAutoGen$EnergyConfig\tmCluster#1\tminFreq#600.0\tmaxFreq#1800.0"
				+ "\tfreqStep#600.0\tminVol#550.0\tmaxVol#800.0\tmFreqMhz#[600.0, 1200.0, 1800.0]\tmVolMv#[550.0, 650.0, 800.0]"
				+ "\tmPower#[373.0, 1024.0, 2314.0]\tmTargetFreqMhz#[600.0, 900.0, 1800.0]\t/>\n");
		EnergyCurveAutoGen.main(new String[] {power.toString(), out.toString(), ""});
		ClusterConfig c = ClusterConfig.restoreFromFile(out.toString()).get(1);
		// The output frequencies are the target list, not the measured list.
		assertEquals(List.of(600f, 900f, 1800f), c.mFreqMhz);
		// The voltage at 900 MHz lies on the parabola through the measured points.
		double v = 550 * (900 - 1200.0) * (900 - 1800) / ((600 - 1200) * (600 - 1800))
				+ 650 * (900 - 600.0) * (900 - 1800) / ((1200 - 600) * (1200 - 1800))
				+ 800 * (900 - 600.0) * (900 - 1200) / ((1800 - 600) * (1800 - 1200));
		// The expected voltage v above is the Lagrange interpolation at 900 MHz through the three
		// measured (frequency, voltage) pairs.
		assertEquals(v, c.mVolMv.get(1), 0.01);
		assertEquals(2 * v * v * 900 / 1e6 + 10, c.mPower.get(1), 0.05);
		// At the measured frequencies the stored power is kept exactly, not refitted.
		assertEquals(373f, c.mPower.get(0));
		assertEquals(2314f, c.mPower.get(2));
		// A missing power file writes nothing.
		EnergyCurveAutoGen.main(new String[] {tmp.resolve("none.txt").toString(), tmp.resolve("none.cfg").toString(), ""});
		// The generator is run on a path that does not exist, and no config file may appear.
		assertFalse(Files.exists(tmp.resolve("none.cfg")));
	}

	@Test
	void curveFittingHelperFitsTheLine() throws Exception {
		// main takes no arguments and prints the prediction at x = 5.
		String out = TestFiles.captureOut(() -> CurveFittingHelper.main(new String[0]));
		assertTrue(out.contains("PRED while x =5 :125.0"), out);
	}

	@Test
	void utilFormatTurnsSlashesAndDoubleBackslashes() {
		assertEquals("a/b/c", Util.format("a\\\\b/c"));
		// Rounds to two decimals, so 1.2351 gives 1.24.
		assertEquals(1.24f, Util.format(1.2351f));
	}

	/** A stored record with wrapper fields. */
	static class Boxed {
		Integer i;
		Float f;
		Double d;
		Long l;
		String s;
	}

	@Test
	void utilRestoresWrapperFieldsAndWritesNullFields() {
		Boxed b = new Boxed();
		b.i = 3;
		b.f = 1.5f;
		b.d = 2.25;
		b.l = 7L;
		// Stores the object to a string and rebuilds it reflectively from that string. Each
		// wrapper type must come back with its value.
		Boxed back = (Boxed) Util.createFromString(Util.storeToString(Boxed.class.getName(), b));
		assertEquals(3, back.i);
		assertEquals(1.5f, back.f);
		assertEquals(2.25, back.d);
		assertEquals(7L, back.l);
		// Fields appear in declaration order, each followed by a tab. The null String becomes an
		// empty field, which produces the trailing "\t\t".
		assertEquals("3\t1.5\t2.25\t7\t\t", Util.convertToString(Boxed.class.getName(), b, false));
	}

	@Test
	void statisticsSortsFractionsAndAveragesPercentileSlices() {
		// Values less than one, and less than a thousandth, apart.
		assertEquals(0.2, new Statistics(new ArrayList<>(List.of(0.3f, 0.1f, 0.2f))).median(), 1e-6);
		// Values below one thousandth must sort and pick correctly, so the middle value 0.0002
		// comes back.
		assertEquals(0.0002f, new Statistics(new ArrayList<>(List.of(0.0003f, 0.0001f, 0.0002f))).percentile(50));
		ArrayList<Float> data = new ArrayList<>();
		// The hundred values from 0.01 down to 0.0001 are added in descending order, so sorting is
		// exercised.
		for (int i = 100; i >= 1; i--) {
			data.add(i / 10000f);
		}
		Statistics s = new Statistics(data);
		// The lowest value, then slices of 10%: the first averages the ten lowest values.
		ArrayList<Float> slices = s.getPercentileArray(10);
		// The first slice averages 1 to 10 ten-thousandths, which is 0.00055.
		assertEquals(10, slices.size());
		assertEquals(0.0001f, slices.get(0));
		assertEquals(0.00055f, slices.get(1), 1e-8f);
		assertEquals(0.0001f, s.percentileAvg(0, 0));
	}

	@Test
	void thermalProjectionUsesTheShippedCoefficients() throws Exception {
		HashMap<String, float[]> rows = new HashMap<>();
		for (String l : TestFiles.lines(Path.of("thermal/z3thermal"))) {
			String[] f = l.split("\t");
			float[] v = new float[16];
			for (int i = 0; i < 16; i++) {
				v[i] = Float.parseFloat(f[i + 1]);
			}
			rows.put(f[0], v);
		}
		// The scene row is used as the input vector, with index 4 overridden to 1.17.
		float[] in = rows.get("scene_config_GB_60").clone();
		in[4] = 1.17f;
		float max = 0, shell = 0;
		for (String name : rows.keySet()) {
			if (name.startsWith("scene_config")) {
				continue;
			}
			// Each sensor's temperature is 25 plus the dot product of its 16 coefficients with the
			// inputs.
			float t = 25;
			for (int i = 0; i < 16; i++) {
				t += rows.get(name)[i] * in[i];
			}
			max = Math.max(max, t);
			// Only these three sensors count toward the shell temperature. Max covers all
			// non-scene rows.
			if (name.equals("BATT-COVER.1") || name.equals("corner") || name.equals("LCM")) {
				shell = Math.max(shell, t);
			}
		}
		String out = TestFiles.captureOut(() -> ThermalProjection.main(new String[0]));
		// The printed row keyed 2400.0 holds max in column 2 and shell in column 3.
		String[] row = TestFiles.row(List.of(out.split("\n")), "2400.0");
		assertEquals(max, Float.parseFloat(row[2]), 0.01f);
		assertEquals(shell, Float.parseFloat(row[3].trim()), 0.01f);
		assertTrue(shell > 25 && max > shell);
	}

	@Test
	void sharebuckParserWritesEveryMatchingEvent() throws Exception {
		Path trace = tmp.resolve("t.html");
		Path out = tmp.resolve("t.shb");
		StringBuilder sb = new StringBuilder("<body>\n# tracer: nop\n");
		for (int i = 0; i < 5; i++) {
			// The last event separates its fields by two spaces.
			sb.append("  kworker-10  ( 10) [001] d..2  100.00" + i + ": sched_ideal_eas: cpu=" + i + (i == 4 ? "  energy=" : ", energy=") + (i * 10) + "\n");
		}
		// A sched_switch line that must not be written, since only sched_ideal_eas: events are
		// selected.
		sb.append("  kworker-10  ( 10) [001] d..2  100.009: sched_switch: prev_comm=a\n</body>\n");
		Files.writeString(trace, sb.toString());
		SharebuckEnergyParser.main(new String[] {trace.toString(), out.toString(), "sched_ideal_eas:"});
		List<String> rows = TestFiles.lines(out);
		// The header plus five matching events.
		assertEquals(6, rows.size());
		String[] head = rows.get(0).split("\t");
		String[] first = rows.get(1).split("\t");
		// The cpu column may come first or second, so its position is read from the header.
		int cpu = head[0].trim().equals("cpu") ? 0 : 1;
		assertEquals("0", first[cpu].trim());
		// The last event's energy is still read despite its two-space separator, giving 4 * 10 =
		// 40.
		assertEquals("40", rows.get(5).split("\t")[1 - cpu].trim());
	}

	@Test
	void summaryParserWritesThreadPercentiles() throws Exception {
		Path dir = tmp.resolve("s");
		Files.createDirectories(dir);
		StringBuilder sb = new StringBuilder("trace\n");
		// Only columns 0, 13 and 22 carry meaning. All other columns are filler.
		String[] head = new String[23];
		java.util.Arrays.fill(head, "x");
		head[0] = "FrameBegin";
		head[13] = "2000|com.app";
		head[22] = "2002|RenderThread";
		sb.append(String.join("\t", head)).append('\n');
		for (int i = 1; i <= 100; i++) {
			String[] r = new String[23];
			java.util.Arrays.fill(r, "0");
			r[13] = String.valueOf(i);
			r[22] = String.valueOf(2 * i);
			sb.append(String.join("\t", r)).append('\n');
		}
		// The trailing SUM row must not be counted as a frame.
		sb.append("SUM_RUNNING_MID_CORE_@CURFREQ\t1\n");
		Files.writeString(dir.resolve("a.html.parse"), sb.toString());
		// A file without a header row is passed over.
		Files.writeString(dir.resolve("b.html.parse"), "trace\n");
		SummaryParser.main(new String[] {dir.toString(), "x"});
		List<String> rows = TestFiles.lines(dir.resolve("result.totalParse"));
		String[] rt = TestFiles.row(rows, "2002|RenderThread");
		String[] ui = TestFiles.row(rows, "2000|com.app");
		// RenderThread values 2 to 200 average 101, and UI values 1 to 100 average 50.5.
		assertEquals(101f, Float.parseFloat(rt[1]), 0.001f);
		assertEquals(50.5f, Float.parseFloat(ui[1]), 0.001f);
		// Column 2 is a high percentile of 2 to 200, which must land between 189 and 191.
		assertTrue(Float.parseFloat(rt[2]) >= 189 && Float.parseFloat(rt[2]) <= 191, rt[2]);
	}

	@Test
	void gem5StatsGiveIpcAndMissRates() throws Exception {
		Path stats = tmp.resolve("run.txt");
		Files.writeString(stats, "---------- Begin Simulation Statistics ----------\n"
				+ "system.cpu2.numCycles 2000000 # cycles\n"
				+ "system.cpu2.commit.instsCommitted 3000000 # insts\n"
				+ "system.cpu2.commit.opsCommitted 3600000 # ops\n"
				+ "system.cpu2.iew.exec_branches 500000 # branches\n"
				+ "system.cpu2.iew.branchMispredicts 25000 # mispredicts\n"
				+ "system.cpu2.icache.overall_accesses::total 1000000 # accesses\n"
				+ "system.cpu2.icache.overall_misses::total 20000 # misses\n"
				+ "system.cpu2.dcache.overall_accesses::total 800000 # accesses\n"
				+ "system.cpu2.dcache.overall_misses::total 40000 # misses\n"
				+ "system.cpu20.numCycles 8000000 # cycles\n"
				+ "---------- End Simulation Statistics   ----------\n");
		// Argument 2 selects cpu2. The cpu20 line must not be taken for cpu2 just because it
		// shares the prefix.
		GEM5O3StatsAnalysis.main(new String[] {stats.toString(), "2"});
		List<String> rows = TestFiles.lines(tmp.resolve("run.txt.parse"));
		// IPC is 3e6 / 2e6 = 1.5. The icache miss rate is 20000 / 1e6 = 0.02, the dcache rate
		// 40000 / 800000 = 0.05, and the branch rate 25000 / 500000 = 0.05.
		assertEquals(1.5f, Float.parseFloat(TestFiles.row(rows, "IPC")[1]));
		assertEquals(0.02f, Float.parseFloat(TestFiles.row(rows, "ICacheMissRate")[1]));
		assertEquals(0.05f, Float.parseFloat(TestFiles.row(rows, "DCacheMissRate")[1]));
		assertEquals(0.05f, Float.parseFloat(TestFiles.row(rows, "BranchMissRate")[1]));
	}

	/** Four requests in ms 428, seven in 429 and three in 430, odd ones from master 0x1a. */
	private Path writeMemTrace() throws Exception {
		List<Long> ticks = new ArrayList<>();
		// Dividing each tick by 1e9 places the group in millisecond 428, 429 or 430.
		for (int i = 0; i < 4; i++) ticks.add(428_100_000_000L + i * 100_000_000L);
		for (int i = 0; i < 7; i++) ticks.add(429_050_000_000L + i * 10_000_000L);
		for (int i = 0; i < 3; i++) ticks.add(430_200_000_000L + i);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ticks.size(); i++) {
			long t = ticks.get(i);
			// Address 4096 + 64 * i. Lines with i % 3 == 0 are writes, and odd i come from master
			// 0x1a.
			sb.append(t + ": system.mem_ctrls: " + t + ", " + (4096 + 64 * i) + ", 0, 0, 0, 0, " + (i % 3 == 0 ? "W" : "R") + ", " + (i % 2 == 0 ? "0" : "0x1a") + ", 0, 0\n");
		}
		Path trace = tmp.resolve("mem.txt");
		Files.writeString(trace, sb.toString());
		return trace;
	}

	private static int lineCount(Path dir, String prefix) throws Exception {
		try (var s = Files.list(dir)) {
			// Picks the first file whose name has the prefix. If there is none, get() throws and
			// the test fails.
			Path p = s.filter(f -> f.getFileName().toString().startsWith(prefix)).findFirst().get();
			return TestFiles.lines(p).size();
		}
	}

	@Test
	void memCtrlParserBucketsEachMillisecondWithAllItsLines() throws Exception {
		Path trace = writeMemTrace();
		MemCtrlTraceParser.main(new String[] {trace.toString()});
		List<String> access = TestFiles.lines(tmp.resolve("mem.txt.modify.access"));
		assertEquals(List.of("B:4E:10msIndex:429total:448read:320write:128",
				"B:0E:3msIndex:428total:256read:128write:128",
				"B:11E:13msIndex:430total:192read:128write:64"), access);
		// Each per-millisecond file holds every line of its millisecond, whatever the master.
		assertEquals(4, lineCount(tmp, "mem.txt.modify_428_"));
		assertEquals(7, lineCount(tmp, "mem.txt.modify_429_"));
		assertEquals(3, lineCount(tmp, "mem.txt.modify_430_"));
		assertTrue(TestFiles.lines(tmp.resolve("mem.txt.modify")).get(0).endsWith("0x1, 0x0, 0x3, 0x0"));
	}

	@Test
	void memTraceUnityParserKeepsMasterZeroPerMillisecond() throws Exception {
		Path trace = writeMemTrace();
		MemTraceUnityParser.main(new String[] {trace.toString()});
		// Only even i, which are master 0, are kept: 0 and 2 in ms 428, then 4, 6, 8 and 10 in ms
		// 429, then 12 in ms 430.
		assertEquals(3, TestFiles.lines(tmp.resolve("mem.txt.modify.access")).size());
		assertEquals(2, lineCount(tmp, "mem.txt.modify_428_"));
		assertEquals(4, lineCount(tmp, "mem.txt.modify_429_"));
		assertEquals(1, lineCount(tmp, "mem.txt.modify_430_"));
	}
}
