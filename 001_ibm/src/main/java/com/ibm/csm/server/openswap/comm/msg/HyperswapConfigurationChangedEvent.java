package com.ibm.csm.server.openswap.comm.msg;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.connections.Connections;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.openswap.HSConfigPair;
import com.ibm.csm.server.openswap.OpenSwapSequenceEngine;
import com.ibm.csm.server.openswap.Session;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Collection;

/**
 * This class represents a HyperSwap configuration changed event received for a session.
 */
public class HyperswapConfigurationChangedEvent {
    
    private com.ibm.csm.server.openswap.Session<HSConfigPair> sess;
    private Connection connection;
    private OpenSwapSequenceEngine seqEng;
    
    /**
     * All three are used by handleEvent and are not checked for null here.
     */
    public HyperswapConfigurationChangedEvent(Session<HSConfigPair> sess, Connection connection, OpenSwapSequenceEngine seqEng) {
        this.sess = sess;
        this.connection = connection;
        this.seqEng = seqEng;
    }
            
    /**
     * @return - Hyperswap session that received the configuration changed event
     */
    public String getSessionName(){
        return sess.getName();
    }
    
    /**
     * This method handles the hyperswap configuration change event 
     */
    public void handleEvent() {        
        // Deactivate the open swap sequence.
        seqEng.getStatus().deactivate();
        
        // Show message on console indicating that a 
        // configuration changed message was received
        seqEng.sendConsoleMessage(
                "IWNR5549E", //$NON-NLS-1$
                new String[]{getSessionName(), 
                     Connections.toString(connection.getDescriptor())});
        
        // Mark all known pairs with this error message
        markPairsInRepository();
    }
    
    /**
     * Marks all pairs in the state manager repository that the HS configuration has changed 
     */
    public void markPairsInRepository() {
        boolean markedAtLeastOnePair = false;
        
        Collection<HSConfigPair> pairs = sess.getPairs();
        // A null pair collection skips both the marking and the state manager refresh.
        if(pairs != null) {
            for (HSConfigPair pair : pairs) {
                // Pairs are matched by the replication IDs of both volumes plus the session name.
                PairLocal pl = Repository.pair.findPair(pair.getSource().toReplicationID(),
                        pair.getTarget().toReplicationID(),
                        getSessionName());
    
                if(pl == null) {
                    // ERROR - pair not found in repository (we'll skip this)
                    continue;
                }
                
                // Create last result
                CmdResult result = new CmdResult("IWNR5549E",  //$NON-NLS-1$
                                                 new String[] {getSessionName(), 
                                                               Connections.toString(connection.getDescriptor())});
                
                // Set new information in the pair's repository
                pl.setLastResult(result);
                // Each matched pair gets the same IWNR5549E message the console shows, naming the
                // session and the connection.
                Repository.pair.updatePairLastResult(pl);
                
                markedAtLeastOnePair = true;
            }
    
            // The state manager is refreshed only if a pair changed, so a session with no stored
            // pairs triggers no update.
            if(markedAtLeastOnePair) {
                // If at least one pair we marked we need to tell the state manager that the UI
                // should be updated
                StateMgr sm = StateMgr.getStateMgr(getSessionName());
                // A session name without a state manager is skipped.
                if(sm != null) {
                    sm.updateStateMgrInformation(false, false);
                }
            }
        }
    }
}
