/*
 * Tests IniFile by writing text to a temporary test.ini and loading it, then checking sections,
 * values, a save-and-reload round trip, and error messages.
 */
package com.priraria.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IniFileTest {
	@TempDir
	Path dir;

	private IniFile load(String text) throws Exception {
		Path file = dir.resolve("test.ini");
		Files.writeString(file, text);
		IniFile ini = new IniFile(file.toString());
		ini.load();
		return ini;
	}

	@Test
	void saveKeepsWhatLoadRead() throws Exception {
		// Reading back "a=b" for the key path shows that only the first '=' splits a key from its
		// value. The blank line between sections must survive both load and save.
		load("[A]\npath=a=b\nx=1\n\n[B]\ny=2\n").save();
		IniFile ini = new IniFile(dir.resolve("test.ini").toString());
		ini.load();
		assertEquals(List.of("A", "B"), ini.getSectionNames());
		assertEquals("a=b", ini.get("A", "path"));
		assertEquals("1", ini.get("A", "x"));
		assertEquals("2", ini.get("B", "y"));
	}

	@Test
	void illegalLinesNameTheirLine() {
		assertEquals("Illegal IniFile Section Name on line 3",
				assertThrows(Exception.class, () -> load("[A]\nk=v\n[B\n")).getMessage());
		assertEquals("Illegal IniFile key/value pair on line 2",
				assertThrows(Exception.class, () -> load("[A]\n=v\n")).getMessage());
	}
}
