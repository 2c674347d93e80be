/*
 * A read-only store of settings, each name mapped to a value that is plain text or a secret, over
 * a map that subclasses supply through values(). Every lookup, iteration and size count reads that
 * one map. Text lookups return an entry's plain text and fall back to a default when the entry is
 * missing or has no text, while getSecret returns the secret part. equals and hashCode are handed
 * to static helpers in oracle.dbtools.conf.ConfigurationBase, and toString lists every entry with
 * its secret values masked.
 */
package oracle.dbtools.common.config;

import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.core.secrets.TextSecret;

public abstract class ConfigurationBase extends AssociativeArrays.Base<String,TextOrTextSecret> implements SecureConfiguration {

	protected ConfigurationBase() {
		super();
	}
	
	@Override
	public boolean equals(final Object obj) {
		return oracle.dbtools.conf.ConfigurationBase.equals(this,obj);
	}
	
	@Override
	public TextOrTextSecret get(Object name) {
		// The key is turned into its string form before the lookup, so a non-String key finds the
		// entry with the same text name; a null key throws NullPointerException.
		return getTextOrTextSecret(name.toString());
	}
	
	@Override
	public String get(String name) {
		return get(name,null);
	}

	@Override
	public String get(String name, String defaultValue) {
		TextOrTextSecret textOrTextSecret = values().get(name);
		// An entry that exists but holds no text also falls back to the default: get("x","d")
		// returns "d" both when x is absent and when x's text is null.
		String value = textOrTextSecret != null ? values().get(name).getText() : null;
		if(value==null) {
			value = defaultValue; 
		}
		return value;
	}

	@Override
	public String getPassword(String name) {
		// Reads the same entry as get(name) and returns its text form, or null when the name is
		// absent.
		return get(name,null);
	}

	@Override
	public TextSecret getSecret(String name) {
		// An absent name gives null; a present entry gives whatever its secret part is.
		return getTextOrTextSecret(name) != null ? getTextOrTextSecret(name).getSecret() : null;
	}

	@Override
	public TextOrTextSecret getTextOrTextSecret(String name) {
		return values().get(name);
	}

	@Override
	public Map<String, TextOrTextSecret> toMap() {
		return AssociativeArrays.toMap(values());
	}

	@Override
	public int hashCode() {
		return oracle.dbtools.conf.ConfigurationBase.hashCode(this);
	}

	
	@Override
	public Iterator<String> iterator() {
		return values().iterator();
	}

	@Override
	public Iterable<String> propertyNames() {
		// The backing map itself serves as the iterable of property names.
		return values();
	}

	@Override
	public int size() {
		return values().size();
	}

	@Override
	public final String toString() {
		StringBuilder b = new StringBuilder();
		b.append("{");
	    Iterator<String> iter = propertyNames().iterator();
		while (iter.hasNext()) {
	        String name = iter.next();
	        TextOrTextSecret value = getTextOrTextSecret(name);
	        b.append(name);
	        b.append("=");
	        // A name whose value is null prints as "name=" with nothing after it.
	        if(value!=null) {
	        	
		        // Secret values are replaced by a fixed mask so their text never appears; for a
		        // plain user=admin and a secret pw the result is {user=admin, pw=*********}.
		        if(value.isSecret()){
		        	b.append("*********");
		        }else {
		        	b.append(value.getText());
		        }
	        }
	        // The separator goes only between entries, so an empty configuration prints "{}".
	        if (iter.hasNext()) {
	            b.append(", ");
	        }
	      }
	      b.append("}");
	      return b.toString();
	}
	
	/**
	 * The backing values of this configuration, supplied by subclasses.
	 * @return a subclass map of TextOrTextSecret objects.
	 */
	protected abstract AssociativeArray<String,TextOrTextSecret> values();
}
