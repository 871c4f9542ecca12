/*
 * Test helpers: lays out the sample install with stubs/make-install.sh, starts a child JVM on the
 * test class path, and reads started.log, which the stand-ins append to.
 */
package com.priraria.update;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class SampleInstall {
	static void make(Path dir) throws Exception {
		Process proc = new ProcessBuilder("sh", "stubs/make-install.sh", dir.toString()).inheritIO().start();
		assertEquals(0, proc.waitFor());
	}

	/**
	 * Runs java with the given arguments in dir and returns what it printed, once it exited with
	 * exitCode.
	 */
	static String java(Path dir, int exitCode, String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.addAll(Arrays.asList(args));
		Process proc = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		String output = new String(proc.getInputStream().readAllBytes());
		assertEquals(exitCode, proc.waitFor(), output);
		return output;
	}

	/**
	 * The lines of started.log, waiting up to ten seconds for count of them, since the updater
	 * does not wait for the programs it restarts.
	 */
	static List<String> started(Path install, int count) throws Exception {
		Path log = install.resolve("started.log");
		for (int i = 0; i < 100 && (!Files.exists(log) || Files.readAllLines(log).size() < count); i++)
			Thread.sleep(100);
		return Files.exists(log) ? Files.readAllLines(log) : List.of();
	}
}
