/*
 * Verifies signed jar files and then launches an applet class through reflection, while also
 * installing a JVM-wide TLS trust policy. invokePulseApplet copies its directories, the server
 * hostname and the expected server certificate MD5 into static fields. It then calls verifyJar on
 * every jar, and only when all of them pass does it load the classes, set the DSID cookie and call
 * init followed by start. verifyJar reads each entry to force signature checks, validates each
 * signer's chain with PKIX against the JRE cacerts store, and handles tolerable failures through a
 * cache, a whitelist file or a user prompt. The static initializer installs an SSL context whose
 * trust manager and hostname verifier read serverHostname and serverCertMD5 when a handshake
 * happens, so those fields must be set before any HTTPS connection is made.
 */
package TellaLin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorException.BasicReason;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXReason;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.X509Certificate;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * All members are static, so the decision cache, the logger and the server fields are shared by
 * every caller in the JVM.
 */
public class TellaLin_2
{
	/* What is JarSigner Verification:
		* We will first open jar file and verify signature.
		* Once signaure is verified, we will verify all the certificates in the certificate chain.
			* Using a PKIX validator with the cacerts store we will verify if the certificates in the chain are valid certificates or not.
	 */
    
	// MACROS
	private static final String META_INF = "META-INF/";
    /**
     * Compared against upper-cased entry names in signatureRelated; a file directly under META-INF
     * whose name starts with this counts as a signature file.
     */
    private static final String SIG_PREFIX = "META-INF/SIG-";

    /* Name of the file which contains the hashes of whitelisted cert(s).
     * Certs accepted by the user that could not be saved to the Java cert store are added here.
     * */
	private static final String PJAL_CERT_WHITELIST_FILE = "PJALCertWhiteList.txt";
	/**
	 * Decisions keyed by the lowercase hex of a certificate's signature bytes. True lets later
	 * validation failures of that certificate pass without a prompt, and false makes verifyJar
	 * return false at once; the map lives for the whole JVM, so one answer covers every jar
	 * verified afterwards.
	 */
	private static final Map<String, Boolean> acceptedCerts = new HashMap<String, Boolean>();
	/**
	 * Cookie name under which invokePulseApplet forwards its appletDsid value.
	 */
	private static final String DSID_COOKIE = "DSID";
	private static final String DSDID_COOKIE = "DSDID";
	/**
	 * Set from the ivehost parameter in paramsMap. The hostname verifier accepts only this name,
	 * and while it is null every verifier call fails, because equalsIgnoreCase(null) returns
	 * false.
	 */
	public static String serverHostname = null; 
	/**
	 * Expected hex MD5 fingerprint of the server's leaf certificate, compared case-insensitively
	 * by PSALX509TrustManager only after normal chain validation has failed.
	 */
	public static String serverCertMD5 = null;
	/**
	 * Guards the one-time creation of the log file handler in LogMessage.
	 */
	static boolean bInitialized = false;
	static Logger objLogger;
	static FileHandler objFileHandler; 
	/**
	 * Joined directly to the log file name with no separator in between, so it is expected to end
	 * with one.
	 */
	static String logDirPath = null;
	/**
	 * Prefix for the icon files used by the certificate prompt; it is also concatenated without a
	 * separator.
	 */
	static String imageDirPath = null;
	/**
	 * Directory prefix for the whitelist file, concatenated directly with
	 * PJAL_CERT_WHITELIST_FILE.
	 */
	static String PJALcertWhiteListPath = null;

	/**
	 * Runs on first use of the class: standard output is redirected to tellaLinOut.log in the
	 * working directory, then the default SSL setup is replaced. Any LogMessage call made here
	 * happens before invokePulseApplet has set logDirPath.
	 */
	static 
    {
		try
		{
			System.setOut(new PrintStream(new File("tellaLinOut.log")));	
		}
			catch(FileNotFoundException fnf)
			{
				LogMessage("File not found exception");
			}
			try
			{
				// If the trust manager cannot be built, the exception is only logged and the
				// existing SSL defaults stay in place, because nothing is installed before
				// construction succeeds.
				setupTrustManager();
			}
			catch (Exception ex)
			{
				 LogMessage("\n Exception occured while setting up TrustManager");
		         reportException(ex);
			}
    }
	
	/**
	 * Prefixes each message with the caller's stack frame and logs it at INFO through the global
	 * logger. The first call attaches a FileHandler that appends and rotates across 3 files of
	 * about 10 MB each; java.util.logging replaces %g with the generation number and %u with a
	 * uniqueness number.
	 */
	public static void LogMessage(String mesgstr) 
	{
        final Throwable t = new Throwable();
        // Index 0 is this method, so index 1 is the frame of whoever called LogMessage; its
        // toString gives the class, the method and the source position.
        final StackTraceElement methodCaller = t.getStackTrace()[1];
        
	    String funcName = methodCaller.toString();
	    String msg = funcName+"\r\n"+mesgstr;
	    if(!bInitialized)
	    {
	    	try
	    	{
		        objLogger = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
		        int  limit = 10000000; // 10 MB
		        int numLogFiles = 3;
		        // Set before the handler is opened, so opening is attempted only once per JVM. If
		        // it fails, messages still reach the logger's parent handlers.
		        bInitialized =true;
		        
		        // Whatever logDirPath holds at the first call decides where the log files go for
		        // the rest of the run; later changes to it have no effect.
		        String logFileName = logDirPath + "PulseSecureJavaLauncher_log%g_%u.log";
		        
		        objFileHandler = new FileHandler(logFileName, limit, numLogFiles, true);
		        SimpleFormatter formatter = new SimpleFormatter(); 
		        objFileHandler.setFormatter(formatter);
		        objLogger.addHandler(objFileHandler);
	    	}
	    	catch (IOException e) 
	    	{
	    		e.printStackTrace();
	    	}
	    }
	    objLogger.info(msg);
    }
	
