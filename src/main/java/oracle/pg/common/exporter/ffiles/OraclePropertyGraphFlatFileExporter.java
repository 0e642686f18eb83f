package oracle.pg.common.exporter.ffiles;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Iterator;

import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.SimpleLog;

import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.Vertex;

/**
 * Writes the elements of a property graph as flat-file lines, one line per
 * property:
 * vertices as VID,K,T,V,VN,VT[,VL] and edges as EID,SVID,DVID,EL,K,T,V,VN,VT.
 * T is the type code of the value; numbers go to VN, dates to VT
 * (yyyy-MM-dd'T'HH:mm:ss.SSS+hh:mm), everything else to V as text. An element
 * without properties gives one line with the key %20 and the value fields
 * empty. The vertex label is written only when the vertex has one other than
 * the default. In keys, labels and text values % is written as %25, the
 * comma as %2C, CR as %0D, LF as %0A, space as %20 and TAB as %09, so that a
 * line keeps its fields.
 */
public class OraclePropertyGraphFlatFileExporter {

  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraphFlatFileExporter.class);

  /**
   * Writes the elements of one iterator to a stream that other workers write
   * to at the same time; the lines of one element are written together.
   */
  public static class ExportWorker implements Runnable {

    private static final DateTimeFormatter ms_dtf =
      DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx").withZone(ZoneId.systemDefault());

    private final Iterator<? extends Element> m_iterator;
    private final boolean m_bVertex;
    private final OutputStream m_os;

    public ExportWorker(Iterator<? extends Element> iterator, Class<? extends Element> elementType,
                        OutputStream os) {
      m_iterator = iterator;
      m_bVertex = Vertex.class.isAssignableFrom(elementType);
      m_os = os;
    }

    @Override
    public void run() {
      long lCount = 0;
      try {
        while (m_iterator.hasNext()) {
          byte[] ba = getLines(m_iterator.next()).getBytes(StandardCharsets.UTF_8);
          synchronized (m_os) {
            m_os.write(ba);
          }
          lCount++;
        }
        if (ms_log.isDebugEnabled()) {
          ms_log.debug("run: exported elements: ", lCount);
        }
      } catch (Exception ex) {
        ms_log.error("run: export failed", ex);
        throw new OraclePropertyGraphException(ex);
      }
    }

    private String getLines(Element element) throws Exception {
      StringBuilder sbPrefix = new StringBuilder();
      sbPrefix.append(element.id()).append(',');
      String szSuffix = "";
      if (m_bVertex) {
        String szLabel = element.label();
        if (szLabel != null && !szLabel.isEmpty() && !Vertex.DEFAULT_LABEL.equals(szLabel)) {
          szSuffix = "," + escape(szLabel);
        }
      } else {
        Edge edge = (Edge) element;
        sbPrefix.append(edge.outVertex().id()).append(',')
                .append(edge.inVertex().id()).append(',')
                .append(escape(edge.label())).append(',');
      }

      StringBuilder sb = new StringBuilder();
      Iterator<? extends Property<Object>> itProperties = element.properties();
      while (itProperties.hasNext()) {
        Property<Object> property = itProperties.next();
        Object value = property.value();
        if (value == null) {
          continue;
        }
        int iType = OraclePropertyGraphUtilsBase.getPropertyType(value);
        sb.append(sbPrefix).append(escape(property.key())).append(',').append(iType).append(',');
        if (OraclePropertyGraphUtilsBase.isNumericValue(iType)) {
          sb.append(',').append(value).append(',');
        } else if (OraclePropertyGraphUtilsBase.isDateValue(iType)) {
          sb.append(",,").append(ms_dtf.format(Instant.ofEpochMilli(((Date) value).getTime())));
        } else {
          sb.append(escape(OraclePropertyGraphUtilsBase.getPropertyValueAsStr(value))).append(",,");
        }
        sb.append(szSuffix).append('\n');
      }
      if (sb.length() == 0) {
        sb.append(sbPrefix).append("%20,,,,").append(szSuffix).append('\n');
      }
      return sb.toString();
    }

    private static String escape(String sz) {
      if (sz == null) {
        return "";
      }
      return sz.replace("%", "%25").replace(",", "%2C").replace("\r", "%0D").replace("\n", "%0A")
               .replace(" ", "%20").replace("\t", "%09");
    }
  }
}
