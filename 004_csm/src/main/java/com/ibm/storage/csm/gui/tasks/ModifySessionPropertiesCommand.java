/*
 * Applies an edit to a session. The command holds the session and a table of string properties;
 * doWork sends a changed description first, then hands the rest of the table to setSessionOptions.
 * setSessionOptions picks one decoding branch by session type or short name and turns recognised
 * keys into typed Options objects. It then adds practice FlashCopy defaults and two options read
 * for every handled type, and places any zOS association ahead of the rest when a zOS I/O feature
 * was turned on. Everything goes to the session manager in one setOptions call. Failures are
 * recorded on the command through addResult and addException rather than thrown to the caller of
 * doWork.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.options.CyclePeriodOption;
import com.ibm.csm.common.options.ESSFCOptions;
import com.ibm.csm.common.options.EnableAutoRestartOption;
import com.ibm.csm.common.options.EnableChangeVolumeOption;
import com.ibm.csm.common.options.FlashToJournalAfterRecoverOption;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.HyperSwapPriorityOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.MMFailIfTgtOnlineOption;
import com.ibm.csm.common.options.MMHyperswapOptions;
import com.ibm.csm.common.options.MaxCGDrainTimeOption;
import com.ibm.csm.common.options.OpenSwapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.RPOOption;
import com.ibm.csm.common.options.RPOSevereLevelThresholdOption;
import com.ibm.csm.common.options.RPOWarningLevelThresholdOption;
import com.ibm.csm.common.options.RPOXIVOption;
import com.ibm.csm.common.options.ResetSecondaryReserveOption;
import com.ibm.csm.common.options.SVCFCOptions;
import com.ibm.csm.common.options.ScheduleOption;
import com.ibm.csm.common.options.XDCCoordinationIntervalOption;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.options.ZOSSysplexOrSystemName;
import com.ibm.csm.common.policy.flags.CmdFlagOption;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ESSFCFlashCmdOption;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.storage.csm.system.Session;
import com.ibm.storage.csm.system.SessionOptionsHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Command subclass whose outcome is reported only through the inherited addResult and addException
 * calls. A caller reads the recorded results or exceptions after doWork returns, since doWork
 * itself throws nothing.
 */
public class ModifySessionPropertiesCommand extends Command {

  /**
   * Key that doWork removes from the property table before decoding, so the description text is
   * never seen by setSessionOptions or turned into an option.
   */
  private static final String DESCRIPTION_KEY = "description";
  /**
   * Session being edited; its type and short name choose the decoding branch, and its name
   * addresses every server call.
   */
  private Session session = null;
  /**
   * Same table object the constructor received, not a copy, so removing the description entry in
   * doWork also changes the caller's table.
   */
  private Hashtable<String, String> properties = null;

  /**
   * Stores both references as given; nothing is checked here, so a null table or session only
   * fails later inside doWork, where the exception is caught and recorded.
   */
  public ModifySessionPropertiesCommand(Session session, Hashtable<String, String> props) {
    this.session = session;
    properties = props;
  }

  /**
   * Runs the two updates in order, description then options. Any exception ends the work at that
   * point and is logged and recorded. Examples are a NullPointerException when the table has no
   * description entry, or a NumberFormatException or NullPointerException thrown out of
   * setSessionOptions. The refresh and the options result are then skipped.
   */
  @Override
  public void doWork() {
    logger.entry("doWork");
    try {

      // remove both reads and deletes the entry. A missing entry yields null, and the comparison
      // on the next line then throws NullPointerException, so no options are sent either.
      String description = properties.remove(DESCRIPTION_KEY);
      // The comparison ignores letter case, so changing "Prod" to "prod" sends no
      // modifyDescription call.
      if (!description.equalsIgnoreCase(session.getDescription())) {

        logger.debug("doWork", "Updating description for " + session.getSessionName());
        RMCmdResult result = getClient().getSessionMgr().modifyDescription(session.getSessionName(), description);
        addResult(result);
      }

      // Runs whether or not the description changed. It may record its own exception and return
      // null, either when the send fails or when the session type has no branch.
      RMCmdResult result = setSessionOptions(session, properties);
      // Reloads the session's details once both updates have been attempted, including when
      // setSessionOptions returned null without sending anything.
      session.refreshSessionDetails(true);

      // A null result means nothing was sent or the send threw; in the second case the exception
      // is already recorded, so only a real result is added.
      if (result != null) {
        addResult(result);
      }

    } catch (Exception e) {
      logger.error("doWork", e.getMessage(), e);
      addException(e);
    }
    logger.exit("doWork");
  }

