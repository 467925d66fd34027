package com.velsavia.installer;

import java.util.Optional;

/**
 * Uses Java 9-specific class to find the command used to invoke the installer.
 */
class CommandLineJava9
{

	/**
	 * Returns the executable path of this JVM process, or null when the platform does not report
	 * it.
	 */
	public static String getCommandLineJavaCommand()
	{
		final Optional<String> optCommand = ProcessHandle.current().info().command();
		if (optCommand.isPresent())
			return optCommand.get();
		else
			return null;
	}
}
