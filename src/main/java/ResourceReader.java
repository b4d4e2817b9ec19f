/*
 * Reads a whole classpath resource into a byte array of exactly its size.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class ResourceReader
{	
	public final byte[] readResource(String location)
	{
		byte[] data = null;
		int length = 0;
		
		try 
		{
			InputStream stream = getClass().getResourceAsStream(location);			
			int value;
			
			// The first pass only counts bytes one at a time; the stream is reopened for a second
			// pass that fills the array.
			do
			{	
				value = stream.read();
				if(value != -1) length++;
			} while(value != -1);
			stream.close();
			
			if(length > 0)
			{
				data = new byte[length];
				
				stream = getClass().getResourceAsStream(location);
				new DataInputStream(stream).readFully(data);
				stream.close();
			}
			
		} catch (Exception e)
		{ data = null; }
		System.gc();
		return data;
	}
}
