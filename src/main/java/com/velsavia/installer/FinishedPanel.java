/*
 * Shows the installer's final step: a label reporting whether installation succeeded, centred in a
 * three-column, three-row grid by empty filler panels. activate sets the text from the program
 * name and version the installer read, and this panel never advances, by button or by itself.
 */
package com.velsavia.installer;

import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The Finished Panel for the installer.
 */
public class FinishedPanel extends InstallerPanel
{
	private final JLabel successLabel = new JLabel();

	/**
	 * Create the Finished Panel.
	 * @param parentFrame our parent frame.
	 * @throws IOException if it could not be created.
	 */
	public FinishedPanel(final InstallerFrame parentFrame)
		throws IOException
	{
		super(parentFrame);

		// Empty panels span all three columns above (row 0) and below (row 2), taking spare height
		// so the label row sits in the middle.
		GridBagConstrainer.constrain(this,
			new JPanel(),
			0, 0,
			3, 1,
			GridBagConstraints.BOTH,
			GridBagConstraints.CENTER,
			1.0, 1.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(this,
			new JPanel(),
			0, 1,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER,
			1.0, 1.0,
			0, 0, 0, 0);

		// The label shares spare width equally with the filler panels in columns 0 and 2.
		GridBagConstrainer.constrain(this,
			this.successLabel,
			1, 1,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER,
			1.0, 0.0,
			0, 2, 0, 2);

		GridBagConstrainer.constrain(this,
			new JPanel(),
			2, 1,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER,
			1.0, 1.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(this,
			new JPanel(),
			0, 2,
			3, 1,
			GridBagConstraints.BOTH,
			GridBagConstraints.CENTER,
			1.0, 1.0,
			0, 0, 0, 0);
	}

	@Override
	public void activate(final boolean previousOK)
		throws Exception
	{
		super.activate(previousOK);

		// For example, name "Prog" and version "1.4.0" give "Prog 1.4.0 installed successfully".
		if (previousOK)
			this.successLabel.setText(parentFrame.installer.progName + " " +
				parentFrame.installer.progVersion +
				" installed successfully");
		else
			this.successLabel.setText("Installation of " + parentFrame.installer.progName + " " +
				parentFrame.installer.progVersion +
				" failed!");
	}

	@Override
	public boolean canMoveToNextPanel()
	{
		// False keeps the frame on this last panel; the user leaves through the Done button.
		return false;
	}

	@Override
	public boolean autoNext()
	{
		return false;
	}

	@Override
	public String toString()
	{
		return "FinishedPanel";
	}
}
