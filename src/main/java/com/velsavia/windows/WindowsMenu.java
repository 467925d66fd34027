package com.velsavia.windows;

import com.velsavia.io.Log;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Adds and removes the Start-menu items and desktop shortcuts of the installed programs on
 * Windows.
 * <p>
 * Each is an Internet Shortcut file (<code>.url</code>), which is plain text, so that it is
 * written without native code.
 */
public class WindowsMenu
{
	/**
	 * Our logger.
	 */
	private final Log log;

	/**
	 * Constructor.
	 *
	 * @param log our logger.
	 */
	public WindowsMenu(final Log log)
	{
		this.log = log;
	}

	/**
	 * Adds a Start-menu item.
	 *
	 * @param menuFolder        the folder of the item under the Start menu's Programs.
	 * @param itemName          the name of the item.
	 * @param installFolderName the install folder.
	 * @param exeFileName       the executable's file name in the install folder.
	 * @param icon              the icon file.
	 * @throws IOException if the item could not be written.
	 */
	public void addMenuItem(final String menuFolder,
							final String itemName,
							final String installFolderName,
							final String exeFileName,
							final File icon)
		throws IOException
	{
		final File folder = new File(getProgramsFolder(), menuFolder);
		if (!folder.isDirectory() && !folder.mkdirs())
			throw new IOException("could not create menu folder " + folder);
		writeShortcut(new File(folder, itemName + ".url"), installFolderName, exeFileName, icon);
	}

	/**
	 * Adds a desktop shortcut.
	 *
	 * @param name              the name of the shortcut.
	 * @param installFolderName the install folder.
	 * @param exeFileName       the executable's file name in the install folder.
	 * @param icon              the icon file.
	 * @throws IOException if the shortcut could not be written.
	 */
	public void addDesktopShortcut(final String name,
								   final String installFolderName,
								   final String exeFileName,
								   final File icon)
		throws IOException
	{
		writeShortcut(new File(getDesktopFolder(), name + ".url"), installFolderName, exeFileName, icon);
	}

	/**
	 * Deletes a Start-menu item, and its folder once that is empty.
	 *
	 * @param menuFolder the folder of the item under the Start menu's Programs.
	 * @param itemName   the name of the item.
	 */
	public void deleteMenuItem(final String menuFolder, final String itemName)
	{
		final File folder = new File(getProgramsFolder(), menuFolder);
		deleteShortcut(new File(folder, itemName + ".url"));
		final String[] remaining = folder.list();
		if (remaining != null && remaining.length == 0)
			folder.delete();
	}

	/**
	 * Deletes a desktop shortcut.
	 *
	 * @param name the name of the shortcut.
	 */
	public void deleteDesktopShortcut(final String name)
	{
		deleteShortcut(new File(getDesktopFolder(), name + ".url"));
	}

	/**
	 * Gets the Programs folder of the user's Start menu.
	 *
	 * @return the folder.
	 */
	private static File getProgramsFolder()
	{
		return new File(System.getProperty("user.home"), "AppData/Roaming/Microsoft/Windows/Start Menu/Programs");
	}

	/**
	 * Gets the user's desktop folder.
	 *
	 * @return the folder.
	 */
	private static File getDesktopFolder()
	{
		return new File(System.getProperty("user.home"), "Desktop");
	}

	/**
	 * Writes an Internet Shortcut file that opens an executable.
	 *
	 * @param shortcut          the shortcut file.
	 * @param installFolderName the install folder.
	 * @param exeFileName       the executable's file name in the install folder.
	 * @param icon              the icon file.
	 * @throws IOException if the file could not be written.
	 */
	private void writeShortcut(final File shortcut,
							   final String installFolderName,
							   final String exeFileName,
							   final File icon)
		throws IOException
	{
		// Windows reads these files as INI files, with CR LF line ends.
		try (PrintWriter writer = new PrintWriter(shortcut))
		{
			writer.print("[InternetShortcut]\r\n");
			writer.print("URL=" + new File(installFolderName, exeFileName).toURI() + "\r\n");
			writer.print("IconFile=" + icon.getAbsolutePath() + "\r\n");
			writer.print("IconIndex=0\r\n");
		}
		this.log.write("wrote shortcut " + shortcut);
	}

	/**
	 * Deletes a shortcut file.
	 *
	 * @param shortcut the shortcut file.
	 */
	private void deleteShortcut(final File shortcut)
	{
		if (shortcut.delete())
			this.log.write("deleted shortcut " + shortcut);
		else
			this.log.write("could not delete shortcut " + shortcut);
	}
}
