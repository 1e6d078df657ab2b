package com._1c.license.activator.internal.hard;

import com._1c.license.activator.hard.ComputerInfoException;
import com.google.common.io.Files;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * To work with system files.
 *
 */
final class SystemFiles {
	private static final Logger LOGGER = LoggerFactory.getLogger(SystemFiles.class);

	/**
	 * Reads first line of the file.
	 * <p>
	 * If file not found, logs warning, returns empty string and keeps going.
	 *
	 * @param file
	 *            file path
	 * @return first line of the file and the remaining lines are discarded
	 */
	static String readFirstLineSilent(Path file) {
		// A missing file returns "" with a warning, so a disk without device/model is still
		// reported. Any other IOException throws.
		try {
			return Files.asCharSource(file.toFile(), StandardCharsets.UTF_8).readFirstLine();
		} catch (FileNotFoundException e) {
			LOGGER.warn(IMessagesList.Messages.diskInfoFileNotFound(file), e.getMessage());
			return "";
		} catch (IOException e) {
			throw new ComputerInfoException(IMessagesList.Messages.cannotReadDiskInfoFile(file), e);
		}
	}
}
