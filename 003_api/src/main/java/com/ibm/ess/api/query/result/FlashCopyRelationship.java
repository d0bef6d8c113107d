package com.ibm.ess.api.query.result;

import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.ByteFunctions;

/**
 * 
 * This class defines attributes of the flash copy relationship associated with an extent, for 
 * instance,  source/target start extent.
 * 
 *
 */
public class FlashCopyRelationship {
	
	//The peerLogicalSubsystem field indicates the logical subsystem Id to which
	//the other volume in a peer-to-peer relationship belongs.
	private int peerLogicalSubsystem = -1;
	
	//The peerVolumeId field indicates the volume Id to which the other volume 
	// in a peer-to-peer relationship belongs.
	private int peerVolumeID = -1;
	
	/**
	 * The -1 initial values hold only until the matching getter runs, because each getter rereads
	 * the response.
	 */
	private int sequenceNumber = -1;
	
	private final byte[] responseData;
	private final int[] ccwInt;
	private int incrementBytes;
	private int incrementInts;
	
	/**
	 * Entry i starts at byte 16 + 40 * i, after the 16-byte header. CCW_BYTES / CCW_INT gives 4
	 * bytes per int, so ccwInt index k covers bytes 4k to 4k+3.
	 */
	private static final int CCW_BYTES = 40;
	private static final int CCW_INT = 10;
	
	/**
	 * increment is the entry index; for example, index 2 shifts byte offsets by 80 and int offsets
	 * by 20.
	 */
	public FlashCopyRelationship(byte[] responseData, int increment){
		this.responseData = responseData;
		incrementBytes = increment * CCW_BYTES;
		incrementInts = increment * CCW_INT;
		
		// Every instance converts the whole response, not just its own entry.
		ccwInt = ByteArrayConverter.buildIntArrayFromByteArray(responseData); 
	}
	
	/**
	 * Byte 16 is the first byte of the first entry.
	 */
	public int getPeerLogicalSubsystem(){
		peerLogicalSubsystem = ByteArrayConverter.convertByteToInt(
				getByteValue(16 + incrementBytes));
		
		return peerLogicalSubsystem;
	}
	
	public int getPeerVolumeID(){
		peerVolumeID = ByteArrayConverter.convertByteToInt(
				getByteValue(17 + incrementBytes));
		
		return peerVolumeID;
	}
	
	/**
	 * Returns true when bit 0 of byte 18 is clear and false when it is set.
	 */
	public boolean isSourceRelationship(){
		byte byteEighteen = getByteValue(18 + incrementBytes);
		
		return !ByteFunctions.checkBitValue(byteEighteen, 0);
	}
	
	public boolean isFullVolumeRelation(){
		byte byteEighteen = getByteValue(18 + incrementBytes);
		
		return ByteFunctions.checkBitValue(byteEighteen, 1);
	}
	
	public boolean isBackGroundCopyPerformed(){
		byte byteEighteen = getByteValue(18 + incrementBytes);
		
		return ByteFunctions.checkBitValue(byteEighteen, 2); 
	}
	
	public boolean isBackGroundCopyActivelyPerforming(){
		byte byteEighteen = getByteValue(18 + incrementBytes);
		
		return ByteFunctions.checkBitValue(byteEighteen, 3); 
		
	}
	
	public boolean isExtentsinPersistentFCRelationship(){
		byte byteEighteen = getByteValue(18 + incrementBytes);
		
		return ByteFunctions.checkBitValue(byteEighteen, 4); 
	}
	
	public boolean isTargetExtentsWriteProtected(){
		byte byteEighteen = getByteValue(18 + incrementBytes);
		
		return ByteFunctions.checkBitValue(byteEighteen, 5); 
	}
	
	public boolean isValidationRequired(){
		byte byteEighteen = getByteValue(18 + incrementBytes);
		
		return ByteFunctions.checkBitValue(byteEighteen, 6); 
	}
	
	public boolean isChangeRecordingActive(){
		byte byteEighteen = getByteValue(18 + incrementBytes);
		
		return ByteFunctions.checkBitValue(byteEighteen, 7);
	}
	
	public boolean isRevertibleRelation(){
		byte byte19 = getByteValue(19 + incrementBytes);
		
		return ByteFunctions.checkBitValue(byte19, 0);
	}
	
