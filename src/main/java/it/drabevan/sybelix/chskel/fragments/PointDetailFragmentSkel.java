/*
 * Shows the detail screen for one point of type POI, accommodation or service, starting from a
 * summary record passed in the fragment arguments. onCreate reads the arguments and records
 * analytics, and onCreateView inflates and styles the layout and wires the button and seekbar
 * listeners. onActivityCreated loads the full MPOI record on an AsyncTask, or reuses the one
 * already held, and then setupUI fills the title, HTML body, contact buttons, gallery and
 * related-track box. The neighbour list is fetched on a plain thread whenever the radius seekbar
 * settles, and results are applied on the UI thread only while that radius is still selected. The
 * click listeners read the shared content field, so they expect the full record to have loaded.
 */
package it.drabevan.sybelix.chskel.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.components.SlideMiniGallery;
import it.drabevan.android.midalib.graphics.DrawableHelper;
import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.helpers.HTMLTextViewHelpers;
import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.android.midalib.helpers.IntentHelper;
import it.drabevan.android.midalib.helpers.LocationEngineHelpers;
import it.drabevan.sybelix.chskel.LandscapeActivitySkel;
import it.drabevan.sybelix.chskel.R;
import it.drabevan.sybelix.chskel.data.AnalyticsHelper;
import it.drabevan.sybelix.chskel.data.App;
import it.drabevan.sybelix.chskel.data.AppConfig;
import it.drabevan.sybelix.chskel.data.AppTheme;
import it.drabevan.sybelix.chskel.data.BannerHelper;
import it.drabevan.sybelix.chskel.data.CHSkelHelper;
import it.drabevan.sybelix.chskel.data.LocalStorage;
import it.drabevan.sybelix.chskel.data.ShareHelper;
import it.drabevan.sybelix.grlib.GPInterface;
import it.drabevan.sybelix.grlib.GRInterface;
import it.drabevan.sybelix.grlib.GRUtils;
import it.drabevan.sybelix.grlib.components.GRSlideMiniGallery;
import it.drabevan.sybelix.grlib.model.MAccomodation;
import it.drabevan.sybelix.grlib.model.MBase;
import it.drabevan.sybelix.grlib.model.MComprensorio;
import it.drabevan.sybelix.grlib.model.MNeighboor;
import it.drabevan.sybelix.grlib.model.MPOI;
import it.drabevan.sybelix.grlib.model.MService;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A fragment that displays informations about a point (poi, accomodation or service).
 */
public class PointDetailFragmentSkel extends Fragment
{
  /***************************** ATTRIBUTES & UI **********************************************/

  private AsyncTask<Void, Void, MPOI> asLoad;

  // fields
  protected BannerHelper banner;
  /**
   * Summary record from the "base" argument. Its name titles the screen before the details arrive,
   * and its category and pk drive the load, the banner choice and analytics.
   */
  protected MBase baseContent;
  /**
   * Full record. It stays null until the background load succeeds and is kept when the view is
   * recreated, so onActivityCreated can skip a second load.
   */
  protected MPOI content;
  /**
   * Read from the arguments and passed on to the resource fetch, the gallery and the detail
   * screens opened from the neighbour list.
   */
  protected boolean cached = false;
  /**
   * May be null. The GR backend receives its url() or null, while the GP backend receives the
   * object itself.
   */
  protected MComprensorio comprensorio = null;

  //------------------------------------------------------------------------------------------------------
  // additional view fields
  //------------------------------------------------------------------------------------------------------
  protected MNeighboor relatedTrack = null;

  //------------------------------------------------------------------------------------------------------
  // listeners
  //------------------------------------------------------------------------------------------------------
  protected SlideMiniGallery.GalleryListener gallListener = new SlideMiniGallery.GalleryListener() {
    @Override
    public void onImageChanged(Object item)
    {
    }

    @Override
    public void onImageClick(Object item)
    {
      // Every caption is the point name, so three image URLs give a names array holding three
      // copies of content.name.
      String[] urls = content.images;
      String[] names = new String[urls.length];

      for (int i = 0; i < urls.length; i++)
        names[i] = content.name;

      getActivity().startActivity(LandscapeActivitySkel.forgeGalleryBundle(getActivity(), urls, names, cached));
    }
  };

