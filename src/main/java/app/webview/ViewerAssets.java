package app.webview;

/**
 * The two halves of the offline viewer page (viewer.html) that goes into an export. PageDataScripts
 * puts a script block between them that defines METADATA, DATA ({entries, journals, images}) and
 * SETTINGS ({font}). The page lists the journals and, below each, its entries newest first, with
 * the entry styles and the images from the export's images/ folder next to the page.
 */
public class ViewerAssets {

    public static final String shellHtml = """
            <!DOCTYPE html>
            <html>
            <head>
            <meta charset="utf-8">
            <meta name="viewport" content="width=device-width, initial-scale=1">
            <title>Journal export</title>
            <style>
            body { margin: 0 auto; max-width: 50em; padding: 1em; background: #fafafa; color: #222; }
            h1 { font-size: 1.4em; }
            h2 { font-size: 1.2em; margin-top: 2em; padding-left: .5em; border-left: .4em solid #888; }
            .entry { background: #fff; margin: .8em 0; padding: .8em; border-radius: 4px; box-shadow: 0 1px 2px #bbb; }
            .date { color: #777; font-size: .85em; margin-bottom: .4em; }
            .text { white-space: pre-wrap; word-wrap: break-word; }
            .text img, .images img { max-width: 100%; display: block; margin: .4em 0; }
            .bold { font-weight: bold; } .italic { font-style: italic; }
            .underline { text-decoration: underline; } .strike { text-decoration: line-through; }
            .underline.strike { text-decoration: underline line-through; }
            .hl_bg { background: #ff0; } .hl_fg { color: #c00; }
            #info { color: #777; font-size: .85em; }
            </style>
            </head>
            <body>
            <h1>Journal export</h1>
            <div id="info"></div>
            <div id="journals"></div>
            """;

    public static final String pageHtml = """
            <script>
            (function () {
                var data = DATA || {};
                var entries = data.entries || [];
                var journals = data.journals || [];
                var images = data.images || [];
                if (SETTINGS && SETTINGS.font) {
                    document.body.style.fontFamily = SETTINGS.font;
                }

                // Dates are written as yyyy-MM-dd'T'HH:mm:ss.SSSZ, e.g. 2024-01-31T10:00:00.000+0200.
                function parseDate(s) {
                    if (!s) return null;
                    var d = new Date(String(s).replace(/([+-]\\d\\d)(\\d\\d)$/, "$1:$2"));
                    return isNaN(d.getTime()) ? null : d;
                }
                function entryDate(e) {
                    return parseDate(e.custom_at) || parseDate(e.created_at);
                }

                var imageFiles = {};
                images.forEach(function (img) {
                    if (!img.deleted) imageFiles[img.uuid] = img.filename;
                });

                function imageElement(uuid) {
                    var file = imageFiles[uuid];
                    if (!file) return null;
                    var img = document.createElement("img");
                    img.src = "images/" + encodeURIComponent(file);
                    img.alt = file;
                    return img;
                }

                // The text is cut at every span and image boundary; each piece gets the classes of
                // the spans covering it, and images go in at their position.
                function renderText(e) {
                    var text = e.text || "";
                    var spans = (e.spans || []).filter(function (s) { return s.end > s.start; });
                    var imgs = (e.images || []).filter(function (i) { return i.start >= 0; });
                    var cuts = [0, text.length];
                    spans.forEach(function (s) { cuts.push(s.start, s.end); });
                    imgs.forEach(function (i) { cuts.push(i.start); });
                    cuts = cuts.filter(function (c) { return c >= 0 && c <= text.length; })
                        .sort(function (a, b) { return a - b; })
                        .filter(function (c, i, all) { return i === 0 || c !== all[i - 1]; });
                    var div = document.createElement("div");
                    div.className = "text";
                    for (var k = 0; k < cuts.length; k++) {
                        var pos = cuts[k];
                        imgs.forEach(function (i) {
                            if (i.start === pos) {
                                var img = imageElement(i.uuid);
                                if (img) div.appendChild(img);
                            }
                        });
                        if (k + 1 >= cuts.length) break;
                        var next = cuts[k + 1];
                        var piece = text.substring(pos, next);
                        // an image stands on its own placeholder character
                        if (imgs.some(function (i) { return i.start === pos && imageFiles[i.uuid]; })) {
                            piece = piece.substring(1);
                        }
                        var node = document.createElement("span");
                        node.textContent = piece;
                        spans.forEach(function (s) {
                            if (s.start <= pos && s.end >= next) {
                                node.classList.add(s.type === "highlight" ? "hl_bg" : s.type === "color" && !s.data ? "hl_fg" : s.type);
                                if (s.type === "color" && s.data) node.style.color = s.data;
                            }
                        });
                        div.appendChild(node);
                    }
                    return div;
                }

                function renderEntry(e) {
                    var box = document.createElement("div");
                    box.className = "entry";
                    var date = document.createElement("div");
                    date.className = "date";
                    var d = entryDate(e);
                    date.textContent = d ? d.toLocaleString() : "";
                    box.appendChild(date);
                    box.appendChild(renderText(e));
                    return box;
                }

                function colorOf(journal) {
                    if (journal.color === null || journal.color === undefined) return "#888";
                    return "#" + ("000000" + (journal.color & 0xFFFFFF).toString(16)).slice(-6);
                }

                var byJournal = {};
                var unfiled = [];
                entries.forEach(function (e) {
                    if (e.deleted) return;
                    var key = e.journal_uuid || (e.journal && e.journal._id);
                    if (key === undefined || key === null) { unfiled.push(e); return; }
                    (byJournal[key] = byJournal[key] || []).push(e);
                });
                function newestFirst(a, b) {
                    return (entryDate(b) || 0) - (entryDate(a) || 0);
                }

                var root = document.getElementById("journals");
                function addSection(title, color, list) {
                    if (!list || !list.length) return;
                    var h = document.createElement("h2");
                    h.textContent = title + " (" + list.length + ")";
                    h.style.borderLeftColor = color;
                    root.appendChild(h);
                    list.sort(newestFirst).forEach(function (e) { root.appendChild(renderEntry(e)); });
                }
                journals.slice().sort(function (a, b) { return (a.sorting || 0) - (b.sorting || 0); })
                    .forEach(function (j) {
                        if (j.deleted) return;
                        var list = (byJournal[j.uuid] || []).concat(byJournal[j._id] || []);
                        addSection(j.name || "Journal", colorOf(j), list);
                    });
                addSection("Entries", "#888", unfiled);

                var created = METADATA && parseDate(METADATA.createdAt);
                document.getElementById("info").textContent =
                    entries.length + " entries" + (created ? ", exported " + created.toLocaleString() : "");
            })();
            </script>
            </body>
            </html>
            """;
}
