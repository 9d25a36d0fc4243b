package ch.torrivo.bee.exceptions;

/**
 * Exception thrown to signal an error while creating or running a workflow.
 */
public class WorkflowException extends Exception
{
	/**
	 * Fixed serialVersionUID. Changing it breaks deserialization of instances serialized before.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 * 
	 * @param message Description of the exception.
	 */
	public WorkflowException(String message)
	{
		super(message);
	}

	/**
	 * Constructor.
	 * 
	 * @param message Description of the exception.
	 * @param cause Wrapped exception.
	 */
	public WorkflowException(String message, Throwable cause)
	{
		// Used to wrap parse failures such as NumberFormatException, so the original error stays
		// reachable through getCause().
		super(message, cause);
	}
}
