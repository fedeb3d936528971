/*
 * Orders per-task power results by ascending mTaskUtil, returning the difference of the two values
 * cast to int.
 */
package com.velriren;

import java.util.Comparator;

class TaskUtilComparator implements Comparator<EASSimulation.PowerResult.TaskResult> {
	final EASSimulation.PowerResult owner;
	TaskUtilComparator(EASSimulation.PowerResult result) {
		owner = result;
	}
    public int compare(EASSimulation.PowerResult.TaskResult o1, EASSimulation.PowerResult.TaskResult o2) {
        return (int)(o1.mTaskUtil - o2.mTaskUtil);
    }
}
