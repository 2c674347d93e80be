package oracle.dbtools.plugin.api.conf;

import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * The declaration of a setting: its type, default value, description and where it may be set. A
 * class declares its settings as static fields named with jakarta.inject.Named; the name is the
 * setting's key.
 */
public final class ConfigurationSetting {
    private final Class<?> type;
    /**
     * Null when there is no default; primitive defaults are held boxed.
     */
    private final Object defaultValue;
    private final Translatable description;
    private final ConfigurationStatus status;
    private final boolean global;
    private final boolean override;

    private ConfigurationSetting(Builder builder) {
        this.type = builder.type;
        this.defaultValue = builder.defaultValue;
        this.description = builder.description;
        this.status = builder.status;
        this.global = builder.global;
        this.override = builder.override;
    }

    /**
     * @return a builder for a text setting with no default value
     */
    public static Builder setting() {
        // Unlike the other overloads, this returns a builder, so description, status and scope can
        // still be set.
        return new Builder(String.class, null);
    }

    public static ConfigurationSetting setting(boolean defaultValue) {
        // The default is held as a Boolean, while type() reports boolean.class.
        return new Builder(boolean.class, defaultValue).build();
    }

    public static ConfigurationSetting setting(int defaultValue) {
        return new Builder(int.class, defaultValue).build();
    }

    public static ConfigurationSetting setting(String defaultValue) {
        return new Builder(String.class, defaultValue).build();
    }

    public static ConfigurationSetting setting(TimeDuration defaultValue) {
        return new Builder(TimeDuration.class, defaultValue).build();
    }

    public static ConfigurationSetting setting(boolean defaultValue, Translatable description) {
        return new Builder(boolean.class, defaultValue).description(description).build();
    }

    public static ConfigurationSetting setting(String defaultValue, Translatable description) {
        return new Builder(String.class, defaultValue).description(description).build();
    }

    /**
     * The only form that takes any type, e.g. an enum; a type of TextSecret makes the setting
     * secure.
     */
    public static <E> ConfigurationSetting setting(Class<E> type, E defaultValue, Translatable description) {
        return new Builder(type, defaultValue).description(description).build();
    }

    /**
     * @return a builder holding this setting's values, to change some of them
     */
    public Builder modify() {
        // Copies every field, so building it unchanged gives the same setting; type and default
        // cannot be changed through it.
        return new Builder(type, defaultValue).description(description).status(status).global(global).override(override);
    }

    @SuppressWarnings("rawtypes")
    public Class type() {
        return type;
    }

    public Object defaultValue() {
        return defaultValue;
    }

    public Translatable description() {
        return description;
    }

    public ConfigurationStatus status() {
        return status;
    }

    /**
     * @return true when the setting is kept in the global settings, not a pool's
     */
    public boolean isGlobal() {
        return global;
    }

    /**
     * @return true when the value is a secret, kept in a wallet and never shown
     */
    public boolean isSecure() {
        // Only a declared type of exactly TextSecret counts; a subtype does not.
        return TextSecret.class == type;
    }

    public static final class Builder {
        private final Class<?> type;
        private final Object defaultValue;
        private Translatable description;
        /**
         * A setting is documented unless marked otherwise.
         */
        private ConfigurationStatus status = ConfigurationStatus.DOCUMENTED;
        /**
         * A setting is not global by default, so it is kept in a pool's settings.
         */
        private boolean global;
        private boolean override;

        private Builder(Class<?> type, Object defaultValue) {
            this.type = type;
            this.defaultValue = defaultValue;
        }

        public Builder description(Translatable description) {
            this.description = description;
            return this;
        }

        public Builder status(ConfigurationStatus status) {
            this.status = status;
            return this;
        }

        public Builder global(boolean global) {
            this.global = global;
            return this;
        }

        public Builder override(boolean override) {
            this.override = override;
            return this;
        }

        public ConfigurationSetting build() {
            return new ConfigurationSetting(this);
        }
    }
}
