/*
 * Serves one HTML template that is read into memory once. Placeholder text is rewritten by regex:
 * fixed values at construction or through later replace calls, and on each request the word
 * initialSearch becomes a script assignment built from the URL's query string, or is removed when
 * there is none.
 */
package melritia.site;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.MediaType;

public class Page extends Restlet {
    
    private String m_fileContents;
    
    /**
     * Replacements come in pattern/value pairs, such as ("totalIndexedEvents", "1,234"). A read
     * failure is rethrown unchecked, so a missing template stops startup.
     */
    public Page(Context context, String file, String ...replacements) {
        super(context);
        try {
            m_fileContents = readFile(file);
            replace(replacements);
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
    
    public void replace(String ...replacements) {
        for (int i = 0; i < replacements.length; i++) {
            // i moves twice per pass: replacements[i++] takes the pattern at i, replacements[i]
            // takes the value at i+1, and the loop's i++ moves on to the next pair. Patterns are
            // regexes and values are regex replacements.
            m_fileContents = m_fileContents.replaceAll(replacements[i++], replacements[i]);
        }
    }
    
    @Override
    public void handle(Request request, Response response) {
        String query = request.getResourceRef().getQuery();
        String initialSearch = "";
        if (query != null) {
            try {
                // A request with ?q=a b writes initialSearch = "q%3Da+b" into the page.
                initialSearch = "initialSearch = \"" + URLEncoder.encode(query, "utf-8") + "\"";
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        
        response.setEntity(m_fileContents.replaceAll("initialSearch", initialSearch), MediaType.TEXT_HTML);
    }
    
    private static String readFile(String path) throws IOException {
        FileInputStream stream = new FileInputStream(new File(path));
        try {
          FileChannel fc = stream.getChannel();
          MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
          // Decodes with the platform default charset, so the template must be saved in that
          // encoding.
          return Charset.defaultCharset().decode(bb).toString();
        }
        finally {
          stream.close();
        }
      }
}
