/*
 * Builds synthetic systrace HTML files for the tests, plus small helpers for reading files,
 * capturing stdout, running a tool in a child JVM and finding tab-separated rows and columns.
 * writeTrace gathers timestamped lines through event, mark and run, sorts them by time and appends
 * them to the contents of systrace_prefix.html read from the working directory, then closes the
 * script, body and html tags. Trace holds the shape; its defaults give 12 frames of 16.6 ms with
 * frame 6 slow at 50 ms.
 */
package com.velriren;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Small inputs for the tests: synthetic systrace files, file reading and stdout capture.
 */
final class TestFiles {
	private TestFiles() {
	}

	/** Shape of a synthetic trace: app pid 2000 (UI 2000, RenderThread 2002, worker 2003), SurfaceFlinger 1000. */
	static final class Trace {
		int frames = 12;
		int slow = 6;
		int slowFrames = 1;
		/**
		 * A value of -1 matches no frame index, so no deliverInputEvent mark is written.
		 */
		int inputFrame = -1;
		double slowMs = 50;
		double base = 1000.0;
		double scale = 1.0;
		/**
		 * When false, both the UI thread and RenderThread run only 0.2 ms in slow frames.
		 */
		boolean rtBusyInSlow = true;
		String ui = "com.app";
		boolean coldStart;
		String fluencyCase;
		/**
		 * When set, a 0.1 ms kworker run is added on each of CPUs 0 to 7 before the first frame.
		 */
		boolean allCpus;
		/**
		 * Times in ms; uiMs, rtMs and rtSlowMs are multiplied by scale, while gpuSlowMs sets how
		 * long after RenderThread stops the GPU completion counter drops in a slow frame (2 ms
		 * otherwise).
		 */
		double uiMs = 4, rtMs = 6, rtSlowMs = 30, gpuSlowMs = 2;
	}

	/**
	 * Pairs the text of a line with its timestamp so all lines can be sorted before writing.
	 */
	private static final class Line {
		final double t;
		final String s;

		Line(double t, String s) {
			this.t = t;
			this.s = s;
		}
	}

	static void writeTrace(Path file, Trace o) throws IOException {
		List<Line> lines = new ArrayList<>();
		double t = o.base;
		// Sets the starting frequencies of CPUs 0, 4 and 7 to 1.2, 1.8 and 2.4 GHz.
		for (int c : new int[] {0, 4, 7}) {
			event(lines, "<idle>", 0, -1, c, t + 0.0001, "cpu_frequency: state=" + (c == 0 ? 1200000 : c == 4 ? 1800000 : 2400000) + " cpu_id=" + c);
		}
		if (o.coldStart) {
			mark(lines, o.ui, 2000, 4, t + 0.0003, "B|2000|PostFork");
			mark(lines, o.ui, 2000, 1, t + 0.0004, "B|2000|activityStart");
		}
		if (o.fluencyCase != null) {
			mark(lines, o.ui, 2000, 4, t + 0.0005, "B|2000|fluencytestbegin");
		}
		if (o.allCpus) {
			for (int c = 0; c < 8; c++) {
				run(lines, "kworker", 50 + c, -1, c, t + 0.0008, t + 0.0009);
			}
		}
		t += 0.001;
		for (int i = 0; i < o.frames; i++) {
			// With the defaults only frame 6 is slow, since slow is 6 and slowFrames is 1.
			boolean slow = i >= o.slow && i < o.slow + o.slowFrames;
			double dur = (slow ? o.slowMs : 16.6) / 1000;
			double ui = (slow && !o.rtBusyInSlow ? 0.2 : o.uiMs) * o.scale / 1000;
			// With the defaults a normal frame gives ui 0.004 s and rt 0.006 s, and the slow frame
			// gives rt 0.030 s.
			double rt = (slow ? (o.rtBusyInSlow ? o.rtSlowMs : 0.2) : o.rtMs) * o.scale / 1000;
			if (i == o.inputFrame) {
				mark(lines, o.ui, 2000, 4, t + 0.00005, "B|2000|deliverInputEvent");
			}
			mark(lines, o.ui, 2000, 4, t + 0.0001, "B|2000|Choreographer#doFrame");
			if (o.coldStart) {
				mark(lines, o.ui, 2000, 4, t + 0.00015, "B|2000|traversal");
			} else {
				mark(lines, o.ui, 2000, 4, t + 0.0002, "B|2000|android.view.Choreographer$FrameHandler: android.view.Choreographer$FrameDisplayEventReceiver");
			}
			run(lines, o.ui, 2000, 2000, 4, t + 0.0002, t + 0.0002 + ui);
			run(lines, "RenderThread", 2002, 2000, 5, t + 0.0003 + ui, t + 0.0003 + ui + rt);
			run(lines, "worker", 2003, 2000, 0, t + 0.0005, t + 0.0035);
			run(lines, "surfaceflinger", 1000, 1000, 7, t + dur - 0.002, t + dur - 0.001);
			mark(lines, "surfaceflinger", 1000, 7, t + dur - 0.0015, "B|1000|handlePageFlip");
			// The time RenderThread leaves the CPU; the fence mark goes 0.1 ms before it and the
			// counter rises to 1 at 0.05 ms before it.
			double end = t + 0.0003 + ui + rt;
			mark(lines, "RenderThread", 2002, 5, end - 0.0001, "B|2000|Trace GPU completion fence " + i);
			mark(lines, "RenderThread", 2002, 5, end - 0.00005, "C|2000|GPU completion|1");
			mark(lines, "RenderThread", 2002, 5, end + (slow ? o.gpuSlowMs : 2) / 1000, "C|2000|GPU completion|0");
			// In the middle frame (frame 6 by default, the slow one) CPU 4 is raised to 2.4 GHz
			// 0.2 ms into the frame.
			if (i == o.frames / 2) {
				event(lines, "<idle>", 0, -1, 4, t + 0.0002, "cpu_frequency: state=2400000 cpu_id=4");
			}
			t += dur;
		}
		for (int c : new int[] {0, 4, 7}) {
			event(lines, "<idle>", 0, -1, c, t, "cpu_frequency: state=" + (c == 0 ? 1000000 : 2000000) + " cpu_id=" + c);
		}
		if (o.fluencyCase != null) {
			mark(lines, o.ui, 2000, 4, t + 0.0005, "B|2000|fluencytestend|com.app," + o.fluencyCase + ",x,seq=1");
		}
		// Events are produced out of time order, for example idle exits 10 us before their switch,
		// so the output must be sorted; List.sort is stable, so lines with equal times keep the
		// order in which they were added.
		lines.sort((a, b) -> Double.compare(a.t, b.t));
		StringBuilder sb = new StringBuilder(read(Path.of("systrace_prefix.html")));
		for (Line l : lines) {
			sb.append(l.s).append('\n');
		}
		sb.append("  </script>\n</body>\n</html>\n");
		Files.createDirectories(file.getParent());
		Files.writeString(file, sb.toString());
	}

