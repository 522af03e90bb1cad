package com.dallerio.controlapplet.rollcall;

import static org.junit.Assert.assertEquals;

import com.dallerio.controlapplet.Main;
import com.dallerio.controlapplet.common.IOHandler;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Unit Manual turns a unit id into the manual's file name through the bundled manuals.ini.
 */
public class ManualConverterTest {

	@BeforeClass
	public static void bundledFiles() {
		IOHandler.setRootClass(Main.class);
	}

	@Test
	public void idListedInManualsIniGivesItsManual() {
		assertEquals("StandaloneUnit.pdf", ManualConverter.getInstance().convert("27"));
	}

	@Test
	public void unknownIdGivesNoManual() {
		assertEquals("", ManualConverter.getInstance().convert("65000"));
	}

	@Test
	public void entryWithOnlyThePathPrefixLeavesTheOtherEntries() {
		ManualConverter manuals = ManualConverter.createNewInstance("[FILES]\n19=%1\n27=StandaloneUnit.pdf\n");

		assertEquals("", manuals.convert("19"));
		assertEquals("StandaloneUnit.pdf", manuals.convert("27"));
	}
}
