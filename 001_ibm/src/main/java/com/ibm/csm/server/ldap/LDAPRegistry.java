/*
 * Keeps the LDAP user registry of the csmAuth server as XML files on disk: a registry file, a
 * keystore-reference file, a test copy of the registry and a JKS truststore. Static entry points
 * call init, which lazily creates one shared instance under LOCK; its constructor works out the
 * paths and moves any ssl and keyStore elements out of the registry file into the
 * keystore-reference file. Reads go through buildFromDocument, which turns the registry XML into a
 * RawLDAPConfiguration and flags it custom whenever the XML cannot be held as plain fields. Writes
 * go through writeConfiguration, which validates the input, converts it with toXML, stores any
 * certificate in the truststore and writes both XML files. testConfiguration backs up the files,
 * writes a candidate, waits, queries users, saves a test copy and then restores the backup.
 */
package com.ibm.csm.server.ldap;

import com.ibm.csm.common.ldap.LDAPConfiguration;
import com.ibm.csm.common.ldap.LDAPConfigurationResult;
import com.ibm.csm.common.ldap.RawLDAPConfiguration;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.security.UserListResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.user.UserMgr;
import com.ibm.csm.util.SystemUtils;
import com.ibm.csm.wlp.tools.FileTools;
import com.ibm.csm.wlp.tools.WLPDocument;
import com.ibm.websphere.crypto.InvalidPasswordEncodingException;
import com.ibm.websphere.crypto.PasswordUtil;
import com.ibm.ws.crypto.util.UnsupportedCryptoAlgorithmException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Every public entry point is static and works through the single instance held in theRegistry, so
 * paths and the lock are shared process-wide.
 */
public class LDAPRegistry
{
  // tag names
  private static final String KEYSTORE_TAG_NAME = "keyStore";
  /**
   * Element and attribute names used when building or reading the server XML documents.
   */
  private static final String SSL_TAG_NAME = "ssl";
  private static final String UPDATE_TRIGGER = "polled";
  private static final String UPDATE_TRIGGER_ATTRIBUTE = "updateTrigger";
  private static final String KEYSTORE_REF_DESCRIPTION = "IBM Copy Services Manager LDAP Keystore Reference";
  private static final String LDAP_REGISTRY_DESCRIPTION = "IBM Copy Services Manager LDAP Registry";
  private static final String DESCRIPTION_ATTRIBUTE = "description";
  private static final String LIBERY_SERVER_TAG = "server";
  /**
   * Milliseconds passed to Thread.sleep, so 3000 gives a 3 second pause; testConfiguration sleeps
   * once after writing the candidate files and again after restoring them.
   */
  private static final int LDAP_SLEEP_DURATION = 3000;
  /**
   * Upper bound on user names requested by the test query; any count above zero counts as a
   * successful test.
   */
  private static final int LDAP_TEST_QUERY_LIMIT = 10;

  private static final String LDAP_REGISTRY_FAILOVER_SERVERS = "failoverServers";
  private static final String PASSWORD_ATTRIBUTE = "password";
  private static final String KEYSTORE_TYPE_ATTRIBUTE = "type";
  private static final String KEYSTORE_LOCATION_ATTRIBUTE = "location";
  private static final String LDAP_REGISTRY_TRUST = "ldapRegistryTrust";
  private static final String LDAP_REGISTRY_TRUST_STORE_REF_ATTRIBUTE = "trustStoreRef";
  private static final String SERVER_KEYSTORE = "keystore";
  private static final String LDAP_REGISTRY_KEY_STORE_REF_ATTRIBUTE = "keyStoreRef";
  /**
   * Id given to the ssl element in the keystore-reference file and also set as the sslRef
   * attribute of ldapRegistry, so the two values must stay equal for the registry to find its SSL
   * settings.
   */
  private static final String LDAP_REGISTRY_SSL_ID = "ldapsslref";

  private static final String LDAP_REGISTRY_SSL_REF_ATTRIBUTE = "sslRef";
  private static final String LDAP_REGISTRY_SSL_ENABLED_ATTRIBUTE = "sslEnabled";

  /**
   * Serves both as the truststore file name under truststoreDir and as the relative location
   * written into the keyStore element, so both files point at the same name.
   */
  public static final String LDAP_REGISTRY_TRUST_JKS = LDAP_REGISTRY_TRUST + ".jks";

  /**
   * Long and short ldapType values are both accepted, case-insensitively, when reading, but toXML
   * writes only the short forms.
   */
  private static final String LDAP_TYPE_LDAP_LONG = "IBM Tivoli Directory Server";
  private static final String LDAP_TYPE_LDAP_SHORT = "custom";

  private static final String LDAP_TYPE_ACTIVE_DIRECTORY_LONG = "Microsoft Active Directory";
  private static final String LDAP_TYPE_ACTIVE_DIRECTORY_SHORT = "actived";

  private static final String LDAP_REGISTRY_TAG_NAME = "ldapRegistry";
  private static final String LDAP_REGISTRY_ID_ATTRIBUTE = "id";
  private static final String LDAP_REGISTRY_REALM_ATTRIBUTE = "realm";
  private static final String LDAP_REGISTRY_HOST_ATTRIBUTE = "host";
  private static final String LDAP_REGISTRY_PORT_ATTRIBUTE = "port";
  private static final String LDAP_REGISTRY_IGNORE_CASE_ATTRIBUTE = "ignoreCase";
  private static final String LDAP_REGISTRY_BASEDN_ATTRIBUTE = "baseDN";
  private static final String LDAP_REGISTRY_BINDDN_ATTRIBUTE = "bindDN";
  private static final String LDAP_REGISTRY_BIND_PASSWORD_ATTRIBUTE = "bindPassword";
  private static final String LDAP_REGISTRY_LDAP_TYPE_ATTRIBUTE = "ldapType";

