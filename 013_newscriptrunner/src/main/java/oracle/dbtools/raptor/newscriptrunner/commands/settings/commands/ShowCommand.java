/*
 * Implements SHOW, which prints setting values. The grammar accepts one or more showable setting
 * paths. Each key is looked up first as a setting, then as a namespace name, and each value is
 * either printed or passed to the setting's SHOWABLE HANDLE_EVENT handler. The public handleEvent
 * checks that the command matches, parses it, loads parameters and passes the result to the
 * overload that does the work.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.settings.commands;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.HelpMessages;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.EventsHandler;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.NameSpace;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingsContext;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.help.SettingHelpPageAssembler;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.util.SettingPaths;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPages;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPagesBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Attribute;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ExpressionBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.GrammarBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.parser.TypeBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.VarBuilder;

/**
 * The show command used to display values of the settings.
 * It uses the path to designate the setting name of the
 * namespace.
 * i.e. show sql.fetchsize
 * A namespace name shows all the settings of that namespace.
 */
public class ShowCommand extends ParsedCommandListener
{

  @Override
  public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd)
  {
    if (!matches((cmd)))
    {
      return false;
    }

    List<String> errors = new ArrayList<>();
    Optional<ParsedCommand> optParsedCommand = parseCommand(conn, ctx, cmd, errors::add);

    // A parse failure reports the command as not handled.
    if (optParsedCommand.isEmpty())
      return false;

    ParsedCommand parsedCommand = optParsedCommand.get();
    loadParams(ctx, parsedCommand);
    return handleEvent(conn, ctx, cmd, parsedCommand);
  }

  @Override
  protected boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand)
  {
    // The grammar value holds one string per name given after SHOW.
    List<String> settingKeys = (List) parsedCommand.getGrammarValue();
    if (settingKeys != null && !settingKeys.isEmpty())
    {
      Settings settings = ctx.getService(Settings.class);
      SettingsContext settingsContext = SettingsContext.of(conn, ctx, cmd);
      // handled becomes true only when a key matches a setting or namespace; unknown keys print
      // nothing, and if every key is unknown the method returns false.
      boolean handled = false;
      for (String key : settingKeys)
      {
        try
        {
          SettingPath path = SettingPath.of(key);
          Optional<Option<?>> settingOpt = settings.getSetting(path);
          if (settingOpt.isPresent())
          {
            handled = true;
            Option<?> setting = settingOpt.get();
            handleShowSetting(settingsContext, path, setting);
          } else
          {
            // A namespace name prints every setting in that namespace, without the SHOWABLE filter
            // the grammar uses. For example, "show sql" prints each setting of namespace sql as
            // its path, ": ", then the value.
            Optional<NameSpace> nameSpaceOpt = settings.getNameSpace(key);
            if (nameSpaceOpt.isPresent())
            {
              handled = true;
              NameSpace nameSpace = nameSpaceOpt.get();
              for (Option<?> setting : nameSpace.getSettings().values())
              {
                SettingPath p = SettingPath.of(nameSpace.getName(), setting.getName());
                ctx.write(p + ": ");
                handleShowSetting(settingsContext, p, setting);
              }
            }
          }
        } catch (RuntimeException e)
        {
          ctx.writeln(e.getMessage());
        }
      }
      return handled;
    }
    return false;
  }

  private void handleShowSetting(SettingsContext settingsContext, SettingPath path, Option<?> setting)
  {
    ScriptRunnerContext context = settingsContext.getScriptRunnerContext();
    Settings settings = context.getService(Settings.class);
    // The value is read through the service by path and then either given to a custom handler or
    // printed. Concatenating with "" makes a null value print as "null".
    Object currentValue = settings.getSettingValue(path);
    // try to see if there is any show handler, otherwise use the default
    EventsHandler showHandlers = setting.getEventHandlers(Attribute.Capability.SHOWABLE);
    if (showHandlers != null)
    {
      Optional<EventsHandler.Handler> customHandler = showHandlers.getHandler(EventsHandler.EventType.HANDLE_EVENT);
      customHandler.ifPresentOrElse(
          // Here the custom handler is used
          handler -> handler.handle(settingsContext, currentValue),
          // Otherwise only print the value
          () -> context.writeln("" + currentValue));
    } else
    {
      // Otherwise only print the value
      context.writeln("" + currentValue);
    }
  }

  @Override
  protected Type createType()
  {
    ScriptRunnerContext context = ScriptRunnerContext.getCurrentContext();
    Settings service = context.getService(Settings.class);
    List<ExpressionBuilder> showVars = new LinkedList<>();
    // Only SHOWABLE settings become grammar alternatives, each named by its normalized full path.
    for (Map.Entry<SettingPath, Option<?>> settingEntry : service.getAllSettings().entrySet())
    {
      if (settingEntry.getValue().hasCapability(Attribute.Capability.SHOWABLE))
      {
        String path = SettingPaths.normalize(settingEntry.getKey()).fullPath();
        VarBuilder varBuilder = Factory.var(path).
            helpId();
        showVars.add(varBuilder);
      }
    }
    GrammarBuilder grammarBuilder = Factory.grammar()
        .dataType(List.class)
        .add(Factory.rule(SettingOptions.of("START_RULE")).eq(Factory.plus(Factory.choice(showVars.toArray(ExpressionBuilder[]::new)))));
    TypeBuilder showCommand = Factory.type(SettingOptions.of("show"));

    return showCommand.set(grammarBuilder.build()).build();
  }

  @Override
  protected HelpPages createHelpPages(ScriptRunnerContext ctx, Type type) {
    // The same as SET: the line width is parsed from script.runner.setlinesize, and colour codes
    // are used only on the command line.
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
    return HelpMessages.getString("SHOW_DESC");
  }
}
