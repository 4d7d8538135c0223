/*
 * Reads images and data from the root of the MIDlet's jar, through this class's own loader so
 * that they are found from any thread. A missing image gives null, which callers take as "use
 * the fallback".
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader {

    public static final Image loadImage (String name)
    {
        try
        {
            byte[] data = loadData (name);
            return Image.createImage (data, 0, data.length);
        } catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Reads a whole resource.
     *
     * @throws IOException when it is missing or unreadable
     */
    public static final byte[] loadData (String name) throws IOException
    {
        InputStream stream = ImageLoader.class.getResourceAsStream ("/" + name);
        if (stream == null) throw new IOException ("Missing resource " + name);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
        byte[] buffer = new byte[1024];
        int count;
        try
        {
            while ((count = stream.read (buffer)) != -1) bytes.write (buffer, 0, count);
        } finally
        {
            stream.close ();
        }
        return bytes.toByteArray ();
    }

    public static final boolean resourceExists (String name)
    {
        InputStream stream = ImageLoader.class.getResourceAsStream ("/" + name);
        if (stream == null) return false;
        try
        {
            stream.close ();
        } catch (IOException e) { }
        return true;
    }
}
