/*
 * Builds the file paths the plugin uses for C code, compiler and DLL files, and refreshes the
 * build folders. User C sources and built executables go under the plugin state location, in c_src
 * and c_app, each split into a main and a slave subfolder. The paths are built without checking
 * that they exist. The tcc zip and the two DLLs are found as entries inside the plugin bundle
 * through FileLocator. The clear methods empty the source and app folders and then copy both DLLs
 * back into each app folder.
 */
package org.obvelin.s2.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;
import org.obvelin.s2.ide.Activator;

/**
 * Util for find tcc related file
 */
public class TccPathUtil {
	
	/**
	 * Only clear(boolean) writes to this logger, once for each step that fails.
	 */
	static Logger logger=Logger.getLogger(TccPathUtil.class);
  
  public static final String C_SOURCE_FOLDER="c_src";
  public static final String C_APP_FOLDER="c_app";
  
  public static final String TCC_ZIP="tcc.zip";
  public static final String TCC_FOLDER="tcc";
  
  public static final String TCC_EXE="tcc.exe";
  public static final String TCC_LIB="lib";
  
  public static final String MAIN="main";
  public static final String SLAVE="slave";
  
  public static final String I2C_DLL="Calc.dll";
  
  public static final String I2C_DLL_PATH="dll/Calc.dll";
  public static final String I2C_DEF="calc.def";
  public static final String USB_DLL="USBIOX.dll";
  public static final String USB_DEF="USBIOX.def";
  public static final String USB_DLL_PATH="dll/USBIOX.dll";
  
  /**
   * The floder is for the file that user will write for slave/main.
   * { if the target device is slave, it will save to slave folder.
   *   if the target device is main, it will save to main folder.	}
   */
  public static File findCSourceFolder(boolean main){
	  if(main){
		  // For main=true this gives <state location>/c_src/main, and for false <state
		  // location>/c_src/slave.
		  return new File(Activator.getDefault().getStateLocation().append(C_SOURCE_FOLDER).append(MAIN).toOSString());
	  }else{
		  return new File(Activator.getDefault().getStateLocation().append(C_SOURCE_FOLDER).append(SLAVE).toOSString());
	  }
  }
  /**
   * The floder is for the output of c source code
   */
  public static File findCAppFolder(boolean main){
	  if(main){
		  return new File(Activator.getDefault().getStateLocation().append(C_APP_FOLDER).append(MAIN).toOSString());
	  }else{
		  return new File(Activator.getDefault().getStateLocation().append(C_APP_FOLDER).append(SLAVE).toOSString());
	  }
  }
  /**
   * According to the name of the exe file, and find the exe file.
   */
  public static File findCAppFile(String fileName,boolean main){
	  File folder=findCAppFolder(main);
	  // The name gets ".exe" appended, so "blink" with main=false resolves to <state
	  // location>/c_app/slave/blink.exe.
	  return new File(folder, fileName+".exe");
  }
  /**
   * find the tcc.zip
   */
  public static File findTccZip(){
	  Bundle bundle=Activator.getDefault().getBundle();
	  URL entry=bundle.getEntry(TCC_ZIP);
	  URL fileURL=null;
	try {
		// FileLocator.toFileURL turns the bundle entry URL into a file URL, extracting the entry
		// to disk when needed. If this throws an IOException, the stack trace is printed and the
		// method returns null.
		fileURL = FileLocator.toFileURL(entry);
		return new File(fileURL.getFile());
	} catch (IOException e) {
		e.printStackTrace();
	}
	return null;
	  
  }
  /**
   * find the tcc folder
   *  It maybe not exists.
   */
  public static File findTccFolder(){
	  File folder = new File(Activator.getDefault().getStateLocation().append(TCC_FOLDER).toOSString());
	  return folder;
  }
  /**
   * find the tcc def file in the folder tcc_lib.
   */
  public static File findTccI2CDef(){
	  
	  File folder=findTccFolder();
	  
	  // The def file is looked up in the lib subfolder of the state-location tcc folder, which
	  // findTccFolder does not create.
	  File lib = new File(folder, TCC_LIB);
	  
	  
	  return new File(lib, I2C_DEF);
  }

public static File findTccUsbDef(){
	  
	  File folder=findTccFolder();
	  
	  File lib = new File(folder, TCC_LIB);
	  
	  
	  return new File(lib, USB_DEF);
  }

