package com.velsavia.installer;

import java.awt.GridBagLayout;

import javax.swing.JPanel;

/**
 * An abstract superclass for a panel used by the Installer.
 */
public abstract class InstallerPanel extends JPanel
{
	/**
	 * The parent frame of the panel.
	 */
	public final InstallerFrame parentFrame;

	/**
	 * Constructor.
	 *
	 * @param parentFrame the parent frame of this panel.
	 */
	InstallerPanel(InstallerFrame parentFrame)
	{
		this.parentFrame = parentFrame;
		// Subclasses place their components with GridBagConstraints, so the layout is set here for
		// all of them.
		setLayout(new GridBagLayout());
	}

	/**
	 * Activates the subclass panel for use.
	 *
	 * @param previousOK if true, the previous step returned OK; unused here.
	 * @throws Exception if the panel could not be activated.
	 */
	public void activate(final boolean previousOK)
		throws Exception
	{
		// The frame starts every panel hidden. Subclasses may update their content before calling
		// this.
		setVisible(true);
		this.parentFrame.installer.log.write("activated " + this);
	}

	/**
	 * Determines whether this panel can move to the next one.
	 * @return true if this panel can move to the next one, false if not.
	 */
	public abstract boolean canMoveToNextPanel();

	/**
	 * Determines whether this panel should advance to the next one automatically.
	 * @return true if this panel should advance automatically.
	 */
	public abstract boolean autoNext();

}
