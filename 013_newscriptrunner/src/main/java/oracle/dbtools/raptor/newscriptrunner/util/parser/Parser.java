package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.raptor.newscriptrunner.commands.Messages;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;

/**
 * Parses a command line of one {@link Type}. The line is split at white space, but a word in double
 * quotes may hold white space (the quotes are dropped); its first word is the type's name. A type
 * with nested types takes the rest as the command line of the nested type named by the next word;
 * otherwise words such as {@code -name [value]} set the type's options, and the other words must
 * match the type's grammar to their end.
 */
public final class Parser {
    /**
     * Group 1 is the text inside a pair of quotes; any other run of non-space is a word. An
     * unpaired quote stays part of its word. Example: echo "a b" 3 gives echo, a b, 3.
     */
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|\\S+");
    private final Type type;
    private final Environment environment;

    public Parser(Type type, Environment environment) {
        this.type = type;
        this.environment = environment;
    }

    /** @return the parsed command, or empty after handing the reasons to {@code errors} */
    public Optional<ParsedCommand> parse(String text, Consumer<String> errors) {
        List<String> words = new ArrayList<>();
        Matcher word = WORD.matcher(text);
        while (word.find()) {
            words.add(word.group(1) != null ? word.group(1) : word.group());
        }
        return parse(words, text, errors);
    }

    private Optional<ParsedCommand> parse(List<String> words, String text, Consumer<String> errors) {
        // Removing the first word leaves only what follows the type's name; an empty line or a
        // wrong name is reported with the whole line.
        if (words.isEmpty() || !type.getSynonyms().matches(words.remove(0))) {
            errors.accept(Messages.format("PARSER_UNEXPECTED", text.trim()));
            return Optional.empty();
        }
        if (!type.getNestedTypes().isEmpty()) {
            // The first nested type whose name matches the next word, ignoring case, is used.
            Type nested = words.isEmpty() ? null : type.getNestedTypes().stream()
                    .filter(t -> t.getSynonyms().matches(words.get(0))).findFirst().orElse(null);
            if (nested == null) {
                errors.accept(words.isEmpty() ? Messages.getString("PARSER_END")
                        : Messages.format("PARSER_UNEXPECTED", words.get(0)));
                return Optional.empty();
            }
            // The same list is passed on, with the nested type's name now first; the nested parser
            // removes it in turn. This type's own options and grammar are not used.
            return new Parser(nested, environment).parse(words, text, errors);
        }
        Map<Id, Object> options = new HashMap<>();
        List<String> arguments = new ArrayList<>();
        for (int i = 0; i < words.size(); i++) {
            String word = words.get(i);
            // A word that starts with "-" but names no option stays an argument, so a negative
            // number such as -5 still reaches the grammar.
            Option<?> option = word.startsWith("-") ? option(word.substring(1)) : null;
            if (option == null) {
                arguments.add(word);
            } else if (option.isFlag()) {
                options.put(option.getId(), Boolean.TRUE);
            } else if (i + 1 == words.size()) {
                errors.accept(Messages.format("PARSER_MISSING", option.getName()));
                return Optional.empty();
            } else {
                // The value is consumed here, so it is never read as an argument or an option,
                // even when it starts with "-".
                String value = words.get(++i);
                try {
                    // This context holds all the words and a null grammar.
                    Match context = new Match(words, null, environment);
                    options.put(option.getId(), option.getTransformer() == null ? value
                            : option.getTransformer().transform(value, context, environment));
                } catch (RuntimeException e) {
                    // Any RuntimeException from the transformer, not only
                    // IllegalArgumentException, is reported as an invalid value.
                    errors.accept(Messages.format("PARSER_INVALID", value, option.getName()));
                    return Optional.empty();
                }
            }
        }
        // Defaults fill only options not given; an option given twice keeps its last value.
        type.getOptions().forEach(option -> options.putIfAbsent(option.getId(), option.getDefaultValue()));

        Grammar grammar = type.getGrammar();
        // Without arguments, a missing or optional grammar gives a command with a null grammar
        // value.
        if (arguments.isEmpty() && (grammar == null || !grammar.isRequired())) {
            return Optional.of(new ParsedCommand(type, null, options));
        }
        Match match = new Match(arguments, grammar, environment);
        // An array, because the lambda can only capture effectively final locals.
        Object[] value = new Object[1];
        boolean parsed = grammar != null && grammar.start().match(match, 0, (end, result) -> {
            value[0] = result;
            // Only a match that consumes every argument is accepted. Otherwise the leftover token
            // is recorded and false makes matching try other ways; value[0] therefore ends up
            // holding the accepted result.
            return end == arguments.size() || match.unexpected(end);
        });
        if (!parsed) {
            // Without a grammar, any argument is unexpected; arguments is not empty here, since
            // that case has already returned.
            errors.accept(grammar == null ? Messages.format("PARSER_UNEXPECTED", arguments.get(0)) : match.error());
            return Optional.empty();
        }
        return Optional.of(new ParsedCommand(type, value[0], options));
    }

    private Option<?> option(String name) {
        // The first option whose name or abbreviation matches, ignoring case, is used, so the
        // order of options decides between clashing names.
        return type.getOptions().stream().filter(option -> option.getSynonyms().matches(name)).findFirst().orElse(null);
    }
}
