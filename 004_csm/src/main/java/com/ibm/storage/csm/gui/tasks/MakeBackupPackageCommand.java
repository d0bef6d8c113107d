package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.results.RMCmdResult;

import java.io.File;

/**
 * Command to create a backup package.
 */
public class MakeBackupPackageCommand extends Command
{

   /**
    * Constructor
    */
   public MakeBackupPackageCommand( )
   {
   }

   /**
    * Sends the command to the appropriate client API and waits for a response.
    */
   @Override
   public void doWork( )
   {
      logger.entry("doWork");

      try {
         // A null result adds neither a result nor an exception.
         RMCmdResult result = getClient().getSessionMgr().backupDatabase();
         if(result != null) {
            // Only successful results have their first insert rewritten; failed results are added
            // unchanged.
            if(result.isSuccessful()) {
               String[] inserts = result.getInserts();

               // Path of the created backup file
               String filePath = inserts[0];

               // Find the filename
               String fileSeparator = File.separator;
               if(fileSeparator.equals("\\")) {
                  // String.split takes a regex, and a lone backslash is an incomplete escape
                  // there, so it is doubled to match a literal backslash.
                  fileSeparator = "\\\\";
               }
               String tokens[] = filePath.split(fileSeparator);

               // split returns an empty array when the path holds only separators. "/a/b/pkg.zip"
               // gives "", "a", "b", "pkg.zip", so the file name is "pkg.zip".
               if(tokens.length > 0) {
                  // Give up if there are no tokens, otherwise indexing
                  // the last token would fail

                  // The last token is the filename
                  String fileName = tokens[tokens.length - 1];

                  // Craft a url to return to the web browser client
                  String path = "database/backup";
                  // The link is relative, for example database/backup/pkg.zip, and the full server
                  // path is the link text.
                  inserts[0] = "<a href=\"" + path + "/" + fileName + "\">" + filePath + "</a>";
                  result.setInserts(inserts);
               }
            }
            addResult(result);
         }
      }
      catch (Exception e) {
         logger.error("doWork","Failed to make bakcup package.", e);
         addException(e);
      }

      logger.exit("doWork");
   }
}
