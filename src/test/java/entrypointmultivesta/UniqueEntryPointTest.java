/*
 * Drives the unified command-line entry point end to end on the example coin model and checks the
 * estimates it prints. coin builds one shared argument list: one-step mode, three seeds, batches
 * of 30, a cap of 600 samples, alpha 0.05 and delta 0.2. It then appends whatever a test adds, so
 * each test states only what it changes. estimates keeps just the block from "Results:" to the
 * "Net time" line, so that runs on different servers can be compared as plain strings.
 */
package entrypointmultivesta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

import vesta.Cli;

public class UniqueEntryPointTest {
	private static final String QUERY = "../examples/coin.quatex";

	private static String estimates(String output) {
		// If "Results:" is absent, indexOf gives -1 and substring throws, so that test fails with
		// an exception.
		return output.substring(output.indexOf("Results:"), output.indexOf("\nNet time", output.indexOf("Results:")));
	}

	private static String coin(String servers, String... more) {
		String[] args = { "-c", "-f", QUERY, "-sd", "example.CoinState", "-osws", "ONESTEP", "-l", servers, "-sots", "3", "-bs", "30", "-ms",
				"600", "-a", "0.05", "-d1", "0.2" };
		// copyOf pads the array with nulls, which the next line overwrites with the extra options.
		String[] all = java.util.Arrays.copyOf(args, args.length + more.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		return Cli.run(all);
	}

	@Test
	public void queryOnLocalServers() {
		String out = coin("2");
		assertTrue(out, out.contains("Results:\nE[ #X() ]: "));
		// Both expectations allow a tolerance of 0.1.
		assertEquals(0.3, Cli.number(out, "E[ #X() ]: "), 0.1);
		assertEquals(3, Cli.number(out, "E[ Y(k) ] (k = 3.0): "), 0.1);
	}

	// one serving path: a -s server listed in a file, or local servers in any number, give the same estimates
	@Test
	public void sameSeedsSameEstimatesOnAnyServers() throws Exception {
		int port;
		// Port 0 lets the operating system choose a free port; try-with-resources closes the
		// socket so the -s server can bind that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// The server must still be listening after run returns, since the next line sends it work.
		assertTrue(Cli.run("-s", "" + port).contains("listening on port " + port));
		// Here -l takes the name of a file listing host:port lines, where elsewhere it takes a
		// count of local servers.
		String viaFile = estimates(coin(Cli.write("servers.txt", "localhost:" + port + "\n")));
		// With the same seeds, the estimates from one server named in a file, one local server and
		// three local servers must be identical.
		assertEquals(viaFile, estimates(coin("1")));
		assertEquals(viaFile, estimates(coin("3")));
	}

	@Test
	public void eachServerPerformsOneSimulation() {
		String out = Cli.run("-c", "-f", "simulation", "-sd", "example.CoinState", "-l", "2", "-sots", "1");
		assertTrue(out, out.contains("Simulation from server 1:\nn=10 x="));
	}

	@Test
	public void eachEvaluationStopsAtItsIntervalOrTheCap() {
		String q = "../examples/steady.quatex"; // y after the first state: exactly 10
		String out = Cli.run("-c", "-f", q, "-sd", "example.CoinState", "-l", "2", "-bs", "7", "-ms", "20");
		// A zero-width interval after the first batch of 7 means evaluation stops there, below the
		// cap of 20.
		assertTrue(out, out.contains("E[ s.rval(\"y\") ]: 10.0 in [10.0, 10.0], 7 samples"));
		// one delta for each label, spread by expandDeltas over the 6 evaluations: 0.001 for the first 3, 100 for the others
		out = coin("2", "-ds", "[0.001,100]");
		// The first evaluation has delta 0.001, so it runs to the cap of 600 samples.
		assertTrue(out, out.matches("(?s).*E\\[ #X\\(\\) \\]: [^\n]*, 600 samples\n.*"));
		// The evaluation at k = 5 has delta 100, so it stops after its first batch of 30.
		assertTrue(out, out.matches("(?s).*\\(k = 5.0\\): [^\n]*, 30 samples\n.*"));
	}

	@Test
	public void missingFilesAreNamed() {
		// The error must name the missing model file.
		assertTrue(Cli.run("-c", "-m", "none.txt", "-f", QUERY, "-sd", "example.CoinState", "-l", "1").startsWith("Error: Make sure none.txt exists"));
		assertEquals("Error: cannot read the query file none.quatex\n", Cli.run("-c", "-f", "none.quatex", "-sd", "example.CoinState"));
	}
}
