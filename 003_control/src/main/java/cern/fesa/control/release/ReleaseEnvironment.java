/*
 * Holds a release environment's name and its database environment as two settable properties, with
 * equality and hashing based on the name only.
 */
package cern.fesa.control.release;

import java.util.Objects;

/**
 * A release environment ("Development", "Integration", "inUse", "Production") and the
 * configuration database environment it uses (e.g. "DEV_GSI").
 */
public class ReleaseEnvironment
{
    private String name;

    private String databaseEnvironment;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDatabaseEnvironment()
    {
        return databaseEnvironment;
    }

    public void setDatabaseEnvironment(String databaseEnvironment)
    {
        this.databaseEnvironment = databaseEnvironment;
    }

    /**
     * Two environments with the same name are equal even when their database environments differ,
     * so equals-based lookups such as List.contains match by name alone.
     */
    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof ReleaseEnvironment && Objects.equals(name, ((ReleaseEnvironment) obj).name);
    }

    /**
     * Hashes the name alone to stay consistent with equals; a null name hashes to zero.
     */
    @Override
    public int hashCode()
    {
        return Objects.hashCode(name);
    }
}
