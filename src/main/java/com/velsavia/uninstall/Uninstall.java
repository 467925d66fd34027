package com.velsavia.uninstall;

import com.velsavia.io.Log;
import com.velsavia.io.TempDir;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.Properties;
import java.util.Scanner;

import javax.swing.JOptionPane;

/**
 * A stand-alone class for uninstaller.
 * <p>
 * It gathers the uninstallation information and then causes the files to be
 * uninstalled.
 *
 */
public class Uninstall
{
	/**
	 * Input stream file name.
	 */
	public static final String UNINSTALL_PROPERTIES_FILE_NAME = "XUninstall.xml";

	/**
	 * Name of batch file to uninstall files.
	 */
	private static final String BATCH_FILE_NAME = "uninstall.bat";

	/**
	 * Package-private so PreUninstall can read them.
	 */
	final Properties uninstallProps = new Properties();
	final String progName;
	final String progVersion;

	final Log log = new Log("uninstall");

	/**
	 * Creates an uninstall object.
	 */
	private Uninstall()
	{
		log.write("Launching uninstall ...");
		CodeSource cs = this.getClass().getProtectionDomain().getCodeSource();
		if (cs == null)
		{
			log.write("ERROR: couldn't find myself.");
			System.exit(-1);
		}
		URL jarURL = cs.getLocation();
		File installDir = null;
		try
		{
			URI jarURI = jarURL.toURI();
			// getSchemeSpecificPart decodes escapes such as "%20", so folders with spaces resolve.
			// The jar's parent folder is taken as the install folder.
			String filePath = new File(jarURI.getSchemeSpecificPart()).getCanonicalPath();
			installDir = new File(filePath).getParentFile();

			// open the properties file
			FileInputStream inStream = new FileInputStream(new File(installDir, UNINSTALL_PROPERTIES_FILE_NAME));
			log.write("Read config file " + UNINSTALL_PROPERTIES_FILE_NAME);
			try
			{
				// The XML must also provide Program and Version, or the process exits below.
				uninstallProps.loadFromXML(inStream);
			}
			catch (IOException ex)
			{
				log.write("ERROR: could not read uninstaller configuration file: " + ex.getMessage());
				System.exit(-1);
			}
		}
		catch (IOException ex)
		{
			log.write("ERROR: configuration file not found: " + ex.getMessage());
			System.exit(-1);
		}
		catch (URISyntaxException ex)
		{
			log.write(ex, "couldn't load jar file: " + ex.getMessage());
			System.exit(-1);
		}

		progName = this.uninstallProps.getProperty("Program");
		if (progName == null)
		{
			log.write("ERROR: could not read Program from config file");
			System.exit(-1);
		}
		log.write("Program=" + progName);

		progVersion = this.uninstallProps.getProperty("Version");
		if (progVersion == null)
		{
			log.write("ERROR: could not read Version from config file");
			System.exit(-1);
		}
		log.write("Version=" + progVersion);

		try
		{
			// are you sure?
			Object[] options = {"Cancel Uninstallation", "Continue Uninstallation"};
			int choice = JOptionPane.showOptionDialog(null, // parent
													  "Really uninstall " + progName + " " + progVersion + "?", // message
													  "Warning", // title
													  JOptionPane.DEFAULT_OPTION, // style
													  JOptionPane.WARNING_MESSAGE, // message style
													  null, // no icon
													  options, // the title of buttons
													  options[0]); // default button
			// The dialog returns the index of the chosen button. YES_OPTION is 0, the index of
			// "Cancel Uninstallation", so choosing it, or closing the dialog, exits without
			// changes.
			if (choice == JOptionPane.YES_OPTION || choice == JOptionPane.CLOSED_OPTION)
				System.exit(0);
		}
		catch (Throwable t)
		{
			// The dialog fails when no display is available, as in a headless JVM. The question is
			// then asked on the terminal, where anything but "yes" or "y" cancels.
			Scanner scanner = new Scanner(System.in); // wait for input from terminal
			System.out.print("Really uninstall " + progName + " " + progVersion + "? [yes/no]: ");
			final String s = scanner.next();
			if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y"))
			{
				// do nothing
			}
			else
			{
				System.out.println("Uninstallation cancelled.");
				System.exit(0);
			}
		}

		// Order matters: uncustomise lists the install folder, so it must run before deleteFolder
		// removes the files.
		if (installDir != null)
		{
			// customise as necessary
			PreUninstall.uncustomise(this);

			// now uninstall the files
			deleteFolder(installDir);

			// Removes what deleteFolder could not, such as files held open by this JVM. This runs
			// on every platform; where the batch file cannot be started, the IOException is only
			// logged.
			batchDelete(installDir);

			System.exit(0);
		}
		System.exit(-1);
	}

	/**
	 * Runs the uninstall class.
	 *
	 * @param args command line arguments - not used.
	 */
	public static void main(final String[] args)
	{
		// enable anti-aliasing
		System.getProperties().setProperty("swing.aatext", "true");

		new Uninstall();
	}

	/**
	 * Creates a batch file to delete the installation folder and itself.
	 *
	 * @param installDir the installation folder to be deleted.
	 */
	private void batchDelete(final File installDir)
	{
		final File tempDir = TempDir.DEFAULT_TEMP_DIRECTORY;
		File batchFile = new File(tempDir, Uninstall.BATCH_FILE_NAME);
		if (batchFile.exists())
			batchFile.delete();
		try
		{
			log.write("Creating batch file for final deletion: " + batchFile.getCanonicalPath());
			PrintStream ps = new PrintStream(batchFile);
			ps.println("@echo off");
			// wait until Java exits ...
			ps.println("ping -n 2 localhost > NUL"); // wait 1s
			// delete the files ...
			ps.println("del /Q \"" + installDir.getCanonicalPath() + "\" > NUL");
			ps.println("rmdir /S /Q \"" + installDir.getCanonicalPath() + "\" > NUL");
			// ... and itself, by its full path, since it runs in this JVM's working folder
			ps.println("del /Q \"" + batchFile.getCanonicalPath() + "\"");
			ps.close();
			if (!batchFile.exists())
				log.write("batch file " + batchFile + " not created");
			else
			{
				// The batch file is started but not waited for; the pause inside it lets this JVM
				// exit first.
				ProcessBuilder pb = new ProcessBuilder("\"" + batchFile.getCanonicalPath() + "\"");
				pb.redirectErrorStream(true);
				pb.start();
				log.write("executed batch file for final deletion");
			}
		}
		catch (IOException ex)
		{
			log.write("could not batch delete: " + ex.getMessage());
		}
	} // batchDelete()


	/**
	 * Recursively deletes a folder.
	 *
	 * @param folder the folder to be deleted.
	 */
	private static void deleteFolder(final File folder)
	{
		// Contents go first because a folder can only be deleted once it is empty.
		File[] files = folder.listFiles();
		for (File file : files)
		{
			if (file.isDirectory())
			{
				deleteFolder(file);
			}
			else
			{
				file.delete();
				// Files still in use are left for deletion when the JVM exits.
				if (file.exists())
					file.deleteOnExit();
			}
		}
		folder.delete();
		if (folder.exists())
			folder.deleteOnExit();
	} // deleteFolder() method

} // class Uninstall