  private static final String CSM_AUTH_NAME = "csmAuth";
  private static final String REGISTRIES = "registries";
  private static final String LDAP_REGISTRY_XML = "ldapregistry.xml";
  private static final String KEYSTORE_REF_XML = "ldapkeystoreref.xml";
  /**
   * File that receives a copy of the registry as written during testConfiguration, after which the
   * live registry is restored.
   */
  private static final String LDAP_REGISTRY_TEST_XML = "test_ldapregistry.xml";

  // elements expected inside the server element of a raw configuration
  private static List<String> WHITELIST = new ArrayList<>();
  /**
   * Only these element names may stay as direct children of the server element in raw XML; toXML
   * removes any other element it finds there.
   */
  static
  {
    WHITELIST.add( LDAP_REGISTRY_TAG_NAME );
    WHITELIST.add( "activedLdapFilterProperties" );
    WHITELIST.add( "customLdapFilterProperties" );
    WHITELIST.add( "domino50LdapFilterProperties" );
    WHITELIST.add( "edirectoryLdapFilterProperties" );
    WHITELIST.add( "idsLdapFilterProperties" );
    WHITELIST.add( "iplanetLdapFilterProperties" );
    WHITELIST.add( "netscapeLdapFilterProperties" );
    WHITELIST.add( "securewayLdapFilterProperties" );
  }

  /**
   * Static lock that serialises initialisation and every write of the registry, keystore-reference
   * and truststore files across all callers.
   */
  private static Object LOCK = new Object();

  // sets the default path, to override
  private String USR_DIR = System.getProperty( "wlp.user.dir", ".." + File.separator + ".." );
  /**
   * Instance initialisers run before the constructor body, so these defaults are ready when it
   * needs them; with wlp.user.dir set to "usr" this gives usr/servers/csmAuth, and without the
   * property it falls back to "../.." relative to the working directory.
   */
  private String CSM_AUTH_DIR = USR_DIR + File.separator + "servers" + File.separator + CSM_AUTH_NAME;

  /**
   * Set only in the constructor, so it is null until init has run; testConfiguration and
   * writeConfiguration build a File from it and depend on init having been called.
   */
  private static String truststorePath = null;

  /**
   * Singleton created by init; the private constructor keeps any other code from creating a second
   * instance.
   */
  protected static LDAPRegistry theRegistry = null;

  /**
   * These three paths are set together by setRegistryDir, and only the first call takes effect.
   */
  private static String registryPath = null;
  private static String keystorerefPath = null;
  private static String registryTestCopyPath = null;

  /**
   * Only the first value set is kept; the constructor fills in a default when it is still null.
   */
  private static String truststoreDir = null;

  /**
   * The null check makes only the first call count, so an override has to come before init,
   * because the constructor otherwise fixes the default location; for a directory d it yields
   * d/ldapregistry.xml, d/test_ldapregistry.xml and d/ldapkeystoreref.xml.
   */
  protected static void setRegistryDir( String path )
  {
    if (registryPath == null)
    {
      registryPath = path + File.separator + LDAP_REGISTRY_XML;
      registryTestCopyPath = path + File.separator + LDAP_REGISTRY_TEST_XML;
      keystorerefPath = path + File.separator + KEYSTORE_REF_XML;
    }
  }

  /**
   * Takes effect only before init, since the constructor derives truststorePath from truststoreDir
   * once and does not derive it again.
   */
  public static void setTruststoreDir( String path )
  {
    if (truststoreDir == null)
    {
      truststoreDir = path;
    }
  }

  /**
   * Returns IWNR4961I with the parsed configuration, IWNR4962W with a null configuration when the
   * registry file is missing or has no ldapRegistry element, and IWNR4958E without a configuration
   * if reading throws.
   */
  public static LDAPConfigurationResult getConfiguration()
  {
    init();
    LDAPConfigurationResult result = null;
    try
    {
      RawLDAPConfiguration config = theRegistry.buildFromDocument();
      String message = "IWNR4961I";
      if (config == null)
        message = "IWNR4962W";
      result = new LDAPConfigurationResult( message, config );
    }
    catch (Exception e)
    {
      result = new LDAPConfigurationResult( "IWNR4958E" );
    }
    return result;
  }

  /**
   * Wraps the XML in a custom raw configuration and hands the key bytes on as the certificate, so
   * a non-null key also switches SSL on.
   */
  public static CmdResult testConfiguration( String xml, byte[] key, boolean isSSL )
  {
    RawLDAPConfiguration config = makeRawLdapConfigFromString( xml, key, isSSL );
    CmdResult result = testConfiguration( config, key );
    return result;
  }

