/*
 * Extends Universal Image Loader's downloader so that each HTTP connection it opens carries extra
 * request headers. The headers come from the per-request extra object, unless a provider has been
 * set, in which case the provider's map is used instead.
 */
package it.drabevan.android.midalib.graphics;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

public class AHImageDownloader extends BaseImageDownloader {

    public static interface ImageDownloadHeadersProvider
    {
        Map<String,String> getHeaders();
    }

    private ImageDownloadHeadersProvider headersProvider;

    public AHImageDownloader(Context context)
    {
        super(context);
    }

    public AHImageDownloader(Context context, int connectTimeout, int readTimeout)
    {
        super(context, connectTimeout, readTimeout);
    }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public AHImageDownloader setAuthenticationProvider(ImageDownloadHeadersProvider provider)
    {
        headersProvider = provider;
        return this;
    }

    @Override
    protected HttpURLConnection createConnection(String url, Object extra) throws IOException
    {
        HttpURLConnection conn = super.createConnection(url, extra);

        // extra must be null or a map of header names to values; any other object fails this cast.
        Map<String,String> headers = (Map<String,String>)extra;
        // A set provider replaces the request's own headers rather than adding to them.
        if (headersProvider != null)
            headers = headersProvider.getHeaders();

        if (headers != null)
        {
            // setRequestProperty overwrites any value already set for the same header name.
            for (Map.Entry<String,String> h : headers.entrySet())
                conn.setRequestProperty(h.getKey(), h.getValue());
        }

        return conn;
    }

}
