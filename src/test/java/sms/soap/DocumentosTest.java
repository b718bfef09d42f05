/*
 * Unit tests for Documento, Config, CarpetaDoc and the split between data and local containers in
 * documentWrapper, each run on a fresh temporary home from HomePrueba. That home declares only
 * GUIA 1.0 and MANIF 2.0 for server ADUANA, so any other type must be rejected. Files are written
 * into home folders and read back to check file-name parsing and building, reference numbering
 * across threads, moves between folders, configuration rewriting and what setXMLOnlyData keeps.
 */
package sms.soap;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import ProcesadorDocumentos.XMLHelpers.documentWrapper;

public class DocumentosTest {

	private String home;

	@Before
	public void preparaHome() throws Exception {
		// Port 1 only appears in the expected server string "localhost:1"; a new home per test
		// keeps counters and folders from leaking between tests.
		home = HomePrueba.crea(1, "COURIER1", "clave1");
	}

	private Documento documento(String carpeta, String nombre, String xml) throws Exception {
		return HomePrueba.documento(home, carpeta, nombre, xml);
	}

	@Test
	public void parseaNombreDeArchivoConYSinAccion() throws Exception {
		// The name splits on "-" into server, type code, type version and reference: ADUANA, GUIA,
		// 1.0, 100.
		Documento d = documento("mensajes", "ADUANA-GUIA-1.0-100.xml", "<GUIA version=\"1.0\" numero-referencia=\"100\"/>");
		assertEquals("ADUANA", d.getCodigoServidor());
		assertEquals("GUIA", d.getCodigoTipoDocumento());
		assertEquals("1.0", d.getVersionTipoDocumento());
		assertEquals("100", d.getNumeroReferencia());
		assertEquals("GUIA", d.getTipoDocumento().getCodigo());

		// With an action the name has a fifth part, M; the "/" of reference AB/12 appears in the
		// name as .(47). and the name is kept exactly as given.
		Documento m = documento("mensajes", "ADUANA-GUIA-1.0-M-AB.(47).12.xml", "<GUIA version=\"1.0\" numero-referencia=\"AB/12\" tipo-accion=\"M\"/>");
		assertEquals("AB/12", m.getNumeroReferencia());
		assertFalse(m.esPrimerEnvio());
		assertEquals("ADUANA-GUIA-1.0-M-AB.(47).12.xml", m.getNombreArchivo());
	}

	@Test(expected = Exception.class)
	public void rechazaTipoDeDocumentoDesconocido() throws Exception {
		// OTRO is not among the home's types, so building from the file name must throw.
		documento("mensajes", "ADUANA-OTRO-1.0-100.xml", "<OTRO version=\"1.0\"/>");
	}

	@Test
	public void rechazaTipoDesconocidoDesdeXML() throws Exception {
		try {
			new Documento(new Config(home), new documentWrapper("<OTRO version=\"1.0\"/>"));
			fail();
		} catch (IllegalArgumentException e) {
			// The message names both code and version of the missing type.
			assertEquals("No se encuentra el tipo de documento OTRO version 1.0", e.getMessage());
		}
	}

	@Test
	public void nombreDeArchivoNumeraReferenciaVaciaYAgregaAtributosExtra() throws Exception {
		// An empty numero-referencia is filled from the type counter: the first document becomes 1
		// and the second 2, the name x or y is not kept, and the number is written back into the
		// XML.
		Documento a = documento("mensajes", "ADUANA-GUIA-1.0-x.xml", "<GUIA version=\"1.0\" numero-referencia=\"\"/>");
		Documento b = documento("mensajes", "ADUANA-GUIA-1.0-y.xml", "<GUIA version=\"1.0\" numero-referencia=\"\"/>");
		assertEquals("ADUANA-GUIA-1.0-1.xml", a.getNombreArchivo());
		assertEquals("ADUANA-GUIA-1.0-2.xml", b.getNombreArchivo());
		assertEquals("2", b.getDocXML().getAttribute("numero-referencia"));

		// MANIF declares extra attributes vuelo and guias: vuelo adds its value in parentheses and
		// guias, a container here, adds its item count, giving -(LA800)-(2 guias).
		Documento m = documento("mensajes", "ADUANA-MANIF-2.0-7.xml",
			"<MANIF version=\"2.0\" numero-referencia=\"7\" vuelo=\"LA800\"><guias><guia/><guia/></guias></MANIF>");
		assertEquals("ADUANA-MANIF-2.0-7-(LA800)-(2 guias).xml", m.getNombreArchivo());

		// Without a file, the server part of the name comes from the configuration, ADUANA.
		Documento desdeXML = new Documento(new Config(home), new documentWrapper("<GUIA version=\"1.0\" numero-referencia=\"300\"/>"));
		assertEquals("ADUANA-GUIA-1.0-300.xml", desdeXML.getNombreArchivo());
	}

