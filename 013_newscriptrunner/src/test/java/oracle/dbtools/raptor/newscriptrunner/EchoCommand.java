/*
 * Declares, for the tests, an ECHO command whose arguments the parser framework checks before
 * handleEvent runs. createType gives it a repeat option defaulting to 1 and a required rule of one
 * or more integers. handleEvent writes the parsed grammar value once for each repeat.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.PrimitiveTransformers;

/**
 * A parsed command of the tests: ECHO [-repeat n] number... writes the numbers.
 */
public class EchoCommand extends ParsedCommandListener {
    /**
     * The ids name the command, the numbers rule and the repeat option, and parsed values are
     * looked up by them.
     */
    private enum EchoId implements Id { ECHO, NUMBERS, REPEAT }

    @Override
    protected Type createType() {
        return Factory.type(EchoId.ECHO)
                .add(Factory.option(EchoId.REPEAT).name("repeat").dataType(Integer.class).defaultValue(1).build())
                .set(Factory.grammar().required().add(Factory.rule(EchoId.NUMBERS)
                        .eq(Factory.plus(Factory.var("number", PrimitiveTransformers.get(Integer.class))))).build())
                .build();
    }

    @Override
    protected boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsed) {
        for (int i = 0; i < (Integer) parsed.getOptionValue(EchoId.REPEAT); i++) {
            // For echo 1 2 the grammar value prints as [1, 2], which the prompt test expects.
            ctx.writeln(String.valueOf(parsed.getGrammarValue()));
        }
        return true;
    }

    @Override
    public String getDescription() {
        return "Writes numbers";
    }
}
