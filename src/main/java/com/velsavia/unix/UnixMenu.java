package com.velsavia.unix;

import com.velsavia.installer.Installer;
import com.velsavia.io.Log;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;

/**
 * Adds and removes the freedesktop menu entries (.desktop files) of the installed scripts on Linux
 * and Solaris.
 */
public class UnixMenu
{
	/**
	 * Creates a desktop entry for each script.
	 *
	 * @param installer         the Installer, which names the program and its version.
	 * @param scriptNames       the names of the scripts in the install folder.
	 * @param installFolderName the install folder.
	 * @param isRoot            true when root installs, for all users.
	 * @param log               our logger.
	 * @throws IOException if the menu folder or an entry could not be written.
	 */
	public static void setupMenu(final Installer installer,
								 final List<String> scriptNames,
								 final String installFolderName,
								 final boolean isRoot,
								 final Log log)
		throws IOException
	{
		final File menuFolder = getMenuFolder(isRoot);
		if (!menuFolder.isDirectory() && !menuFolder.mkdirs())
			throw new IOException("could not create menu folder " + menuFolder);
		for (final String scriptName : scriptNames)
		{
			final File entry = getEntryFile(menuFolder, installer.progName, installer.progVersion, scriptName);
			// The path is quoted, as the desktop entry specification asks for one with spaces.
			try (PrintWriter writer = new PrintWriter(entry))
			{
				writer.println("[Desktop Entry]");
				writer.println("Type=Application");
				writer.println("Name=" + scriptName);
				writer.println("Exec=\"" + new File(installFolderName, scriptName).getAbsolutePath() + "\"");
			}
			log.write("added menu entry " + entry);
		}
	}

	/**
	 * Deletes the desktop entries that setupMenu created.
	 *
	 * @param scriptNames     the names of the scripts in the install folder.
	 * @param uninstallProps  the uninstaller properties, which name the program and its version.
	 * @param isRoot          true when root uninstalls.
	 */
	public static void deleteMenu(final List<String> scriptNames,
								  final Properties uninstallProps,
								  final boolean isRoot)
	{
		final File menuFolder = getMenuFolder(isRoot);
		for (final String scriptName : scriptNames)
			getEntryFile(menuFolder,
				uninstallProps.getProperty(Installer.PROGRAM_PROPERTY_NAME),
				uninstallProps.getProperty(Installer.VERSION_PROPERTY_NAME),
				scriptName).delete();
	}

	/**
	 * Gets the folder of the desktop entries.
	 *
	 * @param isRoot true for root, whose entries serve all users.
	 * @return /usr/share/applications for root, else the user's .local/share/applications.
	 */
	private static File getMenuFolder(final boolean isRoot)
	{
		if (isRoot)
			return new File("/usr/share/applications");
		return new File(System.getProperty("user.home"), ".local/share/applications");
	}

	/**
	 * Gets the desktop entry of a script.
	 *
	 * @param menuFolder  the folder of the desktop entries.
	 * @param progName    the program's name.
	 * @param progVersion the program's version.
	 * @param scriptName  the script's name.
	 * @return the file <code>&lt;program&gt;&lt;version&gt;-&lt;script&gt;.desktop</code>.
	 */
	private static File getEntryFile(final File menuFolder,
									 final String progName,
									 final String progVersion,
									 final String scriptName)
	{
		return new File(menuFolder, progName + progVersion + "-" + scriptName + ".desktop");
	}
}
