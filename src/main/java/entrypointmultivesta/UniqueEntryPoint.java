/*
 * Parses the command line into option-value pairs, then either starts one simulation server or
 * runs one client analysis. As a client it does the following in order: it reads a QuaTEx query
 * file when one is named, starts local servers or reads server addresses from a file, and turns
 * the remaining options into numbers, using defaults where none are given. It then hands
 * everything to NewModelChecker.verify, prints its result and may open chart windows. Local
 * servers started here go into a list owned by main, so they are closed however the run ends.
 */
package entrypointmultivesta;

import it.gallaren.multivesta.gui.ResultCharts;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import argparser.DoubleHolder;
import vesta.SimulationServer;
import vesta.mc.AnyException;
import vesta.mc.InfoMultiQuery;
import vesta.mc.NewModelChecker;
import vesta.mc.OneStepOrWholeSimulation;
import vesta.statistics.normalitychecks.SupportedNormalityTests;

/**
 * The command line: -c runs a client, -s PORT a simulation server. It always returns: a bad option
 * or a failed run prints one line saying why.
 */
public class UniqueEntryPoint {
	/**
	 * Every option listed here takes exactly one value; -c is handled apart because it takes none.
	 */
	private static final List<String> OPTIONS = Arrays.asList("-m", "-f", "-sd", "-se", "-osws", "-bs", "-ms", "-a", "-sots", "-l", "-d1", "-ds",
			"-vp", "-distr", "-otherParams", "-s", "-analysis", "-numBatches", "-ibs", "-pilotWarmup", "-warmupMultiplier",
			"-minVarAndersonDarling", "-normalityTest", "-warmupSteps");
	private static final String USAGE = "Usage: -c -m MODEL -f QUERY|FORMULA.csl|simulation -sd SIMULATOR_CLASS [options], or -s PORT";

	public static void main(String[] args) {
		// Filled by run and closed in the finally block, so local servers stop even when the run
		// throws.
		List<ServerSocket> localServers = new ArrayList<ServerSocket>();
		try {
			run(args, localServers);
		} catch (Exception e) {
			// An exception without a message, such as a bare NullPointerException, is printed by
			// its toString, so the line never reads "Error: null".
			System.out.println("Error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
		} finally {
			SimulationServer.close(localServers);
		} // try
	} // main

	private static void run(String[] args, List<ServerSocket> localServers) throws Exception {
		Map<String, String> o = new HashMap<String, String>();
		boolean client = false;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-c")) {
				client = true;
			} else if (!OPTIONS.contains(args[i])) {
				throw new AnyException("unknown option " + args[i] + ". " + USAGE);
			} else if (i + 1 == args.length) {
				throw new AnyException("option " + args[i] + " needs a value");
			} else {
				// The value is the next argument whatever it is, so in "-m -f x" the model is "-f"
				// and x then fails as an unknown option; a repeated option keeps its last value.
				o.put(args[i], args[++i]);
			} // if-else
		} // for
		if (o.containsKey("-s")) {
			// This server is started with loopbackOnly false, so it listens on every address and
			// its acceptor thread is not a daemon: the JVM keeps serving after run returns. It is
			// not added to localServers, so main does not close it. Port 0 binds a free port,
			// which is why the actual local port is printed.
			ServerSocket server = SimulationServer.start(Integer.parseInt(o.get("-s")), false);
			System.out.println("Server listening on port " + server.getLocalPort());
			return;
		} // if
		if (!client)
			throw new AnyException(USAGE);
		if (o.get("-sd") == null)
			throw new AnyException("a simulator class must be given with -sd");

