/*
 * Stores a numeric rating for a query taken from the URL path through Telemetry and answers "OK"
 * as plain text. A missing or non-numeric rating is only printed, and the response then has no
 * "OK" body.
 */
package melritia.site;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.MediaType;

public class RatingResource extends Restlet {

    private Telemetry telemetry;

    public RatingResource(Telemetry telemetry) {
        this.telemetry = telemetry;
    }
    
    public void handle(Request request, Response response) {
        try {
            int rating = new Integer(request.getAttributes().get("rating").toString());
            String query = request.getAttributes().get("query").toString();
            this.telemetry.rateQuery(query, rating);
            response.setEntity("OK", MediaType.TEXT_PLAIN);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
