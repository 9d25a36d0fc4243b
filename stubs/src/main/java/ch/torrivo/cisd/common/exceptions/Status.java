package ch.torrivo.cisd.common.exceptions;

/**
 * Stand-in for the CISD common library's status (the library can't be had here): a flag and, for
 * an error, its message.
 */
public class Status
{
    public static final Status OK = new Status(StatusFlag.OK, null);

    private final StatusFlag flag;

    private final String errorMessage;

    private Status(StatusFlag flag, String errorMessage)
    {
        this.flag = flag;
        this.errorMessage = errorMessage;
    }

    public static Status createError(boolean retriable, String message)
    {
        return new Status(retriable ? StatusFlag.RETRIABLE_ERROR : StatusFlag.ERROR, message);
    }

    public StatusFlag getFlag()
    {
        return flag;
    }

    public String tryGetErrorMessage()
    {
        return errorMessage;
    }

    @Override
    public String toString()
    {
        return errorMessage == null ? flag.toString() : flag + ": " + errorMessage;
    }
}
