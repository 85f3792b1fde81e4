/*
 * Runs CvsRepoMigrate.main over a small work tree under target/cvswork and checks which Root files
 * it rewrites from the old pserver path to the new one. The tree lives outside any temporary
 * folder, so makeWorkTree rewrites all three files before every test. migrate writes the
 * properties, captures the console to find the two log files that main names, and returns their
 * contents.
 */
package com.welmenix.mcf.migratetool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class CvsRepoMigrateTest {

	private static final String OLD = ":pserver:u@old:/cvs";
	/**
	 * A rewritten Root file must end with the platform line separator, while the input files end
	 * with a bare line feed.
	 */
	private static final String NEW = ":pserver:u@new:/cvs" + System.getProperty("line.separator");
	private static final String OTHER = ":pserver:u@other:/cvs\n";

	private File work = new File("target/cvswork");
	private File root = new File(work, "proj/CVS/Root");
	private File subRoot = new File(work, "proj/sub/CVS/Root");
	/**
	 * A Root file that is not inside a CVS directory; every test that reads it expects it left
	 * unchanged.
	 */
	private File looseRoot = new File(work, "proj/Root");

	@Before
	public void makeWorkTree() throws Exception {
		write(root, OLD + "\n");
		write(subRoot, OTHER);
		write(looseRoot, OLD + "\n");
	}

	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	private static String read(File f) throws Exception {
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}

	/**
	 * Puts migrate.properties on the test classpath, runs main, and returns the transaction log and
	 * the updated-files log that the run names, deleting both.
	 */
	private String[] migrate(String prodEnv, String replaceAll) throws Exception {
		write(new File("target/test-classes/migrate.properties"), "WORKDIR=" + work.getPath() + "\nPRODENV=" + prodEnv
				+ (replaceAll == null ? "" : "\nREPLACEALL=" + replaceAll) + "\nLOGIN_USER=u\nOLD_HOST_IP=old\nNEW_HOST_IP=new\nREPO_PATH=/cvs\n");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			CvsRepoMigrate.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Takes the text after the first marker, up to the next line break of any kind, and splits
		// it into the transaction log name and the updated-files log name; if main prints no
		// marker, index [1] throws.
		String[] names = printed.toString().split("Log file is stored in ")[1].split("\\R")[0].split(" and ");
		String[] logs = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			logs[i] = read(new File(names[i]));
			new File(names[i]).delete();
		}
		return logs;
	}

	/**
	 * Lists the files this process holds open, from Linux's /proc/self/fd.
	 */
	private static String openFiles() throws Exception {
		StringBuilder open = new StringBuilder();
		// listFiles returns null where /proc does not exist, which leaves the list empty, so the
		// open-file assertion then passes without testing anything.
		File[] fds = new File("/proc/self/fd").listFiles();
		for (int i = 0; fds != null && i < fds.length; i++)
			open.append(fds[i].getCanonicalPath()).append('\n');
		return open.toString();
	}

	@Test
	public void rewritesOnlyRootFilesHoldingTheOldPath() throws Exception {
		// PRODENV Y with REPLACEALL N: only the Root holding OLD is rewritten, and the one holding
		// OTHER is logged as not replaced.
		String[] logs = migrate("Y", "N");

		assertEquals(NEW, read(root));
		assertEquals(OTHER, read(subRoot));
		assertEquals(OLD + "\n", read(looseRoot));
		assertTrue(logs[0].contains("File not replaced :" + subRoot.getAbsolutePath()));
		assertTrue(logs[1].contains(root.getAbsolutePath()));
		assertFalse(logs[1].contains(looseRoot.getAbsolutePath()));
	}

	@Test
	public void dryRunChangesNothingButListsTheFile() throws Exception {
		// PRODENV N is a dry run: files keep their text, yet root still appears in the
		// updated-files log and must not stay open afterwards.
		String[] logs = migrate("N", null);

		assertEquals(OLD + "\n", read(root));
		assertEquals(OTHER, read(subRoot));
		assertTrue(logs[1].contains(root.getAbsolutePath()));
		assertFalse(logs[1].contains(subRoot.getAbsolutePath()));
		assertFalse(openFiles().contains(root.getCanonicalPath()));
	}

	@Test
	public void replaceAllRewritesEveryRootFile() throws Exception {
		// REPLACEALL Y also rewrites the Root holding OTHER, but looseRoot still keeps OLD.
		migrate("Y", "Y");

		assertEquals(NEW, read(root));
		assertEquals(NEW, read(subRoot));
		assertEquals(OLD + "\n", read(looseRoot));
	}
}
