/*
 * Turns a packed resource id into bytes. The bytes come either from a standalone <n>.res file with
 * its 4-byte header dropped or from an entry of an <n>.pak archive. Only one archive is open at a
 * time, and its index, stream and read position live in static fields. Reads at rising offsets in
 * the same pack therefore only skip forward, while a backward read or a different pack reopens the
 * stream. Exceptions are caught, not thrown.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class ResourceLoader
{
    private static DataInputStream packStream;
    private static int[] packOffsets;
    private static int[] packSizes;
    private static int packPosition;
    private static int currentPack = -1;
    
    // high 16 bits - pack file
    // low 16 bits - resource index
    public static byte[] loadResource(int id)
    {
        if (id == -1)
            return null;
        
        // For example, 65579 is 0x1002B, which means pack 1, entry 43 of /1.pak. Any id below
        // 65536 names a standalone file.
        int ridx = id & 0xFFFF;
        int fidx = (id >> 16) & 0xFFFF;
        byte[] res = null;
        
        try
        {
            // Individual resource file
            if (fidx == 0)
            {
                res = readFile(ridx + ".res", true);
            }
            else
            {
                // New pack file to load
                if (currentPack != fidx)
                {
                    openPack(fidx);
                }
                
                int offset = packOffsets[ridx];
                int size = packSizes[ridx];
                
                // Seek backward by reopening the pack
                if (packStream == null || packPosition > offset)
                {
                    packStream.close();
                    packStream = null;
                    
                    // An InputStream cannot seek back, so the pack is reopened and skipped from
                    // its start straight to the entry's offset.
                    packStream = new DataInputStream(Shell.instance.getClass().getResourceAsStream("/" + fidx +".pak"));
                    packStream.skipBytes(offset);
                }
                
                // Seek forward; skipBytes goes on skipping until the offset or the end of the pack
                else if (packPosition <= offset)
                {
                    packStream.skipBytes(offset - packPosition);
                }
                
                res = new byte[size];
                packStream.readFully(res);
                // Records the byte after this entry. With offset 100 and size 50 it becomes 150,
                // so a next read at 150 skips nothing and one at 120 reopens the pack.
                packPosition = offset + size;
            }
        }
        catch (Exception e)
        {
        }

        return res;
    }
    
	/**
	 * Copies the resource byte by byte after its first 4 bytes. A missing resource makes
	 * getResourceAsStream return null, and the resulting exception gives null.
	 */
	private static byte[] readFile(String path, boolean existingException)
	{
		try
		{
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			InputStream raw = Shell.instance.getClass().getResourceAsStream("/" + path);

			// Skip the 4-byte header
			raw.skip(4L);

			int data = 0;

			while ((data = raw.read()) != -1)
			{
				bao.write(data);
			}

			raw.close();

			return bao.toByteArray();
		}
		catch (Exception e)
		{
			return null;
		}
	}
 
    private static void openPack(int fidx)
    {
        // Old pack file
        if (currentPack != -1)
        {
            currentPack = -1;
            packOffsets = null;
            packSizes = null;
            
            try
            {
                if (packStream != null)
                {
                    packStream.close();
                    packStream = null;
                }
            }
            catch (Exception e)
            {
            }

            System.gc();
        }
        
        // Set before the index is read, so a failed index read is not retried by later calls for
        // this pack.
        currentPack = fidx;
        packStream = new DataInputStream(Shell.instance.getClass().getResourceAsStream("/" + fidx + ".pak"));
        
        try
        {
            // Read index header
            int count = packStream.readShort();
            
            packOffsets = new int[count];
            packSizes = new int[count];
            
            for (int x = 0; x < count; ++x)
            {
                // Skip the first field, keep offset and size
                packStream.readInt();

                packOffsets[x] = packStream.readInt();
                packSizes[x] = packStream.readInt();
            }

            // The index is a 2-byte count followed by 12 bytes per entry, so with 10 entries the
            // stream stands at 122. Offsets count from the start of the file.
            packPosition = (count * 12) + 2;
        }
        catch (Exception e)
        {
        }
    }
}
