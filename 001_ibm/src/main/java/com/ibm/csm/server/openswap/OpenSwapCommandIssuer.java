package com.ibm.csm.server.openswap;

import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.connections.ConnectionException;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.openswap.comm.TimeoutException;
import com.ibm.csm.server.openswap.comm.msg.GetConfiguration;
import com.ibm.csm.server.openswap.comm.msg.IConfigCommand;
import com.ibm.csm.server.openswap.comm.msg.IOCommand;
import com.ibm.csm.server.openswap.comm.msg.IOCommandResponse;
import com.ibm.csm.server.openswap.comm.msg.IOResponse;
import com.ibm.csm.server.openswap.comm.msg.ResponseCode;
import com.ibm.csm.server.openswap.comm.msg.SessionCommand;
import com.ibm.csm.server.openswap.comm.msg.SessionList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * This class is used to issue commands out to open swap connections
 * The commands are executed asynchronously with each connection
 * using the thread pool to spawn the threads used to execute the commands.
 * The caller blocks until all connections have returned a response or
 * have timed out.
 *
 */
public class OpenSwapCommandIssuer {


    /**
     * At most five connections run at once. Further tasks queue behind them, and invokeAll waits
     * for all of them.
     */
    private ExecutorService threadPool = Executors.newFixedThreadPool(5);

    /* (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable {
        // Runs only if shutdown was never called. Calling shutdown a second time has no further
        // effect.
        threadPool.shutdown();
        super.finalize();
    }

    /**
     * Shutdown the threadPool used by this instance
     */
    public void shutdown() {
        // Tasks already submitted still finish, but new submissions are rejected.
        threadPool.shutdown();
    }

    /**
     * Execute the given command on the given collection of connections
     *
     * @param cmd the command
     * @param connections the connections
     * @param configuration the configuration to hold the responses from
     * each connection
     * @throws ConnectionException if there are no connections
     */
    protected void issueConfigCommand(IConfigCommand cmd,
                                      Collection<Connection> connections,
                                      OngoingConfiguration<HSConfigPair> configuration) throws ConnectionException
    {
        // validate the parameter
        if (null == cmd)
            throw new NullPointerException("Command was null");
        if (null == configuration)
            throw new NullPointerException("Configuration was null");
        // Always throws. The message key depends on whether the configuration has a server
        // session.
        if (null == connections || connections.isEmpty())
            throwConnectionException(configuration.getServerSession());



        // check the prerequisites of the command - if there are no errors in prerequisites then
        // proceed to issuing the command to the AE
        Collection<PrerequisiteCheck> preReqChecks = cmd.checkPrerequisites();
        
        // Failing checks are recorded on the configuration even when the command still goes out.
        for(PrerequisiteCheck check : preReqChecks) {
        	if(check.hasPairsNotInCompliance()) {
        		configuration.addPrerequisiteCheck(check);
        	}
        }
        
        // The command goes to every connection only if each check either has compliant pairs or
        // has no noncompliant ones.
        if(hasPairsToIssueCommandTo(preReqChecks)) {
            Collection<Callable<ResultWrapper>> tasks = new ArrayList<Callable<ResultWrapper>>();
            for (Connection c : connections) {
                tasks.add(new CommandWrapper(cmd, c));
            }
    
            executeConfigCommand(tasks, configuration);
       
        } else {
            Log.warning(this, "issueConfigCommand", "There are no supported pairs to issue the command for, not issuing command to AE");
        }
    }

    protected void executeConfigCommand(Collection<Callable<ResultWrapper>> tasks, OngoingConfiguration<HSConfigPair> configuration) {

    	  try {
              // Blocks until every task ends. No timeout is given here, so one stalled connection
              // holds the caller.
              List<Future<ResultWrapper>> results = threadPool.invokeAll(tasks);
              for (Future<ResultWrapper> future : results) {
                  try {
                      // CommandWrapper turns timeouts and connection errors into response codes.
                      // Any other exception arrives here, and that connection is left out of the
                      // configuration.
                      ResultWrapper wrapper = future.get();
                      SessionList sessions = wrapper.getSessions();
                      Connection c = wrapper.getConnection();
                      configuration.add(sessions, c, wrapper.getResponseCode());
                  }
                  catch (ExecutionException ee) {
                      Log.exception(this, "issueCommand", ee);
                  }
              }
          }
          catch (InterruptedException ie) {
              // Responses already added before the interrupt stay in the configuration.
              Log.exception(this, "issueCommand", ie);
          }
	}
    
    
    private boolean hasPairsToIssueCommandTo(Collection<PrerequisiteCheck> preReqChecks) {

        // if there were no prereq checks, we can proceed with
        // issuing the command
        if(preReqChecks.isEmpty())
            return true;

        // Example: check A has compliant pairs, B has no noncompliant pairs and C has only
        // noncompliant pairs. That gives 2 of 3, so nothing is sent.
        int issueCommandCount = 0;
        for(PrerequisiteCheck check : preReqChecks) {

            // the check has pairs in compliance
            if(check.hasPairsInCompliance())
               issueCommandCount++;

           // the check has no pairs out of compliance
           else if(!check.hasPairsNotInCompliance())
                issueCommandCount++;
        }

        // we only want to proceed with issuing the command if
        // every prereq check passed one of the conditions above
        return issueCommandCount == preReqChecks.size();
    }




