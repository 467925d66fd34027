package com.velsavia.platform;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Tests the reading of the Java version that the JVMMinVersion check compares.
 */
public class PlatformTest
{
	/**
	 * Both numbering schemes give the major version: the old one after "1.", the new one first.
	 */
	@Test
	public void javaVersionMajorReadsBothNumberingSchemes()
	{
		final String javaVersion = System.getProperty("java.version");
		try
		{
			System.setProperty("java.version", "1.8.0_392");
			assertEquals(8, Platform.getJavaVersionMajor());
			System.setProperty("java.version", "17.0.15");
			assertEquals(17, Platform.getJavaVersionMajor());
		}
		finally
		{
			System.setProperty("java.version", javaVersion);
		}
	}
}
