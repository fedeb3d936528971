/*
 * Holds the pieces of a parser for trace text lines. Each AtraceLineSlice records a span's begin
 * and end, duration, text, process, thread and command name, plus a parent and child slices so
 * spans can nest. handleTraceMarkWrite tokenizes one tracing_mark_write line to pull out the
 * process id, thread id, command name and timestamp.
 */
package com.velriren;

import java.util.ArrayList;

public class TraceParser {
    public static class AtraceLineSlice {
        double begin;
        double end;
        long durationUs;
        String content;
        ArrayList<AtraceLineSlice> childs = new ArrayList<AtraceLineSlice>();
        AtraceLineSlice parent;
        int sliceType;
        int tid;
        int pid;
        String comm;
    }
    /**
     * Values for sliceType, one for B markers and one for C markers.
     */
    public final static int ARACE_SLICE_TYPE_B = 0;
    public final static int ATRACE_SLICE_TYPE_C = 1;

    public void handleLine(String line) {
    }

    public void onParseStart() {
    }

    public void onParseEnd() {
    }

    public void restLastResults() {
    }

    public void dump() {
    }

    public TraceParser.AtraceLineSlice handleTraceMarkWrite(String line) {
        // Splits on single spaces, so runs of spaces leave empty tokens that match no rule below.
        String temp[] = line.split(" ");
        int timeStampIdx = -1;
        double timeStamp = -1;
        int pid = -1;
        int tid = -1;
        String comm = "";
        String content = "";
        int contentIndex = -1;
        if (temp == null || temp.length < 1) {
            return null;
        }

     try {
            for (int i = 0; i < temp.length; i++) {
                String str = temp[i];
                if (str.startsWith("tracing_mark_write")) {
                    // The timestamp is taken from the token just before the marker name.
                    timeStampIdx = i - 1;
                }

                if (str.startsWith("B|")) {
                    // The pid sits between the first and last '|', so B|1234|draw gives 1234.
                    String subStr = str.substring(str.indexOf("|") + 1, str.lastIndexOf("|"));
                    pid = Integer.valueOf(subStr);
                }

                if (str.startsWith("E|")) {
                    pid = Integer.valueOf(str.replace("E|", ""));

                }

                // Only the first token containing a hyphen is used: RenderThread-5678 gives comm
                // RenderThread and tid 5678.
                if (str.contains("-") && tid == -1) {
                    String[] temp2 = str.split("-");
                    if (temp2 != null && temp2.length > 1) {
                        tid = Integer.valueOf(temp2[temp2.length - 1]);
                        comm = temp2[0];
                    }
                }

            }

            // Requires the marker not to be the first token; the trailing colon is stripped, so
            // 1234.5678: gives 1234.5678.
            if (timeStampIdx > 0 && timeStampIdx < temp.length) {
                timeStamp = Double.valueOf(temp[timeStampIdx].replace(":", "").trim());
            }

       } catch (Exception e) {
            System.out.println("error handleTraceMarkWrite:" + line);
            e.printStackTrace();
            return null;
        }
        return null;
    }

}
