/*
 * Opens one SSH connection per instance, authenticated with the user's ~/.ssh/id_rsa key and
 * checked against ~/.ssh/known_hosts, and runs commands over it. The constructor connects and
 * authenticates at once. Each runCommand opens its own session on the shared connection, collects
 * stdout, stderr and the exit code, then closes that session. Calling close() ends the connection
 * for any later commands.
 */
package ch.torrivo.bee.util;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.KnownHosts;
import ch.ethz.ssh2.ServerHostKeyVerifier;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;

/**
 * Establish an SSH connection to the remote server and run commands on it.
 */
public class SSHService
{

	/**
	 * This bounds only the wait for the exit status after both output streams have ended, not the
	 * command's run time, since the reads before it block until the streams close.
	 */
	private final static long EXIT_STATUS_MAX_WAIT_TIME_IN_MS = 1000;

	/**
	 * Captured result of one command; exitCode is -1 when no exit status arrived in time.
	 */
	static public class CommandExecutionResult
	{
		private final String stdOut;

		private final String stdErr;

		private final int exitCode;

		public CommandExecutionResult(String stdOut, String stdErr, int exitCode)
		{
			this.stdOut = stdOut;
			this.stdErr = stdErr;
			this.exitCode = exitCode;
		}

		public String getStdOut()
		{
			return stdOut;
		}

		public String getStdErr()
		{
			return stdErr;
		}

		public int getExitCode()
		{
			return exitCode;
		}
	}

	private final Connection sshConnection;

	public SSHService(ConnectionDetails connectionDetails) throws IOException
	{
		sshConnection = initSession(connectionDetails.getHost(), connectionDetails.getUserName(), connectionDetails.getPort());
	}

	/**
	 * Host keys come only from known_hosts. If that file is absent, the verifier rejects every
	 * server and connect fails into the IOException handler below.
	 */
	private Connection initSession(String hostname, String username, int port) throws IOException
	{
		Connection connection = null;
		try
		{
			String userHomeDir = System.getProperty("user.home");
			File keyfile = new File(userHomeDir + File.separator + ".ssh" + File.separator + "id_rsa");

			final KnownHosts knownHosts = new KnownHosts();
			File knownHostsFile = new File(userHomeDir + File.separator + ".ssh" + File.separator + "known_hosts");
			if (knownHostsFile.exists())
			{
				knownHosts.addHostkeys(knownHostsFile);
			}

			connection = new Connection(hostname, port);
			connection.connect(new ServerHostKeyVerifier()
			{
				@Override
				public boolean verifyServerHostKey(String host, int hostPort, String serverHostKeyAlgorithm, byte[] serverHostKey)
						throws Exception
				{
					if (knownHosts.verifyHostkey(host, serverHostKeyAlgorithm, serverHostKey) == KnownHosts.HOSTKEY_IS_OK)
					{
						return true;
					}
					// known_hosts records non-default ports as [host]:port, so a server on port
					// 2222 is also looked up under that bracketed form.
					return hostPort != 22
							&& knownHosts.verifyHostkey("[" + host + "]:" + hostPort, serverHostKeyAlgorithm, serverHostKey) == KnownHosts.HOSTKEY_IS_OK;
				}
			});

			// The "none" method succeeds only if the server asks for no credentials; otherwise the
			// id_rsa key is tried with no passphrase.
			if (connection.authenticateWithNone(username) || connection.authenticateWithPublicKey(username, keyfile, null))
			{
				return connection;
			}

			throw new ConnectException("LSF-SSH authentication failed with Hostname: " + hostname + " Username: " + username
					+ " port: " + port + ". Do you have a Public SSH Key system set-up between the application host and the remote host ?");
		} catch (ConnectException e)
		{
			// the refused connection is closed before the authentication failure is reported
			if (connection != null)
			{
				connection.close();
			}
			// ConnectException extends IOException and is caught first, so it is rethrown
			// unwrapped instead of being wrapped below.
			throw e;
		} catch (IOException e)
		{
			if (connection != null)
			{
				connection.close();
			}

			throw new IOException("LSF-SSH connection failed with Hostname: " + hostname + " Username: " + username
					+ " port: " + port + ". Do you have a Public SSH Key system set-up between the application host and the remote host ?", e);
		}
	}

	public CommandExecutionResult runCommand(String lsfSshClusterCommand) throws IOException
	{
		Session sshSession = null;
		try
		{
			sshSession = sshConnection.openSession();
		} catch (IOException e)
		{
			throw new IOException("Exception during opening a ssh session.", e);
		}

		StringBuffer stdOut = new StringBuffer();
		StringBuffer stdErr = new StringBuffer();

		// StreamGobbler drains each stream on its own thread, so reading stdout to its end before
		// stderr does not stall on heavy stderr output.
		try (BufferedReader stdOutReader = new BufferedReader(new InputStreamReader(new StreamGobbler(sshSession.getStdout()))))
		{
			try (BufferedReader stdErrReader = new BufferedReader(new InputStreamReader(new StreamGobbler(sshSession.getStderr()))))
			{
				sshSession.execCommand(lsfSshClusterCommand);

				String line;

				while ((line = stdOutReader.readLine()) != null)
				{
					// readLine strips terminators, so every line gets "\n" back, even a final line
					// that had none; empty output stays "".
					stdOut.append(line).append("\n");
				}

				while ((line = stdErrReader.readLine()) != null)
				{
					stdErr.append(line).append("\n");
				}

				// Waits at most one second for the exit status; if it has not arrived,
				// getExitStatus() below returns null, reported as -1 with the output read.
				sshSession.waitForCondition(ChannelCondition.EXIT_STATUS, EXIT_STATUS_MAX_WAIT_TIME_IN_MS);

			}
		} catch (IOException e)
		{
			throw new IOException("Exception during the command execution.", e);
		} finally
		{
			// The exit status received before closing is still returned by getExitStatus
			// afterwards.
			sshSession.close();
		}

		Integer exitStatus = sshSession.getExitStatus();
		return new CommandExecutionResult(stdOut.toString(), stdErr.toString(), exitStatus == null ? -1 : exitStatus);
	}

	public void close()
	{
		// Later runCommand calls then fail in openSession, since the connection is never reopened.
		this.sshConnection.close();
	}
}
