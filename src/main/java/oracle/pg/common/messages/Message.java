package oracle.pg.common.messages;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message looked up by key in the bundle oracle.pg.common.messages.Messages
 * (Messages.properties next to this package in the resources). The text may
 * hold placeholders {0}, {1}, ... that are filled, in order, with the
 * arguments given to the constructor.
 *
 * Example: new Message("ERR_NO_OP_SUPPORTED", "remove").toString() gives the
 * text of ERR_NO_OP_SUPPORTED with "remove" in place of {0}.
 */
public class Message {

  static final String BUNDLE_NAME = "oracle.pg.common.messages.Messages";

  private final String m_szKey;

  private final String[] m_saArgs;

  /**
   * @param szKey the key of the text in the bundle
   * @param saArgs the values for the placeholders of the text, in order
   */
  public Message(String szKey, String... saArgs) {
    m_szKey = szKey;
    m_saArgs = saArgs;
  }

  /**
   * @return the text of the key with the arguments filled in; if the bundle
   *         has no such key, the key followed by the arguments
   */
  @Override
  public String toString() {
    String szText;
    try {
      szText = ResourceBundle.getBundle(BUNDLE_NAME).getString(m_szKey);
    } catch (MissingResourceException mre) {
      if (m_saArgs == null || m_saArgs.length == 0) {
        return m_szKey;
      }
      return m_szKey + " " + Arrays.toString(m_saArgs);
    }
    if (m_saArgs == null || m_saArgs.length == 0) {
      return szText;
    }
    return MessageFormat.format(szText, (Object[]) m_saArgs);
  }
}
