package com.velriren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** EAS, fast-path, IPA and benchmark simulators on the shipped cluster configs. */
class SimulatorsTest {
	@TempDir
	Path tmp;

	@Test
	void clusterAndDsuConfigsRoundTrip() throws Exception {
		ClusterConfig c = new ClusterConfig();
		c.mCluster = 1;
		c.cpuCount = 3;
		c.maxCap = 1024;
		c.targetLoadConfig = "1200:85 1900:90";
		c.mFreqMhz.add(1000f);
		c.mFreqMhz.add(1400f);
		c.mCosts.add(1f);
		c.mCosts.add(4f);
		String file = tmp.resolve("c.txt").toString();
		c.dumpToFile(false, file);
		HashMap<Integer, ClusterConfig> back = ClusterConfig.restoreFromFile(file);
		assertEquals(c.dumpToString(), back.get(1).dumpToString());

		DSUConfig d = new DSUConfig();
		d.mFreqMhz.add(1000f);
		d.mVolMv.add(500f);
		String dsu = tmp.resolve("d.txt").toString();
		d.dumpToFile(true, dsu);
		assertEquals(d.dumpToString(), DSUConfig.restoreFromFile(dsu).dumpToString());
	}

	@Test
	void easSimulationPlacesTheLastTaskOnTheBestEnergyCpu() throws Exception {
		String out = TestFiles.captureOut(() -> EASSimulation.main(new String[0]));
		// Task 1005 (util 157, prev CPU 3) on z3_b0_1.8.txt: a mid CPU at the lowest energy.
		assertTrue(out.contains("Z3:best_energy_cpu =4,totalPower77451for task:Task:1005"), out);
		assertTrue(out.trim().endsWith("Done"));
	}

	@Test
	void energyWalkPlacesTheFrameTasksTogetherInEveryOrder() throws Exception {
		EnergyAnalysis.setConfigPath("benchmark/EAS/z3_b0_1.8.txt");
		EnergyAnalysis ea = EnergyAnalysis.getNewInstance();
		// Two tasks of equal running time.
		EnergyAnalysis.WalkRes walk = new EnergyAnalysis.WalkRes();
		ea.analysisPerFrameEnergyRange(new PerFrameLoadingResult.Frame(new ArrayList<>(List.of(6000f, 6000f))), walk);
		EASSimulation.PowerResult together = new EASSimulation.PowerResult();
		ea.analysisPerFrameEnergy(new ArrayList<>(List.of(6000f, 6000f)), together);
		assertTrue(together.shareBuckPoweruW > 0);
		assertEquals(together.shareBuckPoweruW, walk.mPower.shareBuckPoweruW);

		int[] orders = {0};
		new ArrayWalker() {
			@Override
			void callback(Stack<Float> list) {
				orders[0]++;
			}
		}.walk(new Float[] {1f, 2f, 2f});
		assertEquals(6, orders[0]);
	}

	@Test
	void dsuSharedBuckRunsAtTheOppTheClustersNeed() throws Exception {
		// The little cluster shares its buck with a two-step DSU.
		Path config = tmp.resolve("dsu.txt");
		Files.writeString(config, TestFiles.read(Path.of("benchmark/EAS/z3_b0_1.8.txt"))
				+ "<com.velriren.DSUConfig\tsharebuckClId#0\tmFreqMhz#[600.0, 1200.0]\tmVolMv#[600.0, 800.0]\tmPower#[]\t/>\n");
		EASSimulation sim = new EASSimulation(config.toString());
		EASSimulation.PowerResult r = new EASSimulation.PowerResult();
		// A task of util 600 goes to the big CPU, whose step maps to DSU opp 1.
		assertEquals(7, sim.enqueueTaskAndUpdatePower(1, 0, 600, r));
		assertEquals(1f, r.dsuIndex);
	}

	@Test
	void fastPathSweepWritesTargetFilesFromMain() throws Exception {
		Path outDir = tmp.resolve("fp");
		Files.createDirectories(outDir);
		String out = TestFiles.captureOut(() -> EASFastPathTunner.main(new String[] {
				"benchmark/EAS/z3_hunter_2.55_elp0_2.55_no_elp1.txt", outDir.toString(), "200", "100"}));
		assertTrue(out.contains("configloop:"), out);
		List<String> cpu0 = TestFiles.lines(outDir.resolve("target_0.txt"));
		assertEquals("targetCpu:0", cpu0.get(0));
		assertEquals("cpu0\tcpu1\tcpu2\tcpu3\tcpu4\tcpu5\tcpu6\tcpu7\tcpu8\ttaskUtil", cpu0.get(1));
		// With no background load a small task goes to the first little CPU.
		assertTrue(cpu0.contains("0\t0\t0\t0\t0\t0\t0\t0\t0\t20"));
		// CPU 8 is disabled in this config, so nothing is placed on it.
		assertEquals(2, TestFiles.lines(outDir.resolve("target_8.txt")).size());
	}

