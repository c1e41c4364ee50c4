// Stands in for Bypass (native markdown renderer; not served): renders markdown with commonmark
// to HTML, then to a Spanned with Html.fromHtml, so links become URLSpans. Unlike the real
// markdownToSpannable (CharSequence) it returns Spanned, as the caller needs.
package in.uncod.android.bypass;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public class Bypass {
    private final Parser parser = Parser.builder().build();
    private final HtmlRenderer renderer = HtmlRenderer.builder().build();

    public Bypass(Context context) {
    }

    public Spanned markdownToSpannable(String markdown) {
        String html = renderer.render(parser.parse(markdown)).trim();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);
    }
}
