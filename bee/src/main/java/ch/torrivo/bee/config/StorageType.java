/*
 * Lists the fixed storage kinds, including a filesystem and a mock one.
 */
package ch.torrivo.bee.config;

public enum StorageType
{
    FILESYSTEM, OPENBIS, MOCK
}
