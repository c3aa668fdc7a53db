/*
 * Starts the web site. It opens the searcher on the index (the first argument, else ../index),
 * loads two HTML templates, and wires a router for static files, the JSON search and rating API,
 * and the pages. All of these sit behind a gzip encoder on HTTP port 8080. The search page gets
 * its root URL from the first request handled, because the root path is read from a request.
 */
package melritia.site;

import java.io.File;
import java.text.DecimalFormat;
import java.util.regex.Matcher;

import org.restlet.Component;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Protocol;
import org.restlet.engine.application.Encoder;
import org.restlet.resource.Directory;
import org.restlet.routing.Router;
import org.restlet.service.EncoderService;

import melritia.common.Searcher;

/**
 * Main class, runs the site.
 */
public class MelriTiaSite {

    public static void main(String[] args) throws Exception {

        // This is set first so that java.util.logging reads the file when its log manager starts.
        System.setProperty("java.util.logging.config.file", "logconf.properties");

        // Create the searcher
        final Searcher searcher = new Searcher(args.length > 0 ? args[0] : "../index");

        // Create the HTTP server
        Component component = new Component();
        component.getServers().add(Protocol.HTTP, 8080);
        component.getClients().add(Protocol.FILE);
        component.getLogService().setLoggerName("melritia.site.www");

        // Groups digits with the default locale's separator; for example, 1234567 becomes
        // "1,234,567" in a comma locale.
        String totalDocs = new DecimalFormat("###,###,###").format(searcher.getTotalDocs());
        
        Context childContext = component.getContext().createChildContext();

        // Every match of totalIndexedEvents in index.html is replaced by the formatted count.
        final Page indexPage = new Page(childContext, "index.html",
                "totalIndexedEvents", totalDocs);
        final Page searchPage = new Page(childContext, "search.html");

        Router router = new Router(childContext) {
            
            // volatile lets a flag set by one request thread be seen by the others. If two early
            // requests both run the setup, the second replace finds no rootURL text left.
            volatile boolean setupRootURI = false;
            
            @Override
            public void handle(Request request, Response response) {
                if (!setupRootURI) {
                    String rootPath = request.getRootRef().getPath();
                    String rootURI = rootPath != null ? rootPath : "";
                    // quoteReplacement stops replaceAll from reading backslashes or dollar signs
                    // in the path as group references.
                    searchPage.replace("rootURL", Matcher.quoteReplacement(rootURI));
                    setupRootURI = true;
                }
                super.handle(request, response);
            }
            
        };

        /***********/
        /* FILES */

        // Determine full path for static files
        String staticDirectory = new File("./static").getCanonicalPath()
                .replace('\\', '/');
        router.attach("/static", new Directory(childContext, "file:///"
                + staticDirectory));

        /**********/
        /* API */

        final Telemetry telemetry = new Telemetry("telemetry.db");
        SearchResource searchRes = new SearchResource(searcher, telemetry);
        
        router.attach("/api/search/{query}", searchRes); // query results
        // One resource serves both routes; without {page} it returns the first page.
        router.attach("/api/search/{query}/{page}", searchRes); // query results, page 2+
        router.attach("/api/rate/{query}/{rating}", new RatingResource(telemetry)); // rate a query

        /**********/
        /* HTML */

        router.attach("/search", searchPage); // query
        router.attach("/", indexPage); // index

        /*************/

        // Enable gzip
        Encoder encoder = new Encoder(childContext, true, true, new EncoderService(
                true));
        // Every request passes through the encoder first, so responses can be gzip-compressed on
        // the way out.
        encoder.setNext(router);

        component.getDefaultHost().attach(encoder);
        component.start();
    }
}
