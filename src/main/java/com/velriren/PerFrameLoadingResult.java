/*
 * Holds per-frame task running times, turns them into power results, and saves or restores them as
 * text. Frames arrive through addFrame, appendFrames or the line readers. updateFramePower sorts
 * each frame, runs the energy model on it and feeds every result into a PowerAnalysisResult before
 * calling its doAnalysis. For two runs, mergeFrameStats must run first: it pairs this object's
 * frames with another object's frames into MergedFrame objects, and updateMergedFramePower then
 * analyses the merged times. dumpToFile writes a header line and then one line per frame; the
 * restore methods read frame lines back until a "/>" line or the end of input.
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

public class PerFrameLoadingResult {
    public static final String TAG = "PerFrameLoadingResult";
    ArrayList<Frame> mFrames = new ArrayList<>();
    ArrayList<MergedFrame> mMergedFrames = new ArrayList<>();

    /**
     * Adds the other object's Frame references, not copies, to the end of this list; the other
     * object's merged frames are not taken.
     */
    public void appendFrames(PerFrameLoadingResult frames) {
        this.mFrames.addAll(frames.mFrames);
    }

    public void addFrame(Frame f) {
        mFrames.add(f);
    }

    /**
     * Each frame is sorted in place before analysis, so mFrames is left in descending running-time
     * order. doAnalysis averages everything addPower gathered, so this should run once per
     * totalPower object.
     */
    public void updateFramePower(PowerAnalysisResult totalPower, String scene, int fps) {
        EnergyAnalysis ea = EnergyAnalysis.getNewInstance();
        for(Frame f : mFrames) {
            EASSimulation.PowerResult result = new EASSimulation.PowerResult();
            f.sort();
            ea.analysisPerFrameEnergy(f, result);
            totalPower.addPower(result);
        }
        totalPower.doAnalysis(scene, fps);
    }

    /**
     * Needs mergeFrameStats to have filled mMergedFrames first; energy comes from each merged
     * frame's per-index maximum times, not from its inherited list.
     */
    public void updateMergedFramePower(PowerAnalysisResult totalPower,
                                       PowerAnalysisResult totalPowerSlave,
                                       String scene, int fps) {
        EnergyAnalysis ea = EnergyAnalysis.getNewInstance();
        for(MergedFrame f: mMergedFrames) {
            EASSimulation.PowerResult result = new EASSimulation.PowerResult();
            f.sort();
            ea.analysisPerFrameEnergy(f.mMergedTaskRunningTimeUs, result);
            totalPower.addPower(result);
        }
        // The slave run's total is attached to the merged total before doAnalysis runs on it.
        totalPower.mTotal.slave = totalPowerSlave.mTotal;
        totalPower.doAnalysis(scene, fps);
    }

    /**
     * Pairs each frame of the longer frame list with a frame of the shorter one, and appends a
     * MergedFrame for every index of the longer list.
     */
    public void mergeFrameStats(PerFrameLoadingResult slaveFrame, int slaveFps) {
        int masterSize = this.mFrames.size();
        int slaveSize = slaveFrame.mFrames.size();
        System.out.println("mergeFrameStats frame master size: "+masterSize +
                ", slave size: "+slaveSize+" fps@"+slaveFps);

        // Because the test is strict, equal sizes make the slave list the longer one.
        ArrayList<Frame> bf = (masterSize > slaveSize) ? this.mFrames : slaveFrame.mFrames;
        ArrayList<Frame> lf = (masterSize > slaveSize) ? slaveFrame.mFrames : this.mFrames;
        int ls = Math.min(masterSize, slaveSize);
        int bs = Math.max(masterSize, slaveSize);

        for(int i = 0;i < bs; i++) {
            // i % ls wraps the shorter list. With 5 master frames and 3 slave frames this gives 5
            // merged frames, paired with slave frames 0, 1, 2, 0, 1. Each call appends, so a
            // second call doubles mMergedFrames.
            mMergedFrames.add(new MergedFrame(bf.get(i)).merge(lf.get(i%ls)));
        }
        System.out.println("mergeFrameStats final frame size: "+this.mMergedFrames.size());
    }

    public static class Frame {
        ArrayList<Integer> mTaskUtil = new ArrayList<>();
        ArrayList<Float> mTaskRunningTimeUs = new ArrayList<>();

        public void writeToFile(BufferedWriter writer) throws IOException {
            String str = Util.storeToString(Frame.class.getName(), this);
            writer.write(str);
            writer.newLine();
        }

        public Frame() {}

        /**
         * Copies the given times into this frame's own list, so later changes to task2 don't reach
         * the frame.
         */
        public Frame(ArrayList<Float> task2) {
            mTaskRunningTimeUs.clear();
            mTaskRunningTimeUs.addAll(task2);
        }

        /**
         * Orders running times from largest to smallest: the comparator returns r minus l, scaled
         * by 1000 and truncated to int. For l=2.5 and r=3.0 it returns 500, placing 3.0 first;
         * times closer than 0.001 compare as equal.
         */
        public void sort() {
            mTaskRunningTimeUs.sort(new Comparator<Float>() {
                @Override
                public int compare(Float l, Float r) {
                    return (int)(1000 * r - 1000 * l);
                }
            });
        }

        public void addRunningTime(float timeUs) {
            mTaskRunningTimeUs.add(timeUs);
        }

        public static Frame createFromString(String line) {
            return (Frame) Util.createFromString(line);
        }
    }

    /**
     * Non-static inner class, so each instance belongs to a PerFrameLoadingResult. The constructor
     * shares the source frame's list by reference instead of copying it.
     */
    public class MergedFrame extends Frame{

        public MergedFrame(Frame f) {
            this.mTaskRunningTimeUs = f.mTaskRunningTimeUs;
        }

        /**
         * merge fills all three lists: the merged list gets the per-index maximum times, the M
         * list repeats them, and the S list collects the longer side's times walked against each
         * maximum.
         */
        ArrayList<Float> mMergedTaskRunningTimeUs = new ArrayList<>();
        ArrayList<Float> mOriginMTaskRunningTimeUs = new ArrayList<>();
        ArrayList<Float> mOriginSTaskRunningTimeUs = new ArrayList<>();
        /**
         * Compares the two frames index by index up to the shorter length, keeps the larger time
         * at each index and records how the longer list's times accumulate against it. Returns
         * this so the call can be chained after the constructor.
         */
        public MergedFrame merge(Frame slaveFrame) {
            int masterSize = this.mTaskRunningTimeUs.size();
            int slaveSize = slaveFrame.mTaskRunningTimeUs.size();

            // Here a tie keeps the master list as the longer one, unlike the strict test in
            // mergeFrameStats.
            ArrayList<Float> bf = (masterSize >= slaveSize) ? this.mTaskRunningTimeUs : slaveFrame.mTaskRunningTimeUs;
            ArrayList<Float> lf = (masterSize >= slaveSize) ? slaveFrame.mTaskRunningTimeUs : this.mTaskRunningTimeUs;

            int ls = Math.min(masterSize, slaveSize);
            int bs = Math.max(masterSize, slaveSize);

            for(int i = 0; i < ls; i++) {
                System.out.println("mergeFrame little frame time: "+lf.get(i));
            }
            float temp_sum = 0;
            float temp_1 = 0;

            // Only the first ls indices get a merged time; further entries of the longer list
            // appear only in the S list.
            for(int i = 0; i < ls; i++) {
                float maxTime = Math.max(lf.get(i), bf.get(i));
                mMergedTaskRunningTimeUs.add(maxTime);
                mOriginMTaskRunningTimeUs.add(maxTime);
                if(temp_1 != 0) {
                    mOriginSTaskRunningTimeUs.add(temp_1);
                    temp_1 = 0;
                }
                // The walk restarts at j=i for every index and stops once the running sum passes
                // maxTime. Trace with bf=[4,3,2] and lf=[5,1]. At i=0, maxTime is 5: the walk adds
                // 4 (sum 4) and 3 (sum 7), then stops at j=2 because 7>5 and there is no j+1. At
                // i=1, maxTime is 3: the walk adds 3 and 2. The result is merged [5,3] and S
                // [4,3,3,2].
                for(int j = i; j < bs; j++) {
                    if(temp_sum <= maxTime) {
                        temp_sum += bf.get(j);
                        mOriginSTaskRunningTimeUs.add(bf.get(j));
                    } else {
                        // Records the overshoot as maxTime - temp_sum, which is below zero. It
                        // also stores temp_sum + bf[j+1] - maxTime in temp_1, which is added to
                        // the S list at the start of the next index.
                        if(j + 1 < bs) {
                            mOriginSTaskRunningTimeUs.add(maxTime - temp_sum);
                            temp_1 = temp_sum + bf.get(j + 1) - maxTime;
                        }
                        break;
                    }
                }
                temp_sum = 0;
            }
            return this;
        }

        @Override
        public void sort() {
            mMergedTaskRunningTimeUs.sort(new Comparator<Float>() {
                @Override
                public int compare(Float l, Float r) {
                    return (int)(1000 * r - 1000 * l);
                }
            });
        }

        @Override
        public void writeToFile(BufferedWriter writer) throws IOException {
            String str = Util.storeToString(MergedFrame.class.getName(), this);
            writer.write(str);
            writer.newLine();
        }

    }



    /**
     * Treats startLine, already read by the caller, as the first line, then reads until a "/>"
     * line or the end of the stream. The reader is left open for the caller.
     */
    public static PerFrameLoadingResult restoreFromFile(String startLine, BufferedReader reader)
        throws IOException {
        PerFrameLoadingResult r = new PerFrameLoadingResult();
        handleLine(r, startLine);
        String line;
        while((line = reader.readLine()) != null) {
            if(handleLine(r, line)) {
                break;
            }
        }
        return r;
    }

    /**
     * Only lines beginning with "<" and Frame's binary name,
     * com.velriren.PerFrameLoadingResult$Frame, become frames. The header written by
     * dumpToFileInner doesn't match that prefix and is ignored like any other line. Returns true
     * only for a line that is exactly "/>".
     */
    private static boolean handleLine(PerFrameLoadingResult r, String line) {
        if(line.startsWith("<"+ Frame.class.getName())) {
            Frame f = Frame.createFromString(line);
            r.mFrames.add(f);
        } else if(line.equals("/>")) {
            // last line
            return true;
        }
        return false;
    }

    public void handleLine(String line) {
        handleLine(this, line);
    }

    /**
     * Returns null when the file doesn't exist. Any exception while reading is printed, and the
     * frames read up to that point are still returned.
     */
    public static PerFrameLoadingResult restoredFromFile(String fileName) {
        PerFrameLoadingResult r = new PerFrameLoadingResult();
        BufferedReader reader = null;
        try {
            File file = new File(fileName);
            if(file.exists()) {
                FileInputStream fileInputStream = new FileInputStream(fileName);
                InputStreamReader inputStreamReader;
                inputStreamReader = new InputStreamReader(fileInputStream, "utf-8");
                reader = new BufferedReader(inputStreamReader);
                String line;
                while ((line = reader.readLine()) != null) {
                    if(handleLine(r, line)) {
                        break;
                    }
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return r;
    }

    /**
     * Writes no closing line, so a caller can add more content to the same writer after the
     * frames.
     */
    public void dumpToFileInner(BufferedWriter wr) throws IOException {
        wr.write("<"+ PerFrameLoadingResult.class.getName());
        wr.newLine();
        for(Frame f : mFrames) {
            f.writeToFile(wr);
        }
    }

    /**
     * append is passed to FileOutputStream, so false starts the file anew. Failures are only
     * printed, and a blank line follows the frames.
     */
    public void dumpToFile(boolean append, String fileName) {
        try {
            FileOutputStream fos = new FileOutputStream(fileName, append);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "utf-8");
            BufferedWriter wr = new BufferedWriter(osw);
            dumpToFileInner(wr);
            wr.newLine();
            wr.flush();
            wr.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
