package com.velsavia.installer;

import com.velsavia.io.Log;
import com.velsavia.platform.OS;
import com.velsavia.platform.Platform;

import java.awt.HeadlessException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarFile;

import javax.swing.JOptionPane;

import sun.management.VMManagement;

/**
 * Velsavia Installer. The main class for standalone installers.
 */
public class Installer
{
	/**
	 * The name of the installer configuration file.
	 */
	private static final String CONFIG_FILE_NAME = "XInstall.xml";

	/**
	 * Name of the minimum Java version for the JVM.
	 * <p>
	 * The <tt>JVMMinVersion</tt> property is a String (typically a number, e.g. 8).
	 */
	public static final String JVM_MIN_VERSION_PROPERTY_NAME = "JVMMinVersion";

	/**
	 * Name of program to be installed.
	 * <p>
	 * The <tt>Program</tt> property is a String (e.g. Velsavia).
	 */
	public static final String PROGRAM_PROPERTY_NAME = "Program";

	/**
	 * Version of program to be installed.
	 * <p>
	 * The <tt>Version</tt> property is a String (e.g. 1.4.0).
	 */
	public static final String VERSION_PROPERTY_NAME = "Version";

	/**
	 * Name of GUI icon.
	 * <p>
	 * The <tt>IconFileName</tt> property is a String (e.g. Icon.png).
	 */
	static final String ICON_FILE_PROPERTY_NAME = "IconFileName";

	/**
	 * Name of splash icon.
	 * <p>
	 * The <tt>SplashFileName</tt> property is a String (e.g. Splash.png).
	 */
	static final String SPLASH_FILE_PROPERTY_NAME = "SplashFileName";

	/**
	 * Name of the command used to invoke the installer.
	 * <p>
	 * The <tt>InvokingJavaCommand</tt> property is a String (e.g. /usr/java).
	 */
	public static final String INVOKING_JAVA_COMMAND_PROPERTY_NAME = "InvokingJavaCommand";

	/**
	 * Name of the "Next" icon.
	 */
	public final static String NEXT_ICON_NAME = "Next.png";

	/**
	 * Name of the "Search" icon.
	 */
	public final static String SEARCH_ICON_NAME = "Search.png";

	/**
	 * Name of the "Quit" icon.
	 */
	public final static String QUIT_ICON_NAME = "Quit.png";

	/**
	 * Unpacker of files from the Java archive.
	 */
	public final JarUnpacker jarUnpacker;

	/**
	 * Properties of the installer, from the XInstall.xml file in the JAR file.
	 * <p>
	 * This initial value is used for the uninstaller as well.
	 */
	public final Properties installerProps = new Properties();

	/**
	 * Name of the application we're installing.
	 * <p>
	 * Set on construction.
	 */
	public final String progName;

	/**
	 * Version of the application we're installing.
	 * <p>
	 * Set on construction.
	 */
	public final String progVersion;

	/**
	 * The logging object.
	 */
	public final Log log = new Log("velsavia");

	/**
	 * Constructs and starts running the installer.
	 *
	 * @param args String array of command line options: ignored.
	 */
	public static void main(final String[] args)
	{
		Installer installer = null;

		try
		{
			// Set before any Swing component is created so that antialiased text takes effect.
			System.getProperties().setProperty("swing.aatext", "true");
			Platform.setUIFontSize(); // set the appropriate font size depending on the JVM and screen resolution
			// The constructor ends the process itself with System.exit(-1) on a missing JAR,
			// config, program name or version. Only its runtime exceptions and errors from start()
			// reach these handlers.
			installer = new Installer();
			installer.start();
		}
		catch (HeadlessException e)
		{
			// installer is still null when the constructor threw, so nothing is logged in that
			// case.
			if (installer != null)
				installer.log.write(e, "unable to launch installer");
			System.err.println("Installer ERROR: unable to access display; set DISPLAY environment variable?");
			System.exit(-1);
		}
		catch (IOException e)
		{
			if (installer != null)
				installer.log.write(e, "unable to launch installer");
			System.err.println("Installer ERROR: unable to launch installer: " + e.getMessage());
			System.exit(-1);
		}
		catch (RuntimeException e)
		{
			if (installer != null)
				installer.log.write(e, "unable to start installer");
			System.err.println("Installer ERROR: unable to launch installer: " + e.getMessage());
			System.exit(-1);
		}
	} // main(String[])

