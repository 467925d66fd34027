/*
 * Removes the desktop integration that PostUnpack.customise added, reading the install folder from
 * the uninstall properties. On Windows it deletes one menu item for each top-level .exe file and
 * then the desktop shortcut. On Linux or Solaris it collects the top-level scripts, detected by
 * their shell shebang line, and passes their names to UnixMenu.deleteMenu. Uninstall calls this
 * before deleting the files, since it lists the install folder to find what to remove.
 */
package com.velsavia.uninstall;

import com.velsavia.io.Log;
import com.velsavia.platform.OS;
import com.velsavia.postunpack.PostUnpack;
import com.velsavia.unix.UnixMenu;
import com.velsavia.windows.WindowsMenu;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * Customises the pre-uninstall environment.
 */
public class PreUninstall
{
	/**
	 * The main action method of the pre-uninstall class.
	 *
	 * @param uninstall A reference to the process.
	 */
	public static void uncustomise(final Uninstall uninstall)
	{
		final Log log = uninstall.log;
		log.write("os.name=" + System.getProperty("os.name"));
		log.write("os.version=" + System.getProperty("os.version"));

		// Any failure, including the missing-folder IOException below, is only logged, so the
		// caller still goes on to delete the files.
		try
		{
			final Properties uninstallProps = uninstall.uninstallProps;

			final String installFolderName = uninstallProps.getProperty("InstallLocation");
			if (installFolderName == null || installFolderName.isEmpty())
			{
				log.write("could not determine install folder.");
				throw new IOException("could not determine install folder.");
			}
			log.write("Jim is installed at " + installFolderName);

			if (OS.isWindows())
			{
				log.write("isSecureWindows=" + OS.isSecureWindows());
				final File installFolder = new File(installFolderName);
				final File windowsIconsFolder = new File(new File(installFolder, "Windows"), "icons");
				log.write("folder for Windows icons=" + windowsIconsFolder.getAbsolutePath());
				WindowsMenu menu = new WindowsMenu(log);
				final String[] fileNameList = new File(installFolderName).list();
				for (final String fileName : fileNameList)
				{
					log.write("checking " + fileName);
					if (fileName.endsWith(".exe"))
					{
						// Drops the four-character ".exe" suffix, e.g. "Jim3.exe" gives "Jim3".
						final String baseName = fileName.substring(0, fileName.length() - 4);
						// The group is progName and progVersion joined with no separator, the same
						// key customise used when adding the item, so the two must stay in step.
						menu.deleteMenuItem(uninstall.progName + uninstall.progVersion, baseName);
						log.write("deleted windows menu item for " + baseName);
					}
				}
				// Matches the "Jim " plus version name customise gave the shortcut.
				final String shortcutName = "Jim " + uninstall.progVersion;
				menu.deleteDesktopShortcut(shortcutName);
			}

			if (OS.isLinux() || OS.isSolaris())
			{
				if (OS.isLinux())
					log.write("operating system is Linux");
				else if (OS.isSolaris())
					log.write("operating system is Solaris");
				final String[] fileNameList = new File(installFolderName).list();
				final List<String>  scriptNames = new LinkedList<String>();
				for (String fileName : fileNameList)
				{
					File file = new File(installFolderName, fileName);
					if (file.isFile())
					{
						try
						{
							LineNumberReader reader = new LineNumberReader(new FileReader(file));
							String firstLine = reader.readLine();
							reader.close();
							// Same shebang test as in customise, so an unchanged folder yields the
							// same script names that were passed to setupMenu.
							if (firstLine != null &&
									(firstLine.startsWith("#!/bin/sh") || // plain sh
									 firstLine.startsWith("#!/bin/bash") || // bash
									 firstLine.startsWith("#!/bin/csh") || // csh
									 firstLine.startsWith("#!/bin/tcsh") // tcsh
									))
							{
								scriptNames.add(fileName);
							}
						}
						catch (FileNotFoundException ex)
						{
							log.write("could not change permission: " + ex.getMessage());
						}
						catch (IOException ex)
						{
							log.write("could not change permission for " + file + ": " + ex.getMessage());
						}
					}
				}
				// The root flag comes from a case-insensitive "root" match on user.name.
				UnixMenu.deleteMenu(scriptNames, uninstallProps, PostUnpack.isUnixRootUser());
			}
		}
		catch (Throwable t)
		{
			log.write(t);
		}
	}

} // class PreUninstall
