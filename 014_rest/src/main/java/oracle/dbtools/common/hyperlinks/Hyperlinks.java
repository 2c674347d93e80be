/*
 * Builds HyperlinkSet values: the builder appends links in call order, and build takes a copy of
 * the list, so the set it returns iterates that copy.
 */
package oracle.dbtools.common.hyperlinks;

import java.util.ArrayList;
import java.util.List;

public final class Hyperlinks {

    private Hyperlinks() {
    }

    public static HyperlinkSet.Builder setBuilder() {
        List<HyperlinkSet.Link> links = new ArrayList<>();
        return new HyperlinkSet.Builder() {
            @Override
            public HyperlinkSet.Builder add(String rel, String href) {
                links.add(new HyperlinkSet.Link(rel, href));
                return this;
            }

            @Override
            public HyperlinkSet build() {
                return List.copyOf(links)::iterator;
            }
        };
    }
}
