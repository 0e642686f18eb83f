package oracle.pg.rdbms.pgql;

import java.sql.Timestamp;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.pg.common.SimpleLog;

/**
 * Translates a PGQL query into one SQL SELECT over the graph's vertex table (one row per vertex
 * property: VID, VL, K, T, V, VN, VT) and edge table (one row per edge property: EID, SVID, DVID,
 * EL, K, T, V, VN, VT).
 * <p>
 * Supported: SELECT of variables, var.property and ID(var), each with an optional AS alias;
 * [FROM] MATCH with comma-separated patterns of vertices (v), (v:Label), () and directed edges
 * -[e]->, -[e:label]->, &lt;-[e]-, -&gt;, &lt;-; WHERE with =, &lt;&gt;, !=, &lt;, &lt;=, &gt;, &gt;=
 * between properties, ID(var), string and number literals and ? parameters, combined with AND,
 * OR, NOT and parentheses; LIMIT n. Anything else raises PgqlToSqlException.
 * <p>
 * Every variable is a derived table of distinct ids; every property referenced is a left outer
 * join on the property row with that key, so a missing property reads as null (type code 0).
 * Labels, property names and literals go into the SQL as bind values. A property compared with a
 * string is compared on its string column V, with a number or an id on VN, with a timestamp on
 * VT; two properties compare on VN when both are numbers and on V when neither is.
 */
public class PgqlTranslator
{
  private static SimpleLog ms_log = SimpleLog.getLog( PgqlTranslator.class );

  private static final String[] ms_aszReserved = { "SELECT", "FROM", "MATCH", "WHERE", "LIMIT", "AS", "AND", "OR", "NOT", "DISTINCT" };

  private final QueryContext m_ctx;

  private PgqlTranslator(QueryContext ctx)
  {
    m_ctx = ctx;
  }

  public static PgqlTranslator getPgqlTranslator(QueryContext ctx)
  {
    return new PgqlTranslator(ctx);
  }

  /**
   * The bind list of the result reads ? parameters from bv when it is read, so values bound again
   * later reach a cached translation; the SQL itself follows the value types bound at translation.
   *
   * @throws PgqlToSqlException on a syntax error, an unsupported feature, an unknown variable or a
   *         ? parameter without a value
   */
  public PgqlSqlQueryTrans translateQuery(String szPgql, BindValueInfo bv) throws PgqlToSqlException
  {
    PgqlSqlQueryTrans trans = new Query(m_ctx, szPgql, bv).translate();

    if (ms_log.isDebugEnabled())
      ms_log.debug("translateQuery: sql=[" + trans.getSqlTranslation() + "]");

    return trans;
  }

  /** A ? parameter in the bind list: its value is read from the BindValueInfo on each access. */
  private static class BindRef
  {
    private final BindValueInfo m_bv;
    private final int m_iIdx;

    BindRef(BindValueInfo bv, int iIdx)
    {
      m_bv = bv;
      m_iIdx = iIdx;
    }

    Object value()
    {
      Object o = m_bv.getValue(m_iIdx);
      // Booleans are stored as the flag text Y or N in the string column.
      if (o instanceof Boolean)
        return ((Boolean) o) ? "Y" : "N";
      return o;
    }
  }

  /** Bind values in SQL order; BindRef entries are resolved when read. */
  private static class BindList extends AbstractList<Object>
  {
    private final List<Object> m_lItems;

    BindList(List<Object> lItems)
    {
      m_lItems = lItems;
    }

    @Override
    public Object get(int i)
    {
      Object o = m_lItems.get(i);
      return (o instanceof BindRef) ? ((BindRef) o).value() : o;
    }

    @Override
    public int size()
    {
      return m_lItems.size();
    }
  }

  private static class Var
  {
    final String m_szAlias;
    final boolean m_bEdge;

    Var(String szAlias, boolean bEdge)
    {
      m_szAlias = szAlias;
      m_bEdge = bEdge;
    }

    String idCol()
    {
      return m_szAlias + (m_bEdge ? ".EID" : ".VID");
    }
  }

  /**
   * An operand of a comparison. Class P is a property (m_szSql is its join alias), S a string, N a
   * number or id, T a timestamp; m_oBind is the bind value of a literal or parameter.
   */
  private static class Operand
  {
    final char m_cClass;
    final String m_szSql;
    final Object m_oBind;

