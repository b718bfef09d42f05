/*
 * STAND-IN: servidor de prueba que reemplaza al servicio web SOAP de Aduanas, que no se puede
 * tener aquí. No es el servidor real: atiende los métodos que llama sms.soap.ServidorSOAP
 * (Apache SOAP RPC, parámetros string) con las reglas de ../shared/CONTRACTS.md §3.
 * Sus usuarios y tablas están en datos.txt, a su lado; guarda en memoria los documentos que recibe.
 * Uso: ServidorAduana [puerto]   (por omisión, el puerto de conf/datos-servidor.xml)
 */
package aduana;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.soap.Constants;
import org.apache.soap.Fault;
import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;
import org.apache.soap.rpc.SOAPContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServidorAduana {

	/** Un documento recibido */
	private static class Envio {
		long id;
		String tipo, referencia, accion, version, fecha, usuario, estado, motivo = "", xml;
	}

	private final List<String[]> filas = new ArrayList<String[]>();
	private final List<Envio> envios = new ArrayList<Envio>();
	private HttpServer http;

	public ServidorAduana(File datos) throws Exception {
		for (String linea : Files.readAllLines(datos.toPath(), StandardCharsets.UTF_8))
			if (linea.trim().length() > 0 && !linea.startsWith("#")) filas.add(linea.split("\\|", -1));
	}

	/** Inicia el servidor en localhost; con puerto 0 toma uno libre. Retorna el puerto */
	public int inicia(int puerto) throws Exception {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		http.createContext("/", this::atiende);
		http.start();
		return http.getAddress().getPort();
	}

	public void detiene() {
		http.stop(0);
	}

	private void atiende(HttpExchange ex) {
		try (InputStream in = ex.getRequestBody()) {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element cuerpo = hijos(f.newDocumentBuilder().parse(in).getDocumentElement()).stream()
				.filter(e -> e.getLocalName().equals("Body")).findFirst().get();
			Element llamada = hijos(cuerpo).get(0);
			Map<String, String> p = new HashMap<String, String>();
			for (Element e : hijos(llamada)) p.put(e.getLocalName(), e.getTextContent());
			SOAPContext ctx = new SOAPContext();
			Response r;
			int estadoHttp = 200;
			try {
				Object valor = invoca(llamada.getLocalName(), p);
				r = new Response(llamada.getNamespaceURI(), llamada.getLocalName(),
					new Parameter("return", valor.getClass(), valor, null), null, null, Constants.NS_URI_SOAP_ENC, ctx);
			} catch (Exception e) {
				Fault fault = new Fault();
				fault.setFaultCode(Constants.FAULT_CODE_CLIENT);
				fault.setFaultString(e.getMessage());
				r = new Response(llamada.getNamespaceURI(), llamada.getLocalName(), fault, null, null, null, ctx);
				estadoHttp = 500;
			}
			StringWriter sw = new StringWriter();
			r.buildEnvelope().marshall(sw, new SOAPMappingRegistry(), ctx);
			byte[] salida = sw.toString().getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			ex.sendResponseHeaders(estadoHttp, salida.length);
			try (OutputStream os = ex.getResponseBody()) { os.write(salida); }
		} catch (Exception e) {
			e.printStackTrace();
			ex.close();
		}
	}

	/** Ejecuta un método del servicio con sus parámetros */
	private Object invoca(String metodo, Map<String, String> p) throws Exception {
		String login = primero(p, "user", "login", "User");
		String clave = primero(p, "pwd", "clave", "Pwd");
		String[] usuario = fila("usuario", 1, login);
		if (metodo.equals("validaUser")) {
			if (usuario == null || !usuario[2].equals(clave)) return "false";
			return usuario[3].equals("si") ? "true" : "op_no_vigente";
		}
		if (usuario == null || !usuario[2].equals(clave)) throw new Exception("Usuario o clave incorrectos");

		switch (metodo) {
		case "enviaDocumento": return recibe(login, p.get("numeroReferencia"), p.get("xml"));
		case "getDocumentStatus": return estado(p.get("DocType"), p.get("Reference"));
		case "getXMLDocumento": {
			Envio e = porId(p.get("Id"));
			return e != null ? e.xml : "<respuesta Mensaje=\"No existe el documento " + esc(p.get("Id")) + "\"/>";
		}
		case "getDocStatus":
			return busca(null, p.get("nroRef"), null, null, "Aprobado").isEmpty() ? "0" : "2";
		case "getDocsTramitadosxFecha":
			return registros(entreFechas(busca(p.get("tpDoc"), null, p.get("version"), null, null), p));
		case "getDocsTramitadosxEstado":
			return registros(entreFechas(busca(p.get("tpDoc"), null, p.get("version"), null, p.get("tpEstado")), p));
		case "getDocTramitadoxNro": {
			List<Envio> l = busca(p.get("tpDoc"), p.get("nroRef"), p.get("version"), p.get("tpAccion"), null);
			l.removeIf(e -> !vacio(p.get("idImagen")) && !String.valueOf(e.id).equals(p.get("idImagen")));
			return registros(l);
		}
		case "getDocTramitadoHist":
			return registros(busca(p.get("tpDoc"), p.get("nroRef"), p.get("version"), null, null));
		case "getReferenciasxFecha":
			return registros(ultimos(entreFechas(busca(p.get("tpDoc"), null, p.get("version"), null, null), p)));
		case "getReferenciaxNro":
			return registros(ultimos(busca(p.get("tpDoc"), p.get("nroRef"), p.get("version"), null, null)));
		case "getXMLDocAprobado": {
			Envio e = porId(p.get("idServ"));
			return comprime(e != null && e.estado.equals("Aprobado") ? e.xml : "");
		}
		case "getXMLDocAprobadoxId": {
			Envio e = porId(p.get("idServ")), d = porId(p.get("idDoc"));
			boolean mismo = e != null && d != null && d.tipo.equals(e.tipo) && d.referencia.equals(e.referencia);
			return comprime(mismo && d.estado.equals("Aprobado") ? d.xml : "");
		}
		case "getXMLDocRechazado": {
			List<Envio> l = busca(p.get("tpDoc"), p.get("nroRef"), p.get("versionTpDoc"), p.get("tpQueue"), "Rechazado");
			return comprime(l.isEmpty() ? "" : l.get(l.size() - 1).xml);
		}
		case "getLogDocRechazado": {
			List<String> motivos = new ArrayList<String>();
			for (Envio e : busca(p.get("tpDoc"), p.get("nroRef"), null, null, "Rechazado")) motivos.add(e.motivo);
			return String.join("###", motivos);
		}
		case "getPaises": return lista(filas("pais-aereo", 0, null));
		case "getPaisesTerrestre": return lista(filas("pais-terrestre", 0, null));
		case "getIATA": return lista(filas("iata", 3, p.get("cdPais")));
		case "getLocaciones": return lista(filas("locacion", 3, p.get("cdPais")));
		case "getInfoEmisor":
			return consulta(registro("nombre", usuario[4], "nacionalidad", usuario[5], "tpId", usuario[6],
				"valorId", usuario[7], "direccion", usuario[8], "cdPais", usuario[9]));
		case "getVersionSMDT": {
			StringBuffer r = new StringBuffer();
			for (String[] v : filas("version", 1, p.get("codSoft")))
				if (v[2].equals(p.get("estado")))
					r.append(registro("nivel", v[3], "modificaciones", v[4], "correcciones", v[5], "estado", v[2]));
			return consulta(r.toString());
		}
		case "getGlosasIATA": {
			StringBuffer r = new StringBuffer();
			for (String codigo : p.get("codigosIATA").split(","))
				for (String[] g : filas("glosa", 1, codigo.trim()))
					r.append(registro("valor", g[1], "descripcion", g[2], "nombreciudad", g[3], "nombrepais", g[4], "codigopais", g[5]));
			return consulta(r.toString());
		}
		case "getOperadores": {
			StringBuffer r = new StringBuffer();
			for (String[] o : filas("operador", 1, p.get("tpOp")))
				r.append(registro("rut", o[2], "nombre", o[3], "direccion", o[4], "ciudad", o[5]));
			return consulta(r.toString());
		}
		default: throw new Exception("Metodo desconocido: " + metodo);
		}
	}

	/** Guarda un documento y lo juzga: retorna su id de servidor */
	private String recibe(String usuario, String referencia, String xml) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		Element raiz = doc.getDocumentElement();
		Envio e = new Envio();
		e.id = envios.size() + 1;
		e.tipo = raiz.getTagName();
		e.referencia = referencia == null ? "" : referencia;
		e.accion = vacio(raiz.getAttribute("tipo-accion")) ? "I" : raiz.getAttribute("tipo-accion");
		e.version = raiz.getAttribute("version");
		e.fecha = LocalDate.now().toString();
		e.usuario = usuario;
		boolean hayAprobado = !busca(e.tipo, e.referencia, null, null, "Aprobado").isEmpty();
		if (e.accion.equals("I") && hayAprobado) {
			e.motivo = "Ya existe un documento " + e.tipo + " aprobado con la referencia " + e.referencia;
		} else if (!e.accion.equals("I") && !hayAprobado) {
			e.motivo = "No existe un documento " + e.tipo + " aprobado con la referencia " + e.referencia;
		}
		e.estado = e.motivo.isEmpty() ? "Aprobado" : "Rechazado";
		if (e.estado.equals("Aprobado")) {
			raiz.setAttribute("id-documento-servidor", String.valueOf(e.id));
			raiz.setAttribute("fecha-aceptacion", e.fecha);
		}
		StringWriter sw = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(sw));
		e.xml = sw.toString();
		envios.add(e);
		return String.valueOf(e.id);
	}

	/** La respuesta de getDocumentStatus para el último documento de ese tipo y referencia */
	private String estado(String tipo, String referencia) {
		List<Envio> l = busca(tipo, referencia, null, null, null);
		if (l.isEmpty())
			return "<respuesta Estado=\"Error\" Mensaje=\"No existe el documento " + esc(tipo) + " " + esc(referencia) + "\"/>";
		Envio e = l.get(l.size() - 1);
		if (e.estado.equals("Aprobado"))
			return "<respuesta Estado=\"Aprobado\" Mensaje=\"Documento aprobado\" id-documento-servidor=\"" + e.id
				+ "\"><Detalles><detalle tipo=\"Instruccion\" valor=\"tipo:bajar-documento\"/></Detalles></respuesta>";
		return "<respuesta Estado=\"Rechazado\" Mensaje=\"Documento rechazado\"><Detalles><detalle tipo=\"Error\" valor=\""
			+ esc(e.motivo) + "\"/></Detalles></respuesta>";
	}

	/** Los documentos guardados, del más antiguo al más nuevo, que cumplen los filtros no vacíos */
	private List<Envio> busca(String tipo, String referencia, String version, String accion, String estado) {
		List<Envio> ret = new ArrayList<Envio>();
		for (Envio e : envios)
			if (cumple(tipo, e.tipo) && cumple(referencia, e.referencia) && cumple(version, e.version)
					&& cumple(accion, e.accion) && cumple(estado, e.estado))
				ret.add(e);
		return ret;
	}

	private static boolean cumple(String filtro, String valor) {
		return vacio(filtro) || filtro.equals(valor);
	}

	private static boolean vacio(String s) {
		return s == null || s.length() == 0;
	}

	private static List<Envio> entreFechas(List<Envio> l, Map<String, String> p) {
		String desde = p.get("fcDesde"), hasta = p.get("fcHasta");
		l.removeIf(e -> (!vacio(desde) && e.fecha.compareTo(desde) < 0) || (!vacio(hasta) && e.fecha.compareTo(hasta) > 0));
		return l;
	}

	/** El último documento de cada referencia */
	private static List<Envio> ultimos(List<Envio> l) {
		Map<String, Envio> m = new LinkedHashMap<String, Envio>();
		for (Envio e : l) m.put(e.tipo + "|" + e.referencia, e);
		return new ArrayList<Envio>(m.values());
	}

	private Envio porId(String id) {
		for (Envio e : envios) if (String.valueOf(e.id).equals(id)) return e;
		return null;
	}

	private static byte[] registros(List<Envio> l) {
		StringBuffer r = new StringBuffer();
		for (Envio e : l) {
			String id = String.valueOf(e.id);
			boolean aprobado = e.estado.equals("Aprobado");
			r.append(registro("nroRef", e.referencia, "tpDoc", e.tipo, "estado", e.estado, "codEstado", aprobado ? "2" : "3",
				"idServ", id, "idImagen", id, "fecha", e.fecha, "fcAceptacion", aprobado ? e.fecha : "", "fcEfectiva", e.fecha,
				"nroRefOrig", e.referencia, "version", e.version, "nmNave", "", "tipoAccion", e.accion,
				"situacion", aprobado ? "" : e.motivo, "usuario", e.usuario, "docRef", ""));
		}
		return consulta(r.toString());
	}

	private static String registro(String... pares) {
		StringBuffer r = new StringBuffer("<registro");
		for (int i = 0; i < pares.length; i += 2) r.append(" ").append(pares[i]).append("=\"").append(esc(pares[i + 1])).append("\"");
		return r.append("/>").toString();
	}

	private static byte[] consulta(String registros) {
		return comprime("<consulta><Registros>" + registros + "</Registros></consulta>");
	}

	/** Lista a#b#c;a#b#c; con los campos de las filas */
	private static byte[] lista(List<String[]> filas) {
		StringBuffer r = new StringBuffer();
		for (String[] f : filas) r.append(String.join("#", Arrays.copyOfRange(f, 1, f.length))).append(";");
		return comprime(r.toString());
	}

	private static byte[] comprime(String texto) {
		Deflater d = new Deflater();
		d.setInput(texto.getBytes(StandardCharsets.UTF_8));
		d.finish();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		while (!d.finished()) bos.write(buf, 0, d.deflate(buf));
		return bos.toByteArray();
	}

	/** Las filas de la tabla cuyo campo n es valor (todas si valor es null) */
	private List<String[]> filas(String tabla, int n, String valor) {
		List<String[]> ret = new ArrayList<String[]>();
		for (String[] f : filas) if (f[0].equals(tabla) && (valor == null || f[n].equals(valor))) ret.add(f);
		return ret;
	}

	private String[] fila(String tabla, int n, String valor) {
		List<String[]> l = filas(tabla, n, valor);
		return l.isEmpty() ? null : l.get(0);
	}

	private static String primero(Map<String, String> p, String... nombres) {
		for (String n : nombres) if (p.containsKey(n)) return p.get(n);
		return null;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static List<Element> hijos(Element padre) {
		List<Element> ret = new ArrayList<Element>();
		for (Node n = padre.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) ret.add((Element) n);
		return ret;
	}

	public static void main(String[] args) throws Exception {
		int puerto;
		if (args.length > 0) {
			puerto = Integer.parseInt(args[0]);
		} else {
			String conf = new String(Files.readAllBytes(new File("conf/datos-servidor.xml").toPath()), StandardCharsets.UTF_8);
			Matcher m = Pattern.compile("servidor=\"[^\"]*:(\\d+)\"").matcher(conf);
			puerto = m.find() ? Integer.parseInt(m.group(1)) : 8085;
		}
		ServidorAduana s = new ServidorAduana(new File("stubs/aduana/datos.txt"));
		System.out.println("Servidor de prueba de Aduanas (stand-in) en http://localhost:" + s.inicia(puerto));
	}
}
