/*
 * Renders a static page read from the app's assets. The page named by the page_slug argument is
 * loaded on a background thread, and then, on the UI thread, setupView turns each JSON item into a
 * view appended to lvList. The loaded page stays in the page field, so a later rebuild of the view
 * lays the items out again without reloading. The item type picks one of four protected builders
 * that subclasses can override to change titles, images, Markdown text and buttons.
 */
package it.drabevan.sybelix.chskel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.HTMLTextViewHelpers;
import it.drabevan.android.midalib.helpers.IntentHelper;
import it.drabevan.sybelix.chskel.R;
import it.drabevan.sybelix.chskel.data.AppTheme;
import it.drabevan.sybelix.grlib.assets.AInterface;
import it.drabevan.sybelix.grlib.assets.AStaticPage;

import org.json.JSONArray;
import org.json.JSONObject;

public class StaticPageFragmentSkel extends Fragment {

    /**
     * Null until a load succeeds; onActivityCreated uses it to choose between loading and
     * rebuilding.
     */
    protected AStaticPage page;

    // Thread
    private Thread asLoad;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_fragment, container, false);
        ViewHelper.setProgressIndeterminateColor(view.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (page == null) {
            // The content keeps its layout space but stays hidden while the progress bar shows.
            getView().findViewById(R.id.lvList).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);

            asLoad = new Thread(() -> {
                boolean ret = false;
                try {
                    // The arguments must carry page_slug; any exception here, including one from
                    // missing arguments, leaves ret false and leads to the load error toast.
                    page = AInterface.loadPageFromAssets(getActivity(), getArguments().getString("page_slug"));
                    if (page != null)
                        ret = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // If the fragment lost its activity or view during the load, nothing is shown.
                if (getActivity() == null || getView() == null)
                    return;

                // The UI lambda needs an effectively final copy of ret.
                boolean finalRet = ret;
                getActivity().runOnUiThread(() -> {
                    // The view may have gone since the check above.
                    if (getView() == null)
                        return;
                    // On success the items are built before being revealed; on failure the spinner
                    // is hidden, a toast is shown, and the list stays invisible.
                    if (finalRet) {
                        setupView();
                        getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                        getView().findViewById(R.id.lvList).setVisibility(View.VISIBLE);
                    } else {
                        getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                        Toast.makeText(getActivity(), R.string.generic_load_error, Toast.LENGTH_SHORT).show();
                    }
                });
            });
            asLoad.start();
        } else {
            // The page is already loaded, so the views are built at once.
            setupView();
            getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
            getView().findViewById(R.id.lvList).setVisibility(View.VISIBLE);
        }
    }

    protected void setupView() {
        ViewGroup vg = getView().findViewById(R.id.lvList);
        LayoutInflater infl = LayoutInflater.from(getActivity());

        View v;
        JSONObject tmp;
        // Items are appended in array order, so the JSON order is the on-screen order.
        JSONArray fullList = page.getItems();
        for (int i = 0; i < fullList.length(); i++) {
            v = null;
            tmp = fullList.optJSONObject(i);
            // Entries that are not objects produce no view; optString returns an empty string for
            // a missing type, which matches no case, so those and unknown types are skipped too.
            if (tmp != null) {
                switch (tmp.optString("type")) {
                    case "title":
                        v = setTitleItemView(tmp, vg, infl);
                        break;
                    case "image":
                        v = setImageItemView(tmp, vg, infl);
                        break;
                    case "textmd":
                        v = setTextMDItemView(tmp, vg, infl);
                        break;
                    case "button":
                        v = setButtonItemView(tmp, vg, infl);
                        break;
                }
            }
            if (v != null)
                vg.addView(v);
        }
    }

    protected View setTitleItemView(JSONObject item, ViewGroup vg, LayoutInflater infl) {
        View tmp = infl.inflate(R.layout.page_item_title, vg, false);
        ((TextView) tmp.findViewById(R.id.txtTitle)).setText(item.optString("text"));
        ViewHelper.setTextFont(tmp.findViewById(R.id.txtTitle), AppTheme.fontBold);
        return tmp;
    }

    protected View setTextMDItemView(JSONObject item, ViewGroup vg, LayoutInflater infl) {
        View tmp = infl.inflate(R.layout.page_item_textmd, vg, false);
        ViewHelper.setTextColor(tmp.findViewById(R.id.txtText), R.color.quasinero);
        // textMD is rendered as Markdown, and its links go to the helper's default listener.
        HTMLTextViewHelpers.initMarkdownTextView(((TextView) tmp.findViewById(R.id.txtText)), item.optString("textMD"), HTMLTextViewHelpers.defaultListener(getActivity(), null));
        ViewHelper.setTextFont(tmp.findViewById(R.id.txtText), AppTheme.fontStd);
        return tmp;
    }

    protected View setImageItemView(JSONObject item, ViewGroup vg, LayoutInflater infl) {
        View tmp = infl.inflate(R.layout.page_item_image, vg, false);
        ImageLoader.getInstance().displayImage("assets://pages/images/" + item.optString("image"), ((ImageView) tmp.findViewById(R.id.imgMain)));
        final String urlToCall = item.optString("url");
        // Only images with a non-empty url become clickable, and a tap opens that url.
        if (urlToCall != null && !urlToCall.equals(""))
            tmp.findViewById(R.id.imgMain).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    IntentHelper.openWeb(getActivity(), urlToCall);
                }
            });
        return tmp;
    }

    protected View setButtonItemView(JSONObject item, ViewGroup vg, LayoutInflater infl) {
        final View tmp = infl.inflate(R.layout.page_item_button, vg, false);
        tmp.findViewById(R.id.btButton).setBackgroundResource(AppTheme.COLOR_ACCENT_R);
        ((Button) tmp.findViewById(R.id.btButton)).setText(item.optString("text"));
        ViewHelper.setTextFont(tmp.findViewById(R.id.btButton), AppTheme.fontBold);
        final String urlToCall = item.optString("url");
        // Unlike images, a button always gets a click handler, whatever its url.
        tmp.findViewById(R.id.btButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentHelper.openWeb(getActivity(), urlToCall);
            }
        });
        return tmp;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Interrupts the load thread if one was started; the reference itself is kept.
        if (asLoad != null) {
            asLoad.interrupt();
        }
    }
}
