package com.velriren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Scene, concurrent-scene and use-case projections on synthetic traces and the shipped configs. */
class Z3ProjectionTest {
	@TempDir
	Path tmp;

	private static final String HUNTER = "z3_hunter_2.55_elp0_2.55_no_elp1.txt";

	private Path traceDir(String name, int traces, int frames) throws Exception {
		Path dir = tmp.resolve(name);
		for (int i = 0; i < traces; i++) {
			TestFiles.Trace t = new TestFiles.Trace();
			t.frames = frames;
			t.base = 1000 + 10 * i;
			TestFiles.writeTrace(dir.resolve("t" + i + ".html"), t);
		}
		return dir;
	}

	private Path configDir() throws Exception {
		Path cfg = tmp.resolve("cfg");
		Files.createDirectories(cfg);
		Files.copy(Path.of("benchmark/EAS/z3_b0_1.8.txt"), cfg.resolve("z3_b0_1.8.txt"));
		Files.copy(Path.of("benchmark/EAS", HUNTER), cfg.resolve(HUNTER));
		return cfg;
	}

	/** Checks that the average row's share-buck power is the sum of the cluster powers and returns it. */
	private static float averagePower(List<String> stat, int frames) {
		assertTrue(stat.get(0).startsWith("# power Analysis " + frames + "Frames"), stat.get(0));
		String[] head = stat.get(1).split("\t");
		String[] avg = stat.get(2).split("\t");
		float clusters = 0;
		for (int i = 0; i < head.length; i++) {
			if (head[i].trim().matches("C\\dshbPower\\(mW\\)")) {
				clusters += Float.parseFloat(avg[i].trim());
			}
		}
		float total = Float.parseFloat(avg[5].trim());
		assertTrue(total > 0);
		assertEquals(total, clusters, 0.05f);
		return total;
	}

	/** The trimmed value of the named column in a row of a stat file. */
	private static String cell(List<String> stat, int row, String column) {
		return stat.get(row).split("\t")[TestFiles.column(stat.get(1), column)].trim();
	}

	/** A task's util: its share of the 60 fps window, scaled by mid spec 38 over the top spec 45. */
	private static int util(float us) {
		return (int) (1024.0f * (us / 16666) * (38f / 45));
	}

	@Test
	void sceneProjectionPowersEveryFrame() throws Exception {
		Path dir = traceDir("gb", 2, 50);
		Z3SceneEnergyProjection.main(new String[] {dir.toString(), "38", "benchmark/EAS/" + HUNTER, "60", "true"});
		List<String> stat = TestFiles.lines(dir.resolve("total_systrace_results.statpower.60fps_" + HUNTER));
		averagePower(stat, 2 * 49);
		// The first frame: RenderThread 6 ms and UI 4 ms go to the mid cluster, whose lowest step
		// above 1.25 times the larger util is 1200 MHz (capacity 850 * 1200 / 2500, 140 mW).
		assertEquals("1200", cell(stat, 3, "C1freq"));
		assertEquals(140f * (util(6000) + util(4000)) / (850f * 1200 / 2500), Float.parseFloat(cell(stat, 3, "C1power(mW)")), 0.01f);
		assertTrue(Files.exists(dir.resolve("total_systrace_results.otherstat.60fps_" + HUNTER)));
		assertTrue(Files.exists(dir.resolve("t0.htmlparse.total_summary")));
	}

	@Test
	void sceneProjectionSummarisesEveryConfig() throws Exception {
		Path dir = traceDir("gb", 1, 50);
		Z3SceneEnergyProjection.main(new String[] {dir.toString(), "38", configDir().toString(), "60", "false", "true"});
		List<String> rows = TestFiles.lines(dir.resolve("totalAvgPowerStat.result"));
		assertEquals(5, rows.size());
		for (String config : new String[] {"z3_b0_1.8.txt", HUNTER}) {
			String[] row = TestFiles.row(rows, config);
			float power = averagePower(TestFiles.lines(dir.resolve("total_systrace_results.statpower.60fps_" + config)), 49);
			// 60 fps columns: hotspot and shell temperature from scene_config_GB_60, fps, power.
			assertEquals(power, Float.parseFloat(row[4]), 0.01f);
			assertTrue(Float.parseFloat(row[1]) > Float.parseFloat(row[2]) && Float.parseFloat(row[2]) > 25, rows.toString());
		}
	}

