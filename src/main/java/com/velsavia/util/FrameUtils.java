package com.velsavia.util;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JFrame;

/**
 * Places frames and other components on the screen.
 */
public class FrameUtils
{
	/**
	 * Centres a component on its parent frame, or on the screen.
	 *
	 * @param component the component to place.
	 * @param parent    the frame to centre on, or null for the screen.
	 */
	public static void centreComponent(final Component component, final JFrame parent)
	{
		final Rectangle area = (parent != null) ? parent.getBounds() :
			new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		component.setLocation(area.x + (area.width - component.getWidth()) / 2,
			area.y + (area.height - component.getHeight()) / 2);
	}
}
