package com.siemens.icm.io.file;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
*  This class handles the interface to the FileSystemRegistry.<br>
* The packages used to access the file system are "com.siemens.icm.io.file" and
* "javax.microedition.io.file". All example code shown in the packages refers to methods and code in
* Java Specification Request 75. (See reference at {@link javax.microedition.io.file Generic Connection Framework package definition}
* and the corresponding file API specification.) The additional
* functionality mentioned in this document will be handled by the FileSystemRegistry.
* It supplies the system specific information of mounted roots.
*@see ConnectionClosedException#ConnectionClosedException()
*@see IllegalArgumentException#IllegalArgumentException()
*@see IllegalModeException#IllegalModeException()
* 
*/

public class FileSystemRegistry
{

    /**
     * Created lazily on the first add; removing before any add returns false. Access is not
     * synchronized.
     */
    private static Vector listeners = null;
    /**
     * Read once from native code at class load time, so roots added or removed later are not
     * reflected in listRoots.
     */
    private static final String roots[] = getRoots();

    // Not meant to be instantiated
    FileSystemRegistry() {
    }

    /**
     * Add a FileSystemListener to be told when a
     * new file system is registered or de-registered. 
     * <p>
     * A FileSystemListener Listener is removed via 
     * {@link #removeFileSystemListener removeFileSystemListener}.
     * <p>
     * The following code fragment shows how to register and de-register a listener:
     * <p>
     * <pre>
     *	private static FileSystemListener l = new FileSystemListener ()
     *  {
     *	   public void rootChanged(int state, String root) 
     *     {
     *	       // Root added or removed. Return quickly and
     *	       // let another thread do any further work.
     *
     *         myNotificationList.notifyChange(state, root);
     *     }    
     *  };
     *
     *	public static void main(String args[]) {
     *		addFileSystemListener(l);
     *
     *		// main body ...
     *
     *		removeFileSystemListener(l);
     *	}
     *
     * </pre>
     *
     *
     * @param listen The FileSystemListener to be added
     * @return true if the listener was added, false if adding it failed
     * @exception NullPointerException if the listener is null
     */
    public static boolean addFileSystemListener(FileSystemListener listen) {
        // A null listener throws, matching the NullPointerException documented above.
        if (listen == null) {
            throw new NullPointerException();
        }
    	if (listeners == null) {
    		listeners = new Vector(1);
    	}
    	try {
    		listeners.addElement(listen);
    		return true;
    	}
    	catch (Throwable e)	{
    		return false;
    	}

    }

    /**
     * Remove a FileSystemListener previously added with 
     * {@link #addFileSystemListener addFileSystemListener}.
     * 
     * @param unlisten The FileSystemListener to remove
     *
     * @exception NullPointerException if the listener is null
     * @return true if the listener was found and removed, false if not found
     */
    public static boolean removeFileSystemListener(FileSystemListener unlisten) {
        if (unlisten == null) {
            throw new NullPointerException();
        }
    	if (listeners == null) {
    		return false;
    	}
    	return listeners.removeElement(unlisten);
    }

    
    private static final native String[] getRoots();

    /**
     * Return an Enumeration of the currently registerd
     * root directories. 
     * 
     * @return Enumeration of roots as Strings
     */
    public static Enumeration listRoots() {

    // Each call returns a new enumerator starting at index 0 over the same fixed roots array.
    class rootEnumerator implements Enumeration {

        int idx;

        rootEnumerator() {
        super();
            idx = 0;
        }
        
        public boolean hasMoreElements() {
            return idx < roots.length;
        }
    
        public Object nextElement() {
        // After the last root, nextElement throws NoSuchElementException, as Enumeration requires.
        if (idx < roots.length) return roots[idx++];
            throw new NoSuchElementException();
        }
    }
        
    return new rootEnumerator();

    }

    
}