	/**
	 * Renders the full stack trace, including any causes, into one string and logs it as a single
	 * message.
	 */
	public static void reportException(Exception ex)
	{
	    StringWriter sw = new StringWriter();
	    ex.printStackTrace(new PrintWriter(sw));
	    String exceptionAsString = sw.toString();
	    LogMessage(exceptionAsString);
	}
	
	/**
	 * Installs a new CookieManager as the JVM-wide default on every call, replacing any earlier
	 * default, and stores one cookie for the given URI. The value is URL-encoded as UTF-8, so a
	 * value containing '=' is stored with %3D in its place.
	 */
	public static void setCookies(URI uri, String cookieName, String cookieValue)
	{
		CookieManager manager = new CookieManager();
		CookieHandler.setDefault(manager);		
		manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		
		HttpCookie dsidCookie = null;
		try
		{
			dsidCookie = new HttpCookie(cookieName, URLEncoder.encode(cookieValue, "UTF-8"));
		}
		catch(UnsupportedEncodingException unsuppEncEx)
		{
			reportException(unsuppEncEx);
		}
		
		// Version 0 selects the original Netscape cookie format, and path / makes the cookie apply
		// to every path on the host.
		dsidCookie.setVersion(0);
		dsidCookie.setPath("/");
		manager.getCookieStore().add(uri, dsidCookie);
	}
	
