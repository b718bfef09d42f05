/*
 * Drives the Start client end to end against the in-process ServidorAduana stub, so every
 * expectation here follows from the stub's rules and the rows of stubs/aduana/datos.txt. The
 * @BeforeClass method starts the stub on a free loopback port and logs the shared start in as
 * COURIER1. It then submits two GUIA documents with reference 500, which the stub's recibe numbers
 * 1 and 2 and judges approved and rejected. Later tests only read state, except the login tests,
 * which build their own Start objects. Vectors returned by Start hold one entry ahead of the
 * server's records, so records begin at index 1.
 */
package sms.soap;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.Deflater;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ProcesadorDocumentos.XMLHelpers.documentWrapper;
import aduana.ServidorAduana;
import courier.gui.principal.Principal;
import courier.gui.util.Util;

/**
 * Los trabajos de Start con el servidor, a través del servidor de prueba (stubs/).
 */
public class ServidorTest {

	/**
	 * Created once per class; its in-memory document list is shared by every test and is filled
	 * only by the setup submissions.
	 */
	private static ServidorAduana servidor;
	private static int puerto;
	private static String home;
	/**
	 * Already logged in as COURIER1; the query tests reuse it.
	 */
	private static Start start;
	private static final String HOY = LocalDate.now().toString();

	@BeforeClass
	public static void iniciaServidor() throws Exception {
		servidor = new ServidorAduana(new File("stubs/aduana/datos.txt"));
		// Port 0 makes HttpServer bind any free port, and inicia reports the bound one so homes
		// can point to it.
		puerto = servidor.inicia(0);
		home = HomePrueba.crea(puerto, "COURIER1", "clave1");
		start = new Start();
		start.main(new String[] { home });
		// un documento aprobado y otro rechazado por repetir su referencia
		for (String nombre : new String[] { "ADUANA-GUIA-1.0-500.xml", "ADUANA-GUIA-1.0-I-500.xml" }) {
			Documento d = HomePrueba.documento(home, "mensajes", nombre, "<GUIA version=\"1.0\" numero-referencia=\"500\"/>");
			start.serverSoap.enviaDocumento(d, "COURIER1", "clave1");
		}
	}

	@AfterClass
	public static void detieneServidor() {
		servidor.detiene();
	}

	/** Los pasos de SIDECOv10.inicio con un usuario y clave */
	private static Start ingresa(String home, String login, String clave) throws Exception {
		Config config = new Config(home);
		config.creaPrivados(login, clave);
		config.creaDatosServidor("", "", "", "");
		Start s = new Start();
		s.main(new String[] { home, null, null });
		return s;
	}

	/**
	 * Each record is a Hashtable keyed by the attribute names the stub writes, such as estado or
	 * idServ.
	 */
	private static Hashtable registro(Vector v, int i) {
		return (Hashtable) v.get(i);
	}

	@Test
	public void ingresoSegunUsuarioYServidor() throws Exception {
		String dir = HomePrueba.crea(puerto, "USUARIO", "");
		Start s = ingresa(dir, "COURIER1", "clave1");
		// A correct COURIER1 password gives 1, a wrong one gives 0 with "error" at index 0 of
		// getPaises, and COURIER2 gives 3.
		assertEquals(1, s.isUserValido());
		// user.dir is a JVM-wide property, so it is restored in finally before any later test
		// runs.
		String userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", dir);
		try {
			Util.creaEmisorConf(s.getDatosEmisor());
		} finally {
			System.setProperty("user.dir", userDir);
		}
		documentWrapper emisor = new documentWrapper(new File(dir, "conf/emisor.xml"));
		// The stub's getInfoEmisor fills these values from columns 4 to 9 of the user's row in
		// datos.txt.
		assertEquals("Courier Andino Ltda", emisor.getAttribute("nombre"));
		assertEquals("76543210-K", emisor.getAttribute("valorId"));

		Start mala = ingresa(dir, "COURIER1", "otra");
		assertEquals(0, mala.isUserValido());
		assertEquals("error", mala.getPaises().get(0));
		assertEquals(3, ingresa(dir, "COURIER2", "clave2").isUserValido());

		// un ingreso con proxy y luego uno sin proxy, como al vaciar el campo del proxy
		new Start().main(new String[] { "-p", dir, null });
		// Expects a -p run to leave nothing that blocks this later login, which runs without a
		// proxy.
		assertEquals(1, ingresa(dir, "COURIER1", "clave1").isUserValido());

		int cerrado;
		// Closing the socket in try-with-resources leaves a port with no listener, so the login
		// below cannot connect and must report 2.
		try (ServerSocket ss = new ServerSocket(0)) { cerrado = ss.getLocalPort(); }
		assertEquals(2, ingresa(HomePrueba.crea(cerrado, "USUARIO", ""), "COURIER1", "clave1").isUserValido());
	}

