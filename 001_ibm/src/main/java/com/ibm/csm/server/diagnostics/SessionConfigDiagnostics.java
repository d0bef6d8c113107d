package com.ibm.csm.server.diagnostics;

import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.results.query.GMESSSequenceSpecifics;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.common.results.query.SequenceSpecificsResult;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.SessionMgr;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * This class collects the config info for the sessions and writes the info to a file.
 */
public class SessionConfigDiagnostics extends ConfigurationDiagnostics
{
    /**
     * Resolved once at class load. It uses server.root, falls back to user.dir, and then to ".".
     */
    private static final String WAS_HOME = System.getProperty( "server.root", System.getProperty("user.dir",".") );

    /** The name of the file prefix for the session config*/
    public static final String SESS_CONFIG_FILE = WAS_HOME + "/logs/CSM/session-config.log";

    /** The directory separator character*/
    public static final char DIR_CHAR = '/';

    /** The "." character*/
    public static final char EXT_CHAR = '.';	

    /** REGEX to match for white-space in session names*/
    public static final String SPACES = "\\s";

    /** underscore used for replacing session name chars in the file name*/
    public static final String FILLER = "_";

    /** 
     * Constructor - used for writing out the session config to only one file
     * @throws ConfigurationDiagnosticsException 
     */
    public SessionConfigDiagnostics() throws ConfigurationDiagnosticsException
    {
        super( SESS_CONFIG_FILE, false );
    }

    /**
     * Constructor
     * @param fileName the file name to be used to write out the session config info
     */
    public SessionConfigDiagnostics(String fileName) throws ConfigurationDiagnosticsException 
    {
        super( fileName );
    }

    /**
     * This method generates one String which has the session config info for all sessions
     * @return StringBuilder should never be null
     */
    public StringBuilder getSessionConfigOneString()
    {
        final String METHOD = "getSessionConfigOneString";
        Log.entry( this, METHOD );

        StringBuilder oneStr = new StringBuilder();

        // A null session name selects the header without a session name.
        oneStr.append( getHeader( null ) );
        SessionList sl = getSessionMgr().getSessionOverviews();

        for( SessionOverview so : sl.getOverviews() )
        {
            oneStr.append( buildSessionOverviewOutput( so ) );
        }

        Log.exit( this, METHOD ); 

        return oneStr;
    }

    /**
     * This method generates a Hash Map with mappings of a session name to the session config info for that session
     * @return HashMap may be empty if there are no sessions, but should never be null
     */
    public HashMap<String,StringBuilder> getSessionConfigMultipleStrings()
    {
        final String METHOD = "getSessionConfigMultipleStrings";
        Log.entry( this, METHOD );

        HashMap<String,StringBuilder> multipleStr = new HashMap<String,StringBuilder>();
        SessionList sl = getSessionMgr().getSessionOverviews();

        for( SessionOverview so : sl.getOverviews() )
        {
            StringBuilder soStrBuf = new StringBuilder();
            soStrBuf.append( getHeader( so.getSessionName() ) ).append( buildSessionOverviewOutput( so ) );
            // Keyed by session name; a repeated name replaces the earlier entry.
            multipleStr.put( so.getSessionName(), soStrBuf );
        }

        Log.exit( this, METHOD ); 

        return multipleStr;
    }

    private StringBuilder buildSessionOverviewOutput( SessionOverview so )
    {
        final String METHOD = "buildSessionOverviewOutput";

        StringBuilder strbuf = new StringBuilder();

        try
        {
            strbuf.append( "==========================================================" ).append( LINE_SEPARATOR );
            strbuf.append( "SESSION NAME ===> " ).append( so.getSessionName() ).append( LINE_SEPARATOR );
            strbuf.append( " \tPRODUCTION ROLE: " ).append( so.getProductionRoleWithMode() ).append( LINE_SEPARATOR ).append( LINE_SEPARATOR );

            SessionMgr sMgr = getSessionMgr();
            SessionInfo si = sMgr.getSessionInfo( so.getSessionName() );
            CopyRules rules = sMgr.getSessionStateMgr( so.getSessionName() ).getCopyRules();
            strbuf.append( si.toString() ).append( LINE_SEPARATOR ).append( LINE_SEPARATOR ) ;
            strbuf.append( "PAIR INFO FOR SESSION " ).append( so.getSessionName() ).append( LINE_SEPARATOR );
            SequenceInfo[] seqInfoList = si.getSequences();

            for( SequenceInfo seqInfo : seqInfoList )
            {
                String seqName = seqInfo.getSequenceName();
                // The flip flag is read per sequence from the session's copy rules and applied to
                // every pair in that sequence.
                boolean isFlipped = rules.isSequenceRolesFlipped(seqName);
                // A true direction prints "==>", and false prints "<==".
                String seqDir=  seqInfo.getSeqDirection() ? "==>" : "<==";
                strbuf.append( "***********************" ).append( LINE_SEPARATOR );
                strbuf.append( getESSGMSequenceInfo( seqInfo, si ) );
                strbuf.append( "Pair info for sequence " ).append( seqName ).append( "   Direction is " ).append( seqDir ).append( LINE_SEPARATOR );
                strbuf.append( buildPairsByDriverID( Repository.pair.findPairsBySequence( seqName, so.getSessionName() ), isFlipped ) );
            }
            strbuf.append( "==========================================================" ).append( LINE_SEPARATOR ).append( LINE_SEPARATOR ).append( LINE_SEPARATOR ); 

        }
        catch( Exception e )
        {
            Log.exception( this, METHOD, e );   
            strbuf.append( "<<< EXCEPTION in buildSessionOverviewOutput " + e.getMessage() + " >>>" );
            strbuf.append( "Could not display all info for session: " + so.getSessionName() );
            strbuf.append( LINE_SEPARATOR );
        }

        return strbuf;
    }

