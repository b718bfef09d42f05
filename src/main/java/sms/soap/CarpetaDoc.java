package sms.soap;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

/**
 * Esta clase extiende Carpeta para proveer funcionalidad en las carpetas donde se almacenan
 * documentos dentro de la aplicación
 * 
 */
public class CarpetaDoc extends Carpeta {

  private String path;

  /**
   * Crea una nueva instancia de CarpetaDoc. Una CarpetaDoc representa una carpeta con nombre y path.
   * Si el directorio no existe, se crea.
   * 
   * @param nombre El nombre corto de la carpeta
   * @param directorio El directorio de la carpeta
   */  
  public CarpetaDoc(String nombre,String directorio) {
    // If mkdirs fails the error is only printed and the object is still built. Later listings of
    // the missing directory give 0 or false.
    super(nombre);
    this.path=directorio;
    File d=new File(path);
    if(!(d.exists())){
      try{
        if(!d.mkdirs()) throw new Exception("mkdirs retornó false");
     }
      catch(Exception e){
        System.err.println("\tERROR: No se puede crear el directorio "+path+":"+e.getMessage());
      }
    }
  }
  
  /**
   * Retorna el path de la carpeta
   * @return
   */  
  public String getPath(){
    return(path);
  }

  /**
   * Retorna el número de elementos que contiene la carpeta
   * @return
   */  
  public long getNumeroElementos(){
    try{
      // list() returns null for a missing or unreadable directory, and the resulting exception
      // yields 0. Every entry is counted, including subdirectories and files that are not XML.
      return(new File(getPath()).list().length);
    }
    catch(Exception e){
      return(0);
    }
  }
  
  /**
   * Indica si la carpeta contiene este documento (de acuerdo a nombre)
   * @param documento
   * @return
   * @throws Exception
   */  
  public boolean contieneDocumento(Documento documento) throws Exception{
    File f=new File(getPath()+"/"+documento.getNombreArchivo());
    return(f.exists());
  }
  
  /**
   * Indica si la carpeta contiene este numero de referencia
   * @param documento
   * @return
   * @throws Exception
   */  
  public boolean contieneNumeroReferencia(Documento documento) throws Exception{
    // Matching uses only the file names, ignoring case. Example: codigo servidor "S1", tipo "T",
    // version "2" and reference "77" match "s1-t-2-77.xml" through "-77." and "x-s1-t-2-77-1.xml"
    // through "-77-".
    final String nombre1=(documento.getCodigoServidor()+"-"+documento.getCodigoTipoDocumento()+"-"+documento.getVersionTipoDocumento()+"-").toLowerCase();
    final String nombre2=("-"+documento.getNumeroReferencia()).toLowerCase();
    final String nombre2A=nombre2+".";
    final String nombre2B=nombre2+"-";
    // Se revisa sólo el nombre de los archivos, sin acceder a la información del documento
    File dir=new File(getPath());
    String[] found=dir.list(new FilenameFilter(){
    	public boolean accept(File d, String fileName){
    	  String name=fileName.toLowerCase();
    	  if(name.endsWith(".xml")){
    	    if(name.indexOf(nombre1)>=0){
    	      if((name.indexOf(nombre2A)>=0)||(name.indexOf(nombre2B)>=0)){
    	        return(true);
    	      }
    	    }
    	  }
    	  return(false);
    	}});
    // A missing directory makes list return null, so the result is false.
    if(found!=null && found.length>0){
      return(true);
    }
    return(false);
  }
  
  /**
   * Mueve el documento desde su ubicación original a esta Carpeta
   * Si ya existe un archivo con el mismo nombre, se genera un nuevo nombre de archivo. Para sobreescribir el archivo, utilizar mueveDocumento(Documento, boolean)
   * @param documento
   * @throws Exception
   */  
  public void mueveDocumento(Documento documento) throws Exception{
    mueveDocumento(documento,false);
  }
  
