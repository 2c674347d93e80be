/*
 * Static helpers for compiling APEXLang sources. They evaluate depending-on visibility rules
 * against a component tree, find ancestor and page components, resolve theme references, derive
 * file extensions, project roots and file paths, build maps of one-to-one component type
 * relations, and normalize backtick-delimited multi-line text. The central path is
 * isParameterVisibleAccordingDependOnRule. It first asks hasPendingRawParameters, through
 * pendingRawParameter, whether any value the rule reads is still unparsed in a raw component. It
 * then evaluates each condition against a component chosen through findAncestorComponent,
 * recursing into nested groups and handing feature tests to featuresCase. Nothing is cached
 * between calls, so each result depends only on the components and metametadata passed in.
 */
package oracle.apexlang.core;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.apexlang.APEXAppFile;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.ComponentType.ComponentProperty;
import oracle.apexlang.metametadata.ComponentType.DependingOn;
import oracle.apexlang.metametadata.ComponentType.ValueProperty;
import oracle.apexlang.metametadata.LOV.LOVType;
import oracle.apexlang.metametadata.Mapping;
import oracle.apexlang.metametadata.Metametadata;

public class APEXLangCompilerUtils {

    /**
     * Marker placed in a condition's values list: for IN_LIST it makes an absent parameter count
     * as a match, and for NOT_IN_LIST it makes an absent parameter count as a mismatch.
     */
    public static final String NULL_VALUE = "$NULL$";
    /**
     * When the set given to shouldShowValue contains this marker, every non-null source value is
     * accepted.
     */
    public static final String NON_NULL_VALUE = "$NOT_NULL$";
    /**
     * Extension returned by getFileNameExtension when the metametadata carries a build ID;
     * otherwise ".apex" is used.
     */
    public static final String APEX_EXTENSION = ".apx";
    /**
     * Matches a whole text that opens and closes with three backticks. Group 1 is an optional
     * language tag made of a letter followed by letters or hyphens, and group 2 is the rest of the
     * body. DOTALL lets the body span lines, so "```sql\nselect 1\n```" gives group 1 "sql" and
     * group 2 "\nselect 1\n".
     */
    public static Pattern MLT_REGEX = Pattern.compile("^```([a-zA-Z][a-zA-Z\\-]*)?(.*)```$",
            Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * Splits "key: value" text. Group 1 is a run of characters that are neither whitespace nor
     * colons, and group 2 is everything after the colon and any spaces, so "name: Home" gives
     * "name" and "Home". Because of DOTALL, group 2 can run past the end of the first line.
     */
    public static final Pattern KEY_VALUE_REGEX = Pattern.compile("^([^\\s:]+)\\s*:\\s*(.*)$",
            Pattern.MULTILINE | Pattern.DOTALL);

    /**
     * Returns the text unchanged when every char is printable ASCII (0x20 to 0x7E). Otherwise it
     * returns a unistr(...) wrapper in which each other char becomes a backslash plus four
     * uppercase hex digits and each backslash is doubled. For example, "café" becomes
     * "unistr(caf\00E9)". Tabs and newlines are escaped too, and a supplementary character becomes
     * two escapes, one for each UTF-16 char.
     */
    public static String escapeUnicode(String text) {
        boolean needsUnistr = false;
        StringBuilder sb = new StringBuilder();
        for( char c : text.toCharArray() ) {
            if (c >= 0x20 && c <= 0x7e) {
                // Backslashes are doubled only inside the escaped form, because the builder is
                // thrown away when no char needed escaping and the original text is returned.
                sb.append(c == '\\' ? "\\\\" : String.valueOf(c));
            } else {
                // A Java char never exceeds 0xFFFF, so the four-digit width is always enough.
                sb.append(String.format("\\%04X", (int) c));
                needsUnistr = true;
            }
        }
        // The wrapper is added only after the whole scan, since a single non-ASCII char anywhere
        // switches the entire result to the escaped form.
        if( needsUnistr ) {
            sb.insert(0, "unistr(");
            sb.append(")");
        }
        return needsUnistr ? sb.toString() : text;
    }

    /**
     * Finds the component of the given type that is related to this component or to one of its
     * ancestors. At each level, starting with the component itself and moving up through
     * getParent, it scans that level's related components and returns the first one whose type ID
     * matches. A null type ID means "this component".
     */
    public static Component findAncestorComponent(Component component, String componentTypeId) {

        if (componentTypeId == null) {
            return component;
        }

        // optimization
        if (component.getTypeId().equals(componentTypeId)) {
            return component;
        }

        // Nearer levels are searched first, so a match on the component's own related tree wins
        // over one found on a grandparent.
        Component componentCursor = component;
        while (componentCursor != null) {
            Component matchingComponent = findComponentInRelatedTree(componentCursor, componentTypeId);
            if (matchingComponent != null) {
                return matchingComponent;
            }
            componentCursor = componentCursor.getParent();
        }

        // Falls back to the starting component rather than null when nothing matches, so callers
        // such as the depending-on evaluator always get a component and read that component's
        // parameters instead.
        return component;
    }

    /**
     * Linear scan of getAllRelatedComponents in its own order; the first related component with an
     * equal type ID wins, and null input on either side yields null.
     */
    private static Component findComponentInRelatedTree(Component component, String componentTypeId) {

        if (component == null || componentTypeId == null) {
            return null;
        }

        for (Component relatedComponent : component.getAllRelatedComponents()) {
            if (componentTypeId.equals(relatedComponent.getTypeId())) {
                return relatedComponent;
            }
        }

        return null;
    }

    /**
     * Decides whether a property guarded by the given depending-on rule is visible on the
     * component. A missing rule or operator means visible. The root operator "OR" starts from
     * false and ORs each condition result; any other operator starts from true and ANDs.
     * Conditions that carry their own operator are nested groups evaluated recursively. The others
     * are leaf tests on a parameter of a component found from filteredComponent (when given) or
     * the component, using the condition's component type.
     */
    public static boolean isParameterVisibleAccordingDependOnRule(Component component, DependingOn dependingOn,
                                                                  Metametadata metametadata, Component filteredComponent) {
        boolean propertyVisible = true;
        boolean isAndOperation = true;

        if (dependingOn == null || dependingOn.getOperator() == null) {
            return propertyVisible;
        }

        String rootOperator = dependingOn.getOperator();
        // The operator text is compared exactly, so only "OR" switches to disjunction; any other
        // operator string, whatever its case, is evaluated as AND.
        if (rootOperator.equals("OR")) {
            isAndOperation = false;
            propertyVisible = false;
        }

        // A referenced value that is still pending in a raw component hides the property outright,
        // even under OR, because its final value is not known yet.
        if (hasPendingRawParameters(component, dependingOn, metametadata, filteredComponent)) {
            return false;
        }

        for (DependingOn dependingOnCondition : dependingOn.getConditions()) {
            // Short-circuit: once an AND result is false or an OR result is true, no later
            // condition can change it. With AND and conditions [false, true], only the first is
            // evaluated.
            if (isAndOperation && !propertyVisible) {
                break;
            } else if (!isAndOperation && propertyVisible) {
                break;
            }
            String operator = dependingOnCondition.getOperator();
            // Seeding the leaf result with the neutral value of the operator (true for AND, false
            // for OR) means a condition type the switch does not handle leaves the combined result
            // unchanged.
            boolean localOperation = isAndOperation;

            if (operator != null) {
                // means that we have a "inner" rule
                DependingOn nestedDependingOn = new DependingOn();
                // Only the conditions and operator are copied into the fresh rule, so any other
                // fields set on a group condition take no part in its evaluation.
                nestedDependingOn.setConditions(dependingOnCondition.getConditions());
                nestedDependingOn.setOperator(dependingOnCondition.getOperator());

                // The recursion passes filteredComponent on, and it runs the pending-raw check
                // again for the nested conditions.
                localOperation = isParameterVisibleAccordingDependOnRule(component, nestedDependingOn, metametadata, filteredComponent);

                // "isAndOperation ? logicAND : logicOR" operation
                if (isAndOperation)
                    propertyVisible &= localOperation;
                else
                    propertyVisible |= localOperation;

            } else {
                Component selectedComponent = component;
                // The filtered component is used unless the condition explicitly sets
                // filteredComponent to FALSE; a null flag counts as true, which is the same rule
                // hasPendingRawParameters applies.
                if (filteredComponent != null && !Boolean.FALSE.equals(dependingOnCondition.getFilteredComponent())) {
                    selectedComponent = filteredComponent;
                }
                String dependingOnPropertyId = dependingOnCondition.getPropertyId();
                ComponentProperty componentProperty = null;
                // With no component type ID on the condition, the cursor stays on the selected
                // component itself.
                Component componentCursor = findAncestorComponent(selectedComponent, dependingOnCondition.getComponentTypeId());
                // Plugin attribute conditions apply only when no property ID is given. When a
                // custom attribute with the same static ID is found, the static ID becomes the key
                // used to read the parameter below. If no attribute matches, both the key and the
                // property stay null.
                if (dependingOnPropertyId == null && dependingOnCondition.getPluginAttributeStaticId() != null) {
                    // Check plugin custom attributes
                    if (componentCursor.getComponentPlugin() != null) {
                        for (ComponentPlugin.CustomAttribute customAttribute : componentCursor.getComponentPlugin().getCustomAttributes(componentCursor)) {
                            if (customAttribute.getStaticId() != null && customAttribute.getStaticId().equals(dependingOnCondition.getPluginAttributeStaticId())) {
                                dependingOnPropertyId = dependingOnCondition.getPluginAttributeStaticId();
                                componentProperty = customAttribute.getComponentProperty();
                                break;
                            }
                        }
                    }

                } else {
                    // Check standard component propertes
                    Map<String, ComponentProperty> componentProperties = componentCursor.getComponentType().getProperties();
                    // A component type without a property map is treated as having no properties,
                    // so every lookup returns null instead of failing.
                    if (componentProperties == null) {
                        componentProperties = new HashMap<>();
                    }

                    componentProperty = componentProperties.get(dependingOnPropertyId);
                    // The climb continues while the type's parent link is one-to-one, a parent
                    // component exists and the property is still missing. The cursor moves at
                    // every step, so when no ancestor declares the property, the parameter is read
                    // from the last one-to-one ancestor visited.
                    if (componentProperty == null && dependingOnPropertyId != null) {
                        // the DependOn property is not on the current component but the component type is linked as 1-1 relationship with its parent
                        // So we need to "look" on the parent on increased to find the "correct" property
                        while (componentCursor.getComponentType().getParent() != null &&
                                componentCursor.getComponentType().getParent().isOneToOneRelation() &&
                                componentCursor.getParent() != null &&
                                componentProperty == null) {

                            componentCursor = componentCursor.getParent();
                            componentProperties = componentCursor.getComponentType().getProperties();
                            if (componentProperties == null) {
                                componentProperties = new HashMap<>();
                            }
                            componentProperty = componentProperties.get(dependingOnPropertyId);
                        }
                    }
                }

                // A null parameter means the property has no value set. Most operators below treat
                // that as absent, while NULL, NOT_NULL and the negated operators give it explicit
                // meanings.
                ComponentParameter dependingOnParameter = componentCursor.getParameters().get(dependingOnPropertyId);
                if (componentProperty != null) {
                    // The referenced property's own rule is checked with the three-argument
                    // overload, so no filtered component applies at that level.
                    boolean visible = isParameterVisibleAccordingDependOnRule(componentCursor, componentProperty.getDependingOn(), metametadata);
                    if (!visible) {
                        // The depending on property has depending of her. Need to check this logic before the main one
                        if (dependingOnCondition.isHasToExist()) {
                            if (isAndOperation) propertyVisible &= visible;
                            else propertyVisible |= visible;
                        }
                        continue;
                    }
                }

                String conditionValue = dependingOnCondition.getValue();
                String[] conditionValues = dependingOnCondition.getValues();

                // A value property makes the condition compare against another property's current
                // value instead of a fixed one. Its definition is looked up on the selected
                // component's type, while its value is read from the ancestor found for the value
                // property's component type. An array value replaces the values list and a scalar
                // replaces the single value. When that parameter is absent, the fixed value or
                // values are kept.
                if (dependingOnCondition.getValueProperty() != null) {
                    // search the value contains on the value property
                    Component componentValueCursor = findAncestorComponent(selectedComponent, dependingOnCondition.getValueProperty().getComponentTypeId());

                    // Check if the value component property is visible according to depending on rule
                    // If not return false (or true for OR operation)
                    ComponentProperty valueComponentProperty = selectedComponent.getComponentType().getProperties().get(dependingOnCondition.getValueProperty().getPropertyId());
                    // An unknown or hidden value property makes the condition count as false.
                    // Under OR, "|= false" leaves the result as it was.
                    if (valueComponentProperty == null || !isParameterVisibleAccordingDependOnRule(selectedComponent, valueComponentProperty.getDependingOn(), metametadata, filteredComponent)) {
                        if (isAndOperation)
                            propertyVisible = false;
                        else propertyVisible |= false;
                        continue;
                    }

                    ComponentParameter parameterFound = componentValueCursor.getParameters().get(dependingOnCondition.getValueProperty().getPropertyId());
                    if (parameterFound != null) {
                        if (parameterFound.getData() instanceof APEXLangArrayDataType) {
                            APEXLangArrayDataType dataArray = (APEXLangArrayDataType) parameterFound.getData();
                            conditionValues = new String[dataArray.getData().length];
                            int i = 0;
                            for (APEXLangDataType data : dataArray.getData()) {
                                conditionValues[i++] = data.toString();
                            }
                        } else {
                            conditionValue = parameterFound.getData().toString();
                        }
                    }
                }

                // The page ID placeholder is replaced by the selected component's own page ID
                // parameter, whose property ID comes from the page mapping. When the selected
                // component has no such parameter, the condition counts as false.
                if ("#COMPONENT_PAGE_ID#".equals(conditionValue)) {
                    ComponentParameter pageIdParameter = selectedComponent.getParameters().get(metametadata.getMapping().getPage().getPageId().getPropertyId());
                    if (pageIdParameter == null) {
                        if (isAndOperation)
                            propertyVisible = false;
                        else propertyVisible |= false;
                        continue;
                    } else {
                        conditionValue = pageIdParameter.getValue();
                    }
                }

                // The component placeholder ignores the condition type. It matches only when the
                // referenced property on the cursor holds a reference to the component being
                // evaluated, which is the original argument and not the filtered one.
                if ("#COMPONENT#".equals(conditionValue)) {
                    boolean matchesComponent = false;
                    ComponentParameter referencedComponentParam = componentCursor.getParameters().get(dependingOnPropertyId);
                    if (referencedComponentParam != null &&
                            referencedComponentParam.getData() instanceof APEXLangReferenceDataType &&
                            component.equals(((APEXLangReferenceDataType) referencedComponentParam.getData()).getReferencedComponent())) {
                        matchesComponent = true;
                    }
                    if (!matchesComponent) {
                        if (isAndOperation)
                            propertyVisible = false;
                        else propertyVisible |= false;
                    }
                } else {
                    // Each case sets localOperation, which is then folded into the result with the
                    // root operator.
                    switch (dependingOnCondition.getType()) {
                        case EQUALS:
                            // For an array parameter, any element whose string equals the value is
                            // a match, so [A, B] equals B. For a scalar, the value must be
                            // non-null and equal. For an absent parameter, the test is true only
                            // when the condition value is null.
                            if (dependingOnParameter != null && dependingOnParameter.getData() instanceof APEXLangArrayDataType) {
                                localOperation = false;
                                APEXLangArrayDataType arrayData = (APEXLangArrayDataType) dependingOnParameter.getData();
                                for (APEXLangDataType data : arrayData.getData()) {
                                    if (data.toString().equals(conditionValue)) {
                                        localOperation = true;
                                    }
                                }
                            } else if (dependingOnParameter != null) {
                                localOperation = dependingOnParameter.getValue() != null && dependingOnParameter.getValue().equals(conditionValue);
                            } else {
                                localOperation = (conditionValue == null);
                            }
                            break;
                        case STARTS_WITH:
                            // An absent parameter never starts with anything. A present one is
                            // compared by its string value.
                            localOperation = (dependingOnParameter != null && dependingOnParameter.getValue().startsWith(conditionValue));
                            break;
                        case IN_LIST:
                            boolean dataFound = false;
                            // A null values list makes IN_LIST false. An array matches when any
                            // element is listed, an absent parameter matches only when the list
                            // contains NULL_VALUE, and a scalar matches when its value is listed.
                            // For example, values ["A", "$NULL$"] with no parameter set gives
                            // true.
                            if (conditionValues != null) {
                                if (dependingOnParameter != null && dependingOnParameter.getData() instanceof APEXLangArrayDataType) {
                                    APEXLangArrayDataType dataArray = (APEXLangArrayDataType) dependingOnParameter.getData();
                                    for (APEXLangDataType data : dataArray.getData()) {
                                        if (Arrays.asList(conditionValues).contains(data.toString())) {
                                            dataFound = true;
                                            break;
                                        }
                                    }
                                } else if (dependingOnParameter == null && Arrays.asList(conditionValues).contains(NULL_VALUE)) {
                                    dataFound = true;
                                } else {
                                    if (dependingOnParameter != null)
                                        dataFound = (dependingOnParameter != null && Arrays.asList(conditionValues).contains(dependingOnParameter.getValue()));
                                }
                            }
                            localOperation = dataFound;
                            break;
                        case STARTS_WITH_ANY:
                            dataFound = false;
                            // Array elements and the scalar data's string form are each tested
                            // against every prefix in the values list, and any match is enough.
                            // This case reads only the values list, which must be set when the
                            // parameter is present. An absent parameter gives false.
                            if (dependingOnParameter != null && dependingOnParameter.getData() instanceof APEXLangArrayDataType) {
                                APEXLangArrayDataType dataArray = (APEXLangArrayDataType) dependingOnParameter.getData();
                                for (APEXLangDataType data : dataArray.getData()) {
                                    for (String conditionVal : conditionValues) {
                                        if (data.toString().startsWith(conditionVal)) {
                                            dataFound = true;
                                            break;
                                        }
                                    }
                                }
                            } else {
                                if (dependingOnParameter != null) {
                                    for (String conditionVal : conditionValues) {
                                        if (dependingOnParameter.getData().toString().startsWith(conditionVal)) {
                                            dataFound = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            localOperation = dataFound;
                            break;
                        case NOT_NULL:
                            // NOT_NULL and NULL depend only on whether a parameter is present, not
                            // on its value.
                            localOperation = (dependingOnParameter != null);
                            break;
                        case NULL:
                            localOperation = (dependingOnParameter == null);
                            break;
                        case NOT_EQUALS:
                            // A present value must differ from the condition value. An absent
                            // parameter passes only when the condition value is non-null, so an
                            // unset property is "not equal" to "Y" but not to null.
                            if (dependingOnParameter != null) {
                                localOperation = !dependingOnParameter.getValue().equals(conditionValue);
                            } else {
                                localOperation = (conditionValue != null);
                            }
                            break;
                        case NOT_IN_LIST:
                            dataFound = false;
                            // Mirrors IN_LIST and then negates it, except that the scalar test
                            // uses the data's string form. With a null list, nothing is found and
                            // the result is true. With the NULL_VALUE marker listed, an absent
                            // parameter gives false.
                            if (conditionValues != null) {
                                if (dependingOnParameter != null && dependingOnParameter.getData() instanceof APEXLangArrayDataType) {
                                    APEXLangArrayDataType dataArray = (APEXLangArrayDataType) dependingOnParameter.getData();
                                    for (APEXLangDataType data : dataArray.getData()) {
                                        for (String conditionVal : conditionValues) {
                                            if (data.toString().equals(conditionVal)) {
                                                dataFound = true;
                                                break;
                                            }
                                        }
                                    }
                                } else if (dependingOnParameter == null && Arrays.asList(conditionValues).contains(NULL_VALUE)) {
                                    dataFound = true;
                                } else {
                                    if (dependingOnParameter != null) {
                                        for (String conditionVal : conditionValues) {
                                            if (dependingOnParameter.getData().toString().equals(conditionVal)) {
                                                dataFound = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            localOperation = !dataFound;
                            break;
                        case FEATURES:
                            // Feature tests depend on the kind of list of values behind the
                            // referenced property; featuresCase picks the lookup for each kind.
                            localOperation = featuresCase(dependingOnParameter, dependingOnPropertyId, componentCursor,
                                    conditionValues, metametadata, conditionValue);
                            break;
                        case CONTAINS:
                            localOperation = (dependingOnParameter != null && dependingOnParameter.getValue().contains(conditionValue));
                            break;
                        case NOT_STARTS_WITH:
                            // Unlike STARTS_WITH and CONTAINS, their negations treat an absent
                            // parameter as passing.
                            localOperation = (dependingOnParameter != null && !dependingOnParameter.getValue().startsWith(conditionValue) || dependingOnParameter == null);
                            break;
                        case NOT_CONTAINS:
                            localOperation = (dependingOnParameter != null && !dependingOnParameter.getValue().contains(conditionValue) || dependingOnParameter == null);
                            break;
                        case NOT_STARTS_WITH_ANY:
                            // Runs the same scan as STARTS_WITH_ANY and negates the outcome, so an
                            // absent parameter gives true.
                            dataFound = false;
                            if (dependingOnParameter != null && dependingOnParameter.getData() instanceof APEXLangArrayDataType) {
                                APEXLangArrayDataType dataArray = (APEXLangArrayDataType) dependingOnParameter.getData();
                                for (APEXLangDataType data : dataArray.getData()) {
                                    for (String conditionVal : conditionValues) {
                                        if (data.toString().startsWith(conditionVal)) {
                                            dataFound = true;
                                            break;
                                        }
                                    }
                                }
                            } else {
                                if (dependingOnParameter != null) {
                                    for (String conditionVal : conditionValues) {
                                        if (dependingOnParameter.getData().toString().startsWith(conditionVal)) {
                                            dataFound = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            localOperation = !dataFound;
                            break;
                        // Same shape as STARTS_WITH_ANY but uses substring search; any element or
                        // the scalar data containing any listed value is enough.
                        case CONTAINS_ANY:
                            dataFound = false;
                            if (dependingOnParameter != null && dependingOnParameter.getData() instanceof APEXLangArrayDataType) {
                                APEXLangArrayDataType dataArray = (APEXLangArrayDataType) dependingOnParameter.getData();
                                for (APEXLangDataType data : dataArray.getData()) {
                                    for (String conditionVal : conditionValues) {
                                        if (data.toString().contains(conditionVal)) {
                                            dataFound = true;
                                            break;
                                        }
                                    }
                                }
                            } else {
                                if (dependingOnParameter != null) {
                                    for (String conditionVal : conditionValues) {
                                        if (dependingOnParameter.getData().toString().contains(conditionVal)) {
                                            dataFound = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            localOperation = dataFound;
                            break;
                        // Negation of the CONTAINS_ANY scan; an absent parameter gives true.
                        case NOT_CONTAINS_ANY:
                            dataFound = false;
                            if (dependingOnParameter != null && dependingOnParameter.getData() instanceof APEXLangArrayDataType) {
                                APEXLangArrayDataType dataArray = (APEXLangArrayDataType) dependingOnParameter.getData();
                                for (APEXLangDataType data : dataArray.getData()) {
                                    for (String conditionVal : conditionValues) {
                                        if (data.toString().contains(conditionVal)) {
                                            dataFound = true;
                                            break;
                                        }
                                    }
                                }
                            } else {
                                if (dependingOnParameter != null) {
                                    for (String conditionVal : conditionValues) {
                                        if (dependingOnParameter.getData().toString().contains(conditionVal)) {
                                            dataFound = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            localOperation = !dataFound;

                            break;
                        case REGEXP:
                            // The pattern is compiled on every evaluation from the single
                            // condition value. find() means a match anywhere in the parameter
                            // value suffices, and an absent parameter gives false.
                            Pattern pattern = Pattern.compile(conditionValue);
                            localOperation = (dependingOnParameter != null && pattern.matcher(dependingOnParameter.getValue()).find());
                            break;
                        case NOT_REGEXP:
                            pattern = Pattern.compile(conditionValue);
                            // An absent parameter passes NOT_REGEXP, and a present one passes only
                            // when the pattern occurs nowhere in its value.
                            localOperation = (dependingOnParameter != null && !pattern.matcher(dependingOnParameter.getValue()).find()
                                    || dependingOnParameter == null);
                            break;
                        case EXISTS:
                            localOperation = false;
                            // EXISTS is true when the cursor itself has the condition's component
                            // type and satisfies the inner condition (with the filtered
                            // component), or when a direct child of that type satisfies it
                            // (without one). Grandchildren are not searched. A null inner
                            // condition evaluates as visible, so plain existence is enough.
                            if (componentCursor.getTypeId().equals(dependingOnCondition.getComponentTypeId())) {
                                if (isParameterVisibleAccordingDependOnRule(componentCursor, dependingOnCondition.getCondition(), metametadata, filteredComponent)) {
                                    localOperation = true;
                                    break;
                                }
                            }
                            for (Component children : componentCursor.getChildrenList()) {
                                if (children.getTypeId().equals(dependingOnCondition.getComponentTypeId()) &&
                                        isParameterVisibleAccordingDependOnRule(children, dependingOnCondition.getCondition(), metametadata)) {
                                    localOperation = true;
                                    break;
                                }
                            }
                            break;
                        case NOT_EXISTS:
                            // Exact inverse of EXISTS. It starts as true and turns false as soon
                            // as the cursor or a direct child of the type satisfies the inner
                            // condition.
                            localOperation = true;
                            if (componentCursor.getTypeId().equals(dependingOnCondition.getComponentTypeId())) {
                                if (isParameterVisibleAccordingDependOnRule(componentCursor, dependingOnCondition.getCondition(), metametadata, filteredComponent)) {
                                    localOperation = false;
                                    break;
                                }
                            }
                            for (Component children : componentCursor.getChildrenList()) {
                                if (children.getTypeId().equals(dependingOnCondition.getComponentTypeId()) &&
                                        isParameterVisibleAccordingDependOnRule(children, dependingOnCondition.getCondition(), metametadata)) {
                                    localOperation = false;
                                    break;
                                }
                            }

                            break;
                        case NOT_FEATURES:
                            // Negates the same feature lookup FEATURES uses.
                            localOperation = !featuresCase(dependingOnParameter, dependingOnPropertyId, componentCursor,
                                    conditionValues, metametadata, conditionValue);
                            break;
                        default:
                            break;
                    }
                    // "isAndOperation ? logicAND : logicOR" operation
                    if (isAndOperation)
                        propertyVisible &= localOperation;
                    else
                        propertyVisible |= localOperation;
                }
            }
        }
        return propertyVisible;
    }

    /**
     * Evaluates the rule with every condition read from the component itself, since no filtered
     * component is supplied.
     */
    public static boolean isParameterVisibleAccordingDependOnRule(Component component, DependingOn dependingOn,
                                                                  Metametadata metametadata) {
        return isParameterVisibleAccordingDependOnRule(component, dependingOn, metametadata, null);
    }

    /**
     * Both arguments must be non-null or IllegalArgumentException is thrown. A set containing
     * NON_NULL_VALUE accepts any value; otherwise the source value must be an exact member. For
     * example, {"$NOT_NULL$"} accepts "X", while {"A"} rejects it.
     */
    public static boolean shouldShowValue(Set<String> showForDeprecatedValuesSet, String sourceVal) {
        if (showForDeprecatedValuesSet == null) {
            throw new IllegalArgumentException("showForDeprecatedValuesSet cannot be null");
        } else if (sourceVal == null) {
            throw new IllegalArgumentException("sourceVal cannot be null");
        }

        if (showForDeprecatedValuesSet.contains(NON_NULL_VALUE)) {
            return true;
        }
        return showForDeprecatedValuesSet.contains(sourceVal);
    }

    /**
     * Reports whether any top-level condition reads a property that is still pending in a raw
     * component. For each condition, a value property's target replaces the condition's own
     * property, so only one of the two is checked. Nested groups are covered when the visibility
     * evaluator recurses into them.
     */
    public static boolean hasPendingRawParameters(Component component, DependingOn dependingOn, Metametadata metametadata) {
        if (dependingOn == null) {
            return false;
        }

        for (DependingOn dependingOnCondition : dependingOn.getConditions()) {
            // If the depending propertyId is on another component, we need to find this component and check the RawSource
            ValueProperty valueProperty = dependingOnCondition.getValueProperty();
            String componentTypeId = (valueProperty != null) ? valueProperty.getComponentTypeId() : dependingOnCondition.getComponentTypeId();
            String propertyId = (valueProperty != null) ? valueProperty.getPropertyId() : dependingOnCondition.getPropertyId();
            String pluginAttrStaticId = (valueProperty != null) ? valueProperty.getPluginAttributeStaticId() : dependingOnCondition.getPluginAttributeStaticId();
            if (pendingRawParameter(component, componentTypeId, propertyId, pluginAttrStaticId, metametadata)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Variant that honors filteredComponent under the same rule as the evaluator: a null or true
     * flag selects it. Unlike the three-argument version, it checks both the value property's
     * target and the condition's own property.
     */
    public static boolean hasPendingRawParameters(Component component, DependingOn dependingOn, Metametadata metametadata, Component filteredComponent) {
        if (dependingOn == null) {
            return false;
        }

        for (DependingOn dependingOnCondition : dependingOn.getConditions()) {

            Component selectedComponent = component;
            if (filteredComponent != null && (dependingOnCondition.getFilteredComponent() == null || dependingOnCondition.getFilteredComponent())) {
                selectedComponent = filteredComponent;
            }
            // If the depending propertyId is on another component, we need to find this component and check the RawSource
            ValueProperty valueProperty = dependingOnCondition.getValueProperty();
            if (valueProperty != null && pendingRawParameter(selectedComponent, valueProperty.getComponentTypeId(), valueProperty.getPropertyId(), valueProperty.getPluginAttributeStaticId(), metametadata)) {
                return true;
            }
            if (pendingRawParameter(selectedComponent, dependingOnCondition.getComponentTypeId(), dependingOnCondition.getPropertyId(), dependingOnCondition.getPluginAttributeStaticId(), metametadata)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reports whether the given property is still waiting in the raw component. The target
     * component is found by type, and the search climbs until a component with a raw component is
     * reached; if there is none, the answer is false. The property definition is taken from the
     * starting component's type, not the cursor's. Found properties are looked up as pending by
     * group and name, then by name alone for the default group, and finally through their own
     * depending-on rule.
     */
    public static boolean pendingRawParameter(Component component, String componentTypeId, String propertyId, String pluginAttributeStaticId, Metametadata metametadata) {
        Component componentCursor = component;
        componentCursor = findAncestorComponent(componentCursor, componentTypeId);
        while (componentCursor != null && componentCursor.getRawComponent() == null) {
            componentCursor = componentCursor.getParent();
        }
        if (componentCursor != null && componentCursor.getRawComponent() != null) {
            ComponentProperty componentProperty = null;
            if (propertyId == null && pluginAttributeStaticId != null) {
                // Check plugin custom attributes
                if (component.getComponentPlugin() != null) {
                    // The loop has no break, so when several custom attributes share the static
                    // ID, the last one wins.
                    for (ComponentPlugin.CustomAttribute customAttribute : component.getComponentPlugin().getCustomAttributes(component)) {
                        if (customAttribute.getStaticId() != null && customAttribute.getStaticId().equals(pluginAttributeStaticId)) {
                            componentProperty = customAttribute.getComponentProperty();
                        }
                    }
                }

            } else if (propertyId != null && component.getComponentType().getProperties() != null) {
                componentProperty = component.getComponentType().getProperties().get(propertyId);
            }

            if (componentProperty != null) {
                if (componentCursor != null && componentCursor.getRawComponent() != null) {
                    // the search criteria is the group name and the property name with the conjunction operator AND
                    // so we cannot find "orphan" parameter otherwise
                    // e.g.
                    // We need to find "MessageExpression" and we have a group name with the only parameter name
                    // "MessageExpression"
                    if (componentCursor.getRawComponent().findPendingParameter(componentProperty.getGroupName(), componentProperty.getPropertyName()) != null) {
                        return true;
                    }
                    // A property in the type's default group may appear in the raw source without
                    // a group, so it is searched again with a null group name.
                    if (componentProperty.getGroupId() != null && componentProperty.getGroupId().equals(component.getComponentType().getDefaultGroupId())) {
                        // search with property name and without group id
                        if (componentCursor.getRawComponent().findPendingParameter(null, componentProperty.getPropertyName()) != null) {
                            return true;
                        }
                    }
                    // Similarly, need to check visibility based only on depending on rule
                    if (hasPendingRawParameters(componentCursor, componentProperty.getDependingOn(), metametadata)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Evaluates a FEATURES condition. The list-of-values type of the referenced parameter's
     * property chooses where the features come from: a plugin, a plugin's action templates or
     * positions, or a component. A null property ID means the features belong to the component
     * itself, so the COMPONENT case is used. When a property ID is given but no parameter is set,
     * there is no type and the result is false.
     */
    private static boolean featuresCase(ComponentParameter dependingOnParameter, String dependingOnPropertyId,
                                        Component componentCursor, String[] conditionValues, Metametadata metametadata, String conditionValue) {
        boolean localOperation = false;
        LOVType dependingOnLOVType = (dependingOnParameter != null ? dependingOnParameter.getProperty().getLov().getType() : null);
        if (dependingOnPropertyId == null) {
            // means that the feature is directly on the component itself
            // like the sub application id on the page
            dependingOnLOVType = LOVType.COMPONENT;
        }
        if (dependingOnLOVType != null) {
            switch (dependingOnLOVType) {
                // The component's plugin features are tested; a values list wins over the single
                // value, and any listed feature is enough. Without a plugin, or with neither value
                // given, the result is false.
                case PLUGINS:
                    // Test if the component's plugin implements at least one of the following features
                    if (componentCursor.getComponentPlugin() != null) {
                        Set<String> features = componentCursor.getComponentPlugin().getFeatures(metametadata);
                        localOperation = false;
                        if (conditionValues != null) {
                            // multiple value values
                            for (String value : conditionValues) {
                                if (features.contains(value)) {
                                    // it's OR debate
                                    localOperation = true;
                                    break;
                                }
                            }
                        } else if (conditionValue != null) {
                            // single value
                            localOperation = features.contains(conditionValue);
                        } else {
                            localOperation = false;
                        }
                    } else {
                        localOperation = false;
                    }
                    break;
                case PLUGIN_ACTION_TEMPLATES:
                    // Test if the component is a dynamic action and if the value of the template matches one of the conditionValues
                    localOperation = false;
                    // Climbs from the cursor to the nearest component that has a plugin, then asks
                    // that plugin for the features of the template named by the parameter's value.
                    // This case reads only the values list, which must be set.
                    Component pointerComponent = componentCursor;
                    while (pointerComponent != null && pointerComponent.getComponentPlugin() == null) {
                        pointerComponent = pointerComponent.getParent();
                    }
                    if (pointerComponent != null && dependingOnParameter != null) {
                        Set<String> features =
                                pointerComponent.getComponentPlugin().getFeaturesActionTemplates(
                                        dependingOnParameter.getValue(), metametadata
                                );
                        for (String value : conditionValues) {
                            if (features.contains(value)) {
                                localOperation = true;
                                break;
                            }
                        }
                    }
                    break;
                case PLUGIN_ACTION_POSITIONS:
                    // Test if the component is a dynamic action and if the value of the position matches one of the conditionValues
                    localOperation = false;
                    // Same climb as for templates, but the plugin is asked for the features of the
                    // position named by the parameter's value; any listed value present is a
                    // match.
                    pointerComponent = componentCursor;
                    while (pointerComponent != null && pointerComponent.getComponentPlugin() == null) {
                        pointerComponent = pointerComponent.getParent();
                    }
                    if (pointerComponent != null && dependingOnParameter != null) {
                        Set<String> features =
                                pointerComponent.getComponentPlugin().getFeaturesActionPosition(
                                        dependingOnParameter.getValue(), metametadata
                                );
                        for (String value : conditionValues) {
                            if (features.contains(value)) {
                                localOperation = true;
                                break;
                            }
                        }
                    }
                    break;
                case COMPONENT:
                    // test if the "componentCursor" implements one of the features
                    Component caseComponent = componentCursor;
                    // When a property is named, it must hold a reference, or the result is false.
                    // A reference whose target is unknown (null) leaves the check on the cursor
                    // itself rather than failing.
                    if (dependingOnPropertyId != null) {
                        // if the depends on is not the "self component" then we take the reference component value
                        // if the reference data type value is null we skip the features case.
                        if (componentCursor.getParameters().get(dependingOnPropertyId) != null
                                && componentCursor.getParameters().get(dependingOnPropertyId).getData() instanceof APEXLangReferenceDataType) {
                            Component referencedComponent = ((APEXLangReferenceDataType) componentCursor.getParameters().get(dependingOnPropertyId).getData()).getReferencedComponent();
                            if (referencedComponent != null) {
                                // if the value references an unknown component, skip
                                caseComponent = referencedComponent;
                            }
                        } else {
                            localOperation = false;
                            break;
                        }
                    }

                    // The case component's own features are tested first, with any listed value or
                    // the single value being enough.
                    Set<String> features = caseComponent.getFeatures(metametadata);
                    localOperation = false;
                    if (conditionValues != null) {
                        // multiple value values
                        for (String value : conditionValues) {
                            if (features.contains(value)) {
                                // it's OR debate
                                localOperation = true;
                                break;
                            }
                        }
                    } else if (conditionValue != null) {
                        // single value
                        localOperation = features.contains(conditionValue);
                    }

                    // If the component itself lacks the feature, its related components found
                    // earlier are tried in order, and the first one that matches ends the search.
                    if (!localOperation && caseComponent.getRelatedComponentsFound() != null) {
                        for (Component relatedComponent : caseComponent.getRelatedComponentsFound()) {
                            features = relatedComponent.getFeatures(metametadata);
                            if (conditionValues != null) {
                                // multiple value values
                                for (String value : conditionValues) {
                                    if (features.contains(value)) {
                                        // it's OR debate
                                        localOperation = true;
                                        break;
                                    }
                                }
                            } else if (conditionValue != null) {
                                // single value
                                localOperation = features.contains(conditionValue);
                            }
                            if (localOperation) {
                                break;
                            }
                        }
                    }
                    break;
                default:
                    localOperation = false;
                    break;
            }
        } else {
            localOperation = false;
        }
        return localOperation;
    }

    public static Component getPage(ComponentParameter componentParameter, Metametadata metametadata) {
        return getPage(componentParameter.getComponent(), metametadata);
    }

    /**
     * Walks from the component (inclusive) up through its parents to the first component whose
     * type is the page type from the mapping. It returns null when no ancestor is a page.
     */
    public static Component getPage(Component component, Metametadata metametadata) {
        String pageCompTypeId = metametadata.getMapping().getPage().getPageId().getComponentTypeId();
        Component comp = component;
        while (comp != null && !pageCompTypeId.equals(comp.getTypeId())) {
            comp = comp.getParent();
        }
        return comp;
    }

    /**
     * Pair of referenced application ID and theme ID produced by getThemeDefinition.
     */
    static public class ThemeDefinition {

        private String refAppId;
        private String themeId;

        public ThemeDefinition(String refAppId, String themeId) {
            this.refAppId = refAppId;
            this.themeId = themeId;
        }

        public String getRefAppId() {
            return refAppId;
        }

    }

    /**
     * Reads the string parameter named by the mapping's property ID. A value of the form
     * "@/app/theme" is split into its two segments, so "@/100/42" gives refAppId "100" and themeId
     * "42". Malformed forms such as "@/100" or "@/a/b/c" give null. Otherwise the string's own
     * refAppId is paired with the string as the theme ID, and a null refAppId, a non-string value
     * or a missing parameter all give null.
     */
    static public ThemeDefinition getThemeDefinition(Mapping.ComponentTypePropertyId componentTypePropertyId, Component component) {
        String subscriptionProp = componentTypePropertyId.getPropertyId();
        ComponentParameter subsParam = component.getParameters().get(subscriptionProp);
        APEXLangDataType data = subsParam == null ? null : subsParam.getData();

        ThemeDefinition ret = null;
        if (data instanceof APEXLangStringDataType) {
            String ref = ((APEXLangStringDataType) data).getData();
            if (ref.startsWith("@/")) {
                // Each segment must be non-empty and free of slashes, and the pattern must match
                // the whole string.
                Pattern pattern = Pattern.compile("^@/([^/]+)/([^/]+)$");
                Matcher matcher = pattern.matcher(data.toString());
                if (matcher.matches()) {
                    ret = new ThemeDefinition(matcher.group(1), matcher.group(2));
                }
            } else {
                String refAppId = ((APEXLangStringDataType) data).getRefAppId();

                if (refAppId != null) {
                    ret = new ThemeDefinition(refAppId,
                            ((APEXLangStringDataType) data).getData());
                }
            }
        }

        return ret;
    }

    /**
     * Counts the path's ancestors: "a/b/c.apx" has parents "a/b" and "a", giving 2, while "c.apx"
     * gives 0. For an absolute path such as "/a/c.apx", the root "/" is counted too, giving 2.
     */
    public static int getNumParentDirectories(Path path) {
        int count = 0;
        Path parent = path.getParent();
        while (parent != null) {
            count++;
            parent = parent.getParent();
        }
        return count;
    }

    /**
     * Takes the parent directory of the shallowest file with the source extension as the project
     * root, plus a trailing slash. For example, {"app/x.apx", "app/pages/p1.apx"} gives "app/".
     * Among equally shallow files, the first in the map's iteration order wins. Other files are
     * ignored, and with no matching file the result is "".
     */
    public static String determineProjectRoot(Map<String, APEXAppFile> fileMap, Metametadata metametadata) {
        Path projectRootPath = null;
        Integer smallestNumParentDir = null;
        String extension = getFileNameExtension(metametadata);
        for (String filePath : fileMap.keySet()) {

            if (!filePath.endsWith(extension)) {
                continue; // skip non-apx files
            }

            Path currFilePath = Path.of(filePath);
            int currNumParentDir = getNumParentDirectories(currFilePath);

            if (projectRootPath == null) {
                // initialize to first file value
                smallestNumParentDir = currNumParentDir;
                projectRootPath = currFilePath.getParent();
            } else if (currNumParentDir < smallestNumParentDir) {
                smallestNumParentDir = currNumParentDir;
                // this path has less parents than the current known root directory
                // so update root directory
                projectRootPath = currFilePath.getParent();
            }
            // A file with no parent directory puts the root at the top level, so the search stops
            // and the result is the empty string rather than a directory.
            if (smallestNumParentDir == 0) {
                // no need to continue searching, the root path is ""
                projectRootPath = null;
                break;
            }
        }

        if (projectRootPath == null) {
            return "";
        }
        return projectRootPath + "/";
    }

    /**
     * A null path is not a source file; otherwise only the extension chosen by the metametadata is
     * checked.
     */
    public static boolean isAPEXLangFile(String path, Metametadata metametadata) {
        return path != null && path.endsWith(getFileNameExtension(metametadata));
    }

    /**
     * The build ID chooses between the two extensions: without one, ".apex" is returned, and with
     * one, ".apx".
     */
    public static String getFileNameExtension(Metametadata metametadata) {
        if (metametadata.getBuildID() == null) {
            return ".apex";
        }
        return APEX_EXTENSION;
    }

    /**
     * Concatenates the file path fragments of the type and its ancestors, ancestor first, then
     * removes the "#ext#" marker. For example, a parent path "pages/" and an own path
     * "regions#ext#" give "pages/regions". A parent type that is unknown or has no file path stops
     * the chain, so the ancestors above it are not included either.
     */
    public static String getFullFilePath(ComponentType componentType, Metametadata metametadata) {
        String fullFilePath = "";
        if (componentType.getParent() != null) {
            ComponentType parentComponentType = metametadata.getComponentTypes().get(componentType.getParent().getComponentTypeId());
            fullFilePath += (parentComponentType != null && parentComponentType.getFilePath() != null) ?
                    getFullFilePath(parentComponentType, metametadata) : "";
        }
        fullFilePath += (componentType.getFilePath() != null) ? componentType.getFilePath() : "";
        return fullFilePath.replace("#ext#", "");
    }

    /**
     * Test if the component is on a global page, Ie the PageIdentity is globalPageId.
     * @param appCtx : the APEXLangCompilerContext
     * @param componentParameter : the component where we need to test if it's on a global page
     * @return true if the component is on a global page
     */
    public static boolean onGlobalPage(APEXLangCompilerContext appCtx, ComponentParameter componentParameter, Metametadata metametadata) {
        // The global page number comes from the compiler context; when none is set, the answer is
        // false.
        Integer globalPageNum = appCtx.getGlobalPage();
        if (globalPageNum != null) {
            Component page = getPage(componentParameter.getComponent(), metametadata);
            if (page != null) {
                ComponentParameter cp = page.getParameters().get(page.getExternalIdentifierPropertyId());
                if (cp != null) {
                    // The page identifier parameter must hold numeric data. Its number is
                    // truncated to an int before the comparison, so 1.5 compares as page 1.
                    APEXLangNumericDataType data = (APEXLangNumericDataType) cp.getData();
                    Integer pageNum = data.getNumber().intValue();
                    return globalPageNum.equals(pageNum);
                }
            }
        }
        return false;
    }

    /**
     * Replaces the "#ext#" marker with the current extension and compares exactly. For example,
     * "pages/p#ext#" matches "pages/p.apx" when a build ID is present. A null component path
     * becomes the literal "null" and so never matches a real file name.
     */
    public static boolean matchCandidateWithFilename(String filename, String componentFilepath, Metametadata metametadata){
        String filepathDotApx = ("" + componentFilepath).replace("#ext#", APEXLangCompilerUtils.getFileNameExtension(metametadata));
        return filename.equals(filepathDotApx);
    }

    /**
     * Collects the IDs of every component type whose singular name equals the given name exactly
     * (case-sensitive). Several IDs can match, and none gives an empty collection.
     */
    public static Collection<String> findComponentsWithName(String componentTypeName, Metametadata metametadata) {
        Collection<String> candidates = new ArrayList<>();
        for (Map.Entry<String, ComponentType> componentTypeEntry : metametadata.getComponentTypes().entrySet()) {
            ComponentType componentType = componentTypeEntry.getValue();
            if (componentType.getName().getSingular().equals(componentTypeName)) {
                candidates.add(componentTypeEntry.getKey());
            }
        }
        return candidates;
    }

    /**
     * Builds a map from each component type ID to its one-to-one child types. Types without such
     * children are left out. Each type triggers a full scan, so the cost grows with the square of
     * the number of types.
     */
    public static Map<String,Map<String,ComponentRelation>> getRelationComponents(Metametadata metametadata){
        Map<String, Map<String,ComponentRelation>> componentTypeOneToOneRelationship = new HashMap<>();
        for(String componentTypeId: metametadata.getComponentTypes().keySet()){
            Map<String,ComponentRelation> oneToOneRelationship = getRelationComponent(componentTypeId, metametadata);
            if(oneToOneRelationship.size()>0){
                componentTypeOneToOneRelationship.put(componentTypeId, oneToOneRelationship);
            }
        }
        return componentTypeOneToOneRelationship;
    }

    /**
     * Collects every type whose parent link is one-to-one and points at the given type, keyed by
     * child type ID in sorted order. Each entry pairs the child type with the depending-on rule on
     * its parent link.
     */
    public static Map<String, ComponentRelation> getRelationComponent(String componentTypeId, Metametadata metametadata) {
        Map<String, ComponentRelation> oneToComponents = new TreeMap<>();
        for (Map.Entry<String,ComponentType> componentEntry: metametadata.getComponentTypes().entrySet()) {
            ComponentType componentType = componentEntry.getValue();
            if(componentType.getParent()!=null && componentType.getParent().isOneToOneRelation() && componentType.getParent().getComponentTypeId().equals(componentTypeId)){
                oneToComponents.put(componentEntry.getKey(),new ComponentRelation(componentType, componentType.getParent().getDependingOn()));
            }
        }
        return oneToComponents;
    }

    /**
     * Return the normalized multi-line text value
     * @param text : the multi-line text
     * @param startChar : the start character of 3 backtick position
     * @return : the normalized text or null if the input is not multi-line text
     */
    public static String getNormalizedText(String text, int startChar) {
        // startChar is the column of the opening backticks. Padding the text with that many spaces
        // gives the first line the same indentation it had in the source, so the common indent
        // computed over all non-blank lines is right. For example, with startChar 4 and text
        // "```\n    a\n      b\n    ```", the indent is 4 and the result is "a\n  b". Text that is
        // not a backtick block gives null.
        if (text != null) {
            Matcher m = MLT_REGEX.matcher(text);
            if (m.matches() && m.group(2) != null) {
                String padding = (startChar > 0) ? String.format("%" + startChar + "s", "") : "";
                final String padded = padding + text;
                // Leading whitespace of each non-blank line is measured by deleting everything
                // from the first non-space character on; the smallest length is the indent that is
                // stripped.
                int minIndent = Arrays.stream(padded.split("[\\r\\n]"))
                        .filter(l -> l != null && l.trim().length() > 0)
                        .map(l -> l.replaceAll("\\S.*", "").length())
                        .min(Integer::compare)
                        .orElse(0);
                StringBuilder stringBuilder = new StringBuilder();
                String lines[] = padded.split("[\\r\\n]");
                // Skips the padding and the three opening backticks. A word right after them is
                // treated as the language tag and removed even when the block is on one line, so
                // "```abc```" normalizes to "".
                String line1 = lines[0].substring(startChar + 3);
                if (m.group(1) != null)
                    line1 = line1.substring(m.group(1).length());
                if (line1.endsWith("```"))
                    line1 = line1.substring(0, line1.length() - 3);
                if (line1.length() > 0)
                    stringBuilder.append(line1);
                for (int i = 1; i < lines.length - 1; i++) {
                    // A newline goes before each middle line, except the first one when the
                    // opening line held no text. This way an empty opening line adds no leading
                    // newline.
                    if (stringBuilder.length() > 0 || i > 1)
                        stringBuilder.append("\n");
                    // Blank or whitespace-only lines, no longer than the indent, become empty
                    // lines.
                    if (lines[i].length() > minIndent)
                        stringBuilder.append(lines[i].substring(minIndent));
                }
                if (lines.length > 1) {
                    String lastLine = lines[lines.length - 1];
                    // The whole text ends with the closing backticks, so dropping the last three
                    // characters removes them. Text before them is kept only when it goes beyond
                    // the common indent.
                    lastLine = lastLine.substring(0, lastLine.length() - 3);
                    if (lastLine.length() > minIndent) {
                        stringBuilder.append("\n");
                        stringBuilder.append(lastLine.substring(minIndent));
                    }
                }
                return stringBuilder.toString();
            }
        }
        return null;
    }

    /**
     * Finds the column where the opening backticks start, for use as the startChar of
     * getNormalizedText. When no newline comes before the backticks, the offset within the token
     * is added to the token's own column, so a token "```x```" at column 5 gives 5.
     */
    public static int getBackTickColumn(RawParameter rawParameter) {
        String source = rawParameter.getToken().getText();
        int backTickPos = source.indexOf("```");
        int newLinePos = source.indexOf("\n");
        int backTickColumn;

        // when a newline precedes the backticks, the column is counted from the start of that line
        if( newLinePos > backTickPos || newLinePos == -1 )
        {
            backTickColumn = rawParameter.getColumn() + backTickPos;
        }
        else
        {
            // The column counts from just after the last newline before the backticks: "\n
            // ```x```" has backticks at offset 3 and a line start at 1, giving column 2.
            int startOfLine = source.substring( 0, backTickPos ).lastIndexOf( "\n" ) + 1;
            backTickColumn = backTickPos - startOfLine;
        }

        return backTickColumn;
    }
}
