package com.ibm.csm.cloudscape;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.sql.DataSource;

import org.apache.derby.jdbc.EmbeddedDataSource;

/**
 * The SetupDB class creates the Cloudscape database from a set of DDL
 * files and inserts the default administrative users.
 */

public class SetupDB {
	private ILogger logs = new StdOutLogger();

	public static final String DATABASE_LOCATION_KEY = "dblocation";
	public static final String ADMIN_USER_KEY = "adminuser";
	public static final String DDL_DIR_KEY = "ddldir";

	private Properties configuration = null;
	/**
	 * This is set only by getCloudscapeDatasouce when a plain connection succeeds. It decides
	 * whether tables and users are built.
	 */
	private boolean databasePreviouslyExisted = false;

	/**
	 * Main class handles marshalling of command-line arguments into
	 * the configuration parameters.
	 */
	public static void main(String [] args) {
		final String usage = "usage: required parameters are " +
								System.getProperty("line.separator") +
								"\t-"+DATABASE_LOCATION_KEY+"\tthe location to create the database" +
                                System.getProperty("line.separator")+
								"\t-"+ADMIN_USER_KEY + "\tthe user to use as the default admin user" +
                                System.getProperty("line.separator")+
								"\t-" + DDL_DIR_KEY + "\tthe directory containing the database ddl files" +
                                System.getProperty("line.separator");
		try {
			CommandLineArguments commandLineArguments = new CommandLineArguments(args);
			SetupDB setupCloudscape = new SetupDB(commandLineArguments);
			setupCloudscape.setup();
		} catch (InvalidArgumentsException iae) {
			System.out.println(usage);
			System.exit(1);
		}
	}


	/**
	 * All three keys must be present before configuration is assigned. The Properties constructor
	 * skips this check.
	 */
	public SetupDB(CommandLineArguments args) throws InvalidArgumentsException{
		String [] required = { DATABASE_LOCATION_KEY, ADMIN_USER_KEY, DDL_DIR_KEY };
		args.validate(required);
		this.configuration = args.argumentValues;
	}

	public SetupDB (Properties config) {
		this.configuration = config;
	}

	public void setLogger(ILogger logger) {
		logs = logger;
	}

	/**
	 * Configure the cloudscape database.
	 */
	public void populate(EmbeddedDataSource eds) {
		// Build the new db schema and tables
		if(!databasePreviouslyExisted){
			// This relies on getCloudscapeDatasouce having run first. Otherwise the flag stays
			// false and the database is treated as new.
			buildNewCloudscapeDB(eds);
		}
		// Migration DDL runs on every setup, new or existing, and always after the base tables.
		applyMigrationDDL(eds);

		// Configure necessary rows and the accesscontrollist
		if(!databasePreviouslyExisted){
			// Users are inserted only for a new database, so rerunning setup does not insert the
			// same rows again.
			insertCloudscapeUsers(eds);
		}
	}

	public void setup() {
		logs.trace("Enter: setup()");
		try{
			// Get a cloudscape datasouce
			EmbeddedDataSource eds = getCloudscapeDatasouce();
			populate(eds);	
			// Shutdown the database
			try{
				// Derby reports a successful shutdown by throwing SQLException, so the catch below
				// is the normal path.
				eds.setShutdownDatabase("shutdown");
				eds.getConnection().close();
			}catch(SQLException sqle){
			    logs.trace("Expected a Cloudscape shutdown exception...");
			    logs.trace(sqle.getMessage());
			    logs.trace("Cloudscape shutdown");
			}
		}catch(Throwable t){
		    // setup never throws; every failure ends here as a log entry.
		    logs.exception("Unable to fully setup cloudscape.", t);
		}
		logs.trace("Exit: setup()");
	}
	
	/**
	 * If the database does not exist, then it is created.
	 * @return EmbeddedDataSource
	 */
	protected EmbeddedDataSource getCloudscapeDatasouce(){
		EmbeddedDataSource eds = new EmbeddedDataSource();
		String cloudscapeDBPath = configuration.getProperty(DATABASE_LOCATION_KEY);
		// Example: C:\data\csmdb becomes C:/data/csmdb.
		cloudscapeDBPath = cloudscapeDBPath.replace('\\', '/');
		eds.setDatabaseName(cloudscapeDBPath);
		// Connecting without the create attribute fails with SQLState XJ004 when the database is
		// missing. Success means it already exists.
		try{
			/* This does nothing if the database exists. If it doesn't we have to createit */
			eds.getConnection();
			// If the DB was not created, then we know it
			// previously existed...
			databasePreviouslyExisted = true;
		}
		catch(SQLException e){
			// If the DB doesn't exist, SQL Code XJ004 is thrown
			if("XJ004".equals(e.getSQLState())){
				logs.trace("The Cloudscape database does not exist. Creating DB now...");
				// The next getConnection, in populate, creates the database.
				eds.setCreateDatabase("create");
			}else{
				// Other errors leave the flag false without setting create.
				logs.exception("Unknown error type received.", e);
			}
		}
		return eds;
	}
	

	
	
