/*
 * A basic permission named DatabaseBackup; since its actions are *, it implies only another
 * DatabaseBackupPermission, and AdministratorPermission implies it.
 */
package com.ibm.csm.common.permission;

/**
 * Allows backing up the server's database.
 */
public class DatabaseBackupPermission extends RMBasicPermission
{
	private static final long serialVersionUID = 1L;

	/** The shared instance to check against. */
	public static final DatabaseBackupPermission permission = new DatabaseBackupPermission();

	public DatabaseBackupPermission()
	{
		super("DatabaseBackup");
	}
}
