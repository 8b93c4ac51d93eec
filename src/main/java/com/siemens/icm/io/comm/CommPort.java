package com.siemens.icm.io.comm;

import java.util.Random;

/**
 * CommPort is an abstraction for a serial port or any other type of 
 * communication port. This is the base class for all com ports.
 */
public class CommPort {

    /**
     * The owner variable is used to store the state of the comm port 
     */
    protected boolean owned;

    /** 
     * The ownerID variable is used to store the owner of the comm port 
     */
    protected int ownerID;
    
    /**   
     * The baudrate or baudrates supported by the comm port
     */
    protected int [] baudrates;    
    
    
    /**
     * Constructor of the comm port
     * 
     * @param _baudrates The baudrates supported by the comm port
     * @exception IllegalArgumentException Thrown when the baudrates are not set
     */
    public CommPort(int [] _baudrates) {
        owned = false;
        ownerID = 0;
        if (_baudrates != null) {
            // The array is stored as given, not copied, so later changes by the caller show
            // through getBaudratesSupported.
            baudrates = _baudrates;
        }
        else
        {
            throw new IllegalArgumentException("baudrate array is null");
        }
      
    }

    /**
     * Attempts to acquire the port.
     *
     * @return the new owner ID, or 0 if the port is already owned
     */
    public final synchronized int attemptToAcquireOwnership() {
        // Only a nonzero ID works as a release key, since 0 means not owned; nextInt can return 0,
        // in which case the caller gets the same value as a refusal.
        Random rand = new Random();
        
        if (owned == false) {
            owned = true;
            ownerID = rand.nextInt();
        }
        else {
            // keep the current owner's ID so it can still release the port
            return 0;
        }
        
        return ownerID;
    }

    /**
     * Releases the port.
     *
     * @param _ownerID The ID returned when the port was acquired.
     * @exception IllegalArgumentException Thrown when the ownerID doesnt belong
     *            to the current owner
     */
    public final synchronized void releasePort(int _ownerID) {
        // When the port is not owned, ownerID is 0, so releasing with 0 succeeds and has no
        // effect.
        if (ownerID == _ownerID) {
            owned = false;
            ownerID = 0;
        }
        else {
            throw new IllegalArgumentException("bad ownerID parameter, port not released");
        }
    }

}
