package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.common.hw.base.ess.FCFlags;
import com.ibm.csm.common.hw.base.ess.FreezeThawFlags;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.hw.base.ess.PPRCSetCharacteristicsFlags;
import com.ibm.csm.server.hw.lic.FeatureCodeServiceLocator;
import com.ibm.csm.server.hw.lic.ess.SEFeatureCode;
import com.ibm.csm.server.util.CCWUtils;
import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.command.FlashCopyEstablish;
import com.ibm.ess.api.command.FlashCopyWithdraw;
import com.ibm.ess.api.command.PPRCEstablish;
import com.ibm.ess.api.command.PPRCFreeze;
import com.ibm.ess.api.command.PPRCResume;
import com.ibm.ess.api.command.PPRCSetCharacteristics;
import com.ibm.ess.api.command.PPRCSuspend;
import com.ibm.ess.api.command.PPRCTerminate;
import com.ibm.ess.api.command.PPRCThaw;

/**
 * Builds the CCWBuffer for the specified command.
 * 
 */
final class ESSCcwBuilder
{
    /**
     * Build the CCWBuffer for the FlashCopy commands.
     * 
     * @param commandFlags The FlashCopy commandFlags with the command flags set.
     * @param boxName   The name of the ESS Box that is executing the FC command.
     * @param sourceLogicalSubsystem  The source logical subsystem.
     * @param sourceVolumeID         The source volume ID.
     * @param targetLogicalSubsystem  The target logical subsystem.
     * @param targetVolumeID         The target volume ID. 
     * @param sourceLssDeviceType    The lss device type.
    * 
    * @return CCWBuffer, or null if the command is neither establish nor withdraw.
    */
   public static CCWBuffer fcCommand(FCFlags commandFlags, String boxName, int sourceLogicalSubsystem, int sourceVolumeID[], int targetLogicalSubsystem, int targetVolumeID[], int sourceLssDeviceType) throws CommandCreationException
   {
       // Command code 1 builds an establish and code 2 a withdraw. Option 198 is added or removed
       // on the caller's flags object on every establish, so an option added for an earlier 2107
       // box does not reach a box of another kind.
       if( commandFlags.getCommand() == 1 )
       {
           // If the box is a 2107 add option 198, otherwise remove it.
           if (boxName.startsWith("2107") )
           {
            // Only the box name prefix is tested; any name starting with "2107" gets the option.
            commandFlags.addOption(198);
           }
           else
           {
            commandFlags.removeOption(198);
           }
           
           // The options array is read after the add or remove, so the built command includes the
           // change made above.
           return new FlashCopyEstablish(commandFlags.getAllOptionsArray(), sourceLogicalSubsystem, sourceVolumeID, targetLogicalSubsystem,  targetVolumeID, sourceLssDeviceType);
       }
       else if( commandFlags.getCommand() == 2 )
       {
           return new FlashCopyWithdraw(commandFlags.getAllOptionsArray(), sourceLogicalSubsystem, sourceVolumeID, targetLogicalSubsystem,  targetVolumeID, sourceLssDeviceType );
       }
       // Any other command code returns null, so callers must check the result before using it.
       return null;        
   }
   
