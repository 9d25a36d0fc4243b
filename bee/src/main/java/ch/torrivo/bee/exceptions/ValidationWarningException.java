package ch.torrivo.bee.exceptions;

/**
 * Exception thrown to signal that parameter validation has a warning.
 */
public class ValidationWarningException extends Exception 
{
	/**
	 * Fixed so serialized instances stay readable across builds while the class keeps the same
	 * fields.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 */
	public ValidationWarningException()
	{
		super();
	}
	
	/**
	 * Constructor.
	 * 
	 * @param message Description of the exception.
	 */
	public ValidationWarningException(String message)
	{
		super(message);
	}

	/**
	 * Constructor. 
	 * 
	 * @param message Description of the exception.
	 * @param cause Wrapped exception.
	 */
	public ValidationWarningException(String message, Throwable cause)
	{	
		super(message, cause);
	}

}
