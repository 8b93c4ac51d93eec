package com.siemens.icm.io;

import com.siemens.imp.misc.NativeMem;

import java.io.IOException;

public class File {
	private static int debugPosition = 0;

	private static final int INVALID_FD = -1;

	/**
	 * Set per open; read refuses to deliver bytes while it is true.
	 */
	private boolean isJarFile = false;

	private static NativeMem memHelper = new NativeMem();

	public static final int OUTSIDE_STORAGE_PATH = 0;

	public static final int INSIDE_STORAGE_PATH = 1;

	int theFileDescriptor = INVALID_FD;

	private final static String DRM_ERR = "DRM protected content not supported";

	/**
	 * DRM check. Currently accepts every file.
	 * 
	 * @param filePath
	 *            File name including path.
	 */
	private static void checkDRM(String filePath) {
	}

	/**
	 * Always throws a SecurityException; the message depends on whether the
	 * file needs system permission.
	 * 
	 * @param fileName
	 *            name of the file
	 * @param permission
	 *            access rights requested
	 * @exception SecurityException
	 *                always
	 */
	private final static void checkPermission(String fileName, int permission) {
		// Both branches throw, so this method never returns normally.
		if (needsSystemPermission(fileName)) {
			throw new SecurityException("insufficient access to configuration data " + fileName);
		}
		throw new SecurityException("insufficient access to file " + fileName);
	}

	/**
	 * Checks whether file name is valid.
	 * 
	 * @param fileName
	 *            name of file
	 * @return INSIDE_STORAGE_PATH if the name has no drive or starts with the
	 *         storage path, OUTSIDE_STORAGE_PATH else. Separator '/' is
	 *         allowed as well as '\'. Upper/lower case are neglected when
	 *         comparing with the storage path.
	 * @exception IllegalArgumentException
	 *                if file name is invalid.
	 */
	private static int checkFileName(String fileName)
			throws IllegalArgumentException, NullPointerException {
		String storagePath = null;
		if (fileName == null)
			throw new IllegalArgumentException("file name must not be null");

		if (fileName.length() == 0)
			throw new IllegalArgumentException("file name must not be empty");

		// A leading separator would make buildPath insert a second separator after the storage
		// path, so relative names must not start with one.
		if (fileName.charAt(0) == '\\' || fileName.charAt(0) == '/')
			throw new IllegalArgumentException("no drive specified");

		// Any "..", even inside a name such as "a..b", is refused.
		if (fileName.indexOf("..") != -1)
			throw new IllegalArgumentException("access to parent directory is not allowed");

		if ((fileName.endsWith("\\") || fileName.endsWith("/")))
			throw new IllegalArgumentException("there is no filname in the given path");

		if (fileName.indexOf(":") != -1) {
			try {
				storagePath = getStoragePath();
			} catch (IOException e) {
				// A storage path failure surfaces as NullPointerException, not IOException.
				throw new NullPointerException("getStoragePath failed");
			}
			if (fileName.regionMatches(true, 0, storagePath, 0, storagePath.length()))
				return INSIDE_STORAGE_PATH;
			else
				return OUTSIDE_STORAGE_PATH;
		} else
			return INSIDE_STORAGE_PATH;
	}

	/**
	 * Collector of debug information.
	 * 
	 * @param fileName
	 *            name of file, where to write information. File is opened,
	 *            written and closed.
	 * @param text
	 *            text which has to be collected in the file.
	 * @throws IOException
	 */
	public static void debugWrite(String fileName, String text) throws IOException {
		String file = fileName;
		int fd = INVALID_FD;
		byte[] textBytes;
		int debugLength;

		// Only names without ':' get the storage path prefixed; absolute names inside the storage
		// path are used as given.
		if (checkFileName(fileName) == INSIDE_STORAGE_PATH) {
			if (!(fileName.indexOf(":") != -1))
				file = buildPath(fileName);
		}

		checkDRM(file);
		fd = sysDebugOpen(file);
		try {
			try {
				textBytes = text.getBytes();
				debugLength = textBytes.length;
				// debugPosition is static and shared by every file name, so writes to a second
				// file continue at the offset reached in the first.
				sysSeek(fd, debugPosition);
				sysWrite(fd, textBytes, 0, textBytes.length);
				// Advanced only after a write that did not throw; write errors are ignored and the
				// position stays put.
				debugPosition = debugPosition + debugLength;
			} catch (Exception e) {
			}
		} finally {
			try {
				if (fd != INVALID_FD)
					sysClose(fd);
			} catch (Exception e) {
			}
		}
		return;
	}

