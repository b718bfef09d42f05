/*
 * Models one XML document of the SMS service. It is built either from a file whose name holds
 * server code, document type, version, an optional action letter and a reference number, or from a
 * TipoDocumento plus an already parsed XML wrapper. The XML is loaded on first use by getDocXML
 * and cached in docXML, and the other methods read and change it through that cache.
 * getNombreArchivo rebuilds a file name from the fields and XML attributes, and the two static
 * transforms swap characters listed in conv for ".(code)." sequences and back.
 */
package sms.soap;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.Vector;

public class Documento
{

	private File archivoOrigen = null;
	private documentWrapper docXML = null;
	private String codigoServidor;
	private String codigoTipoDocumento;
	private String numeroReferencia; //id (numero referencia del documento)
	private String version;
	private String tipoAccion = null;


	private TipoDocumento tipoDocumento = null;
	private CarpetaDoc enCarpeta = null;

	public Documento(File archivo, CarpetaDoc enCarpeta)
		throws Exception
	{
		archivoOrigen = archivo;

		//Se parsea el nombre del archivo
		//..para sacar los datos identificadores
		String nombreSinExtension = archivo.getName().substring(0, archivo.getName().length() - 4);
		// For "S1-FAC-2-M-123.xml" the tokens give server S1, type FAC, version 2, action M and
		// reference 123.
		StringTokenizer stok = new StringTokenizer(nombreSinExtension, "-");
		int i = 0;
		String acciones = "IMANV";
		while (stok.hasMoreTokens())
		{
			// The counter stops at 5, which has no case, so tokens after the reference are
			// ignored.
			i = (i >= 5) ? 5 : i + 1;
			String t = stok.nextToken();
			switch (i)
			{
			case 1 :
				codigoServidor = t;
				break;
			case 2 :
				codigoTipoDocumento = t;
				break;
			case 3 :
				version = t;
				break;
			case 4 :
				// A single letter from acciones in fourth place is the action, and the next token,
				// if any, is the reference; "S1-FAC-2-N" leaves the reference null.
				if (t != null && t.length() == 1 && acciones.indexOf(t) >= 0)
				{
					//Si la letra es I,M,A,N,V (indicadores de la accion)
					tipoAccion = t;
					if (stok.hasMoreTokens())
						t = stok.nextToken();
					else t = null;
				}
				if (t != null) numeroReferencia = t;
				break;
			}
		}
		if (numeroReferencia != null)
			numeroReferencia = Documento.transformaNombreArchivoANumeroRef(numeroReferencia);
	 	// Fewer than four tokens means the name has no reference position.
	 	if (i < 4) throw new Exception("\tEl nombre del archivo '" + archivo.getName() + "' esta mal formado");
	 	Config conf = new Config(Start.sms_home);
	 	if (conf == null) throw new Exception("\tNo se encuentra el servidor " + codigoServidor);
	 	// The type is looked up by code and version in the configuration read from Start.sms_home.
	 	tipoDocumento = conf.getTipoDocumento(codigoTipoDocumento, version, conf.getDoc());
	 	if (tipoDocumento == null) throw new Exception("\tNo se encuentra el tipo de documento " + codigoTipoDocumento + " version " + version + " en el servidor " + codigoServidor);
	 	this.enCarpeta = enCarpeta;
	}

	public Documento(TipoDocumento tipoDoc, documentWrapper XML)
	{
		if (tipoDoc == null) throw new IllegalArgumentException("No se encuentra el tipo de documento " + XML.getDocType() + " version " + XML.getVersion());
		tipoDocumento = tipoDoc;
		codigoServidor = tipoDoc.getNombreServidor();
		codigoTipoDocumento = tipoDoc.getCodigo();
		version = tipoDoc.getVersion();
		String numero = XML.getAttribute("numero-referencia");
		// "[ref]" marks a document without a reference; getNombreArchivo later replaces it with a
		// new number.
		if (numero == null || numero.length() == 0) numero = "[ref]";
		numeroReferencia = numero;
		docXML = XML;
	}

