/*
 * Runs the PFLAN simulator against Maude, both through the command line and by building states
 * directly. run fixes every option except the time mode and the simulation mode. start builds one
 * state through SimulationServer.buildState, seeds it with 4 and calls duplicate. If duplicate
 * throws, start destroys the state before rethrowing, so no Maude process is left behind. refusal
 * writes a small model, expects start to throw AnyException and returns its message, and fails the
 * test if the model loads.
 */
package vesta.flan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import vesta.Cli;
import vesta.SimulationServer;
import vesta.mc.AnyException;
import vesta.mc.NewState;

// PFLANState reads its model from the working directory, where the example model is copied
public class PFLANStateTest {
	@BeforeClass
	public static void copyModel() throws Exception {
		// REPLACE_EXISTING lets a rerun overwrite the copy left by an earlier run.
		Files.copy(Paths.get("../examples/pflan/coffee.maude"), Paths.get("coffee.maude"), StandardCopyOption.REPLACE_EXISTING);
	}

	private static String run(String time, String oneStepOrWhole) {
		// The -otherParams string carries PFLANState's own options: the module to load, the time
		// mode after -tt and the model checker.
		return Cli.run("-c", "-m", "coffee.maude", "-f", "../examples/pflan/coffee.quatex", "-sd", "vesta.flan.PFLANState", "-osws", oneStepOrWhole,
				"-otherParams", "-rm COFFEE -tt " + time + " -mc maude", "-l", "2", "-sots", "2", "-bs", "40", "-ms", "400", "-a", "0.05", "-d1", "0.2");
	}

	// serve (rate 3) or install milk (rate 1) after paying: milk with probability 1/4, in the default mode
	@Test
	public void exampleOnTwoServersLeavesNoMaude() throws Exception {
		String out = run("discrete", "WHOLESIMULATION");
		// Both means are allowed a tolerance of 0.2.
		assertEquals(3.25, Cli.number(out, "E[ Steps() ]: "), 0.2);
		assertEquals(0.25, Cli.number(out, "E[ Milk() ]: "), 0.2);
		// only the Maude processes that this JVM started
		String jvm = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
		// The JVM name has the form pid@host. pgrep -x matches the exact name maude among children
		// of that pid, and it exits with 1 when it matches nothing, so 1 means every Maude child
		// has ended.
		assertEquals(1, new ProcessBuilder("pgrep", "-x", "maude", "-P", jvm).start().waitFor());
	}

	@Test
	public void continuousTimeRacesTheRates() {
		// In a race between rate 1 and rate 3, milk wins with probability 1 / (1 + 3) = 0.25, the
		// same as in discrete time.
		assertEquals(0.25, Cli.number(run("continuous", "ONESTEP"), "E[ Milk() ]: "), 0.2);
	}

	private static NewState start(String model, String module) {
		NewState s = SimulationServer.buildState("vesta.flan.PFLANState", null, model, "-rm " + module + " -mc maude");
		s.setSeeds(new ArrayList<>(Arrays.asList(4)));
		try {
			// AnyException is unchecked, since start declares no throws clause, so it is rethrown
			// as it is after cleanup.
			s.duplicate();
		} catch (AnyException e) {
			s.destroyState();
			throw e;
		}
		return s;
	}

	@Test
	public void stepsTerminatedAndDeadlock() throws Exception {
		NewState s = start("coffee.maude", "COFFEE");
		assertEquals(0, s.rval("terminated"), 0);
		// The loop steps until the label is nonzero, so it stops only if the model terminates.
		while (s.rval("TERMINATED") == 0)
			s.next();
		assertTrue(s.rval("steps") >= 3);
		assertEquals(0, s.rval("deadlock"), 0);
		s.destroyState();
		// The initial fragment offers a single action, and the test expects deadlock to be 1 after
		// one step.
		Cli.write("stuck.maude", "mod STUCK is including PFLAN .\n op f : -> Feature .\n op initFragment : -> Fragment .\n"
				+ " eq initFragment = ( none || act(uninstall(f), 1.0, nil) ) .\nendm\n");
		s = start("stuck.maude", "STUCK");
		s.next();
		assertEquals(1, s.rval("deadlock"), 0);
		s.destroyState();
	}

	// a failed request answers with Maude's reply as well
	@Test
	public void observationWithoutVal() throws Exception {
		// noVal is declared but no equation gives its value, so Maude's reply cannot be read as a
		// number.
		Cli.write("noval.maude", "mod NOVAL is including PFLAN .\n op noVal : -> Observation [ctor] .\n op initFragment : -> Fragment .\n"
				+ " eq initFragment = ( none || nil ) .\nendm\n");
		String out = Cli.run("-c", "-m", "noval.maude", "-f", Cli.write("noval.quatex", "eval E[ s.rval(\"noVal\") ] ;"),
				"-sd", "vesta.flan.PFLANState", "-otherParams", "-rm NOVAL -mc maude", "-l", "1", "-bs", "1", "-ms", "1");
		// The message is a NumberFormatException's text, which carries Maude's unreduced reply.
		assertTrue(out, out.contains("Error in querying val in maude: For input string: \"val(noVal, [none || nil])\""));
	}

	// the message with which loading the model fails
	private static String refusal(String module, String model) throws Exception {
		try {
			start(Cli.write(module + ".maude", model), module).destroyState();
		} catch (AnyException e) {
			return e.getMessage();
		}
		// This is reached only when start threw nothing, meaning the model loaded.
		throw new AssertionError(module + " loaded");
	}

	@Test
	public void modelWithoutInitialFragment() throws Exception {
		// EMPTY declares no initFragment at all, while NOINIT below declares it without any
		// equation.
		String message = refusal("EMPTY", "mod EMPTY is including PFLAN .\nendm\n");
		assertTrue(message, message.startsWith("PROBLEMS IN LOADING THE PFLAN MODEL"));
		message = refusal("NOINIT", "mod NOINIT is including PFLAN .\n op initFragment : -> Fragment .\nendm\n");
		assertTrue(message, message.contains("NOT ABLE TO REDUCE initFragment"));
	}
}
