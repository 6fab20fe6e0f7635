/*
 * Resource lookup over packed files. The static initializer builds the single instance, which
 * reads an index from /data0 once; each entry names a resource, its pack file, size and offset.
 * readBytes and openStream find a name in that index and read from /data<n> at the entry's offset,
 * or fall back to a loose resource at the classpath root. getImage decodes images through
 * readBytes and keeps them in a static Hashtable keyed by name.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ResourceArchive {

  private int count;
  private String[] names;
  private byte[] fileIds;
  private int[] offsets, sizes;
  private static Hashtable imageCache;
  private static ResourceArchive instance;

  static { 
    
    instance    = new ResourceArchive(); 
    imageCache  = new Hashtable(); 
  }

  public static synchronized ResourceArchive instance() {

    return instance;
  }

  private ResourceArchive() {
    
    load();
  }

  private void load() {
    
    try {
      
      DataInputStream in = new DataInputStream( getClass().getResourceAsStream( "/data0" ) );
      byte[] nameBuffer  = new byte[ 256 ];
      
      in.readShort();
      count     = in.readShort();
      
      names     = new String[ count ];
      fileIds   = new byte[ count ];
      sizes     = new int[ count ];
      offsets   = new int[ count ];

      // Each entry is a length byte, that many name bytes decoded with the default charset, a
      // pack-file number byte, then the size and the byte offset within that pack file.
      for ( int i = 0, len = 0; i < count; ++i ) {
        
        len = in.readUnsignedByte();
        in.readFully( nameBuffer, 0, len );
        
        names[ i ]    = new String( nameBuffer, 0, len );
        fileIds[ i ]  = (byte)in.readUnsignedByte();
        sizes[ i ]    = in.readInt();
        offsets[ i ]  = in.readInt();
      }
      
      in.close();
      
    } catch ( Exception e ) 
        {
      // Failures are swallowed. If one happens before count is read, count stays 0 and every name
      // takes the loose-resource path.
      return;
    }
  }
  
  private int indexOf( String name ) {
    
    for( int i = 0; i < count; ++i )
      if ( names[ i ].equals( name ) )
        return i;
    
    return -1;
  }

  public final byte[] readBytes( String name ) {
    
    byte[] data = null;
    
    try {
      
      DataInputStream in = null;
    
      int index = indexOf( name );
    
      if ( index != -1 ) { 
        
        in = new DataInputStream( getClass().getResourceAsStream( "/data" + fileIds[ index ]  ) );
        
        // skip reads byte by byte from the start of the pack file, so opening an entry takes time
        // in proportion to its offset.
        skip( in, offsets[ index ] );
        
        data = new byte[ sizes[ index ] ];
        
        in.readFully( data );

      } else {
        
        // Names not in the index are read whole from the classpath root in 64-byte chunks.
        byte[] buf = new byte[64];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = 0;
        
        in = new DataInputStream( getClass().getResourceAsStream( "/" + name ) );

        while ( ( size = in.read( buf ) ) != -1 )
          out.write( buf, 0, size );
        
        data = out.toByteArray();
        out.close();
      }
      
      in.close();
      
    } catch ( Exception e ) 
    	{
      // A missing resource gives a null stream, so the first read throws and null is returned.
      // System.gc runs after every call either way.
      data = null;
    } finally {
    
    	System.gc();
    }

    return data;
  }

  public final DataInputStream openStream( String name ) {

    try {
      
      DataInputStream in = null;
    
      int index = indexOf( name );
    
      if ( index != -1 ) { 
        
        in = new DataInputStream( getClass().getResourceAsStream( "/data" + fileIds[ index ]  ) );
        
        // The stream is left at the entry's first byte but is not bounded by its size. The caller
        // must stop at the entry's end and close the stream.
        skip( in, offsets[ index ] );

      } else {
        in = new DataInputStream( getClass().getResourceAsStream( "/" + name ) );
      }
    
    	return in;
  	} catch ( Exception e ) 
    {
    	return null;
  	}
   
  }

  private static void skip( DataInputStream in, int count )
  throws IOException {
    
    for ( int i = 0; i < count; ++i )
      in.readByte();
  }

  /** The damage digits: frames 10-19, 20-29 and 30-39 are 0-9 in three sizes. */
  public final ModelSprite getDigitSprite() {

    return ModelSprite.load( "I_Digit.xmod" );
  }

  public static Image getImage( String name ) {

    Image image = (Image)imageCache.get( name );

    if ( image != null )
      return image;

    byte[] data = instance().readBytes( name );

    // Failed reads are not cached, so a missing image is read again on every call.
    if ( data == null )
      return null;

    image = Image.createImage( data, 0, data.length );
    
    putImage( name, image );
    
    return image;
  }
  
  public static void removeImage( Object image ){

      // Matching is by identity, and only the first key mapped to this image is removed.
      for( Enumeration e = imageCache.keys(); e.hasMoreElements(); ){
      
          Object key = e.nextElement();
    
          if( imageCache.get( key ) == image ){
          
              imageCache.remove( key );
              break;
          }
      }
  }

  public static void putImage( Object name, Object image ) {
    
    imageCache.put( name, image );
  }
  
  public static Object getCached( Object name ){
    
    return imageCache.get( name );
  }
}