	/**
	 * Opens a file.
	 * 
	 * @param fileName
	 *            Name of file
	 * @throws IOException
	 *             file is already open or opening failed
	 */
	public void open(String fileName) throws IOException {
		String file = fileName;

		if (theFileDescriptor != INVALID_FD)
			throw new IOException("File is already open");

		// reading of .jar files is denied
		if (file.toLowerCase().endsWith(".jar"))
			isJarFile = true;
		else
			isJarFile = false;

		if (checkFileName(fileName) == INSIDE_STORAGE_PATH) {
			if (!(fileName.indexOf(":") != -1))
				file = buildPath(fileName);
		}
		checkDRM(file);
		theFileDescriptor = sysOpen(file);

		// Any negative descriptor is normalized to INVALID_FD so isOpen stays false after a failed
		// open.
		if (theFileDescriptor < 0) {
			theFileDescriptor = INVALID_FD;
			throw new IOException("Error opening file");
		}
	}

	/**
	 * Checks whether a file exists.
	 * 
	 * @param fileName
	 *            name of file including path. Relative path is concatenated
	 *            behind storage path. Hence beginning a name with a '\' or '/'
	 *            is an error.
	 * @return true if file exists, false else.
	 * @throws IOException
	 *             operation failed
	 */
	public static boolean exists(String fileName) throws IOException {
		String file = fileName;

		if (checkFileName(fileName) == INSIDE_STORAGE_PATH) {
			if (!(fileName.indexOf(":") != -1))
				file = buildPath(fileName);
		}

		// Only a native result of exactly 1 counts as existing.
		if (sysExists(file) == 1)
			return true;
		else
			return false;
	}

	/**
	 * Seeks to specified position in the file.
	 * 
	 * @param offset
	 *            new position to set the read/write pointer to in the file
	 *            relative to its beginning, i.e. 0 points to the first byte in
	 *            a file.
	 * @return position to which the read/write pointer was set after this call
	 * @throws IOException
	 *             operation failed
	 */
	public int seek(int offset) throws IOException {
		int thePosition = -1;

		thePosition = sysSeek(theFileDescriptor, offset);

		if (thePosition < 0)
			throw new IOException("Error accessing file");

		return thePosition;
	}

	/**
	 * Returns the length of a file in bytes.
	 * 
	 * @return length of the file in bytes.
	 * @throws IOException
	 *             operation failed
	 */
	public int length() throws IOException {
		int theLength = -1;

		theLength = sysLength(theFileDescriptor);

		if (theLength < 0)
			throw new IOException("Error accessing file");

		return theLength;
	}

	/**
	 * Closes a file. If a file is not open, an exception is thrown.
	 * 
	 * @exception IOException
	 *                operation failed
	 */
	public void close() throws IOException {
		int success = -1;

		if (theFileDescriptor == INVALID_FD)
			throw new IOException("File isn't open");
		else
			success = sysClose(theFileDescriptor);

		// On a failed close the descriptor is kept, so the file still reports open.
		if (success >= 0)
			theFileDescriptor = INVALID_FD;
		else
			throw new IOException("Error accessing file");
	}

	/**
	 * Writes a number of bytes to a file at the current position of the
	 * read/write pointer.
	 * 
	 * @param b
	 *            array of bytes to be written to a file
	 * @param offset
	 *            where to start reading in the array
	 * @param length
	 *            number of bytes to be written
	 * @return bytes actually written to the file.
	 * @throws IOException
	 *             operation failed
	 */
	public int write(byte[] b, int offset, int length) throws IOException {
		int bytesWritten = -1;

		bytesWritten = sysWrite(theFileDescriptor, b, offset, length);

		if (bytesWritten < 0)
			throw new IOException("Error accessing file");

		return bytesWritten;
	}

	/**
	 * Reads file data from current position of read/write pointer in the file
	 * and stores it in array of bytes.
	 * 
	 * @param b
	 *            array to read into
	 * @param offset
	 *            where to start writing in the array
	 * @param length
	 *            how many bytes to read from the file
	 * @return number of bytes stored into the array
	 * @throws IOException
	 *             operation failed or file is a .jar file
	 */
	public int read(byte[] b, int offset, int length) throws IOException {
		int bytesRead = -1;

		if (isJarFile)
			throw new IOException("File access denied");

		bytesRead = sysRead(theFileDescriptor, b, offset, length);

		if (bytesRead < 0)
			throw new IOException("Error accessing file");

		return bytesRead;
	}