  /**
   * Runs the whole backup, write, query and restore sequence, so the live configuration ends as it
   * began unless the restore step fails.
   */
  public static CmdResult testConfiguration( LDAPConfiguration config, byte[] key )
  {
    init();
    final String method = "testConfiguration";
    CmdResult result = null;
    byte[] registryBackup = null;
    byte[] keystorerefBackup = null;
    byte[] testRegistryBytes = null;
    byte[] truststoreBackup = null;

    // Paths are resolved after init because truststorePath is only set by the constructor.
    File registryFile = new File( registryPath );
    File keystorerefFile = new File( keystorerefPath );
    File registryTestFile = new File( registryTestCopyPath );
    File truststoreFile = new File( truststorePath );
    // The lock is held from backup to restore so no other write can slip in between;
    // writeConfiguration takes the same lock again, which works because Java monitors are
    // reentrant.
    synchronized (LOCK)
    {
      // make a backup of existing configuration
      Log.trace( theRegistry, method, "Making a backup of the existing LDAP configuration." );
      Path path = registryFile.toPath();
      try
      {
        // A missing registry or keystore-reference file makes the read throw, which ends the test
        // with IWNR4954E before anything is written.
        registryBackup = theRegistry.readAllBytesWrap( path );
        keystorerefBackup = theRegistry.readAllBytesWrap( keystorerefFile.toPath() );
      }
      catch (IOException e)
      {
        Log.trace( theRegistry, method, "Encountered an error trying to back up existing LDAP registry." );
        Log.exception( theRegistry, method, e );
        return new CmdResult( "IWNR4954E", new String[0] );
      }
      if (registryBackup == null)
      {
        Log.trace( theRegistry, method, "No LDAP registry backup was made." );
        return new CmdResult( "IWNR4954E", new String[0] );
      }

      // also store truststore
      if (truststoreFile.exists())
      {
        Log.trace( theRegistry, method, "Making a backup of the existing LDAP truststore." );

        try
        {
          truststoreBackup = theRegistry.readAllBytesWrap( truststoreFile.toPath() );
        }
        catch (IOException e)
        {
          Log.trace( theRegistry, method, "Encountered an error trying to back up existing ldap truststore." );
          Log.exception( theRegistry, method, e );
          return new CmdResult( "IWNR4954E", new String[0] );
        }
      }

      // write out test configuration
      Log.trace( theRegistry, method, "Writing LDAP configuration to test." );
      // Overwrite is true so that an existing configuration does not block the test write.
      CmdResult setResult = theRegistry.writeConfiguration( config, key, true );
      if (setResult.isSuccessful())
      {
        // sleep to let new configuration load
        Log.trace( theRegistry, method, "Sleeping to ensure new configuration is loaded." );
        try
        {
          // Gives the server time to load the new files; nothing here confirms that a reload took
          // place.
          Thread.sleep( LDAP_SLEEP_DURATION );
        }
        catch (InterruptedException e)
        {
          Log.exception( theRegistry, method, e );
        }

        // test configuration
        int found = 0;
        Log.trace( theRegistry, method, "Testing LDAP configuration." );
        // When csm.server.ldap.enabled is false (it defaults to true) no query runs and the result
        // is IWNR4964W, though the candidate is still written, copied and restored.
        if (CSMConfiguration.get( "csm.server.ldap.enabled", true ))
        {
          try
          {
            // Asks for up to 10 names matching "*"; an exception or an unsuccessful list leaves
            // found at 0, which gives the warning result.
            UserListResult list = UserMgr.getUserMgr().getLDAPUserNames( "*", LDAP_TEST_QUERY_LIMIT );

            if (list.isSuccessful())
            {
              List<String> names = list.getNames();
              found = names.size();
            }
          }
          catch (Exception e)
          {
            Log.exception( theRegistry, method, e );
          }
          Log.trace( theRegistry, method, "Found " + found + " users" );
          // For example, three names returned give IWNR4951I, while zero names or a failed query
          // give IWNR4952W.
          if (found > 0)
          {
            result = new CmdResult( "IWNR4951I", new String[0] );
          }
          else
          {
            result = new CmdResult( "IWNR4952W", new String[0] );
          }
        }
        else // ldap not enabled 
        {
          result = new CmdResult( "IWNR4964W", new String[0] );
        }
      }
      else
      {
        Log.trace( theRegistry, method, "Failed to set the LDAP configuration to test." );
        result = new CmdResult( "IWNR4953E", new String[0] );
      }

      // backup change for test
      Log.trace( theRegistry, method, "Backing up the test configuration." );
      try
      {
        // Copies the registry file as it stands after the write attempt, even if that write
        // failed; a failure here is only logged and leaves the result unchanged.
        testRegistryBytes = theRegistry.readAllBytesWrap( path );
        Files.write( registryTestFile.toPath(), testRegistryBytes );
        try
        {
          FileTools.secureFileAccess( registryTestFile );
        }
        catch (IOException i)
        {
          Log.trace( theRegistry, method, "Encountered an error setting permissions on ldap registry test file, resuming" );
          Log.exception( theRegistry, method, i );
        }
      }
      catch (IOException e)
      {
        Log.trace( theRegistry, method, "Encountered an error trying to save the test LDAP registry." );
        Log.exception( theRegistry, method, e );
      }

      // restore to old config
      Log.trace( theRegistry, method, "Restoring LDAP configuration from backup." );
      try
      {
        // The registry is restored first, then the keystore-reference file, then the truststore,
        // undoing every file the test write may have changed.
        Files.write( path, registryBackup );
        try
        {
          FileTools.secureFileAccess( path );
        }
        catch (IOException i)
        {
          Log.trace( theRegistry, method, "Encountered an error setting permissions on ldap registry file, resuming" );
          Log.exception( theRegistry, method, i );
        }
        Files.write( keystorerefFile.toPath(), keystorerefBackup );
        if (truststoreBackup != null)
        {
          Files.write( truststoreFile.toPath(), truststoreBackup );
        }
        else if (truststoreFile.exists())
        {
          // No truststore existed before the test, so any truststore written for the test is
          // removed; the return value of delete is not checked.
          truststoreFile.delete();
        }
        // sleep to let old configuration load
        Log.trace( theRegistry, method, "Sleeping to ensure restored configuration is loaded." );
        try
        {
          Thread.sleep( LDAP_SLEEP_DURATION );
        }
        catch (InterruptedException e)
        {
          Log.exception( theRegistry, method, e );
        }
      }
      catch (IOException e)
      {
        Log.trace( theRegistry, method, "Error encountered trying to restore the LDAP configuration." );
        Log.exception( theRegistry, method, e );
        // A restore failure replaces whatever test result was reached with IWNR4955E.
        result = new CmdResult( "IWNR4955E", new String[0] );
      }
    }
    return result;
  }

  /**
   * With overwrite false the write is refused with IWNR4957E when a configuration already exists;
   * the result is logged before it is returned.
   */
  public static CmdResult setConfiguration( LDAPConfiguration config, byte[] cert, boolean overwrite )
  {
    init();
    final String method = "setConfiguration";
    CmdResult result = theRegistry.writeConfiguration( config, cert, overwrite );
    Log.message( theRegistry, method, result );
    return result;
  }

