package org.ow2.petals;

public abstract interface ComponentExtensions
{
	public abstract String getDatabaseDriver();

	public abstract String getDatabaseUri();

	public abstract String getDatabaseUser();

	public abstract String getDatabasePassword();

	public abstract int getDatabaseMaxActive();

	public abstract int getDatabaseMaxIdle();

	public abstract int getDatabaseMinIdle();

	public abstract long getDatabaseMaxWait();

	public abstract long getDatabaseTimeBetweenEvictionRunsMillis();

}
