/*
 * Serves the path pages of the GUI. Each public method takes the request parameter map, the
 * additionalArgs string, the client and a template inserts table, and returns the response string.
 * The read methods fetch a GUIXMLResult from the hardware manager or from system. They put its XML
 * into ${data} and its long message into ${message}, then render Response.xml. The command methods
 * check srcLSS and tgtLSS, turn the dash-separated hex ports in additionalArgs into parallel
 * source and target arrays, and return the command identifier they get back. A missing or
 * malformed parameter returns getErrorMessage output before any hardware call is made.
 */
package com.ibm.storage.csm.gui.servlet;

import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.system.CSMSystem;

import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class PathsRequestHandler extends AbstractRequestHandler
{
   /**
    * Uses no request argument, only the inserts table it fills.
    */
   public String getPathOverview(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
   {
      GUIXMLResult result = CSMSystem.getHWManager().getPathOverviewsAsXML();
      inserts.put("${data}", result.getXMLData());
      inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));
      return xformat.getFormattedXML("Response.xml", inserts);
   }
   
   public String getPathDetails(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
   {
      String device = getArg(parms, "device");
      // A missing device parameter returns error IWNG5002E without reaching the hardware manager.
      if (device == null)
      {
         return getErrorMessage("IWNG5002E", null, client, "getPathDetails()");
      }
      
      GUIXMLResult result = CSMSystem.getHWManager().getPathDetailsAsXML(client, device);
      inserts.put("${data}", result.getXMLData());
      inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));
      return xformat.getFormattedXML("Response.xml", inserts);
   }

   public String getCandidatePaths(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
   {
      String sourceLSS = getArg(parms, "srcLSS");
      String targetLSS = getArg(parms, "tgtLSS");
      String commandIdentifier;

      if (sourceLSS == null)
      {
         return getErrorMessage("IWNG5025E", null, client, "getCandidatePaths()");
      }
      // Pattern.matches must cover the whole string, so only letters, digits, dots and colons are
      // allowed, at least one of them: "AB.12:0F" passes, while "" or "AB/1" returns IWNG5031E.
      // Each side is checked for presence and then format before the other side, so a missing
      // source is reported even when the target is bad too.
      String validLSSChars = "[A-Za-z0-9.:]+";
      
      if (!Pattern.matches(validLSSChars, sourceLSS))
      {
         return getErrorMessage("IWNG5031E", null, client, "getCandidatePaths()");
      }
      
      if (targetLSS == null)
      {
         return getErrorMessage("IWNG5026E", null, client, "getCandidatePaths()");
      }
      
      if (!Pattern.matches(validLSSChars, targetLSS))
      {
         return getErrorMessage("IWNG5031E", null, client, "getCandidatePaths()");
      }
      
      // Here the returned string is the identifier from getPathingInfo, not a rendered
      // Response.xml.
      commandIdentifier = CSMSystem.getHWManager().getPathingInfo(client, sourceLSS, targetLSS);
      return commandIdentifier;
   }
   
   public String paths(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
   {
      String commandName = getArg(parms, "type");
      String sourceLSS = getArg(parms, "srcLSS");
      String targetLSS = getArg(parms, "tgtLSS");

      if (sourceLSS == null || targetLSS == null)
      {
         return getErrorMessage("IWNG5013E", new String[] { commandName }, client, "paths()");
      }

      // Tokens alternate source and target port in hex. For example, "0x0010-0x0200-11-201" gives
      // four tokens, so sPorts = {16, 17} and tPorts = {512, 513}, and the i-th source is paired
      // with the i-th target.
      StringTokenizer tok = new StringTokenizer(additionalArgs, "-");
      int numTok = tok.countTokens();
      // With fewer than two tokens no pair can be formed, so the arrays are empty and the loop is
      // skipped.
      if (numTok < 2) { numTok = 0; }
      int[] sPorts = new int[numTok/2];
      int[] tPorts = new int[numTok/2];
      int index = 0;

      for (int i = 0; i < numTok; i++)
      {
         String hex = tok.nextToken();
         // Integer.parseInt with radix 16 rejects a "0x" prefix, so the prefix is cut off first. A
         // token that is still not hex throws NumberFormatException out of the method.
         if (hex.startsWith("0x")) { hex = hex.substring(2); }
         sPorts[index] = Integer.parseInt(hex, 16);
         // Each pass consumes two tokens, so i moves by two while index moves by one.
         i++;
         hex = tok.nextToken();
         if (hex.startsWith("0x")) { hex = hex.substring(2); }
         tPorts[index] = Integer.parseInt(hex, 16);
         log.info("paths()", "Stripped this source: " + sPorts[index]);
         log.info("paths()", "Stripped this target: " + tPorts[index]);
         index++;
      }

      log.info("paths()", "Running paths command");
      String commandIdentifier = system.runPathsCommand(client, sourceLSS, sPorts, targetLSS, tPorts);
      return commandIdentifier;
   }

   public String removePath(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
   {
      String commandName = getArg(parms, "type");
      String sourceLSS = getArg(parms, "srcLSS");
      String targetLSS = getArg(parms, "tgtLSS");

      if (sourceLSS == null || targetLSS == null)
      {
         return getErrorMessage("IWNG5013E", new String[] { commandName }, client, "removePath()");
      }

      // additionalArgs is read as the same source-then-target hex pairs as in paths.
      StringTokenizer tok = new StringTokenizer(additionalArgs, "-");
      int numTok = tok.countTokens();
      int[] sPorts = new int[numTok / 2];
      int[] tPorts = new int[numTok / 2];
      int index = 0;

      for (int i = 0; i < numTok; i++)
      {
         String hex = tok.nextToken();
         if (hex.startsWith("0x")) { hex = hex.substring(2); }
         sPorts[index] = Integer.parseInt(hex, 16);
         i++;
         hex = tok.nextToken();
         if (hex.startsWith("0x")) { hex = hex.substring(2); }
         tPorts[index] = Integer.parseInt(hex, 16);
         log.info("removePath()", "Stripped this source: " + sPorts[index]);
         log.info("removePath()", "Stripped this target: " + tPorts[index]);
         index++;
      }

      log.info("removePath()", "Running paths command");
      String commandIdentifier = system.removePath(client, sourceLSS, sPorts, targetLSS, tPorts);
      return commandIdentifier;
   }
   
   public String getPortPairingCSV(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
   {
      // Unlike the other reads, the CSV comes from system rather than from the hardware manager.
      GUIXMLResult result = system.getPortPairingCSV(client);
      inserts.put("${data}", result.getXMLData());
      inserts.put("${message}", MessageProvider.getLongMessageAsXML(client, result));
      return xformat.getFormattedXML("Response.xml", inserts);
   }

   public String setPortPairingCSV(Map<String, String[]> parms, String additionalArgs, ClientProcessor client, Hashtable<String, String> inserts) throws Exception
   {
      String origin = getArg(parms, "content");
      // The content parameter arrives URL-encoded and is decoded as UTF-8, so "a%2Cb+c" becomes
      // "a,b c". A missing parameter is passed on as an empty string, never null.
      String content = origin == null ? "" : URLDecoder.decode(origin, "utf-8");
      return system.setPortPairingCSV(client, content);
   }

}
