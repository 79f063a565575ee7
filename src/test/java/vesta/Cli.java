package vesta;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import entrypointmultivesta.UniqueEntryPoint;

// Runs the command line as a user does and returns what it printed; writes the tests' files
public class Cli {
	/**
	 * System.out is shared, so runs must not overlap or their output would mix.
	 */
	public static synchronized String run(String... args) {
		String out = printed(() -> UniqueEntryPoint.main(args));
		// Echoes the captured output so it still shows in the test log.
		System.out.print(out);
		return out;
	}

	// What the job printed
	public static synchronized String printed(Runnable job) {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			job.run();
		} finally {
			// Restores the real output even when the job throws.
			System.setOut(stdout);
		}
		return out.toString();
	}

	// Writes the text to a file of the working directory and returns its name
	public static String write(String name, String text) throws IOException {
		Files.write(Paths.get(name), text.getBytes("UTF-8"));
		return name;
	}

	// The number that follows the prefix in the text
	public static double number(String text, String prefix) {
		String rest = text.substring(text.indexOf(prefix) + prefix.length()).trim();
		// Keeps the leading characters that can form a number: "0.3 in [0.2, 0.4]" gives 0.3.
		return Double.parseDouble(rest.split("[^-0-9.E]")[0]);
	}
}