    Operand(char cClass, String szSql, Object oBind)
    {
      m_cClass = cClass;
      m_szSql = szSql;
      m_oBind = oBind;
    }
  }

  /** One projection as written: a variable, var.property (m_szProp set) or ID(var). */
  private static class SelectItem
  {
    final String m_szVar;
    final String m_szProp;
    final boolean m_bId;
    String m_szName;

    SelectItem(String szVar, String szProp, boolean bId, String szName)
    {
      m_szVar = szVar;
      m_szProp = szProp;
      m_bId = bId;
      m_szName = szName;
    }
  }

  /** The state of one translation: tokens, variables, and the SQL parts with their binds. */
  private static class Query
  {
    private final QueryContext m_ctx;
    private final String m_szPgql;
    private final BindValueInfo m_bv;

    private final List<String> m_lTokens = new ArrayList<String>();
    private final List<Integer> m_lOffsets = new ArrayList<Integer>();
    private int m_iPos = 0;
    private int m_iParam = 0;

    private final Map<String, Var> m_mapVars = new HashMap<String, Var>();
    private int m_iVars = 0;
    private final Map<String, String> m_mapProps = new LinkedHashMap<String, String>();

    private final StringBuilder m_sbFrom = new StringBuilder();
    private final StringBuilder m_sbJoins = new StringBuilder();
    private final List<Object> m_lJoinBinds = new ArrayList<Object>();
    private final List<String> m_lConds = new ArrayList<String>();
    private final List<Object> m_lWhereBinds = new ArrayList<Object>();

    Query(QueryContext ctx, String szPgql, BindValueInfo bv)
    {
      m_ctx = ctx;
      m_szPgql = szPgql;
      m_bv = bv;
    }

    PgqlSqlQueryTrans translate() throws PgqlToSqlException
    {
      tokenize();

      expectKw("SELECT");
      List<SelectItem> lItems = new ArrayList<SelectItem>();
      do
        lItems.add(selectItem());
      while (accept(","));

      acceptKw("FROM");
      expectKw("MATCH");
      do
      {
        acceptKw("MATCH");
        pattern();
      }
      while (accept(","));

      if (acceptKw("WHERE"))
        m_lConds.add("(" + orExpr() + ")");

      if (acceptKw("LIMIT"))
      {
        String szTok = peek();
        if (!szTok.matches("[0-9]+"))
          throw unexpected();
        next();
        m_lConds.add("ROWNUM <= ?");
        m_lWhereBinds.add(Long.valueOf(szTok));
      }

      if (m_iPos < m_lTokens.size())
        throw unexpected();

      // Projections: a vertex or edge is its id column (sqlOffset + 1); a value is 4 columns
      // type code, string, number, timestamp (sqlOffset .. sqlOffset + 3).
      StringBuilder sbSelect = new StringBuilder();
      PgqlColumnDescriptor[] aCols = new PgqlColumnDescriptor[lItems.size()];
      int iCol = 1;
      for (int i = 0; i < aCols.length; i++)
      {
        SelectItem item = lItems.get(i);
        Var v = var(item.m_szVar);
        if (i > 0)
          sbSelect.append(", ");

        if (item.m_szProp != null)
        {
          String szP = prop(v, item.m_szProp);
          sbSelect.append(szP).append(".T AS C").append(iCol).append(", ").append(szP).append(".V AS C").append(iCol + 1)
            .append(", ").append(szP).append(".VN AS C").append(iCol + 2).append(", ").append(szP).append(".VT AS C").append(iCol + 3);
          aCols[i] = new PgqlColumnDescriptor(item.m_szName, PgqlColumnDescriptor.Type.VALUE, iCol);
          iCol += 4;
        }
        else if (item.m_bId)
        {
          // An id is a value of type 7 (long), held in the number column.
          sbSelect.append("7 AS C").append(iCol).append(", NULL AS C").append(iCol + 1).append(", ").append(v.idCol())
            .append(" AS C").append(iCol + 2).append(", NULL AS C").append(iCol + 3);
          aCols[i] = new PgqlColumnDescriptor(item.m_szName, PgqlColumnDescriptor.Type.VALUE, iCol);
          iCol += 4;
        }
        else
        {
          sbSelect.append(v.idCol()).append(" AS C").append(iCol);
          aCols[i] = new PgqlColumnDescriptor(item.m_szName,
              v.m_bEdge ? PgqlColumnDescriptor.Type.EDGE : PgqlColumnDescriptor.Type.VERTEX, iCol - 1);
          iCol++;
        }
      }

      StringBuilder sbSql = new StringBuilder("SELECT ").append(sbSelect).append(" FROM ").append(m_sbFrom).append(m_sbJoins);
      if (!m_lConds.isEmpty())
        sbSql.append(" WHERE ").append(String.join(" AND ", m_lConds));

      List<Object> lBinds = new ArrayList<Object>(m_lJoinBinds);
      lBinds.addAll(m_lWhereBinds);

      return new PgqlSqlQueryTrans(aCols, sbSql.toString(), new BindList(lBinds));
    }

