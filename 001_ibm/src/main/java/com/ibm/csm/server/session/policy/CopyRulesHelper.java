package com.ibm.csm.server.session.policy;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.BinarySessionOption;
import com.ibm.csm.common.options.EnableAutoRestartOption;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.license.LicenseChecker;
import com.ibm.csm.server.log.Log;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Builds CopyRules objects by reflection from a short rules name, and produces filtered or
 * migrated copies of session option tables.
 */
public class CopyRulesHelper
{

  private static final String RULES                    = "Rules";

  private static final String RULESCLASSPACKAGE        = "com.ibm.csm.common.policy.rules.";
  private static final String PROTOTYPERULESCLASSPACKAGE  = "com.ibm.csm.common.policy.rules.prototype.";

  //******************************************************************************
  //
  //     Function: getCopyRules - Get Session Rules
  //
  //     Input:  name of PPRC rules type like FlashCopy, ESSGM, etc
  //           use the same name as the class name sans "Rules"
  //
  //     Output:  return new CopyRules object created, or null if it cannot
  //           be created or is not licensed
  //
  //     Other:   static method to return Rules for a particular PPRC type
  //
  //******************************************************************************

  public static CopyRules getCopyRules(String rulesName)
  {
    final String METHOD = "getCopyRules";
    Log.entry("CopyRulesHelper", METHOD, rulesName);

    Constructor rulesConstructor = null;
    CopyRules rules = null;

    Class rulesClass = null;

    try
    {
      // The class name is the rules name plus "Rules" in the supported package, e.g. "FlashCopy"
      // gives com.ibm.csm.common.policy.rules.FlashCopyRules; the prototype package is tried only
      // if that class is absent.
      rulesClass = findCopyRulesClass(rulesName);
      // The class needs a public no-argument constructor. Any failure here (no class, no
      // constructor, or a class that is not a CopyRules) is logged and leaves rules null.
      rulesConstructor = rulesClass.getConstructor(new Class[0]);
      rules = (CopyRules) rulesConstructor.newInstance(new Object[0]);
    }//end of try block
    catch (Exception e1)
    {
      Log.exception("CopyRulesHelper", METHOD + ": unexpected EXCEPTION ignore", e1);
    }//end of catch block

    // The license is checked only for rules that were built. Unlicensed rules also come back as
    // null, so a caller cannot tell "not found" from "not licensed".
    if (rules != null)
    {
      FeatureLicense flic = rules.getRequiredFeatureLicense();
      int minVersion = rules.getRequiredFeatureVersion();
      if (!LicenseChecker.licenseCheck(flic, minVersion))
      {
        Log.trace("CopyRulesHelper", METHOD, "no license for these rules");
        rules = null;
      }
    }

    Log.exit("CopyRulesHelper", METHOD);
    return rules;

  }

  /**
   * The supported package takes precedence over the prototype package. If neither holds the class,
   * the prototype lookup's ClassNotFoundException is the one thrown.
   */
  private static Class findCopyRulesClass(String rulesName) throws ClassNotFoundException {
      Class copyRulesClass = null;
      try {
          copyRulesClass = findSupportedCopyRulesClass(rulesName);
      } catch (ClassNotFoundException cnf) {
          copyRulesClass = findPrototypeCopyRulesClass(rulesName);
      }
      
      return copyRulesClass;
  }
  
  private static Class findSupportedCopyRulesClass(String rulesName) throws ClassNotFoundException {
      return Class.forName(RULESCLASSPACKAGE + rulesName + RULES);
  }
  
  private static Class findPrototypeCopyRulesClass(String rulesName) throws ClassNotFoundException {
      return Class.forName(PROTOTYPERULESCLASSPACKAGE + rulesName + RULES);
  }

  /**
   * Returns a new table and leaves the input unchanged. An entry is dropped only if its option
   * name is in excludeList and the property csm.server.enable.option.<name> is not true, with
   * spaces replaced by underscores, e.g. "My Option" maps to csm.server.enable.option.My_Option.
   */
  public static Hashtable<String, Options> getFilteredRuleOptions(Hashtable<String, Options> currentSessionOptions, List<String> excludeList)
  {
    final String METHOD = "getRuleOptions";
    Hashtable<String, Options> filteredRules = new Hashtable<String, Options>();
    for (String key : currentSessionOptions.keySet())
    {
      Log.trace("CopyRulesHelper", METHOD, "checking session option " + key);
      Options option = currentSessionOptions.get(key);
      Object temp = null;

      // Every entry is copied first and excluded ones are removed afterwards, so an entry that
      // matches no exclusion stays in the result.
      filteredRules.put(key, option);

      if (option != null)
      {
        if (option.getOptionsName() != null)
          for (Iterator<String> iter2 = excludeList.iterator(); iter2.hasNext();)
          {
            temp = iter2.next();
            String optionName = (String) temp;
            // Matching uses the option's own name, not the table key; the key is used only for
            // removal. Duplicate names in excludeList just repeat a harmless remove.
            if (option.getOptionsName().equals(optionName))
            {
              Log.trace("CopyRulesHelper", METHOD, "option was in the excludeList");
              if (option instanceof BinarySessionOption)
              {
                boolean isOptionEnabledByProp = false;
                // The property defaults to false, so an excluded option is dropped unless it is
                // explicitly enabled.
                isOptionEnabledByProp = CSMConfiguration.get("csm.server.enable.option." + optionName.replace(' ', '_'), false);

                BinarySessionOption binOption = (BinarySessionOption) option;
                if (!isOptionEnabledByProp)
                {
                  Log.trace("CopyRulesHelper", METHOD, "Option " + key + " has been ommitted from the session");
                  filteredRules.remove(key); //to take the option away from the session
                }
              }//end of if within type = flag block
              else
              {
                if (!CSMConfiguration.get("csm.server.enable.option." + optionName.replace(' ', '_'), false))
                {
                  Log.trace("CopyRulesHelper", METHOD, "Option " + key + " has been ommitted from the session");
                  filteredRules.remove(key); //to take the option away from the session
                }

              }//end of else block
            }//end of if opt_name = opt_name block
          }//end of for(options) loop through all omitted options
      }//end of if != null block
    }//end of for(keys) through entire option list OF session
    return filteredRules;
  }// end of method

  /**
   * Returns a new table holding the same option instances. The one exception is an
   * EnableAutoRestartOption with no status yet, which is replaced by a freshly built option.
   */
  public static Hashtable<String, Options> migrateOptions(Hashtable<String, Options> currentSessionOptions)
  {
    final String METHOD = "migrateOptions";
    Hashtable<String, Options> newOptions = new Hashtable<String, Options>();
    for (String key : currentSessionOptions.keySet()) {
      Options option = currentSessionOptions.get(key);
      newOptions.put(key, option);
      if (option != null)
      {
        if (option.getOptionsName() != null)
        {
          if (option instanceof EnableAutoRestartOption)
          {
            //an option without a status yet is replaced by a newly built one
            if (((EnableAutoRestartOption) option).getOptionStatus() == null)
            {
              // Only the isSet value carries over into the rebuilt option.
              EnableAutoRestartOption newEarOpt = new EnableAutoRestartOption(((EnableAutoRestartOption) option).isSet());
              newOptions.remove(key);
              newOptions.put(key, newEarOpt);
              Log.trace("CopyRulesHelper", METHOD, "Option " + key + " has been migrated");
            }
          }
        }
      }
    }
    return newOptions;
  }// end of method
}