  /**
   * Same as the structured variant, but the XML is first wrapped as a custom raw configuration.
   */
  public static CmdResult setConfiguration( String xml, byte[] cert, boolean overwrite, boolean isSSL )
  {
    init();
    final String method = "setConfiguration(String)";
    RawLDAPConfiguration config = makeRawLdapConfigFromString( xml, cert, isSSL );

    CmdResult result = theRegistry.writeConfiguration( config, cert, overwrite );
    Log.message( theRegistry, method, result );
    return result;
  }

  /**
   * Always marks the result custom, and turns SSL on when isSSL is true or a certificate is given;
   * it never turns SSL off.
   */
  private static RawLDAPConfiguration makeRawLdapConfigFromString( String xml, byte[] cert, boolean isSSL )
  {
    final String METHOD = "makeRawLdapConfigFromString";
    Log.trace( LDAPRegistry.class, METHOD, "isSSL: " + isSSL );
    RawLDAPConfiguration config = new RawLDAPConfiguration( xml );
    if (isSSL || cert != null)
    {
      config.setSsl( true );
    }
    config.setCustom( true );
    return config;
  }

  /**
   * Replaces the registry with a server element that holds only a description, and rebuilds the
   * keystore-reference file from a new LDAPConfiguration; the truststore file is left untouched.
   */
  public static CmdResult removeConfiguration()
  {
    init();
    final String method = "removeConfiguration";
    Document empty = null;
    CmdResult result = null;
    synchronized (LOCK)
    {
      try
      {
        empty = theRegistry.createEmptyServerDocument( LDAP_REGISTRY_DESCRIPTION );
        theRegistry.writeDocumentToRegistry( empty );
        theRegistry.writeSslDocument( new LDAPConfiguration() );
        // From here on, getConfiguration reports IWNR4962W because no ldapRegistry element
        // remains.
        result = new CmdResult( "IWNR4963I", new String[0] );
      }
      catch (Exception e)
      {
        Log.trace( theRegistry, method, "Error generating empty XML document for removing LDAP configuration." );
        Log.exception( theRegistry, method, e );
        result = new CmdResult( "IWNR4960E", new String[0] );
      }
    }
    Log.message( theRegistry, method, result );
    return result;
  }

  /**
   * Checks run in a fixed order with early returns: read current, overwrite, SSL certificate,
   * password, completeness, XML conversion, certificate parsing, then the file writes.
   */
  private CmdResult writeConfiguration( LDAPConfiguration config, byte[] cert, boolean overwrite )
  {
    final String method = "writeConfiguration";
    Log.entry( this, method );

    KeyStore truststore = null;
    CmdResult result = null;
    LDAPConfiguration current = null;
    Document testDoc;
    File truststoreFile = new File( truststorePath );

    Log.trace( this, method, "Will attempt to write out configuration " + config.toString() );
    // checking the current configuration 
    try
    {
      // A null result means no registry file or no ldapRegistry element, which both the overwrite
      // check and the password fallback treat as no current configuration.
      current = theRegistry.buildFromDocument();
    }
    catch (ParserConfigurationException | SAXException | IOException e)
    {
      Log.trace( theRegistry, method, "Encountered an error trying to read the current LDAP configuration." );
      Log.exception( theRegistry, method, e );
      return new CmdResult( "IWNR4958E", new String[0] );
    }

    if (!overwrite && current != null)
    {
      Log.trace( theRegistry, method, "An LDAP configuration exists and overwrite is false" );
      return new CmdResult( "IWNR4957E", new String[0] );
    }

    // SSL with no new certificate is accepted only if a truststore file already exists, which the
    // write then keeps as it is.
    if (config.isSsl() && cert == null) // no point in continuing on these
    {
      Log.trace( theRegistry, method, "SSL enabled but no certificate given, checking for existing truststore." );
      if (!truststoreFile.exists())
      {
        Log.trace( theRegistry, method, "SSL enabled but no certificate given and no truststore exists." );
        return new CmdResult( "IWNR4959E", new String[0] );
      }
    }

    // Raw configurations skip this check because their password lives in the XML; a structured
    // configuration with a null or empty password takes the current bindPassword value as stored,
    // and toXML leaves it alone if it is already encrypted.
    if (!(config instanceof RawLDAPConfiguration) && (config.getPassword() == null || config.getPassword().isEmpty()))
    {
      if (current == null || current.getPassword() == null || current.getPassword().isEmpty()) // can use previous if exists
      {
        Log.trace( theRegistry, method, "The configuration is missing a password!" );
        return new CmdResult( "IWNR4959E", new String[0] );
      }
      else
      {
        Log.trace( theRegistry, method, "The configuration does not include a password, using password from existing configuration." );
        config.setPassword( current.getPassword() );
      }
    }

    if (!config.isComplete()) // one last check
    {
      Log.trace( theRegistry, method, "The configuration is not complete" );
      return new CmdResult( "IWNR4959E", new String[0] );
    }

    synchronized (LOCK)
    {
      // transform the config to an XML doc
      Log.debug( theRegistry, method, "Turning the config into an XML" );
      try
      {
        // toXML returns null for incomplete or custom structured configurations and for raw XML
        // lacking a server or ldapRegistry element, which gives IWNR4959E; an exception gives
        // IWNR4956E.
        testDoc = theRegistry.toXML( config );
      }
      catch (Exception e)
      {
        Log.trace( theRegistry, method, "Error generating XML document for LDAP configuration." );
        Log.exception( theRegistry, method, e );
        return new CmdResult( "IWNR4956E", new String[0] );
      }
      if (testDoc == null)
      {
        Log.trace( theRegistry, method, "XML document for LDAP configuration came back null." );
        return new CmdResult( "IWNR4959E", new String[0] );
      }

      // load up the certificate
      if (cert != null)
      {
        Log.trace( theRegistry, method, "Writing certificate into a JKS format for truststore." );
        InputStream certStream = new ByteArrayInputStream( cert );

        try
        {
          // The certificate bytes are parsed as X.509 and placed alone in a new keystore of the
          // platform default type under the alias "default".
          Certificate certificate = CertificateFactory.getInstance( "X.509" ).generateCertificate( certStream );

          // build a truststore holding the certificate
          truststore = KeyStore.getInstance( KeyStore.getDefaultType() );
          // Loading with null arguments initialises an empty keystore, which must happen before
          // any entry can be set.
          truststore.load( null, null );
          truststore.setCertificateEntry( "default", certificate );
        }
        catch (CertificateException | KeyStoreException | NoSuchAlgorithmException | IOException e)
        {
          Log.trace( theRegistry, method, "Error processing certificate!" );
          Log.exception( theRegistry, method, e );
          return new CmdResult( "IWNR4956E", new String[0] );
        }
      }
      Log.trace( theRegistry, method, "Writing LDAP configuration to file." );
      try
      {
        // Files are written in order: truststore, keystore-reference, then registry last; the
        // truststore is saved with an empty password, matching the empty password attribute in
        // buildSslDocument.
        if (truststore != null)
        {
          FileOutputStream fout = new FileOutputStream( truststorePath );
          truststore.store( fout, new char[0] );
          fout.close();
        }
        writeSslDocument( config );
        writeDocumentToRegistry( testDoc );
        result = new CmdResult( "IWNR4950I", new String[0] );
      }
      catch (Exception e)
      {
        Log.trace( theRegistry, method, "Error encountered writing LDAP configuration to file." );
        Log.exception( theRegistry, method, e );
        result = new CmdResult( "IWNR4956E", new String[0] );
      }
      return result;
    }
  }

