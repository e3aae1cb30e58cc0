package com.zendara.beacon.util;

/**
 * Runnable with Idle FLAG to stop 
 */
public class RunnableByFlag2Stop implements Runnable {

    /**
     * run does nothing, so subclasses read the flag themselves; volatile, so a stop from another
     * thread is seen at once.
     */
    protected volatile boolean bRunning = true;
    
    public RunnableByFlag2Stop(boolean bRun) {
        this.bRunning = bRun;
    }
    
    public void setRunning(boolean bRun) {
        bRunning = bRun;
    }
    
    @Override
    public void run() {
    }

}
