/*
 * For each configured C source directory, copies its .c files into an output folder named after
 * the app's alias and scans them for int functions with an argc/argv signature. It then writes a
 * generated main file that dispatches to those functions by name. parseCscriptFile drives the
 * flow: parseCscript gathers #include lines into a shared header buffer and registers each
 * function under the key "appName#function". It also records each function in the model's script
 * map. createIncludePath and parseIncludeFolderPath copy the app's header files into the same
 * folder, and the copied paths are written back into the GlobalSettings mappings.
 */
package org.obvelin.s2.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.model.GlobalSettings;

/**
 * parse cscript file to obtain function name
 */

public class SrcFileParser {
	
	/**
	 * Matches a declaration such as "int add(int argc, char **argv)" followed by any text; group 1
	 * captures the function name.
	 */
	public static final String FuntionReg_1="\\s*int\\s+(\\w+)\\s*\\(\\s*int\\s*argc\\s*,\\s*char\\s*\\*\\*\\s*argv\\s*\\).*";
	public static final String FuntionReg_2="\\s*int\\s+(\\w+)\\s*\\(\\s*int\\s*argc\\s*,\\s*char\\s*\\*\\s*argv\\[\\]\\s*\\).*";
	/**
	 * Lines matching this static form are passed over by parseCscript, so static functions are
	 * never registered.
	 */
	public static final String FuntionReg_3="\\s*static\\s*int\\s+(\\w+)\\s*\\(\\s*int\\s*argc\\s*,\\s*char\\s*\\*\\*\\s*argv\\s*\\).*";
	public static final Pattern pattern_1=Pattern.compile(FuntionReg_1);
	public static final Pattern pattern_2=Pattern.compile(FuntionReg_2);
	public static final Pattern pattern_3=Pattern.compile(FuntionReg_3);
	public static final String TYPE=".c";
	/**
	 * Separates app alias from function name in keys; createMainMethod splits on it to recover the
	 * bare function name.
	 */
	public static final String AT="#";
	public static final String INCLUDE="#include";
	public static final String INNER="inner_";//refers to the function not being concerned
	public static final String HEADER_TYPE=".h";
	static Logger logger=Logger.getLogger(SrcFileParser.class);
	/**
	 * 
	 * @param cscripts--the path of c source file
	 * @param outputFloder--the path for saving c source file
	 * @param model
	 */
	public static Map<String,File> parseCscriptFile(String []cscripts,File outputFloder,DataModel model){
		// Returns null rather than an empty map when nothing is configured.
		if(cscripts==null||cscripts.length==0){
			logger.info("CSRun path is null in config file");
			return null;
		}
		GlobalSettings globalSettings = model.getGlobalSettings();
		Map<String, File> functionMap=new HashMap<String,File>();
		
		HashMap<String, String> appMappings = globalSettings.getAPPMappings();//map for cscript and alias
		HashMap<String,String[]> appcFileMapping = globalSettings.getAPPCFileMapping();
		HashMap<String, String[]> includesMappings = globalSettings.getIncludesMappings();
		File outputFile=null;
		String filePath=null;
		File floder=null;
		StringBuffer header=null;
		StringBuffer mainContent=null;
		
		File outputMainFile=null;
		String appName=null;
		File []allFile=null;
		File []allHeaderFile=null;
		File cFile=null;
		 List<String> functions= new ArrayList<String>();
		try{
			for (String cscript : cscripts) {
				// functions and header are reset per directory, so each generated main dispatches
				// only that app's functions and includes.
				functions.clear();
				header=new StringBuffer();				
				mainContent=new StringBuffer();
				File file=new File(cscript);
				
				// Entries that are not directories are skipped without a log message.
				if(file.isDirectory()){
					File []listFiles=file.listFiles();
					// One extra slot is reserved for the generated main file. Slots for entries
					// not ending in .c stay null, and addAPPCFileMapping leaves those null.
					allFile=new  File[listFiles.length+1];
					appName = appMappings.get(cscript);
					filePath =outputFloder.getAbsolutePath()+File.separator+appName;
					floder=new File(filePath);
					if(!floder.exists()){
						floder.mkdir();
					}
					outputMainFile=new File(filePath+File.separator+appName+TYPE);

					for (int j=0;j<listFiles.length;j++) {
						cFile=listFiles[j];
						if(cFile.getName().toLowerCase().endsWith(TYPE)){
						outputFile=new File(floder, cFile.getName());
						copyFile(cFile, outputFile);
						
						// The original file is parsed, but functionMap values point at the
						// generated main file.
						parseCscript(cFile,header,model,functionMap,functions,outputMainFile,appName);
						allFile[j]=outputFile;
						}
					}
					//now we should find the includes path, then copy the *.h files to the directory of the appName.
					
					String []includes = createIncludePath(globalSettings,appName);
					allHeaderFile=parseIncludeFolderPath(includes,floder);
					
					// Stores the copied header paths under appName. The configured entry keyed by
					// the source path is left in place.
					addIncludesMappings(allHeaderFile, includesMappings, appName);
					mainContent.append(header);
					// The file order is the collected #include lines, then the global g_connect
					// declaration, then main.
					mainContent.append(createFlagForMain());
					mainContent.append(createMainMethod(functions));
					
					createAppMainFile(mainContent.toString(),outputMainFile);
					
					allFile[allFile.length-1]=outputMainFile;
					
					addAPPCFileMapping(allFile, appcFileMapping, appName);
				}

	
			}
			return functionMap;
		}catch(Exception e){
			// Any exception stops processing of the remaining directories. Functions registered
			// before the failure stay in the returned map.
			logger.error(e.getMessage());
		}
		return functionMap;

	
	}
	
