package oracle.dbtools.cmdline;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.cmdline.io.CommandPrompt;
import oracle.dbtools.common.SecretImpl;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextImpl;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A question (an instruction answered with a line of text or a password), or a menu: a heading,
 * numbered and lettered options, each carrying settings, answered with the option's number or
 * letter. An empty answer gives the default.
 */
public final class Prompt {
    private static final String NAME = "prompt";

    public enum Type {
        TEXT, PASSWORD, TRANSIENT_PASSWORD
    }

    private final Translatable heading;
    private final Translatable instruction;
    private final Type type;
    private final List<Option> options;
    private final String defaultValue;

    private Prompt(Builder builder) {
        this.heading = builder.heading;
        this.instruction = builder.instruction;
        this.type = builder.type;
        this.options = new ArrayList<>(builder.options);
        this.defaultValue = builder.defaultValue;
    }

    public static Builder builder() {
        return new Builder();
    }

    public TextOrTextSecret prompt(CommandConsole console) throws IOException {
        return prompt(console, defaultValue);
    }

    /**
     * Asks until the answer is one of the menu's options (its key is returned), or returns the
     * text or password given.
     *
     * @throws java.io.EOFException at the end of the input
     */
    public TextOrTextSecret prompt(CommandConsole console, String defaultValue) throws IOException {
        if (type != Type.TEXT) {
            return prompt(console, Integer.MAX_VALUE);
        }
        show(console);
        String line = instruction != null ? text(instruction) : "Choose";
        line += defaultValue == null ? "" : " [" + defaultValue + "]";
        while (true) {
            String answer = console.get(CommandPrompt.text(NAME, Translatables.notTranslatable(line))).get().strip();
            if (answer.isEmpty() && defaultValue != null) {
                answer = defaultValue;
            }
            if (options.isEmpty()) {
                return new TextImpl(answer);
            }
            Option option = option(answer);
            if (option != null) {
                return new TextImpl(option.key);
            }
            console.printToCommandLine("Enter one of the numbers or letters shown.");
        }
    }

    /**
     * Asks for a password of at most maxLength characters.
     */
    public TextOrTextSecret prompt(CommandConsole console, int maxLength) throws IOException {
        show(console);
        Translatable line = Translatables.notTranslatable(text(instruction));
        while (true) {
            char[] password = console.get(type == Type.TRANSIENT_PASSWORD ? CommandPrompt.usedPassword(NAME, line)
                    : CommandPrompt.storedPassword(NAME, line)).get();
            if (password.length <= maxLength) {
                return new SecretImpl(SecretsUtil.toTextSecret(password, true));
            }
            SecretsUtil.erase(password);
            console.printToCommandLine("The password must have at most " + maxLength + " characters.");
        }
    }

    /**
     * @return the settings of the option chosen (its number or letter, in any case); none for
     *     any other choice
     */
    public SecureConfiguration getOptionSettings(String choice) {
        Option option = option(choice);
        ConfigurationMap.Builder settings = ConfigurationMap.builder();
        for (int i = 0; option != null && i + 1 < option.settings.length; i += 2) {
            settings.add(option.settings[i], option.settings[i + 1]);
        }
        return settings.build();
    }

    private void show(CommandConsole console) throws IOException {
        if (heading != null) {
            console.println(heading);
        }
        for (Option option : options) {
            if (!option.hidden) {
                console.printToCommandLine("  [" + option.key + "] " + option.label);
            }
        }
    }

    private Option option(String choice) {
        for (Option option : options) {
            if (option.key.equalsIgnoreCase(choice)) {
                return option;
            }
        }
        return null;
    }

    /** The instruction without a colon of its own, since the console marks the answer's place with one. */
    private static String text(Translatable instruction) {
        return String.valueOf(instruction).replaceFirst(":\\s*$", "");
    }

    private static final class Option {
        final String key;
        final Translatable label;
        final String[] settings;
        final boolean hidden;

        Option(String key, Translatable label, String[] settings, boolean hidden) {
            this.key = key;
            this.label = label;
            this.settings = settings;
            this.hidden = hidden;
        }
    }

    public static final class Builder {
        private Translatable heading;
        private Translatable instruction;
        private Type type = Type.TEXT;
        private final List<Option> options = new ArrayList<>();
        private String defaultValue;

        private Builder() {
        }

        public Builder instruction(Translatable instruction) {
            return instruction(instruction, Type.TEXT);
        }

        public Builder instruction(Translatable instruction, Type type) {
            this.instruction = instruction;
            this.type = type;
            return this;
        }

        public Builder headingInstruction(Translatable heading) {
            this.heading = heading;
            return this;
        }

        /**
         * Adds the next numbered option.
         *
         * @param settings names and values, alternating, that the option stands for
         */
        public Builder addOption(Translatable label, String[] settings) {
            long numbered = options.stream().filter(o -> o.key.matches("\\d+")).count();
            options.add(new Option(String.valueOf(numbered + 1), label, settings, false));
            return this;
        }

        /**
         * Adds an option chosen by a letter.
         *
         * @param hidden whether the option can be chosen without being listed
         */
        public Builder addAlphaOption(String letter, Translatable label, boolean hidden, String[] settings) {
            options.add(new Option(letter.toUpperCase(), label, settings, hidden));
            return this;
        }

        public Builder defaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public Prompt build() {
            return new Prompt(this);
        }
    }
}
