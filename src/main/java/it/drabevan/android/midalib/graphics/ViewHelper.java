package it.drabevan.android.midalib.graphics;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.CompoundButtonCompat;

import at.blogc.android.views.ExpandableTextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import it.drabevan.android.midalib.R;
import it.drabevan.android.midalib.helpers.HardwareHelper;

public class ViewHelper {

    public static void setViewHeight(View v, int height)
    {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // Without existing params the width defaults to MATCH_PARENT. setLayoutParams is needed so
        // that the change triggers a new layout.
        if (lp==null) lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , height);
        else lp.height = height;
        v.setLayoutParams(lp);
    }

    /**
     * The ratio is width divided by height. With a display width of 1080 and a ratio of 1.5 the
     * height is 720. A positive width already in the layout params is used instead of the display
     * width; MATCH_PARENT and WRAP_CONTENT are negative and fall back to the display.
     */
    public static void setViewHeightByRatio(View v,double ratio)
    {
        int defHeight = (int)(HardwareHelper.getDisplayWidth(v.getContext()) / ratio);
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp!=null && lp.width>0) defHeight = (int)(lp.width / ratio);
        setViewHeight(v,defHeight);
    }

    public static void setViewWidth(View v,int width)
    {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp==null) lp = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        else lp.width = width;
        v.setLayoutParams(lp);
    }

    /**
     * With a positive layout height of 400 and a ratio of 1.5 the width is 600 (height times
     * ratio). Without one, the display height is multiplied by the ratio, so 1500 and 1.5 give 2250.
     */
    public static void setViewWidthByRatio(View v,double ratio)
    {
        int defWidth = (int)(HardwareHelper.getDisplayHeight(v.getContext()) * ratio);
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp!=null && lp.height>0) defWidth = (int)(lp.height * ratio);
        setViewWidth(v, defWidth);
    }

    public static void setExpandAction(View btExpand,ExpandableTextView textV)
    {
        // the button is visibile if the linecount > than the textlines of expand view, then we have to hide the expand
        // I use the textchaged listener to calculate the visibility
        textV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                // The button is recomputed on every text change, so new text can make it visible
                // again after an expand.
                btExpand.setVisibility(textV.getLineCount() > textV.getMaxLines() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        btExpand.setOnClickListener(l -> {
            // expand the expandableTextView
            textV.expand();
            // hide the button
            btExpand.setVisibility(View.GONE);
        });
    }

    /**
     * State order matters: StateListDrawable uses the first matching entry, and the empty state
     * set matches everything. The selected state must therefore be added before the fallback.
     * Returns null when d is null. An option not handled below adds no fallback state, so the
     * drawable shows only while selected.
     */
    public static StateListDrawable makeFilterSelector(Resources resources, Drawable d, DrawableHelper.DrawableTransforms bwoptions) {
        if (d != null) {
            StateListDrawable slButton = new StateListDrawable();
            slButton.addState(new int[]{android.R.attr.state_selected}, d);
            switch (bwoptions) {
                case GrayScale:
                    slButton.addState(new int[]{}, DrawableHelper.drawableMutateGreyscale(resources, d));
                    break;
                case Alpha50:
                    slButton.addState(new int[]{}, DrawableHelper.drawableMutateAlpha(resources,d, 0.5f));
                    break;
                case TintGrey:
                    slButton.addState(new int[]{}, DrawableHelper.drawableMutateTint(resources, d, R.color.grigiotint));
                    break;
            }

            return slButton;
        } else return null;
    }

    /*
    Crea un selettore per il colore del testo del tipo
    <item android:state_selected="true" android:color="@color/grigio" />
        <item android:color="@color/grigioquasichiaro" />
     */
    public static ColorStateList makeFilterTextSelector(Resources resources, int selected, int unselected) {
        // Same rule as the drawable selector: the selected entry comes before the catch-all empty
        // state. Both arguments are color resource ids, not color values.
        int textColorStateList[][] = {{android.R.attr.state_selected}, {}};
        int textColorStateListColors[] = {resources.getColor(selected), resources.getColor(unselected)};
        ColorStateList textColorSelector = new ColorStateList(textColorStateList, textColorStateListColors);
        return textColorSelector;
    }

    //region per indicare il tipo di immagine da ritornare
    private static final String DRAWABLE_PREFIX = "drawable://";

    public static boolean isDrawableResource(String dr) {
        return dr.startsWith(DRAWABLE_PREFIX);
    }

    /**
     * Ritorna, dato un uri di un layer locale, il bitmapdrawable corrispondente
     *
     * @param uri
     * @param r
     * @return
     */
    public static BitmapDrawable getDrawableFromURL(Resources r, String uri) {
        if (uri != null && !uri.isEmpty()) {
            if (isDrawableResource(uri)) {
                String res = uri.replace(DRAWABLE_PREFIX, "");
                int resid = Integer.parseInt(res);
                return (BitmapDrawable) r.getDrawable(resid);
            } else {
                Bitmap ico = ImageLoader.getInstance().loadImageSync(uri, new ImageSize(r.getDimensionPixelSize(R.dimen.marker_size), r.getDimensionPixelSize(R.dimen.marker_size)));
                return new BitmapDrawable(r, ico);
            }
        } else return null;
    }
    //endregion

    //region Animazioni Trans

    /**
     * Applica l'animazione e toggla la visibilità
     *
     * @param toAnimate la view da animare
     * @param animId    l'animation res id
     * @param show      se mostrare o nascondere
     * @param onEnd     listener da chiamare a fine anim
     */
    public static void simpleAnimate(final View toAnimate, final int animId, boolean show, Runnable onEnd) {
        // Visibility is set right after the animation starts, not when it ends; onEnd runs later,
        // at the end of the animation.
        simpleAnimate(toAnimate, animId, onEnd);
        toAnimate.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Applica l'animazione e toggla la visibilità
     *
     * @param toAnimate la view da animare
     * @param animId    l'animation res id
     * @param show      se mostrare o nascondere
     */
    public static void simpleAnimate(final View toAnimate, final int animId, boolean show) {
        simpleAnimate(toAnimate, animId, show, null);
    }

    /**
     * Applica l'animazione
     *
     * @param toAnimate la view da animare
     * @param animId    l'animation res id
     */
    public static void simpleAnimate(final View toAnimate, final int animId) {
        simpleAnimate(toAnimate, animId, null);
    }

    /**
     * Applica l'animazione
     *
     * @param toAnimate la view da animare
     * @param animId    l'animation res id
     * @param onEnd     listener da chiamare a fine anim
     */
    public static void simpleAnimate(final View toAnimate, final int animId, Runnable onEnd) {
        Animation anim = AnimationUtils.loadAnimation(toAnimate.getContext(), animId);
        if (onEnd != null) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    onEnd.run();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        toAnimate.startAnimation(anim);
    }

    //endregion


    //region helpers a livello di classi specifiche, dizionario View->metodi specifici x tipo

    /**
     * Carica l'immagine da url e applica l'animazione specificata
     *
     * @param target
     * @param imgUrl
     * @param animR
     */
    public static void imageLoadAndAnimate(final ImageView target, String imgUrl, final int animR) {
        ImageLoader.getInstance().displayImage(imgUrl, target, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The animation runs only when loading completes; on failure or cancellation the
                // view is left as the loader set it.
                simpleAnimate(view, animR);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * Carica l'immagine da array di bytes e applica l'animazione specificata
     *
     * @param target
     * @param bytearray
     * @param animR
     */
    public static void imageLoadAndAnimate(final ImageView target, byte[] bytearray, final int animR) {
        // A null array does nothing. Bytes that do not decode give a null bitmap, which clears the
        // image before the animation runs.
        if (bytearray != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytearray, 0, bytearray.length);
            target.setImageBitmap(bitmap);
            simpleAnimate(target, animR);
        }
    }

    /**
     * Setta il font dato alla TextView.
     *
     * @param txtView la TextView
     * @param font    il font da usare
     */
    public static void setTextFont(View txtView, Typeface font) {
        // The View helpers in this region cast without checking, so a view of the wrong type
        // throws ClassCastException.
        TextView tw = (TextView) txtView;
        tw.setTypeface(font);
    }

    /**
     * Setta il colore del testo, dato il resID
     *
     * @param txtView  la TextView
     * @param colorRes il colorID
     */
    public static void setTextColor(View txtView, int colorRes) {
        TextView tw = (TextView) txtView;
        tw.setTextColor(txtView.getResources().getColor(colorRes));
    }

    /**
     * Permette di allinaere il testo nella textView secondo i vari tipi di gravità
     *
     * @param view
     * @param gravity
     */
    public static void setTextGravity(View view, int gravity) {
        TextView textView = (TextView) view;
        textView.setGravity(gravity);
    }

    /**
     * Set underline per il testo
     * @param view
     */
    public static void setTextUnderlined(View view) {
        TextView textView = (TextView) view;
        // The underline spans the text present now; a later setText replaces it without the span.
        SpannableString content = new SpannableString(textView.getText());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        textView.setText(content);

    }

    /**
     * Fixa il drawable per il divisore
     * @param view
     * @param res
     */
    public static void setDividerDrawable(View view, int res)
    {
        LinearLayout ll = (LinearLayout)view;
        Drawable d = view.getResources().getDrawable(res);
        ll.setDividerDrawable(d);
    }

    /**
     * Ritorna la stringa contenuta o null nel caso non è un view compatibile
     * @param v
     * @return
     */
    public static String getEditableText(View v)
    {
        if (v instanceof EditText )
        {
            return ((EditText)v).getText().toString();
        } else return null;
    }

    /**
     * Ritorna il valore della RatingBar troncato a short
     * @param v
     * @return
     */
    public static short getRating(View v)
    {
        RatingBar ratingBar = (RatingBar)v;
        // The cast truncates, so 3.5 stars becomes 3.
        return (short)ratingBar.getRating();
    }

    /**
     * Aggiunge un color filter all'immagine
     */
    public static void setImageTintColor(View view, int color) {
        ImageView iv = (ImageView) view;
        iv.setColorFilter(view.getResources().getColor(color), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Prepara la progressbar con il giusto colore
     *
     * @param view
     * @param color
     */
    public static void setProgressIndeterminateColor(View view, int color) {
        if (view != null) {
            // -1 means no color and leaves the drawable as it is; any other value is a color
            // resource id.
            if (color != -1) {
                ProgressBar pb = (ProgressBar) view;
                pb.getIndeterminateDrawable().setColorFilter(view.getResources().getColor(color), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Cambia il colore della linea di un EditText
     *
     * @param view
     * @param color
     */
    public static void setEditTextColor(View view, int color) {
        // mutate() gives this view its own drawable state, so the filter does not spread to other
        // views sharing the same background resource.
        view.getBackground().mutate().setColorFilter(view.getResources().getColor(color), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Set rating colors
     */
    public static void setRatingBarColor(View view, int colorOn, int colorOff)
    {
        RatingBar rb = (RatingBar)view;

        // Assumes a LayerDrawable with at least three layers. Half-filled stars take the off
        // color, so partial ratings look empty.
        LayerDrawable stars = (LayerDrawable) rb.getProgressDrawable();
        stars.getDrawable(0).setColorFilter(view.getResources().getColor(colorOff), PorterDuff.Mode.SRC_IN); // for empty stars
        stars.getDrawable(1).setColorFilter(view.getResources().getColor(colorOff), PorterDuff.Mode.SRC_IN); // for half filled stars
        stars.getDrawable(2).setColorFilter(view.getResources().getColor(colorOn), PorterDuff.Mode.SRC_IN); // for filled stars
    }

    /**
     * Set rating drawable
     */
    public static void setRatingBarDrawable(View view, int res)
    {
        RatingBar rb = (RatingBar)view;
        Drawable myDrawable = view.getResources().getDrawable(res);
        rb.setProgressDrawable(myDrawable);
    }

    /**
     * Colora thumb e track dello switch con lo stesso colore
     *
     * @param view
     * @param color
     */
    public static void setSwitchColor(View view, int color) {
        Switch switchView = ((Switch) view);
        switchView.getThumbDrawable().setColorFilter(view.getResources().getColor(color), PorterDuff.Mode.MULTIPLY);
        switchView.getTrackDrawable().setColorFilter(view.getResources().getColor(color), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Colora thumb e track dello switch in base allo stato
     * @param view
     * @param colorUnchecked colore stato non selezionato
     * @param colorChecked colore stato selezionato
     */
    public static void setSwitchColor(View view, int colorChecked, int colorUnchecked)
    {
        int[][] states = new int[][] {
                new int[] {-android.R.attr.state_checked}, // unchecked
                new int[] {android.R.attr.state_checked}, // checked
        };

        int[] thumbColors = new int[] {
                view.getResources().getColor(colorUnchecked), // YOUR COLOR FOR UNCHECKED (THUMB)
                view.getResources().getColor(colorChecked) // YOUR COLOR FOR CHECKED (THUMB)
        };

        int[] trackColors = new int[] {
                view.getResources().getColor(colorUnchecked), // YOUR COLOR FOR UNCHECKED (TRACK)
                view.getResources().getColor(colorChecked) // YOUR COLOR FOR CHECKED (TRACK)
        };

        Switch sw = (Switch)view;
        DrawableCompat.setTintList(DrawableCompat.wrap(sw.getThumbDrawable()), new ColorStateList(states, thumbColors));
        DrawableCompat.setTintList(DrawableCompat.wrap(sw.getTrackDrawable()), new ColorStateList(states, trackColors));
    }

    public static void setCheckColor(View v, int unselected, int selected)
    {
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked}, // unchecked
                new int[]{android.R.attr.state_checked}  // checked
        };

        int[] colors = new int[] {
                v.getResources().getColor(unselected),
                v.getResources().getColor(selected),
        };

        CompoundButtonCompat.setButtonTintList((AppCompatCheckBox)v,new ColorStateList(states, colors));
    }

    /**
     * Imposta il colore della progressbar e della thumb w/tinta
     *
     * @param view
     * @param progressBar
     * @param thumb
     */
    public static void setSeekbarColor(View view, int progressBar, int thumb) {
        SeekBar sb = (SeekBar) view;
        // MULTIPLY blends the color with the progress drawable, while SRC_ATOP paints the color
        // over the thumb's opaque pixels only.
        sb.getProgressDrawable().setColorFilter(view.getResources().getColor(progressBar), PorterDuff.Mode.MULTIPLY);
        sb.getThumb().setColorFilter(view.getResources().getColor(thumb), PorterDuff.Mode.SRC_ATOP);
    }

    //endregion


    //region helpers generici, dizionario mentale por context


    /**
     * Copia il testo negli appunti
     *
     * @param ctx
     * @param title
     * @param text
     */
    public static void copyToClipboard(Context ctx, String title, String text) {
        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(title, text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Da il focus alla view e mostra la tastiera
     *
     * @param v
     */
    public static void focusAndDisplayKeyboard(View v) {
        // The keyboard is requested only if the view actually took focus.
        if (v.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Obriga la rimozione della tastiera
     *
     * @param v
     */
    public static void forceCloseKeyboard(View v) {
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }


    //endregion

}