	/**
	 * Initial database access control list insertion.
	 */
	private void insertCloudscapeUsers(DataSource ds) {
		// Grab the admin user name from the configuration.
		String cliUser = configuration.getProperty(ADMIN_USER_KEY);
		logs.trace("administrative user is: "+cliUser);
        
		String masterUser = cliUser;
		// write statements to cloudscape db
		try{
			Connection conn = ds.getConnection();
			Statement stmt = conn.createStatement();
			
			// Give csmgui the administrator permission
			StringBuffer ddlBuf = new StringBuffer();
			ddlBuf.append("insert into repmgr.csmuser values('csmgui', 2, 'com.ibm.csm.common.permission.AdministratorPermission', 'Administrator', '*', 0)");
			String csmgui = ddlBuf.toString();
			logs.trace(csmgui);
			stmt.executeUpdate( csmgui );
			
			// Give the CLI admin user the administrator permission
			ddlBuf = new StringBuffer();
			ddlBuf.append("insert into repmgr.csmuser values(?, 0, 'com.ibm.csm.common.permission.AdministratorPermission', 'Administrator', '*', 0)");
			String csmAdmin = ddlBuf.toString();
			logs.trace(csmAdmin);
			PreparedStatement adminStmt = conn.prepareStatement( csmAdmin );
			// String.valueOf stores the text "null" for a missing admin user, not SQL NULL.
			adminStmt.setString(1, String.valueOf(masterUser));
			adminStmt.executeUpdate();
			adminStmt.close();
			stmt.close();
		}catch(SQLException e){
			logs.exception("Error while setting access control list", e);	 
		}
	}

	/**
	 * Build the new CloudscapeDB database by parsing in the DDL files.
	 * NOTE: Order matters.
	 */
	private void buildNewCloudscapeDB(DataSource csDataSource) {
		// Base tables come first, then their _bak counterparts. A missing file is logged and
		// skipped, and the rest are still applied.
		String [] ddlFileNames = {	"RMTables.ddl",
				"HWTables.ddl",
				"ECTables.ddl",
				"SVCHWTables.ddl",
				"RMTables_bak.ddl",
				"HWTables_bak.ddl",
				"ECTables_bak.ddl",
				"SVCHWTables_bak.ddl",
		};
		String dataBaseDir = configuration.getProperty(DDL_DIR_KEY);
		for(int i=0; i < ddlFileNames.length; i++){
			FileReader reader = null;
			try{
				File file = new File(dataBaseDir, ddlFileNames[i]);
				logs.trace("buildNewCloudscapeDB - Looking for: "+file.getAbsolutePath());
				reader = new FileReader(file);
			}catch(FileNotFoundException e){
				logs.exception("Cannot find DDL "+ddlFileNames[i], e);
				continue;
			}
			if(reader != null){
				applyDDLtoCloudscape(reader, csDataSource);
			}
		}
	}

	/*
	 * Apply the migration DDL file to the database.
	 */
	private void applyMigrationDDL(DataSource csDataSource) {
		// A missing migration file is logged and skipped; it does not stop setup.
		String migrationDDL = "DatabaseMigration.ddl";
		String dataBaseDir = configuration.getProperty(DDL_DIR_KEY);
		FileReader reader = null;
		try{
			File file = new File(dataBaseDir,  migrationDDL);
			logs.trace("applyMigrationDDL - Looking for: "+file.getAbsolutePath());
			reader = new FileReader(file);
		}catch(FileNotFoundException e){
			logs.exception("Cannot find DDL "+migrationDDL, e);
		}
		if(reader == null) return;
		applyDDLtoCloudscape(reader,csDataSource);
	}

