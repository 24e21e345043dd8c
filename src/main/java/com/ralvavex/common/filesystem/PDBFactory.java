package com.ralvavex.common.filesystem;

import java.util.Vector;

/**
 * Interface for a PDB Factory object.
 * Provides access to ReadPDB object.
 */
public interface PDBFactory
{
    /**
     * Returns a Vector containing the names of the PDBs accessible by the application.
     * @return A Vector of names.
     */
    public Vector listDatabases();

    /**
     * Returns the type identifier of the given database.
     * @param dbname The name of the database for which to return the type identifier.
     * @return The type identifier.
     */
    public String getDatabaseType(String dbname);

    /**
     * Returns a ReadPDB object for the given Database (opens the database).
     * @param dbname The name of the Database to open.
     * @return The opened PDB.
     */
    public ReadPDB openReadPDB(String dbname);

    /**
     * Creates a new database using the given database name and content.
     * @param dbname The database name.
     * @param content The database content.
     * @return A PDB for writing that contains the new database.
     */
    public WritePDB createWritePDB(String dbname, byte content[]);

    /**
     * Deletes a database.
     * @param dbname The database to delete.
     * @return True if the database was successfully deleted, False otherwise.
     */
    public boolean deleteDatabase(String dbname);

    /**
     * Gets the database name from a shortname.
     * @param shortname The shortname.
     * @return The database name.
     */
    public String getDatabaseName(String shortname);

    /**
     * Tests if the database exists.
     * @param dbname The database.
     * @return True if the database exists, false otherwise.
     */
    public boolean databaseExists(String dbname);

    /**
     * Returns the path to the PDB directory being managed.
     * @return A string containing the path.
     */
    public String getDirectory();

    /**
     * Returns the size in number of bytes of the provided database name.
     * @param dbname The database.
     * @return The size in bytes.
     */
    public long getDatabaseSize(String dbname);
}
