package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Raw Component which can be parsed from an APEXlang file
 */
public class RawComponent {

    private final String componentTypeName;
    private final String filename;
    private final Integer line;
    private final Integer column;

    private final Integer rangeStart;
    private final Integer rangeEnd;
    private final RawComponent parent;
    private final String  externalIdentifierValue;

    private final Range externalIdentifierRange;
    private final Range externalIdentifierKeyRange;
    private final Range externalIdentifierValueRange;

    //  Lazily calculated list of pending parameters
    private List<RawParameter> pendingRawParameters;
    // All raw parameters of this component, i.e. to-be-compiled AND already-compiled, in insertion order
    private Set<RawParameter> allRawParametersSet;
    private List<ComponentGroup> componentGroups;
    private Map<String, RawParameter> pendingParametersMap;

    /**
     * @param componentTypeName componentTypeName
     * @param filename filename
     * @param line   line 
     * @param column column
     * @param rangeStart start on range
     * @param rangeEnd range end 
     * @param parent parent RawComponent
     * @param externalIdentifierValue 
     * @param externalIdentifierRange
     * @param externalIdentifierKeyRange
     * @param externalIdentifierValueRange
     */
    public  RawComponent (String componentTypeName,  String filename,
                          Integer line, Integer column,
                          Integer rangeStart, Integer rangeEnd,
                          RawComponent parent,
                          String  externalIdentifierValue,
                          Range externalIdentifierRange,
                          Range externalIdentifierKeyRange,
                          Range externalIdentifierValueRange)
    {
        this.componentTypeName = componentTypeName;
        this.filename = filename;
        this.line = line;
        this.column = column;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.parent = parent;
        this.externalIdentifierValue = externalIdentifierValue;

        this.externalIdentifierRange = externalIdentifierRange;
        this.externalIdentifierKeyRange = externalIdentifierKeyRange;
        this.externalIdentifierValueRange = externalIdentifierValueRange;

        this.pendingRawParameters = null;
        this.pendingParametersMap = new HashMap<>();
        this.allRawParametersSet = new LinkedHashSet<>();
        this.componentGroups = new ArrayList<>();
    }

    /**
     * @param rawParameter parsed rawParameter
     */
    public void addRawParameter ( RawParameter rawParameter )
    {
        // New parameters count as pending only after the next initPendingParameters call.
        pendingRawParameters = null;

        allRawParametersSet.add(rawParameter);
    }

    /**
     * Creates map which stores pending Parameters. Key is calculated by @link pendingParametersMapKey
     */
    public void initPendingParameters ()
    {
        // Marks every parameter pending again; two parameters with the same group and key collapse
        // to the last one added.
        pendingRawParameters = null;
        pendingParametersMap = new HashMap<>();

        for (RawParameter rawParameter : allRawParametersSet)
        {
            pendingParametersMap.put(pendingParametersMapKey(rawParameter.getGroupName(), rawParameter.getKey()), rawParameter);
        }
    }

    /**
     * Removes the rawParameter from PendingParametersMap as it has been already compiled.
     *
     * @param rawParameter 
     */
    public void rawParameterCompiled ( RawParameter rawParameter )
    {
        pendingRawParameters = null;
        pendingParametersMap.remove(pendingParametersMapKey(rawParameter.getGroupName(), rawParameter.getKey()));
    }

    public String getExternalIdentifierValue ()
    {
        return this.externalIdentifierValue;
    }

    public Range getExternalIdentifierRange ()
    {
        return this.externalIdentifierRange;
    }

    public Range getExternalIdentifierKeyRange ()
    {
        return this.externalIdentifierKeyRange;
    }

    public Range getExternalIdentifierValueRange ()
    {
        return this.externalIdentifierValueRange;
    }

    /**
     * Built in insertion order from the set, holding only parameters whose key is still in the
     * pending map.
     */
    public List<RawParameter> getPendingRawParameters ()
    {
        if (pendingRawParameters == null)
        {
            pendingRawParameters = new ArrayList<>();
            for (RawParameter rawParameter : allRawParametersSet)
            {
                String key = pendingParametersMapKey(rawParameter.getGroupName(), rawParameter.getKey());
                RawParameter parameter = pendingParametersMap.get(key);
                if ( parameter != null)
                {
                    pendingRawParameters.add(parameter);
                }
            }
        }
        return pendingRawParameters;
    }


    public RawParameter findPendingParameter ( String groupName, String key )
    {
        return pendingParametersMap.get(pendingParametersMapKey(groupName, key));
    }

    /**
     * @param groupName 
     * @param key property key
     * @return full key
     */
    private String pendingParametersMapKey ( String groupName, String key )
    {
        //keys are dot delimited, ex. container.container-styles.css-classes
        return (groupName == null ? "" : groupName + ".") + key;
    }

    /**
     * @param componentGroup
     */
    public void addComponentGroup ( ComponentGroup componentGroup )
    {
        componentGroups.add(componentGroup);
    }

    /**
     * @return list of component groups
     */
    public List<ComponentGroup> getComponentGroups ()
    {
        // Returns a copy, so callers cannot change this component's groups.
        return new ArrayList<>(componentGroups);
    }

    /**
     * @return column
     */
    public Integer getColumn ()
    {
        return column;
    }

    /**
     * @return component type name
     */
    public String getComponentTypeName ()
    {
        return componentTypeName;
    }

    public String getFilename ()
    {
        return filename;
    }

    public Integer getLine ()
    {
        return line;
    }

    public RawComponent getParent ()
    {
        return parent;
    }

    public Integer getRangeEnd ()
    {
        return rangeEnd;
    }

    public Integer getRangeStart ()
    {
        return rangeStart;
    }
}
