package com.ibm.csm.server.ha;

import com.ibm.csm.log.ILog;
import com.ibm.csm.server.ha.db.DbMessage;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Represents a prioritized (FIFO) History of Incident Ha Communication Data. There is a maximum number of records
 * that this stream will keep (by default 8).  Additional records replace the oldest existing records (FIFO).
 */
public class BufferedIncidentStream
{
    /** Maximum buffered records. */
    private int         MAX_RECORDS         = 8;
    
    /** Records read write lock. */
    private Object      recordsLock         = new Object();
    
    /** List of incident stream records. */
    private LinkedList  recordList          = new LinkedList();  
    
    /** CSM Log Reference. */
    private ILog        log                 = null;

    /**
     * Creates a buffered incident stream that stores the latest HaObject's added to the stream.
     * @param log log reference for use in writing to the log.
     */
    public BufferedIncidentStream( ILog log )
    {
        // Keeps the default limit of 8 records.
        this.log = log;
    }

    /**
     * Creates a buffered incident stream that stores the latest HaObject's added to the stream.
     * @param log log reference for use in writing to the log.
     * @param maxRecords the maximum number of objects to keep.
     */
    public BufferedIncidentStream( ILog log, int maxRecords )
    {
        this.log            = log;
        this.MAX_RECORDS    = maxRecords;
    }

    /**
     * Clears the Buffered Incident List.
     */
    public void clear()
    {
        synchronized(recordsLock)
        {
            recordList.clear();
        }
    }    
    
    /**
     * Writes the HaObject to the buffer.
     * @param obj the object that is to be written to the buffer.
     */
    public void write( HaObject obj )
    {
        synchronized( recordsLock )
        {
            recordList.addLast( obj );
            // Adds first, then drops one from the head, so the oldest record goes; e.g. with a
            // limit of 8, the ninth write removes the first record written.
            if ( recordList.size() > MAX_RECORDS )
            {
                recordList.removeFirst();
            }
        }
    }
    
    /**
     * Sets the new maximum number of records to be included in this stream.
     * @param maxRecords the new maximum number of records to keep.
     */
    public void setMaximumRecords( int maxRecords )
    {
        if( maxRecords < 0 )
        {
            throw new IllegalArgumentException( "Maximum number of records must be positive." );
        }
        
        synchronized( recordsLock )
        {
            // Lowering the limit drops the oldest records until the list fits, e.g. going from 8
            // to 3 removes the five oldest; a limit of 0 empties the list.
            while( recordList.size() > maxRecords )
            {
                recordList.removeFirst();
            }
        }
        
        this.MAX_RECORDS = maxRecords;
    }

    /**
     * Traces the contents of this incident stream and then clears it.
     */
    public void flush()
    {
        // Traces before clearing, so the log shows the records that are about to be discarded.
        this.log.trace( this, "flush()", this.toString() );
        clear();
    }
    
    /**
     * Retrieves the list of buffered incident records.
     * @return String representing the buffered incident records.
     */
    @Override
    public String toString()
    {
        String newLine      = System.getProperty("line.separator", "\n");
        StringBuffer text   = new StringBuffer( "   --------------- BUFFERED INCIDENT STREAM -----------------   ").append( newLine );
        synchronized(recordsLock)
        {   
            text.append(" CURRENT INCIDENT COUNT: ").append( recordList.size() ).append( newLine );
            ListIterator itRec = recordList.listIterator();
            while( itRec.hasNext() )
            {
                HaObject object = (HaObject)itRec.next();
                // DbMessage is printed with toString(true); other objects go through string
                // concatenation, which turns a null entry into "null".
                if( object instanceof DbMessage )
                {
                    text.append(" - ").append( ""+((DbMessage)object).toString(true) ).append( newLine );
                }
                else
                {
                    text.append(" - ").append( ""+object ).append( newLine );
                }
            }
        }
        return text.toString();
    }
}