	/**
	 * Deletes a file. If the file couldn't be deleted an exception is thrown.
	 * 
	 * @param fileName
	 *            Name of file which has to be deleted
	 * @exception IOException
	 *                operation failed
	 */
	public static void delete(String fileName) throws IOException {
		String file = fileName;
		if (checkFileName(fileName) == INSIDE_STORAGE_PATH && fileName.indexOf(":") == -1)
			file = buildPath(fileName);

		checkDRM(file);

		// Only a native result of exactly 1 counts as success.
		if (sysDelete(file) != 1)
			throw new IOException("Error accessing file");
	}

	/**
	 * Makes a directory identified by a pathname.
	 * 
	 * @param fileName
	 *            Name of directory
	 * @return result of the native operation
	 * @throws IOException
	 *             operation failed
	 */
	public static boolean mkdir(String fileName) throws IOException {
		String file = fileName;
		if (checkFileName(fileName) == INSIDE_STORAGE_PATH) {
			if (!(fileName.indexOf(":") != -1))
				file = buildPath(fileName);
		}
		checkDRM(file);
		return sysMkdir(file);
	}

	/**
	 * Gets the attributes for a file or directory identified by a pathname.
	 * 
	 * @param fileName
	 *            Name of file or directory
	 * @return attributes of the file or directory
	 * @throws IOException
	 *             operation failed
	 */
	public static char getAttributes(String fileName) throws IOException {
		String file = fileName;
		if (checkFileName(fileName) == INSIDE_STORAGE_PATH) {
			if (!(fileName.indexOf(":") != -1))
				file = buildPath(fileName);
		}
		checkDRM(file);
		return sysGetAttributes(file);
	}

	/**
	 * Sets readable attribute for a file or directory identified by a pathname.
	 * 
	 * @param fileName
	 *            Name of file or directory
	 * @param readable
	 *            true for readable, false for non readable
	 * @throws IOException
	 *             operation failed
	 */
	public static void setReadable(String fileName, boolean readable) throws IOException {
		String file = fileName;
		if (checkFileName(fileName) == INSIDE_STORAGE_PATH) {
			if (!(fileName.indexOf(":") != -1))
				file = buildPath(fileName);
		}
		checkDRM(file);

		// The native return value is ignored, so a failed attribute change raises nothing from
		// here.
		sysSetReadable(file, readable);
	}

	/**
	 * Sets writeable attribute for a file or directory identified by a
	 * pathname.
	 * 
	 * @param fileName
	 *            Name of file or directory
	 * @param writeable
	 *            true for writeable, false for nonwriteable
	 * @throws IOException
	 *             operation failed
	 */
	public static void setWriteable(String fileName, boolean writeable) throws IOException {
		String file = fileName;
		if (checkFileName(fileName) == INSIDE_STORAGE_PATH) {
			if (!(fileName.indexOf(":") != -1))
				file = buildPath(fileName);
		}

		checkDRM(file);

		sysSetWriteable(file, writeable);
	}

	/**
	 * Sets hidden attribute for a file or directory identified by a pathname.
	 * 
	 * @param fileName
	 *            Name of file or directory
	 * @param hidden
	 *            true for hidden, false for normal
	 * @throws IOException
	 *             operation failed
	 */
	public static void setHidden(String fileName, boolean hidden) throws IOException {
		String file = fileName;
		if (checkFileName(fileName) == INSIDE_STORAGE_PATH) {
			if (!(fileName.indexOf(":") != -1))
				file = buildPath(fileName);
		}

		checkDRM(file);

		sysSetHidden(file, hidden);
	}

	/**
	 * Gets the size of a directory identified by a pathname.
	 * 
	 * @param fileName
	 *            Name of directory
	 * @return size of directory in bytes
	 * @throws IOException
	 *             operation failed
	 */
	public static long getDirectorySize(String fileName) throws IOException {
		String file = fileName;
		if (checkFileName(fileName) == INSIDE_STORAGE_PATH) {
			if (!(fileName.indexOf(":") != -1))
				file = buildPath(fileName);
		}
		checkDRM(file);

		return sysGetDirectorySize(file);
	}

	/**
	 * Gets the total size of a device, identified by the drive letter of a
	 * pathname.
	 * 
	 * @param fileName
	 *            Name of device
	 * @return total size of device in bytes
	 * @throws IOException
	 *             operation failed
	 */
	public static long getTotalSize(String fileName) throws IOException {
		String file = fileName;
		if (checkFileName(fileName) == INSIDE_STORAGE_PATH) {
			if (!(fileName.indexOf(":") != -1))
				file = buildPath(fileName);
		}
		checkDRM(file);

		// Only the first character, the drive letter, is passed on; the rest of the path is
		// ignored.
		return sysGetTotalSize(file.charAt(0));
	}

