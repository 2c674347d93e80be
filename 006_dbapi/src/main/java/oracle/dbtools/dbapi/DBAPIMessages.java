package oracle.dbtools.dbapi;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Message keys for the DBAPI resource bundle, plus static lookup helpers. Each constant's value
 * equals its name, so a constant and its bundle key must be renamed together.
 */
public class DBAPIMessages {

  
	public static final String PDBNameRequired = "PDBNameRequired";
	public static final String ApexVersionInvalid = "ApexVersionInvalid";
	public static final String APEXlangImportError = "APEXlangImportError";
	public static final String NoOracleHomesFound = "NoOracleHomesFound";
	public static final String DescripDisableDBAPIAdmin = "DescripDisableDBAPIAdmin";
	public static final String APEXlangInvalidContentTypeHeader = "APEXlangInvalidContentTypeHeader";
	public static final String DataPumpExportCouldNotGenerateFileName = "DataPumpExportCouldNotGenerateFileName";
	public static final String InvalidParameterAlreadyExists = "InvalidParameterAlreadyExists";
	public static final String ModeInvalid = "ModeInvalid";
	public static final String EmptyPayload = "EmptyPayload";
	public static final String ERROR_PROCESSING_REQUEST = "ERROR_PROCESSING_REQUEST";
	public static final String MethodRequired = "MethodRequired";
	public static final String ParameterIsRequired = "ParameterIsRequired";
	public static final String AdminPasswordRequired = "AdminPasswordRequired";
	public static final String FileNameConversionsInvalid = "FileNameConversionsInvalid";
	public static final String DBCAlreadyRunning = "DBCAlreadyRunning";
	public static final String AdminUsernameRequired = "AdminUsernameRequired";
	public static final String MethodInvalid = "MethodInvalid";
	public static final String NoDatabaseFound = "NoDatabaseFound";
	public static final String ClonePDBNameRequired = "ClonePDBNameRequired";
	public static final String FileNameConversionsRequired = "FileNameConversionsRequired";
	public static final String InvalidStorage_TotalAndTempSizeRequired = "InvalidStorage_TotalAndTempSizeRequired";
	public static final String CopyActionRequired = "CopyActionRequired";
	public static final String DBCAGlobalDatabaseNameRequired = "DBCAGlobalDatabaseNameRequired";
	public static final String DataPumpExportWithCredentialsFileNameParameterRequired = "DataPumpExportWithCredentialsFileNameParameterRequired";
	public static final String OperationParameterRequired = "OperationParameterRequired";
	public static final String NoDBCAExecutable = "NoDBCAExecutable";
	public static final String SnapshotInfoInvalid = "SnapshotInfoInvalid";
	public static final String DBCAOperationParameterInvalid = "DBCAOperationParameterInvalid";
	public static final String MISSING_REQUIRED_HEADER = "MISSING_REQUIRED_HEADER";
	public static final String ApexWorkspaceNotFound = "ApexWorkspaceNotFound";
	public static final String DBCAContainerConfigurationRequest = "DBCAContainerConfigurationRequest";
	public static final String InvalidParameter = "InvalidParameter";
	public static final String DataPumpThreadsParameterInvalid = "DataPumpThreadsParameterInvalid";
	public static final String StorageRequired = "StorageRequired";
	public static final String INVALID_HEADER = "INVALID_HEADER";
	public static final String JobNotFound = "JobNotFound";
	public static final String DescripFeatureDBAPI = "DescripFeatureDBAPI";
	public static final String DBCASysDBAUserNameRequired = "DBCASysDBAUserNameRequired";
	public static final String OperationParameterInvalid = "OperationParameterInvalid";
	public static final String DBCATemplateNameRequired = "DBCATemplateNameRequired";
	public static final String DescripOSBExclude = "DescripOSBExclude";
	public static final String TooManyPdbParameters = "TooManyPdbParameters";
	public static final String MISSING_REQUIRED_PARAMETER = "MISSING_REQUIRED_PARAMETER";
	public static final String SubscriptionModeInvalid = "SubscriptionModeInvalid";
	public static final String DBCASystemPasswordRequired = "DBCASystemPasswordRequired";
	public static final String InvalidFormatException = "InvalidFormatException";
	public static final String InvalidParameterTooLongBytes = "InvalidParameterTooLongBytes";
	public static final String OperatingSystemNotSupported = "OperatingSystemNotSupported";
	public static final String DBCATemplatesDirectoryMissing = "DBCATemplatesDirectoryMissing";
	public static final String DBCASysDBAPasswordRequired = "DBCASysDBAPasswordRequired";
	public static final String DataPumpCredentialsParameterInvalid = "DataPumpCredentialsParameterInvalid";
	public static final String DBCAInvalidCreateContainerDBParamaters = "DBCAInvalidCreateContainerDBParamaters";
	public static final String StateRequired = "StateRequired";
	public static final String DataPumpFilterParameterInvalid = "DataPumpFilterParameterInvalid";
	public static final String SourceFileNameConversionsRequired = "SourceFileNameConversionsRequired";
	public static final String DataPumpJobModeParameterInvalid = "DataPumpJobModeParameterInvalid";
	public static final String XMLFilenameRequired = "XMLFilenameRequired";
	public static final String OptionRequired = "OptionRequired";
	public static final String DataPumpDirectoryParameterInvalid = "DataPumpDirectoryParameterInvalid";
	public static final String DataPumpExportWithCredentialsFileNameInvalid = "DataPumpExportWithCredentialsFileNameInvalid";
	public static final String SchemaNameRequired = "SchemaNameRequired";
	public static final String SubscriptionModeNotSupported = "SubscriptionModeNotSupported";
	public static final String DataPumpImportFileNameParameterRequired = "DataPumpImportFileNameParameterRequired";
	public static final String DataPumpJobInvalidDefinition = "DataPumpJobInvalidDefinition";
	public static final String DataPumpKeepMasterParameterInvalid = "DataPumpKeepMasterParameterInvalid";

