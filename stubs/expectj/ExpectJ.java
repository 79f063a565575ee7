// Stand-in for the expectj 1.x library's ExpectJ (the served expectj has another API): starts a
// command as a java.lang.Process. The log file is not written.
package expectj;

import java.io.IOException;

public class ExpectJ {
	private final long timeout;

	// timeout: the seconds to wait for a reply; not positive means the default of SpawnedProcess
	public ExpectJ(String logFile, long timeout) {
		this.timeout = timeout;
	}

	// The command is split on whitespace, its first word naming the program.
	public SpawnedProcess spawn(String command) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(command.trim().split("\\s+"));
		pb.redirectError(ProcessBuilder.Redirect.INHERIT);
		return new SpawnedProcess(pb.start(), timeout);
	} // spawn
} // ExpectJ
