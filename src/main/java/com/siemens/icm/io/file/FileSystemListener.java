package com.siemens.icm.io.file;

/**
 * The file system listener interface (aka "call back") to be implemented by
 * those interested in hearing about available root file systems.
 * <p>
 * A FileSystemListener may be notified of the addition or the removal of a
 * file system root at any time after it is
 * registered.</p>
 * <p>
 * Notifications are presumed to be lightweight, sending just the type of
 * notification (ROOT_ADDED, ROOT_REMOVED), and the root in question. A listener
 * may want to do additional processing and listany available file system roots
 * with getRoots(). It may be appropriate to delegate this work to another thread.
 * <p>
 * The following code demonstrates one listener that passes off notifications to another
 * thread that is asynchronously notified of insertion/removal of roots.</p>
 * <p>
 * <pre>
 *
 * private class FSListener implements FileSystemListener {
 *     Hashtable fsList;
 *
 *     FSListener() {
 *         fsList = new Hashtable();
 *         getRoots();
 *     }
 *     
 *     public void rootChanged(int what, String root) {
 *         synchronized (fsList) {
 *			if (what == ROOT_ADDED) 
 *             fsList.put(root, root);
 *         else
 *		   fsList.remove(root);
 *                fsList.notify();
 *         }
 *     }
 * 
 *     public Enumeration getRoots() {
 *         Hashtable list = null;
 *         synchronized (fsList) {
 *             list = (Hashtable) fsList.clone();
 *         }
 *         return list.elements();
 *     }
 * }
 * </pre>
 * 
 * @see FileSystemRegistry
 */

public interface FileSystemListener
{

	/**
	 * Notification of a root added to the file system
	 */
	public static final int ROOT_ADDED = 0;

	/**
	 * Notification of a root removed from the file system
	 */
	public static final int ROOT_REMOVED = 1;
	
	/**
	 * This method is called after a valid <code>FileSystemListener</code>
	 * is registered with
	 * <code>addFileSystemListener()</code> and a change occurs in
	 * the list of root directories.
	 *
	 * @param changeType The direction of the change, 
	 *          {@link #ROOT_ADDED ROOT_ADDED} or {@link #ROOT_REMOVED ROOT_REMOVED}
	 *
	 * @param rootName The root in question, as would be provided in a call
	 *          to {@link Connector#open Connector.open()}. eg. "/usb1" or "/ext".
	 *          The caller may not make any assumptions about the existence 
	 *          of the given root in the system if they have not made an explict
	 *          call to {@link FileSystemRegistry#listRoots FileSystemRegistry.listRoots()}
	 */
	void rootChanged (int changeType, String rootName) ;
} // FileSystemListener
