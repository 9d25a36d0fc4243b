package ch.torrivo.cisd.common.exceptions;

/**
 * Stand-in for the CISD common library's status flag (the library can't be had here): the outcome
 * of an operation.
 */
public enum StatusFlag
{
    OK, RETRIABLE_ERROR, ERROR
}
