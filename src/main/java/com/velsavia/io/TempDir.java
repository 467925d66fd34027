package com.velsavia.io;

import java.io.File;

/**
 * The temporary folder that the installer and uninstaller write their logs and helper files to.
 */
public class TempDir
{
	/**
	 * The JVM's temporary folder, from the java.io.tmpdir property.
	 */
	public static final File DEFAULT_TEMP_DIRECTORY = new File(System.getProperty("java.io.tmpdir"));
}
