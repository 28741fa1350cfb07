// Stand-in for the runtime's XParser, over the JDK's own XML parser.
package javax.baja.xml;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class XParser
{
  private XParser(InputStream in)
  {
    this.in = in;
  }

  public static XParser make(InputStream in)
  {
    return new XParser(in);
  }

  /**
   * Parse the document and give its root element.
   */
  public XElem parse() throws Exception
  {
    return new XElem(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
  }

  private final InputStream in;
}
