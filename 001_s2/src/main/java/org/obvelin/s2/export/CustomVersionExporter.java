/*
 * Builds a customized distribution zip as a background Eclipse job. export() returns a Job whose
 * run unpacks the bundle's custom/src.zip into a fresh working folder under the plugin state
 * location, removes the private entry, rewrites the authorize file and the feature version, copies
 * the main and slave app folders with their saved configuration models, and zips the whole folder
 * into the target file. Every step works through the operationFolder field, which the find helpers
 * resolve paths against, so initOperationFolder must run first. A failed step shows a warning on
 * the UI thread and ends the job with CANCEL_STATUS, and a listener deletes the working folder
 * once the job finishes.
 */
package org.obvelin.s2.export;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.obvelin.s2.ide.Activator;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.model.parser.Saver;
import org.obvelin.s2.privilege.PrivilegeManager;
import org.obvelin.s2.util.FileUtils;
import org.obvelin.s2.util.TccPathUtil;
import org.obvelin.s2.util.ZipUtil;

@SuppressWarnings("restriction")
public class CustomVersionExporter {

	/**
	 * These paths are resolved inside the org.obvelin.s2.ide folder of the unpacked tree, except
	 * Custom_Src_Zip, which is looked up as an entry of this plugin's bundle.
	 */
	public static final String Custom_App_Folder_Path = "custom/app/";
	public static final String Custom_Main_App_Folder_Path = "custom/app/main/";
	public static final String Custom_Slave_App_Folder_Path = "custom/app/slave/";
	public static final String Custom_Src_Zip = "custom/src.zip";
	public static final String Custom_Configuration_File = "custom/";
	public static final String Main_Configuration_File = "custom/s2_m.conf";
	public static final String Slave_Configuration_File = "custom/s2_s.conf";
	/**
	 * Name of the folder at the root of the unpacked tree that holds feature.xml.
	 */
	static String FEATURE_PLUGIN = "org.obvelin.s2.feature";
	private static final String Private_File = "private";

	/**
	 * Null until run calls initOperationFolder; while it is null, every find helper returns null.
	 */
	private File operationFolder = null;

	/**
	 * Keyed by TabConstants.KEY_MAIN and KEY_SLAVE; either key may be missing, but a null or empty
	 * map cancels the export.
	 */
	private HashMap<String, DataModel> modelList = null;
	private File targetZipFile;
	/**
	 * Appended after the rewritten version with an underscore; null leaves only the underscore.
	 */
	private String description;

	public CustomVersionExporter(HashMap<String, DataModel> list, File targetZipFile, String description) {
		this.modelList = list;
		this.targetZipFile = targetZipFile;
		this.description = description;
	}

