/*
 * Client-side driver for a SOAP document service. main parses the arguments, and initStart loads
 * Config from the home directory and builds the ServidorSOAP client. Every public query method
 * then forwards to that client with the configured user and password, so main must run before any
 * of them. procesaEntrada sends XML documents from the home's mensajes folder to the server and
 * moves each one it sends into xml/enviados. procesaPendientes later asks the server about each
 * document there, files it into xml/terminados or xml/rechazados, and saves the server's reply
 * under xml/respuestas. The static fields hold the parsed arguments and are shared by all
 * instances.
 */
package sms.soap;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import courier.gui.principal.action.VersionAction;
import courier.gui.util.BarraEstado;

import java.io.File;
import java.net.InetAddress;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

public class Start extends Thread {

	protected static void p ( String s ){ System.out.println ( s ); } 
	protected static void pe ( String s ){ System.err.println ( s ); }

	/**
	 * Stays null until initStart runs, and every call that reads the user, password or home
	 * directory dereferences it.
	 */
	private Config conf = null;
	/**
	 * Set by initStart and built with use_proxy, so that flag must already hold its final value
	 * when initStart runs.
	 */
	public ServidorSOAP serverSoap = null;
	
	
	public static int time = 0;
	/**
	 * Position of the home directory in the argument array: 0 normally, 1 when the first argument
	 * is -p.
	 */
	public static int indiceHome = 0;
	/**
	 * Home directory passed to Config; main sets it from the arguments just before initStart reads
	 * it.
	 */
	public static String sms_home = null;	

	/**
	 * Static, so a value set by one instance's main is seen by every instance.
	 */
	public static boolean use_proxy = false; 
	
	public Start() {
		super();		
	}
	
	/**
	 * Inicializa la configuración y el cliente SOAP (con proxy si corresponde).
	 */
	private void initStart() throws Exception {		
		try {
			conf = new Config ( sms_home );		
			serverSoap = new ServidorSOAP (conf.getUrl(), use_proxy);
						
			if (use_proxy){
				
				// Proxy settings reach the client only when both host and port are configured; if
				// either is missing, none of the four values is passed.
				if (conf.getHostProxy() != null && conf.getPortProxy() != null) {
					
					//Proxy					
					serverSoap.setProxyHost(conf.getHostProxy());
					serverSoap.setProxyPort(conf.getPortProxy());	
					serverSoap.setProxyUserName(conf.getUsuarioProxy());
					serverSoap.setProxyPassword(conf.getPasswordProxy());
				}
			}
		} catch (Exception E) {
			System.err.println("Error: "+E.getMessage());						
			// Logged and rethrown, so main fails too and conf or serverSoap may be left null.
			throw E;
		}
	}
	

	
	/**
	 * Checks the credentials stored in Config; procesaEntrada treats a result of 1 as valid.
	 */
	public  int isUserValido(){
		return serverSoap.isUserValido(conf.getUsuario(), conf.getPassword());
	}

	public  int isUserValido(String usuario,String clave){
		return serverSoap.isUserValido(usuario, clave);
	}
	
	public  Vector  getDocsTramitados(String fcDesde,String fcHasta,String tpDoc,String version){		
		return serverSoap.getDocsTramitados(conf.getUsuario(), conf.getPassword(), fcDesde, fcHasta, tpDoc, version);
	}

	public  Vector getDocsTramitadosPorEstado(String fcDesde,String fcHasta, String tpDoc,String version, String tpEstado ){
		return serverSoap.getDocsTramitadosPorEstado(conf.getUsuario(), conf.getPassword(), fcDesde, fcHasta, tpDoc, version, tpEstado);
		
	}

	public  Vector getDocTramitado(String nroRef,String tpDoc, String version,String idImagen, String tpAccion){
		return serverSoap.getDocTramitado(conf.getUsuario(), conf.getPassword(), nroRef, tpDoc, version, idImagen, tpAccion);
	}

	public  boolean  isDocProcesado(String nroRef){		
		return serverSoap.isDocProcesado(conf.getUsuario(), conf.getPassword(), nroRef);			
	}