    private StringBuilder buildPairsByDriverID( Collection<PairLocal> pairs, boolean isFlipped )
    {
        final String METHOD = "buildPairsByDriverID";

        StringBuilder pairBuf = new StringBuilder();

        try
        {
            // A TreeSet orders each driver's pairs by PairLocal's natural ordering and keeps only
            // one of any pairs that compare equal. Driver sections follow HashMap key order, which
            // is unspecified.
            HashMap<String,TreeSet<PairLocal>> pairsByDriver = new HashMap<String,TreeSet<PairLocal>>();

            for( PairLocal pair : pairs ) 
            {
                TreeSet<PairLocal> driverPairs = pairsByDriver.get( pair.getDriverID() );

                if( null == driverPairs )
                {
                    driverPairs = new TreeSet<PairLocal>();
                    driverPairs.add( pair );
                    pairsByDriver.put( pair.getDriverID(), driverPairs );
                }
                else
                {
                    driverPairs.add( pair );
                }
            }

            for( String driverName : pairsByDriver.keySet() )
            {
                pairBuf.append( "  " ).append( "PAIRS FOR DRIVER: " ).append( driverName ).append( LINE_SEPARATOR );

                for( PairLocal pair : pairsByDriver.get( driverName ) )
                {
                    //for record mode, flip the role fields to be sure the SOURCE/TARGET appearances match
                    //the direction of the sequence command flow.
                    String srcId = pair.getSourceID();
                    String srcNick = pair.getSourceNickname();
                    String tgtId = pair.getTargetID();
                    String tgtNick = pair.getTargetNickname();

                    // Swaps only the printed source and target fields. The pair itself is not
                    // changed.
                    if ( isFlipped ) 
                    {
                        srcId = pair.getTargetID();
                        srcNick = pair.getTargetNickname();
                        tgtId = pair.getSourceID();
                        tgtNick = pair.getSourceNickname();
                    }

                    pairBuf.append( "   " )
                    .append( pair.getState() )
                    .append( " |  " )
                    .append( "SOURCE ID: " )
                    .append( srcId )
                    .append( " |  " )
                    .append( "SOURCE NICKNAME: " )
                    .append( srcNick )
                    .append( " |  " )
                    .append( "TARGET ID: " )
                    .append( tgtId )
                    .append( " |  " )
                    .append( "TARGET NICKNAME: " )
                    .append( tgtNick )
                    .append( " |  " )
                    .append( "RECOVERABLE: " )
                    .append( pair.getIsConsistent() )
                    .append( " |  " )
                    .append( "SHADOWING: " )
                    .append( pair.getIsShadowing() )
                    .append( " |  " )
                    .append( "LAST RESULT MSG ID: " )
                    .append( pair.getLastResult().getMsgKey() )
                    .append( LINE_SEPARATOR );
                }
            }
        }
        catch( Exception e )
        {
            Log.exception( this, METHOD, e );   
            pairBuf.append( "<<< EXCEPTION in buildPairsByDriverID " + e.getMessage() + " >>>" );
            pairBuf.append( LINE_SEPARATOR );
        }

        return pairBuf;
    }

    private StringBuilder getESSGMSequenceInfo( SequenceInfo seqInfo, SessionInfo si )
    {
        StringBuilder strbuf = new StringBuilder();

        // GM specifics are shown only for sequences whose base copy type is "GM" and that are
        // listed as participating. Otherwise only the separator line is returned.
        if( isSequenceAsynchronous( seqInfo ) && isSequenceParticipating( seqInfo, si  ) )
        {
            SequenceSpecificsResult sequenceSpecificsResult = getSessionMgr().getSequenceSpecifics( si.getSessionName(), seqInfo.getSequenceName() );
            GMESSSequenceSpecifics essSequenceSpecifcs = findGMESSSequenceSpecifics( sequenceSpecificsResult );

            if( essSequenceSpecifcs != null )
            {
                strbuf.append( "ESSSequenceSpecifics" + essSequenceSpecifcs.toString() );
            }
        }

        strbuf.append( "***********************" ).append( LINE_SEPARATOR );
        return strbuf;
    }