	/**
	 * The job is only created here; the caller must schedule it.
	 */
	public Job export() {
		Job job = new Job(Messages.CustomVersionExporter_exprotCustomer) {
			// Kept so that canceling(), which Job.cancel calls from another thread, can flag the
			// monitor that run is using.
			IProgressMonitor monitor = null;

			@Override
			protected void canceling() {
				if (monitor != null) {
					monitor.setCanceled(true);
				}
			}

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				this.monitor = monitor;

				monitor.beginTask(Messages.CustomVersionExporter_exprotCustomer, 11);
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				// count(1)
				operationFolder = initOperationFolder();
				if (operationFolder == null) {
					showWarningDialog(Messages.CustomVersionExporter_NotCreateOperationFolder);
					return Status.CANCEL_STATUS;
				}
				monitor.worked(1);

				// count(1)
				File srcZip = findSrcZipFile();
				// A missing source zip skips this whole block and ends with the not-found warning
				// below it.
				if (srcZip != null && srcZip.exists()) {
					monitor.worked(1);
					// count(1)
					ZipUtil.unzipArchive(srcZip, operationFolder.getAbsolutePath());
					// Deleted from the unpacked copy so the private entry does not end up in the
					// exported archive.
					File privateFile = findPrivateFile();
					if (privateFile != null) {
						FileUtils.deleteAll(privateFile);
					}
					monitor.worked(1);
					// count(1)
					File customAuthorizeFile = findAuthorizeFile();
					if (customAuthorizeFile == null) {
						showWarningDialog(Messages.CustomVersionExporter_NotFindPrivilegeFile);
						return Status.CANCEL_STATUS;
					}
					monitor.worked(1);
					// count(1)
					try {
						// Rewrites the authorize file in the unpacked copy, not the one in the
						// installed plugin.
						PrivilegeManager.updateAuthorizeFile(customAuthorizeFile, "-1");
					} catch (IOException e1) {
						showWarningDialog(Messages.CustomVersionExporter_NotCreateAuthrizationFile);
						return Status.CANCEL_STATUS;
					}
					monitor.worked(1);
					
					//count(1)
					File featureFile = findFeatureFile();
					if (featureFile == null) {
						showWarningDialog("No feature file found.");
						return Status.CANCEL_STATUS;
					}
					try {
						updateFeatureFile(featureFile);
					} catch (IOException e1) {
						showWarningDialog("Failed to update feature file.");
						return Status.CANCEL_STATUS;
					}
					monitor.worked(1);

					// count(2)
					if (modelList == null || modelList.size() == 0) {
						showWarningDialog(Messages.CustomVersionExporter_NotFindConfigurationFile);
						return Status.CANCEL_STATUS;
					}
					try {
						// main tab
						DataModel dataModel = modelList.get(TabConstants.KEY_MAIN);
						if (dataModel != null) {
							File appMainExportFolder = findCustomAppExportFolder(Custom_Main_App_Folder_Path);
							if (appMainExportFolder == null || !appMainExportFolder.exists()) {
								showWarningDialog(Messages.CustomVersionExporter_NotFindMainApp);
								return Status.CANCEL_STATUS;
							}
							// TODO main? slave?
							File appMainFolder = TccPathUtil.findCAppFolder(true);
							// Copies the installed main app folder into the export tree, then
							// writes the model as custom/s2_m.conf beside it.
							FileUtils.copyDict(appMainFolder, appMainExportFolder);
							saveModelToFile(dataModel, Main_Configuration_File);
						}
						// slave tab
						dataModel = modelList.get(TabConstants.KEY_SLAVE);
						if (dataModel != null) {
							File appSlaveExportFolder = findCustomAppExportFolder(Custom_Slave_App_Folder_Path);
							if (appSlaveExportFolder == null || !appSlaveExportFolder.exists()) {
								showWarningDialog(Messages.CustomVersionExporter_NotFindSlaveApp);
								return Status.CANCEL_STATUS;
							}
							// TODO main? slave?
							File appSlaveFolder = TccPathUtil.findCAppFolder(false);
							FileUtils.copyDict(appSlaveFolder, appSlaveExportFolder);
							saveModelToFile(dataModel, Slave_Configuration_File);
						}
					} catch (IOException e) {
						showWarningDialog(Messages.CustomVersionExporter_CopyAppFailed);
						return Status.CANCEL_STATUS;
					}
					monitor.worked(2);
					// Any earlier archive at the target is removed before the new one is written.
					if (targetZipFile.exists()) {
						targetZipFile.delete();
					}
					try {
						FileOutputStream zipStream = new FileOutputStream(targetZipFile);
						// The whole working folder is zipped, so the feature folder and the ide
						// folder sit at the archive root.
						ZipUtil.zipFolderToStream(operationFolder.getAbsolutePath(), zipStream);
					} catch (Exception e) {
						showWarningDialog(Messages.CustomVersionExporter_NotCreateS2Folder);
						return Status.CANCEL_STATUS;
					}
					// The done listener calls clear again; by then the folder is gone, so its
					// exists check skips the delete.
					clear();
					monitor.done();
					return Status.OK_STATUS;
				}
				showWarningDialog(Messages.CustomVersionExporter_NotFindSourceFile);
				return Status.CANCEL_STATUS;
			}
		};
		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				// also after a failure or a cancel, which return before the end of run
				clear();
			}
		});
		return job;
	}

	/**
	 * Does nothing unless the path is an existing regular file; otherwise overwrites it with the
	 * rewritten content encoded as UTF-8.
	 */
	protected void updateFeatureFile(File featureFile) throws IOException {
		if (featureFile.isFile() && featureFile.exists()) {
			String targetFeatureContent = getTargetFeatureContent(featureFile, description);
			if (targetFeatureContent == null) {
				return;
			}
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(featureFile);
				out.write(targetFeatureContent.getBytes("UTF-8"));
			} finally {
				if (out != null) {
					out.close();
				}
			}
		}
	}

	protected void saveModelToFile(final DataModel dataModel, final String path) {
		// syncExec makes the job thread wait until the model has been saved on the UI thread, so
		// the zip step sees the finished file.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				// The old file is deleted first so that Saver writes a fresh one.
				File targetConfigurationFile = findCustomConfigurationFile(path);
				if (targetConfigurationFile != null && targetConfigurationFile.exists()) {
					try {
						targetConfigurationFile.delete();
					} catch (Exception ex) {

					}
				}
				Saver.save(targetConfigurationFile, dataModel);
			}
		});
	}

	private void clear() {
		if (operationFolder != null && operationFolder.exists()) {
			FileUtils.deleteAll(operationFolder);
		}
	}

	/**
	 * The folder name is the current time in milliseconds, such as stateLocation/12345; a folder
	 * already there with that name is wiped and recreated empty.
	 */
	private File initOperationFolder() {
		IPath base = Activator.getDefault().getStateLocation();
		base = base.append(String.valueOf(System.currentTimeMillis()));
		operationFolder = new File(base.toOSString());
		if (operationFolder.exists()) {
			FileUtils.deleteAll(operationFolder);
		}
		operationFolder.mkdirs();
		return operationFolder;
	}

	/**
	 * FileLocator.toFileURL gives a file-system URL for the bundle entry; null is returned when
	 * the entry is absent or that conversion throws.
	 */
	private File findSrcZipFile() {
		URL entry = Activator.getDefault().getBundle().getEntry(Custom_Src_Zip);
		try {
			if (entry == null) {
				return null;
			}
			URL fileURL = FileLocator.toFileURL(entry);
			return new File(fileURL.getFile());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The returned folder may not exist yet, so callers check exists themselves.
	 */
	private File findCustomAppExportFolder(String path) {
		if (operationFolder == null) {
			return null;
		}
		File s2ide = new File(operationFolder, "org.obvelin.s2.ide");
		if (s2ide.exists()) {
			return new File(s2ide, path);
		}
		return null;
	}

	private File findCustomConfigurationFile(String path) {
		if (operationFolder == null) {
			return null;
		}
		File s2ide = new File(operationFolder, "org.obvelin.s2.ide");
		if (s2ide.exists()) {
			return new File(s2ide, path);
		}
		return null;
	}

	/**
	 * Returns the path even when no authorize file exists there; only a missing ide folder gives
	 * null.
	 */
	private File findAuthorizeFile() {
		if (operationFolder == null) {
			return null;
		}
		File s2ide = new File(operationFolder, "org.obvelin.s2.ide");
		if (s2ide.exists()) {
			return new File(s2ide, "authorize");
		}
		return null;
	}
	
	private File findFeatureFile() {
		if (operationFolder == null) {
			return null;
		}
		File featureFolder = new File(operationFolder, FEATURE_PLUGIN);
		if (featureFolder.exists()) {
			return new File(featureFolder, "feature.xml");
		}
		return null;
	}

	private File findPrivateFile() {
		if (operationFolder == null) {
			return null;
		}
		File s2ide = new File(operationFolder, "org.obvelin.s2.ide");
		if (s2ide.exists()) {
			return new File(s2ide, Private_File);
		}
		return null;
	}

	/**
	 * asyncExec queues the dialog without blocking, so the job returns its status while the
	 * warning is still open.
	 */
	private void showWarningDialog(final String message) {
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Warning, message);
			}
		});
	}

	/**
	 * Finds the first "feature", then the first version=" after it, and replaces the quoted value;
	 * for version="1.0.0.qualifier" and description "demo" the result is
	 * version="1.0.0.12345_demo", where 12345 is the current time in milliseconds.
	 */
	static String getTargetFeatureContent(File featureFile, String decription) throws IOException {
		FileInputStream in = null;
		StringBuilder sb  = null;
		try{
			in = new FileInputStream(featureFile);
			byte[] b = new byte[in.available()];
			in.read(b);
			
			sb = new StringBuilder(new String(b,"UTF-8"));

			int start = sb.indexOf("feature");
			start = sb.indexOf("version=\"", start +"feature".length());
			int end = sb.indexOf("\"", start +"version=\"".length());
			start += "version=\"".length();
			String version = sb.substring(start, end);
			// Only the literal text qualifier is replaced; a version without it keeps its value
			// and just gains the suffix.
			String replace = version.replace("qualifier", new Date().getTime()+"");
			sb.delete(start, end);
			if(decription != null){
				sb.insert(start, replace +"_" + decription);
			}else{
				sb.insert(start, replace +"_");
			}
		}finally{
			if(in != null){
				in.close();				
			}
		}
		return sb.toString();
	}
	
	/**
	 * Prints the rewritten content of a local feature.xml with a fixed description; the file
	 * itself is not written.
	 */
	public static void main(String []args) throws IOException{
		File featureFile = new File("D:\\Users\\devuser\\workspace_2013-03-07\\org.obvelin.s2.feature\\feature.xml");
		new File("D:/newFf.xml");
		String targetFeatureContent = getTargetFeatureContent(featureFile, "desc555");
		System.out.println(targetFeatureContent);
	}
}