	@Test
	public void siguienteNumeroNoSeRepiteEntreHilos() throws Exception {
		final Set<Long> numeros = Collections.synchronizedSet(new HashSet<Long>());
		final List<Exception> errores = Collections.synchronizedList(new ArrayList<Exception>());
		final Config c = new Config(home);
		Thread[] hilos = new Thread[4];
		// Four threads each draw 50 numbers through separate getTipoDocumento lookups; 200
		// distinct values mean no number was handed out twice.
		for (int h = 0; h < hilos.length; h++) {
			hilos[h] = new Thread() { public void run() {
				try {
					for (int k = 0; k < 50; k++) numeros.add(c.getTipoDocumento("GUIA", "1.0").siguienteNumero());
				} catch (Exception e) { errores.add(e); }
			}};
			hilos[h].start();
		}
		for (Thread hilo : hilos) hilo.join();
		assertEquals(errores.toString(), 0, errores.size());
		assertEquals(200, numeros.size());
		// With 200 drawn from a fresh counter, siguienteNumero(false) must answer 201.
		assertEquals(201, c.getTipoDocumento("GUIA", "1.0").siguienteNumero(false));
	}

	@Test
	public void mueveDocumentoConNuevoNombreOSobreescribiendo() throws Exception {
		CarpetaDoc enviados = new CarpetaDoc("enviados", home + "/xml/enviados");
		// enviados already holds a file with the incoming name, plus a file that is not a
		// document.
		HomePrueba.escribe(new File(enviados.getPath(), "ADUANA-GUIA-1.0-100.xml"), "<GUIA version=\"1.0\"/>");
		HomePrueba.escribe(new File(enviados.getPath(), "notas.txt"), "no es documento");

		Documento d = documento("mensajes", "ADUANA-GUIA-1.0-100.xml", "<GUIA version=\"1.0\" numero-referencia=\"100\"/>");
		File origen = d.getArchivoOrigen();
		enviados.mueveDocumento(d);
		// A plain move avoids the clash by prefixing folder name and counter, enviados-1-, removes
		// the source and makes enviados the document's folder.
		assertEquals(new File(enviados.getPath(), "enviados-1-ADUANA-GUIA-1.0-100.xml"), d.getArchivoOrigen());
		assertFalse(origen.exists());
		assertSame(enviados, d.getCarpeta());

		Documento s = documento("mensajes", "ADUANA-GUIA-1.0-100.xml", "<GUIA version=\"1.0\" numero-referencia=\"100\" marca=\"nueva\"/>");
		// With true the existing file of that name is overwritten instead, shown by the new marca
		// attribute.
		enviados.mueveDocumento(s, true);
		assertEquals("nueva", new documentWrapper(new File(enviados.getPath(), "ADUANA-GUIA-1.0-100.xml")).getAttribute("marca"));
		// The folder now has three files, yet two documents, so notas.txt is not counted.
		assertEquals(2, enviados.getNumeroDocumentos());

		assertTrue(enviados.contieneNumeroReferencia(s));
		Documento otro = documento("mensajes", "ADUANA-GUIA-1.0-200.xml", "<GUIA version=\"1.0\" numero-referencia=\"200\"/>");
		assertFalse(enviados.contieneNumeroReferencia(otro));
	}

	@Test
	public void carpetaQueNoSePuedeCrearOFueBorrada() throws Exception {
		CarpetaDoc borrada = new CarpetaDoc("enviados", home + "/xml/borrada");
		// Deleting the directory after construction makes the lookup run on a missing folder; it
		// must answer false rather than throw.
		new File(borrada.getPath()).delete();
		assertFalse(borrada.contieneNumeroReferencia(documento("mensajes", "ADUANA-GUIA-1.0-100.xml", "<GUIA version=\"1.0\"/>")));

		// A path under a regular file cannot become a directory; the constructor only reports it
		// on System.err, so stderr is captured, restored in finally and then searched for the
		// message.
		PrintStream err = System.err;
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		System.setErr(new PrintStream(salida, true));
		try {
			new CarpetaDoc("mala", home + "/conf/privados.xml/mala");
		} finally {
			System.setErr(err);
		}
		assertTrue(salida.toString().contains("No se puede crear el directorio " + home + "/conf/privados.xml/mala"));
	}

