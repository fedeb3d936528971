/*
 * Estimates steady-state temperatures from per-component power values, using a linear coefficient
 * matrix loaded from a tab-separated file. The outer class fills in missing cluster inputs and
 * hands the work to the nested matrix. The matrix builds a sixteen-entry power vector, either from
 * fixed defaults or from a per-scene row. It then evaluates each named row as ambient plus the
 * weighted sum of that vector. Maximum temperature takes the largest result over all ordinary
 * rows, shell temperature the largest of three specific rows, and the matrix is read once per
 * instance at construction.
 */
package com.velriren;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class ThermalProjection {

    /**
     * Built during instance initialization from a path relative to the working directory; it is
     * null when the file does not exist, which makes the four calc methods below return 0.
     */
    ThermalSteadyMatrix mThermalSteadyMatrix = ThermalSteadyMatrix.createFromeFile(CONFIG_PATH);
    /**
     * Ambient temperature supplied by the list-based overloads and by main.
     */
    public final static float DEFAULT_ROM_TEMP = 25;
    final static String CONFIG_PATH = "thermal/z3thermal";
    public ThermalProjection() {
    }

    /**
     * Pads the caller's list in place with zeros until it holds five cluster values, so a
     * two-entry list gains three zeros; entries past the fifth are ignored. A null list yields 0.
     */
    public float calcMaxTemp(ArrayList<Float> in ,String scene,int fps){
        if(in != null){
            int size = in.size();
            for(int i = 0 ;i< (5- size);i++){
                in.add(0.f);
            }
            return calcMaxTemp(DEFAULT_ROM_TEMP, in.get(0),in.get(1),in.get(2),in.get(3),in.get(4),scene,fps);
        }
        return 0;
    }

    /**
     * Same padding rule as calcMaxTemp above, but the result comes from the three shell rows.
     */
    public float calcShellTemp(ArrayList<Float> in ,String scene,int fps){
        if(in != null){
            int size = in.size();
            for(int i = 0 ;i< (5- size);i++){
                in.add(0.f);
            }
            return calcShellTemp(DEFAULT_ROM_TEMP, in.get(0),in.get(1),in.get(2),in.get(3),in.get(4),scene,fps);
        }
        return 0;
    }

    /**
     * Returns 0 when the matrix failed to load; scene and fps decide how the non-cluster entries
     * are filled, as described at createPowerInput.
     */
    public float calcMaxTemp(float env,float c0,float c1,float c2 ,float c3,float c4,String scene,int fps){
        if(mThermalSteadyMatrix != null){
            ArrayList<Float> in = mThermalSteadyMatrix.createPowerInput(c0,c1,c2,c3,c4,scene,fps);
            return mThermalSteadyMatrix.calcMaxTemp(env,in);
        }
        return 0;
    }

    public float calcShellTemp(float env,float c0,float c1,float c2 ,float c3,float c4,String scene,int fps){
        if(mThermalSteadyMatrix != null){
            ArrayList<Float> in = mThermalSteadyMatrix.createPowerInput(c0,c1,c2,c3,c4,scene,fps);
            return mThermalSteadyMatrix.calcShellTemp(env,in);
        }
        return 0;
    }



    /**
     * Holds two maps keyed by the first field of each file line: rows whose name starts with
     * scene_config give the default power vector for a scene and frame rate, and all other rows
     * are temperature coefficient rows. The index constants give each component's position in a
     * sixteen-entry vector, from 0 through MAX_INDEX.
     */
    static class ThermalSteadyMatrix {
        final static int CLUSTER_0 = 0;
        final static int CLUSTER_1 = 1;
        final static int CLUSTER_2 = 2;
        final static int CLUSTER_3 = 3;
        final static int CLUSTER_4 = 4;
        final static int GPU = 5;
        final static int DSS = 6;
        final static int DMC = 7;
        final static int CACHE = 8;
        final static int DDRSRC = 9;
        final static int SOC_OTHER = 10;
        final static int RF = 11;
        final static int PMIC = 12;
        final static int BATTERY = 13;
        final static int DDIC = 14;
        final static int PANEL = 15;
        final static int MAX_INDEX = PANEL;

        HashMap<String, Row> mRows = new HashMap<>();
        HashMap<String, Row> mSceneDefaultConfig = new HashMap<>();

        /**
         * Looks up a row named from the upper-cased scene and fps, so scene gb at 60 gives
         * scene_config_GB_60. Returns the stored row's own list, or null when no such row was
         * read.
         */
        public ArrayList<Float> getTempInRow(int fps,String scene){
            String name = "scene_config_"+scene.toUpperCase()+"_"+fps;
            Row r = mSceneDefaultConfig.get(name);
            if(r != null){
                return r.mData;
            }
            return null;
        }

        /**
         * An empty scene selects the fixed values for entries 5 through 15. Any other scene uses
         * its stored row, whose first five entries are overwritten with the cluster values;
         * because that list belongs to the cached row, the new values remain in it for later
         * calls. Returns null when the scene row is missing or lacks sixteen entries, which the
         * matrix calc methods then answer with 0.
         */
        ArrayList<Float> createPowerInput(float c0,float c1,float c2,float c3,float c4,String scene,int fps) {
            if (scene.equals("")) {
                ArrayList<Float> templist = new ArrayList<Float>();
                templist.add(c0);
                templist.add(c1);
                templist.add(c2);
                templist.add(c3);
                templist.add(c4);
                templist.add(0.716f); //gpu
                templist.add(0.1f); // dss
                templist.add(0.135f); //dmc
                templist.add(0.146f); //cache
                templist.add(0.258f); // ddrsrc
                templist.add(0.606f); //soc_other
                templist.add(0.215f); //rf
                templist.add(0.702f); //pmic
                templist.add(0.1f);//battery
                templist.add(0.2f);//ddic
                templist.add(0.4f);//panle
                return templist;
            } else {
                ArrayList<Float> templist = getTempInRow(fps,scene);
                if(templist !=null && templist.size() == (MAX_INDEX+1)){
                    templist.set(CLUSTER_0,c0);
                    templist.set(CLUSTER_1,c1);
                    templist.set(CLUSTER_2,c2);
                    templist.set(CLUSTER_3,c3);
                    templist.set(CLUSTER_4,c4);
                    return templist;
                }
             }
             return null;
        }

        /**
         * One parsed file line: its name and its numeric fields in file order.
         */
        static class Row {
            ArrayList<Float> mData;
            String mRowName;

            Row() {
                mData = new ArrayList<>();
                mRowName = "";

            }

            /**
             * Returns env plus the dot product of this row with the input; coefficients 2 and 3
             * with inputs 0.5 and 1 at env 25 give 25 + 1 + 3 = 29. A null or differently sized
             * input prints a message and returns -1.
             */
            public float calcTempture(float env, ArrayList<Float> in) {
                if (in != null && in.size() == mData.size()) {
                    float sum = 0;

                    for (int i = 0; i < mData.size(); i++) {
                        sum += mData.get(i) * in.get(i);
                    }

                    return sum + env;

                }
                System.out.println("error in calcTempture, size not match");
                return -1;
            }

            /**
             * Expects exactly MAX_INDEX + 2, that is seventeen, tab-separated fields: the name,
             * then sixteen numbers. Any other count returns null so the loader skips the line,
             * while a non-numeric field throws from parseFloat.
             */
            public static Row createFromString(String content){
                Row r = new Row();

                String[] temp = content.split("\t");
                if(temp.length != (MAX_INDEX + 2)){
                    System.out.println("error in createFromString, size not match :"+content);
                    return null;
                }

                r.mRowName = temp[0];
                for(int i = 1;i<temp.length;i++){
                    r.mData.add(Float.parseFloat(temp[i]));
                }

                return r;
            }

        }

        /**
         * Starts the running maximum at 0, so when no row yields a positive value, including when
         * no rows were loaded, the result is 0; a -1 from a size mismatch is hidden the same way.
         */
        public float calcMaxTemp(float env, ArrayList<Float> in) {
            if (in != null && in.size() == 16) {
                float max = 0;
                for (Row r : mRows.values()) {
                    float temp =r.calcTempture(env, in);
                    if(temp > max){
                        max = temp;
                    }
                }
                return max;
            }
            return 0;
        }

        /**
         * Takes the highest of the three named rows, each of which must have been loaded because
         * the results of get are used directly.
         */
        public float calcShellTemp(float env, ArrayList<Float> in) {
            if (in != null && in.size() == 16) {
                float battCover = mRows.get("BATT-COVER.1").calcTempture(env, in);

                float conner = mRows.get("corner").calcTempture(env, in);
                float LCM = mRows.get("LCM").calcTempture(env, in);

                return Math.max(Math.max(battCover,conner),LCM);
            }
            return 0;
        }

        /**
         * Reads the file as UTF-8 line by line; lines that fail the field count are skipped, and a
         * later line with the same name replaces an earlier one. A missing file returns null,
         * whereas an exception during reading prints its trace and returns the matrix with the
         * rows read so far.
         */
        public static ThermalSteadyMatrix createFromeFile(String fileName){
            BufferedReader reader = null;
            ThermalSteadyMatrix r = new ThermalSteadyMatrix();
            try {
                if(!new File(fileName).exists()){
                    return null;
                }
                FileInputStream fis =
                        new FileInputStream(fileName);
                InputStreamReader fsr =
                        new InputStreamReader(fis, "utf-8");
                reader = new BufferedReader(fsr);
                String line;
                // 逐行读取，处理每行内容
                while ((line = reader.readLine()) != null) {
                    Row row =  Row.createFromString(line);
                    if(row != null){
                        if(row.mRowName.startsWith("scene_config")){
                            r.mSceneDefaultConfig.put(row.mRowName,row);
                        }else{
                            r.mRows.put(row.mRowName,row);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        // Close failures are swallowed so they cannot replace the matrix being
                        // returned.
                        reader.close();
                    } catch (Exception e) {
                    }
                }
            }

            return r;
        }
    }



    /**
     * Prints a table of temperatures over a range of frequencies, feeding each table power as the
     * fifth cluster input, with the other four at zero, for scene gb at 60 fps.
     */
    public static void main(String []args){
        ThermalProjection tp = new ThermalProjection();

        HashMap<Float,Float> freqPowerTable = new HashMap<>();
        freqPowerTable.put(2400.f,1.170e3f);
        freqPowerTable.put(2500.f,1.279e3f);
        freqPowerTable.put(2600.f,1.45291e3f);
        freqPowerTable.put(2700.f,1.61999e3f);
        freqPowerTable.put(2800.f,1.79897e3f);
        freqPowerTable.put(2900.f,1.99026e3f);
        freqPowerTable.put(3000.f,2.19428e3f);
        freqPowerTable.put(3100.f,2.41142e3f);
        freqPowerTable.put(3200.f,2.64211e3f);
        freqPowerTable.put(3300.f,2.93686e3f);

       System.out.println("ELP1Freq(mHz) \t Power(mw)\t Temp(C) \t ShellTemp(C)");
        // HashMap iteration does not follow frequency order, so the rows may print unsorted.
        for (Float freq:freqPowerTable.keySet()){
            float power = freqPowerTable.get(freq);
            // Divides the milliwatt figure by 1000, so 1170 becomes 1.17.
            float temp = tp.calcMaxTemp(ThermalProjection.DEFAULT_ROM_TEMP,0,0,0,0,power/1000,"gb",60);
            float shellTemp = tp.calcShellTemp(ThermalProjection.DEFAULT_ROM_TEMP,0,0,0,0,power/1000,"gb",60);
             System.out.println(freq+"\t" +power+"\t" +temp+"\t" +shellTemp);
        }
    }
 }