    /**
     * Base name of the properties bundle; it must match the resource path on this class's class
     * loader, or construction fails with MissingResourceException.
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.dbapi.DBAPIMessages"; //$NON-NLS-1$

    /**
     * Built during class initialisation, so a missing bundle surfaces as a failure to initialise
     * this class, not from a single lookup.
     */
    private static final DBAPIMessages INSTANCE = new DBAPIMessages();

    private final ResourceBundle m_bundle;
    
    /**
     * The bundle is loaded once, with the default locale at class-load time; a later change of
     * default locale does not reach get, getString, format or getInteger.
     */
    private DBAPIMessages() {
        this.m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), DBAPIMessages.class.getClassLoader());
    }

  /** 
   * <p>Create a instance of a translatable message.</p>
   * @param msgID
   * @return the message
   */
	public static TranslatableMessage from(String msgID) {
	  return from(msgID, new Object[0]);
	}

	/** 
	   * <p>Create a instance of a translatable message.</p>
	   * @param msgID
	   * @param messages parameters to format the message.
	   * @return the message
	   */
	public static TranslatableMessage from(String msgID,Object ... messages) {
		// The empty string is passed as the fallback text; callers that want readable fallback
		// text build TranslatableMessage directly, as the request classes do.
		return new TranslatableMessage(DBAPIMessages.class,msgID,"",messages);
	}
  
    /**
     * A missing key never throws here; it comes back wrapped in exclamation marks, e.g. key "Foo"
     * gives "!Foo!", which makes gaps in the bundle visible in output.
     */
    protected String getStringImpl(String key) {
        try { return this.m_bundle.getString(key); }
        catch(MissingResourceException e) { return '!' + key + '!'; }
    }

    /**
     * <p>Retrieves a string from the message resource file.
     * @param key The key of the string to retrieve.
     * @return The string if there is a matching string for that provided key, otherwise, a failure string.
     */      
    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * <p>Retrieves a string from the message resource file.
     * @param key The key of the string to retrieve.
     * @return The string if there is a matching string for that provided key, otherwise, a failure string.
     */
    public static String get(String key) {
        return getString(key);
    }

    /**
     * MessageFormat treats single quotes as escapes, so bundle texts used through format need
     * doubled quotes, e.g. "can''t". A missing key gives the same "!key!" text as getStringImpl.
     */
    protected String formatImpl(String key, Object... objs) {
		try {
			return MessageFormat.format(m_bundle.getString(key), objs);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

    /**
     * <p>Retrieves a formatted string from the message resource file.
     * @param key The key of the string to retrieve
     * @param parms the objects required to format the String
     * @return the string if there is a matching string for that provided key, otherwise, a failure string.
     */
    public static String format(String key, Object... parms) {
        return INSTANCE.formatImpl(key, parms);
    }

    /**
     * <p>Retrieves a Integer object from the message resource file.
     * @param key The key of the string to retrieve.
     * @return An <tt>Integer</tt> object if there is a matching integer for that provided key, otherwise, a failure <tt>Integer</tt> object.
     */
	public final Integer getIntegerImpl(String key) {
		// A single letter is returned as its char code, e.g. "A" gives 65. Anything else goes to
		// Integer.valueOf, which throws NumberFormatException for non-numeric text, including the
		// "!key!" text of a missing key.
		String s = getStringImpl(key);
		if (s.length() == 1 && Character.isLetter(s.charAt(0))) 
		 return new Integer(s.charAt(0));
		else
		 return Integer.valueOf(s);
	}
	
    /**
     * <p>Retrieves a Integer object from the message resource file.
     * @param key The key of the string to retrieve.
     * @return An <tt>Integer</tt> object if there is a matching integer for that provided key, otherwise, a failure <tt>Integer</tt> object.
     */
	public static Integer getInteger(String key){
		return INSTANCE.getIntegerImpl(key);
	}

	/**
	 * Loads a fresh lookup for the given locale instead of the cached instance; a null locale
	 * falls back to the current default locale.
	 */
	public static ResourceBundle getBundle(Locale l) {
        return 	ResourceBundle.getBundle(BUNDLE_NAME, l!=null?l:Locale.getDefault(),DBAPIMessages.class.getClassLoader());
	}
	
	/**
	 * Returns the bundle cached at class load, fixed to the locale that was default then.
	 */
	public static ResourceBundle getBundle(){
		return INSTANCE.m_bundle;
	}

}
