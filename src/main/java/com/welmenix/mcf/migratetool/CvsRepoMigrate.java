/*
 * Rewrites CVS Root files under a working directory so they point at a new pserver host. start
 * loads migrate.properties from the classpath, builds old and new repository strings and exits
 * when a required setting is missing. prepareReplacementFileList then walks WORKDIR collecting
 * every CVS/Root path, and performFileReplacment checks each one and hands matches to
 * performTransform. Files are overwritten only when PRODENV begins with Y; otherwise the run only
 * logs what it would change. Outcomes go to two timestamped log files that start creates before
 * any logging happens.
 */
package com.welmenix.mcf.migratetool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

public class CvsRepoMigrate {
	private static final String PROP_FILENAME = "migrate.properties";
	private static final String SYS_FILE_SEPERATOR =System.getProperty("file.separator");
	/**
	 * Matches absolute paths ending in CVS and Root joined by this system's file separator, e.g.
	 * C:\w\p\CVS\Root on Windows or /w/p/CVS/Root elsewhere; String.matches requires the whole
	 * path to match.
	 */
	private  static String entriesPattern = "^(.*)" + Pattern.quote(SYS_FILE_SEPERATOR) + "CVS" + Pattern.quote(SYS_FILE_SEPERATOR) + "Root$";

	/**
	 * Prefixes only; start appends an underscore and the current millis, e.g.
	 * .migrateLog_1700000000000, in the working directory.
	 */
	private String logFileName = ".migrateLog";
	private String cvsUpdatedFilesLogName = ".cvsFileLocationLog";

	/**
	 * Set by start before the file walk; every log call writes through these.
	 */
	private File tranLogFile 			= null;
	private File updatedFilesLogFile 	= null;
	
	/**
	 * False means a dry run: files are logged as replaced but left unchanged.
	 */
	private boolean productionEnv 	= false;
	/**
	 * True skips the first-line comparison in performVerify, so every Root file found is treated
	 * as a match.
	 */
	private boolean replaceAll    	= false;
	
	private String  baseDir = null;
	private String  oldRepositoryPath = null;
	private String  newRepositoryPath = null;
	
	public static void main(String[] args) {
		new CvsRepoMigrate().start();
	}
	
	private void logUpdatedFileName(String msg) {
		log(msg, updatedFilesLogFile);
	}
	
	private void logTransaction(String msg) {
		log(msg, tranLogFile);
	}
	
