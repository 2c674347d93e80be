package oracle.dbtools.common.aliasing;

import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;

/**
 * Gives names their aliases, the names the JSON of a resource uses.
 */
public final class AliasingGenerator {
    /**
     * The only instance; the constructor is private.
     */
    public static final AliasingGenerator ALIASINGGENERATOR = new AliasingGenerator();

    /** The alias of a column name: the name in lower case */
    public static final UnaryOperator<String> NAME2ALIASING = name -> name.toLowerCase(Locale.ROOT);

    private AliasingGenerator() {
    }

    /**
     * @param names the names, each with its alias or null
     * @return each name with its alias: the one given, else the one the kind makes
     */
    public ImmutableMap<String, String> generateAliasings(UnaryOperator<String> kind, Map<String, String> names) {
        ImmutableMap.Builder<String, String> aliases = Immutables.maps().builder();
        // A null alias falls back to the kind. With NAME2ALIASING, {"EMPNO": null, "ENAME":
        // "name"} gives {"EMPNO": "empno", "ENAME": "name"}. Locale.ROOT keeps the lowering
        // independent of the default locale.
        names.forEach((name, alias) -> aliases.add(name, alias != null ? alias : kind.apply(name)));
        return aliases.build();
    }
}
