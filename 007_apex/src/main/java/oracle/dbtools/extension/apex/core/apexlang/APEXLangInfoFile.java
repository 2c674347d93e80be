package oracle.dbtools.extension.apex.core.apexlang;

/**
 * An object representing the info file specific
 * parts of an APEXLang deployment project.
 * 
 * Currently, the object only exposes the version.
 */
public class APEXLangInfoFile {

	/**
	 * The only value this object exposes.
	 */
	public String version;
            
	public APEXLangInfoFile() {
	}

}
