/*
 * Loads the database schema XML into a DOM document and turns it into SchemaInstance objects, each
 * with SchemaTable objects that carry columns, a primary key and indexes. The file is either the
 * default resource or the path set under the configuration key db.schema.location. parseXMLFile
 * must succeed before getDocumentSchemas, because the latter reads doc directly;
 * readDBSchemasFromXML runs both in that order. Each private getX helper builds one model object
 * from one element, reads child text through getStringValue, and stamps the schema and table names
 * onto the objects beneath it.
 */
package com.ibm.csm.server.db.schema;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.db.exception.DBSchemaFileParseException;
import com.ibm.csm.server.log.DBCfgLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SchemaXMLParser {
	
	static final String sccsId =
	"@(#)27       1.4  CSM-Server/com/ibm/csm/server/db/schema/SchemaXMLParser.java, CSM-Server, CSM-hippoborg 4/22/10 16:22:30";

	final String className = SchemaXMLParser.class.getName();
	/**
	 * Default location: tried as a class resource, then as a class loader resource, then as a file
	 * path relative to the working directory.
	 */
	public static final String SCHEMA_FILE = "database/TPC-R_Database_Schema.xml";
	/**
	 * Set only by parseXMLFile, so it stays null until a parse succeeds.
	 */
	private Document doc = null;
	
	public boolean isDocNull(){
		return (doc == null);
	}
	
	public Document getDoc(){
		return doc;
	}
	
	/**
	 * Uses a fresh parser on each call; any load or parse failure comes out of parseXMLFile as
	 * DBSchemaFileParseException before conversion starts.
	 */
	public static ArrayList<SchemaInstance> readDBSchemasFromXML( ) throws DBSchemaFileParseException{
		SchemaXMLParser parser = new SchemaXMLParser();
		ArrayList<SchemaInstance> schemas = null;
		
		parser.parseXMLFile();
		if(parser.getDoc() != null){
			schemas = parser.getDocumentSchemas();
		}
		else{
			throw new DBSchemaFileParseException("Null schemas returned from getDocumentSchemas.");
		}
		return schemas;
	}

	public void parseXMLFile() throws DBSchemaFileParseException{
		
		final String methodName = "parseXMLFile";
		
		InputStream inStream = null;

		// Assigned before the try so the catch message can name a path even when the failure
		// happens before the configuration lookup.
		String schemaFile = SCHEMA_FILE;
		try {
		    // Create a builder factory	    
		    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();	    
		    // Do not resolve external entities
		    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    // With both external entity features off, content that a DOCTYPE refers to outside the
		    // document is not fetched while parsing.
		    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    DocumentBuilder domBuilder = factory.newDocumentBuilder();
		    
		    //check for override and use that
		    schemaFile = CSMConfiguration.get("db.schema.location", SCHEMA_FILE);
		    // Only an exact match with SCHEMA_FILE takes the resource lookup; any other configured
		    // value is opened as a plain file path.
		    DBCfgLog.log.trace(this.className, methodName, "Schema file location: " + schemaFile);
		    //if using the default file, load using class loader
		    if(schemaFile.equals(SCHEMA_FILE)){
		    	
		    	// Try first as a class resource.
		    	inStream = SchemaXMLParser.class.getResourceAsStream(schemaFile);
		    	
		    	// Class.getResourceAsStream resolves a relative name against this class's package,
		    	// so a miss is retried through the class loader, which resolves from the classpath
		    	// root. If that also fails, the name is opened as a file, and
		    	// FileNotFoundException is wrapped below.
		    	if (inStream == null) {
			    	// Allows the jar to find the file
			    	inStream = SchemaXMLParser.class.getClassLoader().getResourceAsStream(schemaFile);
			    	if (inStream == null) {
			    	    inStream = new java.io.FileInputStream(SCHEMA_FILE);
			    	} else {
			    		DBCfgLog.log.trace(this.className, methodName, "Loaded schema file from file class loader.");			    		
			    	}
		    	} else {
		    		DBCfgLog.log.trace(this.className, methodName, "Loaded schema file from file system.");			    		
		    	}
		    }
		    else{ //use the passed in file
		    	// A missing override file makes the FileInputStream constructor throw
		    	// FileNotFoundException, which the catch below wraps with the path.
		    	File inFile = new File(schemaFile);
		    	inStream = new FileInputStream(inFile);
		    	if (inStream == null) {
		    		DBCfgLog.log.trace(this.className, methodName, "Loaded schema file from file system.");			    		
		    		throw new DBSchemaFileParseException("Unable to find XML file to parse: " + schemaFile);
		    	} else {
		    		DBCfgLog.log.trace(this.className, methodName, "Loaded schema file from file jar.");			    		
		    	}		    	
		    }		     		    
		    // parse consumes the whole stream, so the finally block can close it afterwards.
		    this.doc = domBuilder.parse(inStream);
		}
		catch(Exception ex){
			// Every exception type, including factory and builder setup errors, is wrapped with
			// the schema path and the original cause.
			throw new DBSchemaFileParseException("Exception caught trying to parse file: " + schemaFile, ex);
		}
		finally{
			// Close errors are swallowed so they cannot replace the parse result or the exception
			// already thrown.
			try{
				if(inStream != null)
					inStream.close();
			}
			catch(IOException ex){
				//nothing
			}
		}
	}
	
	/**
	 * getElementsByTagName matches schema elements at any depth in document order. If there are
	 * none, an empty list is returned rather than null.
	 */
	public ArrayList<SchemaInstance> getDocumentSchemas(){
		ArrayList<SchemaInstance> schemas = new ArrayList<SchemaInstance>();
		Element element = this.doc.getDocumentElement();
		NodeList nodes = element.getElementsByTagName("schema");
		if(nodes != null && nodes.getLength() > 0){
			for (int i = 0; i < nodes.getLength(); i++) {				
				Element e = (Element)nodes.item(i);								
				SchemaInstance schema = getSchemaInstance(e);
				if(schema != null)
					schemas.add(schema);
			}
		}
		return schemas;
	}
	
	private SchemaInstance getSchemaInstance(Element element){
		SchemaInstance schema = null;
		if(element != null){
			schema = new SchemaInstance();
			// The name is read first because every table, column, constraint and index beneath
			// this schema is stamped with it.
			schema.setSchemaName(getStringValue(element, "name"));
			// This is a descendant search, so table elements at any depth under the schema are
			// read. If there are none, setTables is never called.
			NodeList tableNodes = element.getElementsByTagName("table");
			if(tableNodes != null && tableNodes.getLength() > 0){
				ArrayList<SchemaTable> tables = new ArrayList<SchemaTable>();
				for(int i = 0;i < tableNodes.getLength(); i++){
					Element e = (Element)tableNodes.item(i);
					SchemaTable table = getSchemaTable(schema.getSchemaName(), e);
					if(table != null)
						tables.add(table);
				}
				schema.setTables(tables);
			}
		}
		return schema;
	}
	
	private SchemaTable getSchemaTable(String schemaName, Element tableElement){
		SchemaTable table = null;
		if(tableElement != null){
			table = new SchemaTable();
			String tableName = getStringValue(tableElement, "name");
			table.setSchemaName(schemaName);
			table.setTableName(tableName);
			// Also a descendant search: every column element anywhere under the table is passed to
			// getSchemaColumn.
			NodeList columnNodes = tableElement.getElementsByTagName("column");
			if(columnNodes != null && columnNodes.getLength() > 0){
				ArrayList<SchemaColumn> columns = new ArrayList<SchemaColumn>();
				for(int i = 0; i < columnNodes.getLength(); i++){								
					Element e = (Element)columnNodes.item(i);
					SchemaColumn column = getSchemaColumn(e);
					if(column != null){
						column.setSchemaName(schemaName);
						column.setTableName(tableName);
						// List.contains uses SchemaColumn.equals, so a column equal to one already
						// added is dropped and the first occurrence is kept.
						if(!columns.contains(column))
							columns.add(column);
					}
				}
				table.setColumns(columns);
			}			
			NodeList constraintNodes = tableElement.getElementsByTagName("constraint");
			if(constraintNodes != null && constraintNodes.getLength() > 0){				
				for(int i = 0; i < constraintNodes.getLength(); i++){
					Element e = (Element)constraintNodes.item(i);
					SchemaConstraint constraint = getSchemaConstraint(e);
					// Only a constraint whose type is exactly "PRIMARY KEY" is kept, and each
					// match overwrites the previous one, so the last matching constraint wins.
					// Constraints of any other type are discarded.
					if(constraint != null && constraint.getConstraintType().equals("PRIMARY KEY")){
						constraint.setSchemaName(schemaName);
						constraint.setTableName(tableName);						
						table.setPrimaryKey(constraint);		
					}
				}
			}
			NodeList indexNodes = tableElement.getElementsByTagName("index");
			if(indexNodes != null && indexNodes.getLength() > 0){
				ArrayList<SchemaIndex> indexes = new ArrayList<SchemaIndex>();
				for(int i = 0; i < indexNodes.getLength(); i++){
					Element e = (Element)indexNodes.item(i);
					SchemaIndex index = getSchemaIndex(e);
					// Each index is stamped with the owning schema and table names, in the same
					// way as the columns above.
					if(index != null){
						index.setSchemaName(schemaName);
						index.setTableName(tableName);
						indexes.add(index);
					}
				}
				table.setIndexes(indexes);
			}			
		}
		return table;
	}
	
	private SchemaColumn getSchemaColumn(Element columnElement){
		SchemaColumn column = null;
		if(columnElement != null){			
			column = new SchemaColumn();
			column.setColumnName(getStringValue(columnElement, "name"));
			column.setColumnType(getStringValue(columnElement, "type"));
			// A missing length gives null, and Integer.parseInt(null) throws
			// NumberFormatException, so both null and non-numeric text become 0. For example,
			// "abc" gives 0 and " 20 " trims to "20", giving 20.
			String lengthString = getStringValue(columnElement, "length");
			int length = 0;
			try{
				length = Integer.parseInt(lengthString);
			}
			catch(NumberFormatException ex){
				//length = 0
			}
			column.setLength(length);
			column.setDefaultValue(getStringValue(columnElement, "default"));
			String isNullable = getStringValue(columnElement, "nullable");
			// Nullable defaults to true; only "false" in any letter case gives false. For example,
			// "FALSE" gives false, while "no" or an absent element gives true.
			boolean nullable = ((isNullable == null) ? true : !isNullable.equalsIgnoreCase("false"));
			column.setNullable(nullable);
		}
		return column;
	}
	
	private SchemaConstraint getSchemaConstraint(Element constraintElement){
		SchemaConstraint constraint = null;
		if(constraintElement != null){
			constraint = new SchemaConstraint();
			constraint.setConstraintName(getStringValue(constraintElement, "name"));
			constraint.setConstraintType(getStringValue(constraintElement, "type"));
			String columnListString = getStringValue(constraintElement, "columnList");
			if(columnListString != null){
				constraint.setColumnsString(columnListString);
				// The column list is split on single spaces, and each position is kept. For
				// example, "ID NAME" calls addColumn(0, "ID") and addColumn(1, "NAME").
				String[] columns = columnListString.trim().split(" ");
				for(int i = 0; i < columns.length; i++){
					constraint.addColumn(i, columns[i]);
				}
			}
		}
		return constraint;
	}	
	
	private SchemaIndex getSchemaIndex(Element indexElement){
		SchemaIndex index = null;
		if(indexElement != null){			
			index = new SchemaIndex();
			index.setIndexName(getStringValue(indexElement, "name"));			
			String unique = getStringValue(indexElement, "unique");
			// Unique is true only when the text equals "true", ignoring case.
			index.setUnique((unique.equalsIgnoreCase("true")));
			NodeList columnNodes = indexElement.getElementsByTagName("column");
			if(columnNodes != null && columnNodes.getLength() > 0){
				for(int i = 0; i < columnNodes.getLength(); i++){
					Element e = (Element)columnNodes.item(i);
					// getIndexColumn always returns a String, so every column element under the
					// index adds an entry.
					String column = getIndexColumn(e);
					if(column != null)
						index.addColumn(column);
				}
			}
		}
		return index;
	}
		
	/**
	 * Joins the column's name and sort text with one space. For example, name ID and sort DESC
	 * give "ID DESC".
	 */
	private String getIndexColumn(Element indexColumnElement){
		StringBuffer indexColumn = new StringBuffer();
		if(indexColumnElement != null){
			indexColumn.append(getStringValue(indexColumnElement, "name"));
			indexColumn.append(" ");
			indexColumn.append(getStringValue(indexColumnElement, "sort"));
		}
		return indexColumn.toString();
	}
	
	/**
	 * Returns the trimmed text of the first child node of the first descendant element named name.
	 * It returns null when there is no such element or the element is empty. Because the search
	 * goes to any depth, the first match in document order is used.
	 */
	private String getStringValue(Element element, String name){
		String result = null;
		NodeList nodes = element.getElementsByTagName(name);
		if(nodes != null && nodes.getLength() > 0){
			Element e = (Element)nodes.item(0);
			Node node = e.getFirstChild();
			if(node != null){
				result = node.getNodeValue();
				result = ((result != null) ? result.trim() : null);
			}
		}
		return result;
	}
	
	/**
	 * Manual entry point: sets the override location, parses that file, and prints each schema's
	 * XML form to standard output, printing the stack trace of any exception.
	 */
	public static void main(String args[]){
		CSMConfiguration.set("db.schema.location", "c:/builds/TPC-R_Database_Schema.xml");
		SchemaXMLParser parser = new SchemaXMLParser();
		try{
			parser.parseXMLFile();
			if(parser.getDoc() != null){
				ArrayList<SchemaInstance> schemas = parser.getDocumentSchemas();
				for(SchemaInstance schema : schemas){					
					System.out.println(schema.toXMLString(""));						
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}	
}
