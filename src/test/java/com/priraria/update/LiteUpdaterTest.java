/*
 * Checks LiteUpdater, which is built from a patch directory and a jar directory. It moves every
 * patch file into the jar directory, keeps the old copy of a file it replaces, and writes a line
 * per file to a registered text area. A patch directory that does not exist means it reports no
 * updates.
 */
package com.priraria.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LiteUpdaterTest {
	@TempDir
	Path dir;

	@AfterEach
	void removeLog() {
		// LiteUpdater logs to update.log in the working directory
		new File("update.log").delete();
	}

	@Test
	void movesPatchesInKeepingOldCopies() throws Exception {
		Path patch = Files.createDirectory(dir.resolve("patch"));
		Path lib = Files.createDirectory(dir.resolve("lib"));
		Files.writeString(patch.resolve("a.jar"), "new a");
		Files.writeString(patch.resolve("b.jar"), "new b");
		Files.writeString(lib.resolve("a.jar"), "old a");

		// as UpdateFrame's branch for old JVMs calls it
		LiteUpdater updater = new LiteUpdater(patch.toString(), lib.toString());
		// There are updates here because the patch directory holds two files.
		assertTrue(updater.isUpdates());
		JTextArea area = new JTextArea();
		updater.registerOutArea(area);
		updater.doUpdates();

		// An empty list shows that the patches were moved out of the patch directory, not copied.
		assertArrayEquals(new String[0], patch.toFile().list());
		assertEquals("new a", Files.readString(lib.resolve("a.jar")));
		// Only a.jar had an installed copy. Its old contents survive under the same name with a
		// trailing '~'.
		assertEquals("old a", Files.readString(lib.resolve("a.jar~")));
		assertEquals("new b", Files.readString(lib.resolve("b.jar")));
		assertTrue(area.getText().contains("b.jar updated"));

		// A missing patch directory counts as nothing to update. It is not an error.
		assertFalse(new LiteUpdater(dir.resolve("none").toString(), lib.toString()).isUpdates());
	}
}
