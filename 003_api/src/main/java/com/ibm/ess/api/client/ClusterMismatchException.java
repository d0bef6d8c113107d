package com.ibm.ess.api.client;

/**
 * Exception carrying the ESS names reported for cluster 0 and cluster 1 when
 * the clusters do not match. A missing name is recorded as "UNKNOWN".
 */
public final class ClusterMismatchException extends ClientCreationException{

	private static final long serialVersionUID = 7909068922418030230L;
	private final String cluster0EssName;
	private final String cluster1EssName;

	public ClusterMismatchException(String msg, String cluster0EssName, String cluster1EssName) {
		super(msg);
		// Null names are stored as "UNKNOWN", so neither getter ever returns null.
		if(cluster0EssName==null){
			this.cluster0EssName="UNKNOWN";
		}else{
			this.cluster0EssName=cluster0EssName;
		}
		if(cluster1EssName==null){
			this.cluster1EssName="UNKNOWN";
		}else{
			this.cluster1EssName=cluster1EssName;
		}
	}

	public final String getCluster0EssName() {
		return cluster0EssName;
	}

	public final String getCluster1EssName() {
		return cluster1EssName;
	}
	
}
