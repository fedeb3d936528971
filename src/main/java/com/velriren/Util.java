/*
 * Static helpers for a tab-separated text record format, UTF-8 text files, list-to-array
 * conversion and parsing numbers out of names. storeToString uses reflection to write an object's
 * non-final declared fields as "<class\tname#value\t.../>", and createFromString parses such a
 * record, builds the object with its no-arg constructor and converts each value by field type.
 * convertToString produces one tab-separated row of either field values or field names, for
 * table-style output. appendStringBufferToFileVertical depends on copyFile: it copies the target
 * to a ".bak" file, then rewrites the target with one new tab item added to each line. Most
 * methods catch exceptions, print the stack trace and return whatever they built so far, "", 0 or
 * null.
 */
package com.velriren;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;

public class Util {
	public static final String TAG_CLASS_START = "<";
	public static final String TAG_CLASS_END = "/>";
	public static final String TAG_KEY_VALUE_SPLIT = "#";
	public static final String TAG_ARRAYLIST = "@Array";

	/**
	 * Names longer than len are cut to the text after the last '/'. With no '/', lastIndexOf gives
	 * -1 and substring(0) returns the whole name, so "abcdef" with len 3 stays "abcdef". Only when
	 * the last '/' is the first character are the final len characters kept, as "/abcdef" with len
	 * 3 gives "def".
	 */
	public static String toShortName(String longName, int len){
		if(longName.length()<=len){
			return longName;
		}
		
		int index = 0,slen=longName.length();
		if((index=longName.lastIndexOf('/'))!=0){
			return longName.substring(index+1,slen);
		}else{
			return longName.substring(slen-len,slen);
		}
		
		
	}	

	/**
	 * replace removes every occurrence of filter, not just the prefix; "cpu: 12" with filter
	 * "cpu:" gives 12. Text left that is not an integer throws NumberFormatException.
	 */
	public static int filterGetInt(String src,String filter){
		if(src.startsWith(filter)){
			String dd = src.replace(filter, "").trim();
			return Integer.valueOf(dd);			
		}	
		return -1;
	}
	
	public static String getSubString(String tag, String src) {		
		return src.replace(tag,"").trim();		
	}
	
	/**
	 * The tag is removed wherever it appears, and the rest must parse as a long or
	 * NumberFormatException is thrown.
	 */
	public static long getLongFromString(String tag, String src) {
		String num = src.replace(tag,"").trim();
		return Long.valueOf(num);	
	}