	public Documento(Config c, documentWrapper XML)
	{
		// A type not found for the XML's doc type and version reaches the IllegalArgumentException
		// above.
		this(c.getTipoDocumento(XML.getDocType(), XML.getVersion()), XML);
	}

	public String getFileSrc( )
	{
		return archivoOrigen.getName();
	}

	/**
	 * Reads the source file only while nothing is cached; with neither XML nor file it returns
	 * null.
	 */
	public documentWrapper getDocXML()
		throws Exception
	{
		if (docXML != null)
			return docXML;
		try
		{
			if (archivoOrigen != null)
				docXML = new documentWrapper(archivoOrigen);
		}
		catch(Exception E)
		{
			throw new Exception("\tEl archivo con el documento XML esta mal formado:\n" + E.getMessage());
		}
		return docXML;
	}

	/**
	 * Con esta funcion, se agrega el control (fecha y hora, operacion y estado hasta el momento) y el container de detalles para el control.
	 */
	public AttrContainer agregaItemControl(String operacion, String estado)
		throws Exception
	{
		// The Control container is reused if present, so each call appends one more timestamped
		// item, and the caller fills the returned Detalles container.
		AttrContainer cntControl = getDocXML().getContainer("Control", "item-control");
		if (cntControl == null) cntControl = getDocXML().addContainer("Control", "item-control");
		ContainerItem itemControl = cntControl.addItem();
		itemControl.setAttribute("fecha-hora-local", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
		if (operacion != null) itemControl.setAttribute("operacion", operacion);
		if (estado != null) itemControl.setAttribute("estado", estado);
		return itemControl.addContainer("Detalles", "detalle");
	}

	public String getNumeroReferencia()
	{
		return numeroReferencia;
	}

	/**
	 * Decodes ".(code)." back to the character with that code, so "A.(47).B" becomes "A/B"; a
	 * non-numeric code returns a fixed error text instead.
	 */
	public static String transformaNombreArchivoANumeroRef(String nombreArchivo)
	{
		StringBuffer ret = new StringBuffer("");
		int i = 0;
		int p = nombreArchivo.indexOf(".(");
		while (p >= 0)
		{
			ret.append(nombreArchivo.substring(i, p));
			int p2 = nombreArchivo.indexOf(").", p);
			if (p2 > 0)
			{
				// Scanning resumes just past ")." so the decoded sequence is not copied again.
				i = p2 + 2;
				String stCod = nombreArchivo.substring(p + 2, p2);
				try
				{
					int cod = Integer.valueOf(stCod);
					char c = (char)cod;
					ret.append(c);
				} catch (Exception E)
				{
					E.printStackTrace();
					return "NOMBRE DE ARCHIVO INVALIDO";
				}
			}
			else
			{
				//Secuencia sin cerrar: el resto se copia tal cual
				i = p;
				break;
			}
			p = nombreArchivo.indexOf(".(", i);
		}
		ret.append(nombreArchivo.substring(i));
		return ret.toString();
	}

	/**
	 * Has side effects: an XML reference overrides the field, and an empty or "[ref]" reference
	 * draws the type's next number and is written back into the XML.
	 */
	public String getNombreArchivo()
	{
		String accion = null;
		try
		{
			//1- Se obtiene el numero de referencia
			String nuevoNumeroReferencia = getDocXML().getAttribute("numero-referencia");
			if (nuevoNumeroReferencia != null)
				numeroReferencia = nuevoNumeroReferencia;
			//2- Si viene vacio, se le pone un numero
			if (numeroReferencia == null || numeroReferencia.length() == 0 || numeroReferencia.equals("[ref]"))
			{
				numeroReferencia = String.valueOf(getTipoDocumento().siguienteNumero());
				getDocXML().setAttribute("numero-referencia", numeroReferencia);
			}
			//3- Se obtiene el tipo de accion
			if (getDocXML().getAttribute("tipo-accion") != null)
				accion = getDocXML().getAttribute("tipo-accion");
			// Action "I" counts as a first send and is left out of the name, like a missing
			// action.
			if (accion != null && accion.equals("I")) accion = null;
		} catch (Exception E) { E.printStackTrace(); }
		//campos extra
		String infoExtra = null;
		if (accion == null)
		{
			// Extra attributes are added only without an action; each becomes "(value)", or "(3
			// linea)" style when the name is a container with three items, or "{name ?}" when
			// lookup fails.
			Vector atributosExtra = getTipoDocumento().getAtributosExtra();
			if (atributosExtra != null && atributosExtra.size() > 0)
			{
				for (int i=0;i<atributosExtra.size(); i++)
				{
					String nombre = (String) atributosExtra.elementAt(i);
					String valor = null;
					try
					{
						valor = getDocXML().getAttribute(nombre);
						if (valor == null)
						{
							valor = getDocXML().getContainer(nombre).size() + " " + nombre;
						}
					} catch (Exception E) { valor = null; }
					if (valor == null) valor="{"+nombre+" ?}";
					valor = "(" + valor + ")";
					if (infoExtra == null) infoExtra = valor;
					else infoExtra = infoExtra + "-" + valor;
				}
			}
		}
		String numRef = transformaNumeroRefANombreArchivo(numeroReferencia);
		// Example: S1, FAC, version 2, no action, reference "12/3" gives "S1-FAC-2-12.(47).3.xml";
		// escaping '-' keeps the reference one token when the name is parsed again.
		return codigoServidor + "-" + codigoTipoDocumento + "-" + version + (accion == null ? "" : "-" + accion) + "-" + numRef + (infoExtra == null || infoExtra.trim().length() <= 0 ? "" : "-" + infoExtra) + ".xml";
	}

	/**
	 * Each character in conv becomes ".(code)." from its char value, so '-' turns into ".(45).",
	 * which transformaNombreArchivoANumeroRef reverses.
	 */
	public static String transformaNumeroRefANombreArchivo(String numeroRef)
	{
		StringBuffer ret = new StringBuffer("");
		for (int i=0; i<numeroRef.length(); i++)
		{
			char c = numeroRef.charAt(i);
			boolean convertido = false;
			for(int j=0; j<conv.length; j++)
			{
				if (c==conv[j])
				{
					convertido = true;
					String conversion =".("+(int)c+").";
					ret.append(conversion);
					break;
				}
			}
			if (convertido==false)
			{
				ret.append(c);
			}
		}
		return ret.toString();
	}

	/**
	 * True when tipo-accion is missing or "I"; any other action, or an XML load error, gives
	 * false.
	 */
	public boolean esPrimerEnvio()
	{
		try
		{
			String tipoAccion = getDocXML().getAttribute("tipo-accion");
			if (tipoAccion != null && tipoAccion.equals("I") == false) return false;
		} catch(Exception E)
		{
			E.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * Characters escaped in reference numbers so they can sit inside a file name.
	 */
	private static char[] conv = { '-', '/', '*', '+', '?', ':', '\\', '=', ',', ';', '\'', '\"', '[', ']', '<', '>', '%', '&' };

	public TipoDocumento getTipoDocumento()
	{
		return tipoDocumento;
	}

	public String getVersionTipoDocumento()
	{
		return version;
	}

	public String getCodigoTipoDocumento()
	{
		return codigoTipoDocumento;
	}

	public File getArchivoOrigen( )
	{
		return archivoOrigen;
	}

	public void setArchivoOrigen(File archivo)
	{
		archivoOrigen = archivo;
	}

	public void setCarpeta(CarpetaDoc enCarpeta)
	{
		this.enCarpeta = enCarpeta;
	}

	public String getCodigoServidor( )
	{
		return codigoServidor;
	}

	public CarpetaDoc getCarpeta( )
	{
		return enCarpeta;
	}

}
