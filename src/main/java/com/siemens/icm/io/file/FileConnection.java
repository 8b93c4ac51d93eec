/*
 * Declares what the flash file system offers through a file URL. It covers sizes of a file, a
 * directory with or without its subdirectories, and the whole file system. It reads and sets the
 * readable, writable and hidden attributes, and lists entries with an optional filter. It also
 * creates, renames, truncates and deletes entries, and retargets the same connection with
 * setFileConnection. The streams come from StreamConnection, plus an output stream that takes a
 * byte offset.
 */
package com.siemens.icm.io.file;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.StreamConnection;

/**
 * A connection to a file or directory of the flash file system, opened by Connector with a
 * "file:///" URL.
 */
public interface FileConnection extends StreamConnection {

    public boolean isOpen();

    public OutputStream openOutputStream(long byteOffset) throws IOException;

    public long totalSize();

    public long availableSize();

    public long usedSize();

    public long directorySize(boolean includeSubDirs) throws IOException;

    public long fileSize() throws IOException;

    public boolean canRead();

    public boolean canWrite();

    public boolean isHidden();

    public void setReadable(boolean readable) throws IOException;

    public void setWritable(boolean writable) throws IOException;

    public void setHidden(boolean hidden) throws IOException;

    public Enumeration list() throws IOException;

    public Enumeration list(String filter, boolean includeHidden) throws IOException;

    public void create() throws IOException;

    public void mkdir() throws IOException;

    public boolean exists();

    public boolean isDirectory();

    public void delete() throws IOException;

    public void rename(String newName) throws IOException;

    public void truncate(long byteOffset) throws IOException;

    public void setFileConnection(String fileName) throws IOException;

    public String getName();

    public String getPath();

    public String getURL();

    public long lastModified();
}