    /**
     * Returns the first GMESSSequenceSpecifics found. Returns null if the query failed, returned
     * no array, or contained none.
     */
    private GMESSSequenceSpecifics findGMESSSequenceSpecifics(SequenceSpecificsResult sequenceSpecificsResult)
    {
        if(!sequenceSpecificsResult.isSuccessful())
        {
            return null;
        }

        SequenceSpecifics[] specifics = sequenceSpecificsResult.getSeqSpecifics();
        if(specifics == null)
        {
            return null;
        }

        for( SequenceSpecifics sequenceSpecific : specifics )
        {
            if( sequenceSpecific instanceof GMESSSequenceSpecifics )
            {
                GMESSSequenceSpecifics gmSpecifics = (GMESSSequenceSpecifics)sequenceSpecific;
                return gmSpecifics;
            }
        }
        return null;
    }


    /**
     * @return SessionMgr, should never be null
     */
    private SessionMgr getSessionMgr()
    {
        return CSM.getCSM().getSessionManager();
    }

    private boolean isSequenceAsynchronous( SequenceInfo seqInfo )
    {
        return seqInfo.getBaseCopyType().equals( "GM" );
    }

    private boolean isSequenceParticipating( SequenceInfo seqInfo, SessionInfo si )
    {
        ArrayList<String> sequences = si.getParticipatingSequences();

        for( String sequenceName : sequences )
        {
            if( sequenceName.equals( seqInfo.getSequenceName() ) )
            {
                return true;
            }
        }

        return false;
    }

    private String getHeader( String sessionName )
    {
        StringBuilder strbuf = new StringBuilder();

        Calendar calendar = new GregorianCalendar();

        // MONTH is zero-based, hence the +1. Fields are not zero-padded, so the stamp has no fixed
        // width and does not sort lexically. It uses the default time zone.
        String timeStamp = calendar.get( Calendar.YEAR )+"-"+
        (calendar.get( Calendar.MONTH ) + 1 )+"-"+
        calendar.get( Calendar.DATE )+FILLER+
        calendar.get( Calendar.HOUR_OF_DAY )+"-"+
        calendar.get( Calendar.MINUTE )+"-"+
        calendar.get( Calendar.SECOND );

        strbuf.append( "********************************************************" ).append( LINE_SEPARATOR );

        if( sessionName != null )
        {
            strbuf.append( "Configuration collected for session " ).append( sessionName ).append( " at: " ).append( timeStamp ).append( LINE_SEPARATOR ).append( LINE_SEPARATOR ); 
        }
        else
        {
            strbuf.append( "Configuration collected at: " ).append( timeStamp ).append( LINE_SEPARATOR ).append( LINE_SEPARATOR );
        }

        strbuf.append( "********************************************************" ).append( LINE_SEPARATOR );
        return strbuf.toString();
    }

    private String buildFileName( String sessionName )
    {

        StringBuilder strbuf = new StringBuilder();

        //replace any spaces in the session name with "_"
        StringBuilder newSessName = new StringBuilder().append( FILLER ).append( sessionName.replaceAll(SPACES,FILLER).trim() );
        String partialSessionName = newSessName.toString();

        // only use the first 10 characters and last 4 characters of the session name
        if( newSessName.length() > 15 )
        {
            // newSessName always starts with FILLER, so the first 11 characters are the filler
            // plus 10 session characters, followed by ".." and the last 4 characters. For example,
            // "My Long Session Name" becomes "_My_Long_Session_Name" (21 characters), which
            // shortens to "_My_Long_Se..Name". Because of this cut, distinct sessions can share a
            // file name, which writeToMultipleFiles handles.
            partialSessionName = newSessName.substring(0, 11) + ".." + newSessName.substring( newSessName.length() - 4 );
        }

        // insert the session name string between the extension and the rest of the name
        int insertSess =  fileName.lastIndexOf( EXT_CHAR );

        if( insertSess > -1 )
        {
            return strbuf.append( fileName ).insert( insertSess, partialSessionName ).toString();
        }

        return strbuf.append( fileName ).append( partialSessionName ).toString();
    }

