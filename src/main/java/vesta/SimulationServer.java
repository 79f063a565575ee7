package vesta;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import vesta.mc.AnyException;
import vesta.mc.IStateEvaluator;
import vesta.mc.NewState;
import vesta.mc.ParametersForState;

/**
 * The simulation servers and the client side of their protocol. A client sends a Request, a
 * Java-serialized object naming the simulator and carrying one seed per simulation; the server
 * performs the simulations in seed order and answers with one result per seed, or with the text of
 * the error that stopped it.
 */
public class SimulationServer {

	// What a server does with each simulation, once the state has begun it
	public interface Task extends Serializable {
		/**
		 * Serializable because it travels inside the Request: whatever an anonymous task captures
		 * is serialized with it.
		 */
		Object run(NewState state);
	}

	public static class Request implements Serializable {
		private static final long serialVersionUID = 1L;
		final String classNameOfStateDescriptor, classNameOfStateEvaluator, model, otherParams;
		final Task task;
		/**
		 * Not final: the client sets each server's own seeds after building the request.
		 */
		int[] seeds;

		public Request(String classNameOfStateDescriptor, String classNameOfStateEvaluator, String model, String otherParams, Task task) {
			this.classNameOfStateDescriptor = classNameOfStateDescriptor;
			this.classNameOfStateEvaluator = classNameOfStateEvaluator;
			this.model = model;
			this.otherParams = otherParams;
			this.task = task;
		}
	} // Request

	// Builds the simulator through its (ParametersForState) constructor, with a new state evaluator when one is named
	public static NewState buildState(String classNameOfStateDescriptor, String classNameOfStateEvaluator, String model, String otherParams) {
		try {
			// The evaluator needs a public no-argument constructor, the simulator a public one
			// taking ParametersForState.
			IStateEvaluator evaluator = classNameOfStateEvaluator == null ? null
					: (IStateEvaluator) Class.forName(classNameOfStateEvaluator).getConstructor().newInstance();
			return (NewState) Class.forName(classNameOfStateDescriptor).getConstructor(ParametersForState.class)
					.newInstance(new ParametersForState(model, otherParams, evaluator));
		} catch (java.lang.reflect.InvocationTargetException e) {
			// A simulator's own unchecked error reaches the caller unchanged; a checked cause is
			// wrapped.
			if (e.getCause() instanceof RuntimeException)
				throw (RuntimeException) e.getCause();
			throw new AnyException("Cannot build the simulator " + classNameOfStateDescriptor + ": " + e.getCause(), e.getCause());
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new AnyException("Cannot build the simulator " + classNameOfStateDescriptor + ": " + e, e);
		} // try
	} // buildState

