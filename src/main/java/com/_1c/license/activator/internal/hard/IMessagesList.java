/*
 * Holds the localizable message texts used when reading computer information fails. A shared
 * Messages instance is built from this interface by LocalizableFactory. Each method returns a text
 * whose English default is given in @DefaultString, and a {0} in a template takes the method's
 * single argument.
 */
package com._1c.license.activator.internal.hard;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import java.nio.file.Path;

/**
 * Интрефейс для локализации сообщений
 */
@Localizable
interface IMessagesList {

	/**
	 * Константа для получения интрефейса для локализации сообщений
	 */
	final IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	@DefaultString("It is impossible to obtain information about the computer.")
	public String information_exception();

	@DefaultString("Cannot parse CPU data.")
	public String cpuinfi_error();

	/**
	 * The argument is the sysfs size file whose first line could not be parsed as a whole number
	 * of sectors.
	 */
	@DefaultString("Unexpected exception. Cannot get disk info. Cannot calculate total disk size from info file {0}.")
	String cannotCalculateDiskSize(Path diskInfoFile);

	@DefaultString("Unexpected exception. Cannot get disk info. Unable to read disk info file {0}.")
	String cannotReadDiskInfoFile(Path diskInfoFile);

	/**
	 * LinuxInfo passes either the whole first line of /proc/meminfo or just the captured digits,
	 * depending on which check failed.
	 */
	@DefaultString("Unexpected exception. Cannot get physical memory info. Cannot calculate total physical memory size from string {0}.")
	String cannotCalculateMemorySize(String memInfoString);

	@DefaultString("Unexpected exception. Cannot get physical memory info.")
	String cannotGetMemoryInfo();

	@DefaultString("Cannot read disk info. File \"{0}\" not found.")
	String diskInfoFileNotFound(Path diskInfoFile);
}
