package com.dallerio.controlapplet.common;

import static org.junit.Assert.assertEquals;

import com.dallerio.controlapplet.Fixture;
import com.dallerio.controlapplet.ui.template.widgets.loudness.LoudnessColors;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Preferences OK writes its settings through Configuration into Config.ini under user.home; a
 * Configuration made afterwards (the singleton is dropped, as at the next start) reads them back.
 */
public class ConfigurationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void throwAwayHome() throws Exception {
        Fixture.useUserHome(folder.getRoot());
    }

    @After
    public void restore() throws Exception {
        LoudnessColors.setDefaults();
        Fixture.restoreUserHome();
    }

    @Test
    public void preferencesSavedOnOkAreReadBackByANewConfiguration() throws Exception {
        Color chosen = new Color(255, 8, 243);

        // what PreferencesDialog.onOkay does with the RollCall and Loudness tabs
        Configuration saved = Configuration.getInstance();
        saved.setNetworkKeepaliveInterval(4);
        LoudnessColors.ERR_HIGH_COLOR = chosen;
        saved.setLoudnessColors(0);

        Fixture.dropConfiguration();
        LoudnessColors.setDefaults();
        Configuration read = Configuration.getInstance();
        read.getLoudnessColors(0);

        assertEquals(4, read.getNetworkKeepaliveInterval());
        assertEquals(chosen, LoudnessColors.ERR_HIGH_COLOR);
    }

    @Test
    public void valueHoldingEqualsSignsIsReadBackWhole() throws Exception {
        File ini = folder.newFile("Options.ini");
        Files.write(ini.toPath(), "[Keys]\r\nCode=YWJjZA==\r\nPair=a=b\r\n".getBytes());

        IniFile read = new IniFile(ini.getPath());

        assertEquals("YWJjZA==", read.getStringProperty("Keys", "Code", null));
        assertEquals("a=b", read.getStringProperty("Keys", "Pair", null));
    }
}