    /**
     * Returns 1 after the applet's init and start have both returned, and -1 as soon as any jar
     * fails verification or any reflection step throws. Parameters are logged first with sensitive
     * values masked, and the hostname and certificate fingerprint found among them are copied into
     * the static fields that the TLS callbacks read.
     */
    public static int invokePulseApplet(int errorCode, String appletDsid, String appletDsdid, String appletClassName, String[] jarArray, HashMap paramsMap, String logDirectory, String imageDirectory, String certWhiteListFileDirectory) throws MalformedURLException
    {
		// The applet class must be assignable to this fixed class; otherwise the cast below throws
		// ClassCastException, which the generic catch turns into -1.
		String className = "com.neoteris.NeoterisApplet";
		String paramLogStr= "";
		String hostNameStr = "";
		TellaLin_2.logDirPath = logDirectory;
		TellaLin_2.imageDirPath = imageDirectory;
		PJALcertWhiteListPath = certWhiteListFileDirectory; 
		
		LogMessage("LogDir Path: "+logDirPath);
		LogMessage("ImageDir Path: "+ imageDirPath);
		LogMessage("PJALcertWhiteListFileDir Path: "+ PJALcertWhiteListPath);

		// Log all parameters, masking the sensitive ones
		Iterator<?> iterator = paramsMap.entrySet().iterator();
		while (iterator.hasNext()) 
	  	{
			HashMap.Entry pairs = (HashMap.Entry)iterator.next();
			// Keys are compared case-insensitively, so PASSWORD and password are both masked.
			if( ((String)pairs.getKey()).equalsIgnoreCase("password") 
				|| ((String)pairs.getKey()).equalsIgnoreCase("neoteris-dsid")	
				|| ((String)pairs.getKey()).equalsIgnoreCase("CODEBASE") 
					|| ((String)pairs.getKey()).equalsIgnoreCase("neoteris-code-base") 
						|| ((String)pairs.getKey()).equalsIgnoreCase("neoteris-psal-cookie") 
			)
			{
				String appendStr="";
				if(((String)pairs.getKey()).length() > 0)
				{
					// Builds a string of NUL characters as long as the value and turns each one
					// into '*', so a 6-character value logs as ******. The key-length test is
					// always true here, because the matched keys are non-empty.
					appendStr = new String(new char[((String)pairs.getValue()).length()]).replace('\0', '*');
				}
				paramLogStr = paramLogStr+"\r\n"+"\""+(String)pairs.getKey()+"\" : \""+appendStr+"\"";
			}
			else if (((String)pairs.getKey()).equalsIgnoreCase("neoteris-ivehost"))
			{
				paramLogStr = paramLogStr+"\r\n"+"\""+(String)pairs.getKey()+"\" : \""+(String)pairs.getValue()+"\"";
				hostNameStr = (String)pairs.getValue();
				// Read later, at handshake time, by the hostname verifier installed in the static
				// initializer.
				TellaLin_2.serverHostname = hostNameStr;
			}
			else if (((String)pairs.getKey()).equalsIgnoreCase("neoteris-cert-md5"))
			{
				paramLogStr = paramLogStr+"\r\n"+"\""+(String)pairs.getKey()+"\" : \""+(String)pairs.getValue()+"\"";
				// Used by PSALX509TrustManager only when standard validation of the server chain
				// fails.
				TellaLin_2.serverCertMD5 = (String)pairs.getValue();
			}
			else
			{
				paramLogStr = paramLogStr+"\r\n"+"\""+(String)pairs.getKey()+"\" : \""+(String)pairs.getValue()+"\"";
			}
		}
    	LogMessage(paramLogStr);
    			
		// Verify jar(s)
		for(String appletJar:jarArray)
		{
			// A null path is not logged but still reaches verifyJar, where opening it throws; the
			// generic catch then returns -1.
			if(appletJar != null)
			{
				LogMessage("\r\nApplet path :  "+appletJar);
			}
			try
			{
				// Every jar is verified before any class is loaded, so a single failing jar stops
				// the launch with nothing instantiated.
				if(verifyJar(appletJar))
				{
					LogMessage("Jar verification Success.");
				}
				else
				{
					LogMessage("Jar verification Failed.");
					return -1;
				}
			}
			catch(SecurityException sExcep)
			{
				LogMessage("Jar verification Failed. SecurityException occured: "+sExcep.getMessage());
				reportException(sExcep);
				return -1;
			}
			catch(Exception excp)
			{
				LogMessage("Exception occured: "+excp.getMessage());
				reportException(excp);
				return -1;
			}
		}
		
		LogMessage("About to extract class "+ appletClassName+ "with reflection");
		Object klassObj;
		Method methodStart;
		Method methodInit;
	
		try
		{	
			
			Class <?> ivanticlass=Class.forName(className);
			LogMessage("\n"+ivanticlass.getName()+" class is extracted.");
			Class <?> psalClass=Class.forName(appletClassName);
		
			LogMessage(psalClass.getName()+" class is extracted.");
			// newInstance needs an accessible no-argument constructor; failures surface as
			// InstantiationException or IllegalAccessException.
			Object appletObj=psalClass.newInstance();
			LogMessage("\n"+appletObj.getClass().getName()+"  object is created.");
			
			klassObj=ivanticlass.cast(appletObj);
			LogMessage("\n"+klassObj.getClass().getName()+"  object is cast.");
			
			
			// getMethod finds only public methods, searching the runtime class and its
			// superclasses; init must take exactly one HashMap parameter.
			methodStart=klassObj.getClass().getMethod("start");
			LogMessage("\nMethod Start is extracted.");
			methodInit=klassObj.getClass().getMethod("init", HashMap.class);
			LogMessage("\nMethod Init is extracted.\n ");
		}
		catch (ClassNotFoundException cnfException)
		{
			LogMessage("\n ClassNotFoundException found, exiting");
			reportException(cnfException);
			return -1;
		}
		catch(InstantiationException iExcep)
		{
			LogMessage("\n InstantiationException found, exiting");
			reportException(iExcep);
			return -1;
		}
		catch (IllegalAccessException illegalAcsExp) {
			LogMessage("\n IllegalAccessException found, exiting");
			reportException(illegalAcsExp);
			return -1;
		}
		catch (NoSuchMethodException noSuchMthdExp) {
			LogMessage("\n NoSuchMethodException found, exiting");
			reportException(noSuchMthdExp);
			return -1;
		}
		catch(Exception excp){
			LogMessage("\n Exception found, exiting");
			reportException(excp);
			return -1;
		}

		// If no ivehost parameter was supplied, hostNameStr is still empty, and the URL has no
		// host.
		String hostUrl = "https://"+hostNameStr;
		URI uri = null;
		try
		{
			uri = new URI(hostUrl);
			LogMessage("\n Setting cookies for the URI "+uri);
		}
		catch(URISyntaxException uriSynEx)
		{
			reportException(uriSynEx);
		}
		// The cookie is set before init and start, so any request they make through URLConnection
		// carries it through the default CookieHandler. An empty appletDsid sets no cookie.
		if (appletDsid.length() > 0)
		{
			setCookies(uri, DSID_COOKIE, appletDsid);
		}

		try
		{
			// init receives the same map that was logged, unmasked, and must return before start
			// is called.
			methodInit.invoke(klassObj, paramsMap);
			methodStart.invoke(klassObj);
		}
		catch (IllegalArgumentException illegalArgExp) {
			LogMessage("\n IllegalArgumentException found, exiting.");
			reportException(illegalArgExp);
			return -1;
		}
		catch (IllegalAccessException illegalAcsExp) {
			LogMessage("\n IllegalAccessException found, exiting.");
			reportException(illegalAcsExp);
			return -1;
		}
		catch (InvocationTargetException invTargetExp) {
			LogMessage("\n InvocationTargetException found, exiting.");
			reportException(invTargetExp);
			return -1;
		}
		catch(Exception excp){
			LogMessage("\n Exception found, exiting.");
			reportException(excp);
			return -1;
		}

		LogMessage("\n InvokePulseApplet is exiting.");
		// The file handler is closed only on this success path.
		objFileHandler.close();
		return 1;
	}

