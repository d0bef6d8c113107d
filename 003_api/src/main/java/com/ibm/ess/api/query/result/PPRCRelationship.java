package com.ibm.ess.api.query.result;

import com.ibm.ess.api.tools.ByteArrayConverter;

/**
 * The Class PPRCRelationship.
 */
public class PPRCRelationship extends APPRCRelationship{

	
	/**
	 * Instantiates a new pPRC relationship.
	 *
	 * @param responseData the response data used to build the object.
	 */
	public PPRCRelationship(byte[] responseData){		
		super(responseData);
	}	

	/* (non-Javadoc)
	 * @see com.ibm.ess.api.query.result.APPRCRelationship#getTrackSizeOfVolume()
	 */
	@Override
	public long getTrackSizeOfVolume() {
		// Track size is a 3-byte integer at offsets 51 to 53.
		return ByteArrayConverter.getIntegerFromByteArray(
				new byte[]{this.getByteValue(51),
						   this.getByteValue(52),
						   this.getByteValue(53)
		});
	}

	/* (non-Javadoc)
	 * @see com.ibm.ess.api.query.result.APPRCRelationship#getNumberTracksOnVolume()
	 */
	@Override
	public long getNumberTracksOnVolume() {
		// Track count is a 4-byte integer at offsets 54 to 57, adjacent to the track size.
		return ByteArrayConverter.getIntegerFromByteArray(
				new byte[]{this.getByteValue(54),
						   this.getByteValue(55),
						   this.getByteValue(56),
						   this.getByteValue(57)
		});
	}
	
	/**
	 * Gets the path status.
	 *
	 * @return the path status
	 */
	public int getPathStatus(){
		// The single byte at offset 83 is returned as an int code.
		byte byteEightyThree = this.getByteValue(83);
		return ByteArrayConverter.convertByteToInt(byteEightyThree);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ess.api.query.result.APPRCRelationship#getOutofSyncTracks()
	 */
	@Override
	public long getOutofSyncTracks() {
		
		// The initial -1 is always replaced by the conversion below.
		long numOfTracks = -1;
		byte[] bytes = new byte[8];
		
		// The count is the 8 bytes at offsets 42 to 49.
		final int startIndex = 42;
		for(int i=0; i<bytes.length; i++){
			bytes[i] = this.getByteValue(startIndex + i);
		}
		
		numOfTracks = ByteArrayConverter.getLongFromByteArray(bytes);
		
		return numOfTracks;
	}

	/**
	 * Gets the primary cu world wide node name.
	 *
	 * @return the primary cu world wide node name
	 */
	public long getPrimaryCUWorldWideNodeName() {
		// The node names start 8 bytes apart, at 384, 392, 400, 408 and 416.
		return this.getLongValue( 384);
	}
	
	/**
	 * Gets the first secondary cuwwnn.
	 *
	 * @return the first secondary cuwwnn
	 */
	public long getFirstSecondaryCUWWNN() {
		return this.getLongValue( 392);
	}
	
	/**
	 * Gets the second secondary cuwwnn.
	 *
	 * @return the second secondary cuwwnn
	 */
	public long getSecondSecondaryCUWWNN() {
		return this.getLongValue( 400);
	}
	
	/**
	 * Gets the third secondary cuwwnn.
	 *
	 * @return the third secondary cuwwnn
	 */
	public long getThirdSecondaryCUWWNN() {
		return this.getLongValue( 408);
	}
	
	/**
	 * Gets the fourth secondary cuwwnn.
	 *
	 * @return the fourth secondary cuwwnn
	 */
	public long getFourthSecondaryCUWWNN() {
		return this.getLongValue( 416);
	}
}
