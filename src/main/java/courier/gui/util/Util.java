package courier.gui.util;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

import ProcesadorDocumentos.XMLHelpers.documentWrapper;

public class Util {

	/**
	 * Retorna el directorio home del programa: el directorio de trabajo
	 */
	public static String getPATH() {
		// Depends on the directory the program was launched from.
		return System.getProperty("user.dir");
	}

	/**
	 * Centra la ventana en el monitor principal
	 */
	public static void centraVentana(Shell shell) {
		Rectangle bounds = shell.getDisplay().getPrimaryMonitor().getBounds();
		Rectangle rect = shell.getBounds();
		// Offsets go negative when the window is larger than the primary monitor.
		shell.setLocation(bounds.x + (bounds.width - rect.width) / 2, bounds.y + (bounds.height - rect.height) / 2);
	}

	/**
	 * Retorna el primer registro (Hashtable) de un resultado del servidor, o null si no hay
	 */
	private static Hashtable primerRegistro(Vector datos) {
		// Null or empty data, or data with no Hashtable, gives null.
		for (int i = 0; datos != null && i < datos.size(); i++)
			if (datos.get(i) instanceof Hashtable) return (Hashtable) datos.get(i);
		return null;
	}

	/**
	 * Graba los datos del emisor en conf/emisor.xml
	 * @param datosEmisor resultado de Start.getDatosEmisor()
	 */
	public static void creaEmisorConf(Vector datosEmisor) throws Exception {
		Hashtable emisor = primerRegistro(datosEmisor);
		// With no record nothing is written and any existing emisor.xml stays.
		if (emisor == null) return;
		try {
			documentWrapper doc = new documentWrapper("emisor", "1.0");
			for (Enumeration e = emisor.keys(); e.hasMoreElements();) {
				String nombre = (String) e.nextElement();
				// A non-String value throws ClassCastException; a key named "version" overwrites
				// "1.0".
				doc.setAttribute(nombre, (String) emisor.get(nombre));
			}
			// The conf directory must already exist, or FileOutputStream fails.
			doc.saveToFile(new File(getPATH() + "/conf/emisor.xml"));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Avisa al usuario si el servidor informa una versión más nueva que nivel.mod.corr
	 * @param datosSoftware resultado de Start.getDatosSoftware()
	 */
	public static void verificaVersionSistema(Shell shell, int nivel, int mod, int corr, Vector datosSoftware, String estado) {
		Hashtable version = primerRegistro(datosSoftware);
		if (version == null) return;
		// A missing field makes parseInt(null) throw NumberFormatException.
		int n = Integer.parseInt((String) version.get("nivel"));
		int m = Integer.parseInt((String) version.get("modificaciones"));
		int c = Integer.parseInt((String) version.get("correcciones"));
		// Compares level, then modifications, then corrections: running 1.0.0, a server 1.0.1
		// notifies and 0.9.9 does not.
		if (n > nivel || (n == nivel && (m > mod || (m == mod && c > corr)))) {
			MessageBox msg = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.YES);
			msg.setText("SIDECO");
			msg.setMessage("Existe una nueva versión de SIDECO disponible: " + n + "." + m + "." + c + " (" + estado + ")");
			msg.open();
		}
	}

	/**
	 * Da formato a un rut: "12345678K" o "12345678-k" como "12.345.678-K"
	 */
	public static String formateaRut(String rut) {
		// "12.345.678-k" becomes "12345678K"; an empty rut makes the next substring throw.
		String limpio = rut.replace(".", "").replace("-", "").trim().toUpperCase();
		String cuerpo = limpio.substring(0, limpio.length() - 1);
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < cuerpo.length(); i++) {
			// A dot goes before each position with a multiple of 3 digits left: for 8 digits,
			// before i=2 and i=5, giving 12.345.678.
			if (i > 0 && (cuerpo.length() - i) % 3 == 0) ret.append(".");
			ret.append(cuerpo.charAt(i));
		}
		return ret.append("-").append(limpio.charAt(limpio.length() - 1)).toString();
	}
}
