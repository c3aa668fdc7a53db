// Asks the search API for one page of hits and shows them. root is set by search.html.
var query = "";
var page = 0;
var numResults = 0;
var icons = ["none", "names", "places", "organisations"];

// The initial query is URLEncoder-encoded over the URL's own encoded query string.
function show(encoded) {
    if (encoded) {
        var q = decode(decode(encoded));
        document.getElementById("q").value = q;
        search(q, 0);
    }
}

function decode(s) {
    return decodeURIComponent(s.replace(/\+/g, " "));
}

function add(parent, tag, text) {
    var element = document.createElement(tag);
    element.textContent = text;
    parent.appendChild(element);
    return element;
}

function search(q, p) {
    if (!q || p < 0 || (q == query && p > 0 && p * 50 >= numResults)) {
        return;
    }
    fetch(root + "/api/search/" + encodeURIComponent(q) + "/" + p)
        .then(function (response) { return response.json(); })
        .then(function (data) {
            query = q;
            page = p;
            numResults = data.numResults;
            document.getElementById("rated").textContent = "";
            document.getElementById("info").textContent = data.numResults + " results in "
                + data.time + " s, page " + (p + 1) + ", years " + data.fromDate + " to " + data.toDate;
            var results = document.getElementById("results");
            results.textContent = "";
            data.results.forEach(function (hit) {
                var div = add(results, "div", "");
                add(div, "h3", hit.title);
                add(div, "p", hit.start + " to " + hit.end + " (mostly " + icons[hit.icon] + ")");
                add(div, "p", hit.content);
                add(div, "p", "Names: " + hit.name.join(", ") + "; places: " + hit.place.join(", ")
                    + "; organisations: " + hit.org.join(", "));
            });
        });
}

function rate(rating) {
    if (query) {
        fetch(root + "/api/rate/" + encodeURIComponent(query) + "/" + rating)
            .then(function (response) { return response.text(); })
            .then(function (text) { document.getElementById("rated").textContent = text; });
    }
}
