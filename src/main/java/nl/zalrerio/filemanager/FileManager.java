package nl.zalrerio.filemanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * File access under one root folder, by '/'-separated paths relative to it.
 */
public class FileManager {

	private final File root;

	public FileManager(File root) {
		this.root = root;
	}

	private File getFile(String path) {
		return new File(root, path);
	}

	public InputStream getInputStream(String path) throws IOException {
		return new FileInputStream(getFile(path));
	}

	/**
	 * @throws IOException If the file doesn't exist.
	 */
	public long getFileSize(String path) throws IOException {
		File file = getFile(path);
		if (!file.isFile()) {
			throw new FileNotFoundException(path);
		}
		return file.length();
	}

	public boolean getFileExists(String path) {
		return getFile(path).isFile();
	}

	/**
	 * @return The files in the folder (and, when recursive, its sub-folders) as paths relative to
	 *         the root, each beginning with the folder's path.
	 */
	public Collection<String> getFolderContents(String path, boolean recursive) throws IOException {
		File[] files = getFile(path).listFiles();
		if (files == null) {
			throw new FileNotFoundException(path);
		}
		String prefix = (path.length() == 0 || path.endsWith("/") ? path : path + "/");
		List<String> result = new ArrayList<String>();
		for (File file : files) {
			if (file.isFile()) {
				result.add(prefix + file.getName());
			} else if (recursive) {
				result.addAll(getFolderContents(prefix + file.getName(), true));
			}
		}
		return result;
	}

}
