package ch.torrivo.bee.exceptions;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * Rest exception -> sends back an exception code and the message about what went wrong.
 */
public class RestInterfaceException extends WebApplicationException
{
	private static final long serialVersionUID = 1L;

	public RestInterfaceException(Status statusCode, String errorMessage)
	{
		// The body is sent as plain text, so clients get the message verbatim with the given
		// status code instead of a generic error page.
		super(Response.status(statusCode).entity(errorMessage).type(MediaType.TEXT_PLAIN).build());
	}
}
