package ch.torrivo.cisd.common.exceptions;

/**
 * Stand-in for the CISD common library's exception (the library can't be had here): a failure
 * caused by the user, such as wrong credentials.
 */
public class UserFailureException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public UserFailureException(String message)
    {
        super(message);
    }
}