	/**
	 * The private constructor.
	 * <p>
	 * This initialises everything and does some checks for required versions etc.
	 */
	private Installer()
	{
		this.log.write("Launching ...");

		// Looked up before the config is read, and stored as a property only after loading.
		String commandLineJavaCommand = getCommandLineJavaCommand();
		if (commandLineJavaCommand != null)
			this.log.write("Installer was invoked using Java command=" + commandLineJavaCommand);
		else
			this.log.write("Could not determine Java command used to invoke installer");

		// find out where the JAR file is from which the Installer class has been loaded
		final CodeSource cSource = Installer.class.getProtectionDomain().getCodeSource();

		// Without a code source the JAR path cannot be found.
		if (cSource == null)
		{
			this.log.write("ERROR: couldn't find myself.");
			System.exit(-1);
		}
		final URL location = cSource.getLocation(); // will be a URL for the location of my JAR file
		JarFile jarFile = null;
		try
		{
			final URI locationURI = location.toURI();
			// getSchemeSpecificPart decodes escapes, so file:/opt/My%20Apps/x.jar yields /opt/My
			// Apps/x.jar.
			final String locationPath = new File(locationURI.getSchemeSpecificPart()).getAbsolutePath();
			jarFile = new JarFile(locationPath);
			this.log.write("Loaded from " + locationPath);
		}
		catch (final IOException e)
		{
			this.log.write(e, "couldn't load jar file: ");
			System.exit(-1);
		}
		catch (final URISyntaxException e)
		{
			this.log.write(e, "couldn't load jar file: " + e.getMessage());
			System.exit(-1);
		}

		jarUnpacker = new JarUnpacker(jarFile, this.log);
		if (jarUnpacker == null)
		{
			this.log.write("ERROR: could not create JarUnpacker from jar file");
			System.exit(-1);
		}

		// read the config file
		try
		{
			// The outer catch covers a missing or unreadable entry; the inner one covers XML that
			// cannot be parsed.
			InputStream configFileInputStream = jarUnpacker.getInputStreamFromEntry(CONFIG_FILE_NAME);
			this.log.write("Read config file " + CONFIG_FILE_NAME);
			try
			{
				this.installerProps.loadFromXML(configFileInputStream);
			}
			catch (final IOException e)
			{
				this.log.write("ERROR: could not read installer configuration file: " + e.getMessage());
				System.exit(-1);
			}
		}
		catch (final IOException e)
		{
			this.log.write("ERROR: configuration file not found: " + e.getMessage());
			System.exit(-1);
		}

		// set the InvokingJavaCommand property if we have it
		if (commandLineJavaCommand != null && commandLineJavaCommand.length() > 0)
			this.installerProps.setProperty(INVOKING_JAVA_COMMAND_PROPERTY_NAME, commandLineJavaCommand);

		// write out the properties to the log
		Enumeration<?> en = this.installerProps.propertyNames();
		String key;
		String value;
		while (en.hasMoreElements())
		{
			key = (String)en.nextElement();
			value = this.installerProps.getProperty(key);
			this.log.write("property name=" + key + " value=" + value);
		}

		// check we have the correct version of Java loaded
		String jvmMinVersion = this.installerProps.getProperty(JVM_MIN_VERSION_PROPERTY_NAME);
		if (jvmMinVersion != null)
		{
			// JVMMinVersion must be a plain integer such as 8. Anything else throws
			// NumberFormatException, which main reports as a RuntimeException.
			final int minVersionInt = Integer.parseInt(jvmMinVersion);
			if (Platform.getJavaVersionMajor() < minVersionInt)
			{
				// Falls back to stderr when no display is available.
				try
				{
					JOptionPane.showMessageDialog(null,
							"Invalid Java version (" + Platform.getJavaVersion() + ") " +
									".This program needs Java " + minVersionInt + " or higher.",
							"Invalid Java Version",
							JOptionPane.ERROR_MESSAGE);
				}
				catch (HeadlessException e)
				{
					System.err.println("ERROR: invalid Java version (" + Platform.getJavaVersion() + ") " +
							".This program needs Java " + minVersionInt + " or higher.");
				}
				System.exit(-1);
			}
		}

		// get the program name and version
		this.progName = this.installerProps.getProperty(PROGRAM_PROPERTY_NAME);
		// progName and progVersion are final, and System.exit does not return, so code after these
		// checks can rely on both being non-null.
		if (this.progName == null)
		{
			this.log.write("ERROR: could not read Program from config file");
			System.exit(-1);
		}
		this.log.write(PROGRAM_PROPERTY_NAME + "=" + this.progName);
		this.progVersion = this.installerProps.getProperty(VERSION_PROPERTY_NAME);
		if (this.progVersion == null)
		{
			this.log.write("ERROR: could not read Version from config file");
			System.exit(-1);
		} // progVersion not defined
		this.log.write(VERSION_PROPERTY_NAME + "=" + this.progVersion);
	} // constructor

