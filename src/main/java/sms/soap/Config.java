/*
 * Loads the connection settings from home/conf/datos-servidor.xml and the login from
 * home/conf/privados.xml into static fields, so every Config instance and getter sees what the
 * last constructor read. The constructor throws when the home directory or either file is missing.
 * creaDatosServidor and creaPrivados rewrite those files but leave the static fields unchanged
 * until a new Config is built. The two-argument getTipoDocumento rereads datos-servidor.xml on
 * each call through getDoc.
 */
package sms.soap;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import java.io.File;

/**
 * La clase <code>Config<code> es la clase encargada de leer y almacenar 
 * la información del archivo de configuración del sistema.
 * 
 */

public class Config  {

  /**
   * These are shared by all instances and set only by the constructor.
   */
  private static String usuario=null;
  private static String password=null;
  private static String servidor=null;
  private static String url=null;
  private static String home=null;
  private static String nombreServidor=null;
  private static String proxyUserName=null;
  private static String proxyPassword=null;
  private static String proxyHost=null;
  private static String proxyPort=null;
  private static String protocolo=null;

  /**
   * home is assigned before any check, and the proxy and server values are set before privados.xml
   * is checked, so a failing constructor can still leave some static fields updated.
   */
  public Config(String home) throws Exception {
    Config.home=home;
    documentWrapper doc=null;
    File fhome=new File(home);
    if(!fhome.exists())
      throw new Exception("\tEl directorio "+fhome.getPath()+" no existe");
    File fserver=new File(home+"/conf/datos-servidor.xml");
    if(!fserver.exists())
      throw new Exception("\tEl archivo "+fserver.getPath()+" no existe");
    doc=new documentWrapper(fserver);
    proxyUserName=doc.getAttribute("proxy-user-name");
    proxyPassword=doc.getAttribute("proxy-password");
    proxyHost=doc.getAttribute("proxy-host");
    proxyPort=doc.getAttribute("proxy-port");
    AttrContainer conexion = doc.getContainer("conexiones-soap");
    servidor=conexion.getItem(0).getAttribute("servidor");
    nombreServidor = conexion.getItem(0).getAttribute("nombre");
    url = conexion.getItem(0).getAttribute("protocolo") + "://" + servidor;
    protocolo = conexion.getItem(0).getAttribute("protocolo");
    File fuser=new File(home+"/conf/privados.xml");
    if(!fuser.exists())
      throw new Exception("\tEl archivo "+fuser.getPath()+" no existe");
    doc=new documentWrapper(fuser);
    usuario=doc.getAttribute("login");
    password=doc.getAttribute("clave");
  }
  
  /**
   * Retorna el TipoDocumento con el codigo y version correspondientes
   * @param codigo
   * @param version
   * @param docServidor 
   * @return
   */  
  public TipoDocumento getTipoDocumento(String codigo, String version, ContainerItem docServidor){
    // Returns null when there is no document, no tipos-documentos container, or no entry whose
    // codigo and version both match; the first match wins.
    if(docServidor==null) return(null);
    AttrContainer tiposDocumentos=docServidor.getContainer("tipos-documentos");
    if(tiposDocumentos==null) return(null);
    for(int i=0;i<tiposDocumentos.size();i++){	
      ContainerItem d=tiposDocumentos.getItem(i);
      if((d.getAttribute("codigo")!=null) && (d.getAttribute("codigo").equals(codigo)) && (d.getAttribute("version").equals(version))) {
    	return new TipoDocumento(this, d);
      }
    }
    return(null);
  }
  
  /**
   * Retorna el TipoDocumento con el codigo y version correspondientes
   * @param codigo
   * @param version
   * @return
   */  
  public TipoDocumento getTipoDocumento(String codigo, String version){
    documentWrapper doc=null;
    try{
      // A read error and a missing file both end as null.
      doc=getDoc();
    }catch(Exception e){
      return(null);
    }
    return(getTipoDocumento(codigo,version,doc));
  }

  
  public documentWrapper getDoc() throws Exception{
    String path=getHome()+"/conf/datos-servidor.xml";
    File f=new File(path);
    if(!f.exists()) return(null);
    return(new documentWrapper(f));
  }
  
  /**
   * Guarda los datos del proxy en el archivo datos-servidor.xml
   */
   public void creaDatosServidor(String proxyPort, String proxyHost, String proxyUser, String proxyPass) throws Exception {
		// The parameter order is port, host, user, password; inicio passes four empty strings to
		// clear the proxy.
		try{
				documentWrapper file = new documentWrapper(new File(home+"/conf/datos-servidor.xml"));
				file.setAttribute("proxy-host", proxyHost);
				file.setAttribute("proxy-port", proxyPort);
				file.setAttribute("proxy-user-name", proxyUser);
				file.setAttribute("proxy-password", proxyPass);
				file.saveToFile(new File(home+"/conf/datos-servidor.xml"));
		}catch(Exception e){
			// Errors are printed and then rethrown, so the caller's error box can report them.
			e.printStackTrace();
			throw e;
		} 
   }

	/**
	* Guarda los datos del archivo privados.xml
	*/ 
	public void creaPrivados(String login, String clave) throws Exception {
		try{
			// Overwrites login and clave in privados.xml, while the static usuario and password
			// keep the values read at construction.
			documentWrapper file = new documentWrapper(new File(home+"/conf/privados.xml"));
			file.setAttribute("login", login);
			file.setAttribute("clave", clave);				
			file.saveToFile(new File(home+"/conf/privados.xml"));
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}      
	}
  
  public String getServer() {return(servidor);}
  public String getUrl() {return(url);}
  public String getUsuario(){return(usuario);}
  public String getPassword(){return(password);}
  public String getNombreServidor(){return(nombreServidor);}
  public String getHome() {return(home);}
  public String getUsuarioProxy() {return(proxyUserName);}
  public String getPasswordProxy() {return(proxyPassword);}
  public String getHostProxy() {return(proxyHost);}
  public String getPortProxy() {return(proxyPort);}
  public String getProtocolo() {return(protocolo);}
}
