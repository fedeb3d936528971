/*
 * Rewrites memory-controller trace lines into a new comma-separated form and totals the traffic in
 * time buckets. parse passes each input line to processLine, which writes the rewritten line. For
 * each request, processLine also calls handleTimeStamp and getMemAccess to add 64 bytes to the
 * MemAccess bucket for tick / 1,000,000,000 and to record which output lines that bucket spans.
 * After the output is closed, parse sorts the buckets by total bytes and writes a summary of each
 * to a side file. generateNewFile then reads the output again and writes the fifty busiest
 * buckets, plus bucket 428, to separate files sorted by tick. The currentLine counter and the
 * mAccess list are instance state, so the line numbers stored in a bucket refer to the output
 * written by the same instance.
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

public class MemCtrlTraceParser {
	
	/**
	 * 0-based index of the next output line processLine will write; bucket line ranges are copied
	 * from it, and it advances only after a line has actually been written.
	 */
	private  Long currentLine = 0L;
	/**
	 * The marker plus its trailing space is 18 characters, which is how far past the marker's
	 * start the field text begins.
	 */
	static final String MEM_CTRL = "system.mem_ctrls: ";
	
	/**
	 * Returns the first comma-separated field as a long; a line whose first field is not a whole
	 * number throws NumberFormatException.
	 */
	private long getTimeStamp(String line) {
		String [] time = line.trim().split(",");
		long timeStamp = Long.parseLong(time[0].trim()); 
		
		return timeStamp;
	}
	
    /**
     * Lines without the marker, or with the marker only at position 0, produce nothing; the tick,
     * address, read flag and master id come from fields 0, 1, 6 and 7 after the marker.
     */
    private  void processLine(String line, BufferedWriter bw) throws IOException {
        int index = line.toString().lastIndexOf("system.mem_ctrls:");
        StringBuilder sb = new StringBuilder();
        
		if (index > 0) {
	        String out                   	= line.toString().substring(index + MEM_CTRL.length());
	        if (out.contains("mem_ctrls")) {
	        	System.out.println("shit.." + out);
	        }
	        // Fields 1, 6 and 7 are read before the try block, so a marked line with fewer than
	        // eight fields throws out of this method to parse instead of being logged and skipped.
	        String [] temp                  = out.trim().split(",");
	        String addr                 	= temp[1].trim();
	        String tick                 	= temp[0].trim();
	        String read                 	= temp[6].trim();
	        String masterId                 = temp[7].trim();
	        boolean isRead;
	        int cpuid;
	        long timeStamp;
	        try {
		        // A decimal address is rewritten in hex, e.g. 4096 becomes 0x1000; an address that
		        // already starts with 0x stays as it is.
		        if (!addr.startsWith("0x")) {
		        	Long addrValue = Long.parseLong(addr);
		        	temp[1] = "0x" + Long.toHexString(addrValue);
		        }
		        // "0x" is stripped and the rest is parsed as hex, so "0x1a" gives 26.
		        cpuid = Integer.parseInt(masterId.replace("0x", ""), 16);
		        timeStamp = Long.parseLong(tick);
		        
		        isRead = read.equals("R");
				// The bucket is updated before currentLine advances, so its line range points at
				// the output line about to be written for this request.
				handleTimeStamp(timeStamp,isRead);
				//modify temp
				temp[2] = "0x5";  // reqflg  cpu_read 0x5  read 0x1 write 0x2
				temp[3] = "0x1";  // beflgs  
				temp[7] = "0x1";  // rw_master_id cpu 0x1
				temp[8] = "0x0";
				temp[9] = "0x3";
			
		        // Each field is trimmed, a bare 0 becomes 0x0, and the fields are joined with ", "
		        // and closed by an extra 0x0, so ten fields give eleven values.
		        for (int i = 0; i < temp.length; i++) {
		        	String s = temp[i].trim();
		        	if (s.equals("0")) {
		        		s = "0x0";
		        	}
			        sb.append(s + ", ");
		        }
	        
		        sb.append("0x0");
			}
	        catch (Exception e){
	        	e.printStackTrace();
	        	System.out.println("err:" + line);
	        	return;
	        }
	        
	        bw.write(sb.toString());
	        currentLine ++;
	        bw.newLine();
	        bw.flush();
		}
		

	}
	
    /**
     * Divides by 2^30 and rounds to two decimals, e.g. 1,610,612,736 bytes gives 1.5.
     */
    public static float bytesToGB (long bytes) {
    	return Math.round(100f * bytes/1073741824f) /100f;
    }

    /**
     * Traffic total for one bucket of 1,000,000,000 ticks: the first and last tick seen, the first
     * and last 0-based output line, and byte counts where each request counts as 64.
     */
    private static class MemAccess {
		long timeStampBegin;
    	long timeStampEnd;
    	long lineNumbBegin;
    	long lineNumbEnd;
    	int 	msIndex;
    	long 	readSize;
    	long 	writeSize;
    	long	totalSize;
    	@Override
    	public String toString() {
    		return "B:" + lineNumbBegin + "E:" + lineNumbEnd + "msIndex:"  + msIndex + "total:" + totalSize + "read:" + readSize + "write:" + writeSize;
    	}
    	/**
    	 * Builds the file-name suffix used by parse; each size is multiplied by 1000 before
    	 * bytesToGB, so a bucket 428 with 64,000,000 read bytes gives 428_TOTAL_59.6_R59.6_W0.0.
    	 */
    	String toShortString() {
    		return msIndex + "_" + "TOTAL_" + bytesToGB(totalSize * 1000) + "_" +
    						"R" + bytesToGB(readSize * 1000) + "_" +
    						"W" + bytesToGB(writeSize * 1000);
    	}
    }
  
    /**
     * Buckets are kept in creation order until parse sorts them by total size; each msIndex has at
     * most one entry, because getMemAccess adds a bucket only when none matches.
     */
    private ArrayList<MemAccess> mAccess = new ArrayList<MemAccess>();
    /**
     * Lookup is by msIndex, and a new bucket is appended at the end.
     */
    private MemAccess getMemAccess(int index, long timeStamp) {
    	MemAccess access = null;
    	
    	for (MemAccess a : mAccess) {
    		if (a.msIndex == index) {
    			access = a;
    		}
    	}
    	// A new bucket's begin and end lines both start at currentLine; handleTimeStamp sets
    	// timeStampEnd afterwards.
    	if (access == null) {
       		access = new MemAccess();
    		access.lineNumbBegin 	= currentLine;
    		access.timeStampBegin 	= timeStamp;
    		access.msIndex 			= index;
    		access.lineNumbEnd 		= currentLine;
       		
    		mAccess.add(access);
    	}    	
    	
    	return access;
    }
    
    //if(1mstimestamp_index already exist) update
    //else create new item
	private void handleTimeStamp(long timeStamp, boolean isRead) {
    	// The bucket index is the tick divided by 1,000,000,000 and truncated, e.g. tick
    	// 428,730,000,000 gives 428.
    	int msIndex = (int) (timeStamp / 1000000000L);     //ms
    	
    	MemAccess memAccess = getMemAccess(msIndex, timeStamp);
    	
    	// Each request adds 64 bytes to the total and to either readSize or writeSize, and moves
    	// the bucket's end to the current line and tick.
    	memAccess.totalSize += 64;              //64byte per request?
    	memAccess.lineNumbEnd  = currentLine;
    	memAccess.timeStampEnd = timeStamp;
    	
    	if (isRead) {
    		memAccess.readSize += 64;
    	} else {
    		memAccess.writeSize += 64;
    	}
	}
	
	/**
	 * One output line together with its tick, kept so that a bucket's lines can be sorted again by
	 * time.
	 */
	private static class RawLine{
		long timeStamp;
		String data;
	}
	/**
	 * arrage the line in filepath between startLine and endLine
	 * @param startLine
	 * @param endLine
	 * @param filePath
	 * @param outPutFilePath
	 */
	public void generateNewFile(long startLine, long endLine, String filePath, String outPutFilePath, long timeStamp) {
        // Keeps the lines whose 1-based number is above startLine and at most endLine + 1, and
        // whose tick falls in bucket timeStamp; begin 3 and end 5 keep the fourth to sixth lines.
        // An empty output path defaults to filePath + ".parse", and if the input file is missing
        // nothing is written.
        if (outPutFilePath.equals("")) {
            outPutFilePath = filePath + ".parse";
        }
        
        try {
            File file = new File(filePath);
            if (!file.exists()){
                return;
            }
            
            FileInputStream is = new FileInputStream(filePath);
            InputStreamReader isr = new InputStreamReader(is,"utf-8");
            BufferedReader reader = new BufferedReader(isr);
            
            FileOutputStream fos = new FileOutputStream(outPutFilePath, false);
            OutputStreamWriter osw = new OutputStreamWriter(fos,"utf-8");
            BufferedWriter writer = new BufferedWriter(osw);
            
         
            String line;
           
            long lines = 0;
            ArrayList<RawLine> list = new ArrayList<MemCtrlTraceParser.RawLine>();
            while ((line = reader.readLine()) != null) {
                lines ++;
                // The tick is parsed before the range checks, so every line up to the stop point
                // must begin with a number, as the lines processLine writes do.
                long time = getTimeStamp(line);
                
                if (lines <= startLine) {
                	continue;
                }
                
                // endLine is the 0-based position of the bucket's last line.
                if (lines > endLine + 1) {
                	break;
                }
                int msIndex = (int) (time / 1000000000L);     //ms
                // Lines from other buckets written between this bucket's first and last request
                // fall inside the range, so the bucket index is checked again here.
                if (msIndex != timeStamp) {
                	continue;
                }
                
                RawLine raw11 = new RawLine();
                raw11.timeStamp = time;
                raw11.data = line;
                list.add(raw11);
            }
            
            // Sorts by tick in ascending order, so the written file is in time order even when the
            // input lines were not.
            list.sort(new Comparator<RawLine>() {
				@Override
				public int compare(RawLine arg0, RawLine arg1) {
					return (int)(arg0.timeStamp - arg1.timeStamp);
				}
            });
            
            for (RawLine raw : list) {
            	writer.write(raw.data);
            	writer.newLine();
            }
            
            
            writer.flush();
            reader.close();
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * The steps run in this order: rewrite every line into outPutFilePath, close it, sort the
	 * buckets by total bytes in descending order, write each bucket's summary, then split bucket
	 * files out of the finished output. The writer must be closed before generateNewFile reopens
	 * the same path for reading.
	 */
	public void parse(String filePath, String outPutFilePath) {
        if (outPutFilePath.equals("")) {
            outPutFilePath = filePath + ".parse";
        }
        
        try {
            File file = new File(filePath);
            if (!file.exists()){
                return;
            }
            
            FileInputStream is = new FileInputStream(filePath);
            InputStreamReader isr = new InputStreamReader(is,"utf-8");
            BufferedReader reader = new BufferedReader(isr);
            
            FileOutputStream fos = new FileOutputStream(outPutFilePath, false);
            OutputStreamWriter osw = new OutputStreamWriter(fos,"utf-8");
            BufferedWriter writer = new BufferedWriter(osw);
            
            String line = "";
            
            while ((line = reader.readLine()) != null) {
                processLine(line, writer);
            }
            
            writer.flush();
            
            mAccess.sort(new Comparator<MemAccess>() {
				@Override
				public int compare(MemAccess arg0, MemAccess arg1) {
					return (int) (arg1.totalSize - arg0.totalSize);
				}
            });
            
            reader.close();
            writer.close();
            // Util.appendStringBufferToFile is called once per bucket, in descending size order,
            // with the path outPutFilePath + ".access".
            for (int i = 0 ;i < mAccess.size(); i++) {
            	StringBuilder sb = new StringBuilder();
            	MemAccess access = mAccess.get(i);
            	sb.append(access.toString());
            	Util.appendStringBufferToFile(sb, outPutFilePath + ".access", true);
            }
            
            
            // output first 50
            for (int i =0 ;i < 50 && i < mAccess.size();i ++) {
            	MemAccess access = mAccess.get(i);
          
                System.out.println("--->" + access.toString());
            	this.generateNewFile(access.lineNumbBegin, access.lineNumbEnd, outPutFilePath, 
            			outPutFilePath + "_" + access.toShortString(), access.msIndex);
            }
            // Bucket 428 is looked up by its index whatever its rank and is split out the same
            // way; if it is also in the top fifty, its file is written again under the same name.
            FOR:
            for (int i =0 ;i < mAccess.size();i ++) {
            	MemAccess access = mAccess.get(i);
            	if (access.msIndex == 428) {
                    System.out.println("--->428" + access.toString());
                	this.generateNewFile(access.lineNumbBegin, access.lineNumbEnd, outPutFilePath, 
                			outPutFilePath + "_" + access.toShortString(), access.msIndex);
                	break FOR;
            	}
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * With an argument, reads that path and writes path + ".modify"; with none, uses fixed
	 * relative paths under gem5/memctrl.
	 */
	public static void main(String[] args) {
		if (args.length >= 1) {
			MemCtrlTraceParser mp = new MemCtrlTraceParser();
			String path = args[0];
			String out = path + ".modify";
			mp.parse(path, out);
		} else {
			MemCtrlTraceParser mp = new MemCtrlTraceParser();
			mp.parse("gem5/memctrl/log_MemCtrl.txt", "gem5/memctrl/log_MemCtrl.txt.1");
		}
		System.out.println("done");
	}
}
