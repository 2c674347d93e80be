/*
 * Holds a group's name and a string-to-string label map, with Lombok accessors.
 */
package oracle.apexlang.metametadata;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Group {
    private String name;
    private Map<String,String> label;
}