	/**
	 * Opens the file in append mode for each message and closes it again; any IOException ends the
	 * process with status 1.
	 */
	private void log(String msg, File f) {
		try {
			FileWriter writer = new FileWriter(f, true);
			writer.write(msg);
			writer.write(System.getProperty("line.separator"));
			writer.flush();
			writer.close();
		} catch (IOException e)  {
			System.err.println("Error while logging msg");
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	private void start() {
		Properties prop = new Properties();
		File f = new File(PROP_FILENAME);
		
		try {
			// Read through the system class loader, not from the working directory; if it is
			// missing the error is only printed and prop stays empty, so the LOGIN_USER check
			// below then exits.
			InputStream in = ClassLoader.getSystemResourceAsStream(PROP_FILENAME);
			if (in == null)
				throw new FileNotFoundException(PROP_FILENAME + " is not on the classpath");
			prop.load(in);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		baseDir = prop.getProperty("WORKDIR");
		
		String productionEnvStr = prop.getProperty("PRODENV");
		String replaceAllStr    = prop.getProperty("REPLACEALL");
		String loginUser = prop.getProperty("LOGIN_USER");
		String oldHostIP = prop.getProperty("OLD_HOST_IP");
		String newHostIP = prop.getProperty("NEW_HOST_IP");
		String repoPath  = prop.getProperty("REPO_PATH");

		// Each missing property prints to stderr and exits with status 0.
		if (loginUser == null) {
			System.err.println("Property 'LOGIN_USER' is not set. Operation aborted");
			System.exit(0);
		}
		if (oldHostIP == null) {
			System.err.println("Property 'OLD_HOST_IP' is not set. Operation aborted");
			System.exit(0);
		}
		
		if (newHostIP == null) {
			System.err.println("Property 'NEW_HOST_IP' is not set. Operation aborted");
			System.exit(0);
		}
		
		if (repoPath == null) {
			System.err.println("Property 'REPO_PATH' is not set. Operation aborted");
			System.exit(0);
		}

		// With LOGIN_USER=u, OLD_HOST_IP=oldhost and REPO_PATH=/cvs this gives
		// :pserver:u@oldhost:/cvs, the exact first line a Root file must hold to be replaced.
		oldRepositoryPath = ":pserver:" + loginUser + "@" + oldHostIP + ":" + repoPath;
		newRepositoryPath = ":pserver:" + loginUser + "@" + newHostIP + ":" + repoPath;
		
		// WORKDIR and PRODENV are required as well; PRODENV is dereferenced below.
		if (baseDir == null || oldRepositoryPath == null || newRepositoryPath == null || productionEnvStr == null) {
			System.err.println("Some properties inside the properties file : " + PROP_FILENAME + " are not set. Operation Aborted");
			System.exit(0);
		}
		
		f  = new File(baseDir);
		if (!f.exists() || !f.isDirectory()) {
			System.err.println("The work dir specified in the " + PROP_FILENAME + " file does not exist or is not a directory. Operation Aborted");
			System.exit(0);
		}

		// Any value starting with y or Y, such as yes, turns on real writes.
		if (productionEnvStr.toUpperCase().startsWith("Y")) {
			this.productionEnv = true;
		}
		
		// A missing REPLACEALL leaves it false.
		if (replaceAllStr != null && replaceAllStr.toUpperCase().startsWith("Y")) {
			this.replaceAll = true;
		}
		
		// One timestamp shared by both logs, so the pair from a single run can be matched.
		String ts = String.valueOf(System.currentTimeMillis());
		tranLogFile = new File(logFileName + "_" + ts);
		updatedFilesLogFile = new File(cvsUpdatedFilesLogName + "_" + ts);
		
		System.out.println("Log file is stored in " + tranLogFile.getName() + " and " + updatedFilesLogFile.getName());
		List fileLocList =  new ArrayList();
		
		prepareReplacementFileList(baseDir, fileLocList);
		performFileReplacment(fileLocList, oldRepositoryPath, newRepositoryPath);
		System.out.println("Migrated Completed");
	}
	
	private void performFileReplacment(List fileLocList, String orgRepositoryPath, String newRepositoryPath) {
		Iterator iter = fileLocList.iterator();
		while (iter.hasNext()) {
			String filePath = (String) iter.next();
			File f = new File(filePath);

			// Files that fail the check are logged and left alone.
			if (performVerify(f, orgRepositoryPath)) {
				performTransform(f, newRepositoryPath);
			} else {
				logTransaction(
						"File not replaced :" + f.getAbsolutePath() + ". Reason : Not old repository path specified inside file");
			}
		}
	}

	/**
	 * Truncates the file and writes only the new path plus a line separator, so any other lines
	 * are dropped; in a dry run the same success messages are logged without touching the file.
	 */
	private void performTransform(File f, String newRepositoryPath) {
		FileWriter writer  = null;
		try {
			if(productionEnv) {
				writer = new FileWriter(f);
				writer.write(newRepositoryPath);
				writer.write(System.getProperty("line.separator"));
				writer.flush();
				writer.close();
				
				logUpdatedFileName(f.getAbsolutePath());
				logTransaction("File replaced success:" + f.getAbsolutePath() + ".");
			} else {
				logUpdatedFileName(f.getAbsolutePath());
				logTransaction("File replaced success:" + f.getAbsolutePath() + ".");
			}
		} catch (IOException e) {
			// On failure the writer is closed if it was opened, and the loop goes on with the next
			// file.
			e.printStackTrace();
			logTransaction("Replace Fail on f: " + f.getAbsolutePath());
			logTransaction(e.getMessage());
			try {
				if (writer != null)
					writer.close();
			} catch (IOException ce) {
				ce.printStackTrace();
			}
		}
	}

	/**
	 * Compares only the first line, exactly and case-sensitively; an empty file reads as null and
	 * fails. Read errors are printed and count as no match.
	 */
	private boolean performVerify(File f, String orgRepositoryPath) {
		if (f == null) {
			return false;
		}
		if (orgRepositoryPath == null) {
			return false;
		}

		if (this.replaceAll)
			return true;

		try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
			String readRepoInfo = reader.readLine();
			if (!orgRepositoryPath.equals(readRepoInfo)) {
				return false;
			} else {
				return true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Depth-first walk adding the absolute path of each non-directory entry that matches
	 * entriesPattern; e.g. WORKDIR/p/CVS/Root is collected but WORKDIR/p/CVS/Entries is not.
	 */
	private void prepareReplacementFileList(String baseDir, List fileLocList) {
		File dir = new File(baseDir);
		if(dir.isDirectory()) {
			String[] fList = dir.list();
			// list() gives null for a folder that can't be read; it is skipped.
			for (int i = 0; fList != null && i < fList.length; i++) {
				File f = new File(baseDir, fList[i]);
				if (f.isDirectory()) {
					prepareReplacementFileList(f.getAbsolutePath(), fileLocList);
				}
				if (!f.isDirectory() && f.getAbsolutePath().matches(entriesPattern))
					fileLocList.add(f.getAbsolutePath());
			}
		}
	}
}
