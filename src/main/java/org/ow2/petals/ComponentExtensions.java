/*
 * Read-only database connection and pool settings; ServiceEngine implements it and passes itself
 * to PairingDbAccessFactory.init.
 */
package org.ow2.petals;

public interface ComponentExtensions
{
	String getDatabaseDriver();

	String getDatabaseUri();

	String getDatabaseUser();

	String getDatabasePassword();

	int getDatabaseMaxActive();

	int getDatabaseMaxIdle();

	int getDatabaseMinIdle();

	long getDatabaseMaxWait();

	long getDatabaseTimeBetweenEvictionRunsMillis();

}