	/**
	 * Cuts a file to a new size.
	 * 
	 * @param size
	 *            new size of file
	 * @throws IOException
	 *             operation failed
	 */
	public void truncate(int size) throws IOException {
		// Same as truncateFile.
		if (truncate(theFileDescriptor, size) < 0)
			throw new IOException();
	}

	/**
	 * Cuts a file to a new size.
	 * 
	 * @param size
	 *            new size of file
	 * @throws IOException
	 *             operation failed
	 */
	public void truncateFile(int size) throws IOException {
		if (truncate(theFileDescriptor, size) < 0)
			throw new IOException();
	}

	/**
	 * Returns hidden attribute of a file or directory identified by a
	 * pathname.
	 * 
	 * @param fileName
	 *            name of file or directory
	 * @return true if hidden is set, false otherwise
	 * @throws IOException
	 *             operation failed
	 */
	public static boolean getIsHidden(String fileName) throws IOException {

		String file = fileName;

		if (checkFileName(fileName) == INSIDE_STORAGE_PATH) {
			if (!(fileName.indexOf(":") != -1)) {
				file = buildPath(fileName);
			}
		}
		checkDRM(file);
		return sysIsHidden(file);
	}

	/**
	 * Returns the writable attribute of a file or directory identified by a
	 * pathname.
	 * 
	 * @param fileName
	 *            name of file or directory
	 * @return true if file is writable, false otherwise
	 * @throws IOException
	 *             operation failed
	 */
	public static boolean getCanWrite(String fileName) throws IOException {
		String file = fileName;
		if (checkFileName(fileName) == INSIDE_STORAGE_PATH) {
			if (!(fileName.indexOf(":") != -1))
				file = buildPath(fileName);
		}
		checkDRM(file);
		return sysCanWrite(file);

	}

	/**
	 * Returns the readable attribute of a file or directory identified by a
	 * pathname.
	 * 
	 * @param fileName
	 *            name of file or directory
	 * @return true if file is readable, false otherwise
	 * @throws IOException
	 *             operation failed
	 */
	public static boolean getCanRead(String fileName) throws IOException {
		String file = fileName;
		// Unlike the other getters, checkDRM is not called here.
		if (checkFileName(fileName) == INSIDE_STORAGE_PATH && fileName.indexOf(":") == -1)
			file = buildPath(fileName);

		return sysCanRead(file);
	}

	/**
	 * Returns the time when a file or directory identified by a pathname was
	 * last modified.
	 * 
	 * @param fileName
	 *            name of file or directory
	 * @return most recent modification time in milliseconds
	 * @throws IOException
	 *             operation failed
	 */
	public static long getLastModified(String fileName) throws IOException {
		String path = fileName;

		if (checkFileName(fileName) == INSIDE_STORAGE_PATH) {
			if (!(fileName.indexOf(":") != -1))
				path = buildPath(fileName);
		}
		checkDRM(path);
		// native value is in seconds
		return sysGetLastModified(path) * 1000L;
	}

	/**
	 * Returns the space available in the storage partition.
	 * 
	 * @return available space in bytes
	 * @throws IOException
	 *             operation failed
	 */
	public static native int spaceAvailable() throws IOException;

	/**
	 * Renames or moves a file or directory. Renaming .jar files is denied.
	 * 
	 * @param fileName
	 *            name of file to be moved
	 * @param path
	 *            new name or location of the file
	 * @throws IOException
	 *             operation failed
	 */
	public static void rename(String fileName, String path) throws IOException {
		String src = fileName;
		String dest = path;

		// The jar check applies only to the source name; a destination ending in .jar is allowed.
		if (src.toLowerCase().endsWith(".jar"))
			throw new IOException("File access denied");

		// Each name is validated and prefixed on its own, so source and destination may be
		// relative, inside or outside independently.
		if (checkFileName(fileName) == INSIDE_STORAGE_PATH && fileName.indexOf(":") == -1)
			src = buildPath(fileName);
		if (checkFileName(path) == INSIDE_STORAGE_PATH && path.indexOf(":") == -1)
			dest = buildPath(path);

		checkDRM(src);
		checkDRM(dest);

		if (sysRename(src, dest) < 0)
			throw new IOException("Error accessing file");
	}

