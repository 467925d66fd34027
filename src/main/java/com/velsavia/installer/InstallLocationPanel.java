package com.velsavia.installer;

import com.velsavia.io.Log;
import com.velsavia.io.PathSelectionPanel;
import com.velsavia.platform.OS;
import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.io.File;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The Install Location Panel for the installer.
 * <p>
 * This panel is used by {@link InstallerFrame} to ask the user to set the installation path.
 */
public class InstallLocationPanel extends InstallerPanel
{
	public static final String INSTALL_LOCATION_PROPERTY_NAME = "InstallLocation";
	private static final String INSTALL_LOCATION_DEFAULT_WINDOWS_PROPERTY_NAME = "InstallLocationDefaultWindows";
	private static final String INSTALL_LOCATION_DEFAULT_MAC_PROPERTY_NAME = "InstallLocationDefaultMac";
	private static final String INSTALL_LOCATION_DEFAULT_UNIX_PROPERTY_NAME = "InstallLocationDefaultUnix";
	private final PathSelectionPanel pathSelectionPanel;

	/**
	 * Constructs the Install Location Panel for the installer.
	 *
	 * @param parentFrame our parent frame.
	 * @throws IOException if it could not be created.
	 */
	public InstallLocationPanel(final InstallerFrame parentFrame)
			throws IOException
	{
		super(parentFrame);

		this.pathSelectionPanel = new PathSelectionPanel(this, "");

		GridBagConstrainer.constrain(this,
				new JPanel(),
				0, 0,
				1, 1,
				GridBagConstraints.BOTH,
				GridBagConstraints.CENTER,
				1.0, 1.0,
				0, 0, 0, 0);

		GridBagConstrainer.constrain(this,
				new JLabel("Set the installation path:"),
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 0, 0, 0);

		GridBagConstrainer.constrain(this,
				this.pathSelectionPanel,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,
				0, 0, 0, 0);

		GridBagConstrainer.constrain(this,
				new JPanel(),
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.BOTH,
				GridBagConstraints.CENTER,
				1.0, 1.0,
				0, 0, 0, 0);
	}

	/**
	 * Activates us for use.
	 *
	 * @param previousOK passed on to the superclass.
	 */
	@Override
	public void activate(final boolean previousOK)
			throws Exception
	{
		// A default is computed only when no install location has been recorded yet, as by
		// XInstall.xml; a recorded one is shown instead.
		// getDefaultPath never returns null, so the property is always set in this branch.
		if (parentFrame.installer.installerProps.getProperty(INSTALL_LOCATION_PROPERTY_NAME) == null)
		{
			File defaultInstallLocation = getDefaultPath(this.parentFrame.installer);
			if (defaultInstallLocation != null)
				pathSelectionPanel.setPath(defaultInstallLocation);
			parentFrame.installer.installerProps.setProperty(INSTALL_LOCATION_PROPERTY_NAME, defaultInstallLocation.getAbsolutePath());
		}
		else
			pathSelectionPanel.setPath(new File(parentFrame.installer.installerProps.getProperty(INSTALL_LOCATION_PROPERTY_NAME)));
		// Called after the path is filled in, so the panel becomes visible with its content in
		// place.
		super.activate(previousOK);
	}

	@Override
	public boolean autoNext()
	{
		return false;
	}

	@Override
	public boolean canMoveToNextPanel()
	{
		// examine what has been entered in the text box
		File specifiedLocation = new File(this.pathSelectionPanel.getPath());

		// An existing regular file cannot serve as the install folder.
		if (specifiedLocation.exists() && specifiedLocation.isFile())
		{
			parentFrame.showError(specifiedLocation.toString() + " is a regular file, not a folder");
			return false;
		}

		// A folder that does not exist passes this check if its nearest existing ancestor is
		// writable.
		if (!canWriteToFolder(specifiedLocation, parentFrame.installer.log))
		{
			parentFrame.showError("you don't have permission to write to " + specifiedLocation.toString());
			return false;
		}

		// check if the folder exists already
		if (specifiedLocation.exists())
		{
			// ask permission to overwrite
			final Object[] options = new Object[2];
			options[0] = "Select another location";
			options[1] = "Continue";
			// Option 0, "Select another location", is the default button and keeps the user on
			// this panel, as closing the dialog does.
			final int response = JOptionPane.showOptionDialog(this,
					specifiedLocation.getPath() + " will be overwritten",
					"Warning",
					JOptionPane.DEFAULT_OPTION,
					JOptionPane.WARNING_MESSAGE,
					null,
					options,
					options[0]);

			switch (response)
			{
				case JOptionPane.CLOSED_OPTION:
				case 0:
					return false;
				case 1:
					break;
			}
		}

		// store the install location
		parentFrame.installer.installerProps.setProperty(INSTALL_LOCATION_PROPERTY_NAME,
				specifiedLocation.getAbsolutePath());
		// Only a location that passed every check is stored; it replaces any default recorded in
		// activate.
		return true;
	}

