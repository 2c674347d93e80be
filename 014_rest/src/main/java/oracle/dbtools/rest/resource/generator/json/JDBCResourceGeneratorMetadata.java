/*
 * Immutable JDBC-specific generator metadata that adds two flags and two string sets to the base
 * metadata, and is created only through its nested Builder. A builder starts empty, from base
 * metadata, or from an existing instance, and gathers values through chained setters. build() then
 * passes the builder to the protected constructor, which freezes the sets. modify() returns a
 * builder seeded from this instance, so a change yields a new object and leaves the old one as it
 * was. equals, hashCode and toStringDebug each add the four extra fields to the base class's
 * result.
 */
package oracle.dbtools.rest.resource.generator.json;

import java.util.Set;

import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

public class JDBCResourceGeneratorMetadata extends ResourceGeneratorMetadata {

	/*
	 * BUILDERS
	 */

	@SuppressWarnings("unchecked")
	public static <T extends Builder<T>> T builderForJDBC() {
		return (T) new Builder<>();
	}

	@SuppressWarnings("unchecked")
	public static <T extends Builder<T>> T builderForJDBC(ResourceGeneratorMetadata metadata) {
		return (T) new Builder<>(metadata);
	}

	@SuppressWarnings("unchecked")
	public static <T extends Builder<T>> T builderForJDBC(JDBCResourceGeneratorMetadata metadata) {
		return (T) new Builder<>(metadata);
	}

	public static class Builder<T extends Builder<T>> extends ResourceGeneratorMetadata.Builder<T> {
		private boolean hasMetadata = false;
		/**
		 * Both set builders accumulate: each ignoredFields or keyFields call adds to what is
		 * already held instead of replacing it.
		 */
		private ImmutableSet.Builder<String> ignoredFields = Immutables.sets().builder();
		private boolean includeKeyFields = false;
		private ImmutableSet.Builder<String> keyFields = Immutables.sets().builder();

		protected Builder() {
			super();
		}

		protected Builder(ResourceGeneratorMetadata metadata) {
			super(metadata);
		}

		protected Builder(JDBCResourceGeneratorMetadata metadata) {
			super(metadata);
			// Copies the JDBC fields too, so a builder from modify() starts with the current sets;
			// with keyFields {ID}, modify().keyFields([NAME]) builds {ID, NAME}.
			this.hasMetadata(metadata.hasMetadata());
			this.includeKeyFields(metadata.includeKeyFields());
			this.ignoredFields.add(metadata.ignoredFields());
			this.keyFields.add(metadata.keyFields());
		}

		@Override
		public JDBCResourceGeneratorMetadata build() {
			return new JDBCResourceGeneratorMetadata(this);
		}

		public T hasMetadata(boolean hasMetadata) {
			this.hasMetadata = hasMetadata;
			return (T) this;
		}

		public T ignoredFields(Iterable<String> ignoredFields) {
			this.ignoredFields.add(ignoredFields);
			return (T) this;
		}

		public T includeKeyFields(boolean includeKeyFields) {
			this.includeKeyFields = includeKeyFields;
			return (T) this;
		}

		public T keyFields(Iterable<String> keyFields) {
			this.keyFields.add(keyFields);
			return (T) this;
		}

		/**
		 * Swaps in a fresh key-field builder, the only way to drop seeded keys:
		 * modify().emptyKeyFields().keyFields([NAME]) builds {NAME}. Ignored fields have no such
		 * reset.
		 */
		public T emptyKeyFields() {
			this.keyFields = Immutables.sets().builder();
			return (T) this;
		}
	}

	private final boolean hasMetadata;
	private final boolean includeKeyFields;
	private final Set<String> ignoredFields;
	private final Set<String> keyFields;

	protected JDBCResourceGeneratorMetadata(Builder<? extends Builder<?>> builder) {
		super(builder);
		this.hasMetadata = builder.hasMetadata;
		this.includeKeyFields = builder.includeKeyFields;
		// The accumulated builders become the sets held by this instance, so later builder calls
		// cannot change it.
		this.ignoredFields = builder.ignoredFields.build();
		this.keyFields = builder.keyFields.build();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Base fields are compared first, and the four JDBC fields are checked only when those
		// match.
		if (!super.equals(obj)) {
			return false;
		}
		JDBCResourceGeneratorMetadata other = (JDBCResourceGeneratorMetadata) obj;
		if (hasMetadata != other.hasMetadata) {
			return false;
		}
		if (ignoredFields == null) {
			if (other.ignoredFields != null) {
				return false;
			}
		} else if (!ignoredFields.equals(other.ignoredFields)) {
			return false;
		}
		if (includeKeyFields != other.includeKeyFields) {
			return false;
		}
		if (keyFields == null) {
			if (other.keyFields != null) {
				return false;
			}
		} else if (!keyFields.equals(other.keyFields)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (hasMetadata ? 1231 : 1237);
		result = prime * result + ((ignoredFields == null) ? 0 : ignoredFields.hashCode());
		result = prime * result + (includeKeyFields ? 1231 : 1237);
		result = prime * result + ((keyFields == null) ? 0 : keyFields.hashCode());
		result = prime * result + super.hashCode();
		return result;
	}

	public boolean hasMetadata() {
		return hasMetadata;
	}

	public Set<String> ignoredFields() {
		return ignoredFields;
	}

	public boolean includeKeyFields() {
		return includeKeyFields;
	}

	public Set<String> keyFields() {
		return keyFields;
	}

	@Override
	public Builder<?> modify() {
		return builderForJDBC(this);
	}

	@Override
	protected StringBuilder toStringDebug(StringBuilder sb) {
		return super.toStringDebug(sb)
				.append(", hasMetadata=").append(hasMetadata)
				.append(", ignoredFields=").append(ignoredFields)
				.append(", includeKeyFields=").append(includeKeyFields)
				.append(", keyFields=").append(keyFields);
	}
}
