package ProcesadorDocumentos.XMLHelpers;

import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Un elemento XML: sus atributos XML son sus atributos y sus elementos hijos
 * son sus contenedores.
 */
public class ContainerItem {

	Element elemento;

	ContainerItem(Element elemento) {
		this.elemento = elemento;
	}

	/**
	 * Retorna los elementos hijos de un elemento, en orden
	 */
	static Vector<Element> hijos(Element padre) {
		// Only Element children are returned; text and comment nodes are skipped, so item indices
		// count elements only.
		Vector<Element> ret = new Vector<Element>();
		for (Node n = padre.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) ret.add((Element) n);
		return ret;
	}

	public String getAttribute(String nombre) {
		// DOM getAttribute returns "" for a missing attribute, so hasAttribute is what lets null
		// mean "absent" and "" mean "present but empty".
		return elemento.hasAttribute(nombre) ? elemento.getAttribute(nombre) : null;
	}

	public void setAttribute(String nombre, String valor) {
		elemento.setAttribute(nombre, valor);
	}

	public Long getLongAttribute(String nombre) {
		String valor = getAttribute(nombre);
		// An empty or non-numeric value throws NumberFormatException.
		return valor == null ? null : Long.valueOf(valor);
	}

	public void setLongAttribute(String nombre, Long valor) {
		// A null valor throws NullPointerException; there is no way to clear an attribute here.
		setAttribute(nombre, valor.toString());
	}

	public Properties getAttributes() {
		Properties ret = new Properties();
		NamedNodeMap atributos = elemento.getAttributes();
		for (int i = 0; i < atributos.getLength(); i++)
			ret.setProperty(atributos.item(i).getNodeName(), atributos.item(i).getNodeValue());
		return ret;
	}

	public boolean existContainer(String nombre) {
		return getContainer(nombre) != null;
	}

	/**
	 * Retorna el contenedor hijo con ese nombre, o null si no existe
	 */
	public AttrContainer getContainer(String nombre) {
		return getContainer(nombre, null);
	}

	/**
	 * Como getContainer(nombre), pero sus nuevos items se llaman nombreItem, aunque esté vacío
	 */
	public AttrContainer getContainer(String nombre, String nombreItem) {
		// Only direct children are searched, and the first one with that name wins if names
		// repeat.
		for (Element e : hijos(elemento))
			if (e.getNodeName().equals(nombre)) return new AttrContainer(e, nombreItem);
		return null;
	}

	/**
	 * Agrega el contenedor &lt;nombre/&gt;, cuyos nuevos items se llaman nombreItem
	 */
	public AttrContainer addContainer(String nombre, String nombreItem) {
		Element e = elemento.getOwnerDocument().createElement(nombre);
		elemento.appendChild(e);
		return new AttrContainer(e, nombreItem);
	}
}