  /**
   * The null check inside the lock ensures only one instance is built, and the constructor,
   * including its migration, runs while LOCK is held.
   */
  private static void init()
  {
    synchronized (LOCK)
    {
      if (theRegistry == null)
      {
        theRegistry = new LDAPRegistry();
      }
    }
  }

  /**
   * Fills in default registry and truststore locations only where setRegistryDir or
   * setTruststoreDir has not already set them, then migrates the SSL elements and fixes
   * truststorePath.
   */
  private LDAPRegistry()
  {
    final String method = "LDAPRegistry";
    if (registryPath == null)
    {
      setRegistryDir( CSM_AUTH_DIR + File.separator + REGISTRIES );
      Log.debug( this, method, "No registry path set, using default" );
    }
    if (truststoreDir == null)
    {
      truststoreDir = CSM_AUTH_DIR + File.separator + "resources" + File.separator + "security";
    }

    migrateSslToDocument();

    truststorePath = truststoreDir + File.separator + LDAP_REGISTRY_TRUST_JKS;
  }

  private RawLDAPConfiguration buildFromDocument() throws ParserConfigurationException, SAXException, IOException
  {
    return buildFromDocument( registryPath );
  }

  /**
   * Returns null when the file is missing, is not a regular file, or has no ldapRegistry element;
   * in every other case the full XML text travels with the result, and custom is set as soon as a
   * value cannot be held as plain fields.
   */
  private RawLDAPConfiguration buildFromDocument( String filename ) throws ParserConfigurationException, SAXException, IOException
  {
    final String method = "buildFromDocument";
    File file = new File( filename );
    if (!file.exists() || !file.isFile())
    {
      return null;
    }

    // The bytes are decoded with the platform default charset.
    String text = new String( readAllBytesWrap( file.toPath() ) );

    WLPDocument doc = new WLPDocument( filename );
    RawLDAPConfiguration config = new RawLDAPConfiguration( text );
    Node registrynode = null;

    // check the registry node exists
    NodeList nodes = doc.getNodeListByName( LDAP_REGISTRY_TAG_NAME );
    // Several ldapRegistry elements force custom, but parsing still goes on using the first one.
    if (nodes.getLength() > 1)
    {
      config.setCustom( true );
    }
    else if (nodes.getLength() < 1)
    {
      return null;
    }
    registrynode = nodes.item( 0 );

    String ldapType = doc.getAttributeByName( registrynode, LDAP_REGISTRY_LDAP_TYPE_ATTRIBUTE );
    if (ldapType == null)
    {
      config.setCustom( true );
      return config;
    }
    // A missing or unknown ldapType returns at once as custom, so host, port and the later
    // attributes are not read.
    if (ldapType.equalsIgnoreCase( LDAP_TYPE_ACTIVE_DIRECTORY_SHORT ) || ldapType.equalsIgnoreCase( LDAP_TYPE_ACTIVE_DIRECTORY_LONG ))
    {
      config.setActiveDirectory();
    }
    else if (ldapType.equalsIgnoreCase( LDAP_TYPE_LDAP_SHORT ) || ldapType.equalsIgnoreCase( LDAP_TYPE_LDAP_LONG ))
    {
      config.setLdap();
    }
    else
    {
      config.setCustom( true );
      return config;
    }
    String hostname = doc.getAttributeByName( registrynode, LDAP_REGISTRY_HOST_ATTRIBUTE );
    if (hostname == null)
    {
      config.setCustom( true );
      return config;
    }

    String portStr = doc.getAttributeByName( registrynode, LDAP_REGISTRY_PORT_ATTRIBUTE );
    if (portStr == null)
    {
      config.setCustom( true );
      return config;
    }
    try
    {
      // A port such as "389" becomes 389; a value like "abc" throws, and the configuration is
      // returned as custom.
      Integer port = Integer.valueOf( portStr );
      config.addHost( hostname, port );
    }
    catch (Exception e)
    {
      Log.trace( this, method, "Unable to parse \"" + portStr + "\", setting to custom" );
      config.setCustom( true );
      return config;
    }

    String baseDN = doc.getAttributeByName( registrynode, LDAP_REGISTRY_BASEDN_ATTRIBUTE );
    config.setBaseDN( baseDN );

    String bindDN = doc.getAttributeByName( registrynode, LDAP_REGISTRY_BINDDN_ATTRIBUTE );
    // if it is an active directory bindDN, we might need to strip out values
    if (bindDN != null && config.isActiveDirectory())
    {
      // the name is the first component of the bindDN
      String name = bindDN.split( ",", 2 )[0];
      // in case it is given with a leading cn=
      name = name.replaceFirst( "cn=", "" );
      String test = config.generateBindDNForRegistry( name );
      if (test.equals( bindDN ))
      {
        // if it matches, its in the acceptable format, so remove extra stuff
        bindDN = name;
      }
      // else we don't need to do anything
    }
    config.setBindDN( bindDN );

    String password = doc.getAttributeByName( registrynode, LDAP_REGISTRY_BIND_PASSWORD_ATTRIBUTE );
    // The password is stored exactly as read, which may be an encoded form.
    config.setPassword( password );

    // read the failover servers, check each host that is added
    Node failoverServers = doc.getNodeByName( LDAP_REGISTRY_FAILOVER_SERVERS );
    if (failoverServers != null)
    {
      NodeList children = failoverServers.getChildNodes();
      for (int i = 0; i < children.getLength(); i++)
      {
        Node child = children.item( i );
        if (LIBERY_SERVER_TAG.equals( child.getNodeName() ))
        {
          hostname = doc.getAttributeByName( child, LDAP_REGISTRY_HOST_ATTRIBUTE );
          portStr = doc.getAttributeByName( child, LDAP_REGISTRY_PORT_ATTRIBUTE );
          if (hostname == null || portStr == null)
          {
            config.setCustom( true );
          }
          else
          {
            try
            {
              Integer port = Integer.valueOf( portStr );
              config.addHost( hostname, port );
            }
            catch (Exception e)
            {
              Log.trace( this, method, "Unable to parse \"" + portStr + "\", setting to custom" );
              config.setCustom( true );
              return config;
            }
          }
        }
      }
    }

    // check for ssl
    String sslEnabled = doc.getAttributeByName( registrynode, LDAP_REGISTRY_SSL_ENABLED_ATTRIBUTE );
    // Only the exact lowercase string "true" enables SSL.
    if (sslEnabled != null && sslEnabled.equals( "true" ))
    {
      config.setSsl( true );
    }
    // for good measure
    if (!config.isComplete())
    {
      Log.debug( this, method, "Config isn't complete after reading, setting to custom" );
      config.setCustom( true );
    }

    // check for custom tags
    final String LDAP_CUSTOM_TAGS[] = { "activedFilters", "customFilters", "domino50Filters", "edirectoryFilters", "idsFilters", "iplanetFilters", 
        "netscapeFilters", "contextPool", "certificateFilter", "certificateMapMode", "ldapCache", "searchResultsCache" };

    // The loop stops once custom is set, and each name is checked both as an attribute of
    // ldapRegistry and as an element anywhere in the document.
    for (int i = 0; i < LDAP_CUSTOM_TAGS.length && config.isCustom() == false; i++)
    {
      // it could actually be a tag like contextPool id="" so check for attribute as well
      if (doc.getAttributeByName( registrynode, LDAP_CUSTOM_TAGS[i] ) != null)
      {
        config.setCustom( true );
        break;
      }
      if (doc.getNodeByName( LDAP_CUSTOM_TAGS[i] ) != null)
      {
        config.setCustom( true );
        break;
      }
    }

    return config;
  }

