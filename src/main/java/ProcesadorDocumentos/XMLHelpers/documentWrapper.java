/*
 * Wraps a parsed or newly built DOM document through its root element, so the inherited attribute
 * and container methods work straight on the root. Reading strips whitespace-only text, which
 * keeps hijos and the writer free of layout text; every write, to file or string, goes through one
 * indenting UTF-8 transformer. Control and Versiones are local: soloDatos clones the root without
 * them, and that clone feeds toXMLOnlyData, activateVersionning and setXMLOnlyData, so exchanging
 * data never touches this document's local containers.
 */
package ProcesadorDocumentos.XMLHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Un documento XML: su elemento raíz es el tipo de documento, con su atributo version.
 * Los contenedores Control y Versiones son de uso local y no son datos del documento.
 */
public class documentWrapper extends ContainerItem {

	/**
	 * Matched against exact node names; these children are left out of soloDatos and kept by
	 * setXMLOnlyData.
	 */
	private static final List<String> LOCALES = Arrays.asList("Control", "Versiones");

	public documentWrapper(File archivo) throws Exception {
		super(lee(new InputSource(archivo.toURI().toString())));
	}

	public documentWrapper(String xml) throws Exception {
		super(lee(new InputSource(new StringReader(xml))));
	}

	public documentWrapper(String tipoDocumento, String version) throws Exception {
		// super must come first, so the root is created here and only attached as document element
		// on the next line; until then it has no parent.
		super(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement(tipoDocumento));
		elemento.getOwnerDocument().appendChild(elemento);
		setAttribute("version", version);
	}

	private static Element lee(InputSource fuente) throws Exception {
		// The returned root stays attached to its Document, which later methods reach through
		// getOwnerDocument.
		Element raiz = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(fuente).getDocumentElement();
		limpia(raiz);
		return raiz;
	}

	/**
	 * Elimina los textos en blanco entre elementos
	 */
	private static void limpia(Node nodo) {
		Node n = nodo.getFirstChild();
		while (n != null) {
			// The next sibling is read before a possible removeChild, since removing n would end
			// the walk; text with any other character, e.g. " 3 ", is kept with its spaces.
			Node siguiente = n.getNextSibling();
			if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().length() == 0) nodo.removeChild(n);
			else limpia(n);
			n = siguiente;
		}
	}

	private static void escribe(Node nodo, StreamResult destino) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		// Two spaces per nesting level, through the Apache output-property key; with indent on,
		// the layout removed by limpia is written back.
		t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		t.transform(new DOMSource(nodo), destino);
	}

	private static String texto(Node nodo) {
		try {
			StringWriter sw = new StringWriter();
			escribe(nodo, new StreamResult(sw));
			return sw.toString();
		} catch (Exception e) {
			// Turns checked transform errors into unchecked ones so toString and toXMLOnlyData
			// need no throws clause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Copia del elemento raíz sin los contenedores locales
	 */
	private Element soloDatos() {
		// A deep clone leaves the live tree unchanged; it shares the owner document, so it can be
		// renamed and appended there. hijos returns a separate Vector, so removing from copia
		// inside the loop does not disturb the iteration.
		Element copia = (Element) elemento.cloneNode(true);
		for (Element e : hijos(copia))
			if (LOCALES.contains(e.getNodeName())) copia.removeChild(e);
		return copia;
	}

	public String getDocType() {
		return elemento.getNodeName();
	}

	public String getVersion() {
		return getAttribute("version");
	}

	public void saveToFile(File archivo) throws Exception {
		try (OutputStream os = new FileOutputStream(archivo)) {
			// Writes the whole document, local containers included; the stream is closed even when
			// transform throws.
			escribe(elemento.getOwnerDocument(), new StreamResult(os));
		}
	}

	public String toString() {
		return texto(elemento.getOwnerDocument());
	}

	public String toXMLOnlyData() {
		return texto(soloDatos());
	}

	/**
	 * Guarda los datos del documento, tal como están, como un nuevo item del contenedor Versiones
	 */
	public void activateVersionning() {
		AttrContainer versiones = getContainer("Versiones");
		// A new Versiones gets item name "version", matching the rename below.
		if (versiones == null) versiones = addContainer("Versiones", "version");
		Element version = soloDatos();
		// Renames the data clone, e.g. GUIA, to "version" with no namespace before it is appended
		// as the newest item.
		elemento.getOwnerDocument().renameNode(version, null, "version");
		versiones.elemento.appendChild(version);
	}

	/**
	 * Reemplaza los atributos y contenedores de datos por los del otro documento,
	 * conservando los contenedores locales de éste
	 */
	public void setXMLOnlyData(documentWrapper otro) {
		// The map is live and shrinks after each removeAttribute, so item(0) is removed until none
		// is left; this also drops "version", which then comes from the other document.
		NamedNodeMap atributos = elemento.getAttributes();
		while (atributos.getLength() > 0) elemento.removeAttribute(atributos.item(0).getNodeName());
		for (Element e : hijos(elemento))
			if (!LOCALES.contains(e.getNodeName())) elemento.removeChild(e);
		atributos = otro.elemento.getAttributes();
		for (int i = 0; i < atributos.getLength(); i++)
			elemento.setAttribute(atributos.item(i).getNodeName(), atributos.item(i).getNodeValue());
		// importNode is needed because the other document's nodes belong to a different Document
		// and cannot be appended here directly.
		for (Element e : hijos(otro.soloDatos()))
			elemento.appendChild(elemento.getOwnerDocument().importNode(e, true));
	}
}