	/**
	 * Gets the default path for installation, for use if no path is specified in the XInstall.xml properties file.
	 *
	 * @param installer the Installer.
	 * @return the default pathname as a File; guaranteed to not be null.
	 */
	public static File getDefaultPath(final Installer installer)
	{
		// get default install location if one hasn't been specified
		File defaultInstallLocation = null;
		// An IOException from the lookup is swallowed; the working directory is the last fallback,
		// so the result is never null.
		try
		{
			// try to use the default install location
			defaultInstallLocation = getInstallLocationDefault(installer);
		}
		catch (IOException e)
		{
			// ignore
		}

		// last resort
		if (defaultInstallLocation == null)
			defaultInstallLocation = new File(System.getProperty("user.dir"));

		return defaultInstallLocation;
	}

	/**
	 * Tests whether a directory can be written to.
	 *
	 * @param folder the directory to test.
	 * @param log    the log to write messages to.
	 * @return true if the folder exists and is writable, or it does not exist and the nearest existing parent
	 * folder is writable. False otherwise.
	 */
	static boolean canWriteToFolder(final File folder,
									final Log log)
	{
		// Rules: an existing path must be a writable directory. A missing path is judged by its
		// nearest existing ancestor. For example, missing "/opt/app/new" with writable "/opt"
		// gives true. With no existing ancestor, as for a bare relative name like "foo", the
		// result is false.
		log.write("testing whether can write to folder " + folder);

		if (folder.exists())
		{
			if (folder.isDirectory() && folder.canWrite())
			{
				log.write(folder.toString() + " exists and is writable");
				return true;
			}
			else
			{
				log.write(folder.toString() + " exists but is not writable");
				return false;
			}
		}
		else
		{
			log.write(folder.toString() + " does not exist");
			// look up the tree for a parent folder
			File parent = folder.getParentFile();

			// Walks up one level at a time until an existing ancestor decides the result.
			while (parent != null)
			{
				if (parent.exists())
				{
					if (parent.canWrite())
					{
						log.write("parent folder " + parent.toString() + " exists and is writable");
						return true;
					}
					else
					{
						log.write("parent folder " + parent.toString() + " exists but is not writable");
						return false;
					}
				}
				parent = parent.getParentFile();
			}
		}

		return false;
	}

	/**
	 * Gets default installation location.
	 *
	 * @param installer the Installer.
	 * @return the default installation location, as a File.
	 */
	static File getInstallLocationDefault(final Installer installer)
			throws IOException
	{
		// Base directory: the OS-specific property if set, else the working directory, else the
		// home directory when the chosen one is not writable. The home directory itself is not
		// checked.
		String dirPath = null;
		if (OS.isWindows())
			dirPath = installer.installerProps.getProperty(INSTALL_LOCATION_DEFAULT_WINDOWS_PROPERTY_NAME);
		else if (OS.isMacOSX())
			dirPath = installer.installerProps.getProperty(INSTALL_LOCATION_DEFAULT_MAC_PROPERTY_NAME);
		else if (OS.isUnix())
			dirPath = installer.installerProps.getProperty(INSTALL_LOCATION_DEFAULT_UNIX_PROPERTY_NAME);

		if (dirPath == null)
			dirPath = System.getProperty("user.dir");
		if (!canWriteToFolder(new File(dirPath), installer.log))
			dirPath = System.getProperty("user.home");

		// add on the Velsavia name and program name and version
		File installLocationDefault = new File(dirPath);
		installLocationDefault = new File(installLocationDefault, "Velsavia");
		// Name and version are joined with no separator: Program "Prog" and Version "1.4.0" give
		// <base>/Velsavia/Prog1.4.0.
		installLocationDefault = new File(installLocationDefault, installer.progName + installer.progVersion);

		// make sure we can write to it
		if (installLocationDefault.exists())
			if (!canWriteToFolder(installLocationDefault, installer.log))
			{
				// can't write to it, so try using the home folder
				String userHomePath = System.getProperty("user.home");
				// Reached only when the target already exists but cannot be written to.
				File userHome = new File(userHomePath);

				// on Mac OS X, use the Mac default location relative to user.home
				if (OS.isMacOSX())
					userHome = new File(userHome, installer.installerProps.getProperty(INSTALL_LOCATION_DEFAULT_MAC_PROPERTY_NAME, ""));
				// On Mac this gives user.home/<Mac default>/Velsavia/..., elsewhere, or with no Mac
				// default, user.home/Velsavia/...
				File velsaviaFolder = new File(userHome, "Velsavia");
				installLocationDefault = new File(velsaviaFolder, installer.progName + installer.progVersion);
			}

		// A target that does not exist yet is returned without a check of its own; its base
		// directory was checked above.
		return installLocationDefault;
	} // getInstallLocationDefault()

	@Override
	public String toString()
	{
		return "InstallLocationPanel";
	}
}
