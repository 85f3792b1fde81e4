package com.welmenix.mcf.chichar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * This program can read a file which contains Unicode strings in [U+XXXXX] form  .
 * (XXXXX is hex value of the Unicode). It will convert the hex value to decimal, and find 
 * the continuous range of blocks in the list, then it converts to a format of  <N,M>  , 
 *  [N=start point of the Unicode, M = End point of the Unicode]
 */
public class ChiCharConverter {
	
	/**
	 * Static, so code points pile up across every call and instance in one run. A TreeSet keeps
	 * them ascending, which convert relies on to find runs.
	 */
	private static Set<Integer> codePoints = new TreeSet<Integer>();
	private static Set<Integer> eachCodeSet = new TreeSet<Integer>();
	
	
	public static char START_IND = '[';
	public static char END_IND = ']';
	
	public ChiCharConverter(){
		
	}
	
	public void readRawDataFromFile(String file){

		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String eachLine = "";
			int line = 0;
			int duplicate = 0;
			while((eachLine = br.readLine()) != null){
				try{
					int startInd = eachLine.indexOf(START_IND);
					int endInd = eachLine.indexOf(END_IND);
					
					// Takes the text between the first '[' and the first ']'. A line without both
					// fails here, is reported and is skipped.
					String value = eachLine.substring(startInd+1,endInd );
					// Drops the first two characters, the "U+" prefix, so "[U+4E00]" yields "4E00"
					// and then 19968.
					value = value.substring(2,value.length());
					int intCode = Integer.parseInt(value , 16);
					if (codePoints.contains(intCode)){
						System.out.println("Duplicate value at line : "+ line +", value : "+ value);
						duplicate ++;
					}
					else
						codePoints.add(intCode);
				}catch (Exception e){
					e.printStackTrace();
					System.err.println("Exception at line :"+line);
				}
				
				// Counts from zero, so reported line numbers are zero-based.
				line ++;
			}
			System.out.println("Duplicated line :" + duplicate);
			System.out.println("total line read : "+ line );
			br.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	public void convert(String rawFile, String outputfile){
		System.out.println("*** Start Convert Action ***");
		readRawDataFromFile(rawFile);
		
		List<Integer> valCharList = new ArrayList<Integer>();
		
		int lastCode=0;
		
		// The set is in ascending order. The list gets the start of each run, then the old end and
		// the new start at every gap, and the final end last, so it reads as start,end pairs. For
		// example, 1,2,3,7 gives [1,3,7,7].
		Object[] codeArray = codePoints.toArray();
		
		for (int i =0; i < codeArray.length; i++){
			int code = ((Integer)codeArray[i]).intValue();
			
			//for all first item of the array, add to the output list
			if (i == 0){
				valCharList.add(code);
				//a single code point is also the end of its own range
				if (codeArray.length == 1)
					valCharList.add(code);
			}
			else if (i == (codeArray.length-1)){
				//Last entry
				if ((code -1) == lastCode)
					valCharList.add(code);
				else {
					//increase by one char (for isolate code, it needs two code point to show one isolate char)
					valCharList.add(lastCode);
					valCharList.add(code);
					
					// A range start is always open here, so after adding two entries the count is
					// odd. The isolated last code is repeated to close its own range.
					if (valCharList.size() % 2 != 0)
						valCharList.add(code);
				}
				
			}
			else if ((code -1) != lastCode){
				//different sequence, close off last entry and start a new entry
				//eg. [a N+1] // [N, b]
				valCharList.add(lastCode);
				valCharList.add(code);
			}
			
			lastCode = code;
		}

		// An empty input set yields an empty list and an empty output file.
		dumpToFile(valCharList, outputfile);
		
	}
	
	
	public void dumpToFile(Object input, String file){
		
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			
			if (input instanceof Set){
				Set inputSet = (Set)input;
				Iterator iter =inputSet.iterator();
				while (iter.hasNext()){
					String code =  ((Integer)iter.next()).toString();
					bw.write(code +"\r\n");
				}
			}
			if (input instanceof List){
				List valCharList = (List)input;
				
				// Expects a list of even size and writes each pair as "start,end" on its own CRLF
				// line.
				for (int i=0; i < valCharList.size(); i+=2 ){
					Object c1 = valCharList.get(i);
					Object c2 = valCharList.get(i+1);
					bw.write(c1+","+c2+"\r\n");
				}
			}
			
			bw.flush();
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		System.out.println("Output file :" + file);
	}
	
	
	public void countTotalCharsByArray(String file, String outputfile){
		System.out.println("*** Start Count Action ***");
		int totalCount = 0;
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String eachLine = "";
			int line = 0;
			while((eachLine = br.readLine()) != null){
				
				try {
					String[] values = eachLine.split(",");
					int start = Integer.parseInt(values[0]);
					int end = Integer.parseInt(values[1]);
					
					// The range is inclusive, and a start above its end adds nothing. Codes
					// already seen are reported and not counted again, so totalCount is the number
					// of distinct codes.
					for (int i = start; i <=end ; i++){
						if (eachCodeSet.contains(i))
							System.err.println("Duplicate Code Point, line :" + line +", Code:"+i);
						else{
							eachCodeSet.add(i);
							totalCount++;
						}
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					System.err.println("ArrayIndexOutOfBoundsException");
				} catch (NumberFormatException e) {
					System.err.println("NumberFormatException, line :" + line);
				}
				
				line++;
			}
			
			System.out.println("total line read : "+ line );
			System.out.println("total characters in range :"+totalCount);
			br.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		dumpToFile(eachCodeSet, outputfile);
		
	}
	
	/**
	 * 
	 * @param args
	 */
	public static void main (String[] args){
		ChiCharConverter conv = new ChiCharConverter();
		
		if (args.length !=3)
			{
			System.err.println("Invalid syntax." );
			System.err.println("eg. ChiCharConverter <convert|count> input_file_name output_file_name");
			}
		else if (args[0].equals("convert"))
			conv.convert(args[1], args[2]);
		else if (args[0].equals("count"))
			conv.countTotalCharsByArray(args[1], args[2]);
		else{
			System.err.println("Invalid action type");
			System.err.println("eg. ChiCharConverter <convert|count> input_file_name output_file_name");
		}
		
		System.out.println("*** Completed ***");
	}
}