	/**
	 * Starts the installer frame.
	 *
	 * @throws IOException if the Installer frame could not be constructed.
	 */
	public void start()
			throws IOException
	{
		// The frame shows itself during construction. This thread then polls quitMe every 100 ms
		// and exits with status 0 once the frame has been hidden.
		InstallerFrame installerFrame = new InstallerFrame(this);

		while (!installerFrame.quitMe)
		{  // wait to die
			try
			{
				Thread.sleep(100);
			}
			catch (final InterruptedException e)
			{
				// do nothing
			}
		}

		System.exit(0);
	}

	/**
	 * Tries to find the command used to invoke the installer.
	 *
	 * @return the command used to invoke the installer, or <code>null</code> if it could not be found.
	 */
	private String getCommandLineJavaCommand()
	{
		// try to get the command line used to run this JVM - used to find the Java path.
		// On Windows, just use "java".
		if (OS.isWindows())
			return "java";

		/* This code uses features introduced in Java 9.
		   It has to be kept in a separate class, because otherwise we would get a compiler error for old source
		   levels.
		*/
		if (Platform.getJavaVersionMajor() >= 9)
		{
			// Reflection keeps CommandLineJava9 from being loaded on older JVMs. The invoke target
			// is ignored because the method is static. Any failure is logged and null is returned.
			try
			{
				// called indirectly via reflection so that this class compiles with old source levels
				final Class<?> commandLineJava9 = Class.forName("com.velsavia.installer.CommandLineJava9");
				final Method getCommandLineJavaCommandMethod = commandLineJava9.getDeclaredMethod("getCommandLineJavaCommand");
				return (String)getCommandLineJavaCommandMethod.invoke(commandLineJava9);
			}
			catch (Throwable t)
			{
				this.log.write("Could not get invoking Java command: " + t.getMessage());
			}
		}
		else
		{
			// we need a non-standard way to do it
			try
			{
				// The PID comes from JVM internals; any reflective failure lands in the outer
				// catch.
				long pid = getPID();
				this.log.write("Installer PID=" + pid);

				if (OS.isMacOSX())
				{
					// ps prints a COMMAND header line first, then this process's full command
					// line.
					final InputStream inStream = Runtime.getRuntime().exec("ps -o command -p " + pid).getInputStream();
					final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inStream));
					bufferedReader.readLine(); // throw away COMMAND legend
					String cmdLine = bufferedReader.readLine();
					bufferedReader.close();
					if (cmdLine.length() > 0)
					{
						if (cmdLine.startsWith("/usr/bin/java"))  // don't include stuff after this
							return "/usr/bin/java";
						else if (cmdLine.startsWith("java ")) // doesn't specify full path, so this might not succeed
							return "java";
						else // try to pick out the Java executable
						{
							// Example: "/opt/jdk/bin/java -jar X.jar" gives "/opt/jdk/bin/java",
							// the index of "java " plus its four letters.
							final int javaNdx = cmdLine.indexOf("java ");
							if (javaNdx >= 0) // found java executable in command line: return it
								return cmdLine.substring(0, javaNdx + 4);
						}
					}
				}
				else if (OS.isUnix())
				{
					try (final BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(
									new FileInputStream("/proc/" + pid + "/cmdline"))))
					{
						// /proc/<pid>/cmdline separates arguments with NUL bytes and holds no
						// newline, so readLine returns all of them at once.
						String cmdLine = bufferedReader.readLine();
						// the first NUL-terminated argument is the command
						int termNdx = 0;
						// Example: "/usr/bin/java\0-jar\0X.jar" stops at index 13 and gives
						// "/usr/bin/java".
						while (termNdx < cmdLine.length() && cmdLine.charAt(termNdx) != '\0')
							termNdx++;
						return cmdLine.substring(0, termNdx);
					}
					catch (IOException e)
					{
						this.log.write("Could not get invoking Java command: " + e.getMessage());
					}
				}
			}
			catch (Throwable t)
			{
				this.log.write("Could not get PID: " + t.getMessage());
			}
		}

		// Reached on other operating systems and after any logged failure.
		return null;
	}

	/**
	 * Gets the process ID of the current JVM process.
	 * <p>
	 * Uses reflection to reach the JVM's private management object.
	 *
	 * @return the PID of the current JVM process.
	 */
	private long getPID()
			throws NoSuchFieldException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException
	{
		// Reads the private "jvm" field of the runtime bean as sun.management.VMManagement and
		// calls its getProcessId. This needs reflective access to JVM internals.
		RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
		Field jvmField = rt.getClass().getDeclaredField("jvm");
		jvmField.setAccessible(true);
		VMManagement vmManagement = (VMManagement)jvmField.get(rt);
		Method pidMethod = vmManagement.getClass().getDeclaredMethod("getProcessId");
		pidMethod.setAccessible(true);

		// getProcessId returns an Integer; it is unboxed and widened to long.
		return (Integer)pidMethod.invoke(vmManagement);
	}
} // class Installer
