/*
 * Client for a remote SOAP RPC service. Each public method packs its arguments into parallel name
 * and value arrays and passes them to invocaServicio, which builds an Apache SOAP Call against the
 * URL fixed at construction, optionally through a proxy configured by the setters, and returns the
 * raw reply value. Most query methods then inflate the reply with descomprimeDato and turn it into
 * a Vector whose first element is the marker "cabecera", followed by one Hashtable per record, or
 * into a String; their failures become an "error" marker or sentinel value instead of an
 * exception. The three document methods let exceptions reach the caller. Proxy settings are read
 * at call time, so they must be set after construction and before the calls that should use them.
 */
package sms.soap;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import courier.gui.principal.Principal;
import courier.gui.principal.action.VersionAction;
import courier.gui.util.Util;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.soap.SOAPException;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;
import org.apache.soap.transport.http.SOAPHTTPConnection;

/**
 * One instance holds one endpoint and one proxy configuration; the proxy fields are read again on
 * every invocaServicio call, so setter changes apply to every later call on the same instance.
 */
public class ServidorSOAP {
    /**
     * Proxy user name, password, host and port stay null until their setters assign them;
     * invocaServicio only looks at them when useProxy is true, and skips any that are still null.
     */
    private String proxyUserName = null;
    private String proxyPassword = null;
    private String proxyHost = null;
    private String proxyPort = null;
    /**
     * Full endpoint: the constructor's base URL with the service name from VersionAction appended.
     * It is parsed into a URL on every call, so a malformed value surfaces only when a service is
     * invoked, as a wrapped local error.
     */
    private String strUrl = null;
    /**
     * Fixed at construction; it both enables proxy use in invocaServicio and gates the four proxy
     * setters.
     */
    private boolean useProxy = false;

    /**
     * Rejects a null base URL up front; the URL syntax itself is not checked until the first call.
     */
    public ServidorSOAP(String strUrl, boolean useProxy) throws Exception {
        if ( strUrl != null ) {
            this.strUrl = strUrl + VersionAction.getServiceName();
            this.useProxy = useProxy;
        }
        else
            throw new Exception("Parámetro strUrl no puede ser nulo");
    }

    /**
     * Queries a document's status by its type code and reference number and wraps the raw XML
     * string reply, which, unlike the listing methods, is not decompressed; any SOAP fault or
     * transport error propagates to the caller.
     */
    public documentWrapper consultaDocumento(Documento documento, String user, String password) throws Exception {
        String[] nombreParametros = {"DocType", "Reference", "User", "Pwd"};
        String[] valorParametros = {documento.getTipoDocumento().getCodigo(), documento.getNumeroReferencia()
            , user, password};

        // A null reply from invocaServicio (a response with no return value) is passed on
        // unchanged to the documentWrapper constructor.
        String ret = (String)invocaServicio("getDocumentStatus"
            , nombreParametros, valorParametros);
        return new documentWrapper(ret);
    }

    /**
     * Uploads the document's XML data together with its "numero-referencia" attribute; the
     * service's return value is discarded, so success is signalled only by the absence of an
     * exception.
     */
    public void enviaDocumento(Documento documento, String user, String password) throws Exception {
        // These names must match the remote method's parameter names; this service expects
        // login/clave where most other methods send user/pwd.
        String[] nombreParametros = {"login", "clave", "numeroReferencia", "xml"};
        String[] valorParametros = {user
                                    , password
                                    , documento.getDocXML().getAttribute("numero-referencia")
                                    , documento.getDocXML().toXMLOnlyData()};

        invocaServicio("enviaDocumento", nombreParametros, valorParametros);
    }

    /**
     * Downloads the server's copy of a document identified by its stored server id and checks that
     * it has the same document type as the local one before returning it.
     */
    public documentWrapper getXMLDocumento(String user, String password, Documento documento) throws Exception {
        String[] nombreParametros = {"login", "clave", "Id"};
        Long id = documento.getDocXML().getLongAttribute("id-documento-servidor");
        // Checked before the try block, so this message reaches the caller without the
        // download-failure prefix added by the catch below.
        if (id == null)
            throw new Exception("El documento no tiene el atributo id-documento-servidor. No se puede descargar una nueva versión desde el servidor");
        String[] valorParametros = {user, password, id.toString()};
        try {
            String ret = (String)invocaServicio("getXMLDocumento", nombreParametros, valorParametros);
            documentWrapper r = new documentWrapper(ret);
            // The server's doc type is trimmed before comparing; a mismatch is treated as an error
            // reply whose "Mensaje" attribute carries the text, and the exception thrown here is
            // caught and rewrapped by the catch below.
            if (!r.getDocType().trim().equals(documento.getDocXML().getDocType()) )
                throw new Exception(r.getAttribute("Mensaje"));
            return r;
        } catch (Exception E) {
            E.printStackTrace();
            throw new Exception("No se puede descargar una nueva versión del documento desde el servidor." + 
                                "\nEl error retornado es: " + E.getMessage());
        }
    }

