package com.velsavia.installer;

import com.velsavia.io.Log;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JProgressBar;

/**
 * Reads the installer's resources from its JAR file, and unpacks the files that it carries.
 */
public class JarUnpacker
{
	/**
	 * The folder in the JAR that holds the files to install.
	 */
	private static final String PAYLOAD_FOLDER = "payload/";

	/**
	 * The installer's JAR file.
	 */
	private final JarFile jarFile;

	/**
	 * The logging object.
	 */
	private final Log log;

	/**
	 * Constructor.
	 *
	 * @param jarFile the installer's JAR file.
	 * @param log     the logging object.
	 */
	public JarUnpacker(final JarFile jarFile, final Log log)
	{
		this.jarFile = jarFile;
		this.log = log;
	}

	/**
	 * Opens an entry of the JAR file.
	 *
	 * @param entryName the name of the entry.
	 * @return a stream of the entry's contents.
	 * @throws IOException if there is no such entry, or it could not be read.
	 */
	public InputStream getInputStreamFromEntry(final String entryName)
		throws IOException
	{
		final JarEntry entry = this.jarFile.getJarEntry(entryName);
		if (entry == null)
			throw new IOException("entry " + entryName + " not found in " + this.jarFile.getName());
		return this.jarFile.getInputStream(entry);
	}

	/**
	 * Reads an image from an entry of the JAR file.
	 *
	 * @param entryName the name of the entry.
	 * @return the image.
	 * @throws IOException if there is no such entry, or it could not be read.
	 */
	public BufferedImage getBufferedImage(final String entryName)
		throws IOException
	{
		try (InputStream inputStream = getInputStreamFromEntry(entryName))
		{
			return ImageIO.read(inputStream);
		}
	}

	/**
	 * Reads an icon from an entry of the JAR file.
	 *
	 * @param entryName the name of the entry.
	 * @return the icon.
	 * @throws IOException if there is no such entry, or it could not be read.
	 */
	public ImageIcon getImageIcon(final String entryName)
		throws IOException
	{
		return new ImageIcon(getBufferedImage(entryName));
	}

	/**
	 * Writes each entry under payload/ to the same relative path under the install folder,
	 * creating folders and overwriting files that exist.
	 *
	 * @param installFolder the install folder.
	 * @param progressBar   the bar that moves on with each entry.
	 * @throws IOException if an entry could not be written.
	 */
	public void unpack(final File installFolder, final JProgressBar progressBar)
		throws IOException
	{
		// The entries are counted first, so that the bar's maximum is known.
		final List<JarEntry> payloadEntries = new LinkedList<JarEntry>();
		final Enumeration<JarEntry> entries = this.jarFile.entries();
		while (entries.hasMoreElements())
		{
			final JarEntry entry = entries.nextElement();
			if (entry.getName().startsWith(PAYLOAD_FOLDER) && !entry.getName().equals(PAYLOAD_FOLDER))
				payloadEntries.add(entry);
		}
		progressBar.setMaximum(payloadEntries.size());
		progressBar.setValue(0);

		for (final JarEntry entry : payloadEntries)
		{
			final File target = new File(installFolder, entry.getName().substring(PAYLOAD_FOLDER.length()));
			if (entry.isDirectory())
				target.mkdirs();
			else
			{
				// A JAR need not list a file's folders as entries of their own.
				target.getParentFile().mkdirs();
				try (InputStream inputStream = this.jarFile.getInputStream(entry))
				{
					Files.copy(inputStream, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			this.log.write("unpacked " + target);
			progressBar.setValue(progressBar.getValue() + 1);
		}
	}
}