	/**
	 * Finds the source path whose alias equals appName and returns the include directories
	 * configured for that path. The first matching key wins. Returns null if either map is empty
	 * or no alias matches.
	 */
	public static String []createIncludePath(GlobalSettings globalSettings,String appName){
		
		HashMap<String, String> appMappings = globalSettings.getAPPMappings();//map for cscript and alias
		if(appMappings.size()==0){
			return null;
		}
		HashMap<String,String[]> includesMappings = globalSettings.getIncludesMappings();
		if(includesMappings.size()==0){
			return null;
		}
		Set<String> keySet = appMappings.keySet();
		
		String[] headers = null;
		for(String key : keySet){
			if(appMappings.get(key).equals(appName)){
				headers = includesMappings.get(key);
				break;
			}
		}
		
		
		return headers;
		
	}
	
	/**
	 * Copies every .h file found directly in each include directory, without recursing, into
	 * floder and returns the copies. Returns null when nothing was copied.
	 */
	public static File []parseIncludeFolderPath(String[] includes,File floder){
		
		if(includes==null||includes.length==0){
			return null;
		}
		File file=null;
		File outputFile=null;
		List<File> list = new ArrayList<File>();
		for (String  include: includes) {
			file=new File(include);
			if(file.isDirectory()){
				File []listFiles=file.listFiles();
				File headerFile=null;
				for (int j=0;j<listFiles.length;j++) {
					headerFile=listFiles[j];
					if(headerFile.getName().toLowerCase().endsWith(HEADER_TYPE)){
					outputFile=new File(floder, headerFile.getName());
					copyFile(headerFile, outputFile);
					list.add(outputFile);
					}
				}
				
			}		
		}
		
		File []allHeaderFile=null;
		if(list!=null&&list.size()>0){			
			allHeaderFile=new  File[list.size()];
			for(int i=0;i<list.size();i++){
				allHeaderFile[i]=list.get(i);
			}
			return allHeaderFile;
		}
		return allHeaderFile;
	}
	