	/**
	 * Copies a file to a new location. Copying .jar files is denied.
	 * 
	 * @param fileName
	 *            name of file to be copied
	 * @param path
	 *            new location of the file
	 * @throws IOException
	 *             operation failed
	 */
	public static void copy(String fileName, String path) throws IOException {
		String src = fileName;
		String dest = path;

		if (src.toLowerCase().endsWith(".jar"))
			throw new IOException("File access denied");

		if (checkFileName(fileName) == INSIDE_STORAGE_PATH && fileName.indexOf(":") == -1)
			src = buildPath(fileName);
		if (checkFileName(path) == INSIDE_STORAGE_PATH && path.indexOf(":") == -1)
			dest = buildPath(path);

		checkDRM(src);
		checkDRM(dest);

		if (sysCopy(src, dest) < 0) {
			throw new IOException("Error accessing file");
		}
	}

	/**
	 * Checks if a file identified by a pathname is a directory.
	 * 
	 * @param fileName
	 *            name of directory
	 * @return true if the path is a directory, false otherwise
	 * @throws IOException
	 *             operation failed
	 */
	public static boolean isDirectory(String fileName) throws IOException {
		String file = fileName;
		if (checkFileName(fileName) == INSIDE_STORAGE_PATH) {
			if (!(fileName.indexOf(":") != -1))
				file = buildPath(fileName);
		}
		checkDRM(file);
		return sysIsDirectory(file);
	}

	/**
	 * Returns the file list of a directory without attributes.
	 * 
	 * @param dirPath
	 *            path of directory that is to be scanned
	 * @return contents of this directory
	 * @throws IOException
	 *             operation failed
	 */
	public static String[] list(String dirPath) throws IOException {
		return list(dirPath, false);
	}

	/**
	 * Returns the file list of a directory.
	 * 
	 * @param path
	 *            path of directory for file scanning
	 * @param attr
	 *            whether the list includes attributes
	 * @return contents of this directory
	 * @throws IOException
	 *             operation failed
	 */
	public static String[] list(String path, boolean attr) throws IOException {
		String dirName = path;

		if (checkFileName(path) == INSIDE_STORAGE_PATH) {
			if (!(path.indexOf(":") != -1))
				dirName = buildPath(path);
		}

		checkDRM(dirName);

		return sysList(dirName, attr, memHelper);
	}

	private static native String getStoragePath() throws IOException;

	/**
	 * Creates path using the internal defined storage path and a given file
	 * name.
	 * 
	 * @param fileName
	 *            name of file
	 * @return full file name, where storage path is concatenated in front of
	 *         file name.
	 * @exception NullPointerException
	 *                storage path couldn't be retrieved
	 */
	private static String buildPath(String fileName) {
		String path ="";

		try {
			path = getStoragePath() + fileName;

		} catch (IOException e) {
			throw new NullPointerException("getStoragePath failed");
		}

		if (path == null) {
			throw new IllegalArgumentException("Filename null");
		}

		return path;
	}

	/**
	 * 
	 * @return true if file is open
	 */
	public boolean isOpen() {
		if (theFileDescriptor != INVALID_FD) {
			return true;
		} else {
			return false;
		}
	}

	private static native int truncate(int fd, int size) throws IOException;

	private native int sysOpen(String filename) throws IOException;

	private static native int sysDebugOpen(String filename) throws IOException;

	private static native int sysExists(String filename) throws IOException;

	private static native int sysClose(int fd) throws IOException;

	private static native int sysRead(int fd, byte[] b, int offset, int length)
			throws IOException;

	private static native int sysWrite(int fd, byte[] b, int offset, int length)
			throws IOException;

	private static native int sysSeek(int fd, int offset) throws IOException;

	private static native int sysLength(int fd) throws IOException;

	private static native int sysDelete(String path) throws IOException;

	private static native int sysCopy(String src, String dest)
			throws IOException;

	private static native int sysRename(String old, String newName)
			throws IOException;

	private static native boolean sysIsDirectory(String path);

	private static native String[] sysList(String path, boolean attr,
			NativeMem mh);

	private static native boolean sysMkdir(String path) throws IOException;

	private static native char sysGetAttributes(String path) throws IOException;

	private static native char sysSetReadable(String path, boolean b)
			throws IOException;

	private static native char sysSetWriteable(String path, boolean b)
			throws IOException;

	private static native char sysSetHidden(String path, boolean b)
			throws IOException;

	private static native int sysGetDirectorySize(String path)
			throws IOException;

	private static native long sysGetTotalSize(char drive) throws IOException;

	private static native long sysGetAvailableSize(char drive)
			throws IOException;

	private static native int sysGetLastModified(String path)
			throws IOException;

	protected native void finalize();

	private static native boolean sysIsHidden(String path) throws IOException;

	private static native boolean sysCanWrite(String path) throws IOException;

	private static native boolean sysCanRead(String path) throws IOException;

	private final static native boolean needsSystemPermission(
			String name);

}