  /**
   *  You can assume Config has been checked for "isComplete"
   */
  private Document toXML( LDAPConfiguration config ) throws ParserConfigurationException, InvalidPasswordEncodingException,
                  UnsupportedCryptoAlgorithmException
  {
    // The raw branch keeps the caller's XML but strips it down; the structured branch builds a
    // fresh document from the configuration fields.
    final String METHOD = "toXML";
    // return the document if its already xml
    if (config instanceof RawLDAPConfiguration)
    {
      RawLDAPConfiguration raw = (RawLDAPConfiguration) config;
      try
      {
        Document doc = WLPDocument.getDocument( raw.getXml() );
        NodeList list = doc.getElementsByTagName( LIBERY_SERVER_TAG );
        if (list.getLength() <= 0)
        {
          Log.trace( this, METHOD, "Unable to find a server element in provided raw xml" );
          return null;
        }
        Element serverelement = (Element) list.item( 0 );
        list = serverelement.getElementsByTagName( LDAP_REGISTRY_TAG_NAME );
        if (list.getLength() <= 0)
        {
          Log.trace( this, METHOD, "Unable to find an ldap registry element in provided raw xml" );
          return null;
        }
        // Elements to drop are collected first, because getChildNodes is live and removing while
        // iterating would shift indices and skip nodes; nodes that are not elements, such as text,
        // are kept.
        list = serverelement.getChildNodes();
        List<Node> unexpected = new ArrayList<>();
        for (int i = 0; i < list.getLength(); ++i)
        {
          Node n = list.item( i );
          if (n instanceof Element)
          {
            Element e = (Element) n;
            String name = e.getTagName();
            if (!WHITELIST.contains( name ))
            {
              Log.trace( this, METHOD, "Invalid configuration element found: " + name ); // and removing it
              unexpected.add( e );
            }
          }
        }
        for (Node n : unexpected)
        {
          serverelement.removeChild( n );
        }
        // Adds sslEnabled and sslRef to the first ldapRegistry element so it links to the ssl
        // element in the keystore-reference file.
        if (raw.isSsl())
        {
          insertSslPropertiesIntoDocument( doc );
        }
        return doc;
      }
      catch (Exception e)
      {
        Log.exception( this, METHOD, e );
        Log.trace( this, METHOD, "Unable to turn provided XML string into an XML Document object" );
        return null;
      }
    }

    // if its not complete or its custom, it cant be saved as a document
    if (!config.isComplete() || config.isCustom())
    {
      return null;
    }

    // write new one 
    Document doc = createEmptyServerDocument( LDAP_REGISTRY_DESCRIPTION );
    NodeList nl = doc.getElementsByTagName( LIBERY_SERVER_TAG );
    Element serverElement = (Element) nl.item( 0 );

    Element ldapRegistryElement = doc.createElement( LDAP_REGISTRY_TAG_NAME );
    serverElement.appendChild( ldapRegistryElement );
    ArrayList<InetSocketAddress> hosts = config.getHosts();

    // add LDAP host info to the ldap registry tag
    ldapRegistryElement.setAttribute( LDAP_REGISTRY_ID_ATTRIBUTE, "ldapregistry" );
    ldapRegistryElement.setAttribute( LDAP_REGISTRY_REALM_ATTRIBUTE, "ldapregistry" );
    // The first host is the primary; with hosts a:389 and b:636 the ldapRegistry gets host a and
    // port 389, and b with 636 becomes the only failover server.
    ldapRegistryElement.setAttribute( LDAP_REGISTRY_HOST_ATTRIBUTE, hosts.get( 0 ).getHostString() );
    ldapRegistryElement.setAttribute( LDAP_REGISTRY_PORT_ATTRIBUTE, hosts.get( 0 ).getPort() + "" );
    ldapRegistryElement.setAttribute( LDAP_REGISTRY_IGNORE_CASE_ATTRIBUTE, "true" );
    ldapRegistryElement.setAttribute( LDAP_REGISTRY_BASEDN_ATTRIBUTE, config.getBaseDNForRegistry() );
    ldapRegistryElement.setAttribute( LDAP_REGISTRY_BINDDN_ATTRIBUTE, config.getBindDNForRegistry() );
    String password = config.getPassword();
    // Only plain passwords are encoded, so a value that is already encrypted, such as one copied
    // from the current file, is not encoded twice.
    if (!PasswordUtil.isEncrypted( password ))
    {
      password = PasswordUtil.encode( password ); // if password is not encrypted, encrypt it
    }
    ldapRegistryElement.setAttribute( LDAP_REGISTRY_BIND_PASSWORD_ATTRIBUTE, password );

    if (config.isActiveDirectory())
    {
      ldapRegistryElement.setAttribute( LDAP_REGISTRY_LDAP_TYPE_ATTRIBUTE, LDAP_TYPE_ACTIVE_DIRECTORY_SHORT );
    }
    else
    {
      ldapRegistryElement.setAttribute( LDAP_REGISTRY_LDAP_TYPE_ATTRIBUTE, LDAP_TYPE_LDAP_SHORT );
    }

    if (config.isSsl())
    {
      insertSslPropertiesIntoDocument( doc );
    }

    if (hosts.size() > 1)
    {
      // add failover servers to ldap registry tag
      Element failoverElement = doc.createElement( LDAP_REGISTRY_FAILOVER_SERVERS );
      failoverElement.setAttribute( "name", LDAP_REGISTRY_FAILOVER_SERVERS );
      ldapRegistryElement.appendChild( failoverElement );

      for (int i = 1; i < hosts.size(); i++)
      {
        Element server = doc.createElement( "server" );
        server.setAttribute( LDAP_REGISTRY_HOST_ATTRIBUTE, hosts.get( i ).getHostString() );
        server.setAttribute( LDAP_REGISTRY_PORT_ATTRIBUTE, hosts.get( i ).getPort() + "" );
        failoverElement.appendChild( server );
      }
    }
    return doc;
  }

