package ch.torrivo.bee.util;

/**
 * User, host and port of an SSH connection to a remote host.
 */
public class ConnectionDetails
{
	/**
	 * The SSH port used when none is given.
	 */
	public static final int DEFAULT_SSH_PORT = 22;

	private final String userName;

	private final String host;

	private final int port;

	public ConnectionDetails(String userName, String host)
	{
		this(userName, host, DEFAULT_SSH_PORT);
	}

	/**
	 * Stores the values as given, without checks, so a null user or host and any port number are
	 * kept.
	 */
	public ConnectionDetails(String userName, String host, int port)
	{
		this.userName = userName;
		this.host = host;
		this.port = port;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}
}