	static void writeTrace(Path file) throws IOException {
		writeTrace(file, new Trace());
	}

	private static void event(List<Line> lines, String comm, int tid, int tgid, int cpu, double t, String body) {
		event(lines, comm, tid, tgid, cpu, t, body, "d..2");
	}

	private static void event(List<Line> lines, String comm, int tid, int tgid, int cpu, double t, String body, String flags) {
		// A negative tgid prints as dashes, as idle lines do.
		String tg = tgid < 0 ? "-----" : String.format("%5d", tgid);
		lines.add(new Line(t, String.format("%16s-%-5d (%s) [%03d] %s  %.6f: %s", comm, tid, tg, cpu, flags, t, body)));
	}

	private static void mark(List<Line> lines, String comm, int tid, int cpu, double t, String msg) {
		// Marks always carry tgid 2000 and the flags "...1", whatever comm is given.
		event(lines, comm, tid, 2000, cpu, t, "tracing_mark_write: " + msg, "...1");
	}

	/**
	 * Switches the thread in at t0 and out at t1 in state S, and adds a CPU idle exit 10 us before
	 * t0 and an idle entry 10 us after t1.
	 */
	private static void run(List<Line> lines, String comm, int tid, int tgid, int cpu, double t0, double t1) {
		event(lines, "<idle>", 0, -1, cpu, t0, "sched_switch: prev_comm=swapper/" + cpu + " prev_pid=0 prev_prio=120 prev_state=R ==> next_comm=" + comm + " next_pid=" + tid + " next_prio=110");
		event(lines, comm, tid, tgid, cpu, t1, "sched_switch: prev_comm=" + comm + " prev_pid=" + tid + " prev_prio=110 prev_state=S ==> next_comm=swapper/" + cpu + " next_pid=0 next_prio=120");
		event(lines, "<idle>", 0, -1, cpu, t0 - 0.00001, "cpu_idle: state=4294967295 cpu_id=" + cpu);
		event(lines, "<idle>", 0, -1, cpu, t1 + 0.00001, "cpu_idle: state=1 cpu_id=" + cpu);
	}

	static String read(Path file) throws IOException {
		return Files.readString(file, StandardCharsets.UTF_8);
	}

	static List<String> lines(Path file) throws IOException {
		return Files.readAllLines(file, StandardCharsets.UTF_8);
	}

	interface Action {
		void run() throws Exception;
	}

	/** Runs the action and returns what it printed. */
	static String captureOut(Action action) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
		try {
			action.run();
		} finally {
			// Restored in finally so that an action that throws does not leave System.out
			// redirected.
			System.setOut(old);
		}
		return buf.toString(StandardCharsets.UTF_8);
	}

	/** Runs a tool's main in its own JVM with the given working directory and returns what it printed. */
	static String runTool(Path workDir, String tool, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "com.velriren." + tool));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).directory(workDir.toFile()).redirectErrorStream(true).start();
		// stderr is merged into stdout and read to the end before waitFor, so the child cannot
		// block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) {
			throw new AssertionError(tool + " failed:\n" + out);
		}
		return out;
	}

	/** Index of the named column in a tab-separated header row, or -1. */
	static int column(String head, String name) {
		String[] f = head.split("\t");
		for (int i = 0; i < f.length; i++) {
			if (f[i].trim().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** Column values of the rows whose first field is the given name. */
	static String[] row(List<String> rows, String first) {
		// Returns the first matching row, or null when no row matches.
		for (String r : rows) {
			String[] f = r.split("\t");
			if (f[0].trim().equals(first)) {
				return f;
			}
		}
		return null;
	}
}
