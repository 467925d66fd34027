package com.velsavia.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;

import com.velsavia.io.Log;
import com.velsavia.io.TempDir;
import com.velsavia.postunpack.PostUnpack;
import com.velsavia.uninstall.Uninstall;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.hamcrest.Matcher;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the installer from its packaged JAR through its window and panels, and the uninstaller that
 * it installs, as their users do. Needs a display, such as xvfb-run gives.
 */
public class InstallerIT
{
	/**
	 * Holds the install folders and the home folder of the tests.
	 */
	@ClassRule
	public static final TemporaryFolder TEMP = new TemporaryFolder();

	/**
	 * The home folder, where the menu entries and shortcuts go.
	 */
	private static File home;

	/**
	 * Points the home folder and the user at the tests' own, so that nothing goes into the
	 * machine's menus even when the tests run as root.
	 *
	 * @throws IOException if the folder could not be made.
	 */
	@BeforeClass
	public static void setUpHome()
		throws IOException
	{
		home = TEMP.newFolder("home");
		System.setProperty("user.home", home.getPath());
		System.setProperty("user.name", "tester");
	}

	/**
	 * Starting shows the window with the first panel, which holds the default folder, or the
	 * location that XInstall.xml names, and logs.
	 *
	 * @throws Exception on failure.
	 */
	@Test
	public void startOpensWindowOnDefaultFolder()
		throws Exception
	{
		final File logFile = new File(TempDir.DEFAULT_TEMP_DIRECTORY, "velsavia.log");
		logFile.delete();
		final InstallerFrame frame = newFrame(newInstaller());
		assertEquals("Installation of Jim version 5", frame.getTitle());
		assertTrue(frame.isShowing());
		assertNotNull(button(frame, "Next"));
		assertNotNull(button(frame, "Quit"));
		// XInstall.xml names /opt, which only root may write to.
		final File base = new File("/opt").canWrite() ? new File("/opt") : home;
		assertEquals(new File(base, "Velsavia/Jim5").getPath(), pathField(frame).getText());
		assertThat(new String(Files.readAllBytes(logFile.toPath())), containsString("Launching ..."));
		frame.dispose();

		final Installer installer = newInstaller();
		installer.installerProps.setProperty("InstallLocation", home.getPath());
		final InstallerFrame preset = newFrame(installer);
		assertEquals(home.getPath(), pathField(preset).getText());
		preset.dispose();
	}

	/**
	 * Without a display the installer says so and ends with -1.
	 *
	 * @throws Exception on failure.
	 */
	@Test
	public void startWithoutDisplayFails()
		throws Exception
	{
		assertThat(runJava(false, 255, "", "-jar", codeSource(Installer.class)),
			containsString("Installer ERROR: unable to access display; set DISPLAY environment variable?"));
	}

	/**
	 * A new folder typed in is unpacked into and customised, and Done writes the uninstaller data.
	 *
	 * @throws Exception on failure.
	 */
	@Test
	public void installUnpacksCustomisesAndWritesUninstallerData()
		throws Exception
	{
		final File folder = new File(TEMP.getRoot(), "new/Jim5");
		final InstallerFrame frame = install(folder);

		final File script = new File(folder, "Jim5");
		final File runTool = new File(folder, "Unix/RunTool");
		for (final File file : Arrays.asList(script, runTool))
		{
			final String text = new String(Files.readAllBytes(file.toPath()));
			assertThat(text, containsString(folder.getAbsolutePath()));
			assertThat(text, not(containsString("JAVA_CMD")));
			assertThat(text, not(containsString("MAX_MEMORY")));
			assertTrue(file.canExecute());
		}
		assertTrue(new File(folder, "Uninstall.jar").isFile());
		assertThat(new String(Files.readAllBytes(menuEntry().toPath())), containsString("Exec=\"" + script.getAbsolutePath() + "\""));

		final Properties uninstallProps = new Properties();
		try (FileInputStream in = new FileInputStream(new File(folder, "XUninstall.xml")))
		{
			uninstallProps.loadFromXML(in);
		}
		assertEquals(folder.getAbsolutePath(), uninstallProps.getProperty("InstallLocation"));
		assertEquals("Jim", uninstallProps.getProperty("Program"));
		assertEquals("5", uninstallProps.getProperty("Version"));
		assertFalse(frame.isShowing());
	}

