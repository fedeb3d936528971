/*
 * Builds per-thread frame timelines from trace text lines, then attaches CPU idle, scheduling and
 * sampled perf data to each frame of the one thread chosen as the renderer. handleLineIfNeeded
 * takes one line at a time and matches tag substrings. Tag lines go to handleFrameMiscTrace, which
 * parses tid, pid and timestamp into mData by type and tid; GPU completion counter lines go to
 * handleRenderCost. After parsing, getMostPossibleRenderTid picks and caches a tid, and the
 * updatePerFrame methods and saveResultsToFile work on that tid's FrameInfo. Most map access
 * synchronizes on this, and resetLastResult clears the state between traces.
 */
package com.velriren;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class FrameInfoParser {
	public final static int TYPE_RT_EGL_SWAP_BUFFER = 0;
	public final static int TYPE_SF_HANDLE_PAGE_FLIPS = 1;
	/**
	 * Highest valid type key; handleFrameMiscTrace and getFrameInfoForTid return early for any
	 * type above it.
	 */
	public final static int TYPE_MAX = 1;

	public static String CONTENT_EGLSWAP_BUFFER = "eglSwapBuffers";
	public static String CONTENT_PAGE_FLIPS = "handlePageFlip";
	public static String CONTENT_SF_COMPOS = "getDeviceCompositionChanges";
	/**
	 * Indexes 0 and 1 line up with the two TYPE_ constants, so a type can pick its tag; index 2
	 * has no type of its own and is stored under the page flip type.
	 */
	public final static String[] FRAME_MISC_TAGS = {
			CONTENT_EGLSWAP_BUFFER, CONTENT_PAGE_FLIPS, CONTENT_SF_COMPOS
	};
	private final static String DEQUEUE_BUFFER_BEGIN = "dequeueBuffer";
	private final static String DEQUEUE_BUFFER_END = "HWC release fence";
	private final static String DEQUEUE_BUFFER_END1 = "has signaled";
	private final static String DEQUEUE_BUFFER_END2 = "Trace HWC release fence";

	private final static String GPU_COMPLETION = "GPU completion";
	private final static String TRACE_MARK_C = "tracing_mark_write: C";

	private final static String TRACE_GPU_COMPLETION_FENCE = "Trace GPU completion fence";
	private final static String GPU_COMPLETION_FENCE_SIGNALED = "GPU completion fence";
	private final static String VULKCAN_ACQUIRE_NEXT_IMG = "AcquireNextImageKHR";

	private final static String CHOREOGRAPHER = "android.view.Choreographer$FrameHandler: android.view.Choreographer$FrameDisplayEventReceiver";

	private final static String CHOREOGRAPHER_PIXEL = "traversal";

	/**
	 * Static, so it applies to every parser instance; while false, lines that contain only the
	 * traversal tag are not treated as frames.
	 */
	public static boolean COMPA_PIXEL6 = false;

	/**
	 * Both detection sets share these values: mFrameDetectionType chooses which tag lines are
	 * parsed, and mPerFrameSortBy is compared with getFrameDetectionFromTargetString when choosing
	 * the render tid.
	 */
	public final static int FRAME_DETECTION_TYPE_EGLSWAPBUFFER = 0;
	public final static int FRAME_DETECTION_TYPE_GPU = 1;

	public final static int FRAME_DETECTION_TYPE_VIEWROOT = 2;

	/**
	 * Keyed first by TYPE_ value, then by thread id; each inner FrameInfo holds one thread's
	 * frames for one tag family.
	 */
	HashMap<Integer, HashMap<Integer, FrameInfo>> mData = new HashMap<>();

	/**
	 * Per-thread start position for the scan of perf records in updatePerFramePerfInfo, so later
	 * frames skip records already passed.
	 */
	private HashMap<Integer, Integer> lastFoundIndexMap = new HashMap<>();

	private boolean ignoreAppRenderThread = false;

	/**
	 * Cached result of getMostPossibleRenderTid; -1 means not chosen yet, and only resetLastResult
	 * sets it back.
	 */
	private int mRenderTid = -1;

	private int mFrameDetectionType = FRAME_DETECTION_TYPE_GPU;
	private int mPerFrameSortBy = FRAME_DETECTION_TYPE_GPU;

	public void setPerFrameSortBy(int type) {
		mPerFrameSortBy = type;
	}

	public void setFrameDetectionType(int type) {
		this.mFrameDetectionType = type;
	}

	/**
	 * Creates the inner map and entry on first use; pid is written only when the entry is created,
	 * so a later line with the same tid keeps the first pid.
	 */
	private FrameInfo getOrCreateFrameInfo(int tid, int pid, int type) {
		synchronized (this) {
			HashMap<Integer, FrameInfo> typeMap = mData.get(type);
			if (typeMap == null) {
				typeMap = new HashMap<>();
				mData.put(type, typeMap);
			}
			FrameInfo fi = typeMap.get(tid);
			if (fi == null) {
				fi = new FrameInfo();
				fi.mPid = pid;
				fi.mTid = tid;
				fi.type = type;
				typeMap.put(tid, fi);
			}
			return fi;
		}
	}

	private FrameInfo getFrameInfo(int pid, int type) {
		synchronized (this) {
			HashMap<Integer, FrameInfo> typeMap = mData.get(type);
			if (typeMap != null) {
				return typeMap.get(pid);
			}
			return null;
		}
	}

	/**
	 * A pid can own several thread entries, and every one of them receives the same timestamp and
	 * fence value.
	 */
	private void updateRenderCostForPid(int pid, int type, double timeStamp, int fenceValue) {
		synchronized (this) {
			HashMap<Integer, FrameInfo> typeMap = mData.get(type);
			if (typeMap != null) {
				Iterator iterator = typeMap.values().iterator();
				while (iterator.hasNext()) {
					FrameInfo info = (FrameInfo) iterator.next();
					if (info.mPid == pid) {
						info.updateRenderCostInfo(timeStamp, fenceValue);
					}
				}
			}
		}
	}

	/**
	 * With renderThread set, an entry whose comm is RenderThread is returned at once. Otherwise
	 * the entry with the highest mCompletedFrameCount wins, and ties keep the one met first in
	 * iteration order.
	 */
	private FrameInfo getFrameInfoByPid(int pid, int type, boolean renderThread) {
		synchronized (this) {
			HashMap<Integer, FrameInfo> typeMap = mData.get(type);
			if (typeMap != null) {
				FrameInfo candicate = null;
				Iterator iterator = typeMap.values().iterator();
				while (iterator.hasNext()) {
					FrameInfo info = (FrameInfo) iterator.next();
					if (info.mPid == pid) {
						if (renderThread
								&& "RenderThread".equals(info.comm)) {
							return info;
						} else if (candicate == null
								|| candicate.mCompletedFrameCount < info.mCompletedFrameCount) {
							candicate = info;
						}
					}
				}
				return candicate;
			}
			return null;
		}
	}

	/**
	 * frameIdx is read as 1-based: for frameIdx 3 it returns element 2's start, and only when the
	 * list holds more than 3 entries; every other case returns 0.
	 */
	public double getTimeStampForFrameIndex(int pid, int frameIdx, boolean renderThread) {
		FrameInfo info = getFrameInfoByPid(pid, TYPE_RT_EGL_SWAP_BUFFER, renderThread);
		if (info != null) {
			if (info.mData.size() > frameIdx) {
				return info.mData.get(frameIdx - 1).mFrameStart;
			}
		}
		return 0;
	}

	public void saveResultsToFile(SystraceParser sParser, BufferedWriter wr, int mode,
								  boolean showClusterFreq,
								  boolean showScaledRuntime,
								  boolean showClusterRuntime,
								  boolean showTaskStatus) throws Exception {
		synchronized (this) {
			HashMap<Integer, FrameInfo> eglMap = mData.get(TYPE_RT_EGL_SWAP_BUFFER);
			// This is a thread id from the cache, and eglMap is keyed by thread id.
			int pid = getMostPossibleRenderTid(sParser);
			if (eglMap == null) {
				System.out.println("ERROR in getting frame info, null result.");
				return;
			}
			FrameInfo fi = eglMap.get(pid);
			SystraceParseResult totalResult = null;
			if (fi != null) {
				fi.dumpPerFrameRunningInfoToFile(sParser, wr, mode,
						showClusterFreq,
						showScaledRuntime,
						showClusterRuntime,
						showTaskStatus);
				// totalResult is only set in this branch; the else branch returns, so the
				// SurfaceFlinger block below always has a result to fill.
				totalResult = sParser.getOrCreateSystraceParseResult(sParser.getCurrentMidFreq());
			} else {
				wr.newLine();
				wr.write(" null Frameinfo ...");
				wr.newLine();
				wr.flush();
				return;
			}

			HashMap<Integer, FrameInfo> pgflipMap = mData.get(TYPE_SF_HANDLE_PAGE_FLIPS);
			if (pgflipMap == null) {
				return;
			}
			Iterator iterator = pgflipMap.keySet().iterator();
			// only the first SurfaceFlinger entry is reported
			if (iterator.hasNext()) {
				Integer q = (Integer) iterator.next();
				FrameInfo sfFrame = pgflipMap.get(q);
				Statistics st = new Statistics(sfFrame.getFrameDurationArray());

				float avgFrameDuration = st.getMean();
				float var = st.getVariance();
				// Durations are in milliseconds here, so a mean of 16.67 gives 1000 / 16.67 ≈ 60
				// fps; a mean of 0 yields Infinity, because float division does not throw.
				float fps = 1000f / avgFrameDuration;
				sfFrame.st = st;

				wr.write("AVG_SF_FRAME_DURATION \t" + avgFrameDuration);
				wr.newLine();
				wr.write("SF_FRAME_DURATION_VAR \t" + var);
				wr.newLine();
				wr.write("SF_FRAME_95TH_FRAME_DURATION \t" + st.percentile(95));
				wr.newLine();
				wr.write("AVG_SF_FPS \t" + fps);
				wr.newLine();
				wr.flush();

				SystraceParseResult result = totalResult;
				result.mSF.frameDurationAvgMs = avgFrameDuration;
				result.mSF.frameDurationVar = var;
				result.mSF.frameDuration95thMs = st.percentile(95);
				result.mSF.frameDuration98thMs = st.percentile(98);
				result.mSF.fps = fps;
				result.mSF.frameCount = st.getSize();
			}
		}
	}

	/**
	 * Returns the first page flip entry in HashMap iteration order, which is not insertion order;
	 * null when no page flip line was parsed.
	 */
	public FrameInfo getSurfaceFlingerFrameInfo() {
		synchronized (this) {
			HashMap<Integer, FrameInfo> pgflipMap = mData.get(TYPE_SF_HANDLE_PAGE_FLIPS);
			if (pgflipMap != null) {
				Iterator iterator = pgflipMap.keySet().iterator();
				while (iterator.hasNext()) {
					Integer q = (Integer) iterator.next();
					return pgflipMap.get(q);
				}
			}
			return null;
		}
	}

	/**
	 * Both getters rely on getMostPossibleRenderTid, which returns a tid only if it is a key of
	 * the eglSwapBuffers map.
	 */
	public FrameInfo getMostPossibleRenderFrameInfo(SystraceParser sparser) {
		int tid = getMostPossibleRenderTid(sparser);
		if (tid != -1) {
			return mData.get(TYPE_RT_EGL_SWAP_BUFFER).get(tid);
		}
		return null;
	}

	public int getMostPossibleRenderFrameCount(SystraceParser sParser) {
		int tid = getMostPossibleRenderTid(sParser);
		if (tid != -1) {
			return mData.get(TYPE_RT_EGL_SWAP_BUFFER).get(tid).getCompletedFrameCount();
		}
		return 0;
	}

	/**
	 * Maps a stored tag back to a detection type; tags without a case, such as AcquireNextImageKHR
	 * or the SurfaceFlinger tags, give -1 and never match a sort setting.
	 */
	private int getFrameDetectionFromTargetString(String targetString) {
		switch (targetString) {
			case "eglSwapBuffers":
				return FRAME_DETECTION_TYPE_EGLSWAPBUFFER;
			case "Trace":
			case "GPU":
				return FRAME_DETECTION_TYPE_GPU;
			case "android.view.Choreographer$FrameHandler:":
			case "traversal":
				return FRAME_DETECTION_TYPE_VIEWROOT;
		}
		return -1;
	}

	/**
	 * A pid counts as drawing when any of its entries came from a non-Choreographer tag, so a pid
	 * with only Choreographer entries is rejected.
	 */
	private boolean isPidReallyDraws(int pid) {
		synchronized (this) {
			HashMap<Integer, FrameInfo> eglMap = mData.get(TYPE_RT_EGL_SWAP_BUFFER);
			if (eglMap != null) {
				Iterator iterator = eglMap.keySet().iterator();
				while (iterator.hasNext()) {
					Integer i = (Integer) iterator.next();
					FrameInfo fi = eglMap.get(i);
					if (fi.mPid == pid
							&& getFrameDetectionFromTargetString(fi.targetString) != FRAME_DETECTION_TYPE_VIEWROOT) {
						return true;
					}
				}
			}
			return false;
		}
	}

	public void ignoreRenderThread(boolean ignore) {
		ignoreAppRenderThread = ignore;
	}

	// The chosen render tid is cached until resetLastResult() is called.
	public int getMostPossibleRenderTid(SystraceParser sp) {
		// Starts at 0 and the comparison below is strict, so an entry with zero frames is never
		// chosen, and of equal counts the first one iterated wins.
		long frameCount = 0;
		if (mRenderTid == -1) {
			synchronized (this) {
				HashMap<Integer, FrameInfo> eglMap = mData.get(TYPE_RT_EGL_SWAP_BUFFER);
				// When sp is null, fgPid stays 0 and the filter below skips every entry whose pid
				// is not 0; callers that pass null, such as updatePerFrameIdleInfo, rely on a tid
				// cached by an earlier call.
				int fgPid = 0;
				if (sp != null) {
					fgPid = sp.getActivityInfoParser().getCurrentFgPid();
				}
				if (eglMap != null) {
					Iterator iterator = eglMap.keySet().iterator();
					while (iterator.hasNext()) {
						Integer i = (Integer) iterator.next();
						FrameInfo fi = eglMap.get(i);
						if ((ignoreAppRenderThread && fi.comm.equals("RenderThread"))
								|| (fgPid != -1 && fgPid != fi.mPid)) {
							continue;
						}
						// Evaluates as (tag matches mPerFrameSortBy and pid really draws) or pid
						// is the foreground pid, since && binds tighter than ||.
						if (mPerFrameSortBy == getFrameDetectionFromTargetString(fi.targetString) && isPidReallyDraws(fi.mPid) || fi.mPid == fgPid) {
							long currFrameCount = fi.getFrameCount();

							System.out.println("getMostPossibleRenderTid :" + fi + ("framecount") + currFrameCount);
							if (frameCount < currFrameCount) {
								frameCount = currFrameCount;
								mRenderTid = i;
							}
						}
					}
				}
			}
		}
		System.out.println("getMostPossibleRenderTid : render tid-->" + mRenderTid);
		return mRenderTid;
	}

	/**
	 * Values of type above TYPE_MAX return null; the lookup itself always reads the eglSwapBuffers
	 * map.
	 */
	public FrameInfo getFrameInfoForTid(int tid, int type) {
		if (type > TYPE_MAX) {
			return null;
		}
		synchronized (this) {
			HashMap<Integer, FrameInfo> temp = mData.get(TYPE_RT_EGL_SWAP_BUFFER);
			if (temp != null) {
				return temp.get(tid);
			}
		}
		return null;
	}

	/**
	 * Branch order matters: the first tag found wins. Trace GPU completion fence contains GPU
	 * completion fence, so it must be tested first. Any matched tag returns true even when the
	 * detection type filters it out; false is returned only for lines that also fail the render
	 * cost check.
	 */
	public boolean handleLineIfNeeded(String line) {
		if (line.contains(CONTENT_EGLSWAP_BUFFER)) {
			if (mFrameDetectionType == FRAME_DETECTION_TYPE_EGLSWAPBUFFER) {
				handleEglSwapBuffer(line);
			}
		} else if (line.contains(CONTENT_PAGE_FLIPS)) {
			handlePageFlips(line);
		} else if (line.contains(TRACE_GPU_COMPLETION_FENCE)) {
			if (mFrameDetectionType == FRAME_DETECTION_TYPE_GPU)
				handleFrameMiscTrace(line, TYPE_RT_EGL_SWAP_BUFFER, "Trace");
		} else if (line.contains(VULKCAN_ACQUIRE_NEXT_IMG)) {
			handleFrameMiscTrace(line, TYPE_RT_EGL_SWAP_BUFFER, "AcquireNextImageKHR");
		} else if (line.contains(GPU_COMPLETION_FENCE_SIGNALED)) {
			if (mFrameDetectionType == FRAME_DETECTION_TYPE_GPU)
				handleFrameMiscTrace(line, TYPE_RT_EGL_SWAP_BUFFER, "GPU");
		} else if (line.contains(CHOREOGRAPHER)) {
			handleFrameMiscTrace(line, TYPE_RT_EGL_SWAP_BUFFER, "android.view.Choreographer$FrameHandler:");
		} else if (line.contains(CHOREOGRAPHER_PIXEL) && COMPA_PIXEL6) {
			handleFrameMiscTrace(line, TYPE_RT_EGL_SWAP_BUFFER, "traversal");
		} else if (line.contains(CONTENT_SF_COMPOS)) {
			handleSFCompos(line);
		} else {
			return handleRenderCostIfNeeded(line);
		}
		return true;
	}

	private void handlePageFlips(String line) {
		handleFrameMiscTrace(line, TYPE_SF_HANDLE_PAGE_FLIPS, FRAME_MISC_TAGS[TYPE_SF_HANDLE_PAGE_FLIPS]);
	}

	private void handleSFCompos(String line) {
		handleFrameMiscTrace(line, TYPE_SF_HANDLE_PAGE_FLIPS, FRAME_MISC_TAGS[2]);
	}

	private void handleEglSwapBuffer(String line) {
		handleFrameMiscTrace(line, TYPE_RT_EGL_SWAP_BUFFER, FRAME_MISC_TAGS[TYPE_RT_EGL_SWAP_BUFFER]);
	}

	public void updatePerFrameIdleInfo(HashMap<Integer, CpuIdleInfo> idleMap) {
		int currRender = getMostPossibleRenderTid(null);
		// A tid of 0 or less means no render thread was chosen, and an empty idle map leaves
		// nothing to add.
		if (currRender <= 0 || idleMap.size() <= 0) {
			return;
		}
		FrameInfo currFrameInfo = getFrameInfoForTid(currRender, TYPE_RT_EGL_SWAP_BUFFER);
		if (currFrameInfo != null) {
			Iterator iterator = currFrameInfo.mData.iterator();
			while (iterator.hasNext()) {
				FrameInfo.PerFrame p = (FrameInfo.PerFrame) iterator.next();
				// Skips frames whose start is still -1 or whose end is still 0.0.
				if (p.mFrameStart != -1.0 && p.mFrameEnd != 0.0) {
					Iterator iterator1 = idleMap.keySet().iterator();
					while (iterator1.hasNext()) {
						Integer cpu = (Integer) iterator1.next();
						CpuIdleInfo info = idleMap.get(cpu);
						Iterator iterator2 = info.mCpuIdleRecords.iterator();
						while (iterator2.hasNext()) {
							CpuIdleInfo.CpuIdleRecord r = (CpuIdleInfo.CpuIdleRecord) iterator2.next();
							// Drops idle records with no start or end, and those with negative or
							// very long durations, the limit being 5,000,000 µs, which is 5 s.
							if (r.idleStart == -1.0 || r.idleEnd == 0.0
									|| r.idleDurationUs < 0L
									|| r.idleDurationUs >= 5000000L) {
								continue;
							}
							// Records that end before the frame starts, or start after it ends, do
							// not overlap it. Timestamps are in seconds.
							if (r.idleStart > p.mFrameEnd || r.idleEnd < p.mFrameStart) {
								continue;
							}

							long idleUs = 0;
							if (r.idleStart >= p.mFrameStart && r.idleEnd <= p.mFrameEnd) {
								idleUs = r.idleDurationUs;
								p.addIdleInfo(cpu, idleUs);
							} else if (r.idleStart <= p.mFrameStart && r.idleEnd >= p.mFrameEnd) {
								idleUs = p.mFrameDuration;
								p.addIdleInfo(cpu, idleUs);
							} else {
								// partial overlap, seconds converted to microseconds
								if (r.idleEnd >= p.mFrameStart && r.idleStart <= p.mFrameStart) {
									// Example: frame 10.000–10.016 s and idle 9.990–10.005 s give
									// 1e6 × 10.005 − 1e6 × 10.000 = 5000 µs.
									idleUs = (long) (1E06 * r.idleEnd
											- 1E06 * p.mFrameStart);
								} else {
									idleUs = (long) (1E06 * p.mFrameEnd
											- 1E06 * r.idleStart);
								}
								p.addIdleInfo(cpu, idleUs);
							}
						}
					}
				}
			}
			// Runs after every frame has its per-CPU idle time, so the totals cover the whole
			// timeline.
			currFrameInfo.updateTotalCpuIdleInfo(idleMap);
		}
	}

	private boolean isThreadIdInCandidateList(int threadId, ArrayList<TaskScheduleInfo> taskScheduleInfoList) {
		if (taskScheduleInfoList != null) {
			for (TaskScheduleInfo info : taskScheduleInfoList) {
				if (info.tid == threadId) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Keeps only the perf record lists whose thread id appears in the schedule list; tids with no
	 * list are left out.
	 */
	private HashMap<Integer, ArrayList<SimplePerfRecordParser.SimplePerfRecord>> genCandidatePerfData
			(ArrayList<TaskScheduleInfo> taskScheduleInfoList,
			 HashMap<Integer, ArrayList<SimplePerfRecordParser.SimplePerfRecord>> perfData) {
		HashMap<Integer, ArrayList<SimplePerfRecordParser.SimplePerfRecord>> out = new HashMap<>();
		Iterator iterator = taskScheduleInfoList.iterator();
		while (iterator.hasNext()) {
			TaskScheduleInfo info = (TaskScheduleInfo) iterator.next();
			ArrayList<SimplePerfRecordParser.SimplePerfRecord> list = perfData.get(info.tid);
			if (list != null) {
				out.put(info.tid, list);
			}
		}
		return out;
	}

	/**
	 * A tid seen for the first time starts its scan at index 0, and that 0 is stored.
	 */
	private int getLastFoundIndexForTid(int tid) {
		Integer index = lastFoundIndexMap.get(tid);
		if (index == null) {
			index = 0;
			lastFoundIndexMap.put(tid, index);
		}
		return index.intValue();
	}

	private void updateLastFoundIndexForTid(int tid, int newIndex) {
		lastFoundIndexMap.put(tid, newIndex);
	}

	public void updatePerFramePerfInfo(SystraceParser sParser, ArrayList<TaskScheduleInfo> taskScheduleInfoList,
									   HashMap<Integer, ArrayList<SimplePerfRecordParser.SimplePerfRecord>> perfData) {
		System.out.println("updatePerFramePerfInfo ...");
		long now = System.currentTimeMillis();
		int currRender = getMostPossibleRenderTid(sParser);
		// Any perf data found is attached only to frames of the chosen render tid.
		if (currRender > 0 && taskScheduleInfoList.size() > 0) {
			HashMap<Integer, ArrayList<SimplePerfRecordParser.SimplePerfRecord>> tempPerfData = perfData;
			FrameInfo currFrameInfo = getFrameInfoForTid(currRender, TYPE_RT_EGL_SWAP_BUFFER);
			Iterator iterator = currFrameInfo.mData.iterator();
			while (iterator.hasNext()) {
				FrameInfo.PerFrame p = (FrameInfo.PerFrame) iterator.next();
				if (p.mFrameStart != -1.0 && p.mFrameEnd != 0.0) {
					Iterator iterator1 = tempPerfData.keySet().iterator();
					while (iterator1.hasNext()) {
						Integer threadId = (Integer) iterator1.next();
						ArrayList<SimplePerfRecordParser.SimplePerfRecord> records = tempPerfData.get(threadId);
						// The scan resumes where the last match for this thread was removed, so
						// records earlier than that are never checked again, even if a later frame
						// could include them.
						for (int i = getLastFoundIndexForTid(threadId); i < records.size(); ++i) {
							SimplePerfRecordParser.SimplePerfRecord r = records.get(i);
							// Records outside the frame are skipped with continue rather than
							// break, so the rest of the list is still scanned.
							if (p.mFrameStart > r.timeStamp
									|| p.mFrameEnd < r.timeStamp) {
								continue;
							}
							// consumed records are removed so later frames scan less
							p.addPerfInfo(r.threadId, r.file, r.symbol);
							++currFrameInfo.mTotalPerfCount;
							// Removing the record and stepping i back keeps the next record from
							// being skipped; max(i, 0) stops a removal at index 0 from storing -1.
							records.remove(i);
							--i;
							updateLastFoundIndexForTid(threadId, Math.max(i, 0));
						}
					}
				}
			}
		}
		System.out.println("updatePerFramePerfInfo done, cost " + 1F * (System.currentTimeMillis() - now) / 1000F + "s");
	}

	public void updatePerFrameRunningInfo(SystraceParser sParser, ArrayList<TaskScheduleInfo> taskScheduleInfoList) {
		System.out.println("updatePerFrameRunningInfo ...");
		long now = System.currentTimeMillis();
		int currRender = getMostPossibleRenderTid(sParser);
		CpuFreqParser freqParser = sParser.getCpuFreqParser();
		GpuInfoParser gpuParser = sParser.getGpuInfoParser();
		if ((currRender > 0) && taskScheduleInfoList.size() > 0) {
			FrameInfo currFrameInfo = getFrameInfoForTid(currRender, TYPE_RT_EGL_SWAP_BUFFER);
			if (currFrameInfo != null) {
				Iterator iterator = currFrameInfo.mData.iterator();
				while (iterator.hasNext()) {
					FrameInfo.PerFrame p = (FrameInfo.PerFrame) iterator.next();
					if (p.mFrameStart != -1.0 && p.mFrameEnd != 0.0) {
						double avgFreq = 0;
						int c;
						// Each scale factor stays 1.0, so updateRunningInfoScaled gets unscaled
						// factors for every cluster.
						double[] freqScaleFactor = new double[SystraceParser.getClusterCount()];
						for (c = 0; c < SystraceParser.getClusterCount(); ++c) {
							// Stores the average frequency over the frame window for each cluster,
							// using the cluster leader CPU that SystraceParser gives for c.
							p.mClusterFreq[c] = freqParser.getAvgFreqForClusterSequenceLy(p.mFrameStart,
									p.mFrameEnd,
									SystraceParser.getClusterLeader(c));
							avgFreq = p.mClusterFreq[c];
							freqScaleFactor[c] = 1.0d;
						}
						gpuParser.updateGpuInfoForFrame(p);
						Iterator iterator1 = taskScheduleInfoList.iterator();
						while (iterator1.hasNext()) {
							TaskScheduleInfo ti = (TaskScheduleInfo) iterator1.next();
							Iterator iterator2 = ti.mTaskScheduledRecords.iterator();
							while (iterator2.hasNext()) {
								TaskScheduleInfo.TaskScheduledStatusRecord r = (TaskScheduleInfo.TaskScheduledStatusRecord) iterator2.next();
								// Skips records with no begin or end.
								if (r.begin == -1.0 || r.end == 0.0) {
									continue;
								}

								// Each task's records must be in ascending begin order, because
								// the first one that starts after the frame stops the scan for
								// that task.
								if (r.begin > p.mFrameEnd) break;

								if (r.end < p.mFrameStart) {
									continue;
								}
								long runningUs = 0;
								double statusBegin = 0;
								// Running time is charged to the cluster of the CPU the record ran
								// on.
								int c2 = SystraceParser.getClusterByCpuid(r.cpu);
								if (r.begin >= p.mFrameStart && r.end <= p.mFrameEnd) {
									runningUs = r.durationUs;
									statusBegin = r.begin;
									p.addTaskSchedInfo(c2, ti.pid, ti.tid,
											runningUs, r.taskStatus, ti.comm,
											statusBegin);
								} else if (r.begin <= p.mFrameStart && r.end >= p.mFrameEnd) {
									// The record covers the whole frame, so the full frame
									// duration is charged from the frame start.
									runningUs = p.mFrameDuration;
									statusBegin = p.mFrameStart;
									p.addTaskSchedInfo(c2, ti.pid, ti.tid,
											runningUs, r.taskStatus, ti.comm,
											statusBegin);
								} else {
									// partial overlap, seconds converted to microseconds
									if (r.end >= p.mFrameStart && r.begin <= p.mFrameStart) {
										// Example: frame 5.000–5.016 s and a record 4.990–5.004 s
										// give 4000 µs, counted from 5.000.
										runningUs = (long) (1E06 * r.end
												- 1E06 * p.mFrameStart);
										statusBegin = p.mFrameStart;
									} else {
										runningUs = (long) (1E06 * p.mFrameEnd
												- 1E06 * r.begin);
										statusBegin = r.begin;
									}
									p.addTaskSchedInfo(c2, ti.pid, ti.tid,
											runningUs, r.taskStatus, ti.comm,
											statusBegin);
								}
							}
						}
						// Runs after every task's records for this frame are added.
						p.updateRunningInfoScaled(freqScaleFactor);
					}
				}
				currFrameInfo.updateTotalTasksRunningInfo(taskScheduleInfoList);
				System.out.print("");
			}
		}
		System.out.println("updatePerFrameRunningInfo done, cost " + 1F * (System.currentTimeMillis() - now) / 1000F + "s");
	}

	/**
	 * Must be called before a new trace is parsed; otherwise old entries and the cached tid stay
	 * in place.
	 */
	public void resetLastResult() {
		synchronized (this) {
			mData = new HashMap<>();
			mRenderTid = -1;
			lastFoundIndexMap = new HashMap<>();
		}
	}

	/**
	 * Only counter lines that carry the GPU completion text are handled; all other lines return
	 * false to handleLineIfNeeded.
	 */
	private boolean handleRenderCostIfNeeded(String line) {
		if (line.contains(TRACE_MARK_C) && line.contains(GPU_COMPLETION)) {
			handleRenderCost(line);
			return true;
		}
		return false;
	}

	private void handleRenderCost(String line) {
		String[] temp = line.split(" ");
		int timeStampIdx = -1;
		double timeStamp = -1;
		int pid = -1;
		int fenceValue = -1;

		if (temp == null || temp.length < 1) {
			return;
		}
		try {
			for (int i = 0; i < temp.length; ++i) {
				String str = temp[i];
				if (str.startsWith("tracing_mark_write")) {
					timeStampIdx = i - 1;
				}
				// Example: the token C|1200|GPU becomes C:1200:GPU, and element 1 gives pid 1200.
				if (str.startsWith("C|")) {
					String[] tempPid = str.replace("|", ":").split(":");
					pid = Integer.valueOf(tempPid[1]);
				}
				// Example: the token completion|57 gives fence value 57; a non-numeric value
				// throws, and the catch below logs the line and drops it.
				if (str.startsWith("completion|")) {
					fenceValue = Integer.valueOf(str.replace("completion|", "").trim());
				}
			}
			// Index 0 is not accepted, so a line that begins with the marker token keeps timestamp
			// -1.
			if (timeStampIdx > 0 && timeStampIdx < temp.length) {
				timeStamp = Double.valueOf(temp[timeStampIdx].replace(":", "").trim());
			}
			// Lines with no C| token carry no pid and change nothing.
			if (pid != -1) {
				updateRenderCostForPid(pid, TYPE_RT_EGL_SWAP_BUFFER, timeStamp, fenceValue);
			}
		} catch (Exception e) {
			System.out.println("error handleFrameMiscTrace:" + line);
			e.printStackTrace();
		}
	}

	/**
	 * Example: the tokens RenderThread-1234, 100.123456: and tracing_mark_write:, followed by
	 * B|1200|eglSwapBuffers, give tid 1234, comm RenderThread, timestamp 100.123456 and pid 1200.
	 */
	private void handleFrameMiscTrace(String line, int type, String targetString) {
		String[] temp = line.split(" ");
		int timeStampIdx = -1;
		double timeStamp = -1;
		int pid = -1;
		int tid = -1;
		String comm = "";
		if (temp == null || temp.length < 1) {
			return;
		}
		if (type > TYPE_MAX) {
			return;
		}
		try {
			for (int i = 0; i < temp.length; ++i) {
				String str = temp[i];
				if (str.startsWith("tracing_mark_write")) {
					// the timestamp token precedes the tracing_mark_write token
					timeStampIdx = i - 1;
				}
				// The tag and B| must sit in the same space-free token; the pid is the text
				// between B| and the last bar.
				if (str.contains(targetString) && str.contains("B|")) {
					String sub = str.substring(str.indexOf("B|") + 2, str.lastIndexOf("|"));
					pid = Integer.valueOf(sub);
				}
				// Only the first token with a dash is used: the last piece is the tid and the
				// first piece is comm, so a name that itself holds a dash keeps only its part
				// before the first dash.
				if (str.contains("-") && tid == -1) {
					String[] temp2 = str.split("-");
					if (temp2 != null && temp2.length > 1) {
						tid = Integer.valueOf(temp2[temp2.length - 1]);
						comm = temp2[0];
					}
				}
			}
			if (timeStampIdx > 0 && timeStampIdx < temp.length) {
				timeStamp = Double.valueOf(temp[timeStampIdx].replace(":", "").trim());
			}
			// The pid must be found before anything is stored; a line with no dash token keeps tid
			// -1, which is used as the key.
			if (pid != -1) {
				FrameInfo fi = getOrCreateFrameInfo(tid, pid, type);
				fi.type = type;
				fi.comm = comm;
				fi.targetString = targetString;
				// The fields are rewritten on every line, so the entry keeps the comm and tag of
				// the most recent line for that tid.
				fi.updateFrameInfo(timeStamp);
			}
		} catch (Exception e) {
			System.out.println("error handleFrameMiscTrace:" + line);
			e.printStackTrace();
		}
	}
}
