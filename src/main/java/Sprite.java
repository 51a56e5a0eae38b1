/*
 * Builds PNG images from a packed sprite-sheet resource and keeps them in a static name-to-Image
 * table that Sprite instances draw from. loadSheet decodes every entry into the table, find
 * resolves a name against it and returns a Sprite holding the resolved key and the image size, and
 * draw looks that image up again on each call. loadImage decodes one named entry without touching
 * the table, and loadFile reads a whole image resource directly. clearCache empties and nulls the
 * table, so draw and find do nothing until loadSheet runs again.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite
{
	// sprite image objects...
	private  static Hashtable imageCache = new Hashtable();

	// sprite data...
	int width;
	int height;
	/**
	 * Holds the resolved key, possibly shortened by resolveName, that draw uses to fetch the
	 * image.
	 */
	String name;

	//----------------------------------------------------------------
	//
	// constructor:
	//
	//----------------------------------------------------------------
	private Sprite( String name,int width,int height )
	{
		this.name   = name;
		this.width  = width   ;
		this.height = height  ;
	}

	//----------------------------------------------------------------
	//
	// draw() - draw sprite
	//
	//--------------------------------------------------------------
	final void draw( Graphics graphics,int x,int y )
	{
		if( imageCache==null )
			return;

		Image image  ;

		// The image is fetched by name on every draw, so a sprite made before a reload draws
		// whatever image now has that name, or nothing if the name is gone.
		if( (image=(Image)(imageCache.get(name)))!=null && graphics!=null )
		{
			// TOP|LEFT anchoring makes (x,y) the image's top-left corner.
			graphics.drawImage( image, x, y, Graphics.TOP | Graphics.LEFT );
		}
	}

	//----------------------------------------------------------------
	//
	// loadSheet() - load all sprites from resource file
	//
	//--------------------------------------------------------------
	static void loadSheet( String resource )
	{
		clearCache();

		// clearCache leaves the table null, so a new one must exist before entries are put.
		imageCache = new Hashtable();

		Image		image  ;

		// The resource is read in this order: a short name count, that many UTF names, a short
		// palette length and its bytes, then per sprite a short width, short height and int, and
		// finally per sprite a short byte length followed by its data.
		DataInputStream dataIn = new DataInputStream( MainMidlet.openResource( resource ) );

		// Any read or decode failure ends the loop silently; sprites already put keep their
		// entries and later ones are missing.
		try
		{
 //-----------------------------------------------------------------------------------------------
 //
 // load sprite names...
 //
 //-----------------------------------------------------------------------------------------------
			int			count  ;
			String		name[] ;

			// readShort is signed, so a count above 32767 reads as negative, the array allocation
			// throws, and the table stays empty.
			count = dataIn.readShort();

			name = new String[count];

			for( int i=0; i<count; ++i )
				name[i] = dataIn.readUTF();

 //-----------------------------------------------------------------------------------------------
 //
 // load the palette...
 //
 //-----------------------------------------------------------------------------------------------
			int			    byteCount  ;
			byte		    palette[]  ;

			byteCount = dataIn.readShort();

			palette = new byte[byteCount];

			dataIn.readFully( palette );

 //-----------------------------------------------------------------------------------------------
 //
 // load sprite header info...
 //
 //-----------------------------------------------------------------------------------------------
			short	    header_width[]  ;
			short	    header_height[] ;
			int		    header_size[]   ;

			header_width  = new short[count];
			header_height = new short[count];
			header_size   = new int  [count];

			for( int i=0; i<count; ++i )
			{
				header_width [i] = dataIn.readShort();
				header_height[i] = dataIn.readShort();
				header_size  [i] = dataIn.readInt();
			}

 //-----------------------------------------------------------------------------------------------
 //
 // for each sprite...
 //
 //-----------------------------------------------------------------------------------------------
			byte		pixelData[]  ;
			int dataSize;

			for( int i=0; i<count; ++i )
			{
	//-----------------------------------------------------------------------------------------------
	//
	// load pixel data...
	//
	//-----------------------------------------------------------------------------------------------
				dataSize  = dataIn.readShort();

				pixelData = new byte[dataSize];

				dataIn.readFully( pixelData );

	//-----------------------------------------------------------------------------------------------
	//
	// create image object from pixel data...
	//
	//-----------------------------------------------------------------------------------------------
				ByteArrayOutputStream pngBuf = new ByteArrayOutputStream();
				DataOutputStream pngOut = new DataOutputStream( pngBuf );

        // The bytes form a PNG stream: the 8-byte signature, then an IHDR chunk whose 13 data
        // bytes are width, height, bit depth 8, color type 3 (indexed), compression, filter and
        // interlace.
        pngOut.writeInt(  0x89504e47 );				//	critical file header...
        pngOut.writeInt(  0x0d0a1a0a );
        pngOut.writeInt(  0x00000000 + 0x0d );		// file_info size ("info header length")

        pngOut.writeInt(  0x49484452 );				// 'IHDR'

        pngOut.writeInt(  header_width [i] );		// 4 bytes
        pngOut.writeInt(  header_height[i] );		// 4 bytes

        pngOut.writeInt(  (8 << 24) |				// bit depth
                    (3 << 16) |				// color type
                    (0 << 8 ) |				// compression type: deflate
                    (0 << 0 )				// filter type: standard
                    );

        		pngOut.writeByte(  0         );	// interlace type: none

        		// By the PNG layout the four bytes after IHDR's data are its CRC, so the
        		// per-sprite header int fills that slot unchanged.
        		pngOut.writeInt(  header_size[i] );

				// Palette and pixel bytes are copied as they are, so each must already hold whole
				// chunks with their own length, type and CRC fields for the result to decode.
				pngOut.write( palette );
				pngOut.write( pixelData);

	//-----------------------------------------------------------------------------------------------
	//
	// close block(s)...
	//
	//-----------------------------------------------------------------------------------------------
        		pngOut.writeInt(  0         );			// empty "data header" field

        		// With the zero length written just before, this forms the IEND chunk, whose CRC
        		// is fixed because it carries no data.
        		pngOut.writeInt(  0x49454e44 );			// "IEND"
        		pngOut.writeInt(  0xae426082 );			// crc

        		pngOut.close();

				byte pngImage[] = pngBuf.toByteArray();

				pngBuf.close();

				image = Image.createImage(pngImage,0,pngImage.length);

				imageCache.put( name[i],image );

				// A collection request after each sprite lets that entry's buffers and arrays be
				// reclaimed before the next is decoded.
				System.gc();
			}
		}
		catch(Exception e)
		{
		}
		finally
		{
			try { dataIn.close(); } catch(Exception e){}
		}

		MainMidlet.idle(10);
	}

	//------------------------------------------------------------------
	//
	// private resolveName() - resolve sprite/anim name
	// (falls back to the name without its last 3 characters)
	//
  //----------------------------------------------------------------
	private static String resolveName( String name )
	{
		Image image;

		// If the exact name is missing, the last three characters are dropped and that key is
		// tried once; for example "walk_01" misses, becomes "walk", and "walk" is returned if
		// cached. Names of three characters or fewer get no fallback.
		if( (image=(Image)(imageCache.get(name)))==null && name.length() > 3 )
		{
      name  = name.substring( 0,name.length()-3 );
			image = (Image)(imageCache.get(name));
		}

		// The key that matched is returned rather than the image, so find can read the size from
		// the table.
		return( image==null?null:name );
	}

	//------------------------------------------------------------------
	//
	// find() - find sprite
	//
  //----------------------------------------------------------------
	static Sprite find( String name )
	{
		if( imageCache==null )
			return( null );

	  // A new Sprite is made on every call, with width and height taken from the cached image at
	  // that moment.
	  if( (name=resolveName(name))!=null )
		  return( new Sprite(name,((Image)(imageCache.get(name))).getWidth(),((Image)(imageCache.get(name))).getHeight() ) );

		return( null );
	}

	//------------------------------------------------------------------
	//
	// loadImage() - load single image
	//
  //----------------------------------------------------------------
	static Image loadImage( String resource,String name )
	{
		DataInputStream dataIn = null;
		try
		{
			// Reads the same layout as loadSheet but decodes only one entry and stores nothing in
			// the table.
			dataIn = new DataInputStream( MainMidlet.openResource( resource ) );

	 //-----------------------------------------------------------------------------------------------
	 //
	 // load sprite names...
	 //
	 //-----------------------------------------------------------------------------------------------
				int			count,index=-1;
				String		names[] ;

				count = dataIn.readShort();

				names = new String[count];

				for( int i=0; i<count; ++i )
				{
					names[i] = dataIn.readUTF();

					// All names are read even after a match so the stream ends up at the palette;
					// if a name appears more than once, the last match wins because index is
					// overwritten.
					if( names[i].equals(name) )
						index = i;
				}

			// With no match the method falls through to the final return of null.
			if( index!=-1 )
			{
	 //-----------------------------------------------------------------------------------------------
	 //
	 // load the palette...
	 //
	 //-----------------------------------------------------------------------------------------------
				int			    byteCount  ;
				byte		    palette[]  ;

				byteCount = dataIn.readShort();

				palette = new byte[byteCount];

				dataIn.readFully( palette );

	 //-----------------------------------------------------------------------------------------------
	 //
	 // load sprite header info...
	 //
	 //-----------------------------------------------------------------------------------------------
				short	    header_width[]  ;
				short	    header_height[] ;
				int		    header_size[]   ;

				header_width  = new short[count];
				header_height = new short[count];
				header_size   = new int  [count];

				for( int i=0; i<count; ++i )
				{
					header_width [i] = dataIn.readShort();
					header_height[i] = dataIn.readShort();
					header_size  [i] = dataIn.readInt();
				}

	 //-----------------------------------------------------------------------------------------------
	 //
	 // for each sprite...
	 //
	 //-----------------------------------------------------------------------------------------------
				byte		pixelData[]  ;
				int		dataSize;

				// 1: skip ahead to index entry...
				for( int i=0; i<index; ++i )
				{
					// Earlier entries are skipped by reading into a reused 1024-byte buffer, then
					// one sized for the remainder; for example a 2500-byte entry reads 1024, 1024,
					// then 476.
					if( (dataSize=dataIn.readShort())>1024 )
					{
						pixelData = new byte[1024];

						while(dataSize>1024)
						{
							dataIn.readFully(pixelData);
							dataSize -= 1024;
						}
					}
					if( dataSize>0 )
					{
						pixelData = new byte[dataSize];
						dataIn.readFully(pixelData);
					}
				}

				// 2: get pixel data...

				pixelData = new byte[dataSize=dataIn.readShort()];

				dataIn.readFully( pixelData );

				// The stream is closed once the data is read; the finally block closes it again
				// and ignores any error there.
				dataIn.close();

		//-----------------------------------------------------------------------------------------------
		//
		// create image object from pixel data...
		//
		//-----------------------------------------------------------------------------------------------
					ByteArrayOutputStream pngBuf = new ByteArrayOutputStream();
					DataOutputStream pngOut = new DataOutputStream( pngBuf );

		      pngOut.writeInt(  0x89504e47 );						//	critical file header...
		      pngOut.writeInt(  0x0d0a1a0a );
		      pngOut.writeInt(  0x00000000 + 0x0d );		// file_info size ("info header length")
					pngOut.writeInt(  0x49484452 );						// 'IHDR'

		      pngOut.writeInt( header_width [index] );	// 4 bytes
		      pngOut.writeInt( header_height[index] );	// 4 bytes

		      pngOut.writeInt(  (8 << 24) |							// bit depth
		                        (3 << 16) |							// color type
		                        (0 << 8 ) |							// compression type: deflate
		                        (0 << 0 )							// filter type: standard
		                 );

		      pngOut.writeByte( 0 );								// interlace type: none

		      pngOut.writeInt(  header_size[index]  );

		  		pngOut.write( palette  );
		  		pngOut.write( pixelData );

		//-----------------------------------------------------------------------------------------------
		//
		// close block(s)...
		//
		//-----------------------------------------------------------------------------------------------
		      pngOut.writeInt(  0 );	// empty "data header" field

		      pngOut.writeInt(  0x49454e44 );							// "IEND"
		      pngOut.writeInt(  0xae426082 );							// crc

		      pngOut.close();

					byte pngImage[] = pngBuf.toByteArray();

					pngBuf.close();

  					return( Image.createImage(pngImage,0,pngImage.length) );
				}
			}
			catch(Exception e)
			{
				// Any exception while reading or decoding prints its stack trace and returns null.
				e.printStackTrace();
				return( null );
			}
			finally
			{
				try { dataIn.close(); } catch(Exception e){}
			}
			return( null );
	}

	//------------------------------------------------------------------
	//
	// loadFile() - load single image from file
	//
  //----------------------------------------------------------------
	static Image loadFile( String filename )
	{
		Image result=null;

    // Extensions are tried in this order under a name rooted at "/", and the loop stops at the
    // first one that yields an image.
    String fileExt[] = new String[]{".img",".png",".jpg"};

    for( int i=0; i<fileExt.length && result==null; ++i )
    {
		  try
			// Look for file named as passed in with .ext...
      {
			  result = Image.createImage( "/"+filename+fileExt[i] );
      }
  	  catch( Exception e )
  		// Couldn't be read (no such resource!)...
      {
 		    // A message is printed for each extension that fails, so a file present only as .jpg
 		    // prints two messages before it loads.
 		    System.out.println( "file "+filename+" not loaded..." );
      }
    }
	return( result );
	}

	//------------------------------------------------------------------
	//
	// clearCache() - free up resources
	//
  //----------------------------------------------------------------
	public static void clearCache()
	{
		if( imageCache!=null )
			imageCache.clear();

		// The table is left null rather than empty, which draw and find treat as nothing loaded;
		// loadSheet creates a fresh one.
		imageCache = null;

		System.gc();
	}
}
