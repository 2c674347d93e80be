/*
 * Converts a raw setting string to a Boolean that is true only for "ON" in any letter case.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.settings.transformer;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

public final class OnOffTransformer implements Transformer<String, Boolean> {

  @Override
  public Boolean transform(String rawValue, TransformContext context, Environment environment) {
    // Null, "OFF" and any other text all give false instead of an error.
    return rawValue != null && rawValue.equalsIgnoreCase("ON");
  }

}