	@Test
	void concurrentProjectionMergesMasterAndSlave() throws Exception {
		Path master = traceDir("master", 1, 40);
		// The slave's UI and render threads run twice as long.
		Path slave = tmp.resolve("slave");
		TestFiles.Trace t = new TestFiles.Trace();
		t.frames = 40;
		t.scale = 2;
		TestFiles.writeTrace(slave.resolve("t0.html"), t);
		Path cfg = configDir();
		Files.delete(cfg.resolve("z3_b0_1.8.txt"));
		Z3ConcurrentSceneEnergyProjection.main(new String[] {master.toString(), "38", cfg.toString(), "60", "true", "true", slave.toString()});
		List<String> rows = TestFiles.lines(master.resolve("totalAvgMergedPowerStat.result"));
		String[] row = TestFiles.row(rows, HUNTER);
		for (int fps : new int[] {60, 90, 120}) {
			float power = averagePower(TestFiles.lines(master.resolve("total_systrace_results.mergedstatpower." + fps + "fps_" + HUNTER)), 39);
			int col = 4 + 7 * (fps == 60 ? 0 : fps == 90 ? 1 : 2);
			assertEquals(power, Float.parseFloat(row[col]), 0.01f);
		}
		// A merged frame holds the longer time of each pair, here the slave's: RenderThread 12 ms,
		// UI 8 ms and the worker's 3 ms, as many tasks as the slave's top three.
		List<String> merged = TestFiles.lines(master.resolve("total_systrace_results.mergedstatpower.60fps_" + HUNTER));
		assertEquals("|" + util(12000) + ".0|" + util(8000) + ".0|" + util(3000) + ".0", cell(merged, 3, "TaskUtil"));

		// The longer frame's times are taken until they pass the longest pair, then the remainder once.
		PerFrameLoadingResult.MergedFrame m = new PerFrameLoadingResult().new MergedFrame(new PerFrameLoadingResult.Frame(
				new ArrayList<>(List.of(5f, 3f, 2f, 1f, 1f)))).merge(new PerFrameLoadingResult.Frame(new ArrayList<>(List.of(4f))));
		assertEquals(List.of(5f, 3f, -3f), m.mOriginSTaskRunningTimeUs);
	}

	@Test
	void usecaseAnalysisAndScores() throws Exception {
		Path dir = traceDir("uc/case", 2, 60);
		Z3UsercaseAnalysis.main(new String[] {dir.toString()});
		String[] t0 = TestFiles.row(TestFiles.lines(dir.resolve("total_systrace_results")), "t0");
		float little = Float.parseFloat(t0[3]);
		float big = Float.parseFloat(t0[5]);
		float prime = Float.parseFloat(t0[7]);
		// Per frame: worker 3 ms on CPU 0, UI 4 ms and RenderThread 6 ms on CPUs 4-5 (30 ms in
		// the slow frame), SurfaceFlinger 1 ms on CPU 7.
		assertEquals(180f / (60 * 4 + 59 * 6 + 30), little / big, 0.001f);
		assertEquals(3f, little / prime, 0.001f);
		List<String> stat = TestFiles.lines(dir.resolve("total_systrace_results.stat"));
		assertEquals("maxfg\t fgtotal \t fgleft \t scenetotal \t sceneexfgtotal", stat.get(2));
		assertEquals(2 * 59, stat.size() - 3);

		Z3UsercaseStatsAnalysis.main(new String[] {tmp.resolve("uc").toString()});
		List<String> score = TestFiles.lines(tmp.resolve("uc/case60.score"));
		// One slow frame in 59 per trace falls into a bin of its own.
		assertTrue(score.contains("59.0\t1.6949153 "), score.toString());
		assertTrue(score.contains("11.5\t98.305084 "), score.toString());
		assertTrue(TestFiles.lines(tmp.resolve("uc60.score.avg")).contains("11.5\t98.305084 "));
	}
}
