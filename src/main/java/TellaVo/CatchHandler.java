package TellaVo;

import java.util.Enumeration;

/**
* Catch handler start tag handler.
*/
public class CatchHandler
  implements TagHandler
{
  /**
   * HELPER: Possible element names (based on deployed name and known 
   * schema).
   */
  static final ElementNames CATCH_NAMES = new ElementNames(
    "catch", 
    "rsb:catch",
    "api:catch",
    "arc:catch");

  /**
   * Identifies this as a catch handler.
   */
  private String elementName = null;
  
  /**
   * Expression selecting the exception codes this handler catches.
   */
  private CodeExpression selectExpression;
  
  /**
   * Condition, must be true for catch handler to handle the incoming 
   * exception. 
   */
  private boolean matched = false;

  /**
   * Cached result of selectExpression. It is evaluated again only when the expression is dynamic.
   */
  private String errorCode;

  /**
   * Created on the first match and then reused for every later catch by this handler.
   */
  private Scope errorVariable;

  private String errorVariableName = null;
  
  /**
   * Set through setException. When it is null, execute does nothing beyond entering and exiting
   * the context.
   */
  private ScriptException pendingException;

  private ScriptElement element;
  
  /**
   * Constructs a catch handler.
   *
   * @param element the catch element
   */
  public CatchHandler(ScriptElement element) throws ScriptSyntaxException
  {
    this.element = element;
    
    this.elementName = CATCH_NAMES.resolveName(this.element);
    this.matched = false;
    
    // Validate Document Scope
    DocumentScope.validate(
      this.element.getParent());
    
    // Validate Parent Scope
    if (!(TryHandler.TRY_NAMES
          .contains(this.element
            .getParent().getLocalName()))
        && !(ScriptHandler.SCRIPT_NAMES
          .contains(this.element
            .getParent().getLocalName()))
        && !(CallHandler.CALL_NAMES
          .contains(this.element
            .getParent().getLocalName()))
        && !(EachHandler.EACH_NAMES
          .contains(this.element
            .getParent().getLocalName())))
    {
      // Only try, script, call and each elements may contain a catch.
      throw new ScriptSyntaxException(
        this.getElementName(),
        this.getElementName()
          + " is not allowed as a child of "
          + this.element
            .getParent().getTagName()
          + ".",
        this.element);
    }
    
    // By default, match all exceptions.
    this.selectExpression = new CodeExpression("*", element);
    
    // "code" is the only accepted attribute and any other name throws. If "code" repeats, the last
    // value wins.
    Enumeration attrs = this.element.attributes.elements();
    while (attrs.hasMoreElements())
    {
      Attribute attribute =
        (Attribute)attrs.nextElement();
      
      String name = attribute.getName();
      String value = attribute.getValue();
      
      if (name.equals("code"))
      {
        this.selectExpression = new CodeExpression(value,
          element);
      }
      else
      {
        throw new ScriptSyntaxException(
          this.getElementName(),
          "Unknown attribute " + name + ".",
          this.element);
      }
    }
  }

  /**
   * Indicates if this catch clause matched the thrown error exception.
   * 
   * @return a <code>boolean</code> value
   */
  public boolean isMatched()
  {
    return this.matched;
  }

  /**
   * Runs the child handlers if the pending exception matches this catch.
   * 
   * @param c The incoming context for content expansion.
   * 
   * @throws ScriptException error.
   */
  @Override
  public void execute(ExecutionContext c) throws ScriptException
  {
    c.setPosition(this.element.position);
    // Paired with exit in the outer finally, so exit also runs on the early return.
    c.enter(this);
    
    // No pending exception means nothing to catch.
    try
    {   
      if(null == this.pendingException)
      {
        return;
      }
      
      this.matched = CatchHandler.catchError(this, this.pendingException, c);
      if (this.matched)
      {
        // finishCatch runs even when a child handler throws, so the error scope is cleared and the
        // catch is ended on every path.
        try
        {
          Enumeration actions =
            this.element.getChildren()
                .elements();
          
          while (actions.hasMoreElements())
          {
            ScriptElement child = (ScriptElement)
              actions.nextElement();

            // Children without a handler, such as plain content, are skipped.
            if (null != child.handler)
            {
              TagHandler ch = 
                (TagHandler) child.handler;

              if (null != ch)
              {
                ch.execute(c);
              }
            }
          }
        }
        finally
        {
          CatchHandler.finishCatch(this, c);
        }
      }
    }
    catch (ScriptException e)
    {
      // Reported to the context first and then rethrown unchanged.
      c.onError(this, e);
      throw e;
    }
    finally
    {
      c.exit(this);
    }
  }
  
  /**
   * Attempt to catch an error. If the error matches this CatchHandler, 
   * the error is caught and a new exception variable is added to the 
   * execution context.
   * 
   * @param handler Active <code>CatchHandler</code>.
   * @param error the exception to catch.
   * @param context the execution context.
   * @throws ScriptException Unhandled exception.
   */
  public static boolean catchError(CatchHandler handler, ScriptException error, ExecutionContext context)
    throws ScriptException
  {
    if (null == error)
    {
      return false;
    }

    if (handler.selectExpression.isDynamic()
        || (null == handler.errorCode))
    {
      handler.errorCode = handler.selectExpression
        .evaluate(context);
    }
    String myCode = handler.errorCode;
    
    if (ErrorUtil.codeMatches(error.getCode(), myCode))
    { // matched!
      String etext = error.getMessage();
      // When there is no message, the stack trace serves as the description.
      if (null == etext)
      {
        etext = ErrorUtil.getStackTrace(error);
      }
      String stackTrace = ErrorUtil.getStackTrace(error);
      String inner = "";
      
      // Appends each cause in turn. For an error with one cause the result is: the error's trace,
      // a line separator, "InnerException: " plus the cause's message, another line separator, and
      // then the cause's trace.
      Throwable current = error;
      while (current.getCause() != null)
      {
        current = current.getCause();
        
        stackTrace += 
          System.getProperty("line.separator");
        inner = 
          "InnerException: " 
            + current.getMessage() 
            + System.getProperty("line.separator");

        stackTrace += inner;
        stackTrace += ErrorUtil
          .getStackTrace(current);
      }

      Scope scope = context.getScope();
      
      // The unique name derived from "_error" is chosen once, so repeated catches reuse the same
      // variable.
      if (null == handler.errorVariable
          || null == handler.errorVariableName)
      {
        handler.errorVariableName = context
          .uniqueVariableName("_error");
        handler.errorVariable = context
          .createScope(
            handler.errorVariableName);
      }

      // _description and _message always hold the same text.
      handler.errorVariable.put("_description",
        etext);
      handler.errorVariable.put("_message",
        etext);
      handler.errorVariable.put("_code", error.getCode());
      handler.errorVariable.put("_details",
        error.getDetails());
      handler.errorVariable.put("_stacktrace",
        stackTrace);
      
      handler.errorVariable.attach(scope);

      // Indicate to the Try Handler that a catch has processed
      // the exception.
      context.setErrorScope(handler.errorVariable);
      return true;
    } 
    return false;
  }
  
  public static void finishCatch(CatchHandler handler, ExecutionContext context)
    throws ScriptException
  {
    context.endCatch();
    
    // This assumes catchError has already matched once. Before that, errorVariable is null.
    handler.errorVariable.setName((String)null);
    handler.errorVariable.clear();
  }

  public void setException(ScriptException exception)
  {
    // Clears the previous outcome so that isMatched does not report a stale match for the new
    // exception.
    this.matched = false;
    
    this.pendingException = exception;
  }

  /**
   * Gets the element name.
   * 
   * @return element name.
   */
  public String getElementName()
  {
    return this.elementName;
  }
}
