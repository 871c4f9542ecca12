/*
 * Drives Updater directly, in the order UpdateFrame calls it: construct it with the patch and jar
 * directories, check isUpdates, run doUpdates, then commitIniChanges. Afterwards outbox/update.log
 * is read. The tests cover applying an .rtp file in a JVM that reports Windows, stamping or
 * rebuilding update.ini, which ini sections shut apps down and pick the restart, and rolling back
 * when a jar rebuild or replacement fails.
 */
package com.priraria.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Updater's calls in the order UpdateFrame makes them, on the sample install.
 */
class UpdaterTest {
	@TempDir
	Path install;

	/**
	 * The .rtp phase, run in a JVM that takes itself for Windows. This JDK's process launcher
	 * reads os.name once and knows no Windows on Linux, so it is loaded before os.name is set.
	 */
	public static void main(String[] args) throws Exception {
		Class.forName("java.lang.ProcessImpl");
		System.setProperty("os.name", "Windows 10");
		// "patch" and "lib" resolve against the child's working directory, which
		// SampleInstall.java sets to the install.
		Updater updater = new Updater("patch", "lib");
		System.out.println("isUpdates=" + updater.isUpdates());
		updater.doUpdates();
		updater.commitIniChanges();
	}

	/**
	 * A null ini leaves the existing update.ini as it is. commitIniChanges runs even when
	 * isUpdates is false, and an absent log reads as "".
	 */
	private String update(String ini) throws Exception {
		if (ini != null)
			Files.writeString(install.resolve("update.ini"), ini);
		// This sets the property for the whole test JVM, so each test points Updater at its own
		// temp install before constructing it.
		System.setProperty("lax.root.install.dir", install.toString());
		Updater updater = new Updater("patch", "lib");
		if (updater.isUpdates())
			updater.doUpdates();
		updater.commitIniChanges();
		Path log = install.resolve("outbox/update.log");
		return Files.exists(log) ? Files.readString(log) : "";
	}

	private String version() throws Exception {
		return UpdateFrameTest.entry(install.resolve("lib/client.jar").toFile(), "client/version.txt");
	}

	@Test
	void rtpPhaseOnWindows() throws Exception {
		SampleInstall.make(install);
		Files.delete(install.resolve("patch/propatch.lst"));
		Files.delete(install.resolve("patch/patch1.jar"));
		// With only scheduler.rtp left to apply, isUpdates is true. The run writes "scheduler 2.0"
		// into bin/scheduler.dat and removes the .rtp file.
		assertTrue(SampleInstall.java(install, 0, "com.priraria.update.UpdaterTest").contains("isUpdates=true"));
		assertEquals("scheduler 2.0", Files.readString(install.resolve("bin/scheduler.dat")).trim());
		assertFalse(Files.exists(install.resolve("patch/scheduler.rtp")));

		// Files.delete succeeds only because the .rtp file is gone and the patch directory is
		// empty. Without the directory, the child reports no updates.
		Files.delete(install.resolve("patch"));
		assertTrue(SampleInstall.java(install, 0, "com.priraria.update.UpdaterTest").contains("isUpdates=false"));
	}

	@Test
	void commitIniChangesStampsVersionAndRebuildsBadIni() throws Exception {
		// No sample install is made, so only the ini step acts. It writes update.ini both in the
		// install and in outbox.
		Files.createDirectory(install.resolve("outbox"));
		// Version 1.0.9 is raised to 1.1.1, and the user's own [Mine] section is kept.
		update("[Main]\nVersion=1.0.9\n[Mine]\nKey=a\n");
		for (String path : new String[] {"update.ini", "outbox/update.ini"}) {
			IniFile ini = new IniFile(install.resolve(path).toString());
			ini.load();
			assertEquals("1.1.1", ini.get("Main", "Version"));
			assertEquals("a", ini.get("Mine", "Key"));
		}

		// An update.ini that claims 1.1.0 is logged as bad and rebuilt from scratch. It loses
		// [Mine] and gains the ReportViewer section checked below.
		assertTrue(update("[Main]\nVersion=1.1.0\n[Mine]\nKey=a\n").contains("Found bad update.ini file.  Re-creating"));
		IniFile ini = new IniFile(install.resolve("update.ini").toString());
		ini.load();
		assertEquals("1.1.1", ini.get("Main", "Version"));
		assertEquals(null, ini.getSection("Mine"));
		assertEquals("launch:<userDir>/bin/loader", ini.get("ReportViewer", "OnErrorLevel1"));
	}

