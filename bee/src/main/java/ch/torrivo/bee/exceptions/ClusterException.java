package ch.torrivo.bee.exceptions;

/**
 * Exception thrown to signal an error of the cluster or its resource manager.
 */
public class ClusterException extends Exception
{
	/**
	 * Fixed serialVersionUID. Changing it makes previously serialized instances of this checked
	 * exception unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 * 
	 * @param message Description of the exception.
	 */
	public ClusterException(String message)
	{
		super(message);
	}

	/**
	 * Constructor.
	 * 
	 * @param message Description of the exception.
	 * @param cause Wrapped exception.
	 */
	public ClusterException(String message, Throwable cause)
	{
		// Keeps the cause, so its stack trace follows this message as "Caused by".
		super(message, cause);
	}
}
