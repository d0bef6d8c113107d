/*
 * Test and debugging request handlers for copy rules, sessions, storage devices and the message
 * console. Copy-rule lookups go through csmClient, an InternalClient taken from the default
 * connection by getClient. Each such method calls getClient first, because the constructor may
 * have found the connection down. Copy rules are turned into XML by CopyRuleTester, StateCrawler
 * or a SessionXMLPicture, placed under ${data} and rendered through Response.xml. The destructive
 * handlers loop over everything system or hwManager returns and remove it item by item.
 * getCopyRule matches rules by short name, and the hardware type for a crawl also comes from that
 * short name.
 */
package com.ibm.storage.csm.gui.servlet;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SessionSiteRoleMap;
import com.ibm.csm.common.policy.State;
import com.ibm.csm.common.results.query.CopyRulesResult;
import com.ibm.csm.common.results.query.SessionSite;
import com.ibm.csm.common.results.query.SessionXMLPicture;
import com.ibm.storage.csm.gui.comm.CSMConnectionAgent;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.hw.HWConnection;
import com.ibm.storage.csm.gui.messages.MessageHandler;
import com.ibm.storage.csm.gui.test.CopyRuleTester;
import com.ibm.storage.csm.gui.test.StateCrawler;
import com.ibm.storage.csm.system.Session;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class TestRequestHandler extends AbstractRequestHandler
{
   /**
    * Stays null until the default connection reports itself connected; once set, it is kept and
    * never refreshed.
    */
   private InternalClient csmClient;
   
   public TestRequestHandler()
   {
      this.csmClient = null;
      // This is only an early attempt; if the connection is not up yet, the handlers retry through
      // getClient.
      getClient();
   }
   
   private void getClient()
   {
      // Only an unset client is filled, and only from a connected agent, so a failed attempt
      // leaves null and the next call tries again. The cast assumes the default connection is a
      // CSMConnectionAgent; any other type throws ClassCastException.
      if (csmClient == null)
      {
         CSMConnectionAgent csmagent = (CSMConnectionAgent) ConnectionFactory.getDefaultConnection();
         if (csmagent.isConnected())
         {
            csmClient = csmagent.getCSMClient();
         }
      }      
   }
   
  /**
   * This method retrieves the available copy rules from the server, sorts them 
   * by name and generates XML for each copy rule. The XML is then sent to the 
   * client in the servlet response. 
   * 
   * @param parms
   * @param additionalArgs
   * @param client
   * @param inserts
   * @return the generated XML for the copy rules 
   * @throws Exception
   * @see CopyRuleTester#getCopyRuleAsXML(CopyRules)
   */
   public String getCopyRuleTypes(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
   {
      getClient();
      // The rules are fetched fresh from the session manager on every call; nothing is cached.
      CopyRulesResult copyRulesResult = csmClient.getSessionMgr().getAvailableCopyRules();
      CopyRules copyRules[] = copyRulesResult.getRules();
      
      //Build an arraylist of copy rules
      ArrayList<CopyRules> ruleList = new ArrayList<CopyRules>(copyRules.length);

      // Copying into a list lets Collections.sort reorder the rules without touching the returned
      // array.
      for(int i=0; i < copyRules.length; i++)
         {
            ruleList.add(copyRules[i]);
         }
      
      //Sort the arraylist of the copy rules by the copy rule names      
      Collections.sort(ruleList,new Comparator<CopyRules>()
               {
                  public int compare(CopyRules rule1, CopyRules rule2) 
                  { 
                     // String.compareTo orders by character code, so uppercase sorts before
                     // lowercase: "Zeta" comes before "alpha".
                     return rule1.getName().compareTo(rule2.getName()); 
                  }
               });
      
      StringBuffer xml = new StringBuffer();
      // The bound uses the array length, which equals the list size because every rule was copied.
      for(int i=0; i < copyRules.length; i++)
      {
         xml.append(CopyRuleTester.getCopyRuleAsXML(ruleList.get(i)));
      }
      
      inserts.put("${data}", xml.toString());
      return xformat.getFormattedXML("Response.xml", inserts);
   }

   /**
    * This method retrieves a copy rule and sends its details in the servlet 
    * response. 
    * 
    * @param parms
    * @param additionalArgs
    * @param client
    * @param inserts
    * @return The XML description of the copy rule
    * @throws Exception
    * @see CopyRuleTester#getCopyRuleDetailsAsXML(CopyRules)
    */
   public String getCopyRuleDetails(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
   {
      StringBuffer xml = new StringBuffer();
      String ruleName = getArg(parms, "rulename");
      
      // The rulename parameter is compared with each rule's short name, not with its display name.
      CopyRules copyRule = getCopyRule(ruleName);
      
      xml.append(CopyRuleTester.getCopyRuleDetailsAsXML(copyRule));
      inserts.put("${data}", xml.toString());
      return xformat.getFormattedXML("Response.xml", inserts);
   }
   
   /**
    * The method retrieves a specific copy rule and builds a session picture from 
    * its visible sequences and its sites with their roles. The production role is 
    * taken from the mode parameter.
    * 
    * @param parms
    * @param additionalArgs
    * @param client
    * @param inserts
    * @return The XML description of the session picture
    * @throws Exception
    */
   public String getCopyRuleImage(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
   {
      StringBuffer xml = new StringBuffer();
      String ruleName = getArg(parms, "rulename");
      
      CopyRules copyRule = getCopyRule(ruleName);
      
      // Each role map entry becomes a SessionSite made of the site name and its role names, kept
      // in the same order.
      SessionSiteRoleMap[] siteRoleMap = copyRule.getSessionSites();
      int numSites = siteRoleMap.length;
      SessionSite sites[] = new SessionSite[numSites];
      for(int i=0; i<numSites; i++)
      {
         String[] roles = siteRoleMap[i].getRoleNames();
         sites[i] = new SessionSite(siteRoleMap[i].getSiteName(),roles);
      }

      String mode = getArg(parms, "mode");
      
      //Create a new session picture object and set properties
      SessionXMLPicture pic = new SessionXMLPicture(0);
      
      Collection<Sequence> seqCollection = copyRule.getSequences().values();
      Iterator<Sequence> seqIterator = seqCollection.iterator();
      while (seqIterator.hasNext())
      {
         Sequence seq = seqIterator.next();
         // Only sequences with visibility 0 are drawn; all others are left out of the picture.
         if (seq.getVisibility() == 0)
         {
            // The state named by the state parameter is looked up again for each visible sequence
            // in the given mode. The sequence counts as functional when that state's participating
            // sequences include its name.
            boolean isFunctional = copyRule.getState(getArg(parms, "state"), mode).getParticipatingSeqs().contains(seq.getName());
            pic.addRolePair(seq.getSourceRole(), seq.getTargetRole(), seq.getInternalSeqType(), copyRule.getName(), true, seq.getSequenceDirection(), false, isFunctional, seq.getPicOrder());
         }
      }
     
      //The production role is the first two characters of the mode
      String prodRole = mode.substring(0,2);
      // mode must be at least two characters long, or substring throws
      // StringIndexOutOfBoundsException; for mode "H1xx" the production role is "H1".
      pic.setProductionRole(prodRole);
      
      //Now add all the site relationship information
      for(int s=0; s<sites.length; s++)
      {
         // fall back to the site name when no location names are given
         String[] locNames = sites[s].getLocationNames();
         if (locNames == null || locNames.length == 0)
         {
            locNames = new String[] { sites[s].getName() };
         }

         // Sites are added in role-map order after all role pairs, each with its location names
         // and roles.
         String[] roles = sites[s].getRoles();
         pic.addSite(locNames, roles);
      }
      
      // Only the picture description goes into ${data}; no ${message} is set.
      xml.append(pic.getXMLDescription());

      inserts.put("${data}", xml.toString());
      return xformat.getFormattedXML("Response.xml", inserts);
   }

   /**
    * The method destroys all sessions in the system.
    * 
    * @param parms
    * @param additionalArgs
    * @param client
    * @param inserts
    * @return The formatted response
    * @throws Exception If a session cannot be destroyed
    */
   public String removeAllSessions(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
   {
      Session[] sessionList = system.getAllSessions();
      // Sessions are destroyed in the order getAllSessions returns them. An exception from one
      // destroySession call stops the loop and leaves the remaining sessions in place.
      for(int i=0; i<sessionList.length; i++)
      {
         system.destroySession(client, sessionList[i].getSessionName());
      }
      return xformat.getFormattedXML("Response.xml", inserts);
   }

   /**
    * This method removes all storage device connections from the system.
    * 
    * @param parms
    * @param additionalArgs
    * @param client
    * @param inserts
    * @return The formatted response
    * @throws Exception If a connection cannot be removed
    */
   public String removeAllStorageDevices(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
   {
      // Hardware connections are removed the same way, by connection name, and the loop stops at
      // the first exception.
      HWConnection[] connections = hwManager.getALLHWConnections();
      for(int i=0; i<connections.length; i++)
      {
         hwManager.removeHWConnectionCommand(client, connections[i].getName());
      }
      return xformat.getFormattedXML("Response.xml", inserts);
   }

   /**
    * Clears the messages from the messageQueue.
    * 
    * @param parms
    * @param additionalArgs
    * @param client
    * @param inserts
    * @return The formatted response
    * @throws Exception
    * @see MessageHandler
    */
   public String clearConsole(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
   {
      MessageHandler messageHandler = system.getMessageHandler();
      // Clears the handler's messageQueue field directly, removing every queued message at once.
      messageHandler.messageQueue.clear();
      return xformat.getFormattedXML("Response.xml", inserts);
   }
   
   /**
    * This method retrieves a specific copy rule and crawls through it with a state 
    * crawler for the copy rule's hardware type. The resulting variations are sent 
    * to the client in the servlet response.
    * 
    * @param parms
    * @param additionalArgs
    * @param client
    * @param inserts
    * @return The XML of the copy rule variations
    * @throws Exception
    * @see StateCrawler
    */
   public String crawlCopyRule(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
   {
      StringBuffer xml = new StringBuffer();
      String ruleName = getArg(parms, "rulename");
      
      CopyRules copyRule = getCopyRule(ruleName);

      // SVC when the short name says so, otherwise ESS_DS
      String hwType = copyRule.getShortName().contains("SVC") ? "SVC" : "ESS_DS";
      // contains is case-sensitive: a short name holding "SVC" crawls as SVC, and anything else,
      // including "svc", crawls as ESS_DS.
      StateCrawler crawler = new StateCrawler(copyRule, hwType);
      xml.append(crawler.getVariationsAsXML());
      inserts.put("${data}", xml.toString());
      return xformat.getFormattedXML("Response.xml", inserts);
   }
   
   /**
    * Generate Variations is used for debugging and developing. It retrieves the 
    * available copy rules and crawls through each of them, for both hardware types 
    * where both are supported, printing the state variations to files. The unvisited 
    * state modes are written to the file MissingVariations.
    * 
    * @param parms
    * @param additionalArgs
    * @param client
    * @param inserts
    * @return The formatted response with empty data
    * @throws Exception If the copy rules cannot be retrieved or the files cannot be written
    * @see StateCrawler
    */
   public String generateVariations(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
   {
      StringBuffer xml = new StringBuffer();
      StringBuffer unvisitedStateModes = new StringBuffer(); 
      getClient();
      CopyRulesResult copyRulesResult = csmClient.getSessionMgr().getAvailableCopyRules();
      CopyRules[] copyRules = copyRulesResult.getRules();
      for(int i=0; i < copyRules.length; i++)
      {
         // A rule that supports both types is crawled once per type. It therefore writes two sets
         // of variation files and contributes two lists of unvisited state modes.
         if (supportsBothHardwareTypes(copyRules[i]))
         {
            StateCrawler crawler = new StateCrawler(copyRules[i], "SVC");
            crawler.printVariationsToFile(client);
            unvisitedStateModes.append(crawler.getUnvisitedStateModes());

            crawler = new StateCrawler(copyRules[i], "ESS_DS");
            crawler.printVariationsToFile(client);
            unvisitedStateModes.append(crawler.getUnvisitedStateModes());

         }
         else
         {
            // Otherwise the hardware type comes from the short name, as in crawlCopyRule.
            String hwType = copyRules[i].getShortName().contains("SVC") ? "SVC" : "ESS_DS";
            StateCrawler crawler = new StateCrawler(copyRules[i], hwType);
            crawler.printVariationsToFile(client);
            unvisitedStateModes.append(crawler.getUnvisitedStateModes());
         }
      }
      // The unvisited modes of all crawls go into one file, MissingVariations, under
      // StateCrawler.DIR. FileOutputStream replaces any earlier file of that name.
      OutputStream outputStream = new FileOutputStream(StateCrawler.DIR + StateCrawler.getFileSeparator() + "MissingVariations");
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream));
      writer.write(unvisitedStateModes.toString());
      // Closing the writer flushes the buffered text and also closes the underlying stream, so the
      // stream close that follows finds it already closed.
      writer.close();
      outputStream.close();
      
      inserts.put("${data}", xml.toString());
      return xformat.getFormattedXML("Response.xml", inserts);
   }
   
   /**
    * Runs a session command built from the emperor key and up to three arguments,
    * separated by '?'.
    * 
    * @param parms
    * @param additionalArgs
    * @param client
    * @param inserts
    * @return the identifier of the session command
    * @throws Exception if the session command cannot be run
    */
   public String strikeMeDown(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
   {
      String emperorKey = getArg(parms, "emperorKey");
      String sessionName = getArg(parms, "session");
      String argument1 = getArg(parms, "argument1");
      String argument2 = getArg(parms, "argument2");
      String argument3 = getArg(parms, "argument3");
      
      // argument1 is always appended; argument2 and argument3 are added only when present, each
      // after its own "?". For example, emperorKey "K", argument1 "a", no argument2 and argument3
      // "c" gives "K?a?c".
      String emperorCommand = emperorKey + "?" + argument1;
      
      if (argument2 != null)
      {
         emperorCommand += "?" + argument2;
      }
      
      if (argument3 != null)
      {
         emperorCommand += "?" + argument3;
      }
      
      // The command goes to the session named by the session parameter, and the method returns its
      // command identifier rather than a rendered Response.xml.
      String commandIdentifier = system.runSessionCommand(client, sessionName, emperorCommand, null); 
      return commandIdentifier;
   }
   
   /**
    * The method retrieves a copy rule, gets the requested state for the given mode
    * and creates an XML object of all the user commands of that state.
    * 
    * @param parms
    * @param additionalArgs
    * @param client
    * @param inserts
    * @return XML object of the state's user commands. 
    * @throws Exception
    * @see CopyRuleTester
    */
   public String getStateActions(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
   {
      String stateName = getArg(parms, "stateName");
      String ruleName = getArg(parms, "rulename");
      String mode = getArg(parms, "mode");

      CopyRules copyRule = getCopyRule(ruleName);
      
      // The state is resolved by name within the requested mode, and all of its user commands are
      // rendered together with the rule and mode.
      State requestedState = copyRule.getState(stateName, mode);
      String xml = CopyRuleTester.getCommandsAsXML(requestedState.getUserCommands().values(), copyRule, mode);

      inserts.put("${data}", xml);
      return xformat.getFormattedXML("Response.xml", inserts);
   }
   
   /**
    * This method retrieves a user action and the copy rule, and simulates the 
    * command in the given state and mode with a state crawler for the copy rule's 
    * hardware type. The result is sent to the client in the servlet response. 
    * 
    * @param parms
    * @param additionalArgs
    * @param client
    * @param inserts
    * @return XML description of the simulated command
    * @throws Exception
    * @see StateCrawler
    */
   public String simulateSessionCommand(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
   {
      String stateName = getArg(parms, "stateName");
      String ruleName = getArg(parms, "rulename");
      String mode = getArg(parms, "mode");
      
      String command = getArg(parms, "userAction");
      
      CopyRules copyRule = getCopyRule(ruleName);
      
      // Uses the same hardware-type choice as crawlCopyRule; a fresh crawler runs the userAction
      // command from the named state and mode.
      String hwType = copyRule.getShortName().contains("SVC") ? "SVC" : "ESS_DS";
      
      StateCrawler crawler = new StateCrawler(copyRule, hwType);
      String xml = crawler.simulateCommand(command, mode, stateName);
      
      inserts.put("${data}", xml);
      return xformat.getFormattedXML("Response.xml", inserts);
   }
   
   /**
    * Returns the copy rule with the given short name
    * @param ruleName the short name of the copy rule
    * @return null or the corresponding copy rule
    * @throws Exception
    */
   private CopyRules getCopyRule(String ruleName) throws Exception
   {
     CopyRules copyRule = null;
      getClient();
      // The rule list is fetched from the server on each lookup.
      CopyRules[] availableRules = csmClient.getSessionMgr().getAvailableCopyRules().getRules();
      // The loop does not stop at a match, so if two rules share a short name the later one is
      // returned. No match, or a null ruleName, returns null, since equals is exact and
      // case-sensitive.
      for(int i=0; i < availableRules.length; i++)
      {
         if(availableRules[i].getShortName().equals(ruleName))
         {
            copyRule = availableRules[i];
         }
     }
      return copyRule;
   }
   
   /**
    * A method to check whether the copy rule supports both SVC and ESS_DS hardware types
    * @param copyRule
    * @return true if both hardware types are supported
    */
   private boolean supportsBothHardwareTypes(CopyRules copyRule)
   {
      String[] supportedHardware = copyRule.getSupportedHW();
      boolean supportsESS_DS = false;
      boolean supportsSVC = false;

      // Every supported type that SVCUtils does not report as an SVC device type counts as ESS_DS.
      // With one SVC type and one other type, both flags are set and the result is true. With only
      // SVC types, or an empty array, the result is false.
      for (String hwType : supportedHardware)
      {
         if (SVCUtils.isSVCDeviceType(hwType))
         {
            supportsSVC = true;
         }
         else
         {
            supportsESS_DS = true;
         }
      }
      return supportsESS_DS && supportsSVC;
   }
}
