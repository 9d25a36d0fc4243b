package ch.torrivo.bee.util;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;

public class SSHService
{
	/** Maximal time to wait for the exit status of a command */
	private static final long EXIT_STATUS_MAX_WAIT_TIME_IN_MS = 1000;

	private final Connection sshConnection;

	/**
	 * Holds the output of one remote command; each output line ends with a newline.
	 */
	public static class CommandExecutionResult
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

	public SSHService(ConnectionDetails connectionDetails) throws IOException
	{
		sshConnection = initSession(connectionDetails.getHost(), connectionDetails.getUserName(), connectionDetails.getPort());
	}

	/**
	 * Opens an SSH connection and authenticates either without credentials or with the user's private key
	 * (~/.ssh/id_rsa).
	 * 
	 * @throws IOException if the connection or the authentication fails
	 */
	private Connection initSession(String hostname, String username, int port) throws IOException
	{
		Connection connection = null;
		try
		{
			String userHomeDir = System.getProperty("user.home");
			final File keyfile = new File(userHomeDir + File.separator + ".ssh" + File.separator + "id_rsa");
			connection = new Connection(hostname, port);
			connection.connect();
			// The key file is tried only when authentication without credentials is refused, and
			// it is read without a passphrase.
			if ((false == connection.authenticateWithNone(username)) && (false == connection.authenticateWithPublicKey(username, keyfile, null)))
			{
				throw new ConnectException("LSF-SSH authentication failed with Hostname: "+hostname+" Username: "+username+" port: "+port+". Do you have a Public SSH Key system set-up between the application host and the remote host ?");
			}
			return connection;
		} catch (ConnectException ce)
		{
			// Rethrown as is so the authentication message is not wrapped in the generic
			// connection-failure message below; the refused connection is closed first.
			if (connection != null)
			{
				connection.close();
			}
			throw ce;
		} catch (IOException ioe)
		{
			// The connection may already be open when a later step fails, so it is closed before
			// the error is reported.
			if (connection != null)
			{
				connection.close();
			}
			throw new IOException("LSF-SSH connection failed with Hostname: "+hostname+" Username: "+username+" port: "+port+". Do you have a Public SSH Key system set-up between the application host and the remote host ?",ioe);
		}
	}

	public CommandExecutionResult runCommand(String lsfSshClusterCommand) throws IOException
	{
		Session sshSession = null;

		try
		{
			sshSession = sshConnection.openSession();
		} catch (IOException ioe)
		{
			throw new IOException("Exception during opening a ssh session.", ioe);
		}

		// Both streams are read to the end before the exit status is awaited, so the result always
		// holds the complete output.
		StringBuffer stdOut = new StringBuffer();
		StringBuffer stdErr = new StringBuffer();
		try (BufferedReader stdOutReader = new BufferedReader(new InputStreamReader(new StreamGobbler(sshSession.getStdout())));
				BufferedReader stdErrReader = new BufferedReader(new InputStreamReader(new StreamGobbler(sshSession.getStderr()))))
		{
			sshSession.execCommand(lsfSshClusterCommand);
			
			String line = null;
			// Stdout is drained completely before stderr; the gobblers buffer stderr in the
			// meantime so the remote side does not block.
			while ((line = stdOutReader.readLine()) != null)
			{
				stdOut.append(line).append("\n");
			}
			while ((line = stdErrReader.readLine()) != null)
			{
				stdErr.append(line).append("\n");
			}

			// Waits at most one second; an exit status that has not arrived in that time is
			// reported as -1, with the output read so far.
			sshSession.waitForCondition(ChannelCondition.EXIT_STATUS, EXIT_STATUS_MAX_WAIT_TIME_IN_MS);

		} catch (IOException ioe)
		{
			throw new IOException("Exception during the command execution.", ioe);
		} finally
		{
			sshSession.close();
		}

		// The exit status is read after the session is closed, from the value the session kept.
		Integer exitStatus = sshSession.getExitStatus();
		return new CommandExecutionResult(stdOut.toString(), stdErr.toString(), exitStatus == null ? -1 : exitStatus);
	}

	public void close()
	{
		this.sshConnection.close();
	}

}