	@Test
	void ipaChoosesTheRichestCandidateOfTheBudgetBucket() {
		IPASimulator ipa = new IPASimulator();
		ipa.initIPAPolicy();
		IPASimulator.FreqChooseResult r = ipa.getBestChoose(IPASimulator.PREFER_THROUGHPUT, 3000, 4, 3, 1);
		float best = 0;
		for (IPASimulator.FreqChooseResult c : ipa.initIPAPolicyTable(4, 3, 1).mData) {
			if ((int) c.power / IPASimulator.POWER_GRANULITY == 3000 / IPASimulator.POWER_GRANULITY) {
				best = Math.max(best, c.mips);
			}
		}
		assertEquals(best, r.mips, 0.01f);
		IPASimulator.FreqChooseResult big = ipa.getBestChoose(IPASimulator.PREFER_BIG, 6600, 4, 3, 1);
		assertEquals(3 * IPASimulator.BigCluter33DIMPS[7], big.bigMips, 0.01f);
	}

	/** Runs the benchmark on a cluster config from a scratch working directory and returns its rows. */
	private List<String> runGeckBench(String power, Path config) throws Exception {
		TestFiles.runTool(tmp, "GeckBenchSimulator", power, config.toAbsolutePath().toString());
		List<String> rows = TestFiles.lines(tmp.resolve("gb/gb5_" + Float.parseFloat(power) + "_" + config.getFileName()));
		String[] total = TestFiles.lines(tmp.resolve("gb/gb_total_result")).get(0).split("\t");
		assertEquals(Float.parseFloat(result(rows)[1]), Float.parseFloat(total[2]), 0.001f);
		return rows;
	}

	/** The result row's fields. */
	private static String[] result(List<String> rows) {
		return rows.get(rows.size() - 1).split("\t");
	}

	private static float last(String history) {
		return Float.parseFloat(history.substring(history.lastIndexOf('~') + 1, history.lastIndexOf('@')));
	}

	@Test
	void geckBenchScoresTheWholeWorkloadAndPricesSharedBuckAtThePartnersFrequency() throws Exception {
		List<String> rows = runGeckBench("6000", Path.of("benchmark/EAS/8450.txt"));
		String[] r = result(rows);
		// Eight cores, one workload task each; the score is linear in the measured MIPS.
		assertEquals(8 * 249951827822f, Float.parseFloat(r[0]), 1e7f);
		assertEquals(0.1619f * Float.parseFloat(r[3]) - 10.645f, Float.parseFloat(r[1]), 0.01f);
		// Every task is retired: the history ends at 800 percent of one task.
		assertEquals(800f, last(r[16]), 0.1f);
		String[] first = rows.get(2).split("\t");
		// Three mid cores at 2500 MHz (560 mW at 880 mV) share the buck with the prime core at
		// 3000 MHz (950 mV), so they run at 950 mV.
		assertEquals("3|3|3|0|0", first[10]);
		assertEquals(3 * 560f * (950f / 880f) * (950f / 880f), Float.parseFloat(first[7]), 0.5f);
	}

	@Test
	void geckBenchRunsTasksMovedToAnAddedCpu() throws Exception {
		// A prime cluster whose lowest step is cheap, so the 300 mW run grows the little cluster.
		Path config = tmp.resolve("cfg/8450.txt");
		Files.createDirectories(config.getParent());
		Files.writeString(config, TestFiles.read(Path.of("benchmark/EAS/8450.txt"))
				.replace("mPower#[200.0, 480.0, 900.0, 1400.0]", "mPower#[60.0, 200.0, 500.0, 1000.0]"));
		String[] r = result(runGeckBench("300", config));
		float tasks = Float.parseFloat(r[0]) / 249951827822f;
		assertEquals(100 * tasks, last(r[16]), 0.1f);
		// Little cores go idle when the little count in the config history drops; the little
		// idle share counts them, and no other core.
		long end = Long.parseLong(r[2].trim());
		long idle = 0;
		int prev = 0;
		for (String h : r[12].trim().substring(1).split("~")) {
			int little = Integer.parseInt(h.substring(0, h.indexOf('|')));
			idle += Math.max(0, prev - little) * (end - Long.parseLong(h.substring(h.indexOf('@') + 1)));
			prev = little;
		}
		assertTrue(idle > 0);
		assertEquals(1.0f * idle / end, Float.parseFloat(r[9]), 0.001f);
	}
}
