/*
 * Runs a WMI query on Windows through a generated VBScript and returns its output as lines.
 * getWmiInfo puts random-suffixed file names in the temp directory and builds the script with
 * getVb. The script runs the query and writes every listed field of every result object, one value
 * per line, to the info file. WriteVbFile, runScript, ReadInfoFile and DeleteFiles must run in
 * that order, since each step needs the file the step before it produced. Property reads and file
 * access go through AccessController.doPrivileged by way of small PrivilegedAction classes.
 */
package com._1c.license.activator.internal.hard;

import com._1c.chassis.gears.process.IRoutineExecutor;
import com._1c.chassis.gears.process.IRoutineResult;
import com._1c.chassis.gears.process.executors.ProcessExecutorsFactory;
import com._1c.license.activator.hard.ComputerInfoException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Получение информации через WMI
 */
/* package */class Jwmi {
	/**
	 * Handed to the process executor so that the cscript run is logged.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(Jwmi.class);	
	
	/**
	 * Ends every line of the generated script.
	 */
	private static final String CRLF = "\r\n";
	/**
	 * Prefixes for the temp info and script files, to which a random number is appended.
	 */
	private static final String FILE_INFO = "1c_info_";
	private static final String FILE_JWMI = "jwmi_";

	/**
	 * Получение информации об WMI
	 * 
	 * @param wmiQueryStr
	 *            WMI запрос
	 * @param wmiCommaSeparatedFieldName
	 *            имена полей для дальнейшей обработки
	 * @return список строк с информацией об WMI
	 * @throws ComputerInfoException, в случае ошибки при получении данных
	 */
	List<String> getWmiInfo(final String wmiQueryStr, final String wmiCommaSeparatedFieldName) throws ComputerInfoException {

		final String tmpDirName = AccessController.doPrivileged(new GetPropertyAction(
				"java.io.tmpdir")).trim();
		
		try {
			// Creates the temp directory if it is missing and does nothing if it already exists,
			// so the two files below can be created inside it.
			Files.createDirectories(Paths.get(tmpDirName));
		} catch (IOException e) {		
			throw new ComputerInfoException(IMessagesList.Messages.information_exception(), e);
		}

		// nextInt(Integer.MAX_VALUE) gives a non-negative number below Integer.MAX_VALUE, so an
		// info name looks like <tmp>/1c_info_123456789. The script name draws its own number
		// separately.
		final Random random = new SecureRandom();
        final String infoName = tmpDirName + File.separator + FILE_INFO +
                random.nextInt(Integer.MAX_VALUE);
        
		// Создание vb файла
		final String vbScript = getVb(wmiQueryStr, wmiCommaSeparatedFieldName, infoName);
		// Gives a name such as <tmp>/jwmi_42_.vbs, with an underscore before the extension.
		final String tmpFileName = tmpDirName + File.separator + FILE_JWMI + random.nextInt(Integer.MAX_VALUE) + "_"
				+ ".vbs";
		
		// The script has to be on disk before runScript starts cscript on it.
		AccessController.doPrivileged(new WriteVbFile(tmpFileName, vbScript));
		
		//Запуск скрипта
		runScript(tmpFileName);
		
		//Получен файл с информацией
		final List<String> output = AccessController.doPrivileged(new ReadInfoFile(infoName));
		// The results of File.delete are ignored, so a missing file does not cause an error here.
		AccessController.doPrivileged(new DeleteFiles(tmpFileName, infoName));
		// Holds one entry per field per result object, in the field order given. For example,
		// fields "Name,Size" with two matching objects give four lines.
		return output;
	}

	/**
	 * Counts the run as a success only when the routine completed with exit code 0. Otherwise the
	 * error text comes from stderr if it exists, or else the generic message, and inProcessCause
	 * is attached whenever it is not null.
	 */
	private void runScript(final String tmpFileName) {
		IRoutineExecutor.IRoutineExecutorBuilder builder = new ProcessExecutorsFactory().routineExecutorBuilder();
		IRoutineExecutor executor = builder.logger(LOGGER)
		.command("cscript.exe", tmpFileName)
		.build();
	
		IRoutineResult result = executor.exec();

		if(result.completed() && (result.code() == 0)) {
			return;
		}
		
		String msg = result.err().exists() ? result.err().content() : IMessagesList.Messages.information_exception();

		if(result.inProcessCause()!= null){
			throw new ComputerInfoException(msg, result.inProcessCause());
		}else{
			throw new ComputerInfoException(msg);
	}
	}
	
	/**
	 * Builds the script text: it connects with GetObject("winmgmts:"), runs the query, and for
	 * each object appends every field followed by VBCrLf. It then writes the accumulated string to
	 * FILE_NAME with CreateTextFile(..., True), which overwrites any existing file.
	 */
	private static String getVb(final String wmiQueryStr, final String wmiCommaSeparatedFieldName, final String infoName) {
		final StringBuilder sb = new StringBuilder();
		sb.append(String.format("Dim oWMI : Set oWMI = GetObject(\"winmgmts:\")%s", CRLF));
		sb.append(String.format("FILE_NAME = \"%s\"%s", infoName, CRLF));
		sb.append(String.format("Dim classComponent : Set classComponent = oWMI.ExecQuery(\"%s\")%s", wmiQueryStr, CRLF));
		sb.append(String.format("Dim obj, strData%s", CRLF));
		sb.append(String.format("For Each obj in classComponent%s", CRLF));
		// Field names are split on commas without trimming. For "Model,Size" the loop emits one
		// "strData = strData & obj.Model & VBCrLf" line and a matching line for Size.
		final String wmiFieldNameArray[] = wmiCommaSeparatedFieldName.split(",");

		for (final String s : wmiFieldNameArray) {
			sb.append(String.format("  strData = strData & obj.%s & VBCrLf%s", s, CRLF));
		}
		sb.append(String.format("Next%s", CRLF));
		sb.append(String.format("Set objFS = CreateObject(\"Scripting.FileSystemObject\")%s", CRLF));
		sb.append(String.format("Set objOutFile = objFS.CreateTextFile(FILE_NAME, True)%s", CRLF));
		sb.append(String.format("objOutFile.Write(strData)%s", CRLF));
		sb.append(String.format("objOutFile.Close()%s", CRLF));
		return sb.toString();
	}
	
    private static final class GetPropertyAction implements PrivilegedAction<String> {
        private final String name;

        GetPropertyAction(String name){
            this.name = name;
        }
        @Override
        public String run() {
            // Returns null when the property is not set.
            return System.getProperty(name);
        }
    }
    
    private static final class ReadInfoFile implements PrivilegedAction<List<String>> {
        private final String name;

        ReadInfoFile(String name){
            this.name = name;
        }
		@Override
        public List<String> run() {
            final List<String> output = new LinkedList<>();
            
			try (FileInputStream inputStream = new FileInputStream(new File(name));
					InputStreamReader isr = new InputStreamReader(inputStream, Charset.defaultCharset());
					BufferedReader input = new BufferedReader(isr)) {
				String line;
				while ((line = input.readLine()) != null) {
					output.add(line);
				}
			} catch (final IOException e) {
				throw new ComputerInfoException(IMessagesList.Messages.information_exception(), e);
			}
			return output;
        }
    }
    
    private static final class WriteVbFile implements PrivilegedAction<Void> {
        private final String tmpFileName;
        private final String vbScript;

        WriteVbFile(String tmpFileName, String vbScript){
            this.tmpFileName = tmpFileName;
            this.vbScript = vbScript;
        }
		@Override
        public Void run() {
			// FileWriter creates or truncates the script file and writes it in the platform
			// default encoding.
			try (FileWriter output = new FileWriter(tmpFileName);){
				output.write(vbScript);
				output.flush();
			} catch (final IOException e) {
				throw new ComputerInfoException(IMessagesList.Messages.information_exception(), e);
			} 
			return null;
        }
    }
    
    private static final class DeleteFiles implements PrivilegedAction<Void> {
    	private final String tmpFileName;
        private final String infoName;
     
        DeleteFiles(String tmpFileName, String infoName){
        	this.tmpFileName = tmpFileName;
        	this.infoName = infoName;
        }
        @Override
        public Void run() {
        	new File(tmpFileName).delete();
            new File(infoName).delete();
            return null;
        }
    }
}
