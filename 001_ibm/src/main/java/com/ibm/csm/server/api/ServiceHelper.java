package com.ibm.csm.server.api;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.replication.util.json.Obj2Json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers that turn CmdResult objects into maps and JSON strings, and parse JSON arrays
 * back into Java arrays.
 */
public class ServiceHelper
{
    /**
     * Build the result map from the result
     * 
     * @param result the CmdResult
     * @return the result map
     */
    public static Map<String, Object> buildResultMap( CmdResult result ) throws IOException // JSON parse
    {
        // Both result and its base date must be non-null here.
        String key = result.getMsgKey();
        long timestamp = result.getBaseDate().getTime();
        String[] inserts = result.getInserts();
                
        Map<String, Object> map = new HashMap<String, Object>(); 

        map.put( "msg", key );
        map.put( "timestamp", timestamp );
        map.put( "inserts", inserts );
        
        if (result instanceof RMCmdResult)
        {
            // Nested results are serialized and then parsed back, so they embed as JSON objects
            // rather than escaped strings. Nesting recurses to any depth. A null array leaves out
            // the "results" key.
            CmdResult[] results = ((RMCmdResult)result).getResults();
            if (results != null)
            {
                List<JSONObject> resultStrings = new ArrayList<JSONObject>();
                for (CmdResult r : results)
                {
                    String inner = buildResultJSON( r ); // JSON serialize
                    JSONObject o3 = JSONObject.parse( inner ); // JSON parse
                    resultStrings.add( o3 );
                }
                map.put( "results", resultStrings );
            }
        }

        return map;
    }

    /**
     * Create JSON object from result
     * 
     * @param result the result
     * @return the JSON
     * @throws IOException
     */
    public static String buildResultJSON( CmdResult result ) throws IOException
    {
        Map<String, Object> map = buildResultMap( result );
        String jsonResult = Obj2Json.toJson( map ).serialize();

        return jsonResult;
    }
    
    /**
     * Converts a raw string representing a JSON array to a String array
     * 
     * @param input Raw input string of a JSON array
     * @return String array
     * 
     */
    public static String[] convertToRealStringArray( String input ) throws IOException
    {
    	JSONArray array = JSONArray.parse( input );
    	List<String> list = new ArrayList<String>();
    	for (Object entry : array)
    	{
    		// Each element is cast to String, so a non-string element throws ClassCastException.
    		list.add( (String)entry );
    	}
    	return list.toArray( new String[list.size()]);
    }
    
    /**
     * Converts a raw string representing a JSON array to an int array
     * 
     * @param input Raw input string of a JSON array
     * @return int array
     * 
     */
    public static int[] convertToRealIntArray( String input ) throws IOException
    {
    	JSONArray array = JSONArray.parse( input );
    	int [] list = new int[array.size()];
    	int i = 0;
    	for (Object entry : array)
    	{
    		// The parser yields integers as Long. intValue keeps only the low 32 bits, so
    		// 4294967297 becomes 1. A non-integer element throws ClassCastException.
    		list[i] = ((Long)entry).intValue();
    		i++;
    	}
    	return list;
    }

}