	/**
	 * This method will apply a single DDL file to the database.
	 */
	private void applyDDLtoCloudscape(FileReader ddlFile, DataSource csDataSource) {
		logs.trace("applyDDLtoCloudscape: Found file");
		StringBuffer sb = new StringBuffer();
		//Read ddl text from file
		try {
			BufferedReader br = new BufferedReader(ddlFile);
			String line = br.readLine();
			while(line != null) {
				// Only lines starting with "--" in the first column are dropped. A trailing "--
				// note" stays inside the statement text.
				if (line.startsWith("--")) {
					// Skip comment lines
					line = br.readLine();
					continue;
				}
				// Lines are joined with spaces, so one statement may span many lines.
				sb.append(line).append(" ");
				line = br.readLine();
			}
		} catch (IOException ioe) {
			logs.exception("Error occurred while reading from file",ioe);
			return;
		}

		//Separate the ddl file into statements by semicolon
		StringTokenizer tokens = new StringTokenizer(sb.toString(),";");

		//Get connection
		Connection conn = null;
		try {
			conn = csDataSource.getConnection();
			//Loop through all the tokens separated by semicolon
			while(tokens.hasMoreTokens()) {
				String sqlStmt = tokens.nextToken().trim();
				// Skip empty statements
				if(sqlStmt.length() <= 0 ) continue;
				logs.trace("applyDDLtoCloudscape: "+sqlStmt);
				Statement stmt = null;
				try{
					stmt = conn.createStatement();
					// A failing statement is logged and the remaining ones still run. For example,
					// creating an existing table does not stop the file.
					stmt.execute(sqlStmt);
				}catch(SQLException sqle){
					logs.error("applyDDLtoCloudscape: "+sqle.getMessage());
				}finally{
					// A failure on close goes to the outer catch and skips the rest of the file.
					if(stmt != null){ stmt.close(); }
				}
			}
		} catch(SQLException sqle) {
			logs.exception("Exception while issuing commands to cloudscape",sqle);
			return;
		}finally{
			if(conn != null){
				try{
					conn.close();
				}catch(SQLException sqle){
					logs.exception("Error closing connection",sqle);
				}
			}
		}
	}	


	/**
	 * Take the command-line arguments and store them as key/value
	 * pairs into the Properties member variable. Allows user to give
	 * leading '-' or '/' characters and things will still work.
	 */
	public static class CommandLineArguments {
		private Properties argumentValues = new Properties();

		public CommandLineArguments(String [] args) throws InvalidArgumentsException{
			parse(args);
		}

		/**
		 * Validate that the required arguments were supplied by the user.
		 */
		public void validate(String [] required) throws InvalidArgumentsException {
			StringBuffer requiredParamsMissing = new StringBuffer();
			for(int i=0; i < required.length; i++) {
				// Required names are normalized the same way as parsed keys, so "-ddldir" and
				// "ddldir" match.
				String requiredKey = getKeyFromArgumentName(required[i]);
				if(! argumentValues.containsKey(requiredKey)) {
					requiredParamsMissing.append(required[i]).append(" ");
				}
			}
			if(requiredParamsMissing.length() > 0 ) {
				throw new InvalidArgumentsException("Missing required parameters: "+requiredParamsMissing.toString());
			}
		}
		
		/**
		 * Turn the commandline parameters into differentiated key values.
		 * Assume argument/value pairs arrive, separated by spaces. For instance:
		 * <code>-config d:\config.properties -propertyName value</code>
		 * 
		 * @throws InvalidArgumentsException
		 */
		private void parse(String [] args) throws InvalidArgumentsException {
			// Example: "-dblocation x -adminuser" is 3 arguments and is rejected.
			if(args.length % 2 != 0) {
				throw new InvalidArgumentsException("Arguments must come in argument/value pairs");
			}
			for(int i=0; i < args.length; i+=2) {
				String key = getKeyFromArgumentName(args[i]);
				String value = args[i+1];
				argumentValues.setProperty(key, value);
			}
		}
		
		protected String getKeyFromArgumentName(String argumentName){
			// Allow any/some of the following: "-dblocation", "dblocation", "/dblocation"
			// to all be represented as Properties key DATABASE_LOCATION_KEY
			String key = argumentName;
			// Only one leading character is removed, so "--ddldir" becomes "-ddldir".
			if(key.startsWith("-") || key.startsWith("/")){
				key = key.substring(1);
			}
			return key;
		}
		
		/**
		 * Get the command line parameter value that went with the key argument.
		 * @return null if there is no corresponding value, or the value if there is one.
		 */
		public String getArgumentValue(String argument){
			return getArgumentValue(argument, null);
		}
		
		public String getArgumentValue(String argument, String defaultValue){
			String key = getKeyFromArgumentName(argument);
			return argumentValues.getProperty(key, defaultValue);
		}
	}

	public static class InvalidArgumentsException extends Exception {
		private static final long serialVersionUID = 1L;
		public InvalidArgumentsException(String message) {
			super(message);
		}
	}
}
