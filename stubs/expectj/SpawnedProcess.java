// Stand-in for the expectj 1.x library's SpawnedProcess (the served expectj has another API): a
// running process fed through its standard input, with the two helpers that read Maude's replies.
package expectj;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SpawnedProcess {
	private static final long DEFAULT_TIMEOUT = 10;
	private final Process process;
	private final OutputStream in;
	private final long timeout;
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

	SpawnedProcess(Process process, long timeout) {
		this.process = process;
		this.in = process.getOutputStream();
		this.timeout = timeout > 0 ? timeout : DEFAULT_TIMEOUT;
		// Maude flushes each reply: a reader thread queues its lines as they come
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try {
					BufferedReader br = new BufferedReader(new InputStreamReader(SpawnedProcess.this.process.getInputStream()));
					String line;
					while ((line = br.readLine()) != null)
						lines.add(line);
				} catch (IOException e) {
					// the process was stopped
				} // try
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	public void send(String text) throws ExpectJException {
		try {
			in.write(text.getBytes("UTF-8"));
			in.flush();
		} catch (IOException e) {
			throw new ExpectJException("cannot send to the process", e);
		} // try
	} // send

	// Ends the process, and waits until it has ended
	public void stop() {
		process.destroy();
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} // try
	} // stop

	// The next line of output, or null when none comes in time
	private String nextLine() throws ExpectJException {
		try {
			return lines.poll(timeout, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new ExpectJException("interrupted while waiting for the process", e);
		} // try
	}

	// Maude's "result ..." line of a reduction or rewrite, or "stream not ready" when none comes in time
	public String maudeStepReduceOrRewrite() throws ExpectJException {
		String line;
		while ((line = nextLine()) != null) {
			if (line.startsWith("result "))
				return line;
		} // while
		return "stream not ready";
	} // maudeStepReduceOrRewrite

	// The solutions of a search, each "value\n"; empty for no solution, null when no answer comes in time
	public List<String> maudeStepSearchReturnCollectionOfResults() throws ExpectJException {
		List<String> results = new ArrayList<String>();
		String line;
		while ((line = nextLine()) != null) {
			if (line.startsWith("No solution.") || line.startsWith("No more solutions."))
				return results;
			int arrow = line.indexOf(" --> ");
			if (arrow >= 0)
				results.add(line.substring(arrow + 5) + "\n");
		} // while
		return null;
	} // maudeStepSearchReturnCollectionOfResults
} // SpawnedProcess
