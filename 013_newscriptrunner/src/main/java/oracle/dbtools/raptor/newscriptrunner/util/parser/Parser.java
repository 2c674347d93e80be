package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import oracle.dbtools.raptor.newscriptrunner.commands.Messages;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;

/**
 * Parses a command line of one {@link Type}. The line is split at white space; its first word is
 * the type's name, words such as {@code -name [value]} set the type's options, and the other words
 * must match the type's grammar to their end.
 */
public final class Parser {
    private final Type type;
    private final Environment environment;

    public Parser(Type type, Environment environment) {
        this.type = type;
        this.environment = environment;
    }

    /** @return the parsed command, or empty after handing the reasons to {@code errors} */
    public Optional<ParsedCommand> parse(String text, Consumer<String> errors) {
        List<String> words = new ArrayList<>(Arrays.asList(text.trim().split("\\s+")));
        if (words.get(0).isEmpty() || !type.getSynonyms().matches(words.remove(0))) {
            errors.accept(Messages.format("PARSER_UNEXPECTED", text.trim()));
            return Optional.empty();
        }
        Map<Id, Object> options = new HashMap<>();
        List<String> arguments = new ArrayList<>();
        for (int i = 0; i < words.size(); i++) {
            String word = words.get(i);
            Option<?> option = word.startsWith("-") ? option(word.substring(1)) : null;
            if (option == null) {
                arguments.add(word);
            } else if (option.isFlag()) {
                options.put(option.getId(), Boolean.TRUE);
            } else if (i + 1 == words.size()) {
                errors.accept(Messages.format("PARSER_MISSING", option.getName()));
                return Optional.empty();
            } else {
                String value = words.get(++i);
                try {
                    Match context = new Match(words, null, environment);
                    options.put(option.getId(), option.getTransformer() == null ? value
                            : option.getTransformer().transform(value, context, environment));
                } catch (RuntimeException e) {
                    errors.accept(Messages.format("PARSER_INVALID", value, option.getName()));
                    return Optional.empty();
                }
            }
        }
        type.getOptions().forEach(option -> options.putIfAbsent(option.getId(), option.getDefaultValue()));

        Grammar grammar = type.getGrammar();
        if (arguments.isEmpty() && (grammar == null || !grammar.isRequired())) {
            return Optional.of(new ParsedCommand(type, null, options));
        }
        Match match = new Match(arguments, grammar, environment);
        Object[] value = new Object[1];
        boolean parsed = grammar != null && grammar.start().match(match, 0, (end, result) -> {
            value[0] = result;
            return end == arguments.size() || match.unexpected(end);
        });
        if (!parsed) {
            errors.accept(grammar == null ? Messages.format("PARSER_UNEXPECTED", arguments.get(0)) : match.error());
            return Optional.empty();
        }
        return Optional.of(new ParsedCommand(type, value[0], options));
    }

    private Option<?> option(String name) {
        return type.getOptions().stream().filter(option -> option.getSynonyms().matches(name)).findFirst().orElse(null);
    }
}
