// Stand-in for the runtime's XElem: an XML element's attributes and child elements.
package javax.baja.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XElem
{
  XElem(Element element)
  {
    this.element = element;
  }

  /**
   * The attribute's value, or null where the element has none.
   */
  public String get(String attribute)
  {
    return element.hasAttribute(attribute) ? element.getAttribute(attribute) : null;
  }

  /**
   * The child elements with the given name.
   */
  public List<XElem> elems(String name)
  {
    List<XElem> elems = new ArrayList<>();
    for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
    {
      if (node instanceof Element && node.getNodeName().equals(name)) elems.add(new XElem((Element) node));
    }
    return elems;
  }

  private final Element element;
}
