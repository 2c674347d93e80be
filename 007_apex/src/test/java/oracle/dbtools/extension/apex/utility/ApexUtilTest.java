package oracle.dbtools.extension.apex.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the commands' files rest on.
 */
class ApexUtilTest {

    @Test
    void aTakenFileNameIsNumberedInTheFileNameOnly(@TempDir Path dir) throws Exception {
        Path folder = Files.createDirectories(dir.resolve("apex"));
        // apex.sql is taken, so a number goes before the extension.
        Files.createFile(folder.resolve("apex.sql"));
        ScriptRunnerContext ctx = new ScriptRunnerContext();
        // _PWD is the folder the relative name resolves against.
        ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._PWD.toString(), folder.toString());
        File first = ApexUtil.getFile(ctx, "apex.sql", true);
        // The first call created apex_1.sql, so the second moves on to apex_2.sql.
        File second = ApexUtil.getFile(ctx, "apex.sql", true);
        assertEquals(folder.resolve("apex_1.sql").toFile(), first);
        assertEquals(folder.resolve("apex_2.sql").toFile(), second);
        assertTrue(first.exists());
    }
}
