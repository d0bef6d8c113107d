/*
 * Holds one relationship between a source volume and a target volume, each named by ESS name, LSS
 * and CCA, along with a relationship type code. The constructor fills those seven fields, which
 * stay fixed afterwards; the session ID and the GMInfoObject are filled later through their
 * setters and are the only mutable state.
 */
package com.ibm.ess.api.client.zos.events;

public class ZOSESSRelationshipElement {
    private String srcEssName;
    private int srcLss;
    private int srcCca;
    private String tgtEssName;
    private int tgtLss;
    private int tgtCca;
    /**
     * Stored exactly as passed; the constructor does not check it against the TYPE_ constants
     * below.
     */
    private int type;
    /**
     * Neither the session ID nor gmInfo is set by the constructor, so they read 0 and null until
     * their setters are called.
     */
    private int sessionID;
    private GMInfoObject gmInfo;
    
    public static final int TYPE_PPRC = 15;
    public static final int TYPE_FC = 70;
    public static final int TYPE_GM = 81;
    /**
     * Constructor
     * @param srcEssName
     */
    public ZOSESSRelationshipElement(String srcEssName, int srcLss, int srcCca, String tgtEssName, int tgtLss, int tgtCca, int type) {
        this.srcEssName = srcEssName;
        this.srcLss = srcLss;
        this.srcCca = srcCca;
        this.tgtEssName = tgtEssName;
        this.tgtLss = tgtLss;
        this.tgtCca = tgtCca;
        this.type = type;
    }
    
    public int getSrcCca() {
        return srcCca;
    }
    
    public String getSrcEssName() {
        return srcEssName;
    }
    
    public int getSrcLss() {
        return srcLss;
    }
    
    public int getTgtCca() {
        return tgtCca;
    }
    
    public String getTgtEssName() {
        return tgtEssName;
    }
    
    public int getTgtLss() {
        return tgtLss;
    }
    
    public int getType() {
       return type;
       
    }

    /**
     * @return the sessionID
     */
    public int getSessionID() {
        return sessionID;
    }

    /**
     * @param sessionID the sessionID to set
     */
    public void setSessionID(int sessionID) {
        this.sessionID = sessionID;
    }

    /**
     * @return the gmInfo
     */
    public GMInfoObject getGMInfo() {
        // Returns null unless setGMInfo has been called.
        return gmInfo;
    }

    /**
     * @param gmInfo the gmInfo to set
     */
    public void setGMInfo(GMInfoObject gmInfo) {
        this.gmInfo = gmInfo;
    }
}
