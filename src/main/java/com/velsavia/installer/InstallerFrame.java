package com.velsavia.installer;

import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.UIScaling;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * A frame used by the Installer.
 *
 */
public class InstallerFrame
	extends JFrame
{
	/**
	 * The current Installer.
	 */
	public final Installer installer;

	/**
	 * The right panel. Contains all the installer panels.
	 */
	private final JPanel rightPanel = new JPanel();

	/**
	 * The list of possible panels.
	 */
	private final List<InstallerPanel> installerPanels = new LinkedList<InstallerPanel>();

	/**
	 * The bottom panel. Contains the navigation buttons.
	 */
	private final JPanel bottomPanel = new JPanel();

	/**
	 * The next button.
	 */
	private final JButton nextButton;

	/**
	 * The quit button.
	 */
	private final JButton quitButton;

	/**
	 * Counter for active panel.
	 */
	private int activePanelIndex = 0;

	/**
	 * Set by setVisible and polled by Installer.start, which exits the process once it becomes
	 * true.
	 */
	boolean quitMe = false;

	/**
	 * Constructor. Uses the splash image named in the installer properties, located in the JAR file.
	 *
	 * @param installer the Installer.
	 * @throws IOException if an image could not be found.
	 */
	InstallerFrame(final Installer installer)
		throws IOException
	{
		this.installer = installer;

		// set the installer icon if there is one
		String iconFileName = this.installer.installerProps.getProperty(Installer.ICON_FILE_PROPERTY_NAME);
		// The icon is optional; a missing or unreadable image is ignored.
		if (iconFileName != null)
		{
			try
			{
				BufferedImage iconImage = installer.jarUnpacker.getBufferedImage(iconFileName);
				this.setIconImage(iconImage);
			}
			catch (IOException e)
			{
				// ignore
			}
		}

		// get the splash image icon
		String splashFileName = this.installer.installerProps.getProperty(Installer.SPLASH_FILE_PROPERTY_NAME);
		if (splashFileName == null)
		{
			throw new IOException("splash file name not present in properties");
		}
		// Unlike the icon, a missing splash name or image aborts construction with an IOException.
		ImageIcon splashImageIcon = installer.jarUnpacker.getImageIcon(splashFileName);
		splashImageIcon = UIScaling.scaleImage(splashImageIcon);

		// construct navigation buttons
		this.nextButton = new JButton("Next", UIScaling.scaleImage(installer.jarUnpacker.getImageIcon(Installer.NEXT_ICON_NAME)));
		this.quitButton = new JButton("Quit", UIScaling.scaleImage(installer.jarUnpacker.getImageIcon(Installer.QUIT_ICON_NAME)));

		this.nextButton.addActionListener(new NextActionListener());
		this.quitButton.addActionListener(new QuitActionListener());

		// construct the GUI
		final Container contentPane = this.getContentPane();
		contentPane.setLayout(new GridBagLayout());

		final JPanel leftPanel = new JPanel();
		leftPanel.setLayout(new GridBagLayout());

		final int rhsInset = 10;
		GridBagConstrainer.constrain(leftPanel,
			new JLabel(splashImageIcon, SwingConstants.CENTER),
			0, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.CENTER,
			0.0, 0.0,
			10, 10, 0, rhsInset);

		this.rightPanel.setLayout(new GridBagLayout());
		int columnCounter = 0;
		// List order defines the wizard steps. The last entry is treated as the finished step by
		// nextPanel and setVisible.
		this.installerPanels.add(new InstallLocationPanel(this));
		this.installerPanels.add(new UnpackPanel(this));
		this.installerPanels.add(new FinishedPanel(this));
		for (InstallerPanel panel : this.installerPanels)
		{
			// Each panel gets its own column. GridBagLayout gives no space to invisible
			// components, so only the active panel shows.
			GridBagConstrainer.constrain(this.rightPanel,
				panel,
				columnCounter++, 0,
				1, 1,
				GridBagConstraints.BOTH,
				GridBagConstraints.CENTER,
				1.0, 1.0,
				0, 0, 0, rhsInset);
			panel.setVisible(false);
		}
		this.activePanelIndex = 0;

		try
		{
			// The first panel is activated before pack(), so its content is in place when the
			// frame is sized. An activation error is only logged.
			this.installerPanels.get(this.activePanelIndex).activate(true);
		}
		catch (Exception e)
		{
			installer.log.write(e);
		}

		this.bottomPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this.bottomPanel,
			new JPanel(),
			0, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(this.bottomPanel,
			this.nextButton,
			GridBagConstraints.RELATIVE, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.CENTER,
			0.0, 0.0,
			2, 5, 0, 5);
		GridBagConstrainer.constrain(this.bottomPanel,
			this.quitButton,
			GridBagConstraints.RELATIVE, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.CENTER,
			0.0, 0.0,
			2, 5, 0, 5);

		GridBagConstrainer.constrain(contentPane,
			leftPanel,
			0, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.CENTER,
			0.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane,
			this.rightPanel,
			1, 0,
			1, 1,
			GridBagConstraints.BOTH,
			GridBagConstraints.CENTER,
			1.0, 1.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane,
			new JPanel(),
			0, 1,
			2, 1,
			GridBagConstraints.BOTH,
			GridBagConstraints.CENTER,
			1.0, 1.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane,
			new JSeparator(),
			0, 2,
			2, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane,
			this.bottomPanel,
			0, 3,
			2, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER,
			1.0, 0.0,
			0, 0, 0, 0);

		// set the window title
		this.setTitle("Installation of " + installer.progName +
			" version " + installer.progVersion);

		// size the frame to fit its contents
		this.pack();

		// centre this frame on the screen
		FrameUtils.centreComponent(this, null);

		this.setResizable(false);

		// Routed through the setVisible override below. With true it shows the frame and leaves
		// quitMe false.
		this.setVisible(true); // load the window onto the desktop
	} // constructor


	/**
	 * Listener for the 'Quit' button.
	 */
	class QuitActionListener
		implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			// Goes through the setVisible(false) override, which may ask for confirmation.
			InstallerFrame.this.setVisible(false);
		}
	}

	/**
	 * Listener for the 'next' buttons.
	 */
	class NextActionListener
		implements ActionListener
	{
		public void actionPerformed(final ActionEvent event)
		{
			InstallerFrame.this.nextPanel(true);
		}
	}

	/**
	 * Move to the next panel.
	 *
	 * @param previousOK if true, previous processing step returned OK.
	 */
	void nextPanel(final boolean previousOK)
	{
		InstallerPanel currentPanel = this.installerPanels.get(activePanelIndex);
		// Does nothing when the current panel refuses to advance or is already the last one.
		if (currentPanel.canMoveToNextPanel() && activePanelIndex < this.installerPanels.size() - 1)
		{
			currentPanel.setVisible(false);
			activePanelIndex++;
			InstallerPanel nextPanel = this.installerPanels.get(activePanelIndex);
			try
			{
				this.installer.log.write("activating " + nextPanel);
				nextPanel.activate(previousOK);
			}
			catch (final Exception e)
			{
				// An activation failure is shown, but the index has already advanced.
				this.showError(e.getMessage());
			}
			// A self-advancing panel hides Next and disables Quit; otherwise both are usable.
			if (nextPanel.autoNext())
			{
				this.nextButton.setVisible(false);
				this.quitButton.setEnabled(false);
			}
			else
			{
				this.nextButton.setVisible(true);
				this.quitButton.setEnabled(true);
			}
			// On the last panel Quit becomes Done, overriding the autoNext settings above.
			if (activePanelIndex == this.installerPanels.size() - 1)
			{
				this.nextButton.setVisible(false);
				this.quitButton.setEnabled(true);
				quitButton.setText("Done");
			}
		}
	}

	/**
	 * Sets our visibility.
	 * <p>
	 * If we are set invisible (i.e. shut down) and we are not at the last panel, ask the user if that is
	 * really what s/he wants to do.
	 *
	 * @param visible if true, we are being set visible; if false, we are being set invisible.
	 * @see JFrame#setVisible
	 */
	public void setVisible(boolean visible)
	{
		// Hiding asks for confirmation only before the last panel.
		if (!visible && this.activePanelIndex < this.installerPanels.size() - 1)
		{
			final Object[] options = new Object[2];
			options[0] = "Cancel Installation";
			options[1] = "Continue";
			final int response = JOptionPane.showOptionDialog(this,
				"Really cancel the installation?",
				"Warning",
				JOptionPane.DEFAULT_OPTION,
				JOptionPane.WARNING_MESSAGE,
				null,
				options,
				options[0]);
			// 0 is "Cancel Installation". Continue, or closing the dialog (-1), returns without
			// hiding.
			switch (response)
			{
				case 0: // continue with the quit!
					break;
				default: // do nothing
					return;
			}
		}
		super.setVisible(visible);
		// Uninstaller data is written only when the frame is closed on the last panel.
		if (!visible && this.activePanelIndex == this.installerPanels.size() - 1) {
			this.writeUninstallerData();
		}
		// Hiding sets quitMe, which ends the wait loop in Installer.start and with it the process.
		this.quitMe = !visible;
	} // setVisible(boolean)

	/**
	 * Shows an error message in a modal dialog.
	 *
	 * @param error the error message to show.
	 */
	public void showError(final String error)
	{
		JOptionPane.showMessageDialog(this, "Error: " + error + ".", "Error!", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Writes the Uninstaller data to disk.
	 */
	private void writeUninstallerData()
	{
		// Writes XUninstall.xml into the install folder with the location, program and version; a
		// write failure is only logged.
		File installLocation = new File(this.installer.installerProps.getProperty(InstallLocationPanel.INSTALL_LOCATION_PROPERTY_NAME));
		if (installLocation != null) {
			Properties uninstallerProps = new Properties();
			uninstallerProps.setProperty(InstallLocationPanel.INSTALL_LOCATION_PROPERTY_NAME, installLocation.getAbsolutePath());
			uninstallerProps.setProperty(Installer.PROGRAM_PROPERTY_NAME, this.installer.installerProps.getProperty(Installer.PROGRAM_PROPERTY_NAME));
			uninstallerProps.setProperty(Installer.VERSION_PROPERTY_NAME, this.installer.installerProps.getProperty(Installer.VERSION_PROPERTY_NAME));
			try (FileOutputStream xUninstallStream = new FileOutputStream(new File(installLocation, "XUninstall.xml"))) {
				uninstallerProps.storeToXML(xUninstallStream, "Uninstaller properties for XInstall");
			} catch (IOException e)
			{
				this.installer.log.write("could not write uninstaller data: " + e.getMessage());
			}
		} else {
			this.installer.log.write("could not write uninstaller data: unknown install location");
		}
	}
} // class InstallerFrame
