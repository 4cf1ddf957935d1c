package org.obvelin.s2.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * File helpers (copy a file or a folder, delete a tree, empty a folder),
 * handing on to java.nio.file. Copies keep the file attributes, so helper
 * programs stay executable.
 */
public class FileUtils {

	/**
	 * Copies src to dst, replacing dst and creating its folder.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		File parent = dst.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.COPY_ATTRIBUTES);
	}

	/**
	 * Copies the contents of srcDir into dstDir (created if missing).
	 */
	public static void copyDict(File srcDir, File dstDir) throws IOException {
		Path src = srcDir.toPath();
		Path dst = dstDir.toPath();
		try (Stream<Path> paths = Files.walk(src)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = dst.resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING,
							StandardCopyOption.COPY_ATTRIBUTES);
				}
			}
		}
	}

	/**
	 * Deletes a file or a folder with everything in it.
	 * 
	 * @return true when nothing is left
	 */
	public static boolean deleteAll(File file) {
		if (file == null || !file.exists()) {
			return true;
		}
		if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
			deleteSubFiles(file);
		}
		return file.delete();
	}

	/**
	 * Deletes everything inside dir and keeps dir itself.
	 * 
	 * @return false when dir is null or missing or something could not be deleted
	 */
	public static boolean deleteSubFiles(File dir) {
		if (dir == null || !dir.isDirectory()) {
			return false;
		}
		boolean success = true;
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				success &= deleteAll(child);
			}
		}
		return success;
	}
}
