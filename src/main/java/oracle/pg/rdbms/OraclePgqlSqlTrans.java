package oracle.pg.rdbms;

import java.util.List;

/**
 * Represents the PGQL to SQL translation of a query and 
 * provides information regarding the resultset columns 
 * 
 *
 */
@Deprecated
public interface OraclePgqlSqlTrans
 {
   /**
    * @return An array of columns descriptor.
    */
   public OraclePgqlColumnDescriptor[] getReturnTypes();
  
   /**
    * @return Returns the SQL translation string.
    */ 
   public String getSqlTranslation();
   
   /**
    * @return List of bind variables.
    */
   public List<Object> getSqlBvList();
   
}
