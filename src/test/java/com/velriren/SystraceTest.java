package com.velriren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Systrace parsing, cutting, K510 conversion and the DVFS crash projection. */
class SystraceTest {
	@TempDir
	Path tmp;

	/** Parses one default trace (12 fences, frame 6 slow) the way SystraceParser.main does. */
	private SystraceParser parse(Path dir) throws Exception {
		TestFiles.writeTrace(dir.resolve("a.html"));
		SystraceParser sp = SystraceParser.getInstance();
		sp.scanCurrentDir(dir.toString() + "/", 5, true, false, false, null);
		return sp;
	}

	@Test
	void parserWritesFramesFpsAndThreadRunning() throws Exception {
		Path dir = tmp.resolve("test_12345");
		parse(dir);
		List<String> rows = TestFiles.lines(dir.resolve("a.html.parse"));
		// 11 frames between 12 fences: nine of 16.6 ms, then 40.6 and 26.0 around the slow one.
		assertEquals(216.0f / 11, Float.parseFloat(TestFiles.row(rows, "AVG_RT_FRAME_DURATION")[1]), 0.001f);
		assertEquals(1000f * 11 / 216, Float.parseFloat(TestFiles.row(rows, "AVG_RT_FPS")[1]), 0.01f);
		// Per-frame running sums of RenderThread, UI thread, worker and SurfaceFlinger.
		String[] sum = TestFiles.row(rows, "SUM_RUNNING_MID_CORE_@CURFREQ");
		assertEquals("90.0", sum[sum.length - 4]);
		assertEquals("44.0", sum[sum.length - 3]);
		// The render cost of every frame is 2.05 ms.
		String[] avg = TestFiles.row(rows, "AVG_RUNNING_PERFRAME_MID_CORE@CURFREQ");
		assertEquals(2.05f, Float.parseFloat(avg[3].trim()), 0.001f);

		SystraceParseResult r = SystraceParseResult.restoredFromFile(dir.resolve("a.htmlparse.total_summary").toString());
		assertEquals(12345, r.freq);
		assertEquals(11, r.mRT.frameCount);
		double threads = 0;
		for (SystraceParseResult.ThreadResult t : r.mThreadsResults.values()) {
			threads += t.mTotalRunningScaledMs;
		}
		assertEquals(96.0, r.mThreadsResults.get(2002).mTotalRunningOrignMs, 0.001);
		assertTrue(threads > 0);
		assertEquals(threads, r.totalRunningScaledMs, 0.01);
	}

	@Test
	void clusterFrequencySharesAddUpToOne() throws Exception {
		SystraceParser sp = parse(tmp.resolve("f_1"));
		List<CpuFreqParser.ClusterFreqStats> mid = sp.getCpuFreqParser().getFreqStatsForCluster(4, 5);
		assertEquals(2, mid.size());
		float sum = 0;
		for (CpuFreqParser.ClusterFreqStats s : mid) {
			sum += s.percent;
		}
		assertEquals(1f, sum, 0.0001f);
	}

