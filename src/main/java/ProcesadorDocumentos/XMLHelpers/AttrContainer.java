package ProcesadorDocumentos.XMLHelpers;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Un contenedor: un elemento XML cuyos elementos hijos son sus items.
 */
public class AttrContainer {

	Element elemento;
	private String nombreItem;

	/**
	 * @param nombreItem nombre de los nuevos items; si es null, el del primer item
	 */
	AttrContainer(Element elemento, String nombreItem) {
		this.elemento = elemento;
		this.nombreItem = nombreItem;
	}

	/**
	 * Items are rebuilt from the live DOM on every call, so size, getItem and getItems always
	 * reflect children added or removed elsewhere; each call walks every child.
	 */
	private Vector<ContainerItem> items() {
		Vector<ContainerItem> ret = new Vector<ContainerItem>();
		for (Element e : ContainerItem.hijos(elemento)) ret.add(new ContainerItem(e));
		return ret;
	}

	public int size() {
		return items().size();
	}

	public ContainerItem getItem(int i) {
		return items().get(i);
	}

	public Enumeration getItems() {
		return items().elements();
	}

	public ContainerItem addItem() {
		// Without an item name the first child's name is taken and kept; on an empty container
		// getItem(0) throws ArrayIndexOutOfBoundsException.
		if (nombreItem == null) nombreItem = getItem(0).elemento.getNodeName();
		Element e = elemento.getOwnerDocument().createElement(nombreItem);
		elemento.appendChild(e);
		return new ContainerItem(e);
	}
}
