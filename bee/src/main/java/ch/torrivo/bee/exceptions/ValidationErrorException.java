package ch.torrivo.bee.exceptions;

/**
 * Exception thrown to signal that validation has an error.
 */
public class ValidationErrorException extends Exception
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
	public ValidationErrorException(String message)
	{
		super(message);
	}

	/**
	 * Constructor.
	 * 
	 * @param message Description of the exception.
	 * @param cause Wrapped exception.
	 */
	public ValidationErrorException(String message, Throwable cause)
	{
		// Keeps the cause, so its stack trace is printed after this message as "Caused by".
		super(message, cause);
	}
}
