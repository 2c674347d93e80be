/*
 * Exercises the compiler end to end on a two-file project: a fixed application file plus one page
 * built from PAGE, which each test alters by string replacement. Tests compile either from a
 * temporary folder read by FileLoader or from the in-memory map built by project. They then
 * inspect the generated import script, the error list, suggestions, references, deployment
 * overrides and the starter app. The suggestion and reference tests first take a context from
 * getCompilerContext and pass it to the six-argument compile, and only then query that context.
 * All tests share the one compiler held in COMPILER.
 */
package oracle.apexlang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangCompilerContext;
import oracle.apexlang.core.APEXLangDataType;
import oracle.apexlang.core.APEXLangSuggestion;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.APEXLangSyntaxError.ErrorType;
import oracle.apexlang.core.Component;
import oracle.apexlang.core.DeploymentFileProperty;
import oracle.apexlang.core.DeploymentValue;
import oracle.apexlang.core.Location;
import oracle.apexlang.metametadata.Metametadata;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class APEXLangCompilerTest {

    /**
     * Minimal application file; the tests append lines to it or replace lines in it.
     */
    static final String APPLICATION = "application (\n    name: Demo App\n    alias: DEMO\n)\n";
    static final String PAGE = String.join("\n",
            "// home page",
            "page 1 (",
            "    name: Home",
            "    alias: HOME",
            "    region hello (",
            "        title: Hello",
            "        appearance: (",
            "            template: blank",
            "            cssClasses: [",
            "                box",
            "                wide",
            "            ]",
            "        )",
            "        source.sql:",
            "            ```sql",
            "            select 'it''s' as greeting",
            "              from dual",
            "            ```",
            "    )",
            "    region \"report \\\"one\\\"\" (",
            "        title: Report",
            "        layout.parentRegion: @hello",
            "    )",
            "    item P1_NAME (",
            "        label: Name",
            "        layout.region: @hello",
            "    )",
            ")",
            "");

    static final APEXLangCompiler COMPILER = APEXLangCompiler.getInstance();

    /**
     * Keys are paths relative to the project root; the returned HashMap is mutable, so callers may
     * swap in another application file.
     */
    static Map<String, APEXAppFile> project(String page) {
        Map<String, APEXAppFile> files = new HashMap<>();
        files.put("application.apx", new APEXAppFile(APPLICATION));
        files.put("pages/p00001-home.apx", new APEXAppFile(page));
        return files;
    }

    /**
     * Wraps the error array as a List, so an error-free result compares equal to List.of().
     */
    static List<APEXLangSyntaxError> errors(APEXLangCompilationResult result) {
        return Arrays.asList(result.getErrors());
    }

    /**
     * Returns the first component whose external identifier matches; orElseThrow fails the test
     * with NoSuchElementException when none does.
     */
    static Component component(APEXLangCompilationResult result, String externalId) {
        return result.getComponentsParameters().stream()
                .filter(c -> externalId.equals(c.getExternalIdentifier())).findFirst().orElseThrow();
    }

    @Test
    void compilesAProjectFolderIntoItsImportScript(@TempDir Path dir) throws Exception {
        // Writes the same relative layout that project uses, so the loaded map carries the same
        // paths.
        Files.writeString(dir.resolve("application.apx"), APPLICATION);
        Files.createDirectories(dir.resolve("pages"));
        Files.writeString(dir.resolve("pages/p00001-home.apx"), PAGE);

        APEXLangCompilationResult result = COMPILER.compile(new FileLoader().loadAPEXLangSourceFiles(dir.toString()));

        assertEquals(List.of(), errors(result));
        String sql = result.getPlsqlOutput();
        assertTrue(sql.startsWith("set define off verify off feedback off\n"));
        assertTrue(sql.contains("demo_import.begin(p_workspace_id => null, p_app_id => null);"));
        // Each component statement is preceded by an l_source assignment of file, line, column and
        // component kind.
        assertTrue(sql.contains("l_source := 'application.apx:1:0:application';\ndemo_import.create_application("));
        assertTrue(sql.contains("p_name => 'Demo App'"));
        assertTrue(sql.contains("p_debugging => 'N'"), "required boolean default");
        assertTrue(sql.contains("l_source := 'pages/p00001-home.apx:2:0:page';"));
        assertTrue(sql.contains("p_id => 1"));
        assertTrue(sql.contains("demo_import.create_region(p_page_id => '1', \np_static_id => 'hello'"));
        // The fenced SQL becomes one literal per source line, passed to join_clob, and every quote
        // is doubled again, so 'it''s' in the source is written as 'it''''s'.
        assertTrue(sql.contains("wwv_flow_string.join_clob(wwv_flow_t_varchar2(\n'select ''it''''s'' as greeting',\n'  from dual'))"));
        assertTrue(sql.contains("p_template => 'BLANK'"), "static LOV name gives its return value");
        assertTrue(sql.contains("p_css_classes => 'box wide'"), "array joined by the delimiter");
        assertTrue(sql.contains("p_static_id => 'report \"one\"'"));
        // The report region sets no template, so the STD default is written for it.
        assertTrue(sql.contains("p_template => 'STD'"), "default value");
        assertTrue(sql.contains("p_parent_region => 'hello'"), "reference resolved");
        assertTrue(sql.contains("demo_import.create_item(p_page_id => '1', \np_name => 'P1_NAME', \np_label => 'Name', \np_region => 'hello');"));
        // The script's error handler raises -20999 wrapped in the marker that processImportError
        // later looks for.
        assertTrue(sql.contains("raise_application_error(-20999,'<<IMPORT-ERROR>>'"));
        assertTrue(sql.contains("begin\ndemo_import.finish;\nend;\n/"));
    }

    @Test
    void writesUnicodeTextWithItsBackslashes() {
        String sql = COMPILER.compile(project(PAGE.replace("title: Hello", "title: H\u00e9llo C:\\temp"))).getPlsqlOutput();
        // Non-ASCII text goes through unistr: é is written as \00E9 and the literal backslash is
        // doubled.
        assertTrue(sql.contains("p_title => unistr('H\\00E9llo C:\\\\temp')"), sql);
    }

    @Test
    void reportsAWrongPropertyWithItsFileAndLine() {
        APEXLangCompilationResult result = COMPILER.compile(project(PAGE.replace("        title: Hello", "        colour: red")));

        APEXLangSyntaxError invalid = errors(result).stream()
                .filter(e -> e.getErrorType() == ErrorType.INVALID_PROPERTY).findFirst().orElseThrow();
        assertEquals("pages/p00001-home.apx", invalid.getFilename());
        assertEquals(6, invalid.getLine());
        assertTrue(invalid.getMsg().contains("colour"), invalid.getMsg());
        // the region lost its required title
        assertTrue(errors(result).stream().anyMatch(e -> e.getErrorType() == ErrorType.MISSING_REQUIRED_PROPERTY));
    }

    @Test
    void reportsASyntaxErrorWithItsFileAndLine() {
        APEXLangCompilationResult result = COMPILER.compile(project(PAGE.substring(0, PAGE.lastIndexOf(")"))));

        APEXLangSyntaxError syntax = errors(result).stream()
                .filter(e -> e.getErrorType() == ErrorType.SYNTAX).findFirst().orElseThrow();
        assertEquals("pages/p00001-home.apx", syntax.getFilename());
        assertEquals(28, syntax.getLine());
        assertTrue(syntax.getMsg().contains("<EOF>"), syntax.getMsg());
    }

    @Test
    void rejectsValuesThatBreakTheirPropertyRules() {
        // Breaks several rules at once: an unknown LOV value, a lowercase alias, a second region
        // titled Hello, and a boolean set to maybe.
        String page = PAGE.replace("template: blank", "template: fancy")
                .replace("    alias: HOME", "    alias: home")
                .replace("title: Report", "title: Hello");
        String application = APPLICATION.replace("alias: DEMO", "alias: DEMO\n    debugging: maybe");
        Map<String, APEXAppFile> files = project(page);
        files.put("application.apx", new APEXAppFile(application));

        List<ErrorType> types = errors(COMPILER.compile(files)).stream()
                .map(APEXLangSyntaxError::getErrorType).collect(Collectors.toList());

        assertTrue(types.contains(ErrorType.LOV_NOT_FOUND), types.toString());
        assertTrue(types.contains(ErrorType.INVALID_PROPERTY), "boolean other than true or false");
        // Both regions that now share the title are reported, giving exactly two
        // DUPLICATED_COMPONENT errors.
        assertEquals(2, types.stream().filter(ErrorType.DUPLICATED_COMPONENT::equals).count(), "same title twice");
    }

    @Test
    void suggestsPropertiesAtAnOffset() {
        Map<String, APEXAppFile> files = project(PAGE);
        // The context must exist before compiling, because compile fills it and getSuggestions
        // reads it afterwards.
        APEXLangCompilerContext context = COMPILER.getCompilerContext(files);
        COMPILER.compile(files, context, null, null, null, true);
        // The offset is the start of the report region's title line, inside a region that sets
        // only title and layout.parentRegion.
        int offset = PAGE.indexOf("        title: Report");

        List<APEXLangSuggestion> suggestions = COMPILER.getSuggestions(context, "pages/p00001-home.apx", offset);

        assertNotNull(suggestions);
        List<String> values = suggestions.stream().map(APEXLangSuggestion::getValue).collect(Collectors.toList());
        // the report region's properties not yet written
        assertTrue(values.containsAll(List.of("appearance.template", "source.sql")), values.toString());
        assertFalse(values.contains("title"), values.toString());
        // An unknown file name gives null rather than an empty list.
        assertNull(COMPILER.getSuggestions(context, "pages/missing.apx", 0));
    }

    @Test
    void listsAndLocatesReferences() {
        Map<String, APEXAppFile> files = project(PAGE);
        APEXLangCompilerContext context = COMPILER.getCompilerContext(files);
        APEXLangCompilationResult result = COMPILER.compile(files, context, null, null, null, true);
        Component report = component(result, "report \"one\"");

        // The list holds every region's static id with an @ prefix, the report region's own id
        // included.
        assertEquals(List.of("@hello", "@report \"one\""), COMPILER.getAvailableReferences("65", report, context));
        Location location = COMPILER.getReferenceLocation("65", report, context, "@hello");
        assertEquals("pages/p00001-home.apx", location.getFilePath());
        assertEquals(5, location.getPostion().getLine());
    }

    @Test
    void mapsAnImportErrorBackToItsSource() {
        APEXLangCompilationResult result = COMPILER.compile(project(PAGE));
        // Simulates a database failure: JSON between two markers carries the file, line, column,
        // token and inner message, which processImportError copies into a PLSQL_ERROR.
        Exception failure = new Exception("ORA-20999: <<IMPORT-ERROR>>{\"filename\":\"pages/p00001-home.apx\","
                + "\"line\":5,\"column\":4,\"token\":\"region\",\"error\":\"ORA-00942: table or view does not exist\"}<<IMPORT-ERROR>>");

        APEXLangSyntaxError error = APEXLangCompiler.processImportError(failure, result);

        assertEquals(ErrorType.PLSQL_ERROR, error.getErrorType());
        assertEquals("pages/p00001-home.apx", error.getFilename());
        assertEquals(5, error.getLine());
        assertEquals(4, error.getColumn());
        assertEquals("ORA-00942: table or view does not exist", error.getMsg());
    }

    @Test
    void deploymentPropertiesOverrideTheirValues() throws Exception {
        // Only one property is deployable: component type 1000, property 1, the application name,
        // which has a PL/SQL getter.
        List<DeploymentFileProperty> properties = COMPILER.getDeploymentFileProperties();
        assertEquals(1, properties.size());
        DeploymentFileProperty name = properties.get(0);
        assertEquals("1000", name.getComponentTypeId());
        assertEquals("1", name.getPropertyId());
        assertEquals("demo_import.get_name", name.getPlsqlGetterApi());

        // Overrides are keyed as componentTypeId:propertyId.
        Map<String, DeploymentValue> overrides = Map.of("1000:1",
                new DeploymentValue("Production App", DeploymentValue.Type.APEXLANG));
        APEXLangCompilationResult result = COMPILER.compile(project(PAGE), overrides);
        assertTrue(result.getPlsqlOutput().contains("p_name => 'Production App'"));

        // Property 2 of type 1000 is not deployable, so its override is ignored and a warning is
        // reported instead.
        result = COMPILER.compile(project(PAGE), Map.of("1000:2",
                new DeploymentValue("PROD", DeploymentValue.Type.APEXLANG)));
        assertTrue(result.getPlsqlOutput().contains("p_alias => 'DEMO'"), "alias is not changeable");
        assertFalse(Arrays.asList(result.getWarnings()).isEmpty());

        Metametadata mmd = COMPILER.getMetametadata();
        // An APEX_INTERNAL value holds one entry per line; converting it through the CSS property
        // type joins the entries with that property's delimiter.
        APEXLangDataType classes = new DeploymentValue("a\nb", DeploymentValue.Type.APEX_INTERNAL).getValue(
                mmd.getProperties().get("64"), mmd.getPropertyTypes().get("CSS"),
                mmd.getComponentTypes().get("5110").getProperties().get("64"));
        assertEquals("'a b'", classes.toPlSql(":value", ":value"), "one value a line, joined with the delimiter");
    }

    @Test
    void writesTheStarterApp(@TempDir Path dir) throws Exception {
        // Writes the default starter template filled with the given name, alias and schema; the
        // written folder must then compile without errors.
        APEXLangCompiler.writeStarterAppFiles("default", dir.toString(), "Sales", "SALES", "HR");

        String application = Files.readString(dir.resolve("application.apx"));
        assertTrue(application.contains("name: Sales") && application.contains("alias: SALES")
                && application.contains("schema: HR"), application);
        APEXLangCompilationResult result = COMPILER.compile(new FileLoader().loadAPEXLangSourceFiles(dir.toString()));
        assertEquals(List.of(), errors(result));
    }
}