	// Serves on the port (0: a free one) of the loopback address, or of every address when public
	public static ServerSocket start(int port, boolean loopbackOnly) throws IOException {
		// Up to 50 connections may wait to be accepted.
		final ServerSocket server = loopbackOnly ? new ServerSocket(port, 50, InetAddress.getLoopbackAddress()) : new ServerSocket(port);
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket client = server.accept();
						Thread t = new Thread(new Runnable() {
							public void run() {
								serve(client);
							}
						});
						// Connection threads are daemons and never keep the JVM alive.
						t.setDaemon(true);
						t.start();
					} // while
				} catch (IOException e) {
					// the server was closed
				} // try
			}
		}, "server " + server.getLocalPort());
		// Only a public server's acceptor keeps the JVM alive, so -s goes on serving after main
		// returns.
		acceptor.setDaemon(loopbackOnly);
		acceptor.start();
		return server;
	} // start

	// Starts n servers in this JVM, on free loopback ports
	public static List<ServerSocket> startLocal(int n) throws IOException {
		List<ServerSocket> servers = new ArrayList<ServerSocket>();
		// Port 0 lets the system pick a free port; addresses() reads it back from each socket.
		for (int i = 0; i < n; i++)
			servers.add(start(0, true));
		return servers;
	} // startLocal

	public static String[] addresses(List<ServerSocket> servers) {
		String[] addresses = new String[servers.size()];
		for (int i = 0; i < addresses.length; i++)
			addresses[i] = "localhost:" + servers.get(i).getLocalPort();
		return addresses;
	} // addresses

	private static void serve(Socket client) {
		try {
			// The output stream comes first: an ObjectInputStream blocks until it reads the peer's
			// stream header, and the client writes its header before reading.
			ObjectOutputStream out = new ObjectOutputStream(client.getOutputStream());
			ObjectInputStream in = new ObjectInputStream(client.getInputStream());
			Object answer;
			NewState state = null;
			try {
				Request r = (Request) in.readObject();
				state = buildState(r.classNameOfStateDescriptor, r.classNameOfStateEvaluator, r.model, r.otherParams);
				// duplicate() takes the seeds from the end of the list
				ArrayList<Integer> seeds = new ArrayList<Integer>();
				for (int seed : r.seeds)
					seeds.add(seed);
				Collections.reverse(seeds);
				state.setSeeds(seeds);
				// After the reversal the seeds are used in request order, so results[i] belongs to
				// r.seeds[i].
				Object[] results = new Object[r.seeds.length];
				for (int i = 0; i < results.length; i++) {
					// Each simulation starts with duplicate(), which takes the next seed.
					state.duplicate();
					results[i] = r.task.run(state);
				} // for
				answer = results;
			} catch (Exception e) {
				// the cause, such as Maude's reply, goes on the same line
				String error = e.getMessage() != null ? e.getMessage() : e.toString();
				if (e.getCause() != null)
					error = error + " " + e.getCause().getMessage();
				// Collapsed to one line: "a\n  b" becomes "a b". The client takes any String
				// answer as an error.
				answer = error.replaceAll("\\s+", " ").trim();
			} finally {
				// Destroyed even after an error, and before the answer is written.
				if (state != null)
					state.destroyState();
			} // try
			out.writeObject(answer);
			out.flush();
			client.close();
		} catch (IOException e) {
			System.out.println("Server: connection lost: " + e.getMessage());
		} // try
	} // serve

	/**
	 * Spreads the seeds over the servers in contiguous parts and returns the results in seed order.
	 */
	public static Object[] run(final String[] servers, final Request request, int[] seeds) {
		final Object[][] parts = new Object[servers.length][];
		final String[] errors = new String[servers.length];
		List<Thread> threads = new ArrayList<Thread>();
		int from = 0;
		for (int s = 0; s < servers.length; s++) {
			final int server = s;
			// The first seeds.length % servers.length servers take one seed more: 10 seeds on 3
			// servers give 4, 3 and 3.
			int size = seeds.length / servers.length + (s < seeds.length % servers.length ? 1 : 0);
			final int[] part = java.util.Arrays.copyOfRange(seeds, from, from + size);
			from += size;
			// With fewer seeds than servers, the rest open no connection and leave parts[s] null.
			if (size == 0)
				continue;
			Thread t = new Thread(new Runnable() {
				public void run() {
					String address = servers[server].trim();
					// The port follows the last colon.
					int colon = address.lastIndexOf(':');
					try (Socket socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)))) {
						ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
						// A Request per server, so no two threads write the seeds of one object.
						Request r = new Request(request.classNameOfStateDescriptor, request.classNameOfStateEvaluator, request.model,
								request.otherParams, request.task);
						r.seeds = part;
						out.writeObject(r);
						out.flush();
						Object answer = new ObjectInputStream(socket.getInputStream()).readObject();
						if (answer instanceof String)
							errors[server] = (String) answer;
						else
							parts[server] = (Object[]) answer;
					} catch (Exception e) {
						errors[server] = e.toString();
					} // try
				}
			});
			threads.add(t);
			t.start();
		} // for
		// Every server is awaited before any error is reported.
		for (Thread t : threads) {
			try {
				t.join();
			} catch (InterruptedException e) {
				throw new AnyException("Interrupted while waiting for the servers", e);
			} // try
		} // for
		List<Object> results = new ArrayList<Object>();
		// Contiguous parts joined in server order give seed order; the first failing server, in
		// that order, is the one reported.
		for (int s = 0; s < servers.length; s++) {
			if (errors[s] != null)
				throw new AnyException("Server " + servers[s] + ": " + errors[s]);
			if (parts[s] != null)
				Collections.addAll(results, parts[s]);
		} // for
		return results.toArray();
	} // run

	public static void close(List<ServerSocket> servers) {
		for (ServerSocket s : servers) {
			try {
				// Closing makes accept() throw, which ends the acceptor thread.
				s.close();
			} catch (IOException e) {
				// already closed
			} // try
		} // for
	} // close
} // SimulationServer
