package com.ibm.csm.server.db;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.csm.server.hw.xiv.NotFoundException;
import com.ibm.csm.server.hw.xiv.XIVMemoryMap;
import com.ibm.replication.hw.xiv.system.XIV;
import com.ibm.replication.hw.xiv.volume.Volume;

public class XIVElementBuilder extends ElementBuilder {
   /**
    * Non-volume elements are returned unchanged. A volume gets its lock and modify state from the
    * in-memory XIV map, or UNKNOWN if the device or volume is not there.
    */
   @Override
   protected Element build(Element e) {
      //If the element isn't a volume type, then just return whatever we were
      //given passed in.
      if (!e.getBaseType().equals(ECConstants.volumeConstant())) {
         return e;
      }

      //Parse the ids for the serial number and the volume id
      String xivSerialNumber = parseSerialNumber(e.getSuperParentID());
      String volID = parseVolumeID(e.getElementID());

      //Add in the locked and modified information
      try {
         XIV xiv = XIVMemoryMap.getDeviceBySerialNumber(xivSerialNumber);
         Volume vol = XIVMemoryMap.getVolumeByID(xiv, volID);
         e.setLocked(vol.isLocked());
         e.setModified(vol.isModified());
      } catch (NotFoundException nfe) {
         e.setLocked(Element.LockedType.UNKNOWN);
         e.setModified(Element.ModifiedType.UNKNOWN);
      }

      return e;
   }//end build

   protected String parseSerialNumber(String elementid) {
      return genericIDParser(elementid, 2, 3);
   }

   protected String parseVolumeID(String elementid) {
      return genericIDParser(elementid, 3, 4);
   }

   /**
    * Example: a four-piece id with desiredIndex 3 returns its last piece. A desiredIndex at or
    * past the piece count is rejected up front.
    */
   protected String genericIDParser(String id, int desiredIndex, int numExpectedPieces) {
      if (desiredIndex >= numExpectedPieces) {
         throw new IllegalArgumentException("desiredIndex must be smaller than numExpectedPieces");
      }

      String[] bits = id.split(XIVECConstants.stringSeparator());

      if (bits.length != numExpectedPieces) {
         throw new IllegalArgumentException("Invalid element id specified: " + id);
      }

      return bits[desiredIndex];
   }
}//end XIVElementBuilder
