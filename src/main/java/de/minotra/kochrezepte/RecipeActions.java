/*
 * Turns a Recipe into either shareable plain text or a printable HTML page. share wraps the output
 * of recipeAsText in an ACTION_SEND chooser. print builds escaped HTML, loads it into an
 * off-screen WebView and passes that view's print adapter to the PrintManager once loading
 * finishes. The static pendingPrintViews set is the only shared state: print adds each view before
 * loading, and the page-finished callback removes it.
 */
package de.minotra.kochrezepte;

import android.content.Context;
import android.content.Intent;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashSet;
import java.util.Set;

public final class RecipeActions {

    // Each print WebView stays referenced here until its page has finished, so it is not collected
    // before printing starts.
    private static final Set<WebView> pendingPrintViews = new HashSet<>();

    private RecipeActions() {
    }

    public static void share(Context context, Recipe r) {

        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, r.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, recipeAsText(r));

        // The chooser lets the user pick the receiving app each time, with the title as subject
        // and the full text as body.
        context.startActivity(Intent.createChooser(intent, "Rezept teilen"));
    }

    public static void print(Context context, Recipe r) {

        StringBuilder ingredients = new StringBuilder();

        // Each ingredient is escaped, so characters such as < in recipe text show up literally
        // instead of being parsed as tags.
        for (String ingredient : r.getIngredients()) {
            ingredients.append("<li>").append(escapeHtml(ingredient)).append("</li>");
        }

        StringBuilder steps = new StringBuilder();

        for (String step : r.getSteps()) {
            steps.append("<li>").append(escapeHtml(step)).append("</li>");
        }

        // Title and category also go through escapeHtml, so a null value gives an empty heading or
        // div rather than the text "null" that plain concatenation would produce.
        String html =
                "<html>"
                        + "<head>"
                        + "<meta charset=\"utf-8\">"
                        + "<style>"
                        + "body{font-family:sans-serif;padding:28px;color:#222;}"
                        + "h1{margin-bottom:4px;}"
                        + "h2{margin-top:28px;}"
                        + "li{margin-bottom:8px;line-height:1.45;}"
                        + ".brand{margin-top:36px;color:#666;font-size:12px;}"
                        + "</style>"
                        + "</head>"
                        + "<body>"
                        + "<h1>" + escapeHtml(r.getTitle()) + "</h1>"
                        + "<div>" + escapeHtml(r.getCategory()) + "</div>"
                        + "<h2>Zutaten</h2>"
                        + "<ul>" + ingredients + "</ul>"
                        + "<h2>Zubereitung</h2>"
                        + "<ol>" + steps + "</ol>"
                        + "<div class=\"brand\"><strong>DD-Kochen</strong><br>Kochen mit Max und Erika</div>"
                        + "</body>"
                        + "</html>";

        WebView webView = new WebView(context);

        // Printing starts only once the HTML has been rendered.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                pendingPrintViews.remove(view);
                PrintManager printManager =
                        (PrintManager) context.getSystemService(Context.PRINT_SERVICE);

                // getSystemService may return null; in that case nothing is printed and no error
                // is reported to the user.
                if (printManager != null) {
                    printManager.print(
                            r.getTitle(),
                            view.createPrintDocumentAdapter(r.getTitle()),
                            null
                    );
                }
            }
        });

        // The view is registered before loading starts, so it is already held when the finish
        // callback runs and removes it.
        pendingPrintViews.add(webView);
        webView.loadDataWithBaseURL(
                null,
                html,
                "text/html",
                "UTF-8",
                null
        );
    }

    private static String recipeAsText(Recipe r) {

        StringBuilder builder = new StringBuilder();

        builder.append(r.getTitle()).append("\n\n");
        builder.append("Zutaten:\n");

        for (String ingredient : r.getIngredients()) {
            // The plain-text version is not escaped because it is never rendered as HTML.
            builder.append("• ").append(ingredient).append("\n");
        }

        builder.append("\nZubereitung:\n");

        // Steps are numbered from 1, so three steps come out as "1. ", "2. " and "3. ", one per
        // line.
        int counter = 1;

        for (String step : r.getSteps()) {
            builder.append(counter++)
                    .append(". ")
                    .append(step)
                    .append("\n");
        }

        builder.append("\nDD-Kochen");
        builder.append("\nKochen mit Max und Erika");

        return builder.toString();
    }

    private static String escapeHtml(String value) {

        // A missing field yields an empty string, so the page still renders without that value.
        if (value == null) {
            return "";
        }

        // The ampersand must be replaced first, or the entities added by the later replacements
        // would be escaped a second time. For example, "a<b & c" becomes "a&lt;b &amp; c".
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