	@Test
	public void erroresAlIngresarSeInforman() throws Exception {
		String dir = HomePrueba.crea(puerto, "COURIER1", "clave1");
		ServidorSOAP conProxy = new ServidorSOAP("http://localhost:" + puerto, true);
		conProxy.setProxyHost("localhost");
		// The bad port must raise its own error message rather than a generic connection failure.
		conProxy.setProxyPort("abc");
		try {
			conProxy.consultaDocumento(HomePrueba.documento(dir, "mensajes", "ADUANA-GUIA-1.0-900.xml", "<GUIA version=\"1.0\"/>"), "COURIER1", "clave1");
			fail();
		} catch (Exception e) {
			assertEquals("El puerto del proxy no es un número: abc", e.getMessage());
		}

		Vector datos = new Vector();
		Hashtable emisor = new Hashtable();
		emisor.put("nombre", "Courier Andino Ltda");
		datos.add(emisor);
		String userDir = System.getProperty("user.dir");
		// Pointing user.dir at a directory that does not exist makes writing conf/emisor.xml fail,
		// and the test requires an exception.
		System.setProperty("user.dir", dir + "/no-existe");
		try {
			Util.creaEmisorConf(datos);
			fail("no avisa que no grabó conf/emisor.xml");
		} catch (Exception e) {
		} finally {
			System.setProperty("user.dir", userDir);
		}

		try {
			new Start().main(new String[] { dir + "/no-existe" });
			fail("no avisa que no pudo leer la configuración");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("no existe"));
		}
	}

	@Test
	public void tablasDelServidor() throws Exception {
		HomePrueba.crea(puerto, "COURIER1", "clave1");
		// The static transport mode makes getPaises answer from the stub's terrestrial or air
		// country table, which hold 3 and 4 entries here.
		Principal.setViaTransporte("terrestre");
		Vector terrestres = start.getPaises();
		Principal.setViaTransporte("aereo");
		Vector aereos = start.getPaises();
		assertEquals(3, terrestres.size());
		assertEquals("Argentina", registro(terrestres, 2).get("pais"));
		assertEquals(4, aereos.size());
		assertEquals("Peru", registro(aereos, 2).get("pais"));
		assertEquals("PE", registro(aereos, 2).get("cod_pais"));

		Vector iata = start.getIATA("CL");
		assertEquals(3, iata.size());
		assertEquals("IQQ", registro(iata, 2).get("cod_locacion"));
		Vector locaciones = start.getLocaciones("AR");
		assertEquals(2, locaciones.size());
		assertEquals("Cristo Redentor", registro(locaciones, 1).get("locacion"));

		// The stub looks up the codes in the order given, so MIA's record comes after SCL's.
		Vector glosas = start.getGlosasLocacionesIATA("SCL,MIA");
		assertEquals(3, glosas.size());
		assertEquals("Miami", registro(glosas, 2).get("nombreciudad"));

		Vector operadores = start.getOperadores("AEREO");
		assertEquals(3, operadores.size());
		assertEquals("96.512.340-8", registro(operadores, 1).get("rut"));
		assertEquals("76.111.222-K", registro(operadores, 2).get("rut"));

		Vector software = start.getDatosSoftware("SIDECO", "PRUEBA");
		assertEquals(2, software.size());
		assertEquals("1", registro(software, 1).get("modificaciones"));
	}

	/**
	 * The timeout turns a hang on truncated input into a failure.
	 */
	@Test(timeout = 10000)
	public void datosComprimidosMalosDanError() throws Exception {
		// descomprimeDato is private, so it is reached by reflection, and what it throws arrives
		// wrapped in InvocationTargetException.
		Method descomprime = ServidorSOAP.class.getDeclaredMethod("descomprimeDato", byte[].class);
		descomprime.setAccessible(true);
		Deflater deflater = new Deflater();
		deflater.setInput("pais#1#CL;pais#2#PE;".getBytes());
		deflater.finish();
		// 100 bytes is ample for this short input, and largo is the compressed length actually
		// written.
		byte[] comprimido = new byte[100];
		int largo = deflater.deflate(comprimido);
		// Two bad inputs: the first half of a valid zlib stream, and plain bytes that were never
		// compressed.
		for (byte[] malo : new byte[][] { Arrays.copyOf(comprimido, largo / 2), "pais#1#CL;".getBytes() }) {
			try {
				descomprime.invoke(start.serverSoap, (Object) malo);
				fail("sin error para datos incompletos o sin comprimir");
			} catch (InvocationTargetException e) {
				assertTrue(e.getCause().getMessage().startsWith("No se pueden descomprimir"));
			}
		}
	}

	@Test
	public void consultasDeDocumentosTramitados() throws Exception {
		HomePrueba.crea(puerto, "COURIER1", "clave1");
		Vector hist = start.getDocTramitadoHist("500", "GUIA", "1.0");
		// Two stub records, id 1 approved then id 2 rejected, plus the leading entry give 3.
		assertEquals(3, hist.size());
		assertEquals("Aprobado", registro(hist, 1).get("estado"));
		assertEquals("Rechazado", registro(hist, 2).get("estado"));
		String idAprobado = (String) registro(hist, 1).get("idServ");

		assertEquals(3, start.getDocsTramitados(HOY, HOY, "GUIA", "1.0").size());
		// No document is dated in 2000, so only the leading entry remains.
		assertEquals(1, start.getDocsTramitados("2000-01-01", "2000-12-31", "GUIA", "1.0").size());
		Vector rechazados = start.getDocsTramitadosPorEstado(HOY, HOY, "GUIA", "1.0", "Rechazado");
		assertEquals(2, rechazados.size());
		assertEquals("500", registro(rechazados, 1).get("nroRef"));

		// Filtering on idImagen keeps only the approved record: 1 + 1 = 2.
		Vector tramitado = start.getDocTramitado("500", "GUIA", "1.0", idAprobado, "");
		assertEquals(2, tramitado.size());
		assertEquals(HOY, registro(tramitado, 1).get("fcAceptacion"));

		Vector referencias = start.getReferencias(HOY, HOY, "GUIA", "1.0");
		// The stub's ultimos keeps the last document per type and reference, here the rejected
		// one, so 1 + 1 = 2.
		assertEquals(2, referencias.size());
		assertEquals("Rechazado", registro(referencias, 1).get("estado"));
		Vector referencia = start.getReferencia("500", "GUIA", "1.0");
		assertEquals(2, referencia.size());
		assertEquals("COURIER1", registro(referencia, 1).get("usuario"));
	}

	@Test
	public void documentosAprobadoYRechazado() throws Exception {
		HomePrueba.crea(puerto, "COURIER1", "clave1");
		Vector hist = start.getDocTramitadoHist("500", "GUIA", "1.0");
		String idAprobado = (String) registro(hist, 1).get("idServ");
		String idRechazado = (String) registro(hist, 2).get("idServ");

		// The stub's getDocStatus answers "2" when any approved document has that reference and
		// "0" otherwise.
		assertTrue(start.isDocProcesado("500"));
		assertFalse(start.isDocProcesado("999"));

		documentWrapper aprobado = new documentWrapper(start.getXMLDocAprobado(idAprobado));
		assertEquals(idAprobado, aprobado.getAttribute("id-documento-servidor"));
		assertEquals(HOY, aprobado.getAttribute("fecha-aceptacion"));
		// Both documents share type and reference, and the XML returned is the approved one's.
		assertEquals(idAprobado, new documentWrapper(start.getXMLDocAprobadoxId(idRechazado, idAprobado)).getAttribute("id-documento-servidor"));

		documentWrapper rechazado = new documentWrapper(start.getXMLDocRechazado("500", "GUIA", "1.0", ""));
		assertEquals("500", rechazado.getAttribute("numero-referencia"));
		// The stub adds id-documento-servidor and fecha-aceptacion only to approved documents.
		assertNull(rechazado.getAttribute("id-documento-servidor"));
		// The only rejected document has action I, so a filter on M matches nothing and the stub
		// compresses an empty string.
		assertEquals("", start.getXMLDocRechazado("500", "GUIA", "1.0", "M"));

		Vector log = start.getLogDocRechazado("500", "GUIA");
		assertEquals(2, log.size());
		// The motive stored by the stub for the duplicate ends with the reference 500.
		assertTrue(((String) log.get(1)).contains("500"));
	}
}