    private void validateParameters(SessionCommand<?, ?> cmd, Collection<Connection> connections)
    throws ConnectionException {
        // validate the parameter
        if (null == cmd)
            throw new NullPointerException("Command was null");
        if (null == connections || connections.isEmpty())
            throwConnectionException(cmd.getSession());

        for (Connection c : connections) {
            // One disconnected connection rejects the whole command before any task is created.
            if (c.isDisconnected()) 
                throwConnectionException(cmd.getSession());
        }
    }

    private void throwConnectionException(Session<?> session) throws ConnectionException {
        String msg;
        String[] inserts;

        if (null != session) {
            // With a session, the message takes the session name as its insert.
            msg = "IWNR5530E";
            inserts = new String[] {session.getName()};
        }
        else {
            msg = "IWNR5529E";
            inserts = new String[] {};
        }

        throw new ConnectionException(msg, inserts);
    }

    /**
     * Issue the given IO command to the given collection of connections
     *
     * @param ioCommand the IOCommand to issue
     *
     * @param connections a collection of connections to execute the command on
     *
     * @return an IOResponse containing the responses from all connections
     * @throws ConnectionException
     */
    protected IOResponse issueIOCommand(	IOCommand ioCommand,
                                            Collection<Connection> connections)
    throws ConnectionException {

        validateParameters(ioCommand, connections);

        IOResponse response = new IOResponse();

        Collection<Callable<Collection<IOCommandResponse>>> tasks = new ArrayList<Callable<Collection<IOCommandResponse>>>();
        for (Connection c : connections)
            tasks.add(new IOCommandWrapper(ioCommand, c));

        try {
            List<Future<Collection<IOCommandResponse>>> futures = threadPool.invokeAll(tasks);
            for (Future<Collection<IOCommandResponse>> future : futures) {
                try {
                    Collection<IOCommandResponse> responses = future.get();
                    response.addCommandResponses(responses);
                }
                catch (ExecutionException ee) {

                    Log.debug(this, "issueIOCommand", "Exception class: " + ee.getCause().getClass());

                    // A connection failure aborts the whole IO command and discards responses
                    // gathered so far. Other failures only drop that connection's responses.
                    if (ee.getCause() instanceof ConnectionException) {
                        // propagate the exception
                        throw (ConnectionException) ee.getCause();
                    }
                    Log.exception(this, "issueIOCommand", ee);
                }
            }
        }
        catch (InterruptedException ie) {
            // On interrupt, the responses collected so far are still returned.
            Log.exception(this, "issueIOCommand", ie);
        }

        return response;
    }

    /**
     * Get the configuration from all open connections
     * @throws ConnectionException
     */
    public OngoingConfiguration<HSConfigPair> getConfiguration(
                Collection<Connection> connections, OngoingConfiguration<HSConfigPair> configuration)
    throws ConnectionException {

        // execute the get config
        GetConfiguration configCommand = createGetCommand();
        issueConfigCommand(configCommand, connections, configuration);

        return configuration;
    }

    protected GetConfiguration createGetCommand() {
        return new GetConfiguration();
    }


    protected class CommandWrapper implements Callable<ResultWrapper> {
        private IConfigCommand command;
        private Connection connection;

        public CommandWrapper(IConfigCommand command, Connection connection) {
            this.command = command;
            this.connection = connection;
        }

        /**
         * Exceptions other than the two caught here reach the Future and surface as
         * ExecutionException.
         */
        public ResultWrapper call() {
            ResultWrapper wrapper = null;
            try {
                SessionList sessions = command.execute(connection);
                wrapper = new ResultWrapper(sessions, connection, sessions.getResponseCode());
            }
            catch (TimeoutException timex) {
                // An empty session list keeps the connection in the configuration, carrying its
                // failure code.
                wrapper = new ResultWrapper(new SessionList(), connection, ResponseCode.Timeout);
            }
            catch (ConnectionException connex) {
                wrapper = new ResultWrapper(new SessionList(), connection, ResponseCode.ConnectionError);
            }
            return wrapper;
        }
    }

    protected class ResultWrapper {
        private SessionList sessions;
        private Connection connection;
        private ResponseCode responseCode;

        public ResultWrapper(SessionList sessions, Connection connection, ResponseCode responseCode) {
            this.sessions = sessions;
            this.connection = connection;
            this.responseCode = responseCode;
        }

        public SessionList getSessions() {
            return sessions;
        }

        public Connection getConnection() {
            return connection;
        }

        public ResponseCode getResponseCode() {
            return responseCode;
        }
    }

    protected class IOCommandWrapper
    implements Callable<Collection<IOCommandResponse>> {

        private IOCommand command;
        private Connection connection;

        public IOCommandWrapper( IOCommand command,
                                 Connection connection) {
            this.command = command;
            this.connection = connection;
        }

        /**
         * Any exception, ConnectionException included, reaches issueIOCommand wrapped in
         * ExecutionException.
         */
        public Collection<IOCommandResponse> call()
        throws Exception {
            return command.execute(connection);
        }

    }

}