  /**
   * Works on the first ldapRegistry inside the first server element, so the document must already
   * have both; the sslRef value must match the id of the ssl element in the keystore-reference
   * file.
   */
  private void insertSslPropertiesIntoDocument( Document doc )
  {
    NodeList list = doc.getElementsByTagName( LIBERY_SERVER_TAG );
    Element serverElement = (Element) list.item( 0 );
    list = serverElement.getElementsByTagName( LDAP_REGISTRY_TAG_NAME );
    Element ldapRegistryElement = (Element) list.item( 0 );
    ldapRegistryElement.setAttribute( LDAP_REGISTRY_SSL_ENABLED_ATTRIBUTE, "true" );
    ldapRegistryElement.setAttribute( LDAP_REGISTRY_SSL_REF_ATTRIBUTE, LDAP_REGISTRY_SSL_ID );
  }

  /**
   * Produces a document whose only node is a server root element carrying the given description.
   */
  private Document createEmptyServerDocument( String description ) throws ParserConfigurationException
  {
    // create an empty ldap registry document
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    DocumentBuilder db = dbf.newDocumentBuilder();
    Document doc = db.newDocument();
    Element serverElement = doc.createElement( LIBERY_SERVER_TAG );
    doc.appendChild( serverElement );
    serverElement.setAttribute( DESCRIPTION_ATTRIBUTE, description );
    return doc;
  }

  /**
   * The file is saved first and its access restricted afterwards; a failure in that permission
   * step is logged and does not fail the write.
   */
  private void writeDocumentToRegistry( Document doc ) throws IOException, TransformerException
  {
    final String method = "writeDocumentToRegistryDocument";
    File registryFile = new File( registryPath );
    Log.trace( this, method, "Writing out Document to registry file " + registryPath );
    WLPDocument.saveDocumentToFile( doc, registryFile );
    try
    {
      FileTools.secureFileAccess( registryFile );
    }
    catch (IOException i)
    {
      Log.trace( theRegistry, method, "Encountered an error setting permissions on ldap registry file, resuming" );
      Log.exception( theRegistry, method, i );
    }

  }

  private void writeSslDocument( LDAPConfiguration config ) throws ParserConfigurationException, IOException, TransformerException
  {
    final String method = "writeSslDocument";
    File keystorerefFile = new File( keystorerefPath );
    Log.trace( this, method, "Building and writing Document to keystoreref file " + keystorerefPath );
    Document doc = buildSslDocument( config );
    WLPDocument.saveDocumentToFile( doc, keystorerefFile );
  }

