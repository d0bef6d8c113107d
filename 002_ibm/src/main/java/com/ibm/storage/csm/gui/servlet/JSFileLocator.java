/*
 * Resolves a folder and file name under the web content folder that JSVariableReader holds. Locale
 * folders are tried before the plain folder, and the first file that exists is opened. A null
 * answer means no candidate file was found.
 */
package com.ibm.storage.csm.gui.servlet;

import com.ibm.storage.csm.gui.messages.JSVariableReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Finds the JavaScript files of the web content: a localized file in the folder of the locale
 * (language_COUNTRY, then language), else in the folder itself.
 */
public final class JSFileLocator
{
    /** The folder of the web content the JavaScript folders are relative to: its root */
    public static final String BASE_REAL_DIR = "";

    private JSFileLocator()
    {
    }

    /**
     * @return the file of the locale, or null when there is none
     */
    public static InputStream getResourceStream(String fileDir, String filename, Locale locale) throws FileNotFoundException
    {
        if (locale != null)
        {
            // E.g. for French in France and fileDir js, the candidates are js/fr_FR/name, then
            // js/fr/name, then js/name. A locale without a country tries "fr_" first.
            String[] localeDirs = { locale.getLanguage() + "_" + locale.getCountry(), locale.getLanguage() };
            for (String localeDir : localeDirs)
            {
                File f = file(fileDir, localeDir + File.separator + filename);
                if (f.isFile())
                {
                    return new FileInputStream(f);
                }
            }
        }
        return getNonLocalizedResourceStream(fileDir, filename, locale);
    }

    /**
     * @return the file of the folder, or null when there is none
     */
    public static InputStream getNonLocalizedResourceStream(String fileDir, String filename, Locale locale) throws FileNotFoundException
    {
        File f = file(fileDir, filename);
        // Gives null rather than an exception when the file is absent. The locale argument is not
        // used here.
        return f.isFile() ? new FileInputStream(f) : null;
    }

    private static File file(String fileDir, String path)
    {
        String dir = JSVariableReader.getWebContentDir() + fileDir;
        // Joins with the platform separator. When the content folder and fileDir together are
        // empty, the path is used alone, relative to the working directory.
        return new File(dir.length() == 0 ? path : dir + File.separator + path);
    }
}
