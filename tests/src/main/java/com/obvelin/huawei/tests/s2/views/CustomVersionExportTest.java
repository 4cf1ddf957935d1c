package com.obvelin.huawei.tests.s2.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obvelin.s2.export.CustomVersionExporter;
import org.obvelin.s2.export.TabConstants;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.util.TccPathUtil;

/**
 * Export custom version (what the command runs after its description and file dialogs): the job unpacks the bundle's
 * custom/src.zip, writes the tab's configuration, the description into the feature version and an authorize file,
 * and zips it all. No private key ships, so that authorize file stays empty (unsigned) and no private file goes out.
 */
public class CustomVersionExportTest {

	@TempDir
	File dir;

	@Test
	public void exportZipsTheCustomerBuildWithItsConfiguration() throws Exception {
		DataModel model = new DataModel();
		model.getGlobalSettings().setChip("ExportChip");
		HashMap<String, DataModel> models = new HashMap<String, DataModel>();
		models.put(TabConstants.KEY_MAIN, model);
		// mkdirs leaves an existing folder as it is
		TccPathUtil.findCAppFolder(true).mkdirs();
		File zip = new File(dir, "HiChannel_Custom_Release.zip");

		// "acme" ends up as the suffix of the feature version, e.g. 1.0.0.<digits>_acme
		Job job = new CustomVersionExporter(models, zip, "acme").export();
		job.schedule();
		// the result is only read once the job has finished
		job.join();

		assertEquals(IStatus.OK, job.getResult().getSeverity());
		try (ZipFile z = new ZipFile(zip)) {
			// the leading newline makes Chip the start of a line, not the tail of another key
			assertTrue(read(z, "org.obvelin.s2.ide/custom/s2_m.conf").contains("\nChip=ExportChip"));
			String feature = read(z, "org.obvelin.s2.feature/feature.xml");
			assertTrue(feature.matches("(?s).*<feature [^>]*version=\"1\\.0\\.0\\.\\d+_acme\".*"), feature);
			// the entry must be present (getEntry would give null otherwise) and hold zero bytes
			assertEquals(0, z.getEntry("org.obvelin.s2.ide/authorize").getSize());
			assertNull(z.getEntry("org.obvelin.s2.ide/private"));
		}
	}

	private static String read(ZipFile zip, String name) throws Exception {
		ZipEntry entry = zip.getEntry(name);
		// names the missing entry instead of failing with a NullPointerException
		assertNotNull(entry, name);
		try (InputStream in = zip.getInputStream(entry)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