  /**
   * With SSL on, adds an ssl element using the server keystore and the ldapRegistryTrust
   * truststore, plus a JKS keyStore element for that truststore with an empty password and a
   * polled update trigger; with SSL off only the empty server element remains.
   */
  private Document buildSslDocument( LDAPConfiguration config ) throws ParserConfigurationException
  {
    Document doc = createEmptyServerDocument( KEYSTORE_REF_DESCRIPTION );
    NodeList nl = doc.getElementsByTagName( LIBERY_SERVER_TAG );
    Element serverElement = (Element) nl.item( 0 );
    if (config.isSsl())
    {
      Element sslRef = doc.createElement( SSL_TAG_NAME );
      serverElement.appendChild( sslRef );
      sslRef.setAttribute( LDAP_REGISTRY_ID_ATTRIBUTE, LDAP_REGISTRY_SSL_ID );
      sslRef.setAttribute( LDAP_REGISTRY_KEY_STORE_REF_ATTRIBUTE, SERVER_KEYSTORE );
      sslRef.setAttribute( LDAP_REGISTRY_TRUST_STORE_REF_ATTRIBUTE, LDAP_REGISTRY_TRUST );

      Element truststore = doc.createElement( KEYSTORE_TAG_NAME );
      truststore.setAttribute( LDAP_REGISTRY_ID_ATTRIBUTE, LDAP_REGISTRY_TRUST );
      truststore.setAttribute( KEYSTORE_LOCATION_ATTRIBUTE, LDAP_REGISTRY_TRUST_JKS );
      truststore.setAttribute( KEYSTORE_TYPE_ATTRIBUTE, "JKS" );
      truststore.setAttribute( PASSWORD_ATTRIBUTE, "" );
      truststore.setAttribute( UPDATE_TRIGGER_ATTRIBUTE, UPDATE_TRIGGER );
      serverElement.appendChild( truststore );
    }
    return doc;
  }

  /**
   * Moves SSL settings out of a registry file that holds ssl or keyStore elements: it backs up the
   * registry, writes a standard keystore-reference file, removes those elements and saves, and
   * puts the backup back if any step throws.
   */
  private void migrateSslToDocument()
  {
    final String METHOD = "migrateSslToDocument";
    WLPDocument doc = null;
    byte[] registryBackup = null;
    File keystorerefFile = new File( keystorerefPath );

    LDAPConfiguration fake = new LDAPConfiguration();
    fake.setSsl( false );
    try
    {
      // If the registry cannot be loaded, for example because it does not exist yet, migration
      // stops and no keystore-reference file is written.
      doc = new WLPDocument( registryPath );
    }
    catch (Exception e)
    {
      Log.exception( this, METHOD, e );
      Log.trace( this, METHOD, "Error reading current configuration" );
      return;
    }

    Element sslRef = null;
    Element truststoreRef = null;
    Element server = null;
    // Each lookup takes the first element of that name anywhere in the document.
    NodeList nodes = doc.getNodeListByName( LIBERY_SERVER_TAG );
    if (nodes.getLength() > 0)
    {
      server = (Element) nodes.item( 0 );
    }
    nodes = doc.getNodeListByName( SSL_TAG_NAME );
    if (nodes.getLength() > 0)
    {
      sslRef = (Element) nodes.item( 0 );
    }
    nodes = doc.getNodeListByName( KEYSTORE_TAG_NAME );
    if (nodes.getLength() > 0)
    {
      truststoreRef = (Element) nodes.item( 0 );
    }

    if (server == null)
    {
      Log.trace( this, METHOD, "No server tag found" );
      return; // no server tag, no configuration to migrate
    }
    if (sslRef == null && truststoreRef == null)
    {
      // no ssl, so do migration quickly
      Log.trace( this, METHOD, "No SSL configuration found" );
      // With no SSL elements present, an existing keystore-reference file is kept, and a non-SSL
      // one is written only when none exists.
      if (!keystorerefFile.exists())
      {
        try
        {
          writeSslDocument( fake );
        }
        catch (Exception e)
        {
          Log.trace( theRegistry, METHOD, "Encountered an error trying to write empty keystore ref xml." );
          Log.exception( theRegistry, METHOD, e );
        }
      }
      return;
    }

    try
    {
      registryBackup = readAllBytesWrap( Paths.get( registryPath ) );
    }
    catch (Exception e)
    {
      Log.trace( theRegistry, METHOD, "Encountered an error trying to back up existing LDAP registry." );
      Log.exception( theRegistry, METHOD, e );
      return;
    }

    // The new keystore-reference file always gets the standard SSL elements; attribute values in
    // the removed elements are not carried over.
    fake.setSsl( true );
    try
    {
      // write new files
      writeSslDocument( fake );

      // remove ssl portion of document
      server.removeChild( sslRef );
      server.removeChild( truststoreRef );
      doc.save();

    }
    catch (Exception e)
    {
      Log.exception( this, METHOD, e );
      Log.trace( this, METHOD, "Error migrating current configuration, restoring" );
      try
      {
        // Writes back the registry bytes saved before the migration began.
        Files.write( Paths.get( registryPath ), registryBackup );
      }
      catch (IOException e1)
      {
        Log.exception( this, METHOD, e1 );
        Log.trace( this, METHOD, "Error restoring!" );
      }
    }
  }

  // on z/OS, read through streams instead of the java.nio Files class
  private byte[] readAllBytesWrap( Path path ) throws IOException
  {
    String method = "readAllBytesWrap";
    // Off z/OS this simply reads the whole file at once with Files.readAllBytes.
    if (!SystemUtils.isZOS())
    {
      return Files.readAllBytes( path );
    }

    Log.trace( this, method, "Is zos, avoiding java.nio library" );
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    InputStream is = new FileInputStream( path.toFile() );

    byte[] buf = new byte[4096];
    int read = 0;

    // Copies in 4096-byte chunks until read returns -1 at end of file, so a file of any size ends
    // up in one array.
    while ((read = is.read( buf )) != -1)
    {
      baos.write( buf, 0, read );
    }

    baos.close();
    is.close();

    return baos.toByteArray();
  }

}
