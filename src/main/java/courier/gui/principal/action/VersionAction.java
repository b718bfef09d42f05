package courier.gui.principal.action;

/**
 * Datos de la versión de SIDECO y del servicio SOAP que usa.
 */
public class VersionAction {

	private static final String NIVEL = "1";
	private static final String MOD = "0";
	private static final String CORR = "0";

	public static String getNivel() { return NIVEL; }
	public static String getMod() { return MOD; }
	public static String getCorr() { return CORR; }

	/** Texto de la versión que se muestra en el título de las ventanas */
	public static String getTpVersion() { return "v" + NIVEL + "." + MOD + "." + CORR; }

	/** Estado de la versión, enviado al servidor al consultar por versiones nuevas */
	public static String getEstado() { return "PRODUCCION"; }

	/** Ruta del servicio, agregada a la url del servidor */
	public static String getServiceName() { return "/soap/servlet/rpcrouter"; }

	/** URI del servicio SOAP */
	public static String getUri() { return "urn:sideco"; }
}
