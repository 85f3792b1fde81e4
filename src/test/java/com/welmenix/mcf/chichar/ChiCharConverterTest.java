/*
 * Tests ChiCharConverter's two actions end to end: each test writes an input file, runs main
 * through run with the action and both paths, then checks the output file and the captured console
 * text.
 */
package com.welmenix.mcf.chichar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChiCharConverterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs main with the action on an input file holding the given text, and returns what it printed.
	 */
	private String run(String action, String input, File output) throws Exception {
		File in = tmp.newFile();
		Files.write(in.toPath(), input.getBytes("UTF-8"));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush sends each print straight into printed, and the finally puts the real stream
		// back even when main throws, so later tests print normally.
		System.setOut(new PrintStream(printed, true));
		try {
			ChiCharConverter.main(new String[] { action, in.getPath(), output.getPath() });
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	public void convertWritesRangesAndSkipsRepeatsAndBadLines() throws Exception {
		File output = new File(tmp.getRoot(), "ranges.txt");
		// The first three codes, hex 4E00 to 4E02 or 19968 to 19970, are consecutive and merge
		// into one range; 4E10 stands alone as 19984,19984; the repeated 4E01 and the unbracketed
		// U+4E20 add no range.
		String printed = run("convert", "[U+4E00]\n[U+4E01]\n[U+4E02]\n[U+4E10]\n[U+4E01]\nU+4E20\n", output);

		assertEquals("19968,19970\r\n19984,19984\r\n", new String(Files.readAllBytes(output.toPath()), "UTF-8"));
		assertTrue(printed.contains("Duplicate value at line : 4, value : 4E01"));
		assertTrue(printed.contains("total line read : 6"));
	}

	@Test
	public void countTotalsDistinctCodesAndSkipsSingleValuesAndBadLines() throws Exception {
		File output = new File(tmp.getRoot(), "codes.txt");
		// The pairs 10,12 and 11,14 overlap, so the distinct codes are 10 through 14, five in all;
		// the single value 20, the non-numeric x,1 and the blank line add none.
		String printed = run("count", "10,12\r\n20\r\nx,1\r\n11,14\r\n\r\n", output);

		assertTrue(printed.contains("total characters in range :5"));
		assertEquals("10\r\n11\r\n12\r\n13\r\n14\r\n", new String(Files.readAllBytes(output.toPath()), "UTF-8"));
	}
}
