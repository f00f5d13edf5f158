package app.crypto2;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

public class StreamUtil
{
    /**
     * Read a line of text terminated by \n (or EOF) from a {@link InputStream}
     * Does not close the stream afterwards
     *
     * @param in InputStream containing / forwarding a plain text line
     * @param maxLen sanity length limit for reading
     */
    public static String readLine(InputStream in, int maxLen) throws IOException
    {
        StringBuilder sb = new StringBuilder();

        int read;
        // Stops after maxLen bytes even without a newline, leaving the rest in the stream.
        for (int i = 0; i < maxLen; i++)
        {
            read = in.read();
            if (read == -1)
                break;
            sb.append((char) read);

            if (read == '\n')
                break;
        }

        return sb.toString();
    }


    /**
     * Read all available data from the stream.
     * NOTE: InputStream must be terminated for this function to not hang!
     */
    public static String readAll(InputStream in) throws IOException
    {
        // Uses the platform default charset, and the stream is left open.
        Reader reader = new InputStreamReader(in);
        int buffSize = 1024 * 2;
        StringBuilder sb = new StringBuilder();
        char[] buff = new char[buffSize];
        int read;

        while ((read = reader.read(buff)) > 0)
        {
            sb.append(buff, 0, read);
        }

        return sb.toString();
    }


    /**
     * Write data to a file.
     *
     * @param inputStream must be terminated for this function to not hang!
     */
    public static void writeToFile(String path, InputStream inputStream) throws IOException
    {
        // Open the output file
        FileOutputStream outputStream = new FileOutputStream(path);
        OutputStream outputWriter = new BufferedOutputStream(outputStream);

        int readLen;

        // Read bytes to the Buffer until there is nothing more to read(-1).
        byte[] buffer = new byte[2048];
        try
        {
            while ((readLen = inputStream.read(buffer, 0, 2048)) != -1)
            {
                outputWriter.write(buffer, 0, readLen);
            }
        }
        finally
        {
            // Closing the buffered stream flushes the remaining bytes to the file.
            try
            {
                outputWriter.close();
            }
            finally
            {
                outputStream.close();
            }
        }
    }

}
