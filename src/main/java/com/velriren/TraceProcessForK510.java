/*
 * Converts a trace file from source to target through SystraceCutter, using the built-in benchmark
 * paths unless exactly two arguments are given.
 */
package com.velriren;

public class TraceProcessForK510 {
    public static void main(String[] args) {
        String source = "benchmark/testProcess.html";
        String target = "benchmark/testProcess1.html";

        if (args.length == 2) {
            source = args[0];
            target = args[1];
        }

        SystraceCutter.generateCompitableSystrace(source, target);
    }
}