  public static File initUsbDll(File cAppFolder){
	  
	      File usbDll = findUsbDll();
	      if(usbDll==null){
	    	  return null;
	      }
	      // The copy keeps the source file name, so it lands as <cAppFolder>/USBIOX.dll. The
	      // method returns null when the bundle file cannot be resolved or the copy throws.
	      File targetUsbDll = new File(cAppFolder, usbDll.getName());
	      try {
			FileUtils.copyFile(usbDll, targetUsbDll);
			return targetUsbDll;
	      } catch (Exception e) {
			e.printStackTrace();
			return null;
	      }
  }
  public static File initI2cDll(File cAppFolder){
	  
      File i2cDll = findI2cDll();
      if(i2cDll==null){
    	  return null;
      }
      File targetI2CDll = new File(cAppFolder, i2cDll.getName());
      try {
		FileUtils.copyFile(i2cDll, targetI2CDll);
		return targetI2CDll;
      } catch (Exception e) {
		e.printStackTrace();
		return null;
      }
  }
  
    private static File findUsbDll(){
	  Bundle bundle=Activator.getDefault().getBundle();
	  URL entry=bundle.getEntry(USB_DLL_PATH);
	  URL fileURL=null;
	try {
		fileURL = FileLocator.toFileURL(entry);
		return new File(fileURL.getFile());
	} catch (IOException e) {
		e.printStackTrace();
	}
	return null;
    }
    private static File findI2cDll(){
  	  Bundle bundle=Activator.getDefault().getBundle();
  	  URL entry=bundle.getEntry(I2C_DLL_PATH);
  	  URL fileURL=null;
  	try {
  		fileURL = FileLocator.toFileURL(entry);
  		return new File(fileURL.getFile());
  	} catch (IOException e) {
  		e.printStackTrace();
  	}
  	return null;
      }
  
  /**
   * find the tcc.exe
   */
  public static File findTccExe(){
	  File folder=findTccFolder();
	  return new File(folder, TCC_EXE);
  }
  /**
   * delete all generated cource .c and .exe file in workspace
   */
  public static boolean clear(){
	  // Because && short-circuits, a false result from the main folders means the slave folders
	  // are not cleared at all.
	  if(clear(true)&&clear(false)){
		  return true;
	  }
	  else{
		  return false;
	  }
  
  }
  public static boolean clear(boolean main){
	  boolean success=true;
	  File cSourceFolder=findCSourceFolder(main);
	  // These validity checks only log and set success; the deletion and copy steps below still
	  // run.
	  if(cSourceFolder==null||!cSourceFolder.exists()||cSourceFolder.isFile()){
		  logger.warn("Invalid c source folder");
		  success=false;
	  }
	  
	  File cAppFolder=findCAppFolder(main);
	  if(cAppFolder==null||!cAppFolder.exists()||cAppFolder.isFile()){
		  logger.warn("Invalid cpp folder");
		  success=false;
	  }
	  
	  // success is reassigned here from the deletion result, so this step and the later ones
	  // decide the returned value.
	  success=FileUtils.deleteSubFiles(cSourceFolder);
	  if(!success){
	  logger.warn("delete c source file failed");
	  success=false;
	  }
	  if(!FileUtils.deleteSubFiles(cAppFolder)){
	  logger.warn("delete c app file failed");
	  success=false;
	  }
	 
	  // Once emptied, the app folder gets both DLLs copied back in. A failed I2C copy still lets
	  // the USB copy run, and either failure makes the method return false.
	  File i2cDll = initI2cDll(cAppFolder);
	  if(i2cDll==null){
		  logger.warn("copy i2c dll file failed");
		  success=false;
	  }
	  File usbDll = initUsbDll(cAppFolder);
	  if(usbDll==null){
		  logger.warn("copy usb dll file failed");
		  success=false;
	  }
	  return success;
	  
  }
}
