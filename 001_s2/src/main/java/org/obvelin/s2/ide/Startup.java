/*
 * Runs at workbench start: wipes and recreates the tcc folder, sets up folders and DLLs for both
 * main and non-main variants, then unpacks the tcc archive into it when one is found.
 */
package org.obvelin.s2.ide;

import java.io.File;

import org.eclipse.ui.IStartup;
import org.obvelin.s2.util.FileUtils;
import org.obvelin.s2.util.TccPathUtil;
import org.obvelin.s2.util.ZipUtil;

/**
 * 启动初始化
 * 
 */
public class Startup implements IStartup {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IStartup#earlyStartup()
	 */
	@Override
	public void earlyStartup() {
		File tccDir = TccPathUtil.findTccFolder();
		FileUtils.deleteAll(tccDir);
		tccDir.mkdirs();
		// Both variants are prepared, each creating its app and source folders before the DLL
		// set-up that targets the app folder.
		prepare(true);
		prepare(false);
		File tccZip = TccPathUtil.findTccZip();
		// With no archive, the tcc folder stays empty.
		if (tccZip != null) {
			ZipUtil.unzipArchive(tccZip, tccDir.getAbsolutePath());
		}
	}

	/**
	 * @param main
	 *            是否为主选项卡
	 * 数据准备
	 */
	private void prepare(boolean main) {
		File cAppFolder = TccPathUtil.findCAppFolder(main);
		File cSourceFolder = TccPathUtil.findCSourceFolder(main);
		cAppFolder.mkdirs();
		cSourceFolder.mkdirs();
		TccPathUtil.initI2cDll(cAppFolder);
		TccPathUtil.initUsbDll(cAppFolder);
	}
}
