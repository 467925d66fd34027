package com.velsavia.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * Adds components to containers laid out by a GridBagLayout.
 */
public class GridBagConstrainer
{
	/**
	 * Adds a component to a container with the given constraints.
	 *
	 * @param container  the container, laid out by a GridBagLayout.
	 * @param component  the component to add.
	 * @param gridx      the column, or GridBagConstraints.RELATIVE.
	 * @param gridy      the row, or GridBagConstraints.RELATIVE.
	 * @param gridwidth  the number of columns.
	 * @param gridheight the number of rows.
	 * @param fill       how the component fills its cell.
	 * @param anchor     where the component lies in its cell.
	 * @param weightx    the share of spare width.
	 * @param weighty    the share of spare height.
	 * @param top        the top inset.
	 * @param left       the left inset.
	 * @param bottom     the bottom inset.
	 * @param right      the right inset.
	 */
	public static void constrain(final Container container,
								 final Component component,
								 final int gridx,
								 final int gridy,
								 final int gridwidth,
								 final int gridheight,
								 final int fill,
								 final int anchor,
								 final double weightx,
								 final double weighty,
								 final int top,
								 final int left,
								 final int bottom,
								 final int right)
	{
		final GridBagConstraints constraints = new GridBagConstraints(gridx, gridy,
			gridwidth, gridheight,
			weightx, weighty,
			anchor, fill,
			new Insets(top, left, bottom, right),
			0, 0);
		container.add(component, constraints);
	}
}
