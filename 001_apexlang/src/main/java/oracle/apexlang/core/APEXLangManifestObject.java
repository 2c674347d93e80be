/*
 * Holds manifest fields such as versions, app id, owner and workspace, with Lombok-generated
 * getters and setters.
 */
package oracle.apexlang.core;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class APEXLangManifestObject
{
  private String apex_version;
  private String api_version;
  private String app_id;
  private String default_id_offset;
  private String default_owner;
  private String workspace_id;
}
