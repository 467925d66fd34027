package com.velsavia.installer;

import com.velsavia.postunpack.PostUnpack;
import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.io.File;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * The Unpack Panel for the installer: unpacks the files into the install folder and customises
 * them, showing the progress.
 */
public class UnpackPanel extends InstallerPanel
{
	/**
	 * Tells the user what is being done.
	 */
	private final JLabel actionLabel = new JLabel("Unpacking files");

	/**
	 * Shows the progress of the step being done.
	 */
	private final JProgressBar progressBar = new JProgressBar();

	/**
	 * Creates the Unpack Panel.
	 *
	 * @param parentFrame our parent frame.
	 */
	public UnpackPanel(final InstallerFrame parentFrame)
	{
		super(parentFrame);

		GridBagConstrainer.constrain(this,
			this.actionLabel,
			0, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 5, 0);

		GridBagConstrainer.constrain(this,
			this.progressBar,
			0, 1,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER,
			1.0, 0.0,
			0, 0, 0, 0);
	}

	/**
	 * Starts unpacking into the install folder on a thread of its own, so that the window keeps
	 * showing the progress.
	 *
	 * @param previousOK passed on to the superclass.
	 */
	@Override
	public void activate(final boolean previousOK)
		throws Exception
	{
		super.activate(previousOK);
		final File installFolder = new File(this.parentFrame.installer.installerProps.getProperty(
			InstallLocationPanel.INSTALL_LOCATION_PROPERTY_NAME));
		new Thread(() -> unpackAndCustomise(installFolder), "Unpacker").start();
	}

	/**
	 * Unpacks the files, customises them, and then moves on to the next panel.
	 *
	 * @param installFolder the install folder.
	 */
	private void unpackAndCustomise(final File installFolder)
	{
		boolean ok = true;
		try
		{
			this.parentFrame.installer.jarUnpacker.unpack(installFolder, this.progressBar);
		}
		catch (IOException e)
		{
			this.parentFrame.installer.log.write(e, "could not unpack into " + installFolder);
			ok = false;
		}
		try
		{
			PostUnpack.customise(this.parentFrame, this.actionLabel, this.progressBar);
		}
		catch (IOException e)
		{
			this.parentFrame.installer.log.write(e, "could not customise " + installFolder);
		}
		final boolean unpacked = ok;
		SwingUtilities.invokeLater(() -> this.parentFrame.nextPanel(unpacked));
	}

	/**
	 * The panel is left by itself once it is done, so the frame hides Next.
	 */
	@Override
	public boolean autoNext()
	{
		return true;
	}

	/**
	 * Next is hidden here, so only the panel itself moves on, once unpacking has ended.
	 */
	@Override
	public boolean canMoveToNextPanel()
	{
		return true;
	}

	@Override
	public String toString()
	{
		return "UnpackPanel";
	}
}
