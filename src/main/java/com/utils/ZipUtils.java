/*
 * Packs several files into one new zip, one entry per map key.
 */
package com.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 压缩工具
 */
public class ZipUtils {

	/**
	 * 将文件压缩到zipFile，每个文件一个条目，以其键命名
	 */
	public static void zipFiles(Map<String, File> files, File zipFile)
			throws IOException {
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(
				zipFile))) {
			for (Map.Entry<String, File> entry : files.entrySet()) {
				zos.putNextEntry(new ZipEntry(entry.getKey()));
				// Reads each whole file into memory; a read failure ends the loop with
				// IOException, and the zip file already created stays on disk.
				zos.write(Files.readAllBytes(entry.getValue().toPath()));
				zos.closeEntry();
			}
		}
	}
}