    private SelectItem selectItem() throws PgqlToSqlException
    {
      SelectItem item;
      if (isKw("ID") && "(".equals(peek(1)))
      {
        next();
        expect("(");
        String szVar = ident();
        expect(")");
        item = new SelectItem(szVar, null, true, "ID(" + szVar + ")");
      }
      else
      {
        String szVar = ident();
        if (accept("."))
        {
          String szProp = ident();
          item = new SelectItem(szVar, szProp, false, szVar + "." + szProp);
        }
        else
          item = new SelectItem(szVar, null, false, szVar);
      }

      if (acceptKw("AS"))
        item.m_szName = ident();

      return item;
    }

    /** vertex (edge vertex)* ; each edge adds its two end conditions. */
    private void pattern() throws PgqlToSqlException
    {
      Var src = vertex();
      while (true)
      {
        boolean bOut;
        Var e;
        if (accept("->"))
        {
          bOut = true;
          e = declare(null, true);
        }
        else if (accept("<-"))
        {
          bOut = false;
          if (accept("["))
          {
            e = element(true);
            expect("]");
            expect("-");
          }
          else
            e = declare(null, true);
        }
        else if (accept("-"))
        {
          bOut = true;
          expect("[");
          e = element(true);
          expect("]");
          if (!"->".equals(peek()))
            throw new PgqlToSqlException("Unsupported PGQL: undirected edge at offset " + offset());
          next();
        }
        else
          break;

        Var dst = vertex();
        m_lConds.add(e.m_szAlias + ".SVID = " + (bOut ? src : dst).idCol());
        m_lConds.add(e.m_szAlias + ".DVID = " + (bOut ? dst : src).idCol());
        src = dst;
      }
    }

    private Var vertex() throws PgqlToSqlException
    {
      expect("(");
      Var v = element(false);
      expect(")");
      return v;
    }

    /** [name] [:label] inside ( ) or [ ]; a label becomes a bound condition. */
    private Var element(boolean bEdge) throws PgqlToSqlException
    {
      String szName = null;
      if (!":".equals(peek()) && !")".equals(peek()) && !"]".equals(peek()))
        szName = ident();

      Var v = declare(szName, bEdge);

      if (accept(":"))
      {
        String szLabel = ident();
        if (bEdge)
          m_lConds.add(v.m_szAlias + ".EL = ?");
        else
          m_lConds.add(v.idCol() + " IN (SELECT VID FROM " + m_ctx.m_szVertexTabName + " WHERE VL = ?)");
        m_lWhereBinds.add(szLabel);
      }
      return v;
    }

    /** Returns the variable of that name, adding its table of distinct ids on first use; null name = anonymous. */
    private Var declare(String szName, boolean bEdge) throws PgqlToSqlException
    {
      Var v = (szName == null) ? null : m_mapVars.get(szName);
      if (v != null)
      {
        if (v.m_bEdge != bEdge)
          throw new PgqlToSqlException("Variable used both as vertex and edge: " + szName);
        return v;
      }

      m_iVars++;
      v = new Var((bEdge ? "E" : "V") + m_iVars, bEdge);
      if (szName != null)
        m_mapVars.put(szName, v);

      m_sbFrom.append(m_iVars > 1 ? " CROSS JOIN " : "");
      if (bEdge)
        m_sbFrom.append("(SELECT DISTINCT EID, SVID, DVID, EL FROM ").append(m_ctx.m_szEdgeTabName).append(") ");
      else
        m_sbFrom.append("(SELECT DISTINCT VID FROM ").append(m_ctx.m_szVertexTabName).append(") ");
      m_sbFrom.append(v.m_szAlias);
      return v;
    }