	@Test
	void oldAppIsNotShutDownButJarIsUpdated() throws Exception {
		SampleInstall.make(install);
		// With reptman.ini at 3.0.0, client.jar is still patched to 1.1, but no app is shut down
		// or started.
		Files.writeString(install.resolve("reptman.ini"), "Version=3.0.0\n");
		String log = update(null);
		assertEquals("client 1.1", version());
		assertTrue(log.contains("Nothing needs to be restarted"), log);
		assertFalse(Files.exists(install.resolve("started.log")));
	}

	@Test
	void matchingSectionsShutDownAndRestartByExitCode() throws Exception {
		SampleInstall.make(install);
		Files.createFile(install.resolve("rmApp.running"));
		// ReportViewer's ShutdownApp runs and its OnErrorLevel2 command is the one launched.
		// [Other] starts nothing, although its patterns contain client.jar inside longer names.
		update("[Main]\nVersion=1.1.1\n"
				+ "[ReportViewer]\nJarPatchPattern=rmapp.jar|CLIENT.JAR\nShutdownApp=launch:<userDir>/bin/rmApp,-SHUTDOWN\n"
				+ "OnErrorLevel1=launch:<userDir>/bin/loader,one\nOnErrorLevel2=launch:<userDir>/bin/loader,two\n"
				+ "[Other]\nJarPatchPattern=myclient.jar|client.jar.bak\nShutdownApp=launch:<userDir>/bin/loader,other\n");
		assertEquals(List.of("rmApp -SHUTDOWN", "loader two"), SampleInstall.started(install, 2));
	}

	@Test
	void failedReplacementRollsBack() throws Exception {
		SampleInstall.make(install);
		// loader.jar is not installed; Hashtable order puts client.jar before it
		Files.writeString(install.resolve("patch/propatch.lst"), "patch1.jar!client/version.txt|client.jar!client/version.txt|client\n"
				+ "patch1.jar!client/version.txt|loader.jar!version.txt|loader\n");
		// The second line fails because loader.jar is not installed. The already-replaced
		// client.jar goes back to 1.0, and the patch files stay for another attempt.
		String log = update("[Main]\nVersion=1.1.1\n");
		assertTrue(log.contains("File: client.jar successfully rolled back"), log);
		assertTrue(log.contains("Update did not complete"), log);
		assertEquals("client 1.0", version());
		assertTrue(new File(install.toFile(), "patch/patch1.jar").exists());
		assertTrue(new File(install.toFile(), "patch/propatch.lst").exists());

		// An entry missing from the patch jar fails the rebuild, and client.jar is not replaced
		Files.writeString(install.resolve("patch/propatch.lst"), "patch1.jar!missing.txt|client.jar!client/version.txt|client\n");
		assertTrue(update(null).contains("Update did not complete"));
		assertEquals("client 1.0", version());
	}

	@Test
	void failedMoveRestoresInstalledJar() throws Exception {
		SampleInstall.make(install);
		// A jar dir on another file system, where the rebuilt jar can't be renamed to
		assumeTrue(Files.isWritable(Path.of("/dev/shm")));
		Path lib = Files.createTempDirectory(Path.of("/dev/shm"), "lib");
		try {
			// Skips the test when /dev/shm shares a file store with the install, since a rename
			// there would not fail.
			assumeFalse(Files.getFileStore(lib).equals(Files.getFileStore(install)));
			Files.move(install.resolve("lib/client.jar"), lib.resolve("client.jar"));
			Files.delete(install.resolve("lib"));
			// The symlink keeps Updater's "lib" path working while the jar lives on the other file
			// system.
			Files.createSymbolicLink(install.resolve("lib"), lib);
			assertTrue(update("[Main]\nVersion=1.1.1\n").contains("Problems updating client.jar"));
			assertEquals("client 1.0", version());
		} finally {
			// JUnit only cleans up the @TempDir, so this directory under /dev/shm is emptied and
			// removed by hand.
			for (File file : lib.toFile().listFiles())
				file.delete();
			Files.delete(lib);
		}
	}
}
