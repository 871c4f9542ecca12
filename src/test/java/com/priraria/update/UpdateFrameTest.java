/*
 * Starts UpdateFrame's main in a child JVM, with lax.root.install.dir set to a freshly laid-out
 * sample install, then inspects the jars, logs and started programs it leaves behind. With a full
 * patch directory the client jar is rebuilt and the apps are shut down and restarted. With an
 * empty one only the loader starts and the ini version is still stamped. Too few arguments give a
 * usage message and exit code 1.
 */
package com.priraria.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * UpdateFrame as a user starts it, in a child JVM on the display the tests run with.
 */
class UpdateFrameTest {
	@TempDir
	Path install;

	/**
	 * The install-dir property must come before the class name so the child JVM takes it as a
	 * system property. The child also runs with the install as its working directory, so relative
	 * paths such as "patch" and "lib" resolve inside it.
	 */
	private String start(int exitCode, String... args) throws Exception {
		String[] command = new String[args.length + 2];
		command[0] = "-Dlax.root.install.dir=" + install;
		command[1] = "com.priraria.update.UpdateFrame";
		System.arraycopy(args, 0, command, 2, args.length);
		return SampleInstall.java(install, exitCode, command);
	}

	/**
	 * Reads one jar entry as trimmed text. UpdaterTest uses it too, to read client/version.txt.
	 */
	static String entry(File jar, String name) throws Exception {
		try (JarFile jf = new JarFile(jar)) {
			return new String(jf.getInputStream(jf.getEntry(name)).readAllBytes()).trim();
		}
	}

	@Test
	void startWithPatchRebuildsJarAndRestarts() throws Exception {
		SampleInstall.make(install);
		start(0, "patch", "lib", "bin/loader", "Client");

		File lib = install.resolve("lib").toFile();
		// The rebuilt jar has the patched version.txt but keeps readme.txt from the old jar. The
		// patch therefore replaces single entries, not the whole jar.
		assertEquals("client 1.1", entry(new File(lib, "client.jar"), "client/version.txt"));
		assertEquals("Sample client", entry(new File(lib, "client.jar"), "client/readme.txt"));
		// The old jar is kept as "client.jar-" plus a fourteen-digit stamp. Exactly one such copy
		// must exist, and it still holds version 1.0.
		File[] backups = lib.listFiles((dir, name) -> name.matches("client\\.jar-\\d{14}"));
		assertEquals(1, backups.length);
		assertEquals("client 1.0", entry(backups[0], "client/version.txt"));
		// After the run, only scheduler.rtp remains in the patch directory. The patch list and the
		// patch jar are consumed.
		assertArrayEquals(new String[] {"scheduler.rtp"}, install.resolve("patch").toFile().list());

		List<String> log = Files.readAllLines(install.resolve("outbox/update.log"));
		// "Update successful" must be the line just before the restart check, so it is logged only
		// after all replacement work.
		assertEquals("Update successful", log.get(log.indexOf("Looking to see if we need to re-start any apps") - 1));
		// The shutdown call comes first, then the loader, then Client. started() waits because
		// these programs run detached.
		assertEquals(List.of("rmApp -SHUTDOWN", "loader", "Client"), SampleInstall.started(install, 3));
	}

	@Test
	void startWithoutPatchStartsOtherApp() throws Exception {
		SampleInstall.make(install);
		// Deleting these three files leaves the patch directory with nothing to apply.
		for (String name : new String[] {"propatch.lst", "patch1.jar", "scheduler.rtp"})
			Files.delete(install.resolve("patch").resolve(name));
		byte[] jar = Files.readAllBytes(install.resolve("lib/client.jar"));
		start(0, "patch", "lib", "bin/loader", "Client");

		assertEquals(List.of("loader"), SampleInstall.started(install, 1));
		assertArrayEquals(new String[] {"client.jar"}, install.resolve("lib").toFile().list());
		assertArrayEquals(jar, Files.readAllBytes(install.resolve("lib/client.jar")));
		IniFile ini = new IniFile(install.resolve("update.ini").toString());
		ini.load();
		// The ini version is stamped to 1.1.1 even when there is no patch.
		assertEquals("1.1.1", ini.get("Main", "Version"));

		// Leaving out the last argument makes UpdateFrame print its usage text and exit with 1.
		assertTrue(start(1, "patch", "lib", "bin/loader").startsWith("Usage: UpdateFrame <patch dir>"));
	}
}
