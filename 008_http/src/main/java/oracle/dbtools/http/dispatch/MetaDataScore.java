package oracle.dbtools.http.dispatch;

import oracle.dbtools.dispatch.DispatchScore;

/**
 * A request matched to a resource whose metadata is known.
 */
public final class MetaDataScore implements DispatchScore {
    private final PathTemplateMetaData common;

    public MetaDataScore(PathTemplateMetaData common) {
        // The dispatcher passes its matched route here, so hooks see that route's name, template
        // and transport.
        this.common = common;
    }

    /** The metadata of the matched resource */
    public PathTemplateMetaData common() {
        return common;
    }
}
