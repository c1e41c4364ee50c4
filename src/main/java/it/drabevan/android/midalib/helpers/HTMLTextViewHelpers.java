/*
 * Renders HTML or markdown into a TextView and replaces each URLSpan with a ClickableSpan that
 * passes the link's URL to a TextViewLinkClickListener. Both render paths parse the text, run
 * every link span through makeLinkClickable, then set LinkMovementMethod so taps reach the spans.
 * Regex helpers strip p, img or a tags from raw HTML, and markdown goes through one lazily created
 * Bypass shared by all calls.
 */
package it.drabevan.android.midalib.helpers;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import in.uncod.android.bypass.Bypass;

/**
 * Helper per rendere cliccabili i link nelle TextView con HTML o markdown
 */
public class HTMLTextViewHelpers {

    //region interface

    public interface TextViewLinkClickListener{
        public void onClick(String url);
    }

    public static void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span, final TextViewLinkClickListener callback)
    {
        // Start, end and flags are read before removal so the replacement covers exactly the same
        // text with the same span behaviour.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                callback.onClick(span.getURL());
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    public static void setTextViewSpanned(TextView textView, CharSequence text, final TextViewLinkClickListener callback)
    {
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(text);
        URLSpan[] urls = strBuilder.getSpans(0, text.length(), URLSpan.class);
        for (URLSpan span : urls)
            makeLinkClickable(strBuilder,span,callback);
        // No movement method is set here, so callers that need taps must set LinkMovementMethod
        // themselves, as the HTML and markdown paths do.
        textView.setText(strBuilder);
    }

    public static void setTextViewHTML(TextView textView, String html, final TextViewLinkClickListener callback)
    {
        android.text.Spanned htmlspan;
        // FROM_HTML_MODE_LEGACY exists only from API 24, so older devices use the one-argument
        // overload.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            htmlspan = Html.fromHtml(html, android.text.Html.FROM_HTML_MODE_LEGACY);
        } else {
            htmlspan = Html.fromHtml(html);
        }
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(htmlspan);
        URLSpan[] urls = strBuilder.getSpans(0, htmlspan.length(), URLSpan.class);
        for (URLSpan span : urls)
            makeLinkClickable(strBuilder,span,callback);
        textView.setText(strBuilder);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void setTextViewPurgedHTML(TextView textView, String html)
    {
        android.text.Spanned htmlspan;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            htmlspan = Html.fromHtml(html, android.text.Html.FROM_HTML_MODE_LEGACY);
        } else {
            htmlspan = Html.fromHtml(html);
        }
        // toString drops every span, leaving plain text with no links or styling.
        textView.setText(htmlspan.toString());
    }

    public static String purgeParagraphsFromHtml(String htmltopurge)
    {
        // Matches opening and closing p tags, attributes included; the text
        // between them is kept.
        String forbidden = "</?p\\b[^>]*>";
        return htmltopurge.replaceAll(forbidden,"");
    }

    /**
     * Sanitization
     * @param htmltopurge
     * @return
     */
    public static String purgeImgFromHtml(String htmltopurge)
    {
        // Removes img tags, along with a closing img tag if one follows directly.
        String forbidden = "<img\\b[^>]*>(</img>)?";
        return htmltopurge.replaceAll(forbidden,"");
    }

    /**
     * Sanitization
     * @param htmltopurge
     * @return
     */
    public static String purgeHrefFromHtml(String htmltopurge)
    {
        // Removes self-closing anchors and whole anchor elements, link text included. The lazy .*?
        // stops at the first closing anchor tag, and because the dot does not match line breaks,
        // an anchor that spans lines stays in place.
        String forbidden = "<a\\b[^>]*?(/>|>.*?</a>)";
        return htmltopurge.replaceAll(forbidden,"");
    }

    public static TextViewLinkClickListener defaultListener(final Context ctx, final TextViewLinkClickListener callback)
    {
        return new TextViewLinkClickListener() {
            @Override
            public void onClick(String s) {
               // URLs starting with http, including https, go to IntentHelper.openWeb. Other
               // schemes such as mailto go to the optional callback and are dropped when it is
               // null.
               if (s.startsWith("http")) IntentHelper.openWeb(ctx,s);
               else {
                   if (callback!=null) callback.onClick(s);
               }

            }
        };
    }

    private static Bypass bypassInstance;

    private static Bypass getInstance(Context ctx) {
        // The context given on the first call is the one the shared instance keeps for later
        // calls.
        if (bypassInstance == null) {
            bypassInstance = new Bypass(ctx);
        }
        return bypassInstance;
    }

    public static void initMarkdownTextView(TextView tw,String md,TextViewLinkClickListener callback)
    {
        Spanned renderedMD = getInstance(tw.getContext()).markdownToSpannable(md);
        setTextViewSpanned(tw,renderedMD,callback);
        tw.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
