package oracle.dbtools.rest.resource.jdbc;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * Writes a row as a JSON object: its values, then its links.
 */
final class JSONItemWriter {
    private final JSONWriter json;

    JSONItemWriter(Dependencies deps, UriRequest uri, JSONWriter json, ResourceBundle bundle) {
        this.json = json;
    }

    void writeItem(Map<String, Object> item, HyperlinkSet links, Options options) {
        json.startObject();
        for (Map.Entry<String, Object> value : item.entrySet()) {
            json.propertyName(value.getKey());
            value(value.getValue());
        }
        if (options.createHyperLinks() && links.iterator().hasNext()) {
            json.propertyName("links");
            json.startArray();
            for (HyperlinkSet.Link link : links) {
                json.startObject();
                json.property("rel", link.rel());
                json.property("href", link.href());
                json.endObject();
            }
            json.endArray();
        }
        json.endObject();
    }

    private void value(Object value) {
        if (value == null) {
            json.nullValue();
        } else if (value instanceof Boolean bool) {
            json.value(bool);
        } else if (value instanceof Number number) {
            json.value(number);
        } else if (value instanceof List<?> list) {
            json.startArray();
            list.forEach(this::value);
            json.endArray();
        } else {
            json.value(value.toString());
        }
    }

    /**
     * How rows are written. The collection applies the item filter before writing; items are mapped
     * to root objects only for duality views, which are not served here.
     */
    record Options(ItemFilter itemFilter, boolean createHyperLinks, boolean mapItemToRootObject) {
        static Builder builder() {
            return new Builder();
        }

        static final class Builder {
            private ItemFilter itemFilter;
            private boolean createHyperLinks = true;
            private boolean mapItemToRootObject;

            Builder itemFilter(ItemFilter itemFilter) {
                this.itemFilter = itemFilter;
                return this;
            }

            Builder createHyperLinks(boolean createHyperLinks) {
                this.createHyperLinks = createHyperLinks;
                return this;
            }

            Builder mapItemToRootObject(boolean mapItemToRootObject) {
                this.mapItemToRootObject = mapItemToRootObject;
                return this;
            }

            Options build() {
                return new Options(itemFilter, createHyperLinks, mapItemToRootObject);
            }
        }
    }
}