	/**
	 * Next refuses a regular file, and asks before it overwrites a folder that exists; closing the
	 * question stays, going on overwrites its files.
	 *
	 * @throws Exception on failure.
	 */
	@Test
	public void nextRefusesFileAndAsksBeforeOverwriting()
		throws Exception
	{
		final InstallerFrame frame = newFrame(newInstaller());
		final File file = TEMP.newFile("file");
		setPath(frame, file);
		click(frame, "Next");
		assertThat(answer("OK"), containsString(file + " is a regular file, not a folder"));

		final File folder = TEMP.newFolder("existing");
		final File script = new File(folder, "Jim5");
		Files.write(script.toPath(), "old".getBytes());
		setPath(frame, folder);
		click(frame, "Next");
		assertThat(answer("Select another location"), containsString(folder + " will be overwritten"));
		assertTrue(pathField(frame).isShowing());
		click(frame, "Next");
		answer(null);
		assertTrue(pathField(frame).isShowing());

		click(frame, "Next");
		answer("Continue");
		waitFor(() -> label(frame, "Jim 5 installed successfully") != null);
		assertThat(new String(Files.readAllBytes(script.toPath())), containsString("#!/bin/sh"));
		frame.dispose();
	}

	/**
	 * Closing the window or Quit asks first: Continue keeps the installer, Cancel Installation ends it.
	 *
	 * @throws Exception on failure.
	 */
	@Test
	public void quitAsksBeforeCancelling()
		throws Exception
	{
		final InstallerFrame frame = newFrame(newInstaller());
		SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		assertEquals("Really cancel the installation?", answer("Continue"));
		assertTrue(frame.isShowing());
		assertFalse(frame.quitMe);

		click(frame, "Quit");
		answer("Cancel Installation");
		waitFor(() -> frame.quitMe);
		assertFalse(frame.isShowing());
	}

	/**
	 * The default folder comes from XInstall.xml, else from the working folder, and from the home
	 * folder when that can't be written to.
	 *
	 * @throws Exception on failure.
	 */
	@Test
	public void defaultFolderFallsBackToWorkingThenHomeFolder()
		throws Exception
	{
		final Installer installer = newInstaller();
		final File base = TEMP.newFolder("base");
		installer.installerProps.setProperty("InstallLocationDefaultUnix", base.getPath());
		assertEquals(new File(base, "Velsavia/Jim5"), InstallLocationPanel.getInstallLocationDefault(installer));
		installer.installerProps.setProperty("InstallLocationDefaultUnix", TEMP.newFile("regular").getPath());
		assertEquals(new File(home, "Velsavia/Jim5"), InstallLocationPanel.getInstallLocationDefault(installer));
		installer.installerProps.remove("InstallLocationDefaultUnix");
		assertEquals(new File(System.getProperty("user.dir"), "Velsavia/Jim5"), InstallLocationPanel.getInstallLocationDefault(installer));
	}

	/**
	 * A folder can be written to when it is a writable folder, or when its nearest existing
	 * ancestor is; never when it is a file or has no existing ancestor.
	 *
	 * @throws IOException on failure.
	 */
	@Test
	public void canWriteToFolderJudgesNearestExistingAncestor()
		throws IOException
	{
		final Log log = new Log("velsavia");
		assertTrue(InstallLocationPanel.canWriteToFolder(TEMP.getRoot(), log));
		assertTrue(InstallLocationPanel.canWriteToFolder(new File(TEMP.getRoot(), "a/b"), log));
		assertFalse(InstallLocationPanel.canWriteToFolder(TEMP.newFile("plain"), log));
		assertFalse(InstallLocationPanel.canWriteToFolder(new File("no-such-relative-folder"), log));
	}

