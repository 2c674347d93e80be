/*
 * Builds, from the metametadata's component types, a map from component type id to a
 * FilePathComponentType. Each entry holds that type's file path with any #ext# placeholder filled
 * in, its parent type id, and a map of its child types. loadFilenameComponentTypeMap puts each
 * type that has a file path into the flat result map. When the type has a parent, it also puts the
 * same object into the parent's child map, so an entry is reachable both directly and through the
 * tree. The getters return the stored fields and the child map itself, not copies.
 */
package oracle.apexlang.core;

import java.util.HashMap;
import java.util.Map;

import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Metametadata;

public class FilePathComponentType
{
  private String filePath;

  private String parentComponentTypeId;

  /**
   * Child types keyed by component type id; loadFilenameComponentTypeMap fills this as it meets
   * types naming this one as parent.
   */
  private Map<String, FilePathComponentType> filenameComponentTypeMap;

  public FilePathComponentType ( String filePath, String parentComponentTypeId,
                                 Map<String, FilePathComponentType> filenameComponentTypeMap )
  {
    this.filePath = filePath;
    this.filenameComponentTypeMap = filenameComponentTypeMap;
    this.parentComponentTypeId = parentComponentTypeId;
  }

  public String getFilepath ()
  {
    return this.filePath;
  }

  public Map<String, FilePathComponentType> getFilenameComponentTypeMap ()
  {
    return this.filenameComponentTypeMap;
  }


  public String getParentComponentTypeId()
  {
    return parentComponentTypeId;
  }

  public static Map<String, FilePathComponentType> loadFilenameComponentTypeMap ( Metametadata metametadata )
  {
    Map<String, FilePathComponentType> filenameComponentTypeMap = new HashMap<>();

    for (Map.Entry<String, ComponentType> componentTypeEntry : metametadata.getComponentTypes().entrySet())
    {
      ComponentType componentType = componentTypeEntry.getValue();
      String filePath = componentType.getFilePath();
      String componentTypeId = componentTypeEntry.getKey();
      String parentComponentTypeId = componentType.getParent() != null ? componentType.getParent().getComponentTypeId() : null;
      // Types without a file path are left out of the flat map and out of any parent's child map.
      if (filePath == null)
      {
        continue;
      }

      // The placeholder is swapped for the extension reported for this metametadata before the
      // path is stored.
      if (filePath.indexOf("#ext#") >= 0)
      {
        filePath = filePath.replace("#ext#", APEXLangCompilerUtils.getFileNameExtension(metametadata));
      }

      FilePathComponentType filePathComponentType = new FilePathComponentType(filePath, parentComponentTypeId, new HashMap<>());
      filenameComponentTypeMap.put(componentTypeId, filePathComponentType);
      if (parentComponentTypeId != null)
      {
        // The child object is the same instance stored in the flat map, so both views share it.
        filenameComponentTypeMap.get(parentComponentTypeId).getFilenameComponentTypeMap().put(componentTypeId, filePathComponentType);
      }
    }

    return filenameComponentTypeMap;

  }

}