   /**
    * Build the CCWBuffer for the PPRC commands.
    * 
    * @param commandFlags The PPRC command.
    * @param sourceBoxName     The name of the source ESS Box that is executing the PPRC command.
    * @param sourceLogicalSubsystem  The source logical subsystem.
    * @param sourceVolumeID         The source volume ID.
    * @param targetBoxName			The name of the target ESS Box that is executing the PPRC command.
    * @param targetLogicalSubsystem  The target logical subsystem.
    * @param targetVolumeID         The target volume ID. 
    * @param sourceLssDeviceType    The lss device type.
    * 
    * @return CCWBuffer, or null if the command is not recognized.
    */
    public static CCWBuffer pprcCommand(PPRCFlags commandFlags, String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID, int[] sourceVolumeID, String targetBoxName, int targetLogicalSubsystem,int targetSSID, int[] targetVolumeID, int sourceLssDeviceType) throws CommandCreationException
	{
       // Throttling is decided once from both box names and passed to each PPRC command built
       // below; freeze, thaw and set characteristics do not use it.
       boolean throttle = CCWUtils.shouldThrottle(sourceBoxName, targetBoxName);

		// Codes 1, 3, 4 and 2 build establish, terminate, suspend and resume. Only establish
		// changes the flags first.
		if( commandFlags.getCommand() == 1 )
		{
            
            // If both subsystems are 2107 and the SE feature code is installed, add option 37.
            if (sourceBoxName.startsWith("2107") && targetBoxName.startsWith("2107") &&  
            		FeatureCodeServiceLocator.getInstance().getFeatureCodeService(sourceBoxName).isFeatureCodeInstalled(new SEFeatureCode()) )       
            {
                commandFlags.addOption(37);
            }
            else
            {
                commandFlags.removeOption(37);
            }
            
			// The commands get the parsed box names. The raw names are used only for the option
			// and throttle decisions.
			return new PPRCEstablish(commandFlags.getAllOptionsArray(),
                    CCWUtils.parseEssName(sourceBoxName),
                    sourceLogicalSubsystem, sourceVolumeID, sourceSSID,
                    CCWUtils.parseEssName(targetBoxName),
                    targetLogicalSubsystem,targetVolumeID, targetSSID, 
                    sourceLssDeviceType, throttle);
		}
		else if( commandFlags.getCommand() == 3 )
		{
			return new PPRCTerminate(commandFlags.getAllOptionsArray(),
                    CCWUtils.parseEssName(sourceBoxName),
					sourceLogicalSubsystem, sourceVolumeID, sourceSSID,
                    CCWUtils.parseEssName(targetBoxName),
					targetLogicalSubsystem,targetVolumeID, targetSSID, 
					sourceLssDeviceType, throttle);
		}
		else if( commandFlags.getCommand() == 4 )
		{
			return new PPRCSuspend(commandFlags.getAllOptionsArray(),
                    CCWUtils.parseEssName(sourceBoxName),
					sourceLogicalSubsystem, sourceVolumeID, sourceSSID,
                    CCWUtils.parseEssName(targetBoxName),
					targetLogicalSubsystem,targetVolumeID, targetSSID, 
					sourceLssDeviceType, throttle);
		}
		else if( commandFlags.getCommand() == 2 )
		{
			return new PPRCResume(commandFlags.getAllOptionsArray(),
                    CCWUtils.parseEssName(sourceBoxName),
					sourceLogicalSubsystem, sourceVolumeID, sourceSSID,
                    CCWUtils.parseEssName(targetBoxName),
					targetLogicalSubsystem,targetVolumeID, targetSSID, 
					sourceLssDeviceType, throttle);
		}
      
      // Unrecognized command codes fall through to null.
      return null;
   }
	
	
	  /**
	    * Build the CCWBuffer for the Freeze/Thaw commands.
	    * 
	    * @param commandFlags The Freeze/Thaw command.
	    * @param sourceBoxName     The name of the source ESS Box that is executing the PPRC command.
	    * @param sourceLogicalSubsystem  The source logical subsystem.
	    * @param sourceSSID         The source subsystem ID.
      * @param targetBoxName		The name of the target ESS Box that is executing the PPRC command.
	    * @param targetLogicalSubsystem  The target logical subsystem.
      * @param targetSSID         The target subsystem ID. 
      * @param deviceAddress    The device address of the primary device used to issue the command
	    * 
	    * @return CCWBuffer, or null if the command is neither freeze nor thaw.
	    */
	    public static CCWBuffer freezeThawCommand(FreezeThawFlags commandFlags, String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID, String targetBoxName, int targetLogicalSubsystem, int targetSSID, int deviceAddress ) throws CommandCreationException
		{
			// Code 1 builds a freeze and code 2 a thaw. Both pass false in the last argument,
			// whatever the box names.
			if( commandFlags.getCommand() == 1 )
			{
				return new PPRCFreeze(commandFlags.getAllOptionsArray(),
                        CCWUtils.parseEssName(sourceBoxName), sourceLogicalSubsystem, sourceSSID,
                        CCWUtils.parseEssName(targetBoxName), targetLogicalSubsystem, targetSSID,
						deviceAddress, false);
			}
			else if( commandFlags.getCommand() == 2 )
			{
				return new PPRCThaw(commandFlags.getAllOptionsArray(),
                        CCWUtils.parseEssName(sourceBoxName), sourceLogicalSubsystem, sourceSSID,
                        CCWUtils.parseEssName(targetBoxName), targetLogicalSubsystem, targetSSID,
						deviceAddress, false);
			}

	      return null;
	   }
	    
	    
      /**
       * No command code is checked here. A set characteristics command is always built, so this
       * method never returns null and takes no throttle argument.
       */
      public static CCWBuffer setCharacteristicCommand(PPRCSetCharacteristicsFlags commandFlags, String sourceBoxName,
            int sourceLogicalSubsystem, int[] sourceVolumeID, String targetBoxName, int targetLogicalSubsystem,
            int[] targetVolumeID, int sourceLssDeviceType) throws CommandCreationException
      {
         return new PPRCSetCharacteristics(commandFlags.getAllOptionsArray(), CCWUtils.parseEssName(sourceBoxName), sourceLogicalSubsystem,
               sourceVolumeID, CCWUtils.parseEssName(targetBoxName), targetLogicalSubsystem, targetVolumeID,
               sourceLssDeviceType);
      }
}