    /**
     * Maps the reply to a code: 1 for the string "true", 3 for "op_no_vigente", 0 for any other
     * string, and 2 when the call throws; a null reply also ends as 2, because the equals call on
     * it throws and is caught.
     */
    public int isUserValido( String user, String pwd ){
        int valid = 0;
        String retValue = "false";
        String nmParam[] = {"user", "pwd"};
        String valParam[] = {user, pwd};

        try{
            retValue =
                (String)invocaServicio("validaUser", nmParam, valParam);
            if (retValue.equals("true"))
                valid = 1;
            else if(retValue.equals("op_no_vigente"))
                valid = 3;
        }
        catch(Exception e){
            // Network errors, SOAP faults and local errors all collapse into this one code, so
            // callers cannot tell them apart.
            valid = 2;
            e.printStackTrace();
        }
        return valid;
    }

    /**
     * Lists processed documents for a date range, document type and version. The Vector starts
     * with "cabecera" and then holds one Hashtable per record of the "Registros" container, with
     * twelve fixed keys; an empty reply, or a reply without that container, gives just
     * ["cabecera"].
     */
    public Vector getDocsTramitados(String user, String pwd, String fcDesde
                                   , String fcHasta, String tpDoc, String version) {

        Vector retValue = new Vector();
        String nmParam[] = {"user", "pwd", "fcDesde", "fcHasta"
                                    , "tpDoc", "version"};
        String valParam[] = {user, pwd, fcDesde, fcHasta, tpDoc, version};

        try {
            // The reply must be a zlib-compressed byte array; a null or non-array reply throws
            // here, before anything is added, and the catch turns it into ["error"].
            byte[] input = descomprimeDato((byte[])invocaServicio(
                            "getDocsTramitadosxFecha", nmParam, valParam));

            if (input.length >0 ) {
                retValue.add("cabecera");
                // Decoded with the platform default charset, so non-ASCII text is read correctly
                // only when the client's default charset matches the server's encoding.
                String tmp = new String(input);
                documentWrapper docW = new documentWrapper(tmp);
                if( docW.existContainer("Registros") ) {
                  AttrContainer atc = docW.getContainer( "Registros" );
                  for( Enumeration enm = atc.getItems()
                     ; enm.hasMoreElements()
                     ;                        ) {
                    ContainerItem ci = (ContainerItem)enm.nextElement();
                    Properties prop = ci.getAttributes();
                    Hashtable reg = new Hashtable();
                    // Hashtable rejects null values, so each of these attributes must be present
                    // on every record; a missing one throws NullPointerException, and the catch
                    // then appends "error" after the rows already added, e.g. ["cabecera", row1,
                    // "error"].
                    reg.put( "nroRef", prop.get( "nroRef" ) );
                    reg.put( "estado", prop.get( "estado" ) );
                    reg.put( "idServ", prop.get( "idServ" ) );
                    reg.put( "fecha", prop.get( "fecha" ) );
                    reg.put( "nroRefOrig", prop.get( "nroRefOrig" ) );
                    reg.put( "fcAceptacion",prop.get( "fcAceptacion"));
                    reg.put( "version",prop.get("version"));
                    reg.put( "nmNave", prop.get("nmNave"));
                    reg.put( "tipoAccion", prop.get( "tipoAccion" ) );
                    reg.put( "situacion", prop.get( "situacion" ) );
                    reg.put( "idImagen", prop.get( "idImagen" ) );
                    reg.put( "codEstado", prop.get( "codEstado" ) );
                    retValue.add( reg );
                  }
                  return retValue;
                }
            }
            else {
              retValue.add("cabecera");
            }
        }
        catch (Exception e){
            // Appended rather than replacing, so a failure after parsing started leaves "cabecera"
            // and any finished rows before this marker; callers must check more than the first
            // element.
            retValue.add( "error" );
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Same as getDocsTramitados with an extra tpEstado filter, sent to getDocsTramitadosxEstado;
     * the record keys and the cabecera/error conventions are identical.
     */
    public Vector getDocsTramitadosPorEstado(String user, String pwd, String fcDesde
                                   , String fcHasta, String tpDoc, String version
                                   , String tpEstado) {

        Vector retValue = new Vector();
        String nmParam[] = {"user", "pwd", "fcDesde", "fcHasta"
                                    , "tpDoc", "version", "tpEstado"};
        String valParam[] = {user, pwd, fcDesde, fcHasta
                                        , tpDoc, version, tpEstado};

        try {
            byte[] input = descomprimeDato((byte[])invocaServicio(
                            "getDocsTramitadosxEstado", nmParam, valParam));

            if (input.length >0 ) {
                retValue.add("cabecera");
                String tmp = new String(input);
                documentWrapper docW = new documentWrapper(tmp);
                if( docW.existContainer("Registros") ) {
                  AttrContainer atc = docW.getContainer( "Registros" );
                  for( Enumeration enm = atc.getItems()
                     ; enm.hasMoreElements()
                     ;                        ) {
                    ContainerItem ci = (ContainerItem)enm.nextElement();
                    Properties prop = ci.getAttributes();
                    Hashtable reg = new Hashtable();
                    // Same twelve keys as getDocsTramitados, each required on every record because
                    // Hashtable refuses null values.
                    reg.put( "nroRef", prop.get( "nroRef" ) );
                    reg.put( "estado", prop.get( "estado" ) );
                    reg.put( "idServ", prop.get( "idServ" ) );
                    reg.put( "fecha", prop.get( "fecha" ) );
                    reg.put( "nroRefOrig", prop.get( "nroRefOrig" ) );
                    reg.put( "fcAceptacion",prop.get( "fcAceptacion"));
                    reg.put( "version",prop.get("version"));
                    reg.put( "nmNave", prop.get("nmNave"));
                    reg.put( "tipoAccion", prop.get( "tipoAccion" ) );
                    reg.put( "situacion", prop.get( "situacion" ) );
                    reg.put( "idImagen", prop.get( "idImagen" ) );
                    reg.put( "codEstado", prop.get( "codEstado" ) );
                    retValue.add( reg );
                  }
                  return retValue;
                }
            }
            else {
              retValue.add("cabecera");
            }
        }
        catch (Exception e){
            retValue.add( "error" );
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Lists references for a date range; records carry eleven keys, including tpDoc, usuario and
     * docRef, and lack nroRefOrig, fcAceptacion, nmNave and situacion.
     */
    public Vector getReferencias(String user, String pwd, String fcDesde
                                   , String fcHasta, String tpDoc, String version) {

        Vector retValue = new Vector();
        String nmParam[] = {"user", "pwd", "fcDesde", "fcHasta"
                                    , "tpDoc", "version"};
        String valParam[] = {user, pwd, fcDesde, fcHasta, tpDoc, version};

        try {
            byte[] input = descomprimeDato((byte[])invocaServicio(
                            "getReferenciasxFecha", nmParam, valParam));

            if (input.length >0 ) {
                retValue.add("cabecera");
                String tmp = new String(input);
                documentWrapper docW = new documentWrapper(tmp);
                if( docW.existContainer("Registros") ) {
                  AttrContainer atc = docW.getContainer( "Registros" );
                  for( Enumeration enm = atc.getItems()
                     ; enm.hasMoreElements()
                     ;                        ) {
                    ContainerItem ci = (ContainerItem)enm.nextElement();
                    Properties prop = ci.getAttributes();
                    Hashtable reg = new Hashtable();
                    reg.put( "nroRef", prop.get( "nroRef" ) );
                    reg.put( "tpDoc", prop.get( "tpDoc" ) );
                    reg.put( "estado", prop.get( "estado" ) );
                    reg.put( "fecha", prop.get( "fecha" ) );
                    reg.put( "idServ", prop.get( "idServ" ) );
                    reg.put( "version",prop.get( "version"));
                    reg.put( "usuario", prop.get("usuario"));
                    reg.put( "tipoAccion", prop.get( "tipoAccion" ) );
                    reg.put( "codEstado", prop.get( "codEstado" ) );
                    reg.put( "idImagen", prop.get( "idImagen" ) );
                    reg.put( "docRef", prop.get( "docRef" ) );
                    retValue.add( reg );
                  }
                  return retValue;
                }
            }
            else {
              retValue.add("cabecera");
            }
        }
        catch (Exception e){
            retValue.add( "error" );
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Looks up one reference number and parses the reply into the same eleven-key records as
     * getReferencias; the result is still a Vector, since the reply may hold several records or
     * none.
     */
    public Vector getReferencia(String user, String pwd, String nroRef
                                   , String tpDoc, String version) {

        Vector retValue = new Vector();
        String nmParam[] = {"user", "pwd", "nroRef", "tpDoc", "version"};
        String valParam[] = {user, pwd, nroRef, tpDoc, version};

        try {
            byte[] input = descomprimeDato((byte[])invocaServicio(
                            "getReferenciaxNro", nmParam, valParam));

            if (input.length >0 ) {
                retValue.add("cabecera");
                String tmp = new String(input);
                documentWrapper docW = new documentWrapper(tmp);
                if( docW.existContainer("Registros") ) {
                  AttrContainer atc = docW.getContainer( "Registros" );
                  for( Enumeration enm = atc.getItems()
                     ; enm.hasMoreElements()
                     ;                        ) {
                    ContainerItem ci = (ContainerItem)enm.nextElement();
                    Properties prop = ci.getAttributes();
                    Hashtable reg = new Hashtable();
                    reg.put( "nroRef", prop.get( "nroRef" ) );
                    reg.put( "tpDoc", prop.get( "tpDoc" ) );
                    reg.put( "estado", prop.get( "estado" ) );
                    reg.put( "fecha", prop.get( "fecha" ) );
                    reg.put( "idServ", prop.get( "idServ" ) );
                    reg.put( "version",prop.get( "version"));
                    reg.put( "usuario", prop.get("usuario"));
                    reg.put( "tipoAccion", prop.get( "tipoAccion" ) );
                    reg.put( "codEstado", prop.get( "codEstado" ) );
                    reg.put( "idImagen", prop.get( "idImagen" ) );
                    reg.put( "docRef", prop.get( "docRef" ) );
                    retValue.add( reg );
                  }
                  return retValue;
                }
            }
            else {
              retValue.add("cabecera");
            }
        }
        catch (Exception e){
            retValue.add( "error" );
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * History of one document: each record has the twelve getDocsTramitados keys plus fcEfectiva,
     * thirteen in all, every one required.
     */
    public Vector getDocTramitadoHist(String user, String pwd, String nroRef
                                   , String tpDoc, String version) {

        Vector retValue = new Vector();
        String nmParam[] = {"user", "pwd", "nroRef", "tpDoc", "version"};
        String valParam[] = {user, pwd, nroRef, tpDoc, version};

        try {
            byte[] input = descomprimeDato((byte[])invocaServicio(
                            "getDocTramitadoHist", nmParam, valParam));

            if (input.length >0 ) {
                retValue.add("cabecera");
                String tmp = new String(input);
                documentWrapper docW = new documentWrapper(tmp);
                if( docW.existContainer("Registros") ) {
                  AttrContainer atc = docW.getContainer( "Registros" );
                  for( Enumeration enm = atc.getItems()
                     ; enm.hasMoreElements()
                     ;                        ) {
                    ContainerItem ci = (ContainerItem)enm.nextElement();
                    Properties prop = ci.getAttributes();
                    Hashtable reg = new Hashtable();
                    reg.put( "nroRef", prop.get( "nroRef" ) );
                    reg.put( "estado", prop.get( "estado" ) );
                    reg.put( "idServ", prop.get( "idServ" ) );
                    reg.put( "fecha", prop.get( "fecha" ) );
                    reg.put( "nroRefOrig", prop.get( "nroRefOrig" ) );
                    reg.put( "fcAceptacion",prop.get( "fcAceptacion"));
                    reg.put( "version",prop.get("version"));
                    reg.put( "nmNave", prop.get("nmNave"));
                    reg.put( "tipoAccion", prop.get( "tipoAccion" ) );
                    reg.put( "idImagen", prop.get( "idImagen" ) );
                    reg.put( "codEstado", prop.get( "codEstado" ) );
                    reg.put( "fcEfectiva", prop.get( "fcEfectiva" ) );
                    reg.put( "situacion", prop.get( "situacion" ) );
                    retValue.add( reg );
                  }
                  return retValue;
                }
            }
            else {
              retValue.add("cabecera");
            }
        }
        catch (Exception e){
            retValue.add( "error" );
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Fetches one processed document narrowed by image id and action type; records carry the
     * getDocTramitadoHist keys except situacion, so a reply lacking situacion still parses here.
     */
    public Vector getDocTramitado(String user, String pwd, String nroRef
                            , String tpDoc, String version, String idImagen
                            , String tpAccion) {

        Vector retValue = new Vector();
        String nmParam[] = {"user", "pwd", "nroRef", "tpDoc", "version"
                                            , "idImagen", "tpAccion"};
        String valParam[] = {user, pwd, nroRef, tpDoc, version
                                                , idImagen , tpAccion};

        try {
            byte[] input = descomprimeDato((byte[])invocaServicio(
                            "getDocTramitadoxNro", nmParam, valParam));

            if (input.length >0 ) {
                retValue.add("cabecera");
                String tmp = new String(input);
                documentWrapper docW = new documentWrapper(tmp);
                if( docW.existContainer("Registros") ) {
                  AttrContainer atc = docW.getContainer( "Registros" );
                  for( Enumeration enm = atc.getItems()
                     ; enm.hasMoreElements()
                     ;                        ) {
                    ContainerItem ci = (ContainerItem)enm.nextElement();
                    Properties prop = ci.getAttributes();
                    Hashtable reg = new Hashtable();
                    reg.put( "nroRef", prop.get( "nroRef" ) );
                    reg.put( "estado", prop.get( "estado" ) );
                    reg.put( "idServ", prop.get( "idServ" ) );
                    reg.put( "fecha", prop.get( "fecha" ) );
                    reg.put( "nroRefOrig", prop.get( "nroRefOrig" ) );
                    reg.put( "fcAceptacion",prop.get( "fcAceptacion"));
                    reg.put( "version",prop.get("version"));
                    reg.put( "nmNave", prop.get("nmNave"));
                    reg.put( "tipoAccion", prop.get( "tipoAccion" ) );
                    reg.put( "idImagen", prop.get( "idImagen" ) );
                    reg.put( "codEstado", prop.get( "codEstado" ) );
                    reg.put( "fcEfectiva", prop.get( "fcEfectiva" ) );
                    retValue.add( reg );
                  }
                  return retValue;
                }
            }
            else {
              retValue.add("cabecera");
            }
        }
        catch (Exception e){
            retValue.add( "error" );
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Returns true only when the status string is exactly "2"; null, any other value and any
     * failure of the call all give false, so false alone does not tell the caller whether the call
     * succeeded.
     */
    public boolean isDocProcesado( String user, String pwd, String nroRef ) {
        String nmParam[] = {"user", "pwd", "nroRef"};
        String valParam[] = {user, pwd, nroRef};

        try{
            String status = ( String )invocaServicio("getDocStatus",nmParam
                                                                ,valParam);
            if ( status == null || !status.equals("2")){
              return false;
            }
            else
              return true;
        }
        catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the decompressed XML of an approved document as a String: "" when the inflated data
     * is empty, and the literal "error" on any failure, so callers must compare against that value
     * before parsing.
     */
    public String getXMLDocAprobado(String user, String pwd, String idServ ) {
      String retValue = "";
      String nmParam[] = {"user", "pwd", "idServ"};
      String valParam[] = {user, pwd, idServ};

      try{
          // Same zlib contract as the listing methods; the bytes are decoded below with the
          // platform default charset.
          byte[] input = descomprimeDato((byte[])invocaServicio("getXMLDocAprobado"
                            , nmParam, valParam));
          if ( input != null )
            retValue = new String( input );
      }
      catch (Exception e){
          retValue = "error";
          e.printStackTrace();
      }
      return retValue;
    }

    /**
     * Variant that also sends a document id to getXMLDocAprobadoxId; same ""/"error" return
     * conventions as getXMLDocAprobado.
     */
    public String getXMLDocAprobadoxId(String user, String pwd, String idServ, String idDoc ) {
      String retValue = "";
      String nmParam[] = {"user", "pwd", "idServ", "idDoc"};
      String valParam[] = {user, pwd, idServ, idDoc};
      try{
          byte[] input = descomprimeDato((byte[])invocaServicio("getXMLDocAprobadoxId"
                            , nmParam, valParam));
          if ( input != null )
            retValue = new String( input );
        }
        catch (Exception e){
            retValue = "error";
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Fetches a rejected document's XML, selected by reference, type, type version and tpQueue;
     * same ""/"error" conventions as getXMLDocAprobado.
     */
    public String getXMLDocRechazado(String user, String pwd, String nroRef
                    , String tpDoc, String versionTpDoc, String tpQueue ) {
      String retValue = "";
      String nmParam[] = {"user", "pwd", "nroRef", "tpDoc", "versionTpDoc"
                                                              , "tpQueue"};
      String valParam[] = {user, pwd, nroRef, tpDoc, versionTpDoc, tpQueue};

      try{
          byte[] input = descomprimeDato(( byte[] )invocaServicio("getXMLDocRechazado"
                            , nmParam, valParam));
          if ( input != null )
            retValue = new String( input );
      }
      catch (Exception e){
          retValue = "error";
          e.printStackTrace();
      }
      return retValue;
    }

    /**
     * Returns the rejection log as ["cabecera", token1, token2, ...]; unlike the other listing
     * methods, the reply is a plain String, not compressed bytes.
     */
    public Vector getLogDocRechazado(String user, String pwd, String nroRef
                                   , String tpDoc) {

        Vector retValue = new Vector();
        String nmParam[] = {"user", "pwd", "nroRef", "tpDoc"};
        String valParam[] = {user, pwd, nroRef, tpDoc};

        try{
            String tmp = (String)invocaServicio("getLogDocRechazado", nmParam, valParam);
            // A null reply throws here and yields ["error"]; an empty string yields ["cabecera"].
            if ( tmp.length() > 0 ) {
                retValue.add("cabecera");
                // StringTokenizer treats each character of "###" as a delimiter, so any run of '#'
                // separates tokens and empty tokens are dropped, e.g. "a###b##c" yields a, b, c; a
                // single '#' inside a message splits it as well.
                StringTokenizer st = new StringTokenizer( tmp , "###" );
                while( st.hasMoreTokens()) {
                  String token=st.nextToken();
                  retValue.add( token );
                }
                return retValue;
            }
            else {
              retValue.add("cabecera");
            }
        }
        catch (Exception e){
            retValue.add( "error" );
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Lists countries as Hashtables with keys pais, id_pais and cod_pais, choosing the remote
     * method from the transport mode held by Principal.
     */
    public Vector getPaises(String user, String pwd) {

        Vector retValue = new Vector();
        String nmParam[] = {"user", "pwd"};
        String valParam[] = {user, pwd};

        try{
            String service = "";
            // Only the exact value "terrestre" selects getPaisesTerrestre; any other value,
            // including a different case, uses getPaises, and a null value throws and yields
            // ["error"].
            if( Principal.getViaTransporte().equals("terrestre") )
                service = "getPaisesTerrestre";
            else
                service = "getPaises";

            byte[] input = descomprimeDato((byte[])invocaServicio(service, nmParam
                                                , valParam));

            if ( input.length >0 ){
                retValue.add("cabecera");
                String obj = new String(input);
                String st1, st2, st3, st4;
                // Reply format is records ending in ';', each split on its first two '#' into
                // name, id and code, e.g. "Chile#10#CL;Peru#11#PE;" gives two rows. Each record is
                // trimmed first, so whitespace between records is dropped, and anything after the
                // second '#' stays in the code field.
                while(obj.length()>0){
                  // Every record, including the last, must end with ';' and hold two '#':
                  // otherwise indexOf returns -1, substring throws, and the catch appends "error"
                  // after the rows parsed so far.
                  st1 = obj.substring(0, obj.indexOf(";"));
                  st1 = st1.trim();
                  st2 = st1.substring(0, st1.indexOf("#"));
                  st1 = st1.substring(st1.indexOf("#")+1, st1.length());
                  st3 = st1.substring(0, st1.indexOf("#"));
                  st4 = st1.substring(st1.indexOf("#")+1, st1.length());
                  // Drops the record and its ';' from the remaining text, so the loop ends exactly
                  // when the string is used up.
                  obj = obj.substring(obj.indexOf(";")+1, obj.length());
                  Hashtable loc = new Hashtable();
                  loc.put("pais",st2);
                  loc.put("id_pais", st3);
                  loc.put("cod_pais", st4);
                  retValue.add(loc);
                }
                return retValue;
            }
            else {
                retValue.add("cabecera");
            }

        }
        catch (Exception e){
            retValue.add( "error" );
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Parses the same "a#b#c;" record format as getPaises into locacion, cod_locacion and cod_pais
     * for the given country code, with the same ';' and '#' requirements.
     */
    public Vector getIATA( String user, String pwd,String cdPais ){
        Vector retValue = new Vector();
        String nmParam[] = {"user", "pwd", "cdPais"};
        String valParam[] = {user, pwd, cdPais};

        try{
            byte[] input = descomprimeDato((byte[])invocaServicio("getIATA", nmParam
                                                , valParam));

            if ( input.length > 0 ){
                retValue.add("cabecera");
                String obj = new String(input);
                String st1, st2, st3, st4;
                while(obj.length()>0){
                  st1 = obj.substring(0, obj.indexOf(";"));
                  st1 = st1.trim();
                  st2 = st1.substring(0, st1.indexOf("#"));
                  st1 = st1.substring(st1.indexOf("#")+1, st1.length());
                  st3 = st1.substring(0, st1.indexOf("#"));
                  st4 = st1.substring(st1.indexOf("#")+1, st1.length());
                  obj = obj.substring(obj.indexOf(";")+1, obj.length());
                  Hashtable loc = new Hashtable();
                  loc.put("locacion",st2);
                  loc.put("cod_locacion", st3);
                  loc.put("cod_pais", st4);
                  retValue.add(loc);
                }
                return retValue;
            }
            else {
                retValue.add("cabecera");
            }

        }
        catch (Exception e){
            retValue.add( "error" );
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Identical parsing and keys to getIATA, differing only in the remote method called.
     */
    public Vector getLocaciones(String user, String pwd,String cdPais ){
        Vector retValue = new Vector();
        String nmParam[] = {"user", "pwd", "cdPais"};
        String valParam[] = {user, pwd, cdPais};

        try{
            byte[] input = descomprimeDato((byte[])invocaServicio("getLocaciones", nmParam
                                                , valParam));

            if ( input.length > 0 ){
                retValue.add("cabecera");
                String obj = new String(input);
                String st1, st2, st3, st4;
                while(obj.length()>0){
                  st1 = obj.substring(0, obj.indexOf(";"));
                  st1 = st1.trim();
                  st2 = st1.substring(0, st1.indexOf("#"));
                  st1 = st1.substring(st1.indexOf("#")+1, st1.length());
                  st3 = st1.substring(0, st1.indexOf("#"));
                  st4 = st1.substring(st1.indexOf("#")+1, st1.length());
                  obj = obj.substring(obj.indexOf(";")+1, obj.length());
                  Hashtable loc = new Hashtable();
                  loc.put("locacion",st2);
                  loc.put("cod_locacion", st3);
                  loc.put("cod_pais", st4);
                  retValue.add(loc);
                }
                return retValue;
            }
            else {
                retValue.add("cabecera");
            }

        }
        catch (Exception e){
            retValue.add( "error" );
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Inflates a zlib-format stream (Inflater with its default header setting) into a new array,
     * draining output in 1024-byte chunks until the stream's end marker is reached.
     */
    private byte[] descomprimeDato( byte[] bIn ) throws Exception {
        Inflater decompressor = new Inflater();
        decompressor.setInput( bIn );

        // The initial capacity is only a size hint; the stream grows as needed, since inflated
        // data is usually larger than the input.
        ByteArrayOutputStream bos =
                          new ByteArrayOutputStream( bIn.length );
        byte[] buf = new byte[1024];
        // e.g. 300 compressed bytes that expand to 2500 bytes would typically come out as chunks
        // of 1024, 1024 and 452 before finished() turns true.
        while( !decompressor.finished() ) {
          try {
              int count = decompressor.inflate(buf);
              // Zero output without reaching the end means the inflater needs more input or a
              // preset dictionary; since all input was supplied at once, the data is incomplete,
              // and throwing here keeps the loop from spinning forever.
              if ( count == 0 && !decompressor.finished() )
                  throw new DataFormatException( "datos comprimidos incompletos" );
              bos.write( buf, 0, count );
          }
          catch( Exception e ) {
              e.printStackTrace();
              // end() releases the inflater's native memory; it is called on this failure path and
              // on the normal path below, since the object is not reused.
              decompressor.end();
              throw new Exception( "No se pueden descomprimir los datos recibidos del servidor: " + e.getMessage() );
          }
        }
        decompressor.end();
        try {
            // Closing a ByteArrayOutputStream leaves its contents intact, so toByteArray still
            // works afterwards.
            bos.close();
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    /**
     * Fetches issuer data: nombre, nacionalidad, tpId, valorId, cdPais and, only when present and
     * non-empty, direccion.
     */
    public Vector getDatosEmisor(String user, String pwd){
        Vector retValue = new Vector();
        String nmParam[] = {"user", "pwd"};
        String valParam[] = {user, pwd};

        try {
            byte[] input = descomprimeDato((byte[])invocaServicio(
                            "getInfoEmisor", nmParam, valParam));

            if (input.length >0 ) {
                retValue.add("cabecera");
                String tmp = new String(input);
                documentWrapper docW = new documentWrapper(tmp);
                if( docW.existContainer("Registros") ) {
                  AttrContainer atc = docW.getContainer( "Registros" );
                  for( Enumeration enm = atc.getItems()
                     ; enm.hasMoreElements()
                     ;                        ) {
                    ContainerItem ci = (ContainerItem)enm.nextElement();
                    Properties prop = ci.getAttributes();
                    Hashtable reg = new Hashtable();
                    reg.put( "nombre", prop.get( "nombre" ) );
                    reg.put( "nacionalidad", prop.get( "nacionalidad" ) );
                    reg.put( "tpId", prop.get( "tpId" ) );
                    reg.put( "valorId", prop.get( "valorId" ) );
                    // The guard makes direccion optional: a missing or empty address leaves the
                    // key absent instead of throwing, while the other five keys remain required.
                    if( prop.get( "direccion" ) != null &&
                        !prop.get( "direccion" ).equals("")  )
                      reg.put( "direccion", prop.get( "direccion" ) );
                    reg.put( "cdPais", prop.get( "cdPais" ) );
                    retValue.add( reg );
                  }
                  return retValue;
                }
            }
            else {
              retValue.add("cabecera");
            }

        }
        catch (Exception e){
            retValue.add( "error" );
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Fetches software version records (nivel, modificaciones, correcciones, estado) for a
     * software code and state through getVersionSMDT.
     */
    public Vector getDatosSoftware(String user, String pwd, String codSoft,String estado){
        Vector retValue = new Vector();
        String nmParam[] = {"user", "pwd", "codSoft","estado"};
        String valParam[] = {user, pwd, codSoft,estado};

        try {
            byte[] input = descomprimeDato((byte[])invocaServicio(
                            "getVersionSMDT", nmParam, valParam));

            if (input.length >0 ) {
                retValue.add("cabecera");
                String tmp = new String(input);
                documentWrapper docW = new documentWrapper(tmp);
                if( docW.existContainer("Registros") ) {
                  AttrContainer atc = docW.getContainer( "Registros" );
                  for( Enumeration enm = atc.getItems()
                     ; enm.hasMoreElements()
                     ;                        ) {
                    ContainerItem ci = (ContainerItem)enm.nextElement();
                    Properties prop = ci.getAttributes();
                    Hashtable reg = new Hashtable();
                    reg.put( "nivel", prop.get( "nivel" ) );
                    reg.put( "modificaciones", prop.get( "modificaciones" ) );
                    reg.put( "correcciones", prop.get( "correcciones" ) );
                    reg.put( "estado", prop.get( "estado" ) );
                    retValue.add( reg );
                  }
                  return retValue;
                }
            }
            else {
              retValue.add("cabecera");
            }

        }
        catch (Exception e){
            retValue.add( "error" );
            e.printStackTrace();
        }
        return retValue;
        
    }

    /**
     * Sends all the IATA codes as one string parameter and returns records with valor,
     * descripcion, nombreciudad, nombrepais and codigopais.
     */
    public Vector getGlosasLocacionesIATA(String user, String pwd, String codigosIATA){
        Vector retValue = new Vector();
        String nmParam[] = {"user", "pwd" , "codigosIATA"};
        String valParam[] = {user, pwd , codigosIATA};
        
        try {
            byte[] input = descomprimeDato((byte[])invocaServicio(
                            "getGlosasIATA", nmParam, valParam));

            if (input.length >0 ) {
                retValue.add("cabecera");
                String tmp = new String(input);
                documentWrapper docW = new documentWrapper(tmp);
                if( docW.existContainer("Registros") ) {
                  AttrContainer atc = docW.getContainer( "Registros" );
                  for( Enumeration enm = atc.getItems()
                     ; enm.hasMoreElements()
                     ;                        ) {
                    ContainerItem ci = (ContainerItem)enm.nextElement();
                    Properties prop = ci.getAttributes();
                    Hashtable reg = new Hashtable();
                    reg.put( "valor", prop.get( "valor" ) );
                    reg.put( "descripcion", prop.get( "descripcion" ) );
                    reg.put( "nombreciudad", prop.get( "nombreciudad" ) );
                    reg.put( "nombrepais", prop.get( "nombrepais" ) );
                    reg.put( "codigopais", prop.get( "codigopais" ) );
                    retValue.add( reg );
                  }
                  return retValue;
                }
            }
            else {
              retValue.add("cabecera");
            }

        }
        catch (Exception e){
            retValue.add( "error" );
            e.printStackTrace();
        }
        return retValue;
    }
    
    /**
     * Lists operators of the given type as records with rut, nombre, direccion and ciudad.
     */
    public Vector getOperadores(String user, String pwd, String tpOp){
        Vector retValue = new Vector();
        String nmParam[] = {"user", "pwd" , "tpOp"};
        String valParam[] = {user, pwd , tpOp};

        try {
            byte[] input = descomprimeDato((byte[])invocaServicio(
                            "getOperadores", nmParam, valParam));

            if (input.length >0 ) {
                retValue.add("cabecera");
                String tmp = new String(input);
                documentWrapper docW = new documentWrapper(tmp);
                if( docW.existContainer("Registros") ) {
                  AttrContainer atc = docW.getContainer( "Registros" );
                  for( Enumeration enm = atc.getItems()
                     ; enm.hasMoreElements()
                     ;                        ) {
                    ContainerItem ci = (ContainerItem)enm.nextElement();
                    Properties prop = ci.getAttributes();
                    Hashtable reg = new Hashtable();
                    // The rut is passed through Util.formateaRut before storing; the raw attribute
                    // is only cast to String, so that method receives null when the attribute is
                    // missing.
                    reg.put( "rut", Util.formateaRut((String)prop.get( "rut" )) );
                    reg.put( "nombre", prop.get( "nombre" ) );
                    reg.put( "direccion", prop.get( "direccion" ) );
                    reg.put( "ciudad", prop.get( "ciudad" ) );
                    retValue.add( reg );
                  }
                  return retValue;
                }
            }
            else {
              retValue.add("cabecera");
            }

        }
        catch (Exception e){
            retValue.add( "error" );
            e.printStackTrace();
        }
        return retValue;
        
    }

    /**
     * Performs one RPC-encoded SOAP call and returns the reply's return value unchanged, or null
     * when the response carries none; callers cast it to the type they expect. nombreParametros
     * drives the loop, so valorParametros must be at least as long.
     */
    private Object invocaServicio(String metodo, String[] nombreParametros, String[] valorParametros) throws Exception, IllegalArgumentException  {
        Parameter result = null;
        Response response = null;
        String faultMsg = null;
        try {
            // Parsed on every call; a malformed strUrl throws MalformedURLException, which is
            // reported through the generic local-error catch.
            URL url = new URL(strUrl);

            Call call = new Call();

            // The target URI comes from VersionAction while the method name varies per caller; the
            // standard SOAP encoding URI selects SOAP RPC encoding for the parameters.
            call.setTargetObjectURI( VersionAction.getUri() );
            call.setMethodName( metodo );
            call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");

            SOAPHTTPConnection HTTPTransport = null;

            // A transport object is created only when a proxy user name or host is set; otherwise
            // the Call keeps its default HTTP transport even with useProxy true.
            if (useProxy) {
                // Credentials are applied only when a user name is set; a password without a user
                // name is ignored.
                if ( proxyUserName != null ) {
                    HTTPTransport = new SOAPHTTPConnection();
                    HTTPTransport.setProxyUserName(proxyUserName);
                    HTTPTransport.setProxyPassword(proxyPassword);
                    call.setSOAPTransport(HTTPTransport);
                }

                if (proxyHost != null) {
                    if (HTTPTransport == null)
                        HTTPTransport = new SOAPHTTPConnection();

                    HTTPTransport.setProxyHost(proxyHost);
                    // Integer.valueOf throws NumberFormatException for a non-numeric port, which
                    // the first catch turns into a message naming that port.
                    if (proxyPort != null)
                        HTTPTransport.setProxyPort(Integer.valueOf(proxyPort).intValue());
                    call.setSOAPTransport(HTTPTransport);
                }
            }

            Vector params = new Vector();
            call.setParams(params);

            if(nombreParametros != null)
                for(int indice = 0; indice < nombreParametros.length; indice++) {
                    // Values are declared as String.class, so every argument goes over the wire as
                    // a string, whatever it represents.
                    params.addElement( new Parameter(nombreParametros[indice], String.class, valorParametros[indice], null));
            }

            // The empty second argument is the SOAPAction header value.
            response = call.invoke(url, "");

            if ( response.generatedFault() ) {
                faultMsg = response.getFault().getFaultString();
                // A fault is signalled with an empty IllegalArgumentException so control jumps to
                // the matching catch, which builds the message from the faultMsg captured just
                // above.
                throw new IllegalArgumentException("");
            }

            result = response.getReturnValue();

            if (result == null)
                return null;

            return result.getValue();
        }
        catch(NumberFormatException E) {
            throw new Exception("El puerto del proxy no es un número: " + proxyPort);
        }
        catch(IllegalArgumentException E) {
            // Rethrown as IllegalArgumentException rather than plain Exception, so callers can
            // tell a server fault from transport or local errors by type.
            throw new IllegalArgumentException("Error en la respuesta recibida desde el servidor :\n\t" + faultMsg);
        }
        catch ( SOAPException ESoap ) {
            // SOAPException covers transport failures such as an unreachable host; the message
            // names the exception class and the URL used.
            throw new Exception("" + ESoap.getClass().getName() +
                                "\n\tusando url " + strUrl + "\n\t" + ESoap.getMessage() +
                                "\n\t*** Posiblemente usted no tiene servicio de red en este momento. Inténtelo más tarde");
        }
        catch ( Exception E ) {
            // Anything else, such as a malformed URL or a failure building the call, is logged and
            // wrapped together with the URL.
            E.printStackTrace();
            throw new Exception("Error local invocando servicio usando " +
                    strUrl + ":\n\t" + E.getMessage());
        }
    }

    /**
     * Each proxy setter is allowed only when the instance was built with useProxy true, and
     * otherwise throws without changing state; the value takes effect on the next call.
     */
    public void setProxyHost(String proxyHost) throws Exception {
        if (useProxy)
           this.proxyHost = proxyHost;
        else
           throw new Exception("El servidor no usa Proxy");
    }

    /**
     * Stored as text and parsed only at call time, so a bad port is reported by the next service
     * call, not here.
     */
    public void setProxyPort(String proxyPort) throws Exception {
        if (useProxy)
            this.proxyPort = proxyPort;
        else
            throw new Exception("El servidor no usa Proxy");
    }

    /**
     * Used only when a proxy user name is also set.
     */
    public void setProxyPassword(String proxyPassword) throws Exception {
        if (useProxy)
            this.proxyPassword = proxyPassword;
        else
            throw new Exception("El servidor no usa Proxy");
    }

    /**
     * Setting a user name is what makes invocaServicio apply the credentials, and it alone creates
     * a transport even without a host.
     */
    public void setProxyUserName(String proxyUserName) throws Exception {
        if (useProxy)
            this.proxyUserName = proxyUserName;
        else
            throw new Exception("El servidor no usa Proxy");
    }
}
