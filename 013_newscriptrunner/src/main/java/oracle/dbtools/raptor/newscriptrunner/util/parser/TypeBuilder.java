/*
 * Gathers a type's options, sub-commands and argument grammar through chained calls and turns them
 * into a Type named after its id. The built type's synonyms hold that name with no abbreviations,
 * and its parameter list is always empty.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a {@link Type} named after its id.
 */
public final class TypeBuilder {
    private final Id id;
    private final List<Option<?>> options = new ArrayList<>();
    private final List<Type> nestedTypes = new ArrayList<>();
    /**
     * Stays null unless set is called, and a built type reports null as taking no arguments.
     */
    private Grammar grammar;

    TypeBuilder(Id id) {
        this.id = id;
    }

    public TypeBuilder add(Option<?> option) {
        options.add(option);
        return this;
    }

    /** Adds a sub-command, typed as the word after this type's name. */
    public TypeBuilder add(Type nestedType) {
        nestedTypes.add(nestedType);
        return this;
    }

    public TypeBuilder set(Grammar grammar) {
        this.grammar = grammar;
        return this;
    }

    public Type build() {
        // Copies taken here mean later add calls on the same builder leave types already built
        // unchanged. List.copyOf also refuses null elements, so a null option or nested type makes
        // build fail here.
        List<Option<?>> typeOptions = List.copyOf(options);
        List<Type> typeNestedTypes = List.copyOf(nestedTypes);
        Grammar typeGrammar = grammar;
        return new Type() {
            @Override
            public Id getId() {
                return id;
            }

            @Override
            public String getName() {
                return id.name();
            }

            @Override
            public Synonyms getSynonyms() {
                return new Synonyms(id.name(), List.of());
            }

            @Override
            public List<Option<?>> getOptions() {
                return typeOptions;
            }

            @Override
            public List<Parameter<?>> getParameters() {
                return List.of();
            }

            @Override
            public List<Type> getNestedTypes() {
                return typeNestedTypes;
            }

            @Override
            public Grammar getGrammar() {
                return typeGrammar;
            }
        };
    }
}
