/*
 * Integration tests that send documents with Start and process the replies against a
 * ServidorAduana started once for the class and fed from stubs/aduana/datos.txt. Each test builds
 * its own home with HomePrueba, rewrites privados.xml with the password to use and runs Start.main
 * on that home before calling procesaEntrada or procesaPendientes. Results are read back from
 * mensajes, xml/enviados, xml/terminados, xml/rechazados and xml/respuestas. Two tests replace
 * start.serverSoap with a ServidorSOAP subclass to force a failed download or an approval without
 * a server id.
 */
package sms.soap;

import static org.junit.Assert.*;

import java.io.File;
import java.time.LocalDate;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;
import aduana.ServidorAduana;

/**
 * Envío de la carpeta de salida y proceso de las respuestas, con el servidor de prueba (stubs/).
 */
public class ProcesaTest {

	private static ServidorAduana servidor;
	private static int puerto;
	private static Shell shell;

	@BeforeClass
	public static void inicia() throws Exception {
		servidor = new ServidorAduana(new File("stubs/aduana/datos.txt"));
		// Port 0 is passed and the port in use is returned, then written into every test home.
		puerto = servidor.inicia(0);
		// procesaEntrada takes a Shell, so one on the default Display serves all tests.
		shell = new Shell(Display.getDefault());
	}

	@AfterClass
	public static void detiene() {
		// Disposing the Display also disposes the shared shell.
		shell.getDisplay().dispose();
		servidor.detiene();
	}

	private static Start start(String home, String clave) throws Exception {
		// privados.xml is rewritten before Start.main so this Start runs with the given password.
		new Config(home).creaPrivados("COURIER1", clave);
		Start s = new Start();
		s.main(new String[] { home });
		return s;
	}

	private static void guia(String home, String nombre, String referencia) throws Exception {
		HomePrueba.escribe(new File(home, "mensajes/" + nombre),
			"<GUIA version=\"1.0\" numero-referencia=\"" + referencia + "\"><bultos><bulto peso=\"2\"/></bultos></GUIA>");
	}

	@Test
	public void enviaLaCarpetaDeSalida() throws Exception {
		String home = HomePrueba.crea(puerto, "COURIER1", "clave1");
		guia(home, "ADUANA-GUIA-1.0-600.xml", "600");
		guia(home, "ADUANA-GUIA-1.0-601.xml", "601");

		// With a wrong password nothing is sent: the result is 0 and both files stay in mensajes.
		assertEquals(0, start(home, "otra").procesaEntrada(shell));
		assertEquals(2, new File(home, "mensajes").list().length);

		// With the right password the result is 1 and the folder is emptied; each file lands in
		// xml/enviados under its own name, with a Control item naming the server and id-sender
		// built from version 1.0.0.
		assertEquals(1, start(home, "clave1").procesaEntrada(shell));
		assertEquals(0, new File(home, "mensajes").list().length);
		for (String ref : new String[] { "600", "601" }) {
			documentWrapper enviado = new documentWrapper(new File(home, "xml/enviados/ADUANA-GUIA-1.0-" + ref + ".xml"));
			assertEquals("Enviado al servidor ADUANA", enviado.getContainer("Control").getItem(0).getAttribute("operacion"));
			assertEquals("sideco1.0.0", enviado.getAttribute("id-sender"));
		}
	}