	/**
     * Test whether the named file in a jar should be processed even if unsigned
     */
    private static boolean signatureRelated(String filename) 
    {
        // Upper-casing makes every test case-insensitive; MANIFEST_NAME is already upper case, and
        // META_INF matches the directory entry itself.
        String name = filename.toUpperCase();
        if (name.equals(JarFile.MANIFEST_NAME) || name.equals(META_INF)) 
        {
            return true;
        }
        // ignore anything else in META-INF/ except the SIG-xx files
        if (name.startsWith(SIG_PREFIX))
        {
            // make sure file is directly under META-INF/
            int start = name.indexOf("/");
            // Equal first and last slash means the only slash is the one after META-INF, so
            // META-INF/SIG-A passes and META-INF/SIG-A/B does not.
            int last = name.lastIndexOf("/");
            if (start != last)
            {
                return false;
            }
            return true;
        }

        if (name.startsWith(META_INF)) 
        {
            // META-INF/CERT.RSA is accepted here, while META-INF/sub/CERT.RSA and names with other
            // extensions fall through to false.
            if (name.endsWith(".SF") || name.endsWith(".DSA") || name.endsWith(".RSA")) 
            {
                // make sure file is directly under META-INF/
                int start = name.indexOf("/");
                int last = name.lastIndexOf("/");
                if (start == last) 
                {
                    return true;
                }
            }
        }    
        return false;
    }

	/**
	 * Builds <java.home>/lib/security/cacerts with the platform separator. This is the JRE's
	 * default trust store: verifyJar and the trust manager read it, and verifyJar may rewrite it.
	 */
	private static String getCacertsPath()
	{
		String javaHome = System.getProperty("java.home");
		StringBuilder s = new StringBuilder(javaHome);
		s.append(File.separator);
		s.append("lib");
		s.append(File.separator);
		s.append("security");
		s.append(File.separator);
		s.append("cacerts");
		return s.toString();
	}
	
    /**
     * Each byte is masked to 0–255 before conversion so that negative bytes do not sign-extend,
     * and single digits get a leading zero. For example, bytes {0x0A, (byte)0xFF} give 0aff. The
     * output is lowercase, with exactly two characters per byte.
     */
    public static String toHex(byte[] data) 
    {
        StringBuffer buf = new StringBuffer();
        for (int b = 0; b < data.length; b++) 
        {
        String s = Integer.toHexString(data[b] & 0xFF);
        if (s.length() == 1)
            buf.append('0');
        buf.append(s);
        }
        return buf.toString();
    }

    /**
     * Hashes the whole buffer in one pass and returns lowercase hex. Throws
     * NoSuchAlgorithmException when no provider supports the algorithm name.
     */
    public static String getMessageDigest(byte[] buffer, String digestAlgo) throws NoSuchAlgorithmException 
    {
        MessageDigest digest = MessageDigest.getInstance(digestAlgo);
        digest.update(buffer);
        return toHex(digest.digest());
    }
    
	/**
	 * Returns the value of the first CN met while walking the parsed name, or null when there is
	 * none. LdapName lists RDNs from the right end of the string, so for CN=a,OU=x,CN=b the result
	 * is b. A malformed name throws InvalidNameException.
	 */
	public static String getCNFromDN(String distinguishedName) throws InvalidNameException 
	{
		LdapName ldapName = new LdapName(distinguishedName);
		String cn = null;
		for (Rdn rdn : ldapName.getRdns()) 
		{
			if(rdn.getType().equalsIgnoreCase("CN"))
			{
				cn = (String)rdn.getValue();
				break;
			}
		}
		return cn;
	}

	private static String getPJALcertWhiteListFilePath()
	{
		// Concatenated without a separator, so PJALcertWhiteListPath must end with one.
		return PJALcertWhiteListPath + PJAL_CERT_WHITELIST_FILE;
	}
	