	public  String  getXMLDocAprobado(String idServ){
		return serverSoap.getXMLDocAprobado(conf.getUsuario(), conf.getPassword(), idServ);
	}
	
	public  Vector getReferencias(String fcDesde,String fcHasta, String tpDoc,String version ){
		return serverSoap.getReferencias(conf.getUsuario(), conf.getPassword(), fcDesde, fcHasta, tpDoc, version);
		
	}

	public Vector getReferencia(String nroRef,String tpDoc, String versionTpDoc){
		return serverSoap.getReferencia(conf.getUsuario(), conf.getPassword(), nroRef, tpDoc, versionTpDoc);
	}

	public Vector getDocTramitadoHist(String nroRef,String tpDoc,String versionTpDoc) {
		return serverSoap.getDocTramitadoHist(conf.getUsuario(), conf.getPassword(), nroRef,tpDoc,versionTpDoc);
	}

	public String getXMLDocAprobadoxId(String idServ, String idDoc) {
		return serverSoap.getXMLDocAprobadoxId(conf.getUsuario(), conf.getPassword(), idServ, idDoc);

	}

	public String getXMLDocRechazado(String nroRef,String tpDoc,String versionTpDoc,String tpQueue) {
		return serverSoap.getXMLDocRechazado(conf.getUsuario(), conf.getPassword(), nroRef,tpDoc,versionTpDoc,tpQueue);

	}

	public Vector getLogDocRechazado(String nroRef,String tpDoc) {
		return serverSoap.getLogDocRechazado(conf.getUsuario(), conf.getPassword(), nroRef,tpDoc);
	}

	/**
	 * Retorna tablas
	 * **********************************************************************************
	 */

	public Vector getPaises () {
		// Starts as an empty Vector so that a failed call returns an empty result rather than
		// null. getIATA and getLocaciones do the same, while the other lookups let exceptions
		// propagate to the caller.
		Vector retValue = new Vector();
		try {
			retValue = serverSoap.getPaises(conf.getUsuario(), conf.getPassword());
		} catch (Exception e){
			e.printStackTrace();
		}
		return retValue;
	}
	
	public Vector getIATA (String idPais) {
		Vector retValue = new Vector();
		try {
			retValue = serverSoap.getIATA(conf.getUsuario(), conf.getPassword(),	idPais);
		} catch (Exception e){
			e.printStackTrace();
		}
		return retValue;
	}
	
	public Vector getLocaciones (String idPais) {
		Vector retValue = new Vector();
		try {
			retValue = serverSoap.getLocaciones(conf.getUsuario(), conf.getPassword(), idPais);
		} catch (Exception e){
			e.printStackTrace();
		}
		return retValue;
	}
	
	public Vector getDatosEmisor () {
		return serverSoap.getDatosEmisor(conf.getUsuario(), conf.getPassword()); 
	}

	public Vector getDatosSoftware (String codSoft,String estado) {
		return serverSoap.getDatosSoftware(conf.getUsuario(), conf.getPassword(), codSoft, estado); 
	}
	
	
   public Vector getGlosasLocacionesIATA (String codigosIATA) {
	   return serverSoap.getGlosasLocacionesIATA(conf.getUsuario(), conf.getPassword(), codigosIATA); 
   }
   
   public Vector getOperadores (String tpOp) {
	   return serverSoap.getOperadores(conf.getUsuario(), conf.getPassword(), tpOp); 
   }

