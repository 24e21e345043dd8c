/*
 * Round-trips reader settings through a settings file in a temporary folder. A
 * PersistentSettingTool first fails to load the missing file; then the shared book view settings,
 * a text value and a byte value are set and saved. A new tool then loads the same path, and each
 * value must come back. The book view settings are read from the PersistentSetting singleton both
 * times.
 */
package com.ralvavex.common.library;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvavex.common.library.reader.BookViewSettings;
import com.ralvavex.host.FolderPDBFactory;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistentSettingTest {

    @TempDir
    File dir;

    @Test
    void fontSizeMarginsAndOtherSettingsComeBackFromTheSettingsFile() throws Exception {
        FolderPDBFactory factory = new FolderPDBFactory(dir);
        String path = new File(dir, "settings.mpar").getPath();
        PersistentSettingTool tool = new PersistentSettingTool();
        // The file does not exist yet, so load returns false; this tool still keeps the path that
        // save uses below.
        assertFalse(tool.load(factory, path));
        BookViewSettings settings = PersistentSetting.getInstance().getBookViewSettings();
        settings.setFontName("Serif");
        settings.setFontSize(14);
        settings.setMarginLeft(12);
        settings.setMarginTop(20);
        settings.setLineSpacing(3);
        settings.setBackgroundColor(0xEEDDCC);
        settings.setHighlightColor(0x88CCFF);
        settings.setShowImages(false);
        settings.setShowTables(false);
        tool.set("theme", "night");
        tool.binarySettings.setBytes("state", new byte[] {1, 2, 3});
        // save takes no path and writes where this tool's load looked, which the reload below
        // depends on.
        tool.save();

        PersistentSettingTool reloaded = new PersistentSettingTool();
        assertTrue(reloaded.load(factory, path));
        settings = PersistentSetting.getInstance().getBookViewSettings();
        assertEquals("Serif", settings.getFontName());
        assertEquals(14, settings.getFontSize());
        assertEquals(12, settings.getMarginLeft());
        assertEquals(20, settings.getMarginTop());
        // The bottom margin is never set here; the test expects 4 after the reload.
        assertEquals(4, settings.getMarginBottom());
        assertEquals(3, settings.getLineSpacing());
        assertEquals(0xEEDDCC, settings.getBackgroundColor());
        assertEquals(0x88CCFF, settings.getHighlightColor());
        assertFalse(settings.isShowImages() || settings.isShowTables());
        assertEquals("night", reloaded.get("theme", null));
        // The byte settings are kept apart from the text ones and must return the same three
        // bytes.
        assertArrayEquals(new byte[] {1, 2, 3}, reloaded.binarySettings.getBytes("state", null));
        // the settings are shared: later tests' views start from the defaults again
        assertFalse(new PersistentSettingTool().load(factory, new File(dir, "none.mpar").getPath()));
    }
}
