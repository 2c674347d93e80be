/*
 * Groups two sets of cross-references, theme and page, most of which point at one property of a
 * component type through a componentTypeId and propertyId pair. Only the outer fields use
 * class-level Lombok accessors; the static nested classes annotate each field instead, and because
 * they are static they can be created without a Mapping instance.
 */
package oracle.apexlang.metametadata;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Mapping {
    private ThemeMapping theme;
    private PageMapping page;

    public static class PageMapping {
        @Getter
        @Setter
        private ComponentTypePropertyId globalPageId;
        @Getter
        @Setter
        private ComponentTypePropertyId pageId;
    }

    public static class ThemeMapping {
        @Getter
        @Setter
        private ComponentTypePropertyId current;
        @Getter
        @Setter
        private ComponentTypePropertyId subscribedFrom;
        @Getter
        @Setter
        private MappingComponentProperty globalTemplateOption;
        @Getter
        @Setter
        private String componentTypeId;
    }

    public static class ComponentTypePropertyId {
        @Getter
        @Setter
        private String componentTypeId;
        @Getter
        @Setter
        private String propertyId;
    }

    /**
     * Unlike ComponentTypePropertyId, this names two properties of one component type, one for a
     * value and one for a type.
     */
    public static class MappingComponentProperty {
        @Getter
        @Setter
        private String componentTypeId;
        @Getter
        @Setter
        private String valuePropertyId;
        @Getter
        @Setter
        private String typePropertyId;
    }
}