		/**
		 * Envía al servidor los documentos de la carpeta de mensajes, con hasta tres
		 * intentos por documento, y los mueve a la carpeta de enviados.
		 * @param parent 
		 * @return 1 si se envió algún documento; si el usuario no es válido, el resultado de la validación
		 * @throws Exception
		 */
		public int procesaEntrada(Composite parent) throws Exception {
						
		// Only a result of 1 lets sending go ahead. For any other result, the server is asked
		// again at the end of the method and that second answer is returned as it is.
		if (isUserValido (conf.getUsuario(), conf.getPassword())==1) {
		
		// Becomes 1 as soon as any document is sent and stays 1 even if later documents fail.
		int envioOk = 0;
		try {							
			CarpetaDoc salida = new CarpetaDoc ("mensajes",conf.getHome()+"/mensajes");
			// Sent documents are moved here, which is the folder procesaPendientes reads from.
			CarpetaDoc pendientes = new CarpetaDoc ("enviados",conf.getHome()+"/xml/enviados");
			Documento [] documentos = salida.getDocumentos ();
						
			if (documentos != null && documentos.length > 0) {
				for (int j = 0; j < documentos.length; j++) {
					if (documentos [ j ] != null) {
					int nr = j + 1;						
						// One modal progress window per document, centred on the primary monitor.
						// For example, a 1920x1080 monitor at 0,0 and the 340x70 shell give x =
						// (1920-340)/2 = 790 and y = (1080-70)/2 = 505.
						final Shell shell = new Shell(parent.getDisplay(), SWT.APPLICATION_MODAL | SWT.CLOSE );
					    shell.setSize(340,70);
					    Monitor primary = shell.getDisplay().getPrimaryMonitor();
					    Rectangle bounds = primary.getBounds();
					    Rectangle rect = shell.getBounds();
					    int x = bounds.x + (bounds.width - rect.width) / 2;
					    int y = bounds.y + (bounds.height - rect.height) / 2;
					    shell.setLocation(x, y);	    
					    shell.setText("Enviando documento...");
					    // Loaded from a path relative to the working directory, and disposed after
					    // the window closes because SWT images hold native resources.
					    Image icono = new Image (parent.getDisplay(),"src/img/logo_ventana_smdt_16px.gif");
					    shell.setImage(icono);
					    
					    BarraEstado be = new BarraEstado(shell, 100);						   
					    be.getPb().setSelection(500);	
					    shell.open();
					    
					    // Up to three attempts, with k = 1, 2, 3. break ends the loop on the first
					    // success; each failure waits three seconds and moves the bar to k*1000.
					    for (int k = 1; k<4;k++) {
						try {
							documentWrapper docXML = documentos[j].getDocXML();									
							// The sender id is built from the version parts and stamped together
							// with the local host before saving, so the file on disk carries the
							// same attributes as the document that is sent.
							docXML.setAttribute("id-sender", "sideco"+VersionAction.getNivel()+"."+VersionAction.getMod()+"."+VersionAction.getCorr());								
							if(InetAddress.getLocalHost() != null){
								docXML.setAttribute("user-host-origen", InetAddress.getLocalHost().toString());
							}else {
								docXML.setAttribute("user-host-origen", "NO_DATA");
							}
							// Written back into the mensajes folder under the document's own name
							// before the send is attempted.
							docXML.saveToFile(new File(conf.getHome()+"/mensajes/"+ documentos[j].getFileSrc()));										
							serverSoap.enviaDocumento(documentos[j],conf.getUsuario(),conf.getPassword());
							p("	"+nr+".- Enviando archivo : "+documentos [ j ].getFileSrc());
							documentos [ j ].agregaItemControl("Enviado al servidor "+conf.getNombreServidor(), null);
							// The move happens only after the send succeeded and a control item
							// was added. A failure earlier in the attempt leaves the file in
							// mensajes for the next attempt or the next run.
							pendientes.mueveDocumento (documentos [ j ],true);							
							envioOk=1;	
							break;	
						} catch (Exception E) {
							pe("	Error enviando documento : "+documentos [ j ].getFileSrc()+"\n\t"+E.getMessage());
							Thread.sleep(3000);
							be.getPb().setSelection(k*1000);
							
						} 								
					} 
					    shell.close();
					    icono.dispose();
					}			
				}
				
			} else p("	No se encontraron archivos en "+salida.getPath());  
		} catch(Exception E) {
			// Errors from the folders or the window end the whole batch but are only logged, and
			// the method still returns envioOk.
			pe(" Error en método procesaEntrda :"+E.getMessage());
		}
		return envioOk;
		}
		return isUserValido (conf.getUsuario(), conf.getPassword());
	}