	public boolean isSourceWriteInhibited(){
		byte byte19 = getByteValue(19 + incrementBytes);
		
		return ByteFunctions.checkBitValue(byte19, 1);
	}
	
	/**
	 * Int 5 covers bytes 20-23 of the response, which are bytes 4-7 of the first entry.
	 */
	public int getSequenceNumber(){
		sequenceNumber = ccwInt[5 + incrementInts];
		
		return sequenceNumber;
	}
	
	/**
	 * Bytes 24 and 25 are combined, in that order, into one two-byte value.
	 */
	public int getTargetLogicalSubsytemSSID(){
		byte byte24 = getByteValue(24 + incrementBytes);
		byte byte25 = getByteValue(25 + incrementBytes);
		
		byte[] newByteArray = new byte[2];
		newByteArray[0] = byte24;
		newByteArray[1] = byte25;
		
		return ByteArrayConverter.buildIntFromTwoBytes(newByteArray);
	}
	
	/**
	 * Int 7 covers bytes 28-31. Ints 8-12 likewise cover bytes 32-51, all inside the first entry's
	 * bytes 16-55.
	 */
	public int getNumberOfContiguousTracks(){
		return ccwInt[7 + incrementInts];
	}
	
	/**
	 * If volume extents are involved, the base address for the volume is 
	 * returned as the starting track number; the returned value is not the 
	 * starting track number of the extent.
	 * 
	 * @return the starting track number of the source extent
	 */
	public int getSourceStartExtent(){
		return ccwInt[8 + incrementInts];
	}
	
	/**
	 * If volume extents are involved, the base address for the volume is 
	 * returned as the starting track number; the returned value is not the 
	 * starting track number of the extent.
	 * 
	 * @return  the starting track number of the target extent
	 */
	public int getTargetStartExtent(){
		return ccwInt[9 + incrementInts];
	}
	
	/**
	 * 
	 * @return number of tracks to be copied to the target 
	 * (track pairs are remaining on the FlashCopy
	 *  bitmap but have not been copied from source to target)
	 */	
	public int getNumberofTracksRemaining(){
		return ccwInt[10 + incrementInts];
	}
	
	
	/**
	 * For example, 250 remaining of 1000 contiguous tracks gives 25.0. Zero contiguous tracks
	 * returns 0 instead of dividing by zero, and the double cast keeps the fraction.
	 */
	public double getPercentageLeft(){
		int numOfRemain = getNumberofTracksRemaining();
		int numOfCont = getNumberOfContiguousTracks();
		
		if(numOfCont == 0){
			return 0;
		}else{
			double percent = (numOfRemain/(double)numOfCont) * 100;
			return percent; 
		}
		
	}
	
	public int getEstablishedTimeForRelationship(){
		return ccwInt[11 + incrementInts];
		
	}
	
	public int getMostRecentSnapShotTime(){
		return ccwInt[12 + incrementInts];
	}
	
	public boolean isExtentSpaceEfficientTarget(){
		byte byte19 = getByteValue(19 + incrementBytes);
		
		return ByteFunctions.checkBitValue(byte19, 3);
	}
	
	public boolean isFailWhenTargetOutOfSpace(){
		byte byte19 = getByteValue(19 + incrementBytes);
		
		return ByteFunctions.checkBitValue(byte19, 4);
	}
	
	public boolean isInFailedState(){
		byte byte19 = getByteValue(19 + incrementBytes);
		
		return ByteFunctions.checkBitValue(byte19, 5);
	}
	
	/**
	 * specifies whether the volume for which this query is performed has 
	 * out-of-sync tracks that have not been synchronized with a FlashCopy 
	 * relationship target
	 * 
	 * @return
	 */
	public boolean isOOSTracksInvalid(){
		byte byteNineteen = getByteValue(19 + incrementBytes);
		
		return ByteFunctions.checkBitValue(byteNineteen, 6);
	}
	
	/**
	 * Gets the byte located at a specified location.
	 * 
	 * @param byteLocation 
	 * 
	 * @return the byte value
	 */
	protected final byte getByteValue(int byteLocation) {
		return responseData[byteLocation];
	}
}
