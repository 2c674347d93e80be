/*
 * Implements SET by parsing the command into setting/value pairs, storing each value in the
 * Settings service and letting the setting's HANDLE_EVENT handler veto it. The public handleEvent
 * checks that the command matches, parses it, loads parameters and passes the result to the
 * four-argument overload. beginEvent and endEvent share a private helper. For a SET command it
 * runs the begin or end handler of each named setting; for any other command it fires the begin or
 * end watchers of settable settings whose listener is on. createType builds the grammar from the
 * settable settings that are not restricted in the current context.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.settings.commands;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.HelpMessages;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.EventsHandler;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.NameSpace;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingMessages;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingsContext;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.completer.BooleanCompleter;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.help.SettingHelpPageAssembler;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.util.SettingPaths;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPages;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPagesBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Attribute;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ExpressionBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.GrammarBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.RuleBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.parser.TypeBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.WordBuilder;

public class SetCommand extends ParsedCommandListener
{

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    if (!matches((cmd)))
    {
      return false;
    }

    List<String> errors = new ArrayList<>();
    // An empty Optional means the text did not fit the grammar, and the command is then reported
    // as not handled without changing any setting.
    Optional<ParsedCommand> optParsedCommand = parseCommand(conn, ctx, cmd, errors::add);

    if (optParsedCommand.isEmpty())
      return false;

    ParsedCommand parsedCommand = optParsedCommand.get();
    loadParams(ctx, parsedCommand);
    return handleEvent(conn, ctx, cmd, parsedCommand);
  }

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand)
  {
    try
    {
      // Each element pairs a setting name (index 0) with its parsed value (index 1), matching the
      // seq(word, value) rule that createType builds for every setting.
      List<List<?>> parsedCommandGrammarValue = (List) parsedCommand.getGrammarValue();
      SettingsContext settingsContext = SettingsContext.of(conn, ctx, cmd);
      for (List<?> element : parsedCommandGrammarValue)
      {
        String name = (String) element.get(0);
        Object value = element.get(1);
        // An element with a null name is skipped.
        if (name != null)
        {
          Settings service = ctx.getService(Settings.class);
          SettingPath settingPath = SettingPath.of(name);
          Optional<Option<?>> settingOpt = service.getSetting(settingPath);
          if (settingOpt.isEmpty()) {
            // Throwing here stops the remaining pairs, but settings already set earlier in the
            // same command keep their new values; the catch below prints the message.
            throw new IllegalStateException(SettingMessages.format("SETTING_NOT_FOUND", settingPath));
          }
          Option<?> setting = settingOpt.get();
          // The old value is read before setValue so it can be written back if the handler rejects
          // the new one.
          Object oldValue = service.getSettingValue(settingPath);
          service.setValue(settingPath, value);

          // Now run the event handlers
          EventsHandler handlers = setting.getEventHandlers(Attribute.Capability.SETTABLE);
          // No handler registered for this setting
          if (handlers != null)
          {
            // Roll back the value if the handler rejects it
            Optional<EventsHandler.Handler> handlerOpt = handlers.getHandler(EventsHandler.EventType.HANDLE_EVENT);
            // Only a present handler that returns false rolls back; with no handler, or a handler
            // that returns true, the new value stays.
            if (handlerOpt.isPresent() && !handlerOpt.get().handle(settingsContext, value))
            {
              service.setValue(settingPath, oldValue);
            }
          }
        }
      }
    } catch (RuntimeException e)
    {
      // Any runtime failure, including an unknown setting, is printed to the script output instead
      // of propagating, and the method still returns true.
      ctx.writeln(e.getMessage());
    }
    return true;
  }

  @Override
  public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    // For SET itself the named settings' BEGIN_EVENT handlers run; for other commands the
    // BEGIN_WATCHER handlers run.
    handleEvent(conn, ctx, cmd, EventsHandler.EventType.BEGIN_EVENT, EventsHandler.EventType.BEGIN_WATCHER);
  }

  @Override
  public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    handleEvent(conn, ctx, cmd, EventsHandler.EventType.END_EVENT, EventsHandler.EventType.END_WATCHER);
  }

  private void handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, EventsHandler.EventType handlerEvent, EventsHandler.EventType watcherEvent)
  {
    SettingsContext settingsContext = SettingsContext.of(conn, ctx, cmd);
    Settings settings = ctx.getService(Settings.class);
    // The list is filled only in the SET branch, while fireEvents runs only in the other branch,
    // so the list it receives is empty.
    List<Option<?>> excludedSettingsToRunTheirWatcher = new LinkedList<>();
    // The SET command itself runs the handlers of the settings it names;
    // any other command fires the watchers of all settable settings
    if (matches(cmd))
    {
      List<String> errors = new ArrayList<>();
      Optional<ParsedCommand> parsedCommand = parseCommand(conn, ctx, cmd, errors::add);
      // If the SET text does not parse, no begin or end handler runs.
      if (parsedCommand.isPresent())
      {
        List<List<?>> parsedCommandGrammarValue = (List) parsedCommand.get().getGrammarValue();
        for (List<?> element : parsedCommandGrammarValue)
        {
          String name = (String) element.get(0);
          Object value = element.get(1);
          SettingPath path = SettingPath.of(name);
          // Unknown names are skipped silently here, unlike the four-argument handleEvent, which
          // reports them.
          Option<?> setting = settings.getSetting(path).orElse(null);
          if (setting != null)
          {
            EventsHandler eventsHandler = setting.getEventHandlers(Attribute.Capability.SETTABLE);
            if (eventsHandler != null) {
              // The handler's boolean result is ignored here, so no value is rolled back at begin
              // or end.
              eventsHandler.getHandler(handlerEvent).ifPresent(c -> c.handle(settingsContext, value));
            }
            // Add it to the excluded
            excludedSettingsToRunTheirWatcher.add(setting);
          }
        }
      }
    }
    else
    {
      fireEvents(settingsContext, watcherEvent, excludedSettingsToRunTheirWatcher);
    }
  }

  /**
   * Uses a parallel stream over all settings, so watcher handlers may run concurrently and in no
   * fixed order. Each gets a null value and runs only when isListenerOn is true for this context.
   */
  private void fireEvents(SettingsContext settingsContext, EventsHandler.EventType eventType, List<Option<?>> excludedSettings)
  {
    settingsContext.getScriptRunnerContext().getService(Settings.class).
        getAllSettings().
        values().
        parallelStream()
        .filter(s -> s.hasCapability(Attribute.Capability.SETTABLE))
        .filter(s -> !excludedSettings.contains(s))
        .forEach(
        s -> {
          EventsHandler handler = s.getEventHandlers(Attribute.Capability.SETTABLE);
          if (handler != null && handler.isListenerOn(settingsContext)) {
            handler.getHandler(eventType).ifPresent(h -> h.handle(settingsContext, null));
          }
        });
  }

  @Override
  protected Type createType() {
    // The grammar reflects the current context's Settings service and restriction level at the
    // moment createType is called.
    ScriptRunnerContext context = ScriptRunnerContext.getCurrentContext();
    TypeBuilder typeBuilder = Factory.type(SettingOptions.of("SET"));
    Map<ExpressionBuilder, RuleBuilder> settingExpressions = new HashMap<>();
    Settings service = context.getService(Settings.class);
    for (NameSpace nameSpace : service.getNameSpaces())
    {
      String name = nameSpace.getName();
      List<String> shortNames = nameSpace.getSynonyms().getAbbrevs();
      String shortName;
      // The namespace's first abbreviation, or its full name if it has none, prefixes every
      // setting abbreviation below.
      if (!shortNames.isEmpty())
      {
        shortName = shortNames.get(0);
      }
      else
      {
        // Specifying it here will produce always the same shortname
        shortName = name;
      }
      Map<String, Option<?>> nsSettings = nameSpace.getSettings();
      for (Option<?> option : nsSettings.values())
      {
        if (option.hasCapability(Attribute.Capability.SETTABLE))
        {
          // The restriction level has impact on the parser
          if (!context.getRestrictedLevel().isRestricted(option.getRestrictionLevel())) {
            SettingPath path = SettingPaths.normalize(SettingPath.of(name, option.getName()));
            // For example, namespace "sql" with abbreviation "s" and option "fetchsize" without
            // abbreviations gives the word from path ("sql","fetchsize") and the abbreviation from
            // ("s","fetchsize").
            WordBuilder wordBuilder = Factory.word(path.fullPath()).helpId();
            // Only the first synonym is used as abbreviation
            List<String> optionsAbbrevs = option.getSynonyms().getAbbrevs();
            if (!optionsAbbrevs.isEmpty())
            {
              wordBuilder.abbrevs(SettingPaths.normalize(SettingPath.of(shortName, optionsAbbrevs.get(0))).fullPath());
            }
            else
            {
              wordBuilder.abbrevs(SettingPaths.normalize(SettingPath.of(shortName, option.getName())).fullPath());
            }
            ExpressionBuilder value;
            // Flags complete with boolean choices and other options with their own semantic
            // completers; both convert the typed text with the option's transformer.
            if (option.isFlag())
            {
              value = Factory.var(option.getName(), option.getTransformer()).completer(new BooleanCompleter());
            }
            else
            {
              value = Factory.var(option.getName(), option.getTransformer()).completer(option.getSemanticCompleters().toArray(new SemanticCompleter[0]));
            }
            // One rule per setting: the setting word followed by its value
            SettingOptions ruleId = SettingOptions.of(path.toString());
            // The map key is a reference to the rule and the map value is the rule itself. The
            // references become the alternatives of the top-level choice, and the rules are added
            // to the grammar afterwards. Being a HashMap, the order of the alternatives is not
            // fixed.
            settingExpressions.put(
                Factory.ref(ruleId),
                Factory.rule(ruleId).
                    flattened().
                    helpId().
                    eq(Factory.seq(wordBuilder, value)));
          }
        }
      }
    }
    // The top-level rule accepts one or more setting/value pairs, so one SET can change several
    // settings. The List data type yields the list of pairs read in handleEvent.
    ExpressionBuilder choice = Factory.choice(settingExpressions.keySet().toArray(new ExpressionBuilder[0]));
    GrammarBuilder grammar = Factory.grammar().
        dataType(List.class).
        add(Factory.rule(SettingOptions.of("SETTING_RULE")).helpId().
            eq(Factory.plus(choice)));
    for (RuleBuilder rule : settingExpressions.values())
    {
      grammar.add(rule);
    }
    // The grammar is marked required.
    typeBuilder.set(grammar.required().build());

    return typeBuilder.build();
  }

  @Override
  protected HelpPages createHelpPages(ScriptRunnerContext ctx, Type type) {
    // The line width comes from the script.runner.setlinesize property; parseInt throws if the
    // value is not numeric. Colour codes are enabled only when running from the command line.
    int lineSize = Integer.parseInt(ctx.getProperty("script.runner.setlinesize").toString());
    HelpPagesBuilder helpPages = new HelpPagesBuilder(ctx.getEnvironment())
        .lineSize(lineSize)
        .enableColorCode(ctx.isCommandLine())
        .addHelpContainerFor(this)
        .addPages(new SettingHelpPageAssembler(type, ctx));
    return helpPages.build();
  }

  @Override
  public String getDescription()
  {
    // The description text comes from the HelpMessages bundle.
    return HelpMessages.getString("SET_DESC");
  }

}