	/**
	 * Consulta al servidor el estado de cada documento pendiente y lo mueve a
	 * terminados o rechazados según la respuesta, guardando ésta en disco.
	 * @throws Exception el último error de un documento, después de recorrerlos todos
	 */
	public void procesaPendientes () throws Exception {
		
		CarpetaDoc pendientes = new CarpetaDoc ("enviados",conf.getHome()+"/xml/enviados");
		CarpetaDoc terminados = new CarpetaDoc ("terminados",conf.getHome()+"/xml/terminados");
		CarpetaDoc rechazados = new CarpetaDoc ("rechazados",conf.getHome()+"/xml/rechazados");		
		
		Documento [] documentos = pendientes.getDocumentos ();
		// Holds the latest failure. The loop goes on with the next document, and the error is
		// rethrown only after all documents have been tried.
		Exception error = null;
			
		if (documentos != null && documentos.length > 0) {
			
			for (int j = 0; j < documentos.length; j++) {
				
				if (documentos [ j ] != null) {
					
					try {
						
						documentWrapper respuesta = serverSoap.consultaDocumento(documentos[j],conf.getUsuario(),conf.getPassword());
								
						String estado = respuesta.getAttribute("Estado");
						String mensaje = respuesta.getAttribute("Mensaje");
						AttrContainer cntDetallesRecibidos = respuesta.getContainer("Detalles");						
						
						// A missing state, Error or No Procesado only writes a log line and leaves
						// the document in enviados, so it is queried again on the next run.
						if (estado == null) {
							p("	Existe un error consultando por el estado del documento "+documentos[ j ].getFileSrc()+": No hay un estado en la respuesta: "+respuesta);		
						} else {
							
							if (estado.equals("Error")) {
								p("	El servidor "+conf.getServer()+" reporta un error consultando por el estado del documento "+documentos[ j ].getFileSrc()+": "+mensaje);
							} else 	{
								if (estado.equals("No Procesado")) {
									p("	El documento "+documentos[ j ].getFileSrc()+" aun no ha sido procesado por el servidor.");							
								}  else {
									
									// Any other state is recorded on the document as a control
									// item, and that item's container receives a copy of each
									// detail received from the server.
									AttrContainer cntDetalles = documentos [ j ].agregaItemControl("Respuesta recibida desde el servidor "+conf.getServer(),estado);
																	
									AttrContainer cntInstrucciones = null;
									ContainerItem instruccion = null;
									
																		
									if (cntDetallesRecibidos != null) {																	
										
										for (int k = 0; k < cntDetallesRecibidos.size(); k++) {
											ContainerItem detalleRecibido = cntDetallesRecibidos.getItem(k);
											String tipoDetalle = detalleRecibido.getAttribute("tipo");
											String valorDetalle = detalleRecibido.getAttribute("valor");
											
											ContainerItem nuevoDetalle = cntDetalles.addItem();
											nuevoDetalle.setAttribute("tipo",tipoDetalle);
											nuevoDetalle.setAttribute("valor",valorDetalle);
											
											// Instruccion details are also gathered into a single
											// instruction item inside a new instruccion document,
											// which is created when the first valid one is found.
											if (tipoDetalle.equals("Instruccion")) {
												
												// valor con formato "atributo:valor"
												int idx = valorDetalle.indexOf(":");
												
												// idx > 0 drops values that have no colon or start
												// with one. The split is at the first colon, so
												// tipo:bajar-documento sets attribute tipo to
												// bajar-documento, and a:b:c sets a to b:c.
												if (idx > 0) {
													
													if (instruccion == null) {
														documentWrapper docInstrucciones = new documentWrapper ("instruccion","1.0");
														cntInstrucciones = docInstrucciones.addContainer("instrucciones","instruccion");
														instruccion = cntInstrucciones.addItem();
													}
													instruccion.setAttribute(valorDetalle.substring(0,idx),valorDetalle.substring(idx+1));
												}
												
											} else {
												nuevoDetalle.setAttribute("tipo",tipoDetalle);
												nuevoDetalle.setAttribute("valor",valorDetalle);										
											}
										}
									} else {
										System.err.println("	No hay detalles en la respuesta:\n"+respuesta);
									}
									
									// Every state other than Aprobado sends the document to
									// rechazados.
									if (!estado.equals("Aprobado")) {
										
										rechazados.mueveDocumento(documentos[j]);
										p("	Moviendo documento "+documentos[j].getFileSrc()+" a "+rechazados.getPath());
										
										grabaRespuesta(conf,respuesta,documentos[j]);
										
									} else {
										
										// An approved reply also needs the server's document id;
										// without it the document is treated as rejected.
										Long idServidor = respuesta.getLongAttribute("id-documento-servidor");
										if (idServidor != null) {
											
											documentos [ j ].getDocXML().activateVersionning();
											documentos [ j ].getDocXML().setLongAttribute("id-documento-servidor",idServidor);
											
											if (instruccion != null) {
												// Copies the server id into the instruction item,
												// where procesaInstrucciones reads it as
												// id-documento.
												instruccion.setLongAttribute ("id-documento",idServidor);
												}
											
											p("	Moviendo documento "+documentos[j].getFileSrc()+" desde Pendientes hacia Terminados.");
											
											// Instructions are applied and the file is saved
											// before the document is moved to terminados.
											procesaInstrucciones(conf,documentos[j],cntInstrucciones,"Confirmación de recepción del documento "+documentos[j],documentos[j].getCarpeta());
											terminados.mueveDocumento(documentos[j]);
											grabaRespuesta(conf,respuesta,documentos[j]);
											
										} else {
											p("	Documento sin respuesta del servidor "+documentos[j].getFileSrc());
											rechazados.mueveDocumento(documentos[j]);
											grabaRespuesta(conf,respuesta,documentos[j]);
											continue;
										}
									}
								}
							}							
						}
					} catch (Exception E) {
						pe("	Error en método procesaPendientes :"+E.getMessage());
						error = E;
					}
				}
			}			
		} else{
			p("	No se encontraron archivos en "+pendientes.getPath());  
		}  
		if (error != null) throw error;
	}
	
	
	
		
	/**
	 * Aplica al documento las instrucciones reconocidas recibidas del servidor
	 * y lo graba en su archivo de origen.
	 * @param conf
	 * @param documento
	 * @param cntInstrucciones
	 * @param descNotificacion
	 * @param enCarpeta
	 * @return siempre false
	 */
	private boolean procesaInstrucciones (Config conf,Documento documento,AttrContainer cntInstrucciones,String descNotificacion,CarpetaDoc enCarpeta) throws Exception {
					
		// A null or empty container, as when the reply carried no valid instruction, leaves the
		// document untouched.
		if (cntInstrucciones != null && cntInstrucciones.size() > 0) {
		
			for (int i = 0; i < cntInstrucciones.size(); i++) {
				
				ContainerItem instruccion = cntInstrucciones.getItem(i);
				Long idDocumento = instruccion.getLongAttribute("id-documento");
				
				if (idDocumento == null) idDocumento = instruccion.getLongAttribute("id-documento-servidor");
				
				String tipoInstruccion = instruccion.getAttribute("tipo");
			
				boolean puedeAplicar = true;
				
				// Only these four types are acted on, and other types are skipped. Each item must
				// carry a tipo attribute because equals is called on it directly.
				if (!(tipoInstruccion.equals("jscript") ||
						tipoInstruccion.equals("cambia-atributo") ||
						tipoInstruccion.equals("bajar-documento") ||
					tipoInstruccion.equals("bajar-nuevo-documento"))) {
					
					puedeAplicar = false;
				}
				
		
						
				if (puedeAplicar) {				
					if (documento != null) documento.getDocXML().activateVersionning();			
							
					String NombreArchivo = documento.getNombreArchivo(); 
					// The -M- and -A- markers are read from the file name before the instruction
					// can replace the document data, and are then written back as tipo-accion. If
					// both markers occur, A is set last and wins; a marker at position 0 does not
					// count.
					int sepM = NombreArchivo.lastIndexOf("-M-",NombreArchivo.length());
					int sepA = NombreArchivo.lastIndexOf("-A-",NombreArchivo.length());
					
					NombreArchivo = documento.getNombreArchivo();
					procesaInstruccion(conf,instruccion,documento,tipoInstruccion,descNotificacion);						
					NombreArchivo = documento.getNombreArchivo();						
					// conserva el tipo de acción indicado en el nombre del archivo
					if(sepM > 0){
						documento.getDocXML().setAttribute("tipo-accion", "M");
					}
					if(sepA > 0){
						documento.getDocXML().setAttribute("tipo-accion", "A");
					}
					if (documento != null) {
						// Saved to the document's source file once for each instruction that is
						// applied.
						documento.getDocXML().saveToFile(documento.getArchivoOrigen());
						new CarpetaDoc ("terminados",conf.getHome()+"/xml/terminados");
					}
				} 				
			}		
		} 
		return false;
	}
	
