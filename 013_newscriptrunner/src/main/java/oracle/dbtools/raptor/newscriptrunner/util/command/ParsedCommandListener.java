/*
 * Base for commands whose syntax is a parser Type built by the subclass in createType. handleEvent
 * first checks the leading token against the type name and synonyms, then parses the text. On
 * failure it prints the errors and a help hint. Otherwise it copies option values into the
 * context's parameter set and calls the subclass's four-argument handleEvent. Matching, parsing,
 * help and getCommand each call createType again, so each works on a Type from a fresh call.
 */
package oracle.dbtools.raptor.newscriptrunner.util.command;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.Connected;
import oracle.dbtools.raptor.newscriptrunner.commands.Messages;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPages;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPagesBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.CommandPageAssemblers;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Parser;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

public abstract class ParsedCommandListener extends CommandListener implements IHelp, Connected {

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    if (!matches(cmd)) {
      // Returning false tells the caller that this listener did not take the command.
      return false;
    }
    List<String> errors = new ArrayList<>();
    // Parse errors are gathered into the list, not printed at once, so handleParserErrors can
    // write them together before the help hint.
    Optional<ParsedCommand> optParsedCommand = parseCommand(conn, ctx, cmd, errors::add);
    if (!optParsedCommand.isPresent()) {
      handleParserErrors(conn, ctx, cmd, errors);
      // Returns true even after a failed parse, because the command was recognised and its errors
      // were already reported.
      return true;
    }
    ParsedCommand parsedCommand = optParsedCommand.get();
    // Option values are stored before the subclass handler runs, so that handler can read them
    // from the context.
    loadParams(ctx, parsedCommand);
    return handleEvent(conn, ctx, cmd, parsedCommand);
  }

  @Override
  public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {

  }

  @Override
  public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {

  }

  @Override
  public Type getParserType() {
    return createType();
  }

  protected abstract boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd,
      ParsedCommand parsedCommand);

  protected abstract Type createType();

  protected String getParameterSetName() {
    return null;
  }

  protected Optional<ParsedCommand> parseCommand(Connection conn, ScriptRunnerContext ctx,
      ISQLCommand cmd, Consumer<String> errorConsumer) {
    Type type = this.createType();
    Parser parser = new Parser(type, ctx.getEnvironment());
    // adjustCmdSql lets a subclass rewrite the raw text before parsing; by default the text passes
    // through unchanged.
    return parser.parse(adjustCmdSql(cmd.getSql()), errorConsumer);
  }

  protected String adjustCmdSql(String cmdSql) {
    return cmdSql;
  }

  protected void loadParams(ScriptRunnerContext ctx, ParsedCommand parsedCommand) {
    // Nothing is stored unless a subclass returns a set name; each option's value goes under its
    // lower-cased name, so an option named "Format" is stored as "format".
    if (getParameterSetName() != null) {
      for (Option<?> option : parsedCommand.getType().getOptions()) {
        ctx.getParameterInstance().putParameter(getParameterSetName(), option.getName().toLowerCase(),
            parsedCommand.getOptionValue(option.getId()));
      }
    }
  }

  protected void handleParserErrors(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd,
      List<String> errors) {
    // With no messages the method prints nothing, not even the help hint.
    if (errors == null || errors.isEmpty()) {
      return;
    }
    errors.forEach(ctx::writeln);
    StringBuilder baseHelpPath = new StringBuilder(getCommand().toUpperCase());
    // The path starts as the upper-cased command name and gains one word for each matching nested
    // type, e.g. "SHOW" plus a nested "connection" type gives "SHOW CONNECTION".
    String helpPath = handleHelpPath(cmd, createType(), baseHelpPath);
    String helpMessage = MessageFormat.format(Messages.getString("HELP_SUGGESTION"),
            helpPath.isEmpty() ? getCommand().toUpperCase() : helpPath);
    ctx.writeln(System.lineSeparator() + helpMessage);
  }

  private String handleHelpPath(ISQLCommand cmd, Type myType, StringBuilder helpPath) {
    if (!myType.getNestedTypes().isEmpty()) {
      for (Type type : myType.getNestedTypes()) {
        // The test is a case-insensitive substring check on the whole text, so the first nested
        // type in getNestedTypes order whose name occurs anywhere wins. The prefix check always
        // uses the top-level type's name, so text that begins with a synonym adds no nested words.
        // Recursion stops at a leaf type or when no child matches.
        if (cmd.getSql().toUpperCase().startsWith(createType().getName().toUpperCase()) &&
                cmd.getSql().toUpperCase().contains(type.getName().toUpperCase())) {
          helpPath.append(' ').append(type.getName().toUpperCase());
          if (type.getNestedTypes().isEmpty()) {
            return helpPath.toString();
          } else {
            return this.handleHelpPath(cmd, type, helpPath);
          }
        }
      }
    }
    return helpPath.toString();
  }

  protected HelpPages createHelpPages(ScriptRunnerContext ctx, oracle.dbtools.raptor.newscriptrunner.util.parser.Type type) {
    // The line size comes from the "script.runner.setlinesize" property, which must be present and
    // hold an integer, or this throws.
    int lineSize = Integer.parseInt(ctx.getProperty("script.runner.setlinesize").toString());
    HelpPagesBuilder helpPages = new HelpPagesBuilder(ctx.getEnvironment())
            .lineSize(lineSize)
            .enableColorCode(ctx.isCommandLine())
            .addHelpContainerFor(this)
            .addPages(new CommandPageAssemblers(type));
    return helpPages.build();
  }

  /**
   * Checks whether the first token of the command line is the command name or one of its synonyms.
   */
  protected boolean matches(ISQLCommand cmd) {
    Type type = createType();
    // Upper-casing and trimming before lexing make the comparisons with the name and synonyms
    // below case-insensitive.
    String cmdString = cmd.getSql().toUpperCase().trim();
    List<LexerToken> tokens = Lexer.parse(cmdString);
    if (tokens.isEmpty()) {
      return false;
    }
    if (tokens.get(0).content.equals(type.getName().toUpperCase())) {
      return true;
    }
    for (String abbr : type.getSynonyms().get()) {
      if (tokens.get(0).content.equals(abbr.toUpperCase())) {
        return true;
      }
    }
    return false;
  }
  
  
  
  @Override
  public String getCommand() {
    // Returns the Type's name as declared, not upper-cased; the help hint upper-cases it itself.
    return createType().getName();
  }

  @Override
  public Optional<String> getHelp(ScriptRunnerContext ctx, String pagePath) {
    return createHelpPages(ctx, createType()).get(pagePath);
  }

  @Override
  public boolean isSqlPlus() {
    return false;
  }

  @Override
  public boolean needsConnection() {
    return true;
  }

}