	/**
	 * On Linux only shell scripts, by their first line, and Unix/RunTool are edited, and only the
	 * scripts get menu entries.
	 *
	 * @throws Exception on failure.
	 */
	@Test
	public void customiseEditsOnlyShellScripts()
		throws Exception
	{
		final File folder = TEMP.newFolder("linux");
		Files.write(new File(folder, "Tool").toPath(), "#!/bin/bash\nJAVA_CMD\n".getBytes());
		Files.write(new File(folder, "notes.txt").toPath(), "JAVA_CMD\n".getBytes());
		new File(folder, "Unix").mkdir();
		Files.write(new File(folder, "Unix/RunTool").toPath(), "JAVA_CMD\n".getBytes());
		customise(folder, "Linux");
		assertThat(new String(Files.readAllBytes(new File(folder, "Tool").toPath())), not(containsString("JAVA_CMD")));
		assertThat(new String(Files.readAllBytes(new File(folder, "Unix/RunTool").toPath())), not(containsString("JAVA_CMD")));
		assertEquals("JAVA_CMD\n", new String(Files.readAllBytes(new File(folder, "notes.txt").toPath())));
		assertTrue(new File(menuEntry().getParentFile(), "Jim5-Tool.desktop").isFile());
		assertFalse(new File(menuEntry().getParentFile(), "Jim5-notes.txt.desktop").exists());
	}

	/**
	 * On Windows each .exe gets a Start-menu item, and Jim gets a desktop shortcut.
	 *
	 * @throws Exception on failure.
	 */
	@Test
	public void customiseOnWindowsAddsMenuItemsAndShortcut()
		throws Exception
	{
		final File folder = TEMP.newFolder("windows");
		Files.write(new File(folder, "Jim5.exe").toPath(), new byte[0]);
		// Windows always has a desktop folder.
		new File(home, "Desktop").mkdir();
		customise(folder, "Windows 10");
		final File item = new File(home, "AppData/Roaming/Microsoft/Windows/Start Menu/Programs/Jim5/Jim5.url");
		assertThat(new String(Files.readAllBytes(item.toPath())), containsString("URL=" + new File(folder, "Jim5.exe").toURI()));
		assertTrue(new File(home, "Desktop/Jim 5.url").isFile());
	}

	/**
	 * On Mac OS X every file in an app's Contents/MacOS, and Unix/RunTool, is edited.
	 *
	 * @throws Exception on failure.
	 */
	@Test
	public void customiseOnMacEditsAppLaunchers()
		throws Exception
	{
		final File folder = TEMP.newFolder("mac");
		final File launcher = new File(folder, "Jim.app/Contents/MacOS/Jim");
		launcher.getParentFile().mkdirs();
		Files.write(launcher.toPath(), "JIM_INSTALL_FOLDER\n".getBytes());
		new File(folder, "Unix").mkdir();
		Files.write(new File(folder, "Unix/RunTool").toPath(), "JIM_INSTALL_FOLDER\n".getBytes());
		customise(folder, "Mac OS X");
		assertEquals(folder.getPath() + "\n", new String(Files.readAllBytes(launcher.toPath())));
		assertEquals(folder.getPath() + "\n", new String(Files.readAllBytes(new File(folder, "Unix/RunTool").toPath())));
		assertTrue(launcher.canExecute());
	}

	/**
	 * A missing JAR entry gives an IOException that names it.
	 *
	 * @throws Exception on failure.
	 */
	@Test
	public void missingJarEntryIsNamed()
		throws Exception
	{
		try
		{
			newInstaller().jarUnpacker.getImageIcon("Missing.png");
			fail("no exception for a missing entry");
		}
		catch (IOException e)
		{
			assertThat(e.getMessage(), containsString("Missing.png"));
		}
	}

