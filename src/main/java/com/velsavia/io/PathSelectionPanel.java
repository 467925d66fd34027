package com.velsavia.io;

import com.velsavia.util.GridBagConstrainer;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A panel holding a path in a text field, beside a button that picks a folder with a file chooser.
 */
public class PathSelectionPanel extends JPanel
{
	/**
	 * The component over which the file chooser opens.
	 */
	private final Component parent;

	/**
	 * The field holding the path, which the user may also type in.
	 */
	private final JTextField pathField;

	/**
	 * Constructor.
	 *
	 * @param parent the component over which the file chooser opens.
	 * @param path   the path that the field starts with.
	 */
	public PathSelectionPanel(final Component parent, final String path)
	{
		this.parent = parent;
		this.pathField = new JTextField(path, 30);
		final JButton browseButton = new JButton("Browse...");
		browseButton.addActionListener(new BrowseActionListener());

		setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this,
			this.pathField,
			0, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 5);
		GridBagConstrainer.constrain(this,
			browseButton,
			1, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.CENTER,
			0.0, 0.0,
			0, 0, 0, 0);
	}

	/**
	 * Puts a path into the field.
	 *
	 * @param path the path.
	 */
	public void setPath(final File path)
	{
		this.pathField.setText(path.getPath());
	}

	/**
	 * Gets the path in the field.
	 *
	 * @return the path as typed or chosen.
	 */
	public String getPath()
	{
		return this.pathField.getText();
	}

	/**
	 * Listener for the button: lets the user choose a folder and puts it into the field.
	 */
	class BrowseActionListener
		implements ActionListener
	{
		public void actionPerformed(final ActionEvent event)
		{
			// The chooser opens at the path in the field, or at its default folder when that path
			// does not exist yet.
			final JFileChooser chooser = new JFileChooser(getPath());
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (chooser.showOpenDialog(PathSelectionPanel.this.parent) == JFileChooser.APPROVE_OPTION)
				setPath(chooser.getSelectedFile());
		}
	}
}
