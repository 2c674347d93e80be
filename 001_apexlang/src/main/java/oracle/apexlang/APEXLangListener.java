/*
 * Walks an APEXLang parse tree and turns each component node into a RawComponent with its type,
 * external id, source position and parameters. A stack tracks the components that are open:
 * enterComponent pushes and exitComponent pops, so a new component's parent is whatever is on top.
 * Parameters from a component's body or from its groups attach to the top component. Every
 * component is also appended, in entry order, to a flat list that callers read after the walk. The
 * errors list starts empty and nothing in this class adds to it.
 */
package oracle.apexlang;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import oracle.apexlang.antlr.APEXLangBaseListener;
import oracle.apexlang.antlr.APEXLangParser;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.ComponentGroup;
import oracle.apexlang.core.ParsingUtil;
import oracle.apexlang.core.Range;
import oracle.apexlang.core.RawComponent;

import org.antlr.v4.runtime.tree.TerminalNode;

/**
 *  Collects raw components and their parameters while walking the APEXLang parse tree
 */
public class APEXLangListener  extends APEXLangBaseListener
{
  private List<APEXLangSyntaxError> errors;
  private String filename;
  private List<RawComponent> rawComponents;
  /**
   * Components entered but not yet exited; the top is the parent of the next component entered and
   * the owner of any parameter read now.
   */
  private Stack<RawComponent> currentRawComponentStack;

  /**
   *  Creates a new listener
   *  @param filename name of the source file the components belong to
   */
  public APEXLangListener(String filename)
  {
    this.filename = filename;
    this.errors = new ArrayList<APEXLangSyntaxError>();
    this.rawComponents = new ArrayList<RawComponent>();
    currentRawComponentStack = new Stack<RawComponent>();
  }

  public List<APEXLangSyntaxError> getErrors()
  {
    return errors;
  }

  public List<RawComponent> getRawComponents()
  {
    return rawComponents;
  }

  /**
   * Attaches one parsed parameter to the component on top of the stack; a null node is skipped,
   * and the stack must hold a component or peek throws EmptyStackException.
   */
  private void addParameter(TerminalNode terminalNode, String groupName, boolean isArray)
  {
    if (terminalNode == null)
    {
      return;
    }

    RawComponent topComponent = currentRawComponentStack.peek();
    topComponent.addRawParameter(ParsingUtil.contentParser(terminalNode, groupName, isArray));
  }

  private void handleComponentExit()
  {
    //pop the last component
    currentRawComponentStack.pop();
  }

  public void enterComponent(APEXLangParser.ComponentContext ctx)
  {
    Integer rangeStart = ctx.getStart().getStartIndex();
    Integer rangeEnd = ctx.getStop().getStopIndex();
    Integer line = ctx.getStart().getLine();
    Integer column = ctx.getStart().getCharPositionInLine();

    TerminalNode declarationNode = ctx.COMPONENT_DECLARATION();
    String componentLine = declarationNode != null ? declarationNode.getText() : "";
    // Splits on whitespace, so a declaration such as page 10 gives type page and, with no quotes
    // present, id 10.
    String[] componentLineElements = componentLine.split("\\s+");
    String componentTypeName = componentLineElements[0];

    //check if id is in quotes, then escaped quotes should be replaced with plain quotes
    int startQuoteIndex = componentLine.indexOf("\"");
    int endQuoteIndex = componentLine.lastIndexOf("\"");
    // A quote after index 0 marks a quoted id: the text between the first and last quote, with
    // backslash-quote turned into a plain quote, so region "a\"b" gives a"b; a quote at index 0
    // counts as no quote.
    String id = startQuoteIndex > 0 ? componentLine.substring(startQuoteIndex + 1, endQuoteIndex).replaceAll("\\\\\"", "\"")
                : (componentLineElements.length > 1 ? componentLineElements[1] : "");

    RawComponent parentRawComponent = null;
    if (!currentRawComponentStack.isEmpty())
    {
      parentRawComponent = currentRawComponentStack.peek();
    }
    String externalIdValue = "";
    Range idRange = null;
    Range idKeyRange = null;
    Range idValueRange = null;
    // An id of "(" is not taken as an external id, so the id ranges stay null and the external id
    // stays empty; a missing declaration node leaves them unset too.
    if ((!id.equals("(")) && declarationNode != null)
    {
      idRange = ParsingUtil.externalIDRange(declarationNode);
      idKeyRange = ParsingUtil.externalIDKeyRange(declarationNode);
      idValueRange = ParsingUtil.externalIDValueRange(declarationNode);
      externalIdValue = id;
    }

    // The parent is null for a top-level component, because the stack was empty.
    RawComponent rawComponent = new RawComponent(componentTypeName, filename, line, column, rangeStart, rangeEnd, parentRawComponent, externalIdValue, idRange, idKeyRange, idValueRange);
    //push the new component on stack
    currentRawComponentStack.push(rawComponent);
    rawComponents.add(rawComponent);

    APEXLangParser.ComponentBodyContext bodyCtx = ctx.componentBody();

    if (bodyCtx != null)
    {
      // A param line may carry an array token, a plain line token or both; each one present
      // becomes a parameter with no group.
      for(APEXLangParser.ParamLineContext paramCtx : bodyCtx.paramLine())
      {
          TerminalNode arrayNode = paramCtx.ARRAY();
          if(arrayNode != null)
          {
              addParameter(arrayNode, null, true);
          }

          TerminalNode paramNode = paramCtx.LINE_UNKNOWN();
          if(paramNode != null)
          {
              addParameter(paramNode, null, false);
          }
      }
    }

  }

  public void exitComponent(APEXLangParser.ComponentContext ctx)
  {
      // Pairs with the push in enterComponent; without the pop, later siblings would be given this
      // component as their parent.
      handleComponentExit();
  }

  public void enterComponentBodyGroup(APEXLangParser.ComponentBodyGroupContext ctx)
  {
    TerminalNode groupStart = ctx.GROUP_IDENTIFICATION();
    String groupToken = groupStart.getText();
    //remove the trailing ':' char
    groupToken = groupToken.substring(0, groupToken.length() - 1).trim();

    TerminalNode groupEnd = ctx.CLOSE_GROUP();
    // Ranges are recorded only for a group with a closing token; the end is one past the closing
    // token's last character, so start 40 and stop 90 give Range(40, 91), and a name Appearance at
    // 40 gives Range(40, 50).
    if(groupEnd != null)
    {
      RawComponent topComponent = currentRawComponentStack.peek();

      int start = groupStart.getSymbol().getStartIndex();
      int end = groupEnd.getSymbol().getStopIndex();
      Range range = new Range(start, end + 1);
      Range nameRange = new Range(start, start + groupToken.length());
      ComponentGroup grp = new ComponentGroup(groupToken, range, nameRange);
      topComponent.addComponentGroup(grp);
    }

    // Parameters inside the group are tagged with the group name and go to the enclosing component
    // on top of the stack.
    for(APEXLangParser.ParamLineContext paramCtx : ctx.paramLine())
    {
        TerminalNode arrayNode = paramCtx.ARRAY();
        if(arrayNode != null)
        {
            addParameter(arrayNode, groupToken, true);
        }

        TerminalNode paramNode = paramCtx.LINE_UNKNOWN();
        if(paramNode != null)
        {
            addParameter(paramNode, groupToken, false);
        }
    }
  }
}