	@Test
	public void configLeeYGrabaPrivadosYDatosServidor() throws Exception {
		Config c = new Config(home);
		assertEquals("localhost:1", c.getServer());
		assertEquals("http://localhost:1", c.getUrl());
		assertEquals("ADUANA", c.getNombreServidor());
		assertEquals("COURIER1", c.getUsuario());
		assertEquals("1.0", c.getTipoDocumento("GUIA", "1.0").getVersion());
		// An unknown version of a known code gives null, not an exception.
		assertNull(c.getTipoDocumento("GUIA", "9.9"));

		c.creaPrivados("COURIER2", "clave2");
		// Argument order is port, host, user, password, as the reads below confirm.
		c.creaDatosServidor("3128", "proxy.local", "pu", "pp");
		// A new Config reads the rewritten files; the SOAP connection entry survives the rewrite,
		// so the server stays localhost:1.
		Config leida = new Config(home);
		assertEquals("COURIER2", leida.getUsuario());
		assertEquals("clave2", leida.getPassword());
		assertEquals("proxy.local", leida.getHostProxy());
		assertEquals("3128", leida.getPortProxy());
		assertEquals("pu", leida.getUsuarioProxy());
		assertEquals("pp", leida.getPasswordProxy());
		assertEquals("localhost:1", leida.getServer());
	}

	@Test
	public void grabarSinArchivoDeConfiguracionFalla() throws Exception {
		Config c = new Config(home);
		// Both writers need their existing file; with it deleted each call must throw.
		new File(home, "conf/privados.xml").delete();
		new File(home, "conf/datos-servidor.xml").delete();
		try {
			c.creaPrivados("COURIER2", "clave2");
			fail();
		} catch (Exception e) { }
		try {
			c.creaDatosServidor("3128", "proxy.local", "", "");
			fail();
		} catch (Exception e) { }
	}

	@Test(expected = Exception.class)
	public void configSinHomeFalla() throws Exception {
		new Config(home + "/no-existe");
	}

	@Test
	public void controlYVersionesNoSonDatosDelDocumento() throws Exception {
		Documento d = documento("mensajes", "ADUANA-GUIA-1.0-100.xml",
			"<GUIA version=\"1.0\" numero-referencia=\"100\"><bultos><bulto peso=\"3\"/></bultos></GUIA>");
		// Adds a Control item and then stores the current data as the first version.
		d.agregaItemControl("Enviado", "Pendiente");
		d.getDocXML().activateVersionning();
		assertEquals("Enviado", d.getDocXML().getContainer("Control").getItem(0).getAttribute("operacion"));
		assertEquals(1, d.getDocXML().getContainer("Versiones").size());

		// The data-only text must keep type, version and data containers but drop both local
		// containers.
		documentWrapper datos = new documentWrapper(d.getDocXML().toXMLOnlyData());
		assertEquals("GUIA", datos.getDocType());
		assertEquals("1.0", datos.getVersion());
		assertFalse(datos.existContainer("Control"));
		assertFalse(datos.existContainer("Versiones"));
		assertEquals("3", datos.getContainer("bultos").getItem(0).getAttribute("peso"));

		// Replacing the data with a 1.1 document drops numero-referencia and the old bulto of peso
		// 3, while Control and the stored version are kept.
		d.getDocXML().setXMLOnlyData(new documentWrapper("<GUIA version=\"1.1\" id-documento-servidor=\"9\"><bultos><bulto peso=\"5\"/></bultos></GUIA>"));
		documentWrapper guardado = d.getDocXML();
		// Saving and reloading checks the result survives the file round trip, including the Long
		// parse of id-documento-servidor.
		guardado.saveToFile(d.getArchivoOrigen());
		guardado = new documentWrapper(d.getArchivoOrigen());
		assertEquals(Long.valueOf(9), guardado.getLongAttribute("id-documento-servidor"));
		assertNull(guardado.getAttribute("numero-referencia"));
		assertEquals(1, guardado.getContainer("bultos").size());
		assertEquals("5", guardado.getContainer("bultos").getItem(0).getAttribute("peso"));
		assertEquals("Pendiente", guardado.getContainer("Control").getItem(0).getAttribute("estado"));
		assertEquals("3", guardado.getContainer("Versiones").getItem(0).getContainer("bultos").getItem(0).getAttribute("peso"));
	}

	@Test
	public void agregaItemControlAUnControlVacio() throws Exception {
		// An empty Control has no first item to copy a name from, so the new item must still be
		// named item-control, as the regex checks on the written text.
		Documento d = documento("mensajes", "ADUANA-GUIA-1.0-100.xml", "<GUIA version=\"1.0\" numero-referencia=\"100\"><Control/></GUIA>");
		d.agregaItemControl("Enviado", "Pendiente");
		assertEquals("Enviado", d.getDocXML().getContainer("Control").getItem(0).getAttribute("operacion"));
		assertTrue(d.getDocXML().toString().matches("(?s).*<Control>\\s*<item-control .*"));
	}
}
