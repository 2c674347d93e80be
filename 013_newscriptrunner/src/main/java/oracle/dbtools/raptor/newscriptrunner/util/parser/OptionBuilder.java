/*
 * Builds options. The setters record the name, abbreviations and flag on the builder, alongside
 * the shared attribute settings of AttributeBuilder. build then creates an OptionImpl from them
 * and validates it before returning it.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.List;
import java.util.Optional;

/**
 * Builds an {@link Option}; its name is the id's name unless {@link #name} sets another.
 */
public final class OptionBuilder<T> extends AttributeBuilder<OptionBuilder<T>> {
    private final Id id;
    private String name;
    private List<String> abbrevs = List.of();
    private boolean flag;

    OptionBuilder(Id id) {
        this.id = id;
        // The name defaults to the id's name, so an enum constant FEEDBACK gives the name
        // FEEDBACK.
        this.name = id.name();
    }

    public OptionBuilder<T> name(String name) {
        this.name = name;
        return this;
    }

    public OptionBuilder<T> abbrevs(String... abbrevs) {
        // Each call replaces the earlier abbreviations. List.of also throws on a null
        // abbreviation.
        this.abbrevs = List.of(abbrevs);
        return this;
    }

    /** Makes the option a Boolean flag. */
    public OptionBuilder<T> flag() {
        this.flag = true;
        // Boolean matches the Boolean.TRUE the parser stores when a flag is named without a value.
        return dataType(Boolean.class);
    }

    /** @throws IllegalArgumentException if the default value is not of the data type */
    public <X> Option<X> build() {
        OptionImpl<X> option = new OptionImpl<>(this);
        validate(option);
        return option;
    }

    private static final class OptionImpl<T> extends AttributeImpl<T> implements Option<T> {
        private final Id id;
        private final Synonyms synonyms;
        private final boolean flag;

        OptionImpl(OptionBuilder<?> builder) {
            super(builder);
            this.id = builder.id;
            // The name comes first, followed by the abbreviations; an option matches any of these,
            // ignoring case.
            this.synonyms = new Synonyms(builder.name, builder.abbrevs);
            this.flag = builder.flag;
        }

        @Override
        public Id getId() {
            return id;
        }

        @Override
        public String getName() {
            // The first synonym is the name, because Synonyms.get puts it before the
            // abbreviations.
            return synonyms.get().get(0);
        }

        @Override
        public Synonyms getSynonyms() {
            return synonyms;
        }

        @Override
        public Optional<String> getHelpId() {
            // Options never have a help id of their own.
            return Optional.empty();
        }

        @Override
        public boolean isFlag() {
            return flag;
        }
    }
}