	@Test
	void frameRunningHistoryKeepsStatusAndWindowStart() throws Exception {
		SystraceParser sp = parse(tmp.resolve("f_1"));
		FrameInfo rt = sp.getFrameInfoParser().getMostPossibleRenderFrameInfo(sp);
		FrameInfo.PerFrame first = null;
		FrameInfo.PerFrame second = null;
		for (FrameInfo.PerFrame p : rt.mData) {
			if (p.mFrameStart != -1 && p.mFrameEnd != 0) {
				if (first == null) {
					first = p;
				} else if (second == null) {
					second = p;
				}
			}
		}
		FrameInfo.TaskStatusInfo render = second.mTaskSchedInfo.get(2002);
		// Sleeping time is not running time: 6 ms of RenderThread work in a 16.6 ms frame, of
		// which 0.1 ms runs past the fence that opens the frame.
		assertEquals(6000, render.getRunningUsInClusterAtDuration(second.mFrameStart, second.mFrameEnd, 1), 2);
		// That 0.1 ms lies at the start of the frame.
		assertEquals(100, render.getRunningUsInClusterAtDuration(second.mFrameStart, second.mFrameStart + 0.001, 1), 2);

		// A thread that ran 1 ms on cluster 0 and then 2 ms on cluster 1 ran 2 ms on cluster 1.
		FrameInfo.PerFrame p = new FrameInfo.PerFrame();
		p.addTaskSchedInfo(0, 1, 9, 1000, 0, "w", 5.0);
		p.addTaskSchedInfo(1, 1, 9, 2000, 0, "w", 5.001);
		assertEquals(2000, p.mTaskSchedInfo.get(9).getRunningUsInClusterAtDuration(4.0, 6.0, 1));
		// A window inside a discarded 200 ms frame, or before the first fence, has no frame.
		FrameInfo fi = new FrameInfo();
		fi.updateFrameInfo(5.0);
		fi.updateFrameInfo(5.2);
		fi.updateFrameInfo(5.21);
		assertEquals(null, fi.getPerFrameDataContainsDuration(5.1, 5.11));
		assertEquals(null, fi.getPerFrameDataContainsDuration(4.0, 4.1));
		assertEquals(fi.mData.get(2), fi.getPerFrameDataContainsDuration(5.201, 5.202));
	}

	/** Parses the trace with the use-case cut, the way the fluency tools do. */
	private static SystraceParseResult cut(Path dir) {
		HashMap<String, SystraceParseResult> cut = new HashMap<>();
		SystraceParser.getInstance().scanCurrentDir(dir + "/", 10, true, false, false, cut, true, false);
		return cut.get("a.html");
	}

	@Test
	void useCaseWindowEndsAtALongFrameOnlyWhenTheRenderThreadIdles() throws Exception {
		TestFiles.Trace t = new TestFiles.Trace();
		// A 90.6 ms frame, over five 60 fps periods, in which RenderThread runs 80 ms.
		t.frames = 40;
		t.slowMs = 100;
		t.rtSlowMs = 80;
		Path dir = tmp.resolve("u");
		Path file = dir.resolve("a.html");
		TestFiles.writeTrace(file, t);
		// Without GPU completion markers no frame has a render cost.
		Files.writeString(file, TestFiles.read(file).replaceAll(".*\\|GPU completion\\|.*\n", ""));
		SystraceParseResult r = cut(dir);
		assertEquals(39, r.mRT.frameCount);
		// The running info filled for the check is not counted again.
		assertEquals(38 * 6 + 80, r.mThreadsResults.get(2002).mTotalRunningPerFrameMs, 0.01);
		String[] avg = TestFiles.row(TestFiles.lines(dir.resolve("a.html.parse")), "AVG_RUNNING_PERFRAME_MID_CORE@CURFREQ");
		assertEquals("0.0", avg[3].trim());

		// An input in frame 2, then a 90.6 ms frame in which the UI and render threads run under
		// 1 ms: the window holds the four frames between the fences of frames 2 and 6.
		t.slowMs = 90;
		t.uiMs = 0.5;
		t.rtMs = 0.5;
		t.rtBusyInSlow = false;
		t.inputFrame = 2;
		TestFiles.writeTrace(file, t);
		assertEquals(4, cut(dir).mRT.frameCount);
	}

	@Test
	void cutterMainKeepsTheWindow() throws Exception {
		TestFiles.Trace t = new TestFiles.Trace();
		t.base = 1277.1102;
		Path src = tmp.resolve("trace_new/trace_1056000/trace_file_0709_300s_1.0g.pftrace.html");
		TestFiles.writeTrace(src, t);
		// Five-character flag fields keep their first four characters.
		Files.writeString(src, TestFiles.read(src).replace("] d..2  ", "] d..21  "));
		Files.copy(Path.of("systrace_prefix.html"), tmp.resolve("systrace_prefix.html"));
		TestFiles.runTool(tmp, "SystraceCutter");
		String out = TestFiles.read(tmp.resolve("trace_new/trace_1056000/text.html"));
		assertTrue(out.startsWith(TestFiles.read(Path.of("systrace_prefix.html"))));
		int events = 0;
		for (String l : out.split("\n")) {
			double ts = SystraceCutter.getTimeStamp(l);
			if (ts != 0) {
				events++;
				assertTrue(ts >= 1277.114225 && ts <= 1277.115439, l);
				assertTrue(l.contains("] d..2  ") || l.contains("] ...1  "), l);
			}
		}
		assertTrue(events > 0);
		assertTrue(out.trim().endsWith("</html>"));
	}

