/*
 * Fluent base for building attributes. Setters record choices in the builder's fields and return
 * the concrete subtype B, and a subclass's AttributeImpl constructor reads those fields when the
 * attribute is created. That constructor fills gaps with defaults: String as the data type, a
 * primitive transformer for that type, show, set and store as capabilities, and no restriction.
 * validate checks that a default value fits the data type.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.raptor.newscriptrunner.commands.settings.EventsHandler;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Attribute.Capability;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.ChainedTransformer;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.PrimitiveTransformers;

/**
 * B is the concrete builder type, so each setter returns it through an unchecked cast and chained
 * calls keep the subclass's own methods.
 */
public abstract class AttributeBuilder<B extends AttributeBuilder<B>> {

  private Class<?> type;
  private boolean required;
  private Transformer<String, ?> transformer;
  private List<SemanticCompleter> completers = new LinkedList<>();
  private Object defaultValue;
  private final Set<Capability> capabilities = new HashSet<>();
  private Restricted.Level restrictionLevel;
  private final Map<Capability, EventsHandler> eventsHandler = new HashMap<>();

  public B dataType(Class<?> type) {
    this.type = type;
    return (B)this;
  }

  /**
   * A single transformer is used as is; any other count is wrapped in a ChainedTransformer.
   */
  public B transformer(Transformer<String, ?>... transformer) {
    if(transformer.length == 1) {
      this.transformer = transformer[0];
    } else {
      this.transformer = new ChainedTransformer<>(transformer);
    }
    return (B)this;
  }

  /**
   * Completers build up across calls in call order; later calls do not replace earlier ones.
   */
  public B completer(SemanticCompleter... completer) {
    for (SemanticCompleter tmp: completer) {
      completers.add(tmp);
    }
    return (B)this;
  }

  public B required() {
    this.required = true;
    return (B)this;
  }

  public B defaultValue(Object defaultValue) {
    this.defaultValue = defaultValue;
    return (B)this;
  }

  /**
   * Capabilities also build up across calls; duplicates collapse because they are kept in a set.
   */
  public B capabilities(Capability...capabilities) {
    this.capabilities.addAll(Arrays.asList(capabilities));
    return (B)this;
  }

  public B restrictionLevel(Restricted.Level level) {
    this.restrictionLevel = level;
    return (B)this;
  }

  /**
   * A later handler for the same capability replaces the earlier one; onSet, onShow and onStore
   * are shortcuts for the three named capabilities.
   */
  public B addHandlerForCapability(Capability capability, EventsHandler eventsHandler) {
    this.eventsHandler.put(capability, eventsHandler);
    return (B)this;
  }
  
  public B onSet(EventsHandler eventsHandler) {
    this.eventsHandler.put(Capability.SETTABLE, eventsHandler);
    return (B)this;
  }

  public B onShow(EventsHandler eventsHandler) {
    this.eventsHandler.put(Capability.SHOWABLE, eventsHandler);
    return (B)this;
  }

  public B onStore(EventsHandler eventsHandler) {
    this.eventsHandler.put(Capability.STORABLE, eventsHandler);
    return (B)this;
  }

  protected AttributeBuilder() { }

  protected void validate(AttributeImpl<?> attribute) {
    // Compares against the declared type itself, so boxing is not taken into account:
    // dataType(int.class) with defaultValue(5) fails, since int.class is not assignable from
    // Integer.class, while dataType(Integer.class) passes.
    if(attribute.defaultValue != null && !attribute.type.isAssignableFrom(attribute.defaultValue.getClass())) {
      throw new IllegalArgumentException("type of defaultValue is inconsistent with the type of attribute with name " + attribute.getName());
    }
  }

  /**
   * Abstract, so each builder subclass supplies the remaining Attribute members, such as getId and
   * the NamedItem methods.
   */
  @SuppressWarnings("unchecked")
  protected static abstract class AttributeImpl<T> implements Attribute<T> {

    private final Class<T> type;
    private final boolean required;
    private final Transformer<String, T> transformer;
    private List<SemanticCompleter> completers;
    private final T defaultValue;
    private final Set<Capability> capabilities;
    private final Restricted.Level restrictionLevel;
    private final Map<Capability, EventsHandler> eventsHandler;

    protected AttributeImpl(AttributeBuilder<?> builder) {
      // With no dataType call the attribute holds Strings, and the transformer lookup below uses
      // that type.
      this.type = (builder.type != null) ? (Class<T>) builder.type : (Class<T>) String.class;
      this.required = builder.required;
      if (builder.transformer == null) {
        // When no transformer was given, PrimitiveTransformers supplies one keyed by the resolved
        // data type.
        this.transformer = (Transformer<String, T>) PrimitiveTransformers.get(type);
      } else {
        this.transformer = (Transformer<String, T>) builder.transformer;
      }
      // The builder's list itself is handed over, not copied, so completers added to the builder
      // later also appear on this attribute.
      this.completers = builder.completers;
      this.defaultValue = (T) builder.defaultValue;
      // An empty set means show, set and store; passing only NONE yields a set without them, so
      // hasCapability(SETTABLE) is false.
      this.capabilities = builder.capabilities.isEmpty() ? Set.of(Capability.SHOWABLE, Capability.SETTABLE, Capability.STORABLE) : builder.capabilities;
      // Unrestricted unless a level was given to the builder.
      this.restrictionLevel = (builder.restrictionLevel == null) ? Restricted.Level.NONE : builder.restrictionLevel;
      this.eventsHandler = (builder.eventsHandler == null) ? Map.of() : builder.eventsHandler;
    }

    @Override
    public Class<T> getDataType() {
      return type;
    }

    @Override
    public Transformer<String, T> getTransformer() {
      return transformer;
    }

    @Override
    public List<SemanticCompleter> getSemanticCompleters() {
      return completers;
    }

    @Override
    public Restricted.Level getRestrictionLevel() {
      return this.restrictionLevel;
    }

    @Override
    public Map<Capability, EventsHandler> getEventHandlers() {
      return this.eventsHandler;
    }

    @Override
    public EventsHandler getEventHandlers(Capability c) {
      return this.eventsHandler.get(c);
    }

    @Override
    public Set<Capability> getCapabilities() {
      return this.capabilities;
    }

    @Override
    public boolean hasCapability(Capability c) {
      return this.capabilities.contains(c);
    }

    @Override
    public boolean isRequired() {
      return required;
    }

    @Override
    public T getDefaultValue() {
      return defaultValue;
    }

  }

}
