package com.ibm.storage.csm.gui.util;

public class ValidationUtils
{
    private static final String COMMAND_NAME = "commandName";
    private static final String ACTION_NAME = "action";
    private static final String CMD_TEXT = "cmdText";
    private static final String START = "START";

    /**
     * A util for validating just alphabetical characters
     * @param pageName
     * @return
     */
    public static boolean isValidPageName(String pageName)
    {
        // Requires at least one ASCII letter and nothing else.
        return pageName != null && pageName.matches("^[a-zA-Z]+$");
    }

    public static boolean isVaildSessionName(String sessionName)
    {
        // Non-empty; letters, digits, space, comma, hyphen, underscore and period only.
        return sessionName != null && sessionName.matches("[-A-Za-z0-9 ,_.]+");
    }

    /**
     * A null value passes. A null key throws NullPointerException. START commands and cmdText may
     * contain ">", but "<" is refused for every key.
     */
    public static boolean isValidParameterCharacters(String key, String param)
    {
        if(param == null)
        {
            return true;
        }
        // Upper-casing lets the checks catch lower-case encodings like "%3c".
        param = param.toUpperCase();
        // allow ">"'s in start commands, but never "<"
        if ((key.equals(COMMAND_NAME) || key.equals(ACTION_NAME)) && param.startsWith(START)
            &&
            (!param.contains("<")
            && !param.contains("%3C")))
        {
            return true;
        }

        else if (key.equals(CMD_TEXT)
            && !param.contains("<")
            && !param.contains("%3C"))
        {
            return true;
        }

        // As a rule we do not accept characters "<" and ">" used for html tags, or
        // their percent-encoded forms
        else if (!param.contains("<")
            && !param.contains(">")
            && !param.contains("%3E")
            && !param.contains("%3C"))
        {
            return true;
        }
        return false;

    }

}
