/*
 * Describes a typed attribute: its data type and the transformer from text to that type, along
 * with its completers, default, restriction level and the operations it supports, each with an
 * optional handler.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.raptor.newscriptrunner.commands.settings.EventsHandler;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * A {@link NamedItem} that holds typed and structured information.
 *
 * @param <T> The data type of this attribute.
 */
public interface Attribute<T> extends NamedItem {

  /**
   * The operations an attribute can take part in; each may carry its own EventsHandler.
   */
  enum Capability {
    SETTABLE,
    SHOWABLE,
    STORABLE,
    NONE;
  }

  Id getId();

  Class<T> getDataType();

  Transformer<String, T> getTransformer();

  List<SemanticCompleter> getSemanticCompleters();

  boolean isRequired();

  T getDefaultValue();

  Restricted.Level getRestrictionLevel();

  Map<Capability, EventsHandler> getEventHandlers();

  EventsHandler getEventHandlers(Capability c);

  Set<Capability> getCapabilities();

  boolean hasCapability(Capability c);

  /**
   * Prefers the transformer's string form of the default so the text follows that transformer's
   * format; without a transformer it falls back to toString, and a null default gives null.
   */
  default String getDefaultValueAsString() {
    if(getTransformer() != null) {
      return getTransformer().toString(getDefaultValue());
    } else {
      return (getDefaultValue() != null) ? getDefaultValue().toString() : null;
    }
  }

}
