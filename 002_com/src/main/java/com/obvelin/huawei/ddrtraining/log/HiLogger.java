/*
 * Routes text messages to the default, info and warning streams of the console returned by
 * HiTrainingConsoleFactory, and mirrors each one to an optional file stream held by the single
 * INSTANCE. Every static print method writes to the console first and then, in a finally block, to
 * the file, so the file copy is attempted even when the console write throws IOException. Variants
 * ending in ln append a newline, and the one-argument forms pass true as bingToTop.
 */
package com.obvelin.huawei.ddrtraining.log;

import com.obvelin.huawei.ddrtraining.console.HiTrainingConsoleFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class HiLogger {
	private HiLogger() {
	}
	
	/**
	 * Shared instance whose out stream all static print methods mirror to; the private constructor
	 * allows no other.
	 */
	public static HiLogger INSTANCE = new HiLogger();
	private FileOutputStream out;
	/**
	 * While false, setFile never opens a stream and instead deletes an existing file at the given
	 * path.
	 */
	private boolean BACKUP_CONSOLE = false;
	
	/**
	 * Closes and nulls any current stream before either opening consoleFile or, with
	 * BACKUP_CONSOLE off, deleting it.
	 */
	public void setFile(File consoleFile) throws FileNotFoundException{
		if(out != null){
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				out = null;
			}
		}
		if(BACKUP_CONSOLE){
			setOut(new FileOutputStream(consoleFile));
		} else {
			if(consoleFile.exists() && consoleFile.isFile()){
				consoleFile.delete();
			}
		}
	}
	
	public void removeFile(){
		if(getOut() != null){
			try {
				getOut().close();
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				setOut(null);
			}
		}
	}
	
	public static void received(String mess){
		received(mess,true);
	}
	
	public static void receivedln(String mess){
		receivedln(mess,true);
	}
	
	public static void info(String mess){
		info(mess,true);
	}
	
	public static void infoln(String mess){
		infoln(mess,true);
	}
	
	public static void warning(String mess){
		warning(mess,true);
	}
	
	public static void warningln(String mess){
		warningln(mess,true);
	}
	
	//  receive
	public static void received(String mess,boolean bingToTop){
		try {
			// getBytes uses the platform default charset. A null mess throws NullPointerException
			// here, and the finally block then skips the file write.
			HiTrainingConsoleFactory.getDefaultConsole(bingToTop).getDefaultStream().write(mess.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			INSTANCE.writeToFile(mess);
		}
	}
	
	private void writeToFile(String mess){
		// Nothing is written while no file stream is set; write failures are printed and otherwise
		// ignored.
		if(out != null && mess != null){
			try {
				out.write(mess.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void receivedln(String mess,boolean bingToTop){
		try {
			HiTrainingConsoleFactory.getDefaultConsole(bingToTop).getDefaultStream().write((mess+"\n").getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			INSTANCE.writeToFile(mess+"\n");
		}
	}
	
	public static void info(String mess,boolean bingToTop){
		try {
			HiTrainingConsoleFactory.getDefaultConsole(bingToTop).getInfoStream().write(mess.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			INSTANCE.writeToFile(mess);
		}
	}
	
	public static void infoln(String mess,boolean bingToTop){
		try {
			HiTrainingConsoleFactory.getDefaultConsole(bingToTop).getInfoStream().write((mess+"\n").getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			INSTANCE.writeToFile(mess+"\n");
		}
	}
	
	public static void warning(String mess,boolean bingToTop){
		try {
			HiTrainingConsoleFactory.getDefaultConsole(bingToTop)
					.getWarningStream().write(mess.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			INSTANCE.writeToFile(mess);
		}
	}
	
	public static void warningln(String mess,boolean bingToTop){
		try {
			HiTrainingConsoleFactory.getDefaultConsole(bingToTop).getWarningStream().write((mess+"\n").getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			INSTANCE.writeToFile(mess+"\n");
		}
	}
	
	
	/**
	 * Unlike the print methods, this calls getDefaultConsole without a bingToTop argument.
	 */
	public static OutputStream getDefaultStream() {
		return HiTrainingConsoleFactory.getDefaultConsole().getDefaultStream();
	}

	public FileOutputStream getOut() {
		return out;
	}

	public void setOut(FileOutputStream out) {
		this.out = out;
	}
}
