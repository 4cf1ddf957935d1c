package org.obvelin.s2.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Enumeration;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * Unzips an archive (keeping the entries' Unix mode bits) and zips a folder,
 * over java.util.zip.
 */
public class ZipUtil {

	static Logger logger = Logger.getLogger(ZipUtil.class);

	/**
	 * Extracts every entry of zip under destDir. Entries that would land
	 * outside destDir are skipped. Errors are logged.
	 */
	public static void unzipArchive(File zip, String destDir) {
		Path dest = new File(destDir).toPath().toAbsolutePath().normalize();
		try (ZipFile zipFile = new ZipFile(zip)) {
			Map<String, Integer> modes = readUnixModes(zip);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				Path target = dest.resolve(entry.getName()).normalize();
				if (!target.startsWith(dest)) {
					logger.warn("Skip zip entry outside the target folder: " + entry.getName());
					continue;
				}
				if (entry.isDirectory()) {
					Files.createDirectories(target);
					continue;
				}
				Files.createDirectories(target.getParent());
				try (InputStream in = zipFile.getInputStream(entry)) {
					Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
				}
				Integer mode = modes.get(entry.getName());
				if (mode != null) {
					setMode(target, mode);
				}
			}
		} catch (IOException e) {
			logger.error("Failed to unzip " + zip + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Zips the contents of folder into out, with entry names relative to
	 * folder, and closes out.
	 */
	public static void zipFolderToStream(String folder, OutputStream out) throws IOException {
		Path root = new File(folder).toPath();
		try (ZipOutputStream zos = new ZipOutputStream(out); Stream<Path> paths = Files.walk(root)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				String name = root.relativize(p).toString().replace(File.separatorChar, '/');
				if (name.isEmpty()) {
					continue;
				}
				if (Files.isDirectory(p)) {
					zos.putNextEntry(new ZipEntry(name + "/"));
				} else {
					zos.putNextEntry(new ZipEntry(name));
					Files.copy(p, zos);
				}
				zos.closeEntry();
			}
		}
	}

	/**
	 * Applies the permission bits (rwxrwxrwx) of a Unix mode.
	 */
	private static void setMode(Path file, int mode) {
		Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
		PosixFilePermission[] all = PosixFilePermission.values(); // OWNER_READ ... OTHERS_EXECUTE
		for (int i = 0; i < all.length; i++) {
			if ((mode & (0400 >> i)) != 0) {
				perms.add(all[i]);
			}
		}
		try {
			Files.setPosixFilePermissions(file, perms);
		} catch (UnsupportedOperationException | IOException e) {
			file.toFile().setExecutable((mode & 0100) != 0);
		}
	}

	/**
	 * Reads the Unix mode (upper 16 bits of the external attributes) of each
	 * entry made on Unix, from the zip's central directory. ZipEntry does not
	 * expose it. Zip64 archives are not read (no modes).
	 */
	private static Map<String, Integer> readUnixModes(File zip) throws IOException {
		Map<String, Integer> modes = new HashMap<String, Integer>();
		try (RandomAccessFile raf = new RandomAccessFile(zip, "r")) {
			// end of central directory record: 22 bytes plus a comment of up to 65535
			long end = -1;
			for (long pos = raf.length() - 22; pos >= Math.max(0, raf.length() - 22 - 65535); pos--) {
				raf.seek(pos);
				if (readInt(raf) == 0x06054b50) {
					end = pos;
					break;
				}
			}
			if (end < 0) {
				return modes;
			}
			raf.seek(end + 10);
			int count = readShort(raf);
			raf.seek(end + 16);
			long pos = readInt(raf) & 0xffffffffL;
			for (int i = 0; i < count; i++) {
				raf.seek(pos);
				if (readInt(raf) != 0x02014b50) {
					break;
				}
				int madeBy = readShort(raf);
				raf.seek(pos + 28);
				int nameLength = readShort(raf);
				int extraLength = readShort(raf);
				int commentLength = readShort(raf);
				raf.seek(pos + 38);
				int mode = readInt(raf) >>> 16;
				byte[] name = new byte[nameLength];
				raf.seek(pos + 46);
				raf.readFully(name);
				if ((madeBy >> 8) == 3 && (mode & 0777) != 0) {
					modes.put(new String(name, StandardCharsets.UTF_8), mode);
				}
				pos += 46 + nameLength + extraLength + commentLength;
			}
		}
		return modes;
	}

	/** little-endian unsigned 16 bits */
	private static int readShort(RandomAccessFile raf) throws IOException {
		return raf.read() | (raf.read() << 8);
	}

	/** little-endian 32 bits */
	private static int readInt(RandomAccessFile raf) throws IOException {
		return readShort(raf) | (readShort(raf) << 16);
	}
}
