package com.velsavia.postunpack;

import com.sun.management.OperatingSystemMXBean;
import com.velsavia.installer.InstallerFrame;
import com.velsavia.io.Log;
import com.velsavia.platform.OS;
import com.velsavia.platform.Platform;
import com.velsavia.unix.UnixMenu;
import com.velsavia.windows.WindowsMenu;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * Customises the post-install environment.
 */
public class PostUnpack
{
	// Keys used in scripts
	/**
	 * Key ("JAVA_CMD") used in script placeholders for the java command.
	 */
	static final String JAVA_COMMAND_STRING = "JAVA_CMD";

	/**
	 * Key ("JIM_INSTALL_FOLDER") used in script placeholders for the folder in which Jim is installed.
	 */
	static final String JIM_INSTALL_FOLDER_STRING = "JIM_INSTALL_FOLDER";

	/**
	 * Key ("MAX_MEMORY") used in script placeholders for the Java maximum memory allocation pool.
	 */
	static final String MAX_MEMORY_STRING = "MAX_MEMORY";

	/**
	 * The main action method of the post-install class.
	 *
	 * @param installerFrame A reference to the installer.
	 * @param action         A JLabel which the routine can use to display what it is doing to the user.
	 * @param progress       A JProgressBar which the routine can use to indicate progress to the user.
	 */
	public static void customise(final InstallerFrame installerFrame,
								 final JLabel action,
								 final JProgressBar progress)
			throws IOException
	{
		final Log log = installerFrame.installer.log;
		log.write("os.name=" + System.getProperty("os.name"));
		log.write("os.version=" + System.getProperty("os.version"));

		try
		{
			// we want as much memory as possible to use the most of available physical memory
			final boolean is64BitJVM = Platform.is64BitJVM();
			// Default heap cap in MB: 1024 for a 32-bit JVM, 8192 for a 64-bit one. Either may be
			// lowered below to 80% of physical memory.
			int maxMemoryMB = 1024;
			if(is64BitJVM)
				maxMemoryMB = 8192;

			try
			{
				// Cast to the com.sun.management interface, which exposes total physical memory;
				// any failure here, including the cast, leaves the default cap in place.
				final long physicalMemoryMB =
						((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize() / 1024 / 1024;
				log.write("physical memory=" + physicalMemoryMB + " MB");
				// One pass lowers the cap: on a 64-bit JVM with 4096 MB physical, 8192 > 3276.8,
				// so the cap becomes 3276; with 16384 MB physical the 8192 default stays.
				while (maxMemoryMB > physicalMemoryMB * 0.8)
					maxMemoryMB = (int) (physicalMemoryMB * 0.8); // be greedy, but self-limiting!
			}
			catch (Throwable t)
			{
				log.write("could not determine amount of physical memory: " + t.getMessage());
			}
			log.write("setting maximum memory=" + maxMemoryMB + " MB");

			final Properties installerProps = installerFrame.installer.installerProps;

			final String installFolderName = installerProps.getProperty("InstallLocation");
			if (installFolderName == null || installFolderName.isEmpty())
			{
				log.write("could not determine Jim install folder.");
				throw new IOException("could not determine Jim install folder.");
			}
			log.write("Jim is installed at " + installFolderName);

			final File jvmHomeDir = Platform.getJVMHomeDir();
			// A Java command recorded by the installer takes precedence over one built from the
			// JVM home.
			String invokingJavaCommand = installerProps.getProperty("InvokingJavaCommand");
			if (invokingJavaCommand == null || invokingJavaCommand.length() == 0)
				invokingJavaCommand = getJavaCommand(jvmHomeDir);
			log.write("path to java command=" + invokingJavaCommand);

			try
			{
				if (jvmHomeDir == null)
					throw new IOException("could not determine the Java installation location");

				log.write("Java home dir=" + jvmHomeDir);
			}
			catch (Exception ex)
			{
				log.write("could not finalise installation: " + ex.getMessage());
				throw new IOException("could not finalise installation: " + ex.getMessage());
			}

			if (OS.isWindows())
			{
				log.write("isSecureWindows=" + OS.isSecureWindows());
				final File installFolder = new File(installFolderName);
				final File windowsIconsFolder = new File(new File(installFolder, "Windows"), "icons");
				log.write("folder for Windows icons=" + windowsIconsFolder.getAbsolutePath());
				WindowsMenu menu = new WindowsMenu(log);
				// list() returns null if the folder is not a readable directory; the resulting
				// exception reaches the outer handler, which reports "Done with error(s)".
				final String[] fileNameList = new File(installFolderName).list();
				action.setText("Setting up menu");
				progress.setValue(0);
				progress.setMaximum(fileNameList.length);
				for (final String fileName : fileNameList)
				{
					log.write("checking " + fileName);
					progress.setValue(progress.getValue() + 1);
					if (fileName.endsWith(".exe"))
					{
						// Strips the four-character ".exe" suffix, e.g. "Jim5.exe" gives "Jim5",
						// which also names the matching icon.
						final String baseName = fileName.substring(0, fileName.length() - 4);
						action.setText("Adding menu item for " + baseName);
						final File icon = new File(windowsIconsFolder, baseName + ".ico");
						try
						{
							// The menu folder name is program name and version with no separator.
							// PreUninstall deletes items under the same name, so both must change
							// together.
							menu.addMenuItem(installerFrame.installer.progName + installerFrame.installer.progVersion,
											 baseName,
											 installFolderName,
											 fileName,
											 icon);
							log.write("added windows menu item for " + baseName);
						}
						catch (IOException ex)
						{
							log.write("couldn't add windows menu item for " + baseName + ": " + ex.getMessage());
						}
					}
				}
				// The shortcut name has a space and the executable name does not, e.g. version "5"
				// gives "Jim 5" and "Jim5.exe". PreUninstall removes the shortcut by this same
				// name.
				final String shortcutName = "Jim " + installerFrame.installer.progVersion;
				final String batchName = "Jim" + installerFrame.installer.progVersion + ".exe";
				final File icon = new File(windowsIconsFolder, "Jim" + installerFrame.installer.progVersion + ".ico");
				try
				{
					menu.addDesktopShortcut(shortcutName, installFolderName, batchName, icon);
				}
				catch (IOException ex)
				{
					log.write("couldn't add desktop shortcut for " + shortcutName + ": " + ex.getMessage());
				}
			}

			if (OS.isLinux() || OS.isSolaris())
			{
				if (OS.isLinux())
					log.write("operating system is Linux");
				else if (OS.isSolaris())
					log.write("operating system is Solaris");
				final String[] fileNameList = new File(installFolderName).list();
				final List<String>  scriptNames = new LinkedList<String>();
				action.setText("Setting up scripts");
				progress.setValue(0);
				progress.setMaximum(fileNameList.length);
				for (String fileName : fileNameList)
				{
					progress.setValue(progress.getValue() + 1);
					File file = new File(installFolderName, fileName);
					if (file.isFile())
					{
						try
						{
							// Only the first line is read, to recognise a shell script by its
							// interpreter line.
							LineNumberReader reader = new LineNumberReader(new FileReader(file));
							String firstLine = reader.readLine();
							reader.close();
							if (firstLine != null &&
								(firstLine.startsWith("#!/bin/sh") || // plain sh
								 firstLine.startsWith("#!/bin/bash") || // bash
								 firstLine.startsWith("#!/bin/csh") || // csh
								 firstLine.startsWith("#!/bin/tcsh") // tcsh
								))
							{
								action.setText("Setting up " + file.getName());
								editUnixScript(file, invokingJavaCommand, installFolderName, maxMemoryMB, log);
								// Only the names of scripts actually edited are passed on to the
								// menu setup.
								scriptNames.add(fileName);
							}
						}
						catch (FileNotFoundException ex)
						{
							// A failure on one file is logged and the loop goes on to the next
							// file.
							log.write("could not change permission: " + ex.getMessage());
						}
						catch (IOException ex)
						{
							log.write("could not change permission for " + file + ": " + ex.getMessage());
						}
					}
				}
				try
				{
					UnixMenu.setupMenu(installerFrame.installer, scriptNames, installFolderName, PostUnpack.isUnixRootUser(), log);
				}
				catch (IOException ex)
				{
					log.write(ex.getMessage());
				}
			}

			if (OS.isMacOSX())
			{
				log.write("operating system is Mac OS X");
				String[] fileNameList = new File(installFolderName).list();
				action.setText("Setting up apps");
				progress.setValue(0);
				progress.setMaximum(fileNameList.length);
				for (String fileName : fileNameList)
				{
					progress.setValue(progress.getValue() + 1);
					File file = new File(installFolderName, fileName);
					if (file.isDirectory() && fileName.endsWith(".app"))
					{
						action.setText("Setting up " + fileName);
						// navigate down to the Contents/MacOS folder
						File contentsFolder = new File(file, "Contents");
						if (contentsFolder.exists() && contentsFolder.isDirectory())
						{
							File macOSFolder = new File(contentsFolder, "MacOS");
							if (macOSFolder.exists() && macOSFolder.isDirectory())
							{
								// Every file in Contents/MacOS is edited, whatever its type.
								String[] scripts = macOSFolder.list();
								for (String script : scripts)
								{
									File scriptFile = new File(macOSFolder, script);
									try
									{
										editUnixScript(scriptFile,
													   invokingJavaCommand,
													   installFolderName,
													   maxMemoryMB,
													   log);
									}
									catch (IOException ex)
									{
										log.write("could not change permission for " + scriptFile + ": " +
												  ex.getMessage());
									}
								}
							}
						}
					}
				}
			}

			// RunTool is edited on every non-Windows platform, Mac OS X included, in addition to
			// the per-platform steps above.
			if (!OS.isWindows())
			{
				try
				{
					File unixFolder = new File(installFolderName, "Unix");
					File runTool = new File(unixFolder, "RunTool");
					editUnixScript(runTool, invokingJavaCommand, installFolderName, maxMemoryMB, log);
				}
				catch (IOException ex)
				{
					log.write("could not change permission for RunTool: " + ex.getMessage());
				}
			}

			action.setText("Done");
		}
		catch (Throwable t)
		{
			// Any error ends customisation early but is only logged, so nothing thrown inside the
			// try block leaves this method.
			action.setText("Done with error(s)");
			log.write(t);
		}
		finally
		{
			// Runs even after an error, so the bar always ends full.
			progress.setValue(progress.getMaximum()); // set to completed
		}
	}

	/**
	 * Gets the path to the Java command we will use.
	 *
	 * @param javaHome The location of the JRE.
	 * @return the path to the java command in the bin folder of the JRE.
	 */
	static String getJavaCommand(final File javaHome)
	{
		// With a null javaHome the result is the relative path "bin/java", using the platform
		// separator.
		final File binDir =
				new File(javaHome, "bin");
		return new File(binDir, "java").toString();
	}

	/**
	 * Edits a Unix script.
	 * <p>
	 * Replaces any occurrences of JAVA_CMD, MAX_MEMORY and JIM_INSTALL_FOLDER in the script
	 * with the supplied values.
	 *
	 * @param scriptFile the script file to edit.
	 * @param javaCmd    the Java command
	 * @param installFolderName the install folder for Jim
	 * @param maxMemMB   the maximum memory allocation pool for Java.
	 * @param log        our logger
	 */
	static void editUnixScript(File scriptFile,
							   String javaCmd,
							   String installFolderName,
							   int maxMemMB,
							   Log log)
					throws IOException
	{
		// read in the lines of the script
		LineNumberReader reader = new LineNumberReader(new FileReader(scriptFile));
		List<String> lines = new LinkedList<String>();
		String currentLine;
		try
		{
			// Replacement order matters: a substituted value that itself contains a later key,
			// such as an install path containing "MAX_MEMORY", is replaced again.
			while ((currentLine = reader.readLine()) != null)
			{
				// substitute the current java location into the line
				currentLine = currentLine.replace(PostUnpack.JAVA_COMMAND_STRING,
												  javaCmd)
										 .replace(PostUnpack.MAX_MEMORY_STRING,
												  Integer.toString(maxMemMB))
										 .replace(PostUnpack.JIM_INSTALL_FOLDER_STRING,
												  installFolderName);
				lines.add(currentLine);
			}
		}
		catch (IOException ex)
		{
			// A script read only in part must not replace the original.
			throw ex;
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException ex)
				{
					// do nothing
				}
			}
		}
		// now delete the original file and write out the modified copy
		if (lines.size() > 0)
			if (!scriptFile.delete())
				throw new IOException("could not modify script " + scriptFile);
		// Creates or truncates the file. A script that yielded no lines was not deleted above and
		// is simply rewritten empty.
		PrintWriter documentWriter = new PrintWriter(scriptFile);
		try
		{
			for (String line : lines)
			{
				documentWriter.println(line);
			}
		}
		finally
		{
			if (documentWriter != null)
				documentWriter.close();
		}
		// make readable and executable by all users
		scriptFile.setReadable(true, false);
		scriptFile.setExecutable(true, false);
		log.write("edited and changed read/execute permission on " + scriptFile.getAbsolutePath());
	} // editUnixScript()


	/**
	 * Determines whether the Unix installation is being done by the "root" user.
	 *
	 * @return true if the user is root, false otherwise, or on error.
	 */
	public static boolean isUnixRootUser()
	{
		String userName = System.getProperty("user.name");
		// True only when user.name equals "root", ignoring case; a missing property gives false.
		return !(userName == null || !userName.equalsIgnoreCase("root"));
	}

} // class PostUnpack
