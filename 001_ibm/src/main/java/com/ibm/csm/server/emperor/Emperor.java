/*
 * Parses a debug command string and dispatches it. execute reads the first '?'-separated token as
 * an integer code and logs a warning. For codes 68 to 73 it then hands the rest of the tokenizer
 * to one helper class's static execute; for 66, 67 and unknown codes it only logs a banner. Each
 * helper reads its own further tokens from that same tokenizer, so the token order in extendedData
 * must match what the helper expects. The name field is used only in the lightning message,
 * toString, equals and hashCode.
 */
package com.ibm.csm.server.emperor;

import com.ibm.csm.client.EmperorClient;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.util.NetworkHelper;

import java.util.StringTokenizer;

/**
 * The <code>Emperor</code> class dispatches the emperor debug commands for CSM.
 * 
 */
public final class Emperor extends EmperorClient
{
    /** The emperor name */
    public final String emperorName;

    /**
     * Default constructor with the default emperor name.
     */
    public Emperor()
    {
        // Delegates to the one-argument constructor so the default name is set in one place.
        this("Varnak");
    }

    /**
     * Constructor with an emperor name.
     * 
     * @param emperorName
     *            the emperor name
     */
    public Emperor(String emperorName)
    {
        this.emperorName = emperorName;
    }

    /**
     * {@inheritDoc}
     */
    public final int execute(String name, String extendedData) throws NumberFormatException
    {
        String METHOD = "execute()";

        final String LF = "\n";

        // Starts at 1 so that only an unknown code returns 1; every known case overwrites it with
        // 0 or with a helper's result.
        int ret = 1;
        // Splitting on '?' means that for "69?abc" the code is 69 and the tokenizer still holds
        // "abc" for the helper. A non-numeric first token throws NumberFormatException, and an
        // empty string throws NoSuchElementException from nextToken.
        StringTokenizer strTok = new StringTokenizer(extendedData, "?");
        int command = Integer.parseInt(strTok.nextToken());
        switch (command)
        {
            case 66:
                RMLog.log.warning(this, METHOD, new StringBuffer(LF).append("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-").append(LF).append(" - WARNING -").append(LF).append(LF).append(" ORDER 66 HAS BEEN EXECUTED").append(LF).append(LF).append(" HAVE A NICE DAY!").append(LF).append("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-").toString());
                ret = 0;
                break;
            case 67:     
                // The catch of Throwable below covers errors as well as exceptions from the
                // lookup, so this case always reaches shootLightning.
                String host;
                try {
                        // fall back to "localhost" if the local host name cannot be resolved
                        host = NetworkHelper.getLocalHost().getHostName();
                } catch (Throwable t) {
                        host = "localhost";
                }
                ret = shootLightning(host);
                break;
            case 68:
                RMLog.log.warning(this, METHOD, " - WARNING - EMPEROR COMMAND 68 has been executed.  This should only be executed by dev or support");
                // The tokenizer is passed positioned after the code, so EmperorForceEvent reads
                // the event name as its next token.
                ret = EmperorForceEvent.execute(name, strTok);
                break;
            case 69:
                RMLog.log.warning(this, METHOD, " - WARNING - EMPEROR COMMAND 69 has been executed.  This should only be executed by a trained professional after reviewing the logs.");
                ret = EmperorManageSessLock.execute(name, strTok);
                break;
            case 70:
                RMLog.log.warning(this, METHOD, " - WARNING - EMPEROR COMMAND 70 has been executed.  This should only be executed by a trained professional after reviewing the logs.");
                ret = EmperorForceSessState.execute(name, strTok);
                break;
            case 71:
                RMLog.log.warning(this, METHOD, " - WARNING - EMPEROR COMMAND 71 has been executed.  This should only be executed by a trained professional after reviewing the logs.");
                ret = EmperorForceSessPairStates.execute(name, strTok);
                break;
            case 72:
                RMLog.log.warning(this, METHOD, " - WARNING - EMPEROR COMMAND 72 has been executed.  This should only be executed by a trained professional after reviewing the logs.");
                ret = EmperorFakePairEvents.execute(name, strTok);
                break;
            case 73:
                RMLog.log.warning(this, METHOD, " - WARNING - EMPEROR COMMAND 73 has been executed.  This should only be executed by a trained professional after reviewing the logs.");
                // EmperorForceIOSSessState reads two more tokens, state then sequence, and returns
                // 3 instead of throwing if either is missing.
                ret = EmperorForceIOSSessState.execute(name, strTok);
                break;
            
            default:
                // Unknown codes are only logged, and ret stays 1.
                RMLog.log.warning(this, METHOD, new StringBuffer(LF).append("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-").append(LF).append(" - WARNING -").append(LF).append(LF).append(" INVALID ORDER HAS BEEN EXECUTED: ").append(command).append(LF).append(LF).append(" HAVE A NICE DAY!").append(LF).append("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-").toString());
                break;

        }

        return ret;
    }

    /**
     * It just shows the infamous emperor lightning magic he loved so much.
     * 
     * @param addressOfTarget
     *            host name or address of the target.
     * @return emperor magic always succeed.
     */
    public final int shootLightning(String addressOfTarget)
    {
        final String METHOD = "shootLightning()";

        final String LF = "\n";
        RMLog.log.warning(this, METHOD, new StringBuffer(LF).append("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-").append(LF).append(" - ALERT -").append(LF).append(LF).append(" Emperor ").append(emperorName).append(" shoots lightning at ").append(addressOfTarget).append(", engulfing ").append(addressOfTarget).append(" into a pile of nothingness.").append(LF).append(LF).append(" HAVE A NICE DAY!").append(LF).append("-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-").toString());
        // Always returns 0, so code 67 always reports success.
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public final String toString()
    {
        // Equality and hashing both derive from this string, so two Emperors with the same name
        // are equal.
        return new StringBuffer("Emperor ").append(this.emperorName).toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public final boolean equals(Object o)
    {
        if (!(o instanceof Emperor))
        {
            return false;
        }
        // Compares the toString output, which is "Emperor " plus the name, so a null name compares
        // as the text "null".
        return this.toString().equals(o.toString());
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    public final int hashCode()
    {
        // Uses the same string as equals, so equal objects get equal hashes.
        return this.toString().hashCode();
    }
}
