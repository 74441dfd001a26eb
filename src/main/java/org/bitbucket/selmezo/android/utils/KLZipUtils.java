package org.bitbucket.selmezo.android.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip utils
 */
public class KLZipUtils {
	static KLLogger logger = new KLLogger(KLZipUtils.class);

	/**
	 * Упаковывает перечисленные файлы/папки в заданный Zip.
	 *
	 * @throws FileNotFoundException
	 *             если файл-источник не существует.
	 * @throws IOException
	 *             проблемы с записью файлов и папок в архив.
	 * @param sources
	 *            Набор путей к добавляемым папкам/файлам (ключи) и папок
	 *            внутри архива, в которые они попадут (значения).
	 * @param zip
	 *            Файл (перезаписываемый), куда надо добавить файлы.
	 * @param includeEmptyDirectories
	 *            если true, папка-источник добавляется в архив вместе со своим
	 *            именем; иначе в архив попадает только ее содержимое.
	 */
	public static void zip(Map<String, String> sources, String zip, boolean includeEmptyDirectories) throws IOException{
		// The target file is truncated. Closing it in finally writes the archive's central
		// directory.
		ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)));
			try{
			for (String pathPairKey : sources.keySet()){
				File folder = new File(pathPairKey);
				// For value "docs" and folder "a" containing b.txt, the flag true yields "docs/a/"
				// and "docs/a/b.txt", while false yields "docs/b.txt". HashMap order decides the
				// entry order. Two sources that produce the same entry name make putNextEntry
				// throw a ZipException.
				String targetPath = sources.get(pathPairKey);
				addFileToZip(targetPath.length() > 0 ? targetPath + "/" : "", folder, zipStream, includeEmptyDirectories);
			}
		} finally {
			zipStream.close();
		}
	}

	public static void zip(List<String> sources, String zip) throws IOException{
		Map<String, String> map = new HashMap<>();
		for (String source : sources) {
			// The empty value places every source at the root of the archive.
			map.put(source, "");
		}
		zip(map, zip, true);
	}


	private static void addFileToZip(String path, File srcFile, ZipOutputStream zip, boolean includeEmptyDirectoryEntries) throws IOException {
		if (srcFile.isDirectory()) {
			if (includeEmptyDirectoryEntries) {
				// Only the top-level source folder honors the flag. Nested folders are always
				// passed true, so they get their own entries.
				path += srcFile.getName()+"/";
				ZipEntry zipEntry = new ZipEntry(path);
				zip.putNextEntry(zipEntry);
			}
			File[] files = srcFile.listFiles();
			for (File file : files) {
				addFileToZip(path, file, zip, true);
			}
			return;
		}
		final int bufferSize = 8192;
		byte[] bytesIn = new byte[bufferSize];
		ZipEntry entry = new ZipEntry(path + srcFile.getName());

		zip.putNextEntry(entry);
		FileInputStream fi = new FileInputStream(srcFile);
		// Closing the buffered stream also closes fi. The next putNextEntry closes this entry.
		BufferedInputStream in = new BufferedInputStream(fi, bufferSize);
		try{
			int read = 0;
			while ((read = in.read(bytesIn, 0, bufferSize)) != -1) {
				zip.write(bytesIn, 0, read);
			}
		} finally {
			in.close();
		}
	}

	/**
	 * <p>
	 * Разархивирует файл целиком в заданную папку. Более подробно - см.
	 * unzip(String, Map).
	 * </p>
	 *
	 * @param source
	 *            - архив
	 * @param destinationFolder
	 *            - целевая папка.
	 * @throws FileNotFoundException
	 *             если архив не существует
	 */
	public static void unzip(String source, String destinationFolder) throws IOException{
		Map<String, String> map = new HashMap<String, String>();
		map.put("", destinationFolder);
		// each top-level folder goes to its namesake in the destination
		ZipFile zipFile = new ZipFile(source);
		for (ZipEntry ze : Collections.list(zipFile.entries())) {
			String top = ze.getName().split("/")[0];
			map.put(top, new File(destinationFolder, top).getPath());
		}
		zipFile.close();
		unzip(source, map);
	}

	/**
	 * <p>
	 * Extracts zip archive into folders, specified by destinationFolders
	 * </p>
	 *
	 * @param source
	 *            - archive (where to search files).
	 * @param destinationFolders
	 *            - маппинг, с помощью которого в одном вызове
	 *            будет разархивировано несколько папок в разные целевые папки.
	 *            Ключ - имя папки верхнего уровня в архиве ("" - для файлов в
	 *            корне архива), значение - папка, куда извлекается ее содержимое.
	 */
	public static void unzip(String source, Map<String, String> destinationFolders) throws IOException{
		ZipInputStream zis = new ZipInputStream(new FileInputStream(source));
		try {
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				String[] zeNameSplitter = ze.getName().split("/");
				//ключом служит первая часть пути записи;
				//для файлов в корне архива ключ - пустая строка.
				String prefix = zeNameSplitter[0];
				if (zeNameSplitter.length == 1 && !ze.isDirectory()) {
					prefix = "";
				}
				String destination = destinationFolders.get(prefix);
				if (destination == null) {
					//nothing to do, it's not included by folders selection
					continue;
				}
				String name = ze.getName();
				if (prefix.length() > 0 && ze.getName().startsWith(prefix)) {
					// For key "docs", the entry "docs/a.txt" becomes "/a.txt", which resolves to
					// destination/a.txt. The entry "docs/" maps to the destination itself.
					name = ze.getName().substring(prefix.length());
				}
				File file = new File(destination, name);
				//entries that would land outside the destination folder are skipped
				String destinationPath = new File(destination).getCanonicalPath();
				String filePath = file.getCanonicalPath();
				// An entry whose canonical path falls outside the destination, for example through
				// "..", is skipped without notice.
				if (!filePath.equals(destinationPath)
						&& !filePath.startsWith(destinationPath + File.separator)) {
					continue;
				}
				if (ze.isDirectory()) {
					if (!file.isDirectory())
						file.mkdirs();
				} else {
					if (!file.getParentFile().exists())
						file.getParentFile().mkdirs();
					FileOutputStream fout = new FileOutputStream(file, false);
					try{
						int b = 0;
						while ((b = zis.read()) != -1) {
							fout.write(b);
						}
						zis.closeEntry();
					} finally {
						fout.close();
					}
				}
			}
		} finally {
			zis.close();
		}
	}

	/** Returns TRUE, if the specified path is contained in zip. */
	public static boolean pathExists(String zip, String path) throws IOException{
		ZipInputStream ins = new ZipInputStream(new FileInputStream(zip));
		try{
			for (ZipEntry e; (e = ins.getNextEntry()) != null;) {
				// Matching is exact, so directory names must include their trailing "/".
				if (e.getName().equals(path)) {
					return true;
				}
			}
		} finally {
			ins.close();
		}
		return false;
	}
}
