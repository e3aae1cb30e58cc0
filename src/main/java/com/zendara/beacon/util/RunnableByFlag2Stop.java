package com.zendara.beacon.util;

/**
 * Runnable with Idle FLAG to stop 
 */
public class RunnableByFlag2Stop implements Runnable {

    /**
     * The flag is only stored; run does nothing, so subclasses must read it themselves.
     */
    private boolean bRunning = true;
    
    public RunnableByFlag2Stop(boolean bRun) {
        this.bRunning = bRun;
    }
    
    /**
     * The field is not volatile, so another thread may not see the change at once.
     */
    public void setRunning(boolean bRun) {
        bRunning = bRun;
    }
    
    @Override
    public void run() {
    }

}