	@Test
	public void procesaPendientesAprobadoYRechazado() throws Exception {
		String home = HomePrueba.crea(puerto, "COURIER1", "clave1");
		Start start = start(home, "clave1");
		guia(home, "ADUANA-GUIA-1.0-700.xml", "700");
		start.procesaEntrada(shell);
		// After processing, the approved document leaves enviados for terminados with a server id,
		// today's acceptance date, its bultos intact and a second Control item; the reply is kept
		// as respuesta-1.
		start.procesaPendientes();

		File terminado = new File(home, "xml/terminados/ADUANA-GUIA-1.0-700.xml");
		documentWrapper doc = new documentWrapper(terminado);
		assertNotNull(doc.getLongAttribute("id-documento-servidor"));
		assertEquals(LocalDate.now().toString(), doc.getAttribute("fecha-aceptacion"));
		assertEquals("2", doc.getContainer("bultos").getItem(0).getAttribute("peso"));
		AttrContainer control = doc.getContainer("Control");
		assertEquals(2, control.size());
		assertEquals("Aprobado", control.getItem(1).getAttribute("estado"));
		assertEquals("Aprobado", new documentWrapper(new File(home, "xml/respuestas/respuesta-1-ADUANA-GUIA-1.0-700.xml")).getAttribute("Estado"));
		assertEquals(0, new File(home, "xml/enviados").list().length);

		// A second send of reference 700, with action I, is answered as rejected: it goes to
		// rechazados without a server id and with error details, the approved file stays and the
		// reply counter moves to respuesta-2.
		guia(home, "ADUANA-GUIA-1.0-I-700.xml", "700");
		start.procesaEntrada(shell);
		start.procesaPendientes();
		documentWrapper rechazado = new documentWrapper(new File(home, "xml/rechazados/ADUANA-GUIA-1.0-700.xml"));
		assertNull(rechazado.getAttribute("id-documento-servidor"));
		ContainerItem respuesta = rechazado.getContainer("Control").getItem(1);
		assertEquals("Rechazado", respuesta.getAttribute("estado"));
		assertEquals("Error", respuesta.getContainer("Detalles").getItem(0).getAttribute("tipo"));
		assertTrue(terminado.exists());
		assertTrue(new File(home, "xml/respuestas/respuesta-2-ADUANA-GUIA-1.0-700.xml").exists());
	}

	@Test
	public void descargaFallidaDejaElDocumentoPendiente() throws Exception {
		String home = HomePrueba.crea(puerto, "COURIER1", "clave1");
		Start start = start(home, "clave1");
		guia(home, "ADUANA-GUIA-1.0-800.xml", "800");
		start.procesaEntrada(shell);
		// The download is forced to fail; the exception must reach the caller and the document
		// stay in enviados with only its send item, never reaching terminados.
		start.serverSoap = new ServidorSOAP(new Config(home).getUrl(), false) {
			public documentWrapper getXMLDocumento(String user, String password, Documento documento) throws Exception {
				throw new Exception("sin red");
			}
		};
		try {
			start.procesaPendientes();
			fail("el error de la descarga no llega a quien procesa los pendientes");
		} catch (Exception e) {
			assertEquals("sin red", e.getMessage());
		}
		assertFalse(new File(home, "xml/terminados/ADUANA-GUIA-1.0-800.xml").exists());
		documentWrapper pendiente = new documentWrapper(new File(home, "xml/enviados/ADUANA-GUIA-1.0-800.xml"));
		assertEquals(1, pendiente.getContainer("Control").size());
	}

	@Test
	public void aprobadoSinIdDelServidorNoDetieneLosDemas() throws Exception {
		String home = HomePrueba.crea(puerto, "COURIER1", "clave1");
		Start start = start(home, "clave1");
		guia(home, "ADUANA-GUIA-1.0-900.xml", "900");
		guia(home, "ADUANA-GUIA-1.0-901.xml", "901");
		start.procesaEntrada(shell);
		// Every query answers Aprobado without id-documento-servidor; both documents end in
		// rechazados, so the first such reply does not stop processing of the second.
		start.serverSoap = new ServidorSOAP(new Config(home).getUrl(), false) {
			public documentWrapper consultaDocumento(Documento documento, String user, String password) throws Exception {
				return new documentWrapper("<respuesta Estado=\"Aprobado\" Mensaje=\"Documento aprobado\"/>");
			}
		};
		start.procesaPendientes();
		assertEquals(0, new File(home, "xml/enviados").list().length);
		assertEquals(2, new File(home, "xml/rechazados").list().length);
	}
}