    private Var var(String szName) throws PgqlToSqlException
    {
      Var v = m_mapVars.get(szName);
      if (v == null)
        throw new PgqlToSqlException("Unknown variable: " + szName);
      return v;
    }

    /** Returns the alias of the outer-joined property row of v with key szProp, joining it on first use. */
    private String prop(Var v, String szProp)
    {
      String szKey = v.m_szAlias + "." + szProp;
      String szAlias = m_mapProps.get(szKey);
      if (szAlias == null)
      {
        szAlias = "P" + (m_mapProps.size() + 1);
        m_mapProps.put(szKey, szAlias);
        m_sbJoins.append(" LEFT OUTER JOIN ").append(v.m_bEdge ? m_ctx.m_szEdgeTabName : m_ctx.m_szVertexTabName)
          .append(" ").append(szAlias).append(" ON (").append(szAlias).append(v.m_bEdge ? ".EID = " : ".VID = ")
          .append(v.idCol()).append(" AND ").append(szAlias).append(".K = ?)");
        m_lJoinBinds.add(szProp);
      }
      return szAlias;
    }

    private String orExpr() throws PgqlToSqlException
    {
      StringBuilder sb = new StringBuilder(andExpr());
      while (acceptKw("OR"))
        sb.append(" OR ").append(andExpr());
      return sb.toString();
    }

    private String andExpr() throws PgqlToSqlException
    {
      StringBuilder sb = new StringBuilder(notExpr());
      while (acceptKw("AND"))
        sb.append(" AND ").append(notExpr());
      return sb.toString();
    }

    private String notExpr() throws PgqlToSqlException
    {
      if (acceptKw("NOT"))
        return "NOT " + notExpr();
      if (accept("("))
      {
        String sz = orExpr();
        expect(")");
        return "(" + sz + ")";
      }

      Operand a = operand();
      String szOp = peek();
      if (!szOp.matches("=|<>|!=|<|<=|>|>="))
        throw unexpected();
      next();
      if ("!=".equals(szOp))
        szOp = "<>";
      Operand b = operand();

      if (a.m_cClass == 'P' && b.m_cClass == 'P')
        return "((" + a.m_szSql + ".VN " + szOp + " " + b.m_szSql + ".VN) OR (" + a.m_szSql + ".VN IS NULL AND "
          + b.m_szSql + ".VN IS NULL AND " + a.m_szSql + ".V " + szOp + " " + b.m_szSql + ".V))";

      // Operands are written left to right, so their binds are added in SQL order.
      String szA = operandSql(a, b.m_cClass);
      return szA + " " + szOp + " " + operandSql(b, a.m_cClass);
    }

    private String operandSql(Operand o, char cOther)
    {
      if (o.m_oBind != null)
        m_lWhereBinds.add(o.m_oBind);
      if (o.m_cClass != 'P')
        return o.m_szSql;
      return o.m_szSql + (cOther == 'S' ? ".V" : cOther == 'T' ? ".VT" : ".VN");
    }

    private Operand operand() throws PgqlToSqlException
    {
      String szTok = peek();
      if (szTok.startsWith("'"))
      {
        next();
        return new Operand('S', "?", szTok.substring(1));
      }
      if (szTok.matches("[0-9].*"))
      {
        next();
        Object oNum = szTok.contains(".") ? (Object) Double.valueOf(szTok) : (Object) Long.valueOf(szTok);
        return new Operand('N', "?", oNum);
      }
      if (accept("?"))
      {
        m_iParam++;
        Object o = m_bv.getValue(m_iParam);
        if (o == null)
          throw new PgqlToSqlException("No value bound to parameter " + m_iParam);
        char cClass = (o instanceof Number) ? 'N' : (o instanceof Timestamp) ? 'T' : 'S';
        return new Operand(cClass, "?", new BindRef(m_bv, m_iParam));
      }
      if (isKw("ID") && "(".equals(peek(1)))
      {
        next();
        expect("(");
        Var v = var(ident());
        expect(")");
        return new Operand('N', v.idCol(), null);
      }

      Var v = var(ident());
      if (!".".equals(peek()))
        throw new PgqlToSqlException("Unsupported PGQL: comparison of a whole variable at offset " + offset());
      next();
      return new Operand('P', prop(v, ident()), null);
    }