	/**
	 * The installed Uninstall.jar asks in a dialog, or on the terminal: closing the dialog or "no"
	 * leaves everything, "yes" removes the menu entry and the folder.
	 *
	 * @throws Exception on failure.
	 */
	@Test
	public void uninstallAsksThenRemovesMenuEntryAndFolder()
		throws Exception
	{
		final File folder = new File(TEMP.getRoot(), "uninstall/Jim5");
		install(folder);
		final String uninstallJar = new File(folder, "Uninstall.jar").getPath();

		// Uninstall.jar goes first, so that the uninstaller runs from it; the rest serve this class.
		final String classPath = String.join(File.pathSeparator, uninstallJar, codeSource(InstallerIT.class),
			codeSource(Installer.class), codeSource(Test.class), codeSource(Matcher.class));
		runJava(true, 0, "", "-cp", classPath, InstallerIT.class.getName());
		assertTrue(new File(folder, "Jim5").isFile());

		final String cancelled = runJava(false, 0, "no\n", "-jar", uninstallJar);
		assertThat(cancelled, containsString("Really uninstall Jim 5? [yes/no]:"));
		assertThat(cancelled, containsString("Uninstallation cancelled."));
		assertTrue(folder.isDirectory());
		assertTrue(menuEntry().isFile());

		runJava(false, 0, "yes\n", "-jar", uninstallJar);
		assertFalse(folder.exists());
		assertFalse(menuEntry().exists());
	}

	/**
	 * Runs the uninstaller, with its dialog, in a child JVM, and closes the dialog as a user closes
	 * its window.
	 *
	 * @param args the uninstaller's arguments.
	 */
	public static void main(final String[] args)
	{
		new Thread(() ->
		{
			try
			{
				answer(null);
			}
			catch (final Exception e)
			{
				throw new IllegalStateException(e);
			}
		}).start();
		Uninstall.main(args);
	}

