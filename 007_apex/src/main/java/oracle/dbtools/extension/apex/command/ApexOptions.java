package oracle.dbtools.extension.apex.command;

import java.math.BigDecimal;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.parser.TypeBuilder;

/**
 * The APEX command's sub-commands and options: {@code APEX VALIDATE|IMPORT [-input path]
 * [-deployment file] [-workspace name|-workspaceid n] [-id n] [-name text] [-alias text]
 * [-schema name] [-debug]} and {@code APEX GENERATE [-dir path] [-name text] [-alias text]
 * [-schema name] [-id n] [-workspace name|-workspaceid n] [-force]}.
 */
public class ApexOptions {
    public enum Symbol implements Id {
        APEX, VALIDATE, IMPORT, GENERATE,
        INPUT, DEPLOYMENT, WORKSPACE, WORKSPACEID, ID, NAME, ALIAS, SCHEMA, DIR, FORCE, DEBUG
    }

    private ApexOptions() {
    }

    static Type createType() {
        TypeBuilder generate = Factory.type(Symbol.GENERATE);
        for (Symbol symbol : new Symbol[] {Symbol.DIR, Symbol.NAME, Symbol.ALIAS, Symbol.SCHEMA, Symbol.ID,
                Symbol.WORKSPACE, Symbol.WORKSPACEID, Symbol.FORCE}) {
            generate.add(option(symbol));
        }
        // VALIDATE and IMPORT take the same options, built by compile. GENERATE has no input,
        // deployment or debug option, and is the only one with dir and force.
        return Factory.type(Symbol.APEX).add(compile(Symbol.VALIDATE)).add(compile(Symbol.IMPORT))
                .add(generate.build()).build();
    }

    private static Type compile(Symbol id) {
        TypeBuilder type = Factory.type(id);
        for (Symbol symbol : new Symbol[] {Symbol.INPUT, Symbol.DEPLOYMENT, Symbol.WORKSPACE, Symbol.WORKSPACEID,
                Symbol.ID, Symbol.NAME, Symbol.ALIAS, Symbol.SCHEMA, Symbol.DEBUG}) {
            type.add(option(symbol));
        }
        return type.build();
    }

    /** Ids are numbers, FORCE and DEBUG flags, the others text. */
    private static Option<?> option(Symbol symbol) {
        if (symbol == Symbol.FORCE || symbol == Symbol.DEBUG) {
            // Option names are the symbol names in lower case, e.g. "-workspaceid".
            return Factory.option(symbol).name(symbol.name().toLowerCase()).flag().build();
        }
        // The ids arrive as BigDecimal, which is what the workspace and application calls take.
        Class<?> type = symbol == Symbol.ID || symbol == Symbol.WORKSPACEID ? BigDecimal.class : String.class;
        return Factory.option(symbol).name(symbol.name().toLowerCase()).dataType(type).build();
    }
}