	@Test
	void jankWindowsAreCutInTimeOrder() throws Exception {
		Path dir = tmp.resolve("jk");
		Files.createDirectories(dir.resolve("jank"));
		StringBuilder sb = new StringBuilder("<body>\n# tracer: nop\n");
		for (int i = 0; i <= 30; i++) {
			sb.append(String.format("  kworker-10  ( 10) [001] d..2  %.6f: sched_wakeup: comm=a pid=1%n", 1000 + i * 0.01));
		}
		Files.writeString(dir.resolve("a.html"), sb + "</body>\n");
		Files.writeString(dir.resolve("b.html"), "<body>\n# tracer: nop\n</body>\n");
		ArrayList<JankFrameAnalysis.JankFrameTraceInfo> list = new ArrayList<>();
		// Given latest first, less than a second apart; the earliest window holds no line.
		for (double[] w : new double[][] {{1000.2, 1000.25}, {1000.1, 1000.15}, {1000.055, 1000.056}}) {
			JankFrameAnalysis.JankFrameTraceInfo info = new JankFrameAnalysis.JankFrameTraceInfo();
			info.begin = w[0];
			info.end = w[1];
			info.fileName = dir.resolve("jank/" + w[0] + ".html").toString();
			list.add(info);
		}
		SystraceCutter.generateSystrace(dir + "/", list);
		assertTrue(TestFiles.read(dir.resolve("jank/1000.1.html")).contains("1000.130000:"));
		assertTrue(TestFiles.read(dir.resolve("jank/1000.2.html")).contains("1000.230000:"));
		// A trace without lines in the window, listed before or after, keeps the cut of the other.
		Path cut = dir.resolve("jank/cut.html");
		for (int round = 0; round < 2; round++) {
			SystraceCutter.generateSystraceForDir(dir + "/", cut.toString(), 1000.1, 1000.15);
			assertTrue(TestFiles.read(cut).contains("1000.130000:"));
			Files.move(dir.resolve("a.html"), dir.resolve("c.html"));
			Files.move(dir.resolve("b.html"), dir.resolve("a.html"));
			Files.move(dir.resolve("c.html"), dir.resolve("b.html"));
		}
	}

	@Test
	void k510KeepsFourFlagCharacters() throws Exception {
		Path src = tmp.resolve("k.html");
		Path dst = tmp.resolve("k1.html");
		Files.writeString(src, "<body>\n# tracer: nop\n"
				+ "    RenderThread-2002  ( 2000) [005] d..21  1000.006050: sched_wakeup: comm=a pid=1 prio=120 target_cpu=005\n"
				+ "    RenderThread-2002  ( 2000) [005] dNh21  1000.006060: sched_wakeup: comm=a pid=1 prio=120 target_cpu=005\n"
				+ "[x]\n"
				+ "    RenderThread-2002  ( 2000) [005] d..31  1000.006070: sched_wakeup: comm=a pid=1 prio=120 target_cpu=005\n"
				+ "</body>\n");
		TraceProcessForK510.main(new String[] {src.toString(), dst.toString()});
		String out = TestFiles.read(dst);
		assertTrue(out.contains("[005] d..2  1000.006050:"), out);
		assertTrue(out.contains("[005] dNh2  1000.006060:"), out);
		// A short line is copied as it is, and the copy goes on after it.
		assertTrue(out.contains("\n[x]\n"), out);
		assertTrue(out.contains("[005] d..3  1000.006070:"), out);
	}

