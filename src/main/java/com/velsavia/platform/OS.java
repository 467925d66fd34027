package com.velsavia.platform;

/**
 * Tells which operating system the JVM runs on.
 * <p>
 * Each call reads the os.name and os.version properties afresh.
 */
public class OS
{
	/**
	 * Gets the operating system's name in lower case.
	 *
	 * @return the os.name property in lower case.
	 */
	private static String name()
	{
		return System.getProperty("os.name").toLowerCase();
	}

	/**
	 * Determines whether the operating system is Windows.
	 *
	 * @return true on Windows.
	 */
	public static boolean isWindows()
	{
		return name().startsWith("windows");
	}

	/**
	 * Determines whether the operating system is Windows Vista (version 6.0) or later, where
	 * user account control restricts what a program may write.
	 *
	 * @return true on Windows Vista or later.
	 */
	public static boolean isSecureWindows()
	{
		if (!isWindows())
			return false;
		final String majorVersion = System.getProperty("os.version").split("\\.")[0];
		try
		{
			return Integer.parseInt(majorVersion) >= 6;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	/**
	 * Determines whether the operating system is Mac OS X.
	 *
	 * @return true on Mac OS X.
	 */
	public static boolean isMacOSX()
	{
		return name().startsWith("mac");
	}

	/**
	 * Determines whether the operating system is Linux.
	 *
	 * @return true on Linux.
	 */
	public static boolean isLinux()
	{
		return name().startsWith("linux");
	}

	/**
	 * Determines whether the operating system is Solaris, which Java names SunOS.
	 *
	 * @return true on Solaris.
	 */
	public static boolean isSolaris()
	{
		return name().startsWith("sunos") || name().startsWith("solaris");
	}

	/**
	 * Determines whether the operating system is a Unix other than Mac OS X: Linux, Solaris, AIX,
	 * HP-UX or a BSD.
	 *
	 * @return true on such a Unix.
	 */
	public static boolean isUnix()
	{
		return isLinux() || isSolaris() || name().equals("aix") || name().equals("hp-ux") || name().endsWith("bsd");
	}
}
