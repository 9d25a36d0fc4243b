/*
 * Lists the fixed RMSType choices, including a local and a mock one.
 */
package ch.torrivo.bee.config;

public enum RMSType
{
    LSF, DRMAA, LOCAL, SGE, MOCK
}