	@Test
	void dvfsCrashProjectionCountsChangesRightAfterIdleExit() throws Exception {
		TestFiles.Trace t = new TestFiles.Trace();
		t.allCpus = true;
		TestFiles.writeTrace(tmp.resolve("a.html"), t);
		Z3PoweronDvfsCrashProjection.main(new String[] {tmp.toString()});
		List<String> rows = TestFiles.lines(tmp.resolve("DvfsResult"));
		String[] totals = rows.get(1).split("\t");
		// Seven frequency changes on the three leaders; the mid-cluster change comes 10 us after
		// CPU 4 leaves idle, inside both the 40 us and the 85 us windows.
		assertEquals("7", totals[1]);
		assertEquals("1", totals[4]);
		assertEquals("1", totals[6]);
		assertTrue(rows.contains("4\t4\t1000.10079\t1000.1008\t1800000.0\t2400000.0\t10.000000088439265\t30.0\t12580.0\t132799.0\t0.005647632888801874\t0\t0.0\t0\t0.0"), String.join("\n", rows));

		// Without GPU fences no render thread is found, and the change is still counted.
		Path noRender = tmp.resolve("nr");
		TestFiles.writeTrace(noRender.resolve("a.html"), t);
		Files.writeString(noRender.resolve("a.html"), TestFiles.read(noRender.resolve("a.html")).replaceAll(".*GPU completion fence.*\n", ""));
		TestFiles.runTool(tmp, "Z3PoweronDvfsCrashProjection", noRender + "/");
		assertEquals(totals[4], TestFiles.lines(noRender.resolve("DvfsResult")).get(1).split("\t")[4]);
	}

	@Test
	void selfTestsHold() throws Exception {
		String out = TestFiles.captureOut(() -> SystraceParseResult.main(new String[0]));
		assertTrue(out.contains("TEST 4 : same ?true"), out);

		TaskScheduleInfoParser p = new TaskScheduleInfoParser();
		p.handleTaskSwitch("       <idle>-0     (-----) [004] d..2  1498.602872: sched_switch: prev_comm=swapper/4 prev_pid=0 prev_prio=120 prev_state=R ==> next_comm=RenderThread 1 next_pid=8931 next_prio=110");
		p.handleTaskSwitch("<8931>-8931  ( 8547) [004] d..2  1498.602885: sched_switch: prev_comm=RenderThread 1 prev_pid=8931 prev_prio=110 prev_state=S ==> next_comm=swapper/4 next_pid=0 next_prio=120");
		p.handleTaskSwitch("RTHeartBeat 1-8932  ( 8547) [004] d..2  1498.604534: sched_switch: prev_comm=RTHeartBeat 1 prev_pid=8932 prev_prio=110 prev_state=S ==> next_comm=RenderThread 1 next_pid=8931 next_prio=110");
		p.handleTaskSwitch("<8931>-8931  ( 8547) [004] d..2  1498.604552: sched_switch: prev_comm=RenderThread 1 prev_pid=8931 prev_prio=110 prev_state=S ==> next_comm=swapper/4 next_pid=0 next_prio=120");
		assertEquals(8547, p.getTaskScheduleInfoByTid(8931).pid);
		assertEquals(1.68, p.getTraceDurationMs(), 0.001);
		// A switch line without the tgid column is still recorded.
		p.handleTaskSwitch("<8931>-8931 [004] d..2  1498.605552: sched_switch: prev_comm=RenderThread 1 prev_pid=8931 prev_prio=110 prev_state=S ==> next_comm=kworker next_pid=77 next_prio=120");
		assertEquals(77, p.getTaskScheduleInfoByTid(77).tid);

		// Threads less than 1 ms apart are still ranked by load.
		SystraceParseResult r = new SystraceParseResult();
		for (int tid = 1; tid <= 3; tid++) {
			SystraceParseResult.ThreadResult tr = new SystraceParseResult.ThreadResult();
			tr.tid = tid;
			tr.pid = 7;
			tr.mTotalRunningScaledMs = 5 + 0.3 * tid;
			r.addThreadResults(tid, tr);
		}
		assertEquals(3, r.getThreadResultByLoadIndex(7, 0, -1).tid);
		assertEquals(1, r.getThreadResultByLoadIndex(7, 2, -1).tid);
	}
}
