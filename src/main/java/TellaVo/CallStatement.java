/*
 * Parses a CALL statement into a resolved procedure plus an optional argument list, then runs it
 * by handing the result writer to that procedure. The parsing constructor reads the tokenizer
 * strictly in order: it skips one token, then reads the procedure name, then reads the arguments,
 * so name parsing must come first. Each argument is either unnamed (a literal or placeholder) or
 * named ("name = value"). Cloning builds an unparsed instance and fills it through copyFrom.
 */
package TellaVo;

public class CallStatement
  extends SqlStatement
{
  /**
   * Stays null when the statement ends or hits a terminator right after the procedure name;
   * getParameters then falls back to the base class list.
   */
  private ArgumentList<Argument> parameters;
  
  public CallStatement(SqlTokenizer parser, StatementContext context)
    throws Exception
  {
    super(context);
    parser.advance();
    parseProcedureName(parser);
    parseParameters(parser);
  }
  
  /**
   * Parses nothing; clone uses it and then copyFrom supplies all state.
   */
  public CallStatement(StatementContext context)
  {
    super(context);
  }
  
  @Override
  public void execute(ResultWriter result)
    throws Exception
  {
    procedure.invoke(result);
  }
  
  @Override
  public ArgumentList<Argument> getParameters()
  {
    if (parameters != null) {
      return parameters;
    }
    return super.getParameters();
  }
  
  @Override
  public Object clone()
  {
    CallStatement stmt = new CallStatement(null);
    stmt.copyFrom(this);
    return stmt;
  }
  
  @Override
  protected void copyFrom(SqlStatement other)
  {
    super.copyFrom(other);
    CallStatement copy = (CallStatement)other;
    // The copy gets its own clone of the argument list rather than the same reference; a null list
    // stays null.
    parameters = (copy.parameters == null ? null : (ArgumentList)copy.parameters.clone());
  }
  
  protected void parseProcedureName(SqlTokenizer parser)
    throws Exception
  {
    QualifiedName identifier = ParserHelper.parseQualifiedName(parser, dialect);
    // A null or empty name means the tokens ran out before a procedure name appeared.
    if (StringUtil.isNullOrEmpty(identifier.getName())) {
      throw parser.error(Localizer.localize("Expected stored procedure name but statement ended prematurely."));
    }
    procedureName = identifier.getName();
    // Catalog and schema take part only in resolving the procedure; procedureName keeps just the
    // bare name.
    procedure = QualifiedName.resolve(identifier
      .getCatalog(), identifier.getSchema(), procedureName).getProcedure();
  }
  
  protected void parseParameters(SqlTokenizer parser)
    throws Exception
  {
    if (parser.isAtEnd()) {
      return;
    }
    // A terminator is consumed here, so an argument-free statement leaves the tokenizer past it.
    if (parser.peek().isTerminator())
    {
      parser.advance();
      return;
    }
    parameters = new ArgumentList();
    do
    {
      SqlExpression column = null;
      SqlExpression value = null;
      
      Token token = parser.peek();
      if (token.type == TokenType.Parameter)
      {
        // With "=" after the "?" placeholder, the placeholder becomes the name source and the
        // parsed right side is the argument; without it, the placeholder itself is the unnamed
        // argument.
        if (token.is("?"))
        {
          value = ParserHelper.parseExpression(parser, this);
          column = parseParameterValue(parser);
          if (column == null)
          {
            column = value;
            value = null;
          }
        }
        else
        {
          value = new ParameterExpression(token.text);
          parser.advance();
          column = parseParameterValue(parser);
          if (column == null)
          {
            column = value;
            parameterExpressions.add((ParameterExpression)value);
            value = null;
          }
        }
      }
      else if ((token.type == TokenType.Identifier) || (token.type == TokenType.Keyword))
      {
        value = new ParameterExpression(token.text);
        String name = token.text;
        parser.advance();
        column = parseParameterValue(parser);
        if (column == null)
        {
          // A bare name without a value is passed as a string literal
          column = new ParameterExpression(null, new SqlValue(SqlValueType.STRING, name));
          value = null;
          parameterExpressions.add((ParameterExpression)column);
        }
      }
      else
      {
        // Literal tokens are always unnamed; the value type comes from the token type, and any
        // other type becomes a string.
        if (token.type == TokenType.Number) {
          column = new ParameterExpression(SqlValueType.NUMBER, token.text);
        } else if (token.type == TokenType.Bool) {
          column = new ParameterExpression(SqlValueType.BOOLEAN, token.text);
        } else if (token.type == TokenType.Null) {
          column = new ParameterExpression(SqlValue.nullValue());
        } else {
          column = new ParameterExpression(SqlValueType.STRING, token.text);
        }
        parameterExpressions.add((ParameterExpression)column);
        parser.advance();
      }
      // A name exists only when value still holds the name expression, which happens only when an
      // "=" followed it.
      String name = value == null ? null : ((ParameterExpression)value).getName();
      ProcedureArgument p = new ProcedureArgument(name, column);
      parameters.add(p);
      
      token = parser.peek();
      // Only a comma continues the list; any other token ends it and is not consumed.
      if (!token.is(",")) {
        break;
      }
      parser.advance();
    } while (!parser.isAtEnd());
  }
  
  /**
   * Returns null and consumes nothing unless the next token is "="; otherwise consumes "=" and
   * either a full expression or one literal token.
   */
  private SqlExpression parseParameterValue(SqlTokenizer parser)
    throws Exception
  {
    SqlExpression column = null;
    Token token = parser.peek();
    if (token.is("="))
    {
      parser.advance();
      token = parser.peek();
      if (token.isExpressionStart())
      {
        column = ParserHelper.parseExpression(parser, this);
      }
      else
      {
        if (token.type == TokenType.Null)
        {
          column = new ParameterExpression(SqlValue.nullValue());
          parser.advance();
        }
        else
        {
          if (token.type == TokenType.Number) {
            column = new ParameterExpression(SqlValueType.NUMBER, token.text);
          } else if (token.type == TokenType.Bool) {
            column = new ParameterExpression(SqlValueType.BOOLEAN, token.text);
          } else {
            column = new ParameterExpression(SqlValueType.STRING, token.text);
          }
          parser.advance();
        }
      }
    }
    return column;
  }
}
