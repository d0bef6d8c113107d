/*
 * Turns load, purge and swap callbacks into status messages on the state manager of one session:
 * each started callback posts a HyperswapMessage built from the sequence name and a fixed message
 * ID, and the matching completed callback removes a message built from the same two values. Load,
 * purge and swap each use their own ID, so the three kinds of progress are tracked apart. The
 * state manager is looked up by session name on each call, and nothing happens when that lookup
 * returns null.
 */
package com.ibm.csm.server.openswap;

import com.ibm.csm.common.policy.status.HyperswapMessage;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.server.session.statesmgr.StateMgr;

/**
 * The swap action listener for OpenSwap
 *
 */
public class OpenSwapActionListener implements ISwapActionListener {

	/**
	 * Used only to find the StateMgr; the sequence name below is what goes into each message.
	 */
	private String sessionName;
	private String sequenceName;
	
		
    /**
	 * Constructor
	 * @param sessionName the session name
	 * @param sequenceName the sequence name
	 */
	public OpenSwapActionListener(String sessionName, String sequenceName) {
		this.sessionName = sessionName;
		this.sequenceName = sequenceName;
	}

	/* (non-Javadoc)
     * @see com.ibm.csm.server.openswap.ISwapActionListener#loadCompleted()
     */
    @Override
    public void loadCompleted() {
        // Built with the same sequence name and ID as the message posted in loadStarted.
        HyperswapMessage msg = new HyperswapMessage(sequenceName, "IWNR6017I");
        removeStatusMessage(msg);

    }

    
	/* (non-Javadoc)
     * @see com.ibm.csm.server.openswap.ISwapActionListener#loadStarted()
     */
    @Override
    public void loadStarted() {
        HyperswapMessage msg = new HyperswapMessage(sequenceName, "IWNR6017I");
        addStatusMessage(msg);

    }

    /* (non-Javadoc)
     * @see com.ibm.csm.server.openswap.ISwapActionListener#purgeCompleted()
     */
    @Override
    public void purgeCompleted() {
        HyperswapMessage msg = new HyperswapMessage(sequenceName, "IWNR6018I");
        removeStatusMessage(msg);

    }

 
	/* (non-Javadoc)
     * @see com.ibm.csm.server.openswap.ISwapActionListener#purgeStarted()
     */
    @Override
    public void purgeStarted() {
        HyperswapMessage msg = new HyperswapMessage(sequenceName, "IWNR6018I");
        addStatusMessage(msg);

    }

 
	/* (non-Javadoc)
     * @see com.ibm.csm.server.openswap.ISwapActionListener#swapCompleted()
     */
    @Override
    public void swapCompleted() {
        HyperswapMessage msg = new HyperswapMessage(sequenceName, "IWNR6022I");
        removeStatusMessage(msg);

    }


	/* (non-Javadoc)
     * @see com.ibm.csm.server.openswap.ISwapActionListener#swapStarted()
     */
    @Override
    public void swapStarted() {
        HyperswapMessage msg = new HyperswapMessage(sequenceName, "IWNR6022I");
        addStatusMessage(msg);

    }
    
    
    
    /**
     * A null StateMgr makes both add and remove a silent no-op, so callbacks for a session with no
     * state manager do not throw.
     */
    protected void addStatusMessage(StatusMessage statusMessage) {
        StateMgr sm = getStateMgr();
        if (sm != null)
            sm.addStatusMessage(statusMessage);
    }

    protected void removeStatusMessage(StatusMessage statusMessage) {
        StateMgr sm = getStateMgr();
        if (sm != null)
            sm.removeStatusMessage(statusMessage);
    }
    
    protected StateMgr getStateMgr() {
        return StateMgr.getStateMgr(sessionName);
    }

}
