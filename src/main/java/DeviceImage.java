/*
 * Holds one MIDP Image, decoded from a packed resource id or a resource path or created blank and
 * mutable, and draws it or exposes its Graphics for drawing into it. A failed load is caught and
 * leaves the image null.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DeviceImage
{
	private Image image;

	public DeviceImage()
	{
	}
	
	public DeviceImage(int res)
	{
		byte[] data = ResourceLoader.loadResource(res);
        
        try
        { 
            // When loadResource returns null, data.length throws here, so the catch reports it and
            // the image stays null.
            image = Image.createImage(data, 0, data.length);  
			image.getWidth();
			image.getHeight();
		}
	    catch (Exception e)
	    {
	    	System.out.println("DeviceImage :: Error loading " + data);
	    	System.out.println(e);
    	}
   	}

   	public DeviceImage(String s)
	{
   		try
   		{
   			image = Image.createImage(s);
		}
   		catch (Exception e) 
   		{
		} 
	}
	
	public final void draw(Graphics g, int x, int y, int anchor)
	{
		g.drawImage(image, x, y, anchor);
	}
	
	public final void createBlank(int width, int height)
	{
		try
		{
			image = Image.createImage(width, height);
		}
	    catch (Exception e)
	    {
	    	System.out.println(e);
    	}
	}
	
	public final void loadImage(String s) throws IOException
	{
		image = Image.createImage(s);
	}
	
	/**
	 * Only createBlank yields a mutable image; MIDP throws IllegalStateException from getGraphics
	 * on an immutable one.
	 */
	public final Graphics getGraphics()
	{
		return image.getGraphics();
	}
}
