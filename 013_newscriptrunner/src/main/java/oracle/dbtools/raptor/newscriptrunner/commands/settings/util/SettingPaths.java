/*
 * Removes a leading "global" namespace segment from setting paths.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.settings.util;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingPath;

public class SettingPaths {

  public static final String GLOBAL_NAMESPACE_NAME = "global";

  private SettingPaths() {}


  public static SettingPath normalize(SettingPath path) {
    List<String> segs = path.segments();
    // Strips only when another segment follows, so segments [global, echo] become a path of just
    // [echo], while a lone [global] is returned unchanged.
    if (!segs.isEmpty() && GLOBAL_NAMESPACE_NAME.equals(segs.get(0)) && segs.size() > 1) {
      return SettingPath.of(String.join(SettingPath.separator(), segs.subList(1, segs.size())));
    }
    return path;
  }

}