	// 读取文件内容到缓存
	public static String readFiletoString(String file) {
		StringBuilder sb = new StringBuilder();
		try {

			FileInputStream fstream = new FileInputStream(file);
			// 结合BufferdReader阅读文本
			// BufferedReader是可以按行读取文件
			InputStreamReader inputStreamReader = new InputStreamReader(fstream,
					"utf-8");
			BufferedReader bufferedReader = new BufferedReader(
					inputStreamReader);
			String str = "";
			// Each line is appended with "\n", so "\r\n" endings come back as "\n" and a final
			// newline is added even if the file had none; a missing file yields "".
			while ((str = bufferedReader.readLine()) != null) {

				sb.append(str+"\n");
			}
			bufferedReader.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sb.toString();

	}

	public static double[] listToArray(ArrayList<Double> list){
		double [] arr =  new double[list.size()];
		int t=0;
		// Unboxing each element means a null entry throws NullPointerException.
		for(double i:list){
			arr[t++] = i;
		}		
		return arr;
	}

	public static float[] FloatlistToArray(ArrayList<Float> list){
		float [] arr =  new float[list.size()];
		int t=0;
		for(float i:list){
			arr[t++] = i;
		}		
		return arr;
	}

	public static Float[] FloatlistToFloatArray(ArrayList<Float> list){
		Float [] arr =  new Float[list.size()];
		int t=0;
		for(Float i:list){
			arr[t++] = i;
		}		
		return arr;
	}

	public static double[] FloatlistToDoubleArray(ArrayList<Float> list){
		double [] arr =  new double[list.size()];
		int t=0;
		for(float i:list){
			arr[t++] = i;
		}		
		return arr;
	}
	
	public static int[] FloatlistToIntArray(ArrayList<Float> list){
		int [] arr =  new int[list.size()];
		int t=0;
		for(float i:list){
			// The cast truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
			arr[t++] = (int) i;
		}		
		return arr;
	}
	
	public static String convertToString(String tag,Object obj,boolean return_field){
		// Passing a null ignore list makes the overload below include every non-final field.
		return convertToString(tag, obj, return_field,null);
	}
	
	public static CurveFittingHelper.PowerFittingResult genPowerFittingResult(double[] x,double[] y){
		CurveFittingHelper helper = CurveFittingHelper.getInstance();		
		helper.setMaxPolynomial(1);		
		CurveFittingHelper.PowerFittingResult r = helper.getPowerCurveFitting(x, y);
		return r;
	}
	
	/**
	 * tag must be a fully qualified class name, and only fields declared by that class are read,
	 * not inherited ones. getDeclaredFields has no guaranteed order, so a row of names and a row
	 * of values line up only because both calls walk the same array order for the same class.
	 * Static non-final fields are included, since field.get ignores obj for them. Each item,
	 * including the last, is followed by a tab.
	 */
	public static String convertToString(String tag,Object obj,boolean return_field,ArrayList<String> ignore){
		StringBuilder all_field = new StringBuilder();
		try {			
			Class<?> cc = Class.forName(tag);
			Field[] ff = cc.getDeclaredFields();
	         for (Field field : ff) {
	             if (Modifier.toString(field.getModifiers()).contains("final")) {//has a final, ignore it.
	                 continue;
	               }
	             
	             boolean saveAccess = field.isAccessible();
	             field.setAccessible(true);
	             String fname = field.getName();
	             // As in storeToString, a null field value is written as "".
	             String fvalue = field.get(obj) == null ? "" : field.get(obj).toString();
	             if(ignore!=null&&ignore.contains(fname)){
	            	 continue;
	             }
	             if(!return_field){
	            	 all_field.append(fvalue+"\t");
	             }else{
	            	 all_field.append(fname+"\t");
	             }	             
	             field.setAccessible(saveAccess);
	         }      
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return all_field.toString();
	}
	
	
	public static String storeToString(String tag,Object obj){
		StringBuilder all_field = new StringBuilder();
		// Output has the form "<tag\tname#value\t...\t/>", e.g. "<com.velriren.P\ta#3\ts#x\t/>".
		// createFromString can read a value back only if it holds no tab and no '#'.
		all_field.append(TAG_CLASS_START+tag+"\t");
		try {			
			// If the class is not found, the result is just "<tag\t" with no closing "/>". A list
			// value is written by its toString, as "[1.0, 2.5]", which fillFloatArray can read
			// back.
			Class<?> cc = Class.forName(tag);
			Field[] ff = cc.getDeclaredFields();
	         for (Field field : ff) {
	             if (Modifier.toString(field.getModifiers()).contains("final")) {//has a final, ignore it.
	                 continue;
	               }
	             boolean saveAccess = field.isAccessible();
	             field.setAccessible(true);
	             String fname = field.getName();
	             String fvalue = "";
	             if (field.get(obj)!=null)
	            	 fvalue = field.get(obj).toString();
	            
	             all_field.append(fname+TAG_KEY_VALUE_SPLIT+fvalue+"\t");
	             field.setAccessible(saveAccess);	            	 	             
	         }      
	         all_field.append(TAG_CLASS_END);
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return all_field.toString();
	}
	/**
	 * Example: "app_x_C3_config/" loses "_config/", splits to "app","x","C3", and "C3" without its
	 * 'C' gives 3. A key with no '_' or a last part that is not a number gives 0.
	 */
	public static int getClusterIDFromAppDirName(String appDirKey){

		
		try{
		appDirKey = appDirKey.replace("_config/","");
		String[] temp = appDirKey.split("_");	
		if(temp==null||temp.length<=1){
			return 0;	
		}

		return Integer.valueOf(temp[temp.length-1].replace("C", ""));
		}catch(Exception e){			
			return 0;
		}
	}
	
	public static long getFreqFromDirName(String appDirKey){

		// Every '/' is removed, not just a trailing one, so "run_1200000/" gives 1200000 and
		// "a/b_5" becomes "ab_5" and gives 5.
		appDirKey = appDirKey.replace("/","").trim();
		String[] temp = appDirKey.split("_");	
		try{
			if(temp.length<=1)
				return 0;
			
			return Long.valueOf(temp[temp.length-1]);
		}catch (Exception e) {
			return 0;
		}
	}
	
	public static void deleteDir(String tag) {
		File rootDir = new File(tag);
		// listFiles returns null for a path that is not a directory or does not exist; then only
		// the path itself is deleted, so a plain file is removed too.
		File[] files = rootDir.listFiles();				
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// Children are removed depth-first, because a directory can only be deleted
					// once it is empty.
					deleteDir(file.getPath());
				} else {
					file.delete();
				}
			}

		}
		rootDir.delete();
	}
	private static void fillFloatArray(String arrStr,ArrayList<Float> arr){
		if(arrStr.trim().equals("[]")){
			return ;
		}
		// "[1.0, 2.5]" splits into "1.0" and " 2.5"; Float.valueOf trims the space. A bad element
		// ends the loop, keeping the values parsed before it.
		String temp[] = arrStr.replace("[","").replace("]","").split(",");
		if(temp!=null&&temp.length>0){
			try{
			for(String i:temp){				
				arr.add(Float.valueOf(i));
			}}catch(Exception e){
				System.out.println("error in fillFloatArray:"+temp);
				e.printStackTrace();
			}			
		}
		
	}
	// 字符串转对象 包含对数组的处理
	public static Object createFromString(String str) {
		String tag = "";
		HashMap<String,String> values=new HashMap<String,String>();
		// The first token starting with "<" names the class; the closing "/>" has no '#' and is
		// skipped.
		for (String s : str.split("\t")) {
			if(tag.equals("")&&s.startsWith(TAG_CLASS_START)){
				tag = s.replace(TAG_CLASS_START, "").trim();
				continue;
			}
			
			if(s.contains(TAG_KEY_VALUE_SPLIT)){
				// A value holding '#' keeps only the text up to the next '#', since "a#b#c" gives
				// v = "b". "a#" splits to just "a" and stores "". A repeated key keeps its last
				// value.
				String[] t = s.split(TAG_KEY_VALUE_SPLIT);
				try{
					String v = "";
					if(t.length>1)
						v = t[1].trim();
					values.put(t[0].trim(),v);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		
		try {			
			Class<?> cc = Class.forName(tag);
			// The class needs an accessible no-arg constructor, or InstantiationException or
			// IllegalAccessException leads to a null return. A key with no matching field also
			// returns null.
			Object result = cc.newInstance();
			for(String fname:values.keySet()){
				String fvalue = values.get(fname);
				Field field = cc.getDeclaredField(fname);
	            boolean saveAccess = field.isAccessible();
	            field.setAccessible(true);
	            String type = field.getType().getName();
	            if (Modifier.toString(field.getModifiers()).contains("final")) {//has a final, ignore it.
	                continue;
	              }
	            switch (type) {
				case "int":
				case "java.lang.Integer":
					// An empty or non-numeric value for a numeric field throws
					// NumberFormatException, which none of the catches below handles, so it
					// reaches the caller.
					field.set(result, Integer.valueOf(fvalue));
					break;
				case "float":
				case "java.lang.Float":
					field.set(result, Float.valueOf(fvalue));
					break;
				case "java.lang.Double":				
				case "double":
					field.set(result, Double.valueOf(fvalue));
					break;		
				case "long":
				case "java.lang.Long":
					field.set(result, Long.valueOf(fvalue));
					break;					
				case "java.util.ArrayList":{
					// Any ArrayList field is filled as a list of Float, whatever element type it
					// declares.
					ArrayList<Float> arr = new ArrayList<Float>();
					Util.fillFloatArray(fvalue, arr);
					field.set(result,arr);					
				   }
					break;
				case "java.lang.String":
					field.set(result,fvalue);
					break;
				default:
					// Fields of other types, such as boolean, keep their default value.
					System.out.println("UNSUPPORT FIELD TYPE "+type);
					break;
				}

	             field.setAccessible(saveAccess);
			}
			return result;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return null;

	}

	public static void appendStringBufferToFile(StringBuilder sb,
			String fullpath,boolean append) {

		try {

			FileOutputStream out = new FileOutputStream(fullpath, append);
			OutputStreamWriter outWriter = new OutputStreamWriter(out, "utf-8");
			BufferedWriter bufWriter = new BufferedWriter(outWriter);

			bufWriter.write(sb.toString());
			// newLine adds the platform line separator after the content; with append false the
			// file is replaced.
			bufWriter.newLine();
			bufWriter.flush();
			bufWriter.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void appendStringToFile(String sb,
			String fullpath, boolean append) {

		try {

			FileOutputStream out = new FileOutputStream(fullpath, append);
			OutputStreamWriter outWriter = new OutputStreamWriter(out, "utf-8");
			BufferedWriter bufWriter = new BufferedWriter(outWriter);

			bufWriter.write(sb);
			bufWriter.newLine();
			bufWriter.flush();
			bufWriter.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	public static void appendStringBufferToFile(StringBuilder sb,
			String fullpath) {
		// This overload always appends to the end of the file.
		appendStringBufferToFile(sb,fullpath,true);
	}
	
	public static void appendStringBufferToFileVertical(StringBuilder sb,
			String fullpath) {
		// This overload rewrites the file in place, adding a column to its existing lines.
		appendStringBufferToFileVertical(sb,fullpath,false);
	}
	// appends each tab-separated item of sb to the end of the corresponding line of the file
	public static void appendStringBufferToFileVertical(StringBuilder sb,
			String fullpath,boolean append) {
		try {

			//backup first...
			String backup = fullpath+".bak";
			// The output stream opened below with append false truncates fullpath, so the old
			// lines are read from this copy. If fullpath does not exist yet, copyFile still leaves
			// an empty .bak, every line reads as empty and the call writes a first column.
			copyFile(fullpath, backup, false);
		       
			FileInputStream fstream = new FileInputStream(backup);
			InputStreamReader inputStreamReader = new InputStreamReader(fstream,
					"utf-8");
			BufferedReader bufferedReader = new BufferedReader(
					inputStreamReader);
			
			FileOutputStream out = new FileOutputStream(fullpath, append);
			OutputStreamWriter outWriter = new OutputStreamWriter(out, "utf-8");
			BufferedWriter bufWriter = new BufferedWriter(outWriter);
			
			// split drops trailing empty strings, so "1\t2\t" gives two items; an empty builder
			// gives one empty item.
			String item[] = sb.toString().split("\t");
			String separator = System.getProperty("line.separator");//windows \r\n and linux \n
			int i=0;			
			String str=null;
			// One line is written per item, so original lines beyond the item count are dropped
			// when append is false. Example: lines "a\t" and "b\t" with items "1","2" become
			// "a\t1\t" and "b\t2\t".
			for(i=0;i<item.length;i++){
				str = bufferedReader.readLine();
				if(str==null)
					str="";
				
				str = str+item[i]+"\t"+separator ;
				
				bufWriter.write(str);
				
				bufWriter.flush();
			}
			
			bufferedReader.close();
			
			bufWriter.flush();
			bufWriter.close();
			
			File fbackup = new File(backup);
			fbackup.delete();


		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * True only for an existing path whose length is non-zero; a missing file and an empty file
	 * both give false.
	 */
	public static boolean isFileValid(String filepath){
		File f = new File(filepath);
		if(f.exists()){
			return f.length()!=0;
		}
		return false;
	}
	public static void copyFile(String src,String dest,boolean append){
		try {

			FileOutputStream out = new FileOutputStream(dest, append);
			OutputStreamWriter outWriter = new OutputStreamWriter(out, "utf-8");
			BufferedWriter bufWriter = new BufferedWriter(outWriter);

			
			FileInputStream fstream = new FileInputStream(src);
			InputStreamReader inputStreamReader = new InputStreamReader(fstream,
					"utf-8");
			BufferedReader bufferedReader = new BufferedReader(
					inputStreamReader);
			String str = "";
			// Lines are rewritten with the platform line separator, and a final one is added even
			// if the source had none; errors are silently dropped.
			while ((str = bufferedReader.readLine()) != null) {	
				bufWriter.write(str);
				bufWriter.newLine();
			}

			bufferedReader.close();
			
			bufWriter.flush();
			bufWriter.close();

		} catch (Exception e) {
		}

	
	}

	public static float formatW(float v,int SIZE){
		// Example: v = 3.14159, SIZE = 2 gives dd = 100, Math.round(314.159) = 314, result 3.14.
		// Math.round(float) returns an int, so v*dd beyond the int range is clamped.
		int dd = (int)Math.pow(10, SIZE);
		return (float)Math.round(v*dd)/dd;
	}
	
	public static float format(float v){
		return formatW(v,2);
	}
	
	public static String format(String filePath){
		// The Java literal "\\\\" is two backslash characters, so only doubled backslashes are
		// replaced; single ones stay, as do those in main's base path.
		filePath = filePath.replace("\\\\",File.separator);
		filePath = filePath.replace("/",File.separator);
		return filePath;
	}
	public static void main(String[] args) {
		
		// On a system whose separator is '/', this prints "\benchmark\EAS/result.txt" unchanged,
		// since only the '/' is mapped.
		String base = "\\benchmark\\EAS";
		String path = base+"/"+"result.txt";
		path = Util.format(path);
		System.out.println("path: "+path);
		
	}
}