    private void cleanupSessConfigFiles()
    {
        final String METHOD = "cleanupSessConfigFiles";
        Log.entry( this, METHOD );

        try
        {
            // Requires a '/' in fileName. Without one, lastIndexOf returns -1, substring throws,
            // the error is logged, and nothing is deleted.
            String dirName = fileName.substring( 0, fileName.lastIndexOf( DIR_CHAR ) );
            File dir = new File( dirName );

            //Create a File object for the path name - assuming there is a "/" in the fileName in the default directory 
            FilenameFilter filter = new FilenameFilter()
            {
                public boolean accept( File dir, String name ) 
                {
                    // The prefix is the text between the last '/' and the last '.', e.g.
                    // "session-config". Every file in the directory starting with it is deleted:
                    // both the single file and all per-session files. If the name has no '.',
                    // substring throws inside listFiles, and the catch below logs it.
                    String fileNameHeader = fileName.substring( fileName.lastIndexOf( DIR_CHAR ) + 1, fileName.lastIndexOf( EXT_CHAR ) );
                    return name.startsWith( fileNameHeader );
                }
            };    

            File[] files = dir.listFiles( filter );

            if( null != files )
            {
                for( File file : files )
                {
                    Log.trace( this, METHOD, "deleting file " + file.getName() );
                    file.delete();
                }
            }
        }
        catch( Exception e )
        {
            Log.exception( this, METHOD, e );
        }

        Log.exit( this, METHOD );
    }

    /** 
     * Write the session config to one file
     * @throws ConfigurationDiagnosticsException 
     */
    public void writeToOneFile() throws ConfigurationDiagnosticsException
    {
        final String METHOD = "writeToOneFile";
        Log.entry( this, METHOD );

        //cleanup old files
        cleanupSessConfigFiles();

        //write to a single file
        writeToFile( getSessionConfigOneString() );

        Log.exit( this, METHOD );
    }

    /** 
     * Write the session config to multiple files, one session per file
     * @throws ConfigurationDiagnosticsException 
     */
    public void writeToMultipleFiles() throws ConfigurationDiagnosticsException
    {
        final String METHOD = "writeToMultipleFiles";
        Log.entry( this, METHOD );

        //cleanup old files
        cleanupSessConfigFiles();

        //write to multiple files, one per sesion
        HashMap<String,StringBuilder> sessConfigs = getSessionConfigMultipleStrings();
        HashMap<String,Integer> existingFileNames = new HashMap<String,Integer>();
        boolean hadException = false;

        for( String sess: sessConfigs.keySet() )
        {
            // A failure for one session is logged and recorded, and the loop continues so the
            // remaining sessions are still written.
            try
            {
                String sessFileName = buildFileName( sess );

                if( existingFileNames.containsKey( sessFileName ) )
                {
                    // The first repeat of a file name gets 1, the next 2, and so on. Only the
                    // unchanged base name is tracked in existingFileNames, not the renamed result.
                    int collisionNumber =  existingFileNames.get( sessFileName ) + 1;
                    existingFileNames.put( sessFileName, collisionNumber );

                    //update the file name to be unique
                    sessFileName = updateFileNameDueToCollision( sessFileName, collisionNumber );
                    Log.trace( this, METHOD, "Collision found, new file name is " + sessFileName );
                }
                else
                {
                    existingFileNames.put( sessFileName, 0 );
                }

                Log.trace( this, METHOD, "writing session " + sess + " to file " + sessFileName );
                // A new instance carries the per-session file name, so the output goes there
                // rather than to this instance's fileName.
                new SessionConfigDiagnostics( sessFileName ).writeToFile( sessConfigs.get( sess ) );
            }
            catch( ConfigurationDiagnosticsException e )
            {
                hadException = true;
                Log.exception( this, METHOD, e );
            }
        }

        if( hadException )
        {
            // Thrown only after every session has been attempted. It carries no detail; the
            // individual causes were logged above.
            throw new ConfigurationDiagnosticsException();
        }

        Log.exit( this, METHOD );
    }

    /**
     * Inserts the collision number just before the file names extension if the file name has an extension
     * or else appends the collision number to the actual file name, if no extension exists
     * @param sessFileName current file name
     * @param collisionNumber collision number for the current session file name
     * @return An updated file name containing the collision number for the current session file name
     */
    private String updateFileNameDueToCollision( String sessFileName, int collisionNumber )
    {
        int extIndex = sessFileName.lastIndexOf( EXT_CHAR );
        // Zero-padded to six digits, so 1 gives "_000001". For example, "session-config_Sess.log"
        // becomes "session-config_Sess_000001.log".
        String collionNumberAsString =  FILLER + String.format("%06d", collisionNumber );
        StringBuffer strBuf = new StringBuffer( sessFileName );

        //insert the collision number just before the file names extension
        if( extIndex > -1 )
        {
            return strBuf.insert( extIndex, collionNumberAsString ).toString();
        }

        return strBuf.append( collionNumberAsString ).toString();
    }
}