  // neighboors
  protected View.OnClickListener neighboorListener = view -> {
    // The tag is the MBase that initNeighboors attached to each row.
    MBase neighboor = (MBase) view.getTag();
    Fragment f = null;

    // Accommodations, POIs, services and tracks open a detail screen. Any other type leaves f null
    // and the click does nothing.
    switch (neighboor.category.resourceType) {
      case ACCOMODATION:
      case POI:
      case SERVICE:
        f = App.navigation.forgePointDetailFragment(neighboor, cached, comprensorio, null);
        break;

      case TRACK:
      case STATICTRACK:
        // For tracks the cached flag is passed as true only when the track is also stored offline
        // for this comprensorio.
        f = App.navigation.forgeRouteDetailFragment(neighboor, cached && LocalStorage.isTrackOffline(neighboor.pk, comprensorio), null, comprensorio);
        break;
    }
    if (f == null)
      return;

    FragmentHelpers.changeFragmentWithBack(getFragmentManager(), f);
  };

  /**
   * Progress is mapped to a distance by CHSkelHelper.getNeighboorRadius, and the label is
   * refreshed on every change, including each step of a drag.
   */
  protected SeekBar.OnSeekBarChangeListener skbNeighboorListener = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onProgressChanged(SeekBar seekBar , int progress , boolean fromUser)
    {
      ((TextView) getView().findViewById(R.id.txtNeighboorRadius)).setText(GRUtils.formatDistance(CHSkelHelper.getNeighboorRadius(progress)));
      // Programmatic changes reload straight away. User drags reload only on release in
      // onStopTrackingTouch, so a drag does not start one fetch per step.
      if (!fromUser)
        initNeighboors();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
      initNeighboors();
    }
  };

  // meta buttons
  protected View.OnClickListener metaListener = new View.OnClickListener() {
    @Override
    public void onClick(View view)
    {
      // Dispatches on the id of the clicked button; any id not listed does nothing.
      int id = view.getId();
      // Booking always opens the website. Multimedia opens mediaurl when it is non-empty and
      // otherwise falls back to the website, as Web does.
      if (id == R.id.btPhone)
        IntentHelper.askAndCallNumber(getActivity(), content.phone);
      else if (id == R.id.btMail)
        IntentHelper.openEmail(getActivity(), content.email, "");
      else if (id == R.id.btWeb || id == R.id.btBooking || id == R.id.btMultimedia)
        IntentHelper.openWeb(getActivity(), id == R.id.btMultimedia && StringUtils.isNotEmpty(content.mediaurl) ? content.mediaurl : content.website);
      else if (id == R.id.btNavigate)
        IntentHelper.openNavigatorTo(getActivity(), content.point.getLatitude(), content.point.getLongitude());
    }
  };

  /******************************** CLASS METHODS *********************************************/

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // getArguments() must be non-null here, since each argument is read from it without a check.
    super.onCreate(savedInstanceState);

    // fetching arguments from bundle
    baseContent = (MBase) getArguments().getSerializable("base");
    // A missing "cached" key reads as false, the Bundle default.
    cached = getArguments().getBoolean("cached");
    comprensorio = (MComprensorio) getArguments().getSerializable("comprensorio");
    // May be null; onCreateView and setupUI show the related-track box only when it is set.
    relatedTrack = (MNeighboor) getArguments().getSerializable("relatedTrack");

    // menu options are defined by this fragment
    setHasOptionsMenu(true);

    // report analytics
    if (AppConfig.ANALYTICS_REPORT && baseContent != null && baseContent.category != null) {
      // Only POI, accommodation and service views are recorded; any other type records nothing.
      switch (baseContent.category.resourceType) {
        case POI:
          AnalyticsHelper.recPOIDetail(baseContent.pk, baseContent.slug);
          break;

        case ACCOMODATION:
          AnalyticsHelper.recSADetail(baseContent.pk, baseContent.slug);
          break;

        case SERVICE:
          AnalyticsHelper.recSRVDetail(baseContent.pk, baseContent.slug);
          break;
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState)
  {
    // inflating layout
    View v = inflater.inflate(R.layout.point_detail_fragment, container, false);

    // setting theme colors
    ViewHelper.setProgressIndeterminateColor(v.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);
    ViewHelper.setProgressIndeterminateColor(v.findViewById(R.id.mapProgress), AppTheme.COLOR_ACCENT_R);
    ViewHelper.setSeekbarColor(v.findViewById(R.id.skbNeighboorRadius), AppTheme.COLOR_ACCENT_R, AppTheme.COLOR_ACCENT_R);
    ViewHelper.setProgressIndeterminateColor(v.findViewById(R.id.prgBarNeighboor), AppTheme.COLOR_ACCENT_R);

    // The booking and multimedia buttons get a bold font and an accent background, unlike the
    // other contact buttons.
    for (int resId : new int[]{R.id.btBooking, R.id.btMultimedia}) {
      ViewHelper.setTextFont(v.findViewById(resId), AppTheme.fontBold);
      v.findViewById(resId).setBackgroundResource(AppTheme.COLOR_ACCENT_R);
    }
    ((TextView) v.findViewById(R.id.txtText)).setLinkTextColor(getResources().getColor(AppTheme.COLOR_ACCENT_R));

    // click listeners on buttons
    for (int resId : new int[]{R.id.btPhone, R.id.btWeb, R.id.btMail, R.id.btNavigate, R.id.btMultimedia, R.id.btBooking})
      v.findViewById(resId).setOnClickListener(metaListener);

    // setting UI
    if (relatedTrack != null)
      v.findViewById(R.id.boxRelatedTrack).setVisibility(View.VISIBLE);
    // Neighbour radius control setup.
    SeekBar skbNeighboorRadius = (SeekBar) v.findViewById(R.id.skbNeighboorRadius);
    // The progress is set before the listener is attached, so no fetch starts here. The first
    // neighbour load comes from setupUI once the record is available.
    skbNeighboorRadius.setProgress(AppConfig.ROUTE_NEIGHBOORS_INITIAL_RADIUS);
    skbNeighboorRadius.setOnSeekBarChangeListener(skbNeighboorListener);
    // Kept hidden until initNeighboors decides whether to show it.
    v.findViewById(R.id.boxNeighboors).setVisibility(View.GONE);

    return v;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    // The title uses baseContent because the full record may not have loaded yet.
    super.onActivityCreated(savedInstanceState);

    // setting fixed labels
    ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppTheme.fontBold, baseContent.name);

    // get specific information from the server (only the first time the fragment is created)
    if (content == null) {
      //request details from server
      asLoad = new AsyncTask<Void, Void, MPOI>()
      {
        @Override
        protected void onPreExecute()
        {
          // While loading, the content is hidden rather than gone and the progress bar is shown in
          // its place.
          getView().findViewById(R.id.scrContent).setVisibility(View.INVISIBLE);
          getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
        }

        @Override
        protected MPOI doInBackground(Void... voids)
        {
          // IS_GEOROUTER selects the backend. This runs off the UI thread and reads getActivity()
          // from there.
          if (AppConfig.IS_GEOROUTER)
            return (MPOI) GRInterface.getResource(getActivity(), baseContent.category, baseContent.pk, cached, comprensorio == null ? null : comprensorio.url());
          else
            return (MPOI) GPInterface.getResource(getActivity(), baseContent.category, baseContent.pk, cached, comprensorio);
        }

        @Override
        protected void onPostExecute(MPOI result)
        {
          // If the view has been destroyed meanwhile, the result is dropped without being stored,
          // so the next onActivityCreated loads again.
          if (getView() == null)
            return;

          if (result != null) {
            // storing content and updating its distance from the last known location
            content = result;
            // The distance is computed against the last known location at the moment the load
            // finishes.
            content.updateDistance(LocationEngineHelpers.getLastLocation(getActivity()));

            // setting UI
            getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
            getView().findViewById(R.id.scrContent).setVisibility(View.VISIBLE);
            setupUI();
          }
          else {
            // On a failed load the user is told and the screen is left through the activity's back
            // handling.
            Toast.makeText(getActivity(), R.string.generic_load_error, Toast.LENGTH_SHORT).show();
            getActivity().onBackPressed();
          }
        }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // parallel execution
    }
    else {
      // The record is already held, for example after the view was recreated from the back stack,
      // so the UI is rebuilt without a request.
      getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
      getView().findViewById(R.id.scrContent).setVisibility(View.VISIBLE);
      setupUI();
    }

    // setup banner
    switch (baseContent.category.resourceType) {
      // A banner is created only for these three types; any other type leaves banner null.
      case POI:
        banner = new BannerHelper(this, GPInterface.BannerSection.POI_DETAIL);
        break;

      case ACCOMODATION:
        banner = new BannerHelper(this, GPInterface.BannerSection.SA_DETAIL);
        break;

      case SERVICE:
        banner = new BannerHelper(this, GPInterface.BannerSection.SERVICE_DETAIL);
        break;
    }
  }

  /******************************** DATA & UI *******************************************************/

  /**
   * Setup the fragment with the content received from the last server request. Helper method that leads to specific methods.
   */
  protected void setupUI()
  {
    // Picks the setup method from the loaded record's type; any other type skips title, body and
    // meta and gets only the related-track box and neighbours.
    if (content.category.resourceType == GRInterface.GRResourceType.POI)
      setupPOI_UI();
    else if (content.category.resourceType == GRInterface.GRResourceType.ACCOMODATION)
      setupAcc_UI();
    else if (content.category.resourceType == GRInterface.GRResourceType.SERVICE)
      setupSrv_UI();

    // The related-track text has three lines: the track name, its distance from the related point
    // and its distance from this point.
    if (relatedTrack != null) {
      getView().findViewById(R.id.boxRelatedTrack).setVisibility(View.VISIBLE);
      ((TextView) getView().findViewById(R.id.txtRelatedTrack)).setText(String.format("%1$s\n%2$s\n%3$s",
          relatedTrack.content.name,
          getString(R.string.track_distance_from, GRUtils.formatDistance(relatedTrack.distanceFromRelated)),
          getString(R.string.neighbour_distance_from, GRUtils.formatDistance(relatedTrack.distanceFromTrack))
      ));
    }

    // Neighbour reload after setup.
    SeekBar skbNeighboorRadius = (SeekBar) getView().findViewById(R.id.skbNeighboorRadius);
    // Calling the listener with fromUser false both writes the radius label and starts the
    // neighbour load; the null seekBar argument is never read.
    skbNeighboorListener.onProgressChanged(null, skbNeighboorRadius.getProgress(), false);
  }

  /**
   * The three setup methods share the same title and body code and differ only in which initMeta
   * variant they call. Images are stripped from the description HTML, and links go through the
   * default listener.
   */
  protected void setupPOI_UI()
  {
    // title
    ((TextView) getView().findViewById(R.id.txtTitle)).setText(content.name);
    ViewHelper.setTextFont(getView().findViewById(R.id.txtTitle), AppTheme.fontBold);

    // body
    HTMLTextViewHelpers.setTextViewHTML((TextView) getView().findViewById(R.id.txtText), HTMLTextViewHelpers.purgeImgFromHtml(content.description),
        HTMLTextViewHelpers.defaultListener(getActivity(), null));
    ViewHelper.setTextFont(getView().findViewById(R.id.txtText), AppTheme.fontStd);

    // additional infos
    initMetaPOI();

    // gallery
    initGallery();
  }

  /**
   * Same steps as setupPOI_UI, with the accommodation extras.
   */
  protected void setupAcc_UI()
  {
    // title
    ((TextView) getView().findViewById(R.id.txtTitle)).setText(content.name);
    ViewHelper.setTextFont(getView().findViewById(R.id.txtTitle), AppTheme.fontBold);

    // body
    HTMLTextViewHelpers.setTextViewHTML((TextView) getView().findViewById(R.id.txtText), HTMLTextViewHelpers.purgeImgFromHtml(content.description),
        HTMLTextViewHelpers.defaultListener(getActivity(), null));
    ViewHelper.setTextFont(getView().findViewById(R.id.txtText), AppTheme.fontStd);

    // additional infos
    initMetaAcc();

    // gallery
    initGallery();
  }

  /**
   * Same steps as setupPOI_UI, with the service extras.
   */
  protected void setupSrv_UI()
  {
    // title
    ((TextView) getView().findViewById(R.id.txtTitle)).setText(content.name);
    ViewHelper.setTextFont(getView().findViewById(R.id.txtTitle), AppTheme.fontBold);

    // body
    HTMLTextViewHelpers.setTextViewHTML((TextView) getView().findViewById(R.id.txtText), HTMLTextViewHelpers.purgeImgFromHtml(content.description),
        HTMLTextViewHelpers.defaultListener(getActivity(), null));
    ViewHelper.setTextFont(getView().findViewById(R.id.txtText), AppTheme.fontStd);

    // additional infos
    initMetaSrv();

    // gallery
    initGallery();
  }

  //------------------------------------------------------------------------------------------------------
  // Additional UI components
  //------------------------------------------------------------------------------------------------------
  protected void initGallery()
  {
    // content.images must be non-null. An empty array hides the gallery; otherwise the height is
    // set from CHSkelHelper before the images are bound.
    if (content.images.length > 0) {
      ViewHelper.setViewHeight(getView().findViewById(R.id.imgGlr), CHSkelHelper.getImageHeight(getActivity()));
      ((GRSlideMiniGallery) getView().findViewById(R.id.imgGlr)).setCached(cached);
      ((GRSlideMiniGallery) getView().findViewById(R.id.imgGlr)).setGalleryListener(gallListener);
      ((GRSlideMiniGallery) getView().findViewById(R.id.imgGlr)).initGallery(content.images, R.drawable.glr_ind_on, R.drawable.glr_ind_off);
    }
    else
      getView().findViewById(R.id.imgGlr).setVisibility(View.GONE);
  }

  /**
   * POIs get only the shared contact and booking setup.
   */
  protected void initMetaPOI()
  {
    initMeta();
  }

  protected void initMetaAcc()
  {
    initMeta();

    // With the config flag off, accommodations show only the shared meta.
    if (!AppConfig.ACCOMODATION_ADDITIONAL_INFOS)
      return;

    // gets reference to layout containing the description HTML
    View parentChild = getView().findViewById(R.id.txtText);
    // Rows are inserted as siblings of the description, so without a ViewGroup parent no extras
    // are added.
    if (!(parentChild.getParent() instanceof ViewGroup))
      return;
    ViewGroup parent = (ViewGroup) parentChild.getParent();
    LayoutInflater li = LayoutInflater.from(getActivity());
    MAccomodation c = (MAccomodation) content;
    // Notes go right after the description, and each later row is inserted at pos, pushing the
    // earlier ones down. With the description at index 2, notes land at 3, then services, opening
    // and price each take index 2. The final order is price, opening, services, description,
    // notes.
    int pos = parent.indexOfChild(parentChild);

    // adding content
    if (!c.notes.isEmpty())
      parent.addView(forgeMetaItem(parent, li, R.string.lbl_notes, c.notes), pos + 1);

    if (!c.services_list.isEmpty())
      parent.addView(forgeMetaItem(parent, li, R.string.lbl_services_list, c.services_list), pos);

    if (!c.opening.isEmpty())
      parent.addView(forgeMetaItem(parent, li, R.string.lbl_opening, c.opening), pos);

    // A price row appears only for the values "1", "2" or "3".
    if (priceCategoryFromIndex(c.price_category) != 0)
      parent.addView(forgeMetaItem(parent, li, R.string.lbl_price_category, getString(priceCategoryFromIndex(c.price_category))), pos);
  }

  /**
   * Mirrors initMetaAcc for services. The cast below needs the loaded record to really be an
   * MService.
   */
  protected void initMetaSrv()
  {
    initMeta();

    if (!AppConfig.SERVICE_ADDITIONAL_INFOS)
      return;

    // gets reference to layout containing the description HTML
    View parentChild = getView().findViewById(R.id.txtText);
    if (!(parentChild.getParent() instanceof ViewGroup))
      return;
    ViewGroup parent = (ViewGroup) parentChild.getParent();
    LayoutInflater li = LayoutInflater.from(getActivity());
    MService c = (MService) content;
    int pos = parent.indexOfChild(parentChild);

    // adding content
    if (!c.notes.isEmpty())
      parent.addView(forgeMetaItem(parent, li, R.string.lbl_notes, c.notes), pos + 1);

    if (!c.services_list.isEmpty())
      parent.addView(forgeMetaItem(parent, li, R.string.lbl_services_list, c.services_list), pos);

    if (!c.opening.isEmpty())
      parent.addView(forgeMetaItem(parent, li, R.string.lbl_opening, c.opening), pos);

    if (priceCategoryFromIndex(c.price_category) != 0)
      parent.addView(forgeMetaItem(parent, li, R.string.lbl_price_category, getString(priceCategoryFromIndex(c.price_category))), pos);
  }

  /**
   * Maps a numeric string to a price label resource and returns 0 for "none". "2" gives
   * price_category_2. "4", "", null and " 2" give 0, because parseInt does not trim and its
   * exception is swallowed.
   */
  public static int priceCategoryFromIndex(String index)
  {
    try {
      switch (Integer.parseInt(index)) {
        case 1:
          return R.string.price_category_1;
        case 2:
          return R.string.price_category_2;
        case 3:
          return R.string.price_category_3;
      }
    }
    catch (Exception e) {
    }
    return 0;
  }

  protected void initMeta()
  {
    // A booking link decides which of the two boxes is visible; the other is always hidden.
    boolean isBookingPoint = CHSkelHelper.isBookingLink(content.website);

    getView().findViewById(R.id.boxBooking).setVisibility(isBookingPoint ? View.VISIBLE : View.GONE);
    getView().findViewById(R.id.boxContacts).setVisibility(!isBookingPoint ? View.VISIBLE : View.GONE);
    if (!isBookingPoint) {
      // Phone and mail buttons appear only when their field is non-empty.
      getView().findViewById(R.id.btPhone).setVisibility(StringUtils.isNotEmpty(content.phone) ? View.VISIBLE : View.GONE);
      getView().findViewById(R.id.btMail).setVisibility(StringUtils.isNotEmpty(content.email) ? View.VISIBLE : View.GONE);
      if (StringUtils.isNotEmpty(content.website)) {
        // In the configured multimedia category the website is offered through the multimedia box,
        // and the plain Web button is hidden.
        if (AppConfig.MULTIMEDIA_ON_POINTS && AppConfig.MULTIMEDIA_CAT_SLUG.equals(content.category.slug)) {
          getView().findViewById(R.id.btWeb).setVisibility(View.GONE);
          getView().findViewById(R.id.boxMultimedia).setVisibility(View.VISIBLE);
        }
        else
          getView().findViewById(R.id.btWeb).setVisibility(View.VISIBLE);
      }
      else
        getView().findViewById(R.id.btWeb).setVisibility(View.GONE);
      // A media URL also shows the multimedia box and relabels its button, which then opens it.
      if (StringUtils.isNotEmpty(content.mediaurl)) {
        ((Button) getView().findViewById(R.id.btMultimedia)).setText(R.string.video_bt);
        getView().findViewById(R.id.boxMultimedia).setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Builds one "Label: text" row for the accommodation and service extras. Paragraph tags are
   * removed from the value so it stays on the label's line.
   */
  protected View forgeMetaItem(ViewGroup parent, LayoutInflater li, int labelId, String content)
  {
    View v = li.inflate(R.layout.point_meta_list_item, parent, false);

    TextView txtText = (TextView) v.findViewById(R.id.txtText);
    ViewHelper.setTextFont(txtText, AppTheme.fontStd);
    // The format widths of 1 and 2 only pad shorter strings, so these texts pass through unchanged
    // unless they are shorter.
    HTMLTextViewHelpers.setTextViewHTML(txtText, HTMLTextViewHelpers.purgeImgFromHtml(String.format("<b>%1s:</b> %2s", getString(labelId), HTMLTextViewHelpers.purgeParagraphsFromHtml(content))),
        HTMLTextViewHelpers.defaultListener(getActivity(), null));

    return v;
  }

  /**
   * Hides the box and fetches nothing when neighbours are disabled in the config or the device is
   * offline.
   */
  protected synchronized void initNeighboors()
  {
    if (!AppConfig.ROUTE_NEIGHBOORS || !HardwareHelper.isDeviceOnline(getActivity())) {
      getView().findViewById(R.id.boxNeighboors).setVisibility(View.GONE);
      return;
    }

    // show box
    getView().findViewById(R.id.boxNeighboors).setVisibility(View.VISIBLE);

    final LinearLayout l = (LinearLayout) getView().findViewById(R.id.llNeighboors);
    final LayoutInflater li = getLayoutInflater();

    // search radius from the seekbar
    final double radius = CHSkelHelper.getNeighboorRadius(((SeekBar) getView().findViewById(R.id.skbNeighboorRadius)).getProgress());

    // showing progress bar and removing previous neighbours
    l.setVisibility(View.INVISIBLE);
    getView().findViewById(R.id.prgBarNeighboor).setVisibility(View.VISIBLE);
    // Old rows are cleared at once, so stale neighbours are not visible during the fetch.
    l.removeAllViews();

    // The fetch runs on a new thread, not the AsyncTask pool, and reads content and getActivity()
    // from that thread.
    Thread t = new Thread(() -> {

      // filters neighbours by slug, if a value is set in AppConfig and the point's category has that slug
      String filteredSlug = null;
      // With a filter slug of "x", only points whose own category slug is "x" request neighbours
      // filtered by "x". Every other point requests them unfiltered.
      if (AppConfig.POI_NEIGHBOUR_FILTERED_SLUG != null && AppConfig.POI_NEIGHBOUR_FILTERED_SLUG.equals(content.category.slug))
        filteredSlug = AppConfig.POI_NEIGHBOUR_FILTERED_SLUG;

      final List<MBase> poiList;

      if (AppConfig.IS_GEOROUTER)
        poiList = GRInterface.getNeighbours(getActivity(), content.category.resourceType, content.pk, radius, filteredSlug, comprensorio != null ? comprensorio.url() : null);
      else
        poiList = GPInterface.getNeighbours(content.category.resourceType, content.pk, radius, filteredSlug, comprensorio);

      // The fragment may have been detached during the request, in which case the result is
      // discarded.
      if (getActivity() == null || getView() == null)
        return;

      getActivity().runOnUiThread(() -> {
        // A slower request for an earlier radius, or one whose view is gone, leaves the list alone.
        if (getView() == null || radius != CHSkelHelper.getNeighboorRadius(((SeekBar) getView().findViewById(R.id.skbNeighboorRadius)).getProgress()))
          return;

        // A null list means the request failed, and this leaves the whole screen, not just the
        // neighbour box.
        if (poiList == null) {
          // error occurred
          Toast.makeText(getActivity(), R.string.generic_load_error, Toast.LENGTH_SHORT).show();
          getActivity().onBackPressed();
          return;
        }

        // Cleared again here because an earlier request for this radius may have appended its
        // results after the clear done before the thread started.
        l.removeAllViews();

        // sort the points alphabetically
        CHSkelHelper.sortList(poiList, CHSkelHelper.SortMode.ALPHABETICAL);

        // add the point to the layout
        for (MBase poi : poiList) {
          // Each row is tagged with its MBase so neighboorListener can open the matching detail
          // screen.
          View v = li.inflate(R.layout.point_list_item, l, false);
          v.setTag(poi);
          v.setOnClickListener(neighboorListener);
          ViewHelper.setTextFont(v.findViewById(R.id.txtLabel), AppTheme.fontBold);
          ViewHelper.setTextFont(v.findViewById(R.id.txtSubLabel), AppTheme.fontStd);

          // Each row shows the category icon, the point name and the category name.
          GRUtils.imageLoadPlain((ImageView) v.findViewById(R.id.imgLeft), poi.category.icon, false);
          ((TextView) v.findViewById(R.id.txtLabel)).setText(poi.name);
          ((TextView) v.findViewById(R.id.txtSubLabel)).setText(poi.category.name);
          l.addView(v);
        }

        // hiding progress bar
        getView().findViewById(R.id.prgBarNeighboor).setVisibility(View.GONE);
        l.setVisibility(View.VISIBLE);
      });

    });
    t.start();
  }

  /****************************************** MENU  ****************************************************/

  @Override
  public void onCreateOptionsMenu(Menu menu , MenuInflater inflater)
  {
    // Share menu setup.
    inflater.inflate(R.menu.point_detail_menu, menu);

    // Share appears only when the config enables it, and its icon is tinted white only while
    // visible.
    menu.findItem(R.id.mnShare).setVisible(AppConfig.SHARE_FUNCTIONS);
    if (menu.findItem(R.id.mnShare).isVisible())
      DrawableHelper.tintDrawable(getActivity(), menu.findItem(R.id.mnShare).getIcon(), android.R.color.white);

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == R.id.mnShare) {
      // The share title is the point name, and the URL is built from the full record and the
      // comprensorio.
      ShareHelper.launchShare(getActivity(), content.name, ShareHelper.getShareURL(content, comprensorio));

      // report analytics
      if (baseContent.category != null) {
        // Shares are recorded only for POIs and accommodations; services and other types record
        // nothing.
        switch (baseContent.category.resourceType) {
          case POI:
            AnalyticsHelper.recSharePOI(baseContent.pk, baseContent.slug);
            break;

          case ACCOMODATION:
            AnalyticsHelper.recShareSA(baseContent.pk, baseContent.slug);
            break;
        }
      }
      return true;
    }
    // Any other item falls through to the default handling.
    return super.onOptionsItemSelected(item);
  }

  /********************************************** ACTIVITY CYCLE *******************************************/

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();

    // The load goes on while the screen is only paused. With the view gone it is cancelled; a
    // cancelled AsyncTask never reaches onPostExecute, so content stays null and the next
    // onActivityCreated starts a new load.
    if (asLoad != null)
      asLoad.cancel(true);
  }
}
