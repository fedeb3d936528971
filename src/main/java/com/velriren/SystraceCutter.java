/*
 * Cuts systrace HTML files down to time windows. Each output starts as a copy of
 * systrace_prefix.html from the working directory, receives the source's body lines, found between
 * a start marker such as "# tracer: nop" and SystraceParser.TRACE_BODY_END, and is closed with
 * script, body and html end tags. Line times come from getTimeStamp, and processLine writes a line
 * only when its time lies inside an inclusive window, telling the caller once the window is
 * passed. The public entry points differ in how windows are chosen: fixed bounds, a start line
 * plus a duration or end, FluencyAnalysis test sections read from one stream, or a sorted list of
 * jank-frame windows spread over a directory's files.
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

public class SystraceCutter {
	private static final String PREFIX_FILE_PATH = "systrace_prefix.html";
	/**
	 * Written by the callback in getStartTimeStamp, since an anonymous class cannot assign a local
	 * variable of the enclosing method.
	 */
	private static double startTimeStamp = 0.0;
	/**
	 * Empty until getPrefixFilePath first runs, then the cached absolute path of the prefix file.
	 */
	private static String PREFIX_FILE_ABS_PATH = "";

	/**
	 * 判断是不是数字
	 */
	private static boolean isDigiest(String src) {
		// Only the character set is checked, so "620.960255" passes, but so do "." and "1.2.3".
		if (src.length() == 0) {
			return false;
		}
		char[] temp = src.toCharArray();
		// 便利字符串620.960255是否都是数字
		for (int i = 0; i < temp.length; i++) {
			if ((temp[i] > '9' || temp[i] < '0') && temp[i] != '.') {
				return false;
			}
		}
		return true; // 全部通过判断，说明都是数字
	}

	private static String getPrefixFilePath() {
		// new File("") resolves against the working directory, e.g. "/work" gives
		// "/work/systrace_prefix.html"; the result is computed once and reused.
		if (PREFIX_FILE_ABS_PATH.equals("")) {
			File directory = new File("");
			PREFIX_FILE_ABS_PATH = directory.getAbsolutePath() + "/"
					+ PREFIX_FILE_PATH;
		}
		return PREFIX_FILE_ABS_PATH;
	}

	/**
	 * 获取行的时间戳
	 * 
	 * @param line
	 */
	public static double getTimeStamp(String line) {
		// Example: "  <...>-1234 [001] d..2 620.960255: tracing_mark_write: B|1" splits at ':' so
		// the first piece ends in "620.960255", whose last space-separated token passes isDigiest
		// and is returned. A line with no ':' is checked as a single piece.
		String[] temp = line.split(":");
		if (temp == null || temp.length < 1) {
			return 0;
		}
		for (String s : temp) {
			String[] tmp = s.split(" ");
			if (tmp.length > 0) {
				String time = tmp[tmp.length - 1].trim();
				if (isDigiest(time)) {
					return Double.valueOf(time);
				}
			}
		}
		// 0 means no timestamp was found, and every caller treats it that way.
		return 0;
	}

	// return 0 stop processing
	private static int processLine(String line, BufferedWriter wr,
			double beginTime, double endTime) {
		// Returns 1 when the line is written, 0 when its time is past endTime so the caller stops
		// reading, and -1 when it is skipped: no '[', no timestamp, before beginTime, or an
		// exception.
		String[] temp = line.split(" ");
		double time = 0.0;
		if (temp == null || temp.length < 1) {
			return -1;
		}
		if (!line.contains("[")) {
			return -1;
		}

		try {
			time = getTimeStamp(line);
			if (time == 0) {
				return -1;
			}
			// Both bounds are inclusive, e.g. with the window 1277.114225 to 1277.115439 a line at
			// exactly 1277.115439 is still written.
			if (time > endTime) {
				return 0;
			} else if (time <= endTime && time >= beginTime) {
				String out = line;
				if (line.contains("[")) {					
					int index = line.indexOf("]") + 1;
					// The six characters after the first ']' are the flag field. A 5-character
					// field containing a dot keeps its first four characters, e.g. "d..21" becomes
					// "d..2". replace changes every occurrence in the line.
					String target = line.substring(index, index + 6).trim();
					if (target.length() == 5 && target.contains(".")) {
						String temp2 = target.substring(0, 4);
						out = line.replace(target, temp2);
					}
				}
				wr.write(out);
				wr.newLine();
				return 1;
			}
		} catch (Exception e) {
			System.out.println("error in processLine" + line);
			e.printStackTrace();
		}
		return -1;
	}

	private static void copyFile(String source, String target) {
		// The target is deleted and rewritten rather than appended to; line endings become the
		// platform separator through newLine. Any failure is swallowed without a message, which
		// can leave the target missing or partial.
		File dst = new File(target);
		try {
			if (dst.exists()) {
				dst.delete();
			}
			FileOutputStream fos = new FileOutputStream(target, false);
			OutputStreamWriter osw = new OutputStreamWriter(fos, "utf-8");
			BufferedWriter wr = new BufferedWriter(osw);

			FileInputStream fis = new FileInputStream(source);
			InputStreamReader isr = new InputStreamReader(fis, "utf-8");
			BufferedReader reader = new BufferedReader(isr);
			String line = null;
			while ((line = reader.readLine()) != null) {
				wr.write(line);
				wr.newLine();
			}
			reader.close();
			wr.flush();
			wr.close();
		} catch (Exception e) {

		}
	}

	/**
	 * Returning true stops the scan after the current line.
	 */
	public interface scanTraceCallBack {
		public boolean processLine(String line);
	}


	/**
	 * 按beginTime和endTime截取dir下的trace，写入target
	 * 
	 * @param dir
	 * @param target
	 * @param beginTime
	 * @param endTime
	 */
	public static void generateSystraceForDir(String dir, String target,
			double beginTime, double endTime) {
		// The file name is appended to dir directly, so dir must end with a separator. Every match
		// writes the same target and each call recreates it, so the first file with lines in the
		// window ends the search and decides the result.
		File traceDir = new File(dir);
		String[] files = traceDir.list();
		if (files != null) {
			for (String str : files) {
				if (SystraceParser.isTargetFile(str)) {
					generateSystrace(dir + str, target, beginTime, endTime);
					if (new File(target).exists()) {
						break;
					}
				}
			}
		}
	}

	/**
	 * Every body line reaches the callback until the end marker or a true return; only the first
	 * start marker opens the body, and later markers arrive as ordinary lines.
	 */
	public static void scanSystrace(String target, scanTraceCallBack cb) {
		try {
			FileInputStream fis = new FileInputStream(target);
			InputStreamReader isr = new InputStreamReader(fis, "utf-8");
			BufferedReader reader = new BufferedReader(isr);
			String line = null;
			boolean bodyStart = false;
			boolean found = false;
			while ((line = reader.readLine()) != null) {
				if (line.trim().equals(SystraceParser.TRACE_BODY_END)) {
					break;
				}
				if (line.trim().equals(SystraceParser.TRACE_BODY_START)
						|| line.trim().equals("TRACE:")
						|| line.equals("# tracer: nop")) {
					if (!bodyStart) {
						bodyStart = true;
						continue;
					}
				}
				if (!bodyStart) {
					continue;
				}

				if(cb.processLine(line)) {
					break;
				}
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The list is consumed and must be sorted by begin. Only list.get(0) is active, and it is
	 * removed once a later line falls outside it. Windows finished here are not searched for in
	 * later files.
	 */
	private static void generateSystraceInner(String source,
			ArrayList<JankFrameAnalysis.JankFrameTraceInfo> list, String endFix) {
		try {			
			FileInputStream fis = new FileInputStream(source);
			InputStreamReader isr = new InputStreamReader(fis, "utf-8");
			BufferedReader reader = new BufferedReader(isr);
			String line = null;
			boolean bodyStart = false;
			boolean found = false;
			// list.get(0) throws on an empty list, which is why the caller checks the size first.
			JankFrameAnalysis.JankFrameTraceInfo curr = list.get(0);

			while ((line = reader.readLine()) != null) {
				if (line.trim().equals(SystraceParser.TRACE_BODY_END)) {
					break;
				}
				if (line.trim().equals(SystraceParser.TRACE_BODY_START)
						|| line.trim().equals("TRACE:")
						|| line.equals("# tracer: nop")) {
					if (!bodyStart) {
						bodyStart = true;
						continue;
					}
				}
				if (!bodyStart) {
					continue;
				}

				double time = getTimeStamp(line);

				if(list.size() == 0) {
					break;
				}
				// Lines before the earliest remaining window are skipped; a line with no timestamp
				// reads as 0 and falls here whenever that window begins after 0.
				if (time < list.get(0).begin) {
					continue;
				}
				curr = list.get(0);					

				// The first line that reaches the current window creates its output from the
				// prefix file and opens it; later lines in the window go through writeLine.
				if (!new File(curr.fileName).exists()) {
					copyFile(getPrefixFilePath(), curr.fileName);
					curr.openFile();
					continue;
				}

				if (time <= curr.end && time >= curr.begin) {
					curr.writeLine(line);
				} else {
					curr.writeFileDone();
					list.remove(0);
				}
			}
			reader.close();
			// A window that is open with content when the file ends is finished and dropped;
			// otherwise it stays at the head and the next file continues it.
			if (curr.hasContent && curr.opened) {
				curr.writeFileDone();
				list.remove(0);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static double getStartTimeStamp(final String trace) {
		// Reset first so a body with no timestamp returns 0 rather than the previous call's value.
		startTimeStamp = 0.0;
			scanSystrace(trace, new scanTraceCallBack() {
				@Override
				public boolean processLine(String line) {
					startTimeStamp = getTimeStamp(line);
					if(startTimeStamp!=0) {
						return true;
					}
					return false;
				}
			});		
		return startTimeStamp;
	}				 

	/**
	 * dir下的trace根据list中JankFrameTraceInfo的begin和end截取trace
	 * 
	 * @param dir
	 * @param list
	 */
	public static void generateSystrace(String dir,
			ArrayList<JankFrameAnalysis.JankFrameTraceInfo> list) {		
		File traceDir = new File(dir);
	
		String[] files = traceDir.list();
		// sort list by begin
		list.sort(new Comparator<JankFrameAnalysis.JankFrameTraceInfo>() {
			@Override
			public int compare(JankFrameAnalysis.JankFrameTraceInfo arg0, JankFrameAnalysis.JankFrameTraceInfo arg1) {
				return Double.compare(arg0.begin, arg1.begin);
			}
		});
		if (files != null) {
			for (String str : files) {		
				// Files come in the order File.list returns them, which the platform does not fix;
				// the list shrinks as windows finish, and once it is empty the remaining files are
				// skipped.
				if (SystraceParser.isTargetFile(str) && list.size()>0) {
					generateSystraceInner(dir + str, list, str);
				}
			}
		}
	}

	public static long getDurationFromFileName(String str,long defValue) {
		long realDurationMs = defValue;
		try {
		// Example: "trace_file.405.053600_330.709000.pftrace.html" has the last '_' piece
		// "330.709000.pftrace.html", whose text before the first dot gives 330. Without '_', or
		// with a non-numeric piece, defValue is returned.
		String[] array = str.split("_");
		if (array.length > 1) {
			String[] arrayTime = array[array.length-1].split("\\.");
			if (arrayTime[0] != null) {
				realDurationMs = Long
						.valueOf(Long.valueOf(arrayTime[0]));
			}
		}
		}catch(Exception e) {}
		return realDurationMs;
	}
	
	public static void generateSystraceForDir(String prefix,String dir,
			String targetDir, String beginLine, long durationMs) {
		File traceDir = new File(dir);
		String[] files = traceDir.list();
		if (files != null) {
			for (String str : files) {
				if (SystraceParser.isTargetFile(str)) {
					// /trace/trace_file.405.053600_330.709000.pftrace.html
					long realDurationMs = getDurationFromFileName(str,durationMs);										
					System.out.println("cutting: " + str+ ", realDurationMs: " + realDurationMs);					
					// Each output keeps the source file name behind targetDir and prefix; end is
					// passed as 0 and replaced once the start line is found, because the duration
					// is not -1.
					generateSystraceInner(dir + str, targetDir+prefix+str,
							beginLine, realDurationMs, 0);
				}
			}
		}
	}
	
	public static void generateSystraceForDir(String prefix,String dir,
			String targetDir, String beginLine, HashMap<String,Double> results) {
		File traceDir = new File(dir);
		String[] files = traceDir.list();
		if (files != null) {
			for (String str : files) {
				if (SystraceParser.isTargetFile(str)) {
					// /trace/trace_file.405.053600_330.709000.pftrace.html
					double endTime = results.get(str);																				
					System.out.println("cutting: " + str+ ", realEnd: " + endTime);					
					generateSystraceInner(dir + str, targetDir+prefix+str,
							beginLine, -1, endTime);
				}
			}
		}
	}

	/**
	 * 从包含beginLine的行开始截取trace；duration不为-1时结束时间为开始时间加duration毫秒，否则使用end
	 */
	private static void generateSystraceInner(String source, String target,
			String beginLine, long duration, double end) {
		BufferedWriter wr = null;
		try {
			copyFile(getPrefixFilePath(), target);
			FileOutputStream fos = new FileOutputStream(target, true);
			OutputStreamWriter osw = new OutputStreamWriter(fos, "utf-8");

			wr = new BufferedWriter(osw);

			FileInputStream fis = new FileInputStream(source);
			InputStreamReader isr = new InputStreamReader(fis, "utf-8");
			BufferedReader reader = new BufferedReader(isr);
			String line = null;
			boolean bodyStart = false;
			boolean found = false;
			boolean contentStart = false;
			double beginTime = 0;
			while ((line = reader.readLine()) != null) {
				// Unlike the other cutters, this one opens its body only at "# tracer: nop" and
				// stops at "</html>".
				if (line.trim().equals("</html>")) {// 最后一行</html>
					break;
				}
				if (line.equals("# tracer: nop")) {
					if (!bodyStart) {
						bodyStart = true;
						continue;
					}
				}
				if (!bodyStart) {
					continue;
				}
				// The first line containing beginLine that carries a timestamp sets the window
				// start; every body line before it is dropped.
				if (line.contains(beginLine) && !contentStart) {
					beginTime = getTimeStamp(line);
					if (beginTime != 0) {
						contentStart = true;
						if (duration != -1) {
							// Duration is in milliseconds, e.g. a start of 620.5 with 330 gives an
							// end near 620.83 seconds; the division is done in float, so the end
							// can carry a small rounding error.
							end = beginTime + duration * 1.0f / 1000;
						}
					}
				}
				if (!contentStart) {
					continue;
				}
				int ret = processLine(line, wr, beginTime, end);
				if (ret == 0) {
					break;
				} else if (ret == 1) {
					found = true;
				}
			}
			reader.close();
			wr.newLine();
			wr.write("  </script>");
			wr.newLine();
			wr.write("</body>");
			wr.newLine();
			wr.write("</html>");
			wr.newLine();
			wr.flush();
			wr.close();
			// An output with no line inside the window is removed, so only outputs with content
			// remain.
			if (!found) {
				new File(target).delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void generateSystraceForTestSections(String source,
			String targetDir, String fileNamePrefix,
			ArrayList<FluencyAnalysis.TestSection> list) {
		try {
			// One reader serves all sections in list order, so sections must be sorted by time:
			// each resumes where the previous stopped, and bodyStart stays set across them.
			FileInputStream fis = new FileInputStream(source);
			InputStreamReader isr = new InputStreamReader(fis, "utf-8");
			BufferedReader reader = new BufferedReader(isr);
			boolean bodyStart = false;
			for (FluencyAnalysis.TestSection ts : list) {
				if (!ts.valid()) {
					continue;
				}
				// For example, testCase "scroll", prefix "p", packageName "app" and seq 1 give
				// targetDir/gen/scroll/p_app_scroll1.html.
				String target = targetDir + "/gen" + "/" + ts.testCase + "/"
						+ fileNamePrefix + "_" + ts.packageName
						+ "_" + ts.testCase + ts.seq + ".html";
				String caseDirPath = targetDir + "/gen" + "/" + ts.testCase
						+ "/";
				File caseDir = new File(caseDirPath);
				if (!caseDir.exists()) {
					// mkdir creates only the last directory level, so targetDir/gen must already
					// exist.
					caseDir.mkdir();
				}
				// A skipped section does not advance the reader, so the next section starts
				// reading from the same point.
				if (new File(target).exists()) {
					System.out.println("generate skip due to exists: "
							+ target);
					continue;
				}

				copyFile(getPrefixFilePath(), target);
				FileOutputStream fos = new FileOutputStream(target, true);
				OutputStreamWriter osw = new OutputStreamWriter(fos, "utf-8");
				BufferedWriter wr = new BufferedWriter(osw);
				String line = null;
				boolean found = false;
				while ((line = reader.readLine()) != null) {
					if (line.trim().equals(SystraceParser.TRACE_BODY_END)) {
						break;
					}
					if (line.trim().equals(SystraceParser.TRACE_BODY_START)
							|| line.trim().equals("TRACE:")
							|| line.equals("# tracer: nop")) {
						if (!bodyStart) {
							bodyStart = true;
							continue;
						}
					}
					if (!bodyStart) {
						continue;
					}
					int ret = processLine(line, wr, ts.beginTime, ts.endTime);
					if (ret == 0) {
						break;
					} else if (ret == 1) {
						found = true;
					}
				}
				wr.newLine();
				wr.write("  </script>");
				wr.newLine();
				wr.write("</body>");
				wr.newLine();
				wr.write("</html>");
				wr.newLine();
				wr.flush();
				wr.close();
				if (!found) {
					new File(target).delete();
				}
				// Printed even when the output was just deleted for having no lines in its window.
				System.out.println("generate " + target);
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Writes every body line. The flag field keeps its first four characters whenever it is 5
	 * characters long, without the dot check used in processLine. A line too short for a flag
	 * field is written as it is.
	 */
	private static void processLineForCompitlable(String line, BufferedWriter wr) {		
			String out = line;
			// The bound guarantees that index + 6 fits, e.g. with ']' at position 10 in a
			// 17-character line, substring(11, 17) is in range.
			if (line.contains("[") && line.indexOf("]") + 7 <= line.length()) {
				int index = line.indexOf("]") + 1;
				String target = line.substring(index, index + 6).trim();
				if (target.length() == 5) {
					String temp = target.substring(0, 4);
					out = line.replace(target, temp);
				}
			}

			try {
				wr.write(out);
				wr.newLine();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Copies every body line with no time filter and keeps the target even when nothing was
	 * written.
	 */
	public static void generateCompitableSystrace(String source, String target) {
		try {
			copyFile(getPrefixFilePath(), target);
			FileOutputStream fos = new FileOutputStream(target, true);
			OutputStreamWriter osw = new OutputStreamWriter(fos, "utf-8");

			BufferedWriter wr = new BufferedWriter(osw);

			FileInputStream fis = new FileInputStream(source);
			InputStreamReader isr = new InputStreamReader(fis, "utf-8");
			BufferedReader reader = new BufferedReader(isr);
			String line = null;
			boolean bodyStart = false;
			boolean found = false;
			while ((line = reader.readLine()) != null) {
				if (line.trim().equals(SystraceParser.TRACE_BODY_END)) {
					break;
				}
				if (line.trim().equals(SystraceParser.TRACE_BODY_START)
						|| line.trim().equals("TRACE:")
						|| line.equals("# tracer: nop")) {
					if (!bodyStart) {
						bodyStart = true;
						continue;
					}
				}
				if (!bodyStart) {
					continue;
				}
				processLineForCompitlable(line, wr);
			}
			reader.close();
			wr.newLine();
			wr.write("  </script>");
			wr.newLine();
			wr.write("</body>");
			wr.newLine();
			wr.write("</html>");
			wr.newLine();
			wr.flush();
			wr.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void generateSystrace(String source, String target,
			double beginTime, double end) {
		try {
			// The bounds are in seconds, as getTimeStamp reads them; beginTime must not exceed
			// end, or no line is written and the target is deleted.
			copyFile(getPrefixFilePath(), target);
			FileOutputStream fos = new FileOutputStream(target, true);
			OutputStreamWriter osw = new OutputStreamWriter(fos, "utf-8");

			BufferedWriter wr = new BufferedWriter(osw);

			FileInputStream fis = new FileInputStream(source);
			InputStreamReader isr = new InputStreamReader(fis, "utf-8");
			BufferedReader reader = new BufferedReader(isr);
			String line = null;
			boolean bodyStart = false;
			boolean found = false;
			while ((line = reader.readLine()) != null) {
				if (line.trim().equals(SystraceParser.TRACE_BODY_END)) {
					break;
				}
				if (line.trim().equals(SystraceParser.TRACE_BODY_START)
						|| line.trim().equals("TRACE:")
						|| line.equals("# tracer: nop")) {
					if (!bodyStart) {
						bodyStart = true;
						continue;
					}
				}
				if (!bodyStart) {
					continue;
				}
				int ret = processLine(line, wr, beginTime, end);
				if (ret == 0) {
					break;
				} else if (ret == 1) {
					found = true;
				}
			}
			reader.close();
			wr.newLine();
			wr.write("  </script>");
			wr.newLine();
			wr.write("</body>");
			wr.newLine();
			wr.write("</html>");
			wr.newLine();
			wr.flush();
			wr.close();
			if (!found) {
				new File(target).delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		// Cuts a window 0.001214 seconds long from one fixed trace.
		SystraceCutter.generateSystrace(
				"trace_new/trace_1056000/trace_file_0709_300s_1.0g.pftrace.html",
				"trace_new/trace_1056000/text.html",
				1277.114225,1277.115439);
	}
}