		String formula = o.get("-f");
		String formulaRead = null;
		// Only QuaTEx files are read here; any other -f, such as a .csl file or "simulation",
		// reaches verify as given, with formulaRead null.
		if (formula != null && (formula.endsWith(".quatex") || formula.endsWith(".multiquatex"))) {
			try {
				formulaRead = new String(Files.readAllBytes(Paths.get(formula)), StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new AnyException("cannot read the query file " + formula);
			} // try
		} // if
		String model = o.get("-m");

		String servers = value(o, "-l", "6");
		String[] addresses;
		// "-l 4" starts four servers in this JVM on free loopback ports. Any non-numeric value is
		// the path of a file with one host:port per line, each trimmed, with blank lines skipped.
		if (servers.matches("\\d+")) {
			localServers.addAll(SimulationServer.startLocal(Integer.parseInt(servers)));
			addresses = SimulationServer.addresses(localServers);
		} else {
			List<String> lines = new ArrayList<String>();
			for (String line : Files.readAllLines(Paths.get(servers)))
				if (!line.trim().isEmpty())
					lines.add(line.trim());
			addresses = lines.toArray(new String[lines.size()]);
		} // if-else

		double[] deltas = list(o, "-ds");
		int[] warmupSteps = null;
		if (o.containsKey("-warmupSteps")) {
			// Values are parsed as doubles and truncated, so [100,250.7] gives 100 and 250.
			double[] ws = list(o, "-warmupSteps");
			warmupSteps = new int[ws.length];
			for (int i = 0; i < ws.length; i++)
				warmupSteps[i] = (int) ws[i];
		} // if

		InfoMultiQuery info = new InfoMultiQuery();
		// setAnalysis must run before the manualRD check below, which reads the flag it sets.
		if (o.containsKey("-analysis") && !info.setAnalysis(o.get("-analysis")))
			throw new AnyException("unknown analysis " + o.get("-analysis") + ": use autoBM, manualBM, autoRD, manualRD or warmup");
		if (info.isManualReplDel() && warmupSteps == null)
			throw new AnyException("manualRD needs the warm-up steps of each evaluation with -warmupSteps [w1,w2,...]");

		// Without -sots the seed is the low 32 bits of the current time in milliseconds, so
		// unseeded runs differ.
		int seed = o.containsKey("-sots") ? Integer.parseInt(o.get("-sots")) : (int) System.currentTimeMillis();
		double delta1 = Double.parseDouble(value(o, "-d1", "0.05"));
		double alpha = Double.parseDouble(value(o, "-a", "0.01"));
		int maxSim = Integer.parseInt(value(o, "-ms", "100"));
		String formattedDate = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());

		// The -osws and -normalityTest names are upper-cased before valueOf, so their case does
		// not matter; an unknown name throws IllegalArgumentException, which main prints.
		String result = new NewModelChecker().verify(seed, OneStepOrWholeSimulation.valueOf(value(o, "-osws", "WHOLESIMULATION").toUpperCase()),
				model, o.get("-otherParams"), formula, formulaRead, info, delta1, alpha, alpha, delta1, 0.0, 1.0, 0, maxSim,
				new Vector<DoubleHolder>(), addresses, 0, o.get("-se"), Integer.parseInt(value(o, "-bs", "6")), o.get("-sd"), maxSim, deltas, false, 0,
				formattedDate, model != null, null, null, Integer.parseInt(value(o, "-pilotWarmup", "1000")),
				Integer.parseInt(value(o, "-ibs", "10")), Integer.parseInt(value(o, "-numBatches", "30")),
				Double.parseDouble(value(o, "-minVarAndersonDarling", "1e-10")),
				SupportedNormalityTests.valueOf(value(o, "-normalityTest", "ANDERSONDARLING").toUpperCase()),
				Integer.parseInt(value(o, "-warmupMultiplier", "5")), warmupSteps, warmupSteps, null, null, false);
		System.out.println(result);

		// Boolean.parseBoolean treats anything but "true", in any case, as false; the charts also
		// need info to hold means, which stay null until set.
		if (Boolean.parseBoolean(value(o, "-vp", "false")) && info.isParametric() && info.getMeans() != null)
			ResultCharts.showParametric(info);
		if (Boolean.parseBoolean(value(o, "-distr", "false")) && info.getSamples() != null)
			ResultCharts.showHistograms(info);
	} // run

	// The numbers of the option's list [v1,v2,...], or null when the option is absent
	private static double[] list(Map<String, String> options, String option) {
		if (!options.containsKey(option))
			return null;
		// Brackets are dropped wherever they appear and the rest is split at commas: "[0.1, 0.05]"
		// gives {0.1, 0.05}. An empty list "[]" leaves one empty item, whose parse throws
		// NumberFormatException.
		String[] items = options.get(option).replace("[", "").replace("]", "").split(",");
		double[] values = new double[items.length];
		for (int i = 0; i < items.length; i++)
			values[i] = Double.parseDouble(items[i].trim());
		return values;
	} // list

	private static String value(Map<String, String> options, String option, String otherwise) {
		// An option given on the line wins over the default, even when its value is empty.
		return options.containsKey(option) ? options.get(option) : otherwise;
	} // value
} // UniqueEntryPoint