  /**
   * Common method for setting session options.
   * 
   * @param session the session for which the options are set.
   * @param options table of session options that need to be set.
   * @return the result of setting the options, or null if nothing was set.
   */
  public RMCmdResult setSessionOptions(Session session, Hashtable<String, String> options) {
    final String METHOD = "setSessionOptions";
    logger.entry("setSessionOptions<" + session.getSessionName() + ">");

    // Stays null unless the final setOptions call returns normally; the early return for an
    // unhandled type also yields null.
    RMCmdResult result = null;
    // Held aside instead of being added straight away, so the end of the method can decide where
    // it goes in the array. The MM and MT branches add the NoAssociation constant directly to the
    // array instead, so that value is never moved to the front.
    ZOSSysplexOrSystemName zosAssociationOption = null;
    // Turned on by the MM, MGM and MT branches when a hardened freeze or HyperSwap capability is
    // enabled, and always by the HSIB branch. The GM branch's hardened freeze leaves it false.
    boolean isIOSFeatureSet = false; // if any of IOS features are set, ZOS association must be set
                                     // first
    // dump the options
    Object[] contents = options.entrySet().toArray(new Object[options.size()]);
    // Hashtable entries print as key=value, so a table with two entries logs as, for example,
    // Options = { rpo=30, schedule=60 }. The order is the table's iteration order, not the order
    // the keys were put in.
    StringBuffer text = new StringBuffer("Options = { ");
    for (int i = 0; i < contents.length; i++) {
      if (i != 0) {
        text.append(", ");
      }
      text.append(contents[i]);
    }
    text.append(" }");
    logger.debug("setSessionOptions<" + session.getSessionName() + ">", text.toString());

    // Declare an array list for adding the options
    ArrayList<Options> optionsArray = new ArrayList<Options>();

    // decode the options
    if (session.getSessionType().equalsIgnoreCase("FC")) {
      // The type tests run in order and the first match wins: FC, MM, the short names GMXIV and
      // GMCVSVC, then the types GM, MGM or MT-MM-GM, HSIB, and MT. Because MT-MM-GM is tested
      // earlier, only other MT-prefixed types reach the last branch. For FC, each flag key turns
      // one FlashCopy command flag on.
      ArrayList<CmdFlagOption> cfos = new ArrayList<CmdFlagOption>();
      // Boolean.valueOf is true only for "true" in any letter case and false for null, so a
      // missing key leaves the flag out. The first three flags are looked up by getText(), the
      // last four by getOptionName().
      if (Boolean.valueOf(options.get(ESSFCFlashCmdOption.INCREMENTAL.getText()))) {
        cfos.add(ESSFCFlashCmdOption.INCREMENTAL);
      }
      if (Boolean.valueOf(options.get(ESSFCFlashCmdOption.PERSISTENT.getText()))) {
        cfos.add(ESSFCFlashCmdOption.PERSISTENT);
      }
      if (Boolean.valueOf(options.get(ESSFCFlashCmdOption.NO_COPY.getText()))) {
        cfos.add(ESSFCFlashCmdOption.NO_COPY);
      }
      if (Boolean.valueOf(options.get(ESSFCFlashCmdOption.ALLOW_PPRC_PRIMARY.getOptionName()))) {
        cfos.add(ESSFCFlashCmdOption.ALLOW_PPRC_PRIMARY);
      }
      if (Boolean.valueOf(options.get(ESSFCFlashCmdOption.PMIR_NO.getOptionName()))) {
        cfos.add(ESSFCFlashCmdOption.PMIR_NO);
      }
      if (Boolean.valueOf(options.get(ESSFCFlashCmdOption.PMIR_PREFERRED.getOptionName()))) {
        cfos.add(ESSFCFlashCmdOption.PMIR_PREFERRED);
      }
      if (Boolean.valueOf(options.get(ESSFCFlashCmdOption.PMIR_REQUIRED.getOptionName()))) {
        cfos.add(ESSFCFlashCmdOption.PMIR_REQUIRED);
      }
      // always enable SEFC and fail FlashCopy if SEFC is out of space
      cfos.add(ESSFCFlashCmdOption.ENABLE_SEFC);
      cfos.add(ESSFCFlashCmdOption.FAIL_FC_SEFC_OUT_OF_SPACE);
      // The array built here feeds both the debug line listing flag names and the CmdFlags
      // constructor below, so both show the same set.
      CmdFlagOption[] cFlagOpts = cfos.toArray(new CmdFlagOption[cfos.size()]);
      StringBuffer debug = new StringBuffer("Options { ");
      for (int i = 0; i < cFlagOpts.length; i++) {
        if (i != 0) {
          debug.append(", ");
        }
        debug.append(cFlagOpts[i].getOptionName());
      }
      debug.append(" }");
      logger.debug("setSessionOptions<" + session.getSessionName() + ">", debug.toString());
      // The flags become the single ESSFCOptions entry for an FC session. It is sent even when no
      // flag key was true, because the two space-efficient flags are always present.
      CmdFlags flags = new CmdFlags(cFlagOpts);
      ESSFCOptions fcOptions = new ESSFCOptions();
      fcOptions.setFlashFlags(flags);
      optionsArray.add(fcOptions);

      // -1 stands for "no rate". It stays when the SVCFC key is missing or not a number: for
      // example "fast" logs an error and sends no SVCFCOptions. A literal "-1" is skipped the same
      // way.
      int copyRate = -1;
      try {
        if (options.get("SVCFC") != null) {
          copyRate = Integer.parseInt(options.get("SVCFC"));
        }
      } catch (NumberFormatException nfe) {
        logger.error("setSessionOptions<" + session.getSessionName() + ">",
            "SVC FC BG Copy Rate " + options.get("SVCFC") + " is not an integer", nfe);
      }
      if (copyRate != -1) {
        logger.debug("setSessionOptions<" + session.getSessionName() + ">",
            "Setting SVC FC BG Copy Rate " + copyRate);
        SVCFCOptions svcFCOption = new SVCFCOptions(copyRate);
        // SVC_INCR is read only once a rate was parsed, so an incremental setting sent without a
        // usable rate is dropped.
        String svcFCIncr = options.get("SVC_INCR");
        if (svcFCIncr != null) {
          logger.debug("setSessionOptions<" + session.getSessionName() + ">",
              "Setting SVC FC Incremental to " + svcFCIncr);
          svcFCOption.setIncremental(Boolean.valueOf(svcFCIncr));
        }
        optionsArray.add(svcFCOption);
      }
    } else if (session.getSessionType().equalsIgnoreCase("MM")) {

      // MM sessions. A present hardened freeze key always sends the option with its boolean value,
      // but only a true value marks an IOS feature.
      String hardenedFreezeOption = options.get("Hardened Freeze");
      if (hardenedFreezeOption != null) {
        logger.debug("setSessionOptions<" + session.getSessionName() + ">",
            "Setting Hardened Freeze Option to " + hardenedFreezeOption);
        if (Boolean.valueOf(hardenedFreezeOption)) {
          optionsArray.add(new ZOSHardenedFreezeOption(true));
          isIOSFeatureSet = true;
        } else {
          optionsArray.add(new ZOSHardenedFreezeOption(false));
        }
      }

      // A present key picks one of two shared constants. "true" in any case gives the stop policy;
      // any other text, such as "yes", gives the go policy.
      String freezeStopText = options.get("FREEZE_AND_STOP");
      if (freezeStopText != null) {
        logger.debug("setSessionOptions<" + session.getSessionName() + ">",
            "Setting Freeze Stop Policy to " + freezeStopText);
        if (Boolean.valueOf(freezeStopText)) {
          optionsArray.add(FreezePolicyOption.FREEZE_AND_STOP_POLICY);
        } else {
          optionsArray.add(FreezePolicyOption.FREEZE_AND_GO_POLICY);
        }
      }

      if (options.get("HyperswapCapable") != null) {

        // Unlike the Boolean.valueOf checks, this test is exact-case, so "TRUE" counts as not
        // capable.
        boolean hsibCapable = options.get("HyperswapCapable").equals("true");

        // Asked once per call; it decides whether an enabled capability may be sent at all.
        boolean hyperswapValid = SessionOptionsHandler.hasZOSConnection();

        if (hsibCapable) {
          isIOSFeatureSet = true;
        }

        // Turning capability off is always sent, while turning it on is sent only with a zOS
        // connection. Capable without a connection sends nothing here, yet isIOSFeatureSet is
        // already true, so a parsed association would still be put first.
        if (hyperswapValid || !hsibCapable) {
          HyperswapOptions hyperswapCapableOption = new HyperswapOptions(hsibCapable);
          optionsArray.add(hyperswapCapableOption);
        }
        if (hyperswapValid && hsibCapable) {
          // The detailed HyperSwap settings go only when all four keys are present and capability
          // was accepted. If any one key is missing, only the capability option is sent.
          if (options.get("HyperswapEnabled") != null
              && options.get("ConfigurationDataLoad") != null
              && options.get("PlannedSwapRecovery") != null
              && options.get("UnplannedSwapRecovery") != null) {

            boolean hyperswapEnabled = options.get("HyperswapEnabled").equals("true");
            boolean confDataLoad = options.get("ConfigurationDataLoad").equals("true");
            boolean plannedSwap = options.get("PlannedSwapRecovery").equals("true");
            boolean unplannedSwap = options.get("UnplannedSwapRecovery").equals("true");

            MMHyperswapOptions hyperswapOptions = new MMHyperswapOptions();
            hyperswapOptions.setHSIBOptions(hyperswapEnabled, confDataLoad, plannedSwap,
                unplannedSwap);
            optionsArray.add(hyperswapOptions);
          }
        }
      }

      // Only set openswap options if the Manage Openswap option is set
      String manageOpenswap = options.get("manageOpenswap");
      // A present manageOpenswap sends both flags even when openswapEnabled is absent;
      // Boolean.valueOf(null) then gives false for the enabled flag.
      if (manageOpenswap != null) {
        String openswapEnabled = options.get("openswapEnabled");
        OpenSwapOptions openswapOptions =
            new OpenSwapOptions(Boolean.valueOf(manageOpenswap), Boolean.valueOf(openswapEnabled));
        optionsArray.add(openswapOptions);
      }

      String zosAssociation = options.get("zosAssociation");
      if (zosAssociation != null) {
        // The value is either "NoAssociation" or kind:name. "SYSPLEX:PLEX1" splits into two parts
        // and yields a sysplex name, and "NoAssociation" gives one part and adds NONE. "SYSPLEX:"
        // also gives one part, because split drops trailing empty strings, and is logged as
        // invalid. Two parts with another first word, such as "LPAR:X", are ignored without a log.
        String[] zosAssociationParts = zosAssociation.split(":");
        if (zosAssociationParts.length != 2) {
          if (zosAssociation.equals("NoAssociation")) {
            optionsArray.add(ZOSSysplexOrSystemName.NONE);
          } else {
            // Invalid ZOS Association value
            logger.error("setSessionOptions<" + session.getSessionName() + ">",
                "Invalid ZOS Association value: " + zosAssociation);
          }
        } else if (zosAssociationParts[0].equals("SYSPLEX")) {
          zosAssociationOption = ZOSSysplexOrSystemName.ZOSSysplexName(zosAssociationParts[1]);
        } else if (zosAssociationParts[0].equals("SYSTEM")) {
          zosAssociationOption = ZOSSysplexOrSystemName.ZOSSystemName(zosAssociationParts[1]);
        }
      }

      // Same copy-rate decoding as the FC branch, plus an optional sequence taken from seqSVCFC.
      // An empty sequence string is treated like a missing one and uses the one-argument
      // constructor.
      if (options.get("SVCFC") != null) {
        int copyRate = -1;
        try {
          copyRate = Integer.parseInt(options.get("SVCFC"));
        } catch (NumberFormatException nfe) {
          logger.error("setSessionOptions<" + session.getSessionName() + ">",
              "SVC FC BG Copy Rate " + options.get("SVCFC") + " is not an integer", nfe);
        }
        if (copyRate != -1) {
          String seq = options.get("seqSVCFC");
          logger.debug("setSessionOptions<" + session.getSessionName() + ">",
              "Setting SVC FC BG Copy Rate " + copyRate + " for sequence " + seq);
          SVCFCOptions svcFCOption = null;
          if (seq != null && !seq.isEmpty()) {
            svcFCOption = new SVCFCOptions(copyRate, seq);
          } else {
            svcFCOption = new SVCFCOptions(copyRate);
          }
          String svcFCIncr = options.get("SVC_INCR");
          if (svcFCIncr != null) {
            logger.debug("setSessionOptions<" + session.getSessionName() + ">",
                "Setting SVC FC Incremental to " + svcFCIncr);
            svcFCOption.setIncremental(Boolean.valueOf(svcFCIncr));
          }
          optionsArray.add(svcFCOption);
        }
      }
    } else if (session.getSessionShortName().equals("GMXIV")) {
      // Matched by short name, so only sessions whose type is not FC or MM get here. Both values
      // go through Integer.parseInt with no catch. A non-numeric rpo or schedule therefore throws
      // NumberFormatException out of this method, nothing is sent, and doWork records it.
      logger.debug(METHOD, "got an XIVGM session");
      String rpo = options.get("rpo");
      String schedule = options.get("schedule");

      logger.debug(METHOD, "rpo = " + rpo + "; schedule = " + schedule);
      // only set if key exists in hash table
      if (rpo != null) {
        optionsArray.add(new RPOXIVOption(Integer.parseInt(rpo)));
      }
      if (schedule != null) {
        // create ScheduleOption
        ScheduleOption so = new ScheduleOption();
        // set schedule value
        so.setSchedule(Integer.parseInt(schedule));
        // add option to optionsArray
        optionsArray.add(so);
      }

    } else if (session.getSessionShortName().equals("GMCVSVC")) {
      // H1-H2 warning threshold. A missing key is logged here, and then parseInt(null) throws
      // NumberFormatException, which is logged again. The value stays -1, so the option is
      // skipped.
      int wltIntervalTimeH1H2 = -1;
      String wltIntervalTimeStringH1H2 =
          options.get("RPO_WARNING_LEVEL_THRESHOLD_h1h2");
      if (wltIntervalTimeStringH1H2 == null) {
        logger.error("setSessionOptions<" + session.getSessionName() + ">",
            "RPO Warning Level Value " + wltIntervalTimeStringH1H2 + " is not an integer");
      }
      try {
        wltIntervalTimeH1H2 = Integer
            .parseInt(options.get("RPO_WARNING_LEVEL_THRESHOLD_h1h2"));
      } catch (NumberFormatException nfe) {
        logger.error("setSessionOptions<" + session.getSessionName() + ">", "RPO Warning Level Value "
            + options.get("RPO_WARNING_LEVEL_THRESHOLD_h1h2") + " is not an integer", nfe);
      }
      if (wltIntervalTimeH1H2 != -1) {
        logger.debug("setSessionOptions<" + session.getSessionName() + ">",
            "Setting RPO Warning Level Value to " + wltIntervalTimeH1H2);
        RPOWarningLevelThresholdOption wltOption =
            new RPOWarningLevelThresholdOption("H1-H2", wltIntervalTimeH1H2);

        // Both H1-H2 threshold options, warning and severe, get setMax(172800) before being added;
        // what the option does with that limit is up to its class.
        wltOption.setMax(172800);
        optionsArray.add(wltOption);
      }

      // Severe threshold for H1-H2, decoded exactly like the warning value above but from its own
      // key.
      int sltIntervalTimeH1H2 = -1;
      String sltIntervalTimeStringH1H2 =
          options.get("RPO_SEVERE_LEVEL_THRESHOLD_h1h2");
      if (sltIntervalTimeStringH1H2 == null) {
        logger.error("setSessionOptions<" + session.getSessionName() + ">",
            "RPO Severe Level Value " + sltIntervalTimeStringH1H2 + " is not an integer");
      }
      try {
        sltIntervalTimeH1H2 = Integer
            .parseInt(options.get("RPO_SEVERE_LEVEL_THRESHOLD_h1h2"));
      } catch (NumberFormatException nfe) {
        logger.error("setSessionOptions<" + session.getSessionName() + ">", "RPO Severe Level Value "
            + options.get("RPO_SEVERE_LEVEL_THRESHOLD_h1h2") + " is not an integer", nfe);
      }
      if (sltIntervalTimeH1H2 != -1) {
        logger.debug("setSessionOptions<" + session.getSessionName() + ">",
            "Setting RPO Severe Level Value to " + sltIntervalTimeH1H2);
        RPOSevereLevelThresholdOption sltOption =
            new RPOSevereLevelThresholdOption("H1-H2", sltIntervalTimeH1H2);

        sltOption.setMax(172800);
        optionsArray.add(sltOption);
      }

      // change volume option
      if (options.get("SVC_CHG_VOL") != null) {
        // Any present value is sent. Boolean.valueOf turns anything other than "true" in any case
        // into false.
        String changeVol = options.get("SVC_CHG_VOL");
        logger.debug("setSessionOptions<" + session.getSessionName() + ">",
            "Setting SVC CV EnableChangeVolume " + changeVol);
        EnableChangeVolumeOption svcEnableChangeVolume =
            new EnableChangeVolumeOption(Boolean.valueOf(changeVol));
        optionsArray.add(svcEnableChangeVolume);
      }

      // automatic restart option with its delay
      if (options.get("SVC_AUTO_RESTART") != null) {
        // The delay is parsed with no catch. SVC_AUTO_RESTART without a numeric SVC_RESTART_DELAY
        // throws NumberFormatException out of this method, whether restart is being turned on or
        // off.
        String autoRestart = options.get("SVC_AUTO_RESTART");
        String restartDelay = options.get("SVC_RESTART_DELAY");
        logger.debug("setSessionOptions<" + session.getSessionName() + ">",
            "Setting SVC EnableAutoRestart option " + autoRestart + ", autoRestartDelay = "
                + restartDelay);
        EnableAutoRestartOption svcEnableAutoRestart = new EnableAutoRestartOption(
            Boolean.valueOf(autoRestart), Integer.parseInt(restartDelay));
        optionsArray.add(svcEnableAutoRestart);
      }

      // Optional cycle period. It is parsed only when present, and an unparsable value leaves -1,
      // so no CyclePeriodOption is sent.
      int cyclePeriod = -1;
      try {
        if (options.get("CYC_PERIOD") != null) {
          cyclePeriod = Integer.parseInt(options.get("CYC_PERIOD"));
        }
      } catch (NumberFormatException nfe) {
        logger.error("setSessionOptions<" + session.getSessionName() + ">",
            "SVC CV CyclePeriod " + options.get("Cycle Period") + " is not an integer", nfe);
      }
      if (cyclePeriod != -1) {
        logger.debug("setSessionOptions<" + session.getSessionName() + ">",
            "Setting SVC CV CyclePeriod " + cyclePeriod);
        CyclePeriodOption svcCyclePeriodOpt = new CyclePeriodOption(cyclePeriod);
        optionsArray.add(svcCyclePeriodOpt);
      }
    } else if (session.getSessionType().equalsIgnoreCase("GM")) {

      // GM sessions. This branch never reads zosAssociation, so zosAssociationOption stays null
      // and no association is sent. Its hardened freeze, unlike in MM and MGM, does not set
      // isIOSFeatureSet.
      String hardenedFreezeOption = options.get("Hardened Freeze");
      if (hardenedFreezeOption != null) {
        logger.debug("setSessionOptions<" + session.getSessionName() + ">",
            "Setting Hardened Freeze Option to " + hardenedFreezeOption);
        if (Boolean.valueOf(hardenedFreezeOption)) {
          optionsArray.add(new ZOSHardenedFreezeOption(true));
        } else {
          optionsArray.add(new ZOSHardenedFreezeOption(false));
        }
      }


      // The h1j2 values are always looked for: drain time, coordination interval, RPO and both
      // thresholds. A missing one is logged, fails to parse, and is skipped. Their options use the
      // constructors without a pair name, while the h2j1 ones name "H2-J1".
      int drainTimeVal = -1;
      String drainTimeString = options.get("drainTimeh1j2");
      if (drainTimeString == null) {
        logger.error("setSessionOptions<" + session.getSessionName() + ">",
            "drainTime Value " + drainTimeString + " is not an integer");
      }
      try {
        drainTimeVal = Integer.parseInt(drainTimeString);
      } catch (NumberFormatException nfe) {
        logger.error("setSessionOptions<" + session.getSessionName() + ">",
            "drainTime Value is not an integer", nfe);
      }
      if (drainTimeVal != -1) {
        logger.debug("setSessionOptions<" + session.getSessionName() + ">",
            "Setting drainTime Value to " + drainTimeVal);
        optionsArray.add(new MaxCGDrainTimeOption(drainTimeVal));
      }

      // Resetting to -1 is needed because the variable is reused. Without it, an unparsable H2-J1
      // value would resend the h1j2 drain time under the H2-J1 pair.
      drainTimeVal = -1;
      // The H2-J1 drain time, interval and RPO are read only when their keys are present, so
      // leaving them out produces no error log.
      drainTimeString = options.get("drainTimeh2j1");
      if (drainTimeString != null) {
        try {
          drainTimeVal = Integer.parseInt(drainTimeString);
        } catch (NumberFormatException nfe) {
          logger.error("CreateSession - setSessionOptions<" + session.getSessionName() + ">",
              "H2-J1 drainTime Value " + drainTimeString + " is not an integer", nfe);
        }
        if (drainTimeVal != -1) {
          logger.debug("CreateSession - setSessionOptions<" + session.getSessionName() + ">",
              "Setting H2-J1 drainTime Value to " + drainTimeVal);
          optionsArray.add(new MaxCGDrainTimeOption("H2-J1", drainTimeVal));
        }
      }

      // Coordination interval for h1j2, with the same missing-key handling as the h1j2 drain time:
      // logged twice and skipped.
      int cIntervalVal = -1;
      String cIntervalString = options.get("cIntervalh1j2");
      if (cIntervalString == null) {
        logger.error("setSessionOptions<" + session.getSessionName() + ">",
            "cIntervalString Value " + cIntervalString + " is not an integer");
      }
      try {
        cIntervalVal = Integer.parseInt(cIntervalString);
      } catch (NumberFormatException nfe) {
        logger.error("setSessionOptions<" + session.getSessionName() + ">",
            "cInterval Value is not an integer", nfe);
      }
      if (cIntervalVal != -1) {
        logger.debug("setSessionOptions<" + session.getSessionName() + ">",
            "Setting cInterval Value to " + cIntervalVal);
        optionsArray.add(new XDCCoordinationIntervalOption(cIntervalVal));
      }

      // Reset before reuse for the same reason as the drain time above.
      cIntervalVal = -1;
      cIntervalString = options.get("cIntervalh2j1");
      if (cIntervalString != null) {
        try {
          cIntervalVal = Integer.parseInt(cIntervalString);
        } catch (NumberFormatException nfe) {
          logger.error("CreateSession - setSessionOptions<" + session.getSessionName() + ">",
              "H2-J1 cInterval Value " + cIntervalString + " is not an integer", nfe);
        }
        if (cIntervalVal != -1) {
          logger.debug("CreateSession - setSessionOptions<" + session.getSessionName() + ">",
              "Setting H2-J1 cInterval Value to " + cIntervalVal);
          optionsArray.add(new XDCCoordinationIntervalOption("H2-J1", cIntervalVal));
        }
      }

      // RPO for h1j2. A missing RPO_h1j2 key is logged and skipped, as with the other h1j2 values.
      int rpoVal = -1;
      String rpoString = options.get("RPO_h1j2");
      if (rpoString == null) {
        logger.error("setSessionOptions<" + session.getSessionName() + ">",
            "RPO Value " + rpoString + " is not an integer");
      }
      try {
        rpoVal = Integer.parseInt(rpoString);
      } catch (NumberFormatException nfe) {
        logger.error("setSessionOptions<" + session.getSessionName() + ">",
            "RPO Value " + options.get("RPO") + " is not an integer", nfe);
      }
      if (rpoVal != -1) {
        logger.debug("setSessionOptions<" + session.getSessionName() + ">",
            "Setting RPO Value to " + rpoVal);
        RPOOption rpoOption = new RPOOption(rpoVal);
        optionsArray.add(rpoOption);
      }

      rpoVal = -1;
      rpoString = options.get("RPO_h2j1");
      if (rpoString != null) {
        try {
          rpoVal = Integer.parseInt(rpoString);
        } catch (NumberFormatException nfe) {
          logger.error("CreateSession - setSessionOptions<" + session.getSessionName() + ">",
              "H2-J1 RPO Value " + rpoString + " is not an integer", nfe);
        }
        if (rpoVal != -1) {
          logger.debug("CreateSession - setSessionOptions<" + session.getSessionName() + ">",
              "Setting H2-J1 RPO Value to " + rpoVal);
          // RPOOption takes the pair name after the value, the reverse of the drain-time and
          // interval constructors, which take the pair name first.
          RPOOption rpoOptionH2J1 = new RPOOption(rpoVal, "H2-J1");
          optionsArray.add(rpoOptionH2J1);
        }
      }

      // support for "warning threshold time"
      int wltIntervalTimeH1J2 = -1;
      // Warning threshold for h1j2, sent through the constructor without a pair name. Each of the
      // four GM threshold keys is decoded independently, so one bad value does not stop the
      // others.
      String wltIntervalTimeStringH1J2 =
          options.get("RPO_WARNING_LEVEL_THRESHOLD_h1j2");
      if (wltIntervalTimeStringH1J2 == null) {
        logger.error("setSessionOptions<" + session.getSessionName() + ">",
            "RPO Warning Level Value " + wltIntervalTimeStringH1J2 + " is not an integer");
      }
      try {
        wltIntervalTimeH1J2 = Integer.parseInt(wltIntervalTimeStringH1J2);
      } catch (NumberFormatException nfe) {
        logger.error("setSessionOptions<" + session.getSessionName() + ">", "RPO Warning Level Value "
            + options.get("RPO_WARNING_LEVEL_THRESHOLD_h2j1")
            + " is not an integer", nfe);
      }
      if (wltIntervalTimeH1J2 != -1) {
        logger.debug("setSessionOptions<" + session.getSessionName() + ">",
            "Setting RPO Warning Level Value to " + wltIntervalTimeH1J2);
        RPOWarningLevelThresholdOption wltOption =
            new RPOWarningLevelThresholdOption(wltIntervalTimeH1J2);
        optionsArray.add(wltOption);
      }
      // Unlike the other H2-J1 values, the H2-J1 thresholds are read even when their keys are
      // absent, so a missing key logs errors and is then skipped.
      int wltIntervalTimeH2J1 = -1;
      String wltIntervalTimeStringH2J1 =
          options.get("RPO_WARNING_LEVEL_THRESHOLD_h2j1");
      if (wltIntervalTimeStringH2J1 == null) {
        logger.error("setSessionOptions<" + session.getSessionName() + ">",
            "RPO Warning Level Value " + wltIntervalTimeStringH2J1 + " is not an integer");
      }
      try {
        wltIntervalTimeH2J1 = Integer.parseInt(
            options.get("RPO_WARNING_LEVEL_THRESHOLD_h2j1"));
      } catch (NumberFormatException nfe) {
        logger.error("setSessionOptions<" + session.getSessionName() + ">", "RPO Warning Level Value "
            + options.get("RPO_WARNING_LEVEL_THRESHOLD_h2j1")
            + " is not an integer", nfe);
      }
      if (wltIntervalTimeH2J1 != -1) {
        logger.debug("setSessionOptions<" + session.getSessionName() + ">",
            "Setting RPO Warning Level Value to " + wltIntervalTimeH2J1);
        RPOWarningLevelThresholdOption wltOption =
            new RPOWarningLevelThresholdOption("H2-J1", wltIntervalTimeH2J1);
        optionsArray.add(wltOption);
      }

      // support for severe level time
      int sltIntervalTimeH1J2 = -1;
      // Severe threshold for h1j2, decoded like the warning value above and sent without a pair
      // name.
      String sltIntervalTimeStringH1J2 =
          options.get("RPO_SEVERE_LEVEL_THRESHOLD_h1j2");
      if (sltIntervalTimeStringH1J2 == null) {
        logger.error("setSessionOptions<" + session.getSessionName() + ">",
            "RPO Severe Level Value " + sltIntervalTimeStringH1J2 + " is not an integer");
      }
      try {
        sltIntervalTimeH1J2 = Integer.parseInt(sltIntervalTimeStringH1J2);
      } catch (NumberFormatException nfe) {
        logger.error("setSessionOptions<" + session.getSessionName() + ">", "RPO Severe Level Value "
            + options.get("RPO_SEVERE_LEVEL_THRESHOLD_h2j1")
            + " is not an integer", nfe);
      }
      if (sltIntervalTimeH1J2 != -1) {
        logger.debug("setSessionOptions<" + session.getSessionName() + ">",
            "Setting RPO Severe Level Value to " + sltIntervalTimeH1J2);
        RPOSevereLevelThresholdOption sltOption =
            new RPOSevereLevelThresholdOption(sltIntervalTimeH1J2);
        optionsArray.add(sltOption);
      }
      // Severe threshold for H2-J1, which is always looked for, as with the H2-J1 warning
      // threshold.
      int sltIntervalTimeH2J1 = -1;
      String sltIntervalTimeStringH2J1 =
          options.get("RPO_SEVERE_LEVEL_THRESHOLD_h2j1");
      if (sltIntervalTimeStringH2J1 == null) {
        logger.error("setSessionOptions<" + session.getSessionName() + ">",
            "RPO Severe Level Value " + sltIntervalTimeStringH2J1 + " is not an integer");
      }
      try {
        sltIntervalTimeH2J1 = Integer.parseInt(
            options.get("RPO_SEVERE_LEVEL_THRESHOLD_h2j1"));
      } catch (NumberFormatException nfe) {
        logger.error("setSessionOptions<" + session.getSessionName() + ">", "RPO Severe Level Value "
            + options.get("RPO_SEVERE_LEVEL_THRESHOLD_h2j1")
            + " is not an integer", nfe);
      }
      if (sltIntervalTimeH2J1 != -1) {
        logger.debug("setSessionOptions<" + session.getSessionName() + ">",
            "Setting RPO Severe Level Value to " + sltIntervalTimeH2J1);
        RPOSevereLevelThresholdOption sltOption =
            new RPOSevereLevelThresholdOption("H2-J1", sltIntervalTimeH2J1);
        optionsArray.add(sltOption);
      }

      // re-flash journal after recover option
      if (options.get("Re-flash journal after recover") != null) {
        // Boolean.parseBoolean, like Boolean.valueOf, is true only for "true" in any letter case.
        String str = options.get("Re-flash journal after recover");
        logger.debug("setSessionOptions", "Got a Reflash after recover option = " + str);

        boolean value = Boolean.parseBoolean(str);
        FlashToJournalAfterRecoverOption opt = new FlashToJournalAfterRecoverOption(value);
        optionsArray.add(opt);
      }

      // Same copy-rate, sequence and incremental decoding as the MM branch.
      if (options.get("SVCFC") != null) {
        int copyRate = -1;
        try {
          copyRate = Integer.parseInt(options.get("SVCFC"));
        } catch (NumberFormatException nfe) {
          logger.error("setSessionOptions<" + session.getSessionName() + ">",
              "SVC FC BG Copy Rate " + options.get("SVCFC") + " is not an integer", nfe);
        }
        if (copyRate != -1) {
          String seq = options.get("seqSVCFC");
          logger.debug("setSessionOptions<" + session.getSessionName() + ">",
              "Setting SVC FC BG Copy Rate " + copyRate + " for sequence " + seq);
          SVCFCOptions svcFCOption = null;
          if (seq != null && !seq.isEmpty()) {
            svcFCOption = new SVCFCOptions(copyRate, seq);
          } else {
            svcFCOption = new SVCFCOptions(copyRate);
          }
          String svcFCIncr = options.get("SVC_INCR");
          if (svcFCIncr != null) {
            logger.debug("setSessionOptions<" + session.getSessionName() + ">",
                "Setting SVC FC Incremental to " + svcFCIncr);
            svcFCOption.setIncremental(Boolean.valueOf(svcFCIncr));
          }
          optionsArray.add(svcFCOption);
        }
      }

      // automatic restart option with its delay
      if (options.get("SVC_AUTO_RESTART") != null) {
        // As in the GMCVSVC branch, the delay is parsed with no catch, so a missing or non-numeric
        // SVC_RESTART_DELAY throws out of this method.
        String autoRestart = options.get("SVC_AUTO_RESTART");
        String restartDelay = options.get("SVC_RESTART_DELAY");
        logger.debug("setSessionOptions<" + session.getSessionName() + ">",
            "Setting SVC EnableAutoRestart option " + autoRestart + ", autoRestartDelay = "
                + restartDelay);
        EnableAutoRestartOption svcEnableAutoRestart = new EnableAutoRestartOption(
            Boolean.valueOf(autoRestart), Integer.parseInt(restartDelay));
        optionsArray.add(svcEnableAutoRestart);
      }
    } else if (session.getSessionType().equalsIgnoreCase("MGM")
        || session.getSessionType().equalsIgnoreCase("MT-MM-GM")) {

      // MGM and MT-MM-GM sessions. The H1-J3 and H2-J3 pairs are treated as always present, and
      // the H3-J1 and H3-J2 pairs as optional.
      String hardenedFreezeOption = options.get("Hardened Freeze");
      if (hardenedFreezeOption != null) {
        logger.debug("setSessionOptions<" + session.getSessionName() + ">",
            "Setting Hardened Freeze Option to " + hardenedFreezeOption);
        if (Boolean.valueOf(hardenedFreezeOption)) {
          optionsArray.add(new ZOSHardenedFreezeOption(true));
          isIOSFeatureSet = true;
        } else {
          optionsArray.add(new ZOSHardenedFreezeOption(false));
        }
      }

      // re-flash journal after recover option
      if (options.get("Re-flash journal after recover") != null) {
        String str = options.get("Re-flash journal after recover");
        logger.debug("setSessionOptions", "Got a Reflash after recover option = " + str);

        boolean value = Boolean.parseBoolean(str);
        FlashToJournalAfterRecoverOption opt = new FlashToJournalAfterRecoverOption(value);
        optionsArray.add(opt);
      }

      int rpo_h1j3 = -1;
      int rpo_h2j3 = -1;
      int rpo_h3j1 = -1;
      int rpo_h3j2 = -1;
      // Keys are parsed two per try, so one failure also leaves its partner at -1. For example, if
      // RPO_h1j3 is missing, parseInt(null) throws and RPO_h2j3 is never parsed.
      try {
        rpo_h1j3 = Integer.parseInt(options.get("RPO_h1j3"));
        rpo_h2j3 = Integer.parseInt(options.get("RPO_h2j3"));
      } catch (NumberFormatException nfe) {
        logger.error("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">",
            "RPO Value " + options.get("RPO") + " is not an integer", nfe);
      }
      try {
        rpo_h3j1 = Integer.parseInt(options.get("RPO_h3j1"));
        rpo_h3j2 = Integer.parseInt(options.get("RPO_h3j2"));
      } catch (NumberFormatException nfe) {
        logger.error("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">",
            "RPO Value " + options.get("RPO") + " is not an integer", nfe);
      }
      logger.debug("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">",
          "Setting H1J3 RPO to " + rpo_h1j3);
      logger.debug("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">",
          "Setting H2J3 RPO to " + rpo_h2j3);
      // The H1-J3 and H2-J3 RPO options are added without a -1 check, so a value that failed to
      // parse is sent as -1. The H3 pairs below are added only when parsed.
      RPOOption rpoOptionh1j3 = new RPOOption(rpo_h1j3, "H1-J3");
      RPOOption rpoOptionh2j3 = new RPOOption(rpo_h2j3, "H2-J3");
      optionsArray.add(rpoOptionh1j3);
      optionsArray.add(rpoOptionh2j3);
      if (rpo_h3j1 != -1) {
        logger.debug("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">",
            "Setting H3J1 RPO to " + rpo_h3j1);
        RPOOption rpoOptionh3j1 = new RPOOption(rpo_h3j1, "H3-J1");
        optionsArray.add(rpoOptionh3j1);
      }
      if (rpo_h3j2 != -1) {
        logger.debug("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">",
            "Setting H3J2 RPO to " + rpo_h3j2);
        RPOOption rpoOptionh3j2 = new RPOOption(rpo_h3j2, "H3-J2");
        optionsArray.add(rpoOptionh3j2);
      }

      // support for "warning threshold time"
      int wlt_h1j3 = -1;
      int wlt_h2j3 = -1;
      int wlt_h3j1 = -1;
      int wlt_h3j2 = -1;
      // Same two-per-try scheme as the RPO values. The H1-J3 and H2-J3 warning thresholds are sent
      // regardless, and the H3 ones only when parsed.
      try {
        wlt_h1j3 = Integer
            .parseInt(options.get("RPO_WARNING_LEVEL_THRESHOLD_h1j3"));
        wlt_h2j3 = Integer
            .parseInt(options.get("RPO_WARNING_LEVEL_THRESHOLD_h2j3"));
      } catch (NumberFormatException nfe) {
        logger.error("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">",
            "RPO Warning Level Threshold Value " + options.get("RPO_WARNING_LEVEL_THRESHOLD")
                + " is not an integer", nfe);
      }
      try {
        wlt_h3j1 = Integer
            .parseInt(options.get("RPO_WARNING_LEVEL_THRESHOLD_h3j1"));
        wlt_h3j2 = Integer
            .parseInt(options.get("RPO_WARNING_LEVEL_THRESHOLD_h3j2"));
      } catch (NumberFormatException nfe) {
        logger.error("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">",
            "RPO Warning Level Threshold Value " + options.get("RPO_WARNING_LEVEL_THRESHOLD")
                + " is not an integer", nfe);
      }
      logger.debug("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">",
          "Setting H1J3 RPOWarningLevelThreshold to " + wlt_h1j3);
      logger.debug("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">",
          "Setting H2J3 RPOWarningLevelThreshold to " + wlt_h2j3);
      RPOWarningLevelThresholdOption wltOptionh1j3 =
          new RPOWarningLevelThresholdOption("H1-J3", wlt_h1j3);
      RPOWarningLevelThresholdOption wltOptionh2j3 =
          new RPOWarningLevelThresholdOption("H2-J3", wlt_h2j3);
      optionsArray.add(wltOptionh1j3);
      optionsArray.add(wltOptionh2j3);
      if (wlt_h3j1 != -1) {
        logger.debug("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">",
            "Setting H3J1 RPOWarningLevelThreshold to " + wlt_h3j1);
        RPOWarningLevelThresholdOption wltOptionh3j1 =
            new RPOWarningLevelThresholdOption("H3-J1", wlt_h3j1);
        optionsArray.add(wltOptionh3j1);
      }
      if (wlt_h3j2 != -1) {
        logger.debug("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">",
            "Setting H3J2 RPOWarningLevelThreshold to " + wlt_h3j2);
        RPOWarningLevelThresholdOption wltOptionh3j2 =
            new RPOWarningLevelThresholdOption("H3-J2", wlt_h3j2);
        optionsArray.add(wltOptionh3j2);
      }

      // support for severe level time
      int slt_h1j3 = -1;
      int slt_h2j3 = -1;
      int slt_h3j1 = -1;
      int slt_h3j2 = -1;
      // Severe thresholds follow the same pattern. A bad or missing key also leaves its partner in
      // the same try at -1.
      try {
        slt_h1j3 = Integer
            .parseInt(options.get("RPO_SEVERE_LEVEL_THRESHOLD_h1j3"));
        slt_h2j3 = Integer
            .parseInt(options.get("RPO_SEVERE_LEVEL_THRESHOLD_h2j3"));
      } catch (NumberFormatException nfe) {
        logger.error("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">",
            "RPO Severe Level Threshold Value " + options.get("RPO_SEVERE_LEVEL_THRESHOLD")
                + " is not an integer", nfe);
      }
      try {
        slt_h3j1 = Integer
            .parseInt(options.get("RPO_SEVERE_LEVEL_THRESHOLD_h3j1"));
        slt_h3j2 = Integer
            .parseInt(options.get("RPO_SEVERE_LEVEL_THRESHOLD_h3j2"));
      } catch (NumberFormatException nfe) {
        logger.error("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">",
            "RPO Severe Level Threshold Value " + options.get("RPO_SEVERE_LEVEL_THRESHOLD")
                + " is not an integer", nfe);
      }
      logger.debug("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">",
          "Setting H1J3 RPOSevereLevelThreshold to " + slt_h1j3);
      logger.debug("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">",
          "Setting H2J3 RPOSevereLevelThreshold to " + slt_h2j3);
      RPOSevereLevelThresholdOption sltOptionh1j3 =
          new RPOSevereLevelThresholdOption("H1-J3", slt_h1j3);
      RPOSevereLevelThresholdOption sltOptionh2j3 =
          new RPOSevereLevelThresholdOption("H2-J3", slt_h2j3);
      optionsArray.add(sltOptionh1j3);
      optionsArray.add(sltOptionh2j3);
      if (slt_h3j1 != -1) {
        logger.debug("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">",
            "Setting H3J1 RPOSevereLevelThreshold to " + slt_h3j1);
        RPOSevereLevelThresholdOption sltOptionh3j1 =
            new RPOSevereLevelThresholdOption("H3-J1", slt_h3j1);
        optionsArray.add(sltOptionh3j1);
      }
      if (slt_h3j2 != -1) {
        logger.debug("ModifySessionProperties - setSessionOptions<" + session.getSessionName() + ">",
            "Setting H3J2 RPOSevereLevelThreshold to " + slt_h3j2);
        RPOSevereLevelThresholdOption sltOptionh3j2 =
            new RPOSevereLevelThresholdOption("H3-J2", slt_h3j2);
        optionsArray.add(sltOptionh3j2);
      }

      // The H1-J3 drain time is always looked for and logs an error when absent. The H2-J3, H3-J1
      // and H3-J2 drain times are read only when present, each resetting drainTimeVal first.
      int drainTimeVal = -1;
      String drainTimeString = options.get("drainTimeh1j3");
      if (drainTimeString == null) {
        logger.error("setSessionOptions<" + session.getSessionName() + ">",
            "drainTime Value " + drainTimeString + " is not an integer");
      }
      try {
        drainTimeVal = Integer.parseInt(drainTimeString);
      } catch (NumberFormatException nfe) {
        logger.error("setSessionOptions<" + session.getSessionName() + ">",
            "drainTime Value is not an integer", nfe);
      }
      if (drainTimeVal != -1) {
        logger.debug("setSessionOptions<" + session.getSessionName() + ">",
            "Setting drainTime Value to " + drainTimeVal);
        optionsArray.add(new MaxCGDrainTimeOption("H1-J3", drainTimeVal));
      }

      drainTimeVal = -1;
      drainTimeString = options.get("drainTimeh2j3");
      if (drainTimeString != null) {
        try {
          drainTimeVal = Integer.parseInt(drainTimeString);
        } catch (NumberFormatException nfe) {
          logger.error("CreateSession - setSessionOptions<" + session.getSessionName() + ">",
              "H2-J3 drainTime Value " + drainTimeString + " is not an integer", nfe);
        }
        if (drainTimeVal != -1) {
          logger.debug("CreateSession - setSessionOptions<" + session.getSessionName() + ">",
              "Setting H2-J3 drainTime Value to " + drainTimeVal);
          optionsArray.add(new MaxCGDrainTimeOption("H2-J3", drainTimeVal));
        }
      }
      drainTimeVal = -1;
      drainTimeString = options.get("drainTimeh3j1");
      if (drainTimeString != null) {
        try {
          drainTimeVal = Integer.parseInt(drainTimeString);
        } catch (NumberFormatException nfe) {
          logger.error("CreateSession - setSessionOptions<" + session.getSessionName() + ">",
              "H3-J1 drainTime Value " + drainTimeString + " is not an integer", nfe);
        }
        if (drainTimeVal != -1) {
          logger.debug("CreateSession - setSessionOptions<" + session.getSessionName() + ">",
              "Setting H3-J1 drainTime Value to " + drainTimeVal);
          optionsArray.add(new MaxCGDrainTimeOption("H3-J1", drainTimeVal));
        }
      }
      drainTimeVal = -1;
      drainTimeString = options.get("drainTimeh3j2");
      if (drainTimeString != null) {
        try {
          drainTimeVal = Integer.parseInt(drainTimeString);
        } catch (NumberFormatException nfe) {
          logger.error("CreateSession - setSessionOptions<" + session.getSessionName() + ">",
              "H3-J2 drainTime Value " + drainTimeString + " is not an integer", nfe);
        }
        if (drainTimeVal != -1) {
          logger.debug("CreateSession - setSessionOptions<" + session.getSessionName() + ">",
              "Setting H3-J2 drainTime Value to " + drainTimeVal);
          optionsArray.add(new MaxCGDrainTimeOption("H3-J2", drainTimeVal));
        }
      }

      // Coordination intervals follow the drain-time pattern: H1-J3 is always looked for, and the
      // other three pairs only when their keys exist.
      int cIntervalVal = -1;
      String cIntervalString = options.get("cIntervalh1j3");
      if (cIntervalString == null) {
        logger.error("setSessionOptions<" + session.getSessionName() + ">",
            "cIntervalString Value " + cIntervalString + " is not an integer");
      }
      try {
        cIntervalVal = Integer.parseInt(cIntervalString);
      } catch (NumberFormatException nfe) {
        logger.error("setSessionOptions<" + session.getSessionName() + ">",
            "cInterval Value is not an integer", nfe);
      }
      if (cIntervalVal != -1) {
        logger.debug("setSessionOptions<" + session.getSessionName() + ">",
            "Setting cInterval Value to " + cIntervalVal);
        optionsArray.add(new XDCCoordinationIntervalOption("H1-J3", cIntervalVal));
      }

      cIntervalVal = -1;
      cIntervalString = options.get("cIntervalh2j3");
      if (cIntervalString != null) {
        try {
          cIntervalVal = Integer.parseInt(cIntervalString);
        } catch (NumberFormatException nfe) {
          logger.error("CreateSession - setSessionOptions<" + session.getSessionName() + ">",
              "H2-J3 cInterval Value " + cIntervalString + " is not an integer", nfe);
        }
        if (cIntervalVal != -1) {
          logger.debug("CreateSession - setSessionOptions<" + session.getSessionName() + ">",
              "Setting H2-J3 cInterval Value to " + cIntervalVal);
          optionsArray.add(new XDCCoordinationIntervalOption("H2-J3", cIntervalVal));
        }
      }

      cIntervalVal = -1;
      cIntervalString = options.get("cIntervalh3j1");
      if (cIntervalString != null) {
        try {
          cIntervalVal = Integer.parseInt(cIntervalString);
        } catch (NumberFormatException nfe) {
          logger.error("CreateSession - setSessionOptions<" + session.getSessionName() + ">",
              "H3-J1 cInterval Value " + cIntervalString + " is not an integer", nfe);
        }
        if (cIntervalVal != -1) {
          logger.debug("CreateSession - setSessionOptions<" + session.getSessionName() + ">",
              "Setting H3-J1 cInterval Value to " + cIntervalVal);
          optionsArray.add(new XDCCoordinationIntervalOption("H3-J1", cIntervalVal));
        }
      }

      cIntervalVal = -1;
      cIntervalString = options.get("cIntervalh3j2");
      if (cIntervalString != null) {
        try {
          cIntervalVal = Integer.parseInt(cIntervalString);
        } catch (NumberFormatException nfe) {
          logger.error("CreateSession - setSessionOptions<" + session.getSessionName() + ">",
              "H3-J2 cInterval Value " + cIntervalString + " is not an integer", nfe);
        }
        if (cIntervalVal != -1) {
          logger.debug("CreateSession - setSessionOptions<" + session.getSessionName() + ">",
              "Setting H3-J2 cInterval Value to " + cIntervalVal);
          optionsArray.add(new XDCCoordinationIntervalOption("H3-J2", cIntervalVal));
        }
      }

      // Same stop-or-go choice as in the MM branch, sent as one shared constant for the whole
      // session.
      String freezeStopText = options.get("FREEZE_AND_STOP");
      if (freezeStopText != null) {
        logger.debug("setSessionOptions<" + session.getSessionName() + ">",
            "Setting Freeze Stop Policy to " + freezeStopText);
        if (Boolean.valueOf(freezeStopText)) {
          optionsArray.add(FreezePolicyOption.FREEZE_AND_STOP_POLICY);
        } else {
          optionsArray.add(FreezePolicyOption.FREEZE_AND_GO_POLICY);
        }
      }

      if (options.get("HyperswapCapable") != null) {

        // Here the capability is sent without the zOS connection check used in the MM and MT
        // branches, both when it is on and when it is off.
        boolean hsibCapable = options.get("HyperswapCapable").equals("true");

        HyperswapOptions hyperswapCapableOption = new HyperswapOptions(hsibCapable);
        optionsArray.add(hyperswapCapableOption);

        if (hsibCapable) {
          isIOSFeatureSet = true;
        }

        if (hsibCapable) {
          if (options.get("HyperswapEnabled") != null
              && options.get("ConfigurationDataLoad") != null
              && options.get("PlannedSwapRecovery") != null
              && options.get("UnplannedSwapRecovery") != null) {

            boolean hyperswapEnabled = options.get("HyperswapEnabled").equals("true");
            boolean confDataLoad = options.get("ConfigurationDataLoad").equals("true");
            boolean plannedSwap = options.get("PlannedSwapRecovery").equals("true");
            boolean unplannedSwap = options.get("UnplannedSwapRecovery").equals("true");

            MMHyperswapOptions hyperswapOptions = new MMHyperswapOptions();
            hyperswapOptions.setHSIBOptions(hyperswapEnabled, confDataLoad, plannedSwap,
                unplannedSwap);
            optionsArray.add(hyperswapOptions);
          }
        }
      }

      // Unlike the MM and MT branches, NoAssociation is stored in zosAssociationOption, so it is
      // moved to the front when an IOS feature is on.
      String zosAssociation = options.get("zosAssociation");
      if (zosAssociation != null) {
        String[] zosAssociationParts = zosAssociation.split(":");
        if (zosAssociationParts.length != 2) {
          if (zosAssociation.equals("NoAssociation")) {
            zosAssociationOption = ZOSSysplexOrSystemName.NONE;
          } else {
            // Invalid ZOS Association value
            logger.error("setSessionOptions<" + session.getSessionName() + ">",
                "Invalid ZOS Association value: " + zosAssociation);
          }
        } else if (zosAssociationParts[0].equals("SYSPLEX")) {
          zosAssociationOption = ZOSSysplexOrSystemName.ZOSSysplexName(zosAssociationParts[1]);
        } else if (zosAssociationParts[0].equals("SYSTEM")) {
          zosAssociationOption = ZOSSysplexOrSystemName.ZOSSystemName(zosAssociationParts[1]);
        }
      }

      String name = session.getSessionShortName();
      // For the two practice short names, an H3-I3 FlashCopy option is built with NO_COPY and
      // INCREMENTAL defaults and then given flags from the request. A flag key that is missing or
      // not "true" leaves that flag out of the list passed to setFlashFlags.
      boolean isPractice = name.equals("MGMPracticeOneSite") || name.equals("MT_MM_GMPractice");
      if (isPractice) {
        // set default options for practice session.
        CmdFlagOption[] tmpOpts = new CmdFlagOption[] {ESSFCFlashCmdOption.NO_COPY,
            ESSFCFlashCmdOption.INCREMENTAL};
        ESSFCOptions fcOptions = new ESSFCOptions("H3-I3", tmpOpts);
        ArrayList<CmdFlagOption> cfos = new ArrayList<CmdFlagOption>();
        if (Boolean.valueOf(options.get(ESSFCFlashCmdOption.NO_COPY.getText()))) {
          cfos.add(ESSFCFlashCmdOption.NO_COPY);
        }
        if (Boolean.valueOf(options.get(ESSFCFlashCmdOption.INCREMENTAL.getText()))) {
          cfos.add(ESSFCFlashCmdOption.INCREMENTAL);
        }
        CmdFlagOption[] cFlagOpts =
            cfos.toArray(new CmdFlagOption[cfos.size()]);
        CmdFlags flags = new CmdFlags(cFlagOpts);
        fcOptions.setFlashFlags(flags);
        optionsArray.add(fcOptions);
      }

    } else if (session.getSessionType().equalsIgnoreCase("HSIB")) {
      // HSIB sessions. All four keys are required: each value is read with equals, so a missing
      // key throws NullPointerException out of this method, and doWork records it.
      boolean hyperswapEnabled = options.get("HyperswapEnabled").equals("true");
      boolean confDataLoad = options.get("ConfigurationDataLoad").equals("true");
      boolean plannedSwap = options.get("PlannedSwapRecovery").equals("true");
      boolean unplannedSwap = options.get("UnplannedSwapRecovery").equals("true");

      MMHyperswapOptions hyperswapOptions = new MMHyperswapOptions();
      hyperswapOptions.setHSIBOptions(hyperswapEnabled, confDataLoad, plannedSwap, unplannedSwap);
      // HSIB always counts as an IOS feature, so any association parsed below is put at the front
      // of the array.
      isIOSFeatureSet = true;

      String zosAssociation = options.get("zosAssociation");
      if (zosAssociation != null) {
        String[] zosAssociationParts = zosAssociation.split(":");
        if (zosAssociationParts.length != 2) {
          if (zosAssociation.equals("NoAssociation")) {
            zosAssociationOption = ZOSSysplexOrSystemName.NONE;
          } else {
            // Invalid ZOS Association value
            logger.error("setSessionOptions<" + session.getSessionName() + ">",
                "Invalid ZOS Association value: " + zosAssociation);
          }
        } else if (zosAssociationParts[0].equals("SYSPLEX")) {
          zosAssociationOption = ZOSSysplexOrSystemName.ZOSSysplexName(zosAssociationParts[1]);
        } else if (zosAssociationParts[0].equals("SYSTEM")) {
          zosAssociationOption = ZOSSysplexOrSystemName.ZOSSystemName(zosAssociationParts[1]);
        }
      }

      // Added after the association is parsed. Its order relative to the association is settled at
      // the end, where the association is inserted at index 0.
      optionsArray.add(hyperswapOptions);
    } else if (session.getSessionType().equalsIgnoreCase("MT")
        || session.getSessionType().startsWith("MT")) {
      // set failIfTgtOnline option value
      String failTgtOnline = options.get("FAIL_IF_TGT_ONLINE");
      // MT-prefixed types. Each boolean key becomes one option for each of the pairs H1-H2, H1-H3
      // and H2-H3, all with the same value.
      if (failTgtOnline != null) {
        if (Boolean.valueOf(failTgtOnline)) {
          optionsArray.add(new MMFailIfTgtOnlineOption("H1-H2", true));
          optionsArray.add(new MMFailIfTgtOnlineOption("H1-H3", true));
          optionsArray.add(new MMFailIfTgtOnlineOption("H2-H3", true));
        } else {
          optionsArray.add(new MMFailIfTgtOnlineOption("H1-H2", false));
          optionsArray.add(new MMFailIfTgtOnlineOption("H1-H3", false));
          optionsArray.add(new MMFailIfTgtOnlineOption("H2-H3", false));
        }
      }

      // set resetSecondaryReserve Option value
      String resetReserveValue = options.get("RESET_SECONDARY_RESERVE");
      // Same per-pair pattern for the reserve reset; a present key sends all three pairs.
      if (resetReserveValue != null) {
        if (Boolean.valueOf(resetReserveValue)) {
          optionsArray.add(new ResetSecondaryReserveOption("H1-H2", true));
          optionsArray.add(new ResetSecondaryReserveOption("H1-H3", true));
          optionsArray.add(new ResetSecondaryReserveOption("H2-H3", true));
        } else {
          optionsArray.add(new ResetSecondaryReserveOption("H1-H2", false));
          optionsArray.add(new ResetSecondaryReserveOption("H1-H3", false));
          optionsArray.add(new ResetSecondaryReserveOption("H2-H3", false));
        }
      }

      String freezeStopText = options.get("FREEZE_AND_STOP");
      // Freeze policy per pair, built through the constructor with pair names rather than the
      // shared constants used in the MM and MGM branches.
      if (freezeStopText != null) {
        logger.debug("setSessionOptions<" + session.getSessionName() + ">",
            "Setting Freeze Stop Policy to " + freezeStopText);
        if (Boolean.valueOf(freezeStopText)) {
          optionsArray.add(new FreezePolicyOption("H1-H2", true));
          optionsArray.add(new FreezePolicyOption("H1-H3", true));
          optionsArray.add(new FreezePolicyOption("H2-H3", true));
        } else {
          optionsArray.add(new FreezePolicyOption("H1-H2", false));
          optionsArray.add(new FreezePolicyOption("H1-H3", false));
          optionsArray.add(new FreezePolicyOption("H2-H3", false));
        }
      }

      String zosAssociation = options.get("zosAssociation");
      if (zosAssociation != null) {
        // As in the MM branch, NoAssociation is added straight to the array, while sysplex or
        // system names go through zosAssociationOption.
        String[] zosAssociationParts = zosAssociation.split(":");
        if (zosAssociationParts.length != 2) {
          if (zosAssociation.equals("NoAssociation")) {
            optionsArray.add(ZOSSysplexOrSystemName.NONE);
          } else {
            // Invalid ZOS Association value
            logger.error("setSessionOptions<" + session.getSessionName() + ">",
                "Invalid ZOS Association value: " + zosAssociation);
          }
        } else if (zosAssociationParts[0].equals("SYSPLEX")) {
          zosAssociationOption = ZOSSysplexOrSystemName.ZOSSysplexName(zosAssociationParts[1]);
        } else if (zosAssociationParts[0].equals("SYSTEM")) {
          zosAssociationOption = ZOSSysplexOrSystemName.ZOSSystemName(zosAssociationParts[1]);
        }
      }

      // set the Hyperswap Site Selection options
      String hyperswapSiteSelection = options.get("hyperswapPriorityOption");
      String hyperswapSitePriority = options.get("hyperswapPriority");
      // Both keys are needed. The priority string is split on colons and its part count sizes the
      // option, so "A:B:C" gives a list of three and HyperSwapPriorityOption(3).
      // hyperswapPriorityOption is read as a boolean for letting IOS choose the target site.
      if (hyperswapSiteSelection != null && hyperswapSitePriority != null) {
        List<String> rolePriority = Arrays.asList(hyperswapSitePriority.split(":"));
        HyperSwapPriorityOption hyperSwapPriorityOption = new HyperSwapPriorityOption(rolePriority.size());
        hyperSwapPriorityOption.setSitesInPriorityOrder(rolePriority);
        hyperSwapPriorityOption.setAllowIOSToDetermineTargetSite(Boolean.valueOf(hyperswapSiteSelection));
        optionsArray.add(hyperSwapPriorityOption);
      }


      // set zOS Hardened Freeze Options
      String hardenedFreezeOptionh1h2 = options.get("enableHardenedFreezeh1h2");
      // Hardened freeze per pair, each from its own key. Any enabled pair marks an IOS feature,
      // and a disabled pair is still sent as false.
      if (hardenedFreezeOptionh1h2 != null) {
        logger.debug("setSessionOptions<" + session.getSessionName() + ">",
            "Setting Hardened Freeze Option to " + hardenedFreezeOptionh1h2);
        if (Boolean.valueOf(hardenedFreezeOptionh1h2)) {
          optionsArray.add(new ZOSHardenedFreezeOption("H1-H2", true));
          isIOSFeatureSet = true;
        } else {
          optionsArray.add(new ZOSHardenedFreezeOption("H1-H2", false));
        }
      }

      // set zOS Hardened Freeze Options
      String hardenedFreezeOptionh1h3 = options.get("enableHardenedFreezeh1h3");
      if (hardenedFreezeOptionh1h3 != null) {
        logger.debug("setSessionOptions<" + session.getSessionName() + ">",
            "Setting Hardened Freeze Option to " + hardenedFreezeOptionh1h3);
        if (Boolean.valueOf(hardenedFreezeOptionh1h3)) {
          optionsArray.add(new ZOSHardenedFreezeOption("H1-H3", true));
          isIOSFeatureSet = true;
        } else {
          optionsArray.add(new ZOSHardenedFreezeOption("H1-H3", false));
        }
      }

      // set zOS Hardened Freeze Options
      String hardenedFreezeOptionh2h3 = options.get("enableHardenedFreezeh2h3");
      if (hardenedFreezeOptionh2h3 != null) {
        logger.debug("setSessionOptions<" + session.getSessionName() + ">",
            "Setting Hardened Freeze Option to " + hardenedFreezeOptionh2h3);
        if (Boolean.valueOf(hardenedFreezeOptionh2h3)) {
          optionsArray.add(new ZOSHardenedFreezeOption("H2-H3", true));
          isIOSFeatureSet = true;
        } else {
          optionsArray.add(new ZOSHardenedFreezeOption("H2-H3", false));
        }
      }


      boolean hyperswapValid = SessionOptionsHandler.hasZOSConnection();

      // Per-pair capability. A missing key means not capable, so an absent key still sends false
      // for that pair when the rule below allows it.
      String strHyperswapCapableh1h2 = options.get("hsibCapableh1h2");
      String strHyperswapCapableh1h3 = options.get("hsibCapableh1h3");
      String strHyperswapCapableh2h3 = options.get("hsibCapableh2h3");

      boolean hyperswapCapableh1h2 = false;
      if (strHyperswapCapableh1h2 != null) {
        hyperswapCapableh1h2 = strHyperswapCapableh1h2.equals("true");
      }
      boolean hyperswapCapableh1h3 = false;
      if (strHyperswapCapableh1h3 != null) {
        hyperswapCapableh1h3 = strHyperswapCapableh1h3.equals("true");
      }
      boolean hyperswapCapableh2h3 = false;
      if (strHyperswapCapableh2h3 != null) {
        hyperswapCapableh2h3 = strHyperswapCapableh2h3.equals("true");
      }

      if (hyperswapCapableh1h2 || hyperswapCapableh1h3 || hyperswapCapableh2h3) {
        isIOSFeatureSet = true;
      }

      // Each pair is handled on its own: a pair switched off is always sent, and a capable pair
      // only with a zOS connection. For example, with no connection and only H1-H3 capable, H1-H2
      // and H2-H3 go as false and nothing is sent for H1-H3.
      if (hyperswapValid || !hyperswapCapableh1h2) {
        HyperswapOptions hyperswapCapableOptionh1h2 =
            new HyperswapOptions("H1-H2", hyperswapCapableh1h2);
        optionsArray.add(hyperswapCapableOptionh1h2);
      }
      if (hyperswapValid || !hyperswapCapableh1h3) {
        HyperswapOptions hyperswapCapableOptionh1h3 =
            new HyperswapOptions("H1-H3", hyperswapCapableh1h3);
        optionsArray.add(hyperswapCapableOptionh1h3);
      }
      if (hyperswapValid || !hyperswapCapableh2h3) {
        HyperswapOptions hyperswapCapableOptionh2h3 =
            new HyperswapOptions("H2-H3", hyperswapCapableh2h3);
        optionsArray.add(hyperswapCapableOptionh2h3);
      }

      // Needs a connection, at least one capable pair and the three shared keys. All three pairs
      // then get MMHyperswapOptions with their own enabled flag from optionValue, where missing
      // means false, plus the same three shared flags. HyperswapEnabled is not read here.
      if (hyperswapValid && (hyperswapCapableh1h2 || hyperswapCapableh1h3 || hyperswapCapableh2h3)) {
        if (options.get("ConfigurationDataLoad") != null
            && options.get("PlannedSwapRecovery") != null
            && options.get("UnplannedSwapRecovery") != null) {

          boolean hyperswapEnabledh1h2 =
              optionValue(options.get("hsibEnabledh1h2"));
          boolean hyperswapEnabledh1h3 =
              optionValue(options.get("hsibEnabledh1h3"));
          boolean hyperswapEnabledh2h3 =
              optionValue(options.get("hsibEnabledh2h3"));

          boolean confDataLoad = options.get("ConfigurationDataLoad").equals("true");
          boolean plannedSwap = options.get("PlannedSwapRecovery").equals("true");
          boolean unplannedSwap = options.get("UnplannedSwapRecovery").equals("true");

          MMHyperswapOptions hyperswapOptionsh1h2 = new MMHyperswapOptions("H1-H2");
          hyperswapOptionsh1h2.setHSIBOptions(hyperswapEnabledh1h2, confDataLoad, plannedSwap,
              unplannedSwap);
          optionsArray.add(hyperswapOptionsh1h2);

          MMHyperswapOptions hyperswapOptionsh1h3 = new MMHyperswapOptions("H1-H3");
          hyperswapOptionsh1h3.setHSIBOptions(hyperswapEnabledh1h3, confDataLoad, plannedSwap,
              unplannedSwap);
          optionsArray.add(hyperswapOptionsh1h3);

          MMHyperswapOptions hyperswapOptionsh2h3 = new MMHyperswapOptions("H2-H3");
          hyperswapOptionsh2h3.setHSIBOptions(hyperswapEnabledh2h3, confDataLoad, plannedSwap,
              unplannedSwap);
          optionsArray.add(hyperswapOptionsh2h3);
        }
      }

    } else {
      // Unhandled types return before anything is sent, so the practice, fail-if-online and
      // reserve options below are not applied to them.
      logger.exit("setSessionOptions<" + session.getSessionName() + ">",
          "No options to set for session type " + session.getSessionType(), null);
      return null;
    }

    // FlashCopy options for the practice sessions
    String name = session.getSessionShortName();
    // Runs after every branch that did not return, so a session with one of these short names gets
    // these FlashCopy options whatever type branch decoded it.
    boolean isMMP = name.equals("MMPracticeOneSite");
    boolean isGMP = name.equals("GMPracticeOneSite");
    boolean isGMP2site = name.equals("GMPracticeTwoSite");

    if (isMMP || isGMP || isGMP2site) {
      ESSFCOptions fcOptions = null;
      ESSFCOptions fcOptions2 = null;
      // Defaults per practice name: the one-site MM practice uses H2-I2 with PERSISTENT and
      // INCREMENTAL, the one-site GM practice adds NO_COPY, and the two-site GM practice covers
      // H1-I1 and H2-I2 with INCREMENTAL only.
      if (isMMP) {
        CmdFlagOption[] tmpOpts = new CmdFlagOption[] {ESSFCFlashCmdOption.PERSISTENT,
            ESSFCFlashCmdOption.INCREMENTAL};
        fcOptions = new ESSFCOptions("H2-I2", tmpOpts);
      } else if (isGMP) {
        CmdFlagOption[] tmpOpts = new CmdFlagOption[] {ESSFCFlashCmdOption.NO_COPY,
            ESSFCFlashCmdOption.PERSISTENT, ESSFCFlashCmdOption.INCREMENTAL};
        fcOptions = new ESSFCOptions("H2-I2", tmpOpts);
      } else {
        CmdFlagOption[] tmpOpts = new CmdFlagOption[] {ESSFCFlashCmdOption.INCREMENTAL};
        fcOptions = new ESSFCOptions("H1-I1", tmpOpts);
        fcOptions2 = new ESSFCOptions("H2-I2", tmpOpts);
      }

      // The requested flags replace the defaults through setFlashFlags. If no flag key is "true",
      // an empty CmdFlags is set.
      ArrayList<CmdFlagOption> cfos = new ArrayList<CmdFlagOption>();

      // persistent
      if (Boolean.valueOf(options.get(ESSFCFlashCmdOption.PERSISTENT.getText()))) {
        cfos.add(ESSFCFlashCmdOption.PERSISTENT);
      }

      // nocopy
      if (isGMP && Boolean.valueOf(options.get(ESSFCFlashCmdOption.NO_COPY.getText()))) {
        cfos.add(ESSFCFlashCmdOption.NO_COPY);
      }

      // incremental
      if (Boolean.valueOf(options.get(ESSFCFlashCmdOption.INCREMENTAL.getText()))) {
        cfos.add(ESSFCFlashCmdOption.INCREMENTAL);
      }

      CmdFlagOption[] cFlagOpts =
          cfos.toArray(new CmdFlagOption[cfos.size()]);
      CmdFlags flags = new CmdFlags(cFlagOpts);
      fcOptions.setFlashFlags(flags);
      optionsArray.add(fcOptions);

      // Only the two-site practice has a second option, and both pairs share the same CmdFlags
      // instance.
      if (fcOptions2 != null) {
        fcOptions2.setFlashFlags(flags);
        optionsArray.add(fcOptions2);
      }
    }

    // Read for every type that got this far, including MT, whose branch already added per-pair
    // options from the same key. Here the unscoped constants are added as well.
    String failTgtOnline = options.get("FAIL_IF_TGT_ONLINE");
    if (failTgtOnline != null) {
      if (Boolean.valueOf(failTgtOnline)) {
        optionsArray.add(MMFailIfTgtOnlineOption.FAIL_IF_TGT_ONLINE_SET);
      } else {
        optionsArray.add(MMFailIfTgtOnlineOption.FAIL_IF_TGT_ONLINE_NOT_SET);
      }
    }

    // set resetSecondaryReserve Option value
    String resetReserveValue = options.get("RESET_SECONDARY_RESERVE");
    // Same treatment as the fail-if-online key: any present value adds one of the two shared
    // constants.
    if (resetReserveValue != null) {
      if (Boolean.valueOf(resetReserveValue)) {
        optionsArray.add(ResetSecondaryReserveOption.ENABLED);
      } else {
        optionsArray.add(ResetSecondaryReserveOption.DISABLED);
      }
    }

    // Dump options to log file
    StringBuffer optionsBeingSentTrace = new StringBuffer("SENDING OPTIONS: ");
    // The trace is written before the zOS association is placed, so it never lists that option.
    for (int i = 0; i < optionsArray.size(); i++) {
      if (i != 0) {
        optionsBeingSentTrace.append(", ");
      }
      optionsBeingSentTrace.append(optionsArray.get(i));
    }
    logger.debug(METHOD, optionsBeingSentTrace.toString());

    // With an IOS feature on, the association goes to index 0 so it comes before the other IOS
    // options in the array; otherwise it is appended last.
    if (zosAssociationOption != null && isIOSFeatureSet) {
      // The option must be set before the other IOS options
      optionsArray.add(0, zosAssociationOption);
    } else if (zosAssociationOption != null) {
      optionsArray.add(zosAssociationOption);
    }

    // send the options to the server
    try {
      // A failure here is logged and recorded as an exception on this command. result stays
      // null, so doWork records no result for it.
      result = getClient().getSessionMgr().setOptions(session.getSessionName(),
          (Options[]) optionsArray.toArray(new Options[0]));
    } catch (Exception e) {
      logger.error("setSessionOptions<" + session.getSessionName() + ">", e.getMessage(), e);
      addException(e);
    }

    logger.exit("setSessionOptions<" + session.getSessionName() + ">");
    return result;
  }

  /**
   * Exact-case test: only "true" gives true, while null, "TRUE" or any other text gives false.
   */
  private boolean optionValue(String option) {
    if (option != null) {
      return option.equals("true");
    }
    // Return default value of false
    return false;
  }
}
