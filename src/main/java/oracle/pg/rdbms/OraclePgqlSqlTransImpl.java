package oracle.pg.rdbms;

import java.util.Arrays;
import java.util.List;

import oracle.pg.rdbms.pgql.PgqlColumnDescriptor;
import oracle.pg.rdbms.pgql.PgqlSqlQueryTrans;

/**
 * Implements the {@link OraclePgqlSqlTrans} interface and normalizes 
 * the column type used by {@link PgqlSqlQueryTrans} to 
 * a column type used by OraclePgqlSqlTrans interface.
 * 
 * 
 * @see OraclePgqlSqlTrans
 *
 */
@Deprecated
public class OraclePgqlSqlTransImpl
       implements OraclePgqlSqlTrans
 {
   private final OraclePgqlColumnDescriptor[] returnTypes;
   private final String sqlTranslation;
   private final List<Object> sqlBvList;
   
   /**
    * Constructs the SQL Translation object for a PGQL query.
    * 
    * @param returnTypes An array of Column Descriptor
    * @param sqlBuff Oracle SQL translation for the given PGQL query
    * @param sqlBvList Bind Variable list for the given PGQL query
    */
   public OraclePgqlSqlTransImpl (OraclePgqlColumnDescriptor[] returnTypes, StringBuffer sqlBuff, List<Object> sqlBvList)
    {
      this.returnTypes = returnTypes;
      // The buffer is turned into a String once, here, so later appends to it do not change this
      // translation.
      this.sqlTranslation = sqlBuff.toString();
      this.sqlBvList = sqlBvList;
    }
   
   /**
    * Constructs the SQL Translation object for a PGQL query.
    *  
    * @param sqlQueryTrans Translation whose column types are mapped to vertex, edge or value
    */
   public OraclePgqlSqlTransImpl (PgqlSqlQueryTrans sqlQueryTrans)
    {
      PgqlColumnDescriptor[] cols = sqlQueryTrans.getReturnTypes();
      // idx always equals i here, so each descriptor keeps the position of its source column.
      int idx = 0;
      // A null column array becomes an empty one, so this constructor never leaves returnTypes
      // null.
      if (cols == null)
         this.returnTypes = new OraclePgqlColumnDescriptorImpl[0];
      else
       {
         this.returnTypes = new OraclePgqlColumnDescriptorImpl[cols.length];
         for (int i=0; i<cols.length; i++)
         {
           OraclePgqlColumnDescriptor.Type colType = 
               OraclePgqlColumnDescriptor.Type.VALUE;
           
           // Only VERTEX and EDGE keep their kind. Every other source type, including any added
           // later, becomes VALUE.
           switch (cols[i].getColType())
            {
              case VERTEX:
                colType = OraclePgqlColumnDescriptor.Type.VERTEX;
                break;
              case EDGE:
                colType = OraclePgqlColumnDescriptor.Type.EDGE;
                break;
            }       
            this.returnTypes[idx++] = new OraclePgqlColumnDescriptorImpl(cols[i].getColName() ,colType, cols[i].getSqlOffset());
         }
       }
      this.sqlTranslation = sqlQueryTrans.getSqlTranslation();
      this.sqlBvList = sqlQueryTrans.getSqlBvList();
    }

   /* (non-Javadoc)
    * 
    * @see oracle.pg.rdbms.OraclePgqlSqlTrans#getReturnTypes()
    */
   @Override
   public OraclePgqlColumnDescriptor[] getReturnTypes()
    {
      // Returns the stored array as held, so a caller's changes reach this object's equals and
      // hashCode.
      return returnTypes;
    }

   /* (non-Javadoc)
    * 
    * @see oracle.pg.rdbms.OraclePgqlSqlTrans#getSqlTranslation()
    */
   @Override
   public String getSqlTranslation()
    {
      return sqlTranslation;
    }
   
   /* (non-Javadoc)
    * 
    * @see oracle.pg.rdbms.OraclePgqlSqlTrans#getSqlBvList()
    */
   @Override
   public List<Object> getSqlBvList()
    {
      return sqlBvList;
    }

   /**
    * Returns the translation information in string format.
    * 
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString()
    {
      StringBuffer buff = new StringBuffer("");
      buff.append("Return Columns: {");
      OraclePgqlColumnDescriptor[] cols = getReturnTypes();
      if (cols != null)
       {
         for (int i = 0; i<cols.length; i++)
          {
            if (i > 0)
               buff.append(", ");
            buff.append(i).append(":(").append(cols[i].toString()).append(")");
          }
       }
      buff.append("}\n");
      buff.append("SQL Translation:\n");
      buff.append(getSqlTranslation());
      buff.append("\nBind Values List:\n");
      // The bind list is printed with its own toString. A null list prints as "null".
      buff.append(getSqlBvList());     
      return buff.toString();
    }

   /**
    * Verifies if two instances of OraclePgqlSqlTransImpl are equals or not.
    * 
    * @see java.lang.Object#equals(java.lang.Object)
    */
   @Override
   public boolean equals(Object obj)
    {
      if (this == obj)
         return true;
      
      // Requires the exact same class, so a subclass instance is never equal to this one even with
      // identical contents.
      if (obj == null || getClass() != obj.getClass())
         return false;
     
      OraclePgqlSqlTrans o = (OraclePgqlSqlTrans)obj;
     
      OraclePgqlColumnDescriptor[] c = o.getReturnTypes();
     
      // Descriptors are compared in order by their equals. Two null arrays count as equal, but
      // null never equals an empty array.
      if (c != null && this.returnTypes != null)
       {
         if (c.length != this.returnTypes.length)
            return false;
         
         for (int i=0; i<c.length; i++)
          {
            if (!c[i].equals(this.returnTypes[i]))
               return false;
          }
       }
      else
       {
         if (c != null && this.returnTypes == null)
            return false;
         if (c == null && this.returnTypes != null)
            return false;
       }
     
      String s = o.getSqlTranslation();
      if (s != null)
       {
         if (!s.equals(this.sqlTranslation))
            return false;
       }
      else
       {
         if (this.sqlTranslation != null)
         return false;
       }
     
      List<Object> b = o.getSqlBvList();
      if (b != null)
       {
         if (!b.equals(this.sqlBvList))
            return false;
       }
      else
       {
         if (this.sqlBvList != null)
            return false;
       }
     
     return true;
    }

   /**
    * Computes the Hash Code for the Oracle PGQL SQL Translation.
    * 
    * @see java.lang.Object#hashCode()
    */
   @Override
   public int hashCode()
   {
     // Null fields are skipped, so equal objects hash alike, as equals requires. With only an
     // empty column array set, hc is 31 * 31 * 1 = 961.
     int hc = 31;
     
     if (returnTypes != null)
         hc *=(31*Arrays.hashCode(returnTypes));
   
     if (sqlTranslation != null)
         hc ^= (31*sqlTranslation.hashCode());
         
     if (sqlBvList != null)
         hc ^= (31*sqlBvList.hashCode());
       
     return hc;
   }
}
