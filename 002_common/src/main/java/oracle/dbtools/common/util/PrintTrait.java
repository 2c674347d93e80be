package oracle.dbtools.common.util;

/**
 * Where a command writes the lines it shows the user.
 */
@FunctionalInterface
public interface PrintTrait {
    /**
     * As a functional interface it can be given as a method reference, e.g. System.out::println.
     */
    void println(String line);
}
