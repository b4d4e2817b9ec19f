/*
 * Loads ResourceReader in its own class loader, whose streams hand over at most one byte per read,
 * and checks that readResource still returns the whole file.
 */
import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class ResourceReaderTest
{
	static byte[] bytes(String name) throws Exception
	{
		return Files.readAllBytes(Paths.get(ClassLoader.getSystemResource(name).toURI()));
	}

	/** Loads ResourceReader itself and hands it streams that give at most one byte a read. */
	static class PieceLoader extends ClassLoader
	{
		/**
		 * With a null parent, only JDK classes come from elsewhere, so ResourceReader is defined
		 * here and looks up its resources through this loader.
		 */
		PieceLoader() { super(null); }

		protected Class<?> findClass(String name) throws ClassNotFoundException
		{
			try
			{
				byte[] code = bytes(name + ".class");
				return defineClass(name, code, 0, code.length);
			} catch(Exception e) { throw new ClassNotFoundException(name, e); }
		}

		public InputStream getResourceAsStream(String name)
		{
			// Class.getResourceAsStream drops the leading slash, so "/maps.bin" arrives here as
			// "maps.bin".
			return new FilterInputStream(ClassLoader.getSystemResourceAsStream(name)) {
				public int read(byte[] b, int off, int len) throws IOException
				{ return super.read(b, off, Math.min(len, 1)); }
			};
		}
	}

	@Test
	public void readsAResourceWhoseStreamGivesItInPieces() throws Exception
	{
		// The class lives in a different loader, so it is reached by reflection rather than cast.
		Object reader = new PieceLoader().loadClass("ResourceReader").newInstance();
		Object data = reader.getClass().getMethod("readResource", String.class).invoke(reader, "/maps.bin");
		assertArrayEquals(bytes("maps.bin"), (byte[])data);
	}
}
