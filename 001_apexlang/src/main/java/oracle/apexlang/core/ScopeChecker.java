/*
 * Decides whether a referenced component parameter is in scope for a given component, following a
 * list-of-values scope rule or a scope component type id. The constructor stores the rule, the
 * component and the metametadata. It also searches the compiler context's referencables map for
 * the component of the current theme. apply then compares the component with the parameter's
 * component according to the rule. Several rules compare ancestors by identity, so two components
 * that both lack such an ancestor count as matching.
 */
package oracle.apexlang.core;

import java.util.Map;
import java.util.Set;

import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;

/**
 * ScopeChecker
 */
public class ScopeChecker {
    private ComponentType.LOVScope lovScope;
    private String lovScopeComponentTypeId;
    private Component component;
    private Metametadata metametadata;
        
    /**
     * Component of the current theme as found in the constructor; stays null when no referencables
     * entry holds it.
     */
    private Component activeTheme;

    /**
     * @param component 
     * @param appCtx Application context
     * @param lovScope 
     * @param lovScopeComponentTypeId 
     * @param metametadata metadata
     */
    public ScopeChecker(Component component, APEXLangCompilerContext appCtx, ComponentType.LOVScope lovScope, String lovScopeComponentTypeId, Metametadata metametadata) {
        this.lovScope = lovScope;
        this.lovScopeComponentTypeId = lovScopeComponentTypeId;
        this.component = component;
        this.metametadata = metametadata;

        // Every outer entry is checked; when several hold the current theme, the last one visited
        // sets activeTheme.
        for (Map.Entry<String, Map<String, Map<String, Set<ComponentParameter>>>> entry : appCtx.getReferencablesMap().entrySet()) {
            Map<String, Map<String, Set<ComponentParameter>>> componentTypeMap = entry.getValue();
            String themeComponentTypeId = metametadata.getMapping().getTheme().getSubscribedFrom().getComponentTypeId();
            Map<String, Set<ComponentParameter>> themeComponentsReferences = componentTypeMap.get(themeComponentTypeId);
            if (themeComponentsReferences != null && themeComponentsReferences.get(appCtx.getCurrentTheme()) != null) {
                // Takes the first component in the set's iteration order.
                this.activeTheme = themeComponentsReferences.get(appCtx.getCurrentTheme()).iterator().next().getComponent();
            }
        }
    }

    /**
     * @param cp component parameter
     * @return true if apply
     */
    public boolean apply(ComponentParameter cp) {
        // With neither a scope nor a scope type id, every reference is in scope.
        if (lovScope == null && lovScopeComponentTypeId == null) {
            return true;
        }

        // A scope type id takes precedence over lovScope. Both sides' ancestors of that type are
        // compared by identity, so both having none also passes.
        if (lovScopeComponentTypeId != null) {
            Component componentAncestor = APEXLangCompilerUtils.findAncestorComponent(component, lovScopeComponentTypeId);
            Component referenceAncestor = APEXLangCompilerUtils.findAncestorComponent(cp.getComponent(), lovScopeComponentTypeId);
            return componentAncestor == referenceAncestor;
        }

        switch (lovScope) {
            case APPLICATION:
                return true;
            // Passes only when the referenced parameter's component has this component as its
            // direct parent; a null on either side fails.
            case COMPONENT:
                Component cpComponent = cp.getComponent();
                Component testComponent = cpComponent == null ? null : cpComponent.getParent();
                return component != null && component.equals(testComponent);
            case WF_VERSION:
                // Same identity comparison as the scope type id case, using the fixed type id
                // "8800".
                Component workflowComponent = APEXLangCompilerUtils.findAncestorComponent(component,"8800");
                Component propertyWorkflowComponent = APEXLangCompilerUtils.findAncestorComponent(cp.getComponent(),"8800");
                return workflowComponent == propertyWorkflowComponent;
            case GRANDPARENT:
                Component parent = (component == null) ? null : component.getParent();
                Component gParent = (parent == null) ? null : parent.getParent();
                
                Component parent2 = cp.getComponent();
                Component gParent2 = (parent2 == null) ? null : parent2.getParent();
                
                // Example: this component C sits under P under G. The check passes for a reference
                // whose component R sits under Q under G (shared grandparent), for one whose
                // component is G itself, or for one whose component's grandparent is P. When both
                // grandparents are null, the first test passes.
                return (gParent2 == gParent || parent2 == gParent || gParent2==parent);
            case REGION:
                // check if both components are in the same region, compared by region external identifier

                // find my region
                Component pointerComponent = component;
                // Compares the type id by string content.
                while (pointerComponent != null && !"5110".equals(pointerComponent.getTypeId())) 
                {
                    pointerComponent = pointerComponent.getParent();
                }
                if (pointerComponent == null) 
                {
                    // A component with no "5110" ancestor, itself included, is never in scope for
                    // this rule.
                    return false;
                }    

                String regionExternalIdentifier = pointerComponent.getExternalIdentifier();

                for (Map.Entry<String, ComponentParameter> entry : component.getParameters().entrySet()) {
                    Property property = metametadata.getProperties().get(entry.getKey());
                    if (property == null)
                        property = new Property(); 
                }

                // find the region of the referenced component
                Component pointerComponentScopeChecker = cp.getComponent();
                while (pointerComponentScopeChecker != null && !"5110".equals(pointerComponentScopeChecker.getTypeId())) 
                {
                    pointerComponentScopeChecker = pointerComponentScopeChecker.getParent();
                }
                if (pointerComponentScopeChecker == null) 
                {
                    return false;
                }    
                // Both sides resolve to their nearest "5110" ancestor, itself included, and are
                // matched on external identifier, so distinct components sharing an identifier
                // still match.
                return pointerComponentScopeChecker != null && pointerComponentScopeChecker.getExternalIdentifier().equals(regionExternalIdentifier);

            case PAGE:
            case PAGE_AND_GLOBAL:
                Component paramPage = APEXLangCompilerUtils.getPage(component, metametadata);
                Component page = APEXLangCompilerUtils.getPage(cp, metametadata);

                // Both scopes behave the same here; a reference with no page never passes, even
                // when this component also has none.
                return page != null && page == paramPage;
            case THEME:
                //either the theme definition refers to the central theme (no referenced application)
                APEXLangCompilerUtils.ThemeDefinition td = APEXLangCompilerUtils.getThemeDefinition(metametadata.getMapping().getTheme().getCurrent(), component);
                // The theme definition found for the current theme mapping on this component
                // counts as central when its referenced app id has length zero.
                boolean centralThemeReference = td != null && (td.getRefAppId().length() == 0);

                //or it is reference to the theme in the currently active application
                Component themeAncestor = APEXLangCompilerUtils.findAncestorComponent(cp.getComponent(), "2000");
                // Otherwise the reference passes if its "2000" ancestor equals activeTheme, the
                // theme component found in the constructor.
                boolean activeThemeReference = themeAncestor != null && themeAncestor.equals(activeTheme);
                return centralThemeReference || activeThemeReference;
        }
        // A scope matched by no case above passes.
        return true;
    }
}
