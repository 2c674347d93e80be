package oracle.dbtools.raptor.newscriptrunner;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;
import oracle.dbtools.raptor.newscriptrunner.util.container.ProviderFactory;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;

/**
 * The state of one script runner session: its output, properties, services and the classic
 * FEEDBACK values. The host makes a context current before it runs a line, because parsed
 * commands build their grammar from the current context's settings.
 */
public class ScriptRunnerContext implements ProviderFactory.CreateContext {
    /**
     * Volatile so that a context made current on one thread is seen by others. There is one
     * current context for all threads, not one per thread.
     */
    private static volatile ScriptRunnerContext current;

    private final Map<String, Object> properties = new HashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Environment environment = new Environment();
    private final Parameters parameters = new Parameters();
    private final Map<String, String> map = new HashMap<>();
    private StringBuilder sqlPlusBuffer = new StringBuilder();
    private OutputStream out = System.out;
    private boolean commandLine;
    /** ON shows feedback for 6 or more rows until SET FEEDBACK changes it. */
    private int feedback = 6;
    private boolean feedbackSQLID;

    public ScriptRunnerContext() {
        // The default line size is stored as the string "80", like any value SET puts here.
        properties.put("script.runner.setlinesize", "80");
        // _PWD starts as the JVM's working directory. prependCD resolves file names against it, so
        // changing this entry moves later relative paths.
        map.put(SqlplusVariable._PWD.toString(), System.getProperty("user.dir"));
    }

    /** A context with this one's output, properties, variables, buffer and FEEDBACK, but its own services. */
    @Override
    public ScriptRunnerContext clone() {
        // Services are not copied, so the copy makes its own instances the first time getService
        // asks for each type.
        ScriptRunnerContext copy = new ScriptRunnerContext();
        copy.properties.putAll(properties);
        copy.map.putAll(map);
        // The buffer is shared, not copied: an edit through either context shows in both.
        // Properties and variables are copied as maps, so later puts stay apart.
        copy.sqlPlusBuffer = sqlPlusBuffer;
        copy.out = out;
        copy.commandLine = commandLine;
        copy.feedback = feedback;
        copy.feedbackSQLID = feedbackSQLID;
        return copy;
    }

    public static ScriptRunnerContext getCurrentContext() {
        return current;
    }

    public static void setCurrentContext(ScriptRunnerContext ctx) {
        current = ctx;
    }

    /**
     * One instance per context and service type, made by the {@link ProviderFactory} registered
     * for that type.
     */
    public synchronized <T> T getService(Class<T> type) {
        // The first request for a type loads it; later requests return the same instance for this
        // context.
        Object service = services.get(type);
        if (service == null) {
            for (ProviderFactory<?> factory : ServiceLoader.load(ProviderFactory.class)) {
                // The factory's type must be the requested class itself. A factory for a subtype
                // or supertype does not match, and the first match wins.
                if (factory.getType() == type) {
                    service = factory.create(this);
                    break;
                }
            }
            // A factory that returns null is treated like no factory at all.
            if (service == null) {
                throw new IllegalStateException("no provider for " + type.getName());
            }
            services.put(type, service);
        }
        return type.cast(service);
    }

    public Environment getEnvironment() {
        return environment;
    }

    public int getFeedback() {
        return feedback;
    }

    public void setFeedback(int feedback) {
        this.feedback = feedback;
    }

    public boolean getFeedbackSQLID() {
        return feedbackSQLID;
    }

    public void setFeedbackSQLID(boolean feedbackSQLID) {
        this.feedbackSQLID = feedbackSQLID;
    }

    public void setOutputStream(OutputStream out) {
        this.out = out;
    }

    public void write(String text) {
        try {
            // Encoded in the platform charset, the same charset getOutputEncoding reports. Flushed
            // after every write so text appears at once.
            out.write(text.getBytes(Charset.defaultCharset()));
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void writeln(String text) {
        write(text + System.lineSeparator());
    }

    /** The encoding of the written text. */
    public static String getOutputEncoding() {
        return Charset.defaultCharset().name();
    }

    /** The SQL*Plus variables by name, such as {@code _PWD}, the current directory. */
    public Map<String, String> getMap() {
        // The live map: puts here change this context's variables.
        return map;
    }

    /** The file name resolved against the current directory ({@code _PWD}); "" gives the directory itself. */
    public String prependCD(String fileName) {
        // An absolute file name is returned as given; e.g. _PWD "/home/u" and "a.sql" give
        // "/home/u/a.sql". This throws if _PWD has been removed from the map.
        return Path.of(map.get(SqlplusVariable._PWD.toString())).resolve(fileName).toString();
    }

    public StringBuilder getSQLPlusBuffer() {
        return sqlPlusBuffer;
    }

    public void setSQLPlusBuffer(StringBuilder sqlPlusBuffer) {
        this.sqlPlusBuffer = sqlPlusBuffer;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void putProperty(String key, Object value) {
        properties.put(key, value);
    }

    /** Whether the session runs in a terminal, where help pages may use color codes. */
    public boolean isCommandLine() {
        return commandLine;
    }

    public void setCommandLine(boolean commandLine) {
        this.commandLine = commandLine;
    }

    public Restricted.Level getRestrictedLevel() {
        // Always NONE, so nothing marked Restricted is left out.
        return Restricted.Level.NONE;
    }

    public Parameters getParameterInstance() {
        return parameters;
    }

    /** The names of the predefined SQL*Plus variables. */
    public enum SqlplusVariable {
        _PWD
    }

    /** Values of parsed command options, by parameter set and option name. */
    public static final class Parameters {
        private final Map<String, Map<String, Object>> sets = new HashMap<>();

        public void putParameter(String set, String name, Object value) {
            // A set is created on its first put; a repeated name replaces the earlier value.
            sets.computeIfAbsent(set, s -> new HashMap<>()).put(name, value);
        }
    }
}
