/*
 * Parses the server's JSON answer once, in the constructor, into a list of content items and a
 * name-to-count map; the getters return these live collections.
 */
package h5;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import models.ContentItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad server's answer to an ad request: the offers, and counts by name.
 */
public class AdResponse {

    private final List<ContentItem> offers = new ArrayList<>();
    private final HashMap<String, Integer> counts = new HashMap<>();

    public AdResponse(JSONObject json) throws JSONException {
        // getJSONArray and getJSONObject throw JSONException when "offers" or "counts" is missing
        // or of another type, so a partial answer fails as a whole.
        JSONArray array = json.getJSONArray("offers");
        for (int i = 0; i < array.length(); i++) {
            offers.add(new ContentItem(array.getJSONObject(i)));
        }
        JSONObject countsJson = json.getJSONObject("counts");
        for (Iterator<String> names = countsJson.keys(); names.hasNext(); ) {
            String name = names.next();
            // getInt also accepts numeric strings, e.g. "3" gives 3; other values throw.
            counts.put(name, countsJson.getInt(name));
        }
    }

    public List<ContentItem> getOffers() {
        return offers;
    }

    public HashMap<String, Integer> getCounts() {
        return counts;
    }
}
