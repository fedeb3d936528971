/*
 * Writes plot parameters as Python assignment lines into a target file, then passes that file to
 * Util.copyFile with a base helper script. The short overload only unpacks a MatPlotParams into
 * the long one.
 */
package com.velriren;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class PythonSourceGen {

	public static void create(String targetYourSourceFile, ColdStartAnalysisHelper.MatPlotParams mpp) {
		PythonSourceGen.create(targetYourSourceFile, mpp.FigTitle, mpp.AxTitle, mpp.currentBestTotalTime, mpp.bigcoreLnP1, 
				mpp.bigcoreLnP2, mpp.midcoreLnP1, mpp.midcoreLnP2, mpp.totalRunnableAndDms);
	}
	
	
	public static void create(String targetYourSourceFile, String FigTitle, String AxTitle,
			double currentBestTotalTime, double bigcoreLnP1, double bigcoreLnP2, double midcoreLnP1, double midcoreLnP2, double totalRunnableAndDms){
		try {
            String filePath = targetYourSourceFile;
            boolean append = false;
            // append is false, so any earlier content of the target is replaced.
            FileOutputStream fos = new FileOutputStream(filePath, append);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8"); 
            BufferedWriter bw = new BufferedWriter(osw);
            bw.write("FigTitle = '" + FigTitle + "'");bw.newLine();
            bw.write("AxTitle = '" + AxTitle + "'" );bw.newLine();
            // Doubles are rendered by string concatenation, e.g. 1.5 gives 1.5 and 1.0E7 stays in
            // exponent form, which Python also parses.
            bw.write("CurrenBestTotalTime = " + currentBestTotalTime );bw.newLine();
            bw.write("BigCoreLnP1 = " + bigcoreLnP1 );bw.newLine();
            bw.write("BigCoreLnP2 = " + bigcoreLnP2 );bw.newLine();
            bw.write("MidCoreLnP1 = " + midcoreLnP1 + "" );bw.newLine();
            bw.write("MidCoreLnP2 = " + midcoreLnP2 );bw.newLine();
            bw.write("TotalRunnalbeAndDMS = " + totalRunnableAndDms + "" );bw.newLine();
            bw.flush();
            
            bw.close();
            
            // Runs only after close, so the parameter lines are on disk before the copy; any
            // exception is printed and the method returns normally.
            Util.copyFile("plthelper_base.py", targetYourSourceFile, true);
        } catch (Exception e) {
            e.printStackTrace();
        } 
	}
}