	/**
	 * Gets the JAR or folder that a class was loaded from.
	 *
	 * @param type the class.
	 * @return its path.
	 * @throws Exception on failure.
	 */
	private static String codeSource(final Class<?> type)
		throws Exception
	{
		return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	/**
	 * Creates an installer, as Installer.main does, from the packaged JAR.
	 *
	 * @return the installer.
	 * @throws Exception if it could not be created.
	 */
	private static Installer newInstaller()
		throws Exception
	{
		final Constructor<Installer> constructor = Installer.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	/**
	 * Opens an installer's window, as Installer.start does.
	 *
	 * @param installer the installer.
	 * @return the window, showing the first panel.
	 * @throws Exception if it could not be created.
	 */
	private static InstallerFrame newFrame(final Installer installer)
		throws Exception
	{
		final InstallerFrame[] frame = new InstallerFrame[1];
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				frame[0] = new InstallerFrame(installer);
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e);
			}
		});
		return frame[0];
	}

	/**
	 * Installs into a folder through the panels, and presses Done.
	 *
	 * @param folder the install folder, which must not exist.
	 * @return the window, once it is closed.
	 * @throws Exception on failure.
	 */
	private static InstallerFrame install(final File folder)
		throws Exception
	{
		final InstallerFrame frame = newFrame(newInstaller());
		setPath(frame, folder);
		click(frame, "Next");
		// The frame relabels Quit after the last panel shows its message.
		waitFor(() -> button(frame, "Done") != null);
		assertNotNull(label(frame, "Jim 5 installed successfully"));
		click(frame, "Done");
		waitFor(() -> frame.quitMe);
		return frame;
	}

	/**
	 * Runs PostUnpack.customise on a folder as if on another operating system.
	 *
	 * @param folder the install folder.
	 * @param osName the os.name to pretend.
	 * @throws Exception on failure.
	 */
	private static void customise(final File folder, final String osName)
		throws Exception
	{
		final InstallerFrame frame = newFrame(newInstaller());
		frame.installer.installerProps.setProperty("InstallLocation", folder.getPath());
		final String realOSName = System.getProperty("os.name");
		final JLabel action = new JLabel();
		try
		{
			System.setProperty("os.name", osName);
			PostUnpack.customise(frame, action, new JProgressBar());
		}
		finally
		{
			System.setProperty("os.name", realOSName);
			frame.dispose();
		}
		assertEquals("Done", action.getText());
	}

	/**
	 * Gets the menu entry that installing makes for the Jim5 script.
	 *
	 * @return the desktop entry file.
	 */
	private static File menuEntry()
	{
		return new File(home, ".local/share/applications/Jim5-Jim5.desktop");
	}

	/**
	 * Runs a child JVM, with the tests' home and user.
	 *
	 * @param display  whether it has the display, or runs as on a terminal without one.
	 * @param exitCode the exit code it must end with.
	 * @param input    its standard input.
	 * @param args     its arguments.
	 * @return what it printed.
	 * @throws Exception on failure.
	 */
	private static String runJava(final boolean display, final int exitCode, final String input, final String... args)
		throws Exception
	{
		final List<String> command = new ArrayList<String>(Arrays.asList(
			new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-Duser.home=" + home,
			"-Duser.name=tester"));
		command.addAll(Arrays.asList(args));
		final ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		if (!display)
			builder.environment().remove("DISPLAY");
		final Process process = builder.start();
		try (OutputStream stdin = process.getOutputStream())
		{
			stdin.write(input.getBytes(StandardCharsets.UTF_8));
		}
		final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(output, exitCode, process.exitValue());
		return output;
	}

	/**
	 * Types a path into the install folder field.
	 *
	 * @param frame the window.
	 * @param path  the path.
	 * @throws Exception on failure.
	 */
	private static void setPath(final InstallerFrame frame, final File path)
		throws Exception
	{
		SwingUtilities.invokeAndWait(() -> pathField(frame).setText(path.getPath()));
	}

	/**
	 * Presses a button later on the Swing thread, since a dialog that it opens blocks that thread.
	 *
	 * @param container the window holding the button.
	 * @param text      the button's text.
	 */
	private static void click(final Container container, final String text)
	{
		final JButton button = button(container, text);
		assertNotNull("no button " + text, button);
		SwingUtilities.invokeLater(button::doClick);
	}

	/**
	 * Waits for a dialog, answers it with a button or closes it, and waits until it has closed and
	 * the Swing thread has handled the answer.
	 *
	 * @param buttonText the text of the button to press, or null to close the dialog.
	 * @return the dialog's message.
	 * @throws Exception on failure.
	 */
	private static String answer(final String buttonText)
		throws Exception
	{
		final JDialog[] dialog = new JDialog[1];
		waitFor(() ->
		{
			for (final Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing())
					dialog[0] = (JDialog)window;
			return dialog[0] != null;
		});
		final JOptionPane pane = find(dialog[0], JOptionPane.class, p -> true);
		if (buttonText == null)
			SwingUtilities.invokeLater(() -> dialog[0].dispatchEvent(new WindowEvent(dialog[0], WindowEvent.WINDOW_CLOSING)));
		else
			click(dialog[0], buttonText);
		waitFor(() -> !dialog[0].isShowing());
		SwingUtilities.invokeAndWait(() -> {});
		return pane.getMessage().toString();
	}

	/**
	 * Waits up to 20 seconds for a condition.
	 *
	 * @param condition the condition.
	 * @throws InterruptedException if interrupted.
	 */
	private static void waitFor(final BooleanSupplier condition)
		throws InterruptedException
	{
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue("timed out", condition.getAsBoolean());
	}

	/**
	 * Finds the install folder field.
	 *
	 * @param frame the window.
	 * @return the field.
	 */
	private static JTextField pathField(final InstallerFrame frame)
	{
		return find(frame, JTextField.class, f -> true);
	}

	/**
	 * Finds a button by its text.
	 *
	 * @param container the window.
	 * @param text      the text.
	 * @return the button, or null.
	 */
	private static JButton button(final Container container, final String text)
	{
		return find(container, JButton.class, b -> text.equals(b.getText()));
	}

	/**
	 * Finds a label by its text.
	 *
	 * @param container the window.
	 * @param text      the text.
	 * @return the label, or null.
	 */
	private static JLabel label(final Container container, final String text)
	{
		return find(container, JLabel.class, l -> text.equals(l.getText()));
	}

	/**
	 * Finds the first component of a type that passes a test, depth first.
	 *
	 * @param container the container to search.
	 * @param type      the type.
	 * @param test      the test.
	 * @param <T>       the type.
	 * @return the component, or null.
	 */
	private static <T extends Component> T find(final Container container, final Class<T> type, final Predicate<T> test)
	{
		for (final Component component : container.getComponents())
		{
			if (type.isInstance(component) && test.test(type.cast(component)))
				return type.cast(component);
			if (component instanceof Container)
			{
				final T found = find((Container)component, type, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