	/**
	 * Replaces any earlier header list for appName with the absolute paths of the copied files.
	 */
	private static void addIncludesMappings(File []listFiles,HashMap<String,String[]> includeFileMapping,String appName){
		if(listFiles==null){
			return;
		}
		int length = listFiles.length;
		if(length==0){
			return;
		}
		String []includes=new String[length];
		File file=null;
		for(int i=0;i<length;i++){
			file=listFiles[i];
			if(file != null){
				includes[i]=file.getAbsolutePath();
			}	
		}
		
		if(includes.length==0){
			return ;
		}
		includeFileMapping.put(appName, includes);
		
	}
	/**
	 * Null slots in listFiles remain null in the stored array, so the mapping can contain gaps.
	 */
	private static void addAPPCFileMapping(File []listFiles,HashMap<String,String[]> appcFileMapping,String appName){
		int length = listFiles.length;
		if(length==0){
			return;
		}
		String []cscript=new String[length];
		File file=null;
		for(int i=0;i<length;i++){
			file=listFiles[i];
			if(file != null){
				cscript[i]=file.getAbsolutePath();
			}	
		}
		
		if(cscript.length==0){
			return ;
		}
		appcFileMapping.put(appName, cscript);
		
	}
	/**
	 * Appends new #include lines to hearder and registers every non-static argc/argv function
	 * found in the file. The functions list is shared across one app's files so that duplicates
	 * between those files are caught.
	 */
	public static void parseCscript(File cscript,StringBuffer hearder, DataModel model, Map<String, File> functionMap,List<String> functions,File outputMainFile,String appName){
		BufferedInputStream bs=null;
		BufferedReader bf=null;
		String line=null;
		List<String> tempFunctions=new ArrayList<String>();
		try{
			bs= new BufferedInputStream(new FileInputStream(cscript));
			bf = new BufferedReader(new InputStreamReader(bs));
			Matcher matcher=null;
			String exeName=appName+AT;
			String functionName = null;
			while((line=bf.readLine())!=null){	
				// Only lines beginning with #include at column 0 count. Indented includes fall
				// through to function matching.
				if(line.startsWith(INCLUDE)){
					// Deduplication is a substring search. A trimmed line already contained
					// anywhere in the buffer, such as inside a longer include line, is not
					// appended again.
					if(hearder.indexOf(line.trim())!=-1){
						continue;
					}
					hearder.append(line);
					hearder.append("\r\n");
				}else{
					matcher=pattern_3.matcher(line);
					if(matcher.matches()){
						continue;
					}
					
					matcher=pattern_1.matcher(line);
					if(!matcher.matches()){
					  matcher = pattern_2.matcher(line);
					}
					
					if(matcher.matches()&&matcher.groupCount()==1){
						functionName=matcher.group(1);
						// A name already seen in an earlier file of the same app is skipped, so
						// the first file's registration wins.
						if(functions.contains(exeName+functionName)){							
							logger.warn("function is exist,it will skip");
							continue;
						}
						// Names containing "inner_" anywhere still go into the generated main and
						// the script map, but are left out of the returned map.
						if(!functionName.contains(INNER)){
							functionMap.put(exeName+functionName, outputMainFile);
						}
						functions.add(exeName+functionName);
						tempFunctions.add(exeName+functionName);
						model.getScriptMap().put(exeName+functionName, cscript);
					}
				}
				
			}
		}catch(IOException e){
			logger.error(e.getMessage());
		}finally{
			try {
				bf.close();
			} catch (IOException e) {
				logger.error(e.getMessage());
			}
			try {
				bs.close();
			} catch (IOException e) {
				logger.error(e.getMessage());
			}
			// Runs even after a read error, so a failed file is also logged as having no
			// functions.
			if(tempFunctions.isEmpty()){
				model.writeLog("Warning:No available function found in C file :\t"+cscript.getName());
			}
			logger.info("Functions in file["+cscript.getName()+"] \t"+tempFunctions);
		}		
	}
	/**
	 * Copies text line by line using the platform default charset. Every line, including the last,
	 * ends in CRLF whatever the source line endings were.
	 */
	private static void copyFile(File file,File cscriptFile){
		BufferedInputStream bs=null;
		BufferedReader bf=null;
		BufferedWriter bw=null;
		String line=null;
		try{
			bs= new BufferedInputStream(new FileInputStream(file));
			bf = new BufferedReader(new InputStreamReader(bs));
			cscriptFile.createNewFile();
			bw = new BufferedWriter(new FileWriter(cscriptFile));
		
					while((line=bf.readLine())!=null){
						bw.write(line);
						bw.write("\r\n");
					}
		}catch(Exception e){
			e.printStackTrace();
			logger.error(e.getMessage());
		}finally{
			try {
				bw.flush();
				bw.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try {
				bf.close();
			} catch (IOException e) {
				e.printStackTrace();
				logger.error(e.getMessage());
			}
			try {
				bs.close();
			} catch (IOException e) {
				e.printStackTrace();
				logger.error(e.getMessage());
			}
		}		
	}
	/**
	 * Overwrites outputFile with content.
	 */
	private static void createAppMainFile(String content,File outputFile){
		BufferedWriter bw=null;
		try{
		
			bw = new BufferedWriter(new FileWriter(outputFile));
			bw.write(content);		
		}catch(IOException e){
			e.printStackTrace();
			logger.error(e.getMessage());
		}finally{
			try {
				bw.close();
			} catch (IOException e) {
				e.printStackTrace();
				logger.error(e.getMessage());
			}
		}
	}
	/**
	 * Builds a C main that reads the connection number from the last argument into g_connect and
	 * the method name from the second-to-last argument. It compares the method name with each
	 * function in list order. For example, "calc#add" yields if(strcmp("add",method)==0){return
	 * add(argc, argv);}. An empty list returns "", so the generated file has no main.
	 */
	private static String createMainMethod(List<String> functions){
		if(functions.isEmpty()){
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("\r\nint main(int argc, char ** argv)\r\n");
		sb.append("{\r\n ");
		sb.append("\r\n g_connect=atoi(argv[argc-1]);");
		sb.append("\r\n char *method=argv[argc-2];\r\n");

		String fun=null;
		for(int i=0;i<functions.size();i++){
			fun=functions.get(i);
			fun = fun.split(AT)[1];
			sb.append("\t"+"if(strcmp(\""+fun+"\",method)==0)").append("{\r\n\t\t")
			.append("return "+fun+"(argc, argv);").append("\r\n\t")
			.append("}").append("\r\n");
		}
		sb.append("}\r\n");
		return sb.toString();
	}
	/**
	 * Declares the global that the generated main assigns from the last command-line argument.
	 */
	private static String createFlagForMain(){
		return "\r\n int g_connect;";
	}
}