	/**
	 * Scans the whitelist file line by line for an exact, case-sensitive match with the hash,
	 * which getMessageDigest produces in lowercase hex. A missing file or a read error yields
	 * false; only the close in finally can pass an IOException to the caller.
	 */
	private static boolean isCertWhitelisted(String certSha256Hash) throws IOException
	{		
		// If the file itself does not exist, return false
		String filepath = getPJALcertWhiteListFilePath();
		File fileTest = new File(filepath);
		if(!fileTest.exists())
		{
			return false;
		}
		
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(filepath));
			String line = br.readLine();
			while (line != null)
			{
				if(line.equals(certSha256Hash))
				{
					LogMessage("isCertWhitelisted: This cert is WHITE_LISTED.");
					return true;
				}
				line = br.readLine();
			}
		}
		catch (IOException ioExcp)
		{
			LogMessage("\n isCertWhitelisted: IOException found.");
			reportException(ioExcp);
			return false;
		}
		catch(Exception excp)
		{
			LogMessage("\n isCertWhitelisted: Exception found.");
			reportException(excp);
			return false;
		}
		finally
		{
			if (br != null)
				br.close();
		}
		LogMessage("isCertWhitelisted: This cert is NOT WHITE_LISTED.");
		
		return false;
	}

	/**
	 * Appends the hash as a new line, creating the file if it is absent, and returns false after
	 * logging if opening throws. PrintWriter records write errors instead of throwing them, so
	 * true means only that no exception was raised.
	 */
	private static boolean whiteListCert(String certSha256Hash) throws FileNotFoundException
	{
		String filepath = getPJALcertWhiteListFilePath();
		PrintWriter out = null;
		try
		{
			out = new PrintWriter(new BufferedWriter(new FileWriter(filepath, true)));
			out.println(certSha256Hash);
		}
		catch (IOException ioExcp)
		{
			LogMessage("whiteListCert: IOException found.");
			reportException(ioExcp);
			return false;
		}
		catch(Exception excp)
		{
			LogMessage("\n whiteListCert: Exception found.");
			reportException(excp);
			return false;
		}
		finally
		{
			if(out != null) {
			   out.close(); 
			}
		}
		LogMessage("whiteListCert: ADDED cert to PJALCertWhiteList.");
		return true;
	}
  	
	/**
	 * Returns true only when all of these hold: the jar opens, it has a manifest, every entry's
	 * digest matches, and every non-directory entry other than the signature files is signed. In
	 * addition, every signer chain must either validate or be let through by the cache, the
	 * whitelist file or the user. Any other exception is logged and becomes false; only the final
	 * close can still throw.
	 */
	public static boolean verifyJar(String path) throws Exception
    {
    	LogMessage("\n Verifying Jar: "+path);
        JarFile jf = null; 
        try
        {
        	// The second argument enables signature verification, which JarFile performs as each
        	// entry's data is read.
        	jf =  new JarFile(path, true);
        }
        catch(FileNotFoundException fnfExp)
        {
        	LogMessage("\n jarsigner could not open jar file: " + path+"  returning false.");
        	reportException(fnfExp);
        	return false;
        }

        try {
            if (jf.getManifest() == null)
            	throw new SecurityException("The jar file has no manifest. It is not signed");
            
            // Entries are kept so that the signer check can revisit them. A JarEntry reports its
            // code signers only after its data has been read to the end, which the loop below does
            // for each entry.
            Vector<JarEntry> entriesVec = new Vector<JarEntry>();
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jf.entries();
            while (entries.hasMoreElements()) 
            {
                JarEntry je = entries.nextElement();
                entriesVec.addElement(je);
                InputStream is = null;
                try 
                {
                	is = jf.getInputStream(je);
                    while (is.read(buffer, 0, buffer.length) != -1) 
                    {
                         // we just read. this will throw a SecurityException  if a signature/digest check fails.
                    }
                }
                finally 
                {
                    if (is != null) 
                    {
                        is.close();
                    }
                }
            }
            LogMessage("\n Signature verified. Validing certificate chain.");  
            // ONLY if Signature is VERIFIED: VALIDATE CERTIFICATE CHAIN and CONTINUE else return FALSE!!!
            LogMessage("\n Cacerts PATH "+getCacertsPath());
            Enumeration<JarEntry> e = entriesVec.elements();
            while (e.hasMoreElements())
            {
                JarEntry je = e.nextElement();
                String name = je.getName();
                CodeSigner[] signers = je.getCodeSigners();
                boolean isSigned = (signers != null);
                // Directory entries and META-INF signature files may be unsigned. Any other
                // unsigned entry raises a SecurityException, which the outer catch turns into
                // false.
                boolean hasUnsignedEntry = !je.isDirectory() && !isSigned && !signatureRelated(name);
            	if (hasUnsignedEntry) 
            	{
            		throw new SecurityException("The jar file has unsigned jar entry " + name);
            	}
                if(!isSigned)
                	continue;    

                // Each signer of each entry is validated on its own, so a chain shared by many
                // entries is checked once per entry; acceptedCerts keeps the user from being asked
                // again.
                for (int j = 0; j < signers.length; j++) 
                {
                    try 
                    {
                    	CertPath certChain = signers[j].getSignerCertPath();
                    	CertPathValidator cpv = CertPathValidator.getInstance("PKIX");
            			// The trust store is reloaded for every signer, so certificates saved to
            			// cacerts after an earlier prompt are trusted by later checks in the same
            			// run.
            			KeyStore store = KeyStore.getInstance("JKS");
            			File cacertsFile = new File(getCacertsPath());
            			FileInputStream		fis = new FileInputStream(cacertsFile);
            			store.load(fis, "changeit".toCharArray());
            			fis.close();
            			// Every trusted-certificate entry in the store becomes a trust anchor; the
            			// constructor throws if the store holds none.
            			PKIXParameters params = new PKIXParameters(store);
            			
            			// validate the certificate revocation status against the CRLs that the certificates name, where they can be had
            			params.setRevocationEnabled(true);
            			PKIXRevocationChecker revocationChecker = (PKIXRevocationChecker) cpv.getRevocationChecker();
            			// Revocation status comes from CRLs only, with no fallback to OCSP.
            			// SOFT_FAIL lets validation succeed when the status cannot be obtained,
            			// for example when a CRL location is unreachable.
            			revocationChecker.setOptions(EnumSet.of(PKIXRevocationChecker.Option.PREFER_CRLS, PKIXRevocationChecker.Option.NO_FALLBACK, PKIXRevocationChecker.Option.SOFT_FAIL));
            			params.addCertPathChecker(revocationChecker);
            			try
            			{
            				cpv.validate(certChain, params);
            			}
            			catch (CertPathValidatorException e1)
            			{
            				LogMessage("\n CertPathValidatorException occured. JarEntry: "+name+" --- Result: "+e1.getMessage()+" --- Reason: "+e1.getReason());
            				reportException(e1);

            				//  pick the certificate that failed validation
                			CertPath cpth = e1.getCertPath();
                			// The exception's path and index identify the certificate that failed.
                			// Index -1 means no single certificate is blamed, so the first one,
                			// the signer's own certificate, is used.
                			if(e1.getCertPath() == null)
                			{
                				cpth = certChain;
                			}
                			int index = e1.getIndex();
                			if(index < 0)
                			{
                				index = 0;
                			}

                			X509Certificate signer1 = (X509Certificate) cpth.getCertificates().get(index);
                			// The hex signature is the cache key, while the SHA-256 of the DER
                			// encoding is the value the whitelist file stores.
                			String eachCertSig = toHex(signer1.getSignature());
                			String certSha256Hash = getMessageDigest(signer1.getEncoded(), "SHA-256");

                			// check if this cert state is already stored...
                			Boolean isCertAccepted = acceptedCerts.get(eachCertSig);
                			if (isCertAccepted != null)
                			{
                				if (Boolean.TRUE.equals(isCertAccepted))
                				{
                					// Moves on to the next signer of this entry: a cached yes
                					// skips both the whitelist check and the prompt.
                					continue;        
                				}
                				else if(Boolean.FALSE.equals(isCertAccepted))
                				{
                					LogMessage("\n Already blocked Cert: "+ signer1.getSubjectX500Principal().getName("CANONICAL"));
                					return false;
                				}
                			}
                			// Check if this cert is in the whitelist file or not
                			try
                			{
                				// No user interaction is required if cert is white-listed from the file.
                				if(e1.getReason() == PKIXReason.NO_TRUST_ANCHOR &&
                						isCertWhitelisted(certSha256Hash))	
                				{
                					// Only a missing trust anchor can be cleared by the whitelist
                					// file; expired or not-yet-valid certificates still go to the
                					// prompt, and this pass is not cached in acceptedCerts.
                					LogMessage("\n NO TRUST ANCHOR found for this cert. TRUSTING this cert as it is added to whitelist file.");
                					continue;
                				}
                			}
                			catch(Exception ex)
                			{
                				// A failure while reading the whitelist is only logged, and the
                				// code falls through to the prompt.
                				reportException(ex);
                			}

                			// Any other reason, such as a revoked certificate or a broken
                			// signature, is refused without asking and cached as false.
                			if(e1.getReason() != PKIXReason.NO_TRUST_ANCHOR &&
                					e1.getReason() != BasicReason.EXPIRED &&
                					e1.getReason() != BasicReason.NOT_YET_VALID)
                			{
                				// Block these kind of certs
                				acceptedCerts.put(eachCertSig, false);
                				return false;
                			}

                			StringBuilder sb = new StringBuilder();

                			sb.append("Launching [" + path + "]\n");
                			sb.append("There is a problem with the security certificate.\n");
                			if(e1.getReason() == PKIXReason.NO_TRUST_ANCHOR)
                				sb.append("The security certificate is not trusted. \n");
                			if(e1.getReason() == BasicReason.EXPIRED)
                				sb.append("The security certificate is expired. \n");
                			else if(e1.getReason() == BasicReason.NOT_YET_VALID)
                				sb.append("The security certificate is not yet valid. \n");
                			sb.append("Do you want to proceed ? \n");
                			
                			// Falls back to the full subject name when there is no CN; issuedToCn
                			// is also the keystore alias used if the certificate is saved.
                			String issuedToCn = getCNFromDN(signer1.getSubjectX500Principal().getName());
                			if(issuedToCn == null)
                				issuedToCn = signer1.getSubjectX500Principal().getName();
                			String issuedByCN = getCNFromDN(signer1.getIssuerX500Principal().getName());
                			if(issuedByCN == null)
                				issuedByCN = signer1.getIssuerX500Principal().getName();
                			StringBuilder dsb = new StringBuilder();
                			dsb.append("Issued to:         "+signer1.getSubjectX500Principal().getName()+"\n");
                			
                			dsb.append("Issued by:      "+signer1.getIssuerX500Principal().getName()+"\n");
                			
                			dsb.append("Valid from:     "+signer1.getNotBefore().toString()+"\n");
                			dsb.append("Valid to:         "+signer1.getNotAfter().toString()+"\n");
                			dsb.append("MD5 Fingerprint: "+getMessageDigest(signer1.getEncoded(), "MD5")+"\n");
                			dsb.append("SHA-1 Fingerprint: "+getMessageDigest(signer1.getEncoded(), "SHA-1")+"\n");
                						
                			// The frame is never made visible; it only parents the dialogs and
                			// supplies the window icon.
                			JFrame fr = new JFrame();
                			fr.getContentPane().setBackground(new Color(238,232,170));
                			fr.getContentPane().setLayout(null);
                			fr.setTitle("Pulse Secure Java Launcher");
                			fr.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);  
                			fr.setVisible(false);
                			fr.setResizable(false);  
                			fr.setSize(450, 300);
                			String logoName = imageDirPath+"pulse_toolbar.png";
                			ImageIcon toolbarImg = new ImageIcon(logoName); 
                			fr.setIconImage(toolbarImg.getImage()); 
                			
                			// Centers the frame on the screen: a 1920x1080 screen and the 450x300
                			// frame give location (735, 390).
                			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
                			int centerWidth = d.width / 2;
                			int centerHeight = d.height / 2;
                			int windowWidth = fr.getWidth();
                			int windowHeight = fr.getHeight();
                			fr.setLocation(centerWidth - windowWidth/2, centerHeight - windowHeight/2);
                			
                			String certImageFilePath = imageDirPath+"pulse.png";
                			ImageIcon certIcon = new ImageIcon(certImageFilePath); 
                			
                			JCheckBox skipChk = new JCheckBox("Save Settings");
                			// The returned index follows this array: 0 is Yes, 1 is Cancel and 2
                			// is View Certificate. The checkbox sits in the button row and is read
                			// afterwards with isSelected, and Cancel is the initial selection.
                			Object[] options = { "Yes", "Cancel", "View Certificate", skipChk};
                			int ret = JOptionPane.showOptionDialog(fr, 
                					sb.toString(), 
                					"Pulse Secure Java Launcher - Security Warning", 
                					JOptionPane.DEFAULT_OPTION, 
                					JOptionPane.QUESTION_MESSAGE,
                					certIcon,
                					options, 
                					options[1]);
                			
                			// "View Certificate" shows the details and asks again
                			while(ret == 2)
                			{
                				// Each View Certificate press shows the details and asks again;
                				// the loop ends on any other choice.
                				LogMessage("\n User selected View Certificate"); 
                				JOptionPane.showMessageDialog(null, 
                				dsb.toString(), 
 	                			"Pulse Secure Java Launcher - Certificate Information",
 	                			JOptionPane.INFORMATION_MESSAGE,
 	                			certIcon);
 	                			
                				ret = JOptionPane.showOptionDialog(fr, 
                						sb.toString(), 
                						"Pulse Secure Java Launcher - Security Warning", 
                						JOptionPane.DEFAULT_OPTION, 
                						JOptionPane.QUESTION_MESSAGE,
                						certIcon,
                						options, 
                						options[1]);
               				}
                			
               				// if YES was selected
               				if (ret == JOptionPane.YES_OPTION)
               				{
               					// YES_OPTION is 0, the index of Yes. Closing the dialog returns
               					// CLOSED_OPTION, which is -1, and the else branch treats it as a
               					// refusal.
               					fr.dispose();
               					LogMessage("\n User selected YES");
               					// Cached before any attempt to persist, so this run trusts the
               					// certificate even if saving fails.
               					acceptedCerts.put(eachCertSig, true);
               					if (skipChk.isSelected() == true)
                				{
               						// store the certificate and continue
               						FileOutputStream os = null;
               						try
               						{
               							for (Certificate chainCert:certChain.getCertificates())
               							{
               								// Every certificate of the signer's path is written
               								// under the same alias, issuedToCn, so each call
               								// replaces the previous entry and the last certificate
               								// of the path is the one that remains.
               								store.setCertificateEntry(issuedToCn, chainCert);
               							}
               							// Rewrites the JRE cacerts file; if loading the entries or
               							// writing throws, the SHA-256 hash is appended to the
               							// whitelist file instead.
               							os = new FileOutputStream(cacertsFile);
               							store.store(os, "changeit".toCharArray());
               						}
               						catch (Exception ex)
               						{
               							LogMessage("\n Exception in adding cert to JAVA cert store.");
               							reportException(ex);
               							// try adding the cert to white list file
               							LogMessage("\n Adding cert to PJALCertWhiteList file.");
               							whiteListCert(certSha256Hash);
               						}
               						finally
               						{
               							if (os != null)
               								os.close();
               						}
                				}
               				}  
               				else
               				{
               					fr.dispose();
               					LogMessage("\n User selected Cancel");
               					// A refusal is cached, so later entries signed with the same
               					// certificate fail without a prompt.
               					acceptedCerts.put(eachCertSig, false);
               					return false;
               				}

            			}
            			

                    } 
                    catch (Exception ex) 
                    {
                        // Any exception from the checks above, including a failed cast or name
                        // parsing, rejects the jar.
                        LogMessage("\n jarsigner. Error: " + ex);
                        reportException(ex);
                        return false;
                    }
                }
            }
        }
        catch (Exception ex) 
        {
            LogMessage("\n jarsigner. Error: " + ex);
            reportException(ex);
            return false;
        }
        finally 
        {
            if (jf != null) {
                // The jar is closed on every path, including the early returns from inside the
                // loops.
                jf.close();
            }
        }
        return true;
    }
	
	/**
	 * Makes a TLS context with PSALX509TrustManager and no key managers the JVM default, and sets
	 * it and the hostname verifier as the HttpsURLConnection defaults. The trust manager is
	 * constructed before the try, so a failure there propagates to the caller and nothing is
	 * installed.
	 */
	public static void setupTrustManager() throws Exception
	{
		TrustManager managers[] = new TrustManager[] {new PSALX509TrustManager()};
		HostnameVerifier hostVerifier = new HostnameVerifier()
		{
			  @Override	  
			  public boolean verify(String inputHostname, SSLSession session) 
			  {
				  // HttpsURLConnection calls this only when the URL's host does not match the
				  // certificate's identity. It accepts only a case-insensitive match with
				  // serverHostname, read at call time, so the value set later by invokePulseApplet
				  // is the one in force.
				  LogMessage("\n Connecting to Host: "+inputHostname+", Trusted serverHostname: "+serverHostname);
			      if (!inputHostname.equalsIgnoreCase(serverHostname))
			      {
			    	  LogMessage("\n Hostname verification failed.");
			    	  return false;
			      }
			      return true;   
			  }
		};
		try
		{
			SSLContext sslCon = SSLContext.getInstance("TLS");
			// Null key managers means no client certificate is offered; a fresh SecureRandom seeds
			// the context.
			sslCon.init(null, managers, new SecureRandom());
			SSLContext.setDefault(sslCon);

			HttpsURLConnection.setDefaultSSLSocketFactory(sslCon.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(hostVerifier);
		}
		catch (Exception ex)
		{
			reportException(ex);
		}
	}
	
	
	
    /**
     * Delegates to the platform X509 trust manager built over cacerts. For server chains that the
     * delegate rejects, it accepts the chain anyway when the leaf certificate's MD5 equals
     * serverCertMD5.
     */
    static class PSALX509TrustManager implements X509TrustManager 
    {
		X509TrustManager defaultTrustManager;
     
		/**
		 * Loads cacerts and keeps the first X509TrustManager returned by the default factory; if
		 * there is none, the constructor throws and setupTrustManager fails.
		 */
		PSALX509TrustManager() throws Exception 
		{
			
			KeyStore store = KeyStore.getInstance("JKS");
			File cacertsFile = new File(getCacertsPath());
			FileInputStream fis = new FileInputStream(cacertsFile);
			store.load(fis, "changeit".toCharArray());
			fis.close();
			// initialize a default TrustManager
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(store);
			TrustManager[] tms = factory.getTrustManagers();
			for (int i = 0; i < tms.length; i++)
			{
				if (tms[i] instanceof X509TrustManager)
				{
					this.defaultTrustManager = (X509TrustManager) tms[i];
					return;
				}
			}
				throw new Exception("Couldn't initialize the TrustManager");
		}
     
		@Override
		public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException 
		{
			// Client chains get no fallback: the delegate's verdict stands.
			defaultTrustManager.checkClientTrusted(x509Certificates, authType);
		}
     
		@Override 
		public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException 
		{
			try
			{
				defaultTrustManager.checkServerTrusted(x509Certificates, authType);
			}
			// Cause could be that there was a self-signed certificate,
			// or the Root-certificate is not updated
			catch (CertificateException ce)
			{
				// Returning without throwing accepts the chain, and that happens only when the MD5
				// of the first certificate matches. A null serverCertMD5 never matches, so the
				// original rejection becomes the mismatch exception.
				reportException(ce);
				try
				{
					LogMessage("\n Verifying Server Certificate MD5 Hash.");
					// Check the certificate fingerprint //
					String certMD5 = getMessageDigest(x509Certificates[0].getEncoded(), "MD5");
					LogMessage("\n Calculated Server-Cert-MD5: "+certMD5);
					LogMessage("\n Trusted serverCertMD5: "+serverCertMD5);
					if (certMD5.equalsIgnoreCase(serverCertMD5))
					{
						LogMessage("\n Hash verification success. MD5 hash for the cert is trusted. Cert Subject: "+x509Certificates[0].getSubjectX500Principal().getName()+" --- Issuer: "+x509Certificates[0].getIssuerX500Principal().getName());
					}
					else
					{
						LogMessage("\n Invalid Server CertPath. MD5 hashes did not match. Cert Subject: "+x509Certificates[0].getSubjectX500Principal().getName()+" --- Issuer: "+x509Certificates[0].getIssuerX500Principal().getName());
						throw new CertificateException("Invalid Server CertPath. MD5 hashes did not match.");
					}
				}
				catch (NoSuchAlgorithmException nsaExcpt)
				{
					reportException(nsaExcpt);				
					// Without MD5 support, the original validation failure is rethrown as the
					// cause.
					throw new CertificateException(ce);
				}
			}
		}
     
		@Override
		public X509Certificate[] getAcceptedIssuers() 
		{
			// Advertises only the cacerts issuers, never a certificate accepted by its
			// fingerprint.
			return defaultTrustManager.getAcceptedIssuers();
		}
    }
    
    
}