	/**
	 * Ejecuta una instrucción; sólo "bajar-documento" tiene efecto: reemplaza
	 * los datos del documento por los que entrega el servidor.
	 * @param instruccion
	 * @param documento
	 * @param tipoInstruccion
	 * @param descNotificacion
	 * @throws Exception
	 */
	private void procesaInstruccion(Config conf,ContainerItem instruccion,Documento documento,String tipoInstruccion,String descNotificacion) throws Exception {
		
			if (tipoInstruccion.equals("bajar-documento")) {	
				
				try {
					// The server id is kept before the data is replaced so that it can be restored
					// if the downloaded data lacks it.
					Long idDocumentoServidor = documento.getDocXML().getLongAttribute ("id-documento-servidor");
					documentWrapper nuevoDoc = serverSoap.getXMLDocumento(conf.getUsuario(),conf.getPassword(),documento);
					
					documento.getDocXML().setXMLOnlyData(nuevoDoc);
					if (documento.getDocXML().getLongAttribute("id-documento-servidor") == null && idDocumentoServidor != null) {
						documento.getDocXML().setLongAttribute("id-documento-servidor",idDocumentoServidor);
					}
				} catch (Exception E) {
					pe("Se produjo un error al procesar las instrucciones del documento"+documento.getNombreArchivo());				
					// Rethrown after logging, so the error reaches procesaPendientes and is
					// recorded against that document.
					throw E;
				}
				
			}
				
	}
		