    /**
     * Splits the query into identifiers, numbers, string literals (kept with their leading quote,
     * unescaped) and symbols.
     */
    private void tokenize() throws PgqlToSqlException
    {
      String s = m_szPgql;
      int n = s.length();
      int i = 0;
      while (i < n)
      {
        char c = s.charAt(i);
        if (Character.isWhitespace(c))
        {
          i++;
          continue;
        }

        int iStart = i;
        String szTok;
        if (Character.isLetter(c) || c == '_')
        {
          while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_'))
            i++;
          szTok = s.substring(iStart, i);
        }
        else if (Character.isDigit(c))
        {
          while (i < n && Character.isDigit(s.charAt(i)))
            i++;
          if (i + 1 < n && s.charAt(i) == '.' && Character.isDigit(s.charAt(i + 1)))
          {
            i++;
            while (i < n && Character.isDigit(s.charAt(i)))
              i++;
          }
          szTok = s.substring(iStart, i);
        }
        else if (c == '\'')
        {
          StringBuilder sb = new StringBuilder("'");
          i++;
          while (true)
          {
            if (i >= n)
              throw new PgqlToSqlException("Unterminated string literal at offset " + iStart);
            if (s.charAt(i) == '\'')
            {
              if (i + 1 < n && s.charAt(i + 1) == '\'')
                i++;
              else
                break;
            }
            sb.append(s.charAt(i++));
          }
          i++;
          szTok = sb.toString();
        }
        else
        {
          String sz2 = (i + 1 < n) ? s.substring(i, i + 2) : "";
          if (sz2.matches("->|<-|<=|>=|<>|!="))
            szTok = sz2;
          else if ("()[],.:?=<>-".indexOf(c) >= 0)
            szTok = String.valueOf(c);
          else
            throw new PgqlToSqlException("Unsupported PGQL: character '" + c + "' at offset " + i);
          i += szTok.length();
        }
        m_lTokens.add(szTok);
        m_lOffsets.add(iStart);
      }
    }

    /** The current token, or "" at the end. */
    private String peek()
    {
      return peek(0);
    }

    private String peek(int iAhead)
    {
      return (m_iPos + iAhead < m_lTokens.size()) ? m_lTokens.get(m_iPos + iAhead) : "";
    }

    private String next()
    {
      return m_lTokens.get(m_iPos++);
    }

    private int offset()
    {
      return (m_iPos < m_lOffsets.size()) ? m_lOffsets.get(m_iPos) : m_szPgql.length();
    }

    private boolean accept(String szSym)
    {
      if (!szSym.equals(peek()))
        return false;
      m_iPos++;
      return true;
    }

    private void expect(String szSym) throws PgqlToSqlException
    {
      if (!accept(szSym))
        throw unexpected();
    }

    private boolean isKw(String szKw)
    {
      return szKw.equalsIgnoreCase(peek());
    }

    private boolean acceptKw(String szKw)
    {
      if (!isKw(szKw))
        return false;
      m_iPos++;
      return true;
    }

    private void expectKw(String szKw) throws PgqlToSqlException
    {
      if (!acceptKw(szKw))
        throw unexpected();
    }

    /** An identifier that is not one of the reserved words. */
    private String ident() throws PgqlToSqlException
    {
      String szTok = peek();
      if (szTok.isEmpty() || !(Character.isLetter(szTok.charAt(0)) || szTok.charAt(0) == '_'))
        throw unexpected();
      for (String szKw : ms_aszReserved)
        if (szKw.equalsIgnoreCase(szTok))
          throw unexpected();
      return next();
    }

    private PgqlToSqlException unexpected()
    {
      String szTok = peek();
      return new PgqlToSqlException("Unsupported or invalid PGQL at offset " + offset() + ": "
          + (szTok.isEmpty() ? "end of query" : "'" + (szTok.startsWith("'") ? szTok + "'" : szTok) + "'"));
    }
  }
}