  /**
   * Mueve el documento desde su ubicación actual a esta Carpeta con la opción de sobreescribir el archivo
   * Si el archivo ya existe en la carpeta y sobreEscribe es false, se genera un nuevo nombre de archivo
   * Si el archivo ya existe en la carpeta y sobreEscribe es true, se sobrescribe el archivo y no se genera un nuevo nombre
   * @param documento
   * @param sobreEscribe
   * @throws Exception
   */  
  public void mueveDocumento(Documento documento,boolean sobreEscribe) throws Exception{
    File f=new File(getPath()+"/"+documento.getNombreArchivo());
    // The file is renamed by prefixing the folder name and a counter. For folder "C" and "a.xml"
    // the tries are "C-1-a.xml", "C-2-a.xml" and so on, until a free name is found.
    if(f.exists() && !sobreEscribe){
      // Se busca un nombre de archivo libre agregando -1-, -2-, ... al nombre
      int i=0;
      try{
        f=null;
        do{
          i++;
          f=new File(getPath()+"/"+getNombre()+"-"+i+"-"+documento.getNombreArchivo());
        }while(f.exists());
      }
      catch(Exception e){
        e.printStackTrace();
      }
    }
    File archivoOriginal=documento.getArchivoOrigen();
    boolean agrego=false;
    boolean borro=false;
    try{
      // The new file is written before the original is removed. A source with the same canonical
      // path as the target is not deleted.
      documento.getDocXML().saveToFile(f);
      agrego=true;
      if((archivoOriginal!=null)&&(!archivoOriginal.getCanonicalPath().equals(f.getCanonicalPath()))){
        //Además de agregarlo (f), hay que eliminarlo del directorio de origen (archivoOriginal)
        System.gc();
        archivoOriginal.delete();
      }
    }
    catch(Exception e){
      if(agrego&&!borro){
        System.gc();
        documento.getArchivoOrigen().delete();
      }
      // Rethrown as a plain Exception that carries only the message.
      throw new Exception(e.getMessage());
    }
    borro=true;
    // The folder and source file of the document change only after a successful write.
    documento.setCarpeta(this);
    documento.setArchivoOrigen(f);
  }
  
  /**
   * Retorna el número de documentos XML que contiene la Carpeta
   * @return
   */  
  public int getNumeroDocumentos(){
    File dir=new File(getPath());
    File[] d=dir.listFiles(new FileFilter() {
         public boolean accept(File f) {
           // Only non-directory files ending in ".xml", ignoring case, are counted.
           if(!f.isDirectory() && f.getName().toLowerCase().endsWith(".xml")) {
             return true;
           }
           else
            return false;
         }});
    if(d==null){
      return(0);
    }
    return(d.length);
  }
  
  /**
   * Retorna un array de documentos contenido en la Carpeta 
   * @return
   */  
  public Documento[] getDocumentos(){
    File dir=new File(getPath());
    File[] d=dir.listFiles(new FileFilter() {
         public boolean accept(File f) {
           if(!f.isDirectory())
             return true;
           else
            return false;
         }});
    //El array que se construye tiene como tamaño el tamaño de la carpeta
    //Es posible que algunos documentos vengan nulos (no se considerarán válidos)
    if(d==null){
      return(new Documento[0]);
    }
    // Every non-directory file gets a slot, and files that cannot be read as a Documento leave
    // null. Callers must skip null entries.
    Documento[] ret=new Documento[d.length];
    for(int i=0;i<d.length;i++){
      try{
        ret[i]=new Documento(d[i],this);
      }
      catch(Exception e){
        ret[i]=null;
        try{
          System.err.println("\tError recorriendo documentos en la carpeta "+this);
          System.err.println("\tNo se reconoce el archivo "+d[i].getCanonicalPath()+" como un documento valido");
          System.err.println(e.getMessage());
        }catch(Exception e3){System.err.println(e3.getMessage());}
      }
    }
    return(ret);
  }
  
}