	/**
	 * Graba la respuesta del servidor en la carpeta de respuestas con un nombre
	 * numerado que no exista aún.
	 * @param respuesta
	 * @param documento
	 */
	private void grabaRespuesta (Config conf,documentWrapper respuesta,Documento documento) {
		
		File dir = new File (conf.getHome()+"/xml/respuestas");
		// Creates xml/respuestas, and any missing parent folders, on first use.
		if (!dir.exists()) dir.mkdirs();
		
		try {		
			int i = 0;
			File f = null;
			
			// Counts up from 1 to the first free name. With respuesta-1-X and respuesta-2-X
			// already present, the reply is saved as respuesta-3-X, so earlier replies for the
			// same document are kept.
			do {
				i++;
				f = new File (conf.getHome()+"/xml/respuestas/respuesta-"+i+"-"+documento.getNombreArchivo());	
			}  while (f.exists());
			
			respuesta.saveToFile(f);
			
		} catch (Exception E) {
			// Errors are only printed, so a failed save does not stop the move that came before
			// it.
			E.printStackTrace();
		}				
	}	
		
	/**
	 * Argumentos: [-p] directorio_home; "-p" activa el uso de proxy.
	 * @param args
	 */
	public void main(String [] args) throws Exception {
		// The static flags are reset first because they are shared and main may run more than
		// once.
		use_proxy = false;
		indiceHome = 0;
		// -p is recognised only when there are at least two arguments: "-p dir" enables the proxy
		// with home dir, while a single argument is taken as the home directory itself.
		if (args.length >=2) {
			if (args[0].equals("-p")) {
				use_proxy = true;
				indiceHome = 1;
			}			
		}
		sms_home = args[indiceHome];
		initStart();
	}	
}
