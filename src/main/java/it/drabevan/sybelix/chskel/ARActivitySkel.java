package it.drabevan.sybelix.chskel;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.appunta.android.location.LocationFactory;
import com.appunta.android.orientation.Orientation;
import com.appunta.android.orientation.OrientationManager;
import com.appunta.android.point.Point;
import com.appunta.android.point.renderer.PointRenderer;
import com.appunta.android.point.renderer.impl.SimplePointRenderer;
import com.appunta.android.ui.AppuntaView;
import com.appunta.android.ui.CameraView;
import com.appunta.android.ui.EyeView;
import com.appunta.android.ui.RadarView;
import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;

import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.sybelix.chskel.components.ARPoint;
import it.drabevan.sybelix.chskel.data.ARDataHelper;
import it.drabevan.sybelix.chskel.data.AnalyticsHelper;
import it.drabevan.sybelix.chskel.data.App;
import it.drabevan.sybelix.chskel.data.AppConfig;
import it.drabevan.sybelix.chskel.data.AppTheme;
import it.drabevan.sybelix.grlib.GPInterface;
import it.drabevan.sybelix.grlib.GRInterface;
import it.drabevan.sybelix.grlib.model.MBase;
import it.drabevan.sybelix.grlib.model.MCategory;
import it.drabevan.sybelix.grlib.model.MComprensorio;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity di realtà aumentata con vista della fotocamera, punti di interesse e radar.
 */
public class ARActivitySkel
    extends AppCompatActivity {

  /**
   * 30 s: a new location triggers a data reload only if the previous reload is older than this.
   */
  private static final long LOC_TS_TIMEOUT = 30000; /** Intervallo tra un prelievo di dati e l'altro */

  /**
   * Elementi in vista di realtà aumentata.
   */
  private final List<Point> arPoints = new ArrayList<>();
  /**
   * Elementi in vista di radar.
   */
  private final List<Point> radarPoints = new ArrayList<>();
  /**
   * Vista della fotocamera
   */
  protected CameraView camView;
  /**
   * Vista dei punti di interesse
   */
  protected EyeView eyView;
  /**
   * Vista del radar
   */
  protected RadarView rdView;

  /**
   * Renderer che disegna un ARPoint sulla tela.
   *
   * @param point    il punto da disegnare
   * @param canvas   la tela da utilizzare
   * @param rotation l'orientamento corrente
   */
  private final PointRenderer pointRenderer = (point, canvas, rotation) -> {
    // Every point given to this renderer must be an ARPoint, or the cast fails.
    final ARPoint thisPt = (ARPoint) point;
    thisPt.drawOnCanvas(canvas);
  };
  /**
   * Dimensione del marker
   */
  protected int markerSize;
  /**
   * Colore del testo del marker
   */
  protected int markerTextColor;
  /**
   * L'oggetto che consente di misurare l'orientazione corrente del telefono
   */
  private OrientationManager compass;

  /**
   * Listener di cambiamento orientazione, aggiorna la vista dei punti e il radar
   */
  private final OrientationManager.OnOrientationChangedListener orientationListener = o -> {
    eyView.setOrientation(o);
    // Screen rotation is read again on every orientation change, so the points view follows the
    // device turning.
    eyView.setPhoneRotation(OrientationManager.getPhoneRotation(ARActivitySkel.this));
    rdView.setOrientation(o);
  };

  /** L'handler di utilizzo generale */
  private Handler hnd = null;

  /** Gestisce la pressione di un punto: la prima lo seleziona, la seconda apre il dettaglio */
  private final AppuntaView.OnPointPressedListener pointSelectorListener = new AppuntaView.OnPointPressedListener() {
    @Override
    public void onPointPressed(final Point point) {
      // A second tap on an already selected point opens its detail. Selected points that are not
      // ARPoint do nothing.
      if (point.isSelected()) {
        if (point instanceof ARPoint) {
          dispatchDetail(((ARPoint) point).getRelatedObject());
        }
      } else {
        unselectAllPoints();
        point.setSelected(true);
        if (hnd == null) hnd = new Handler(getMainLooper()); // crea l'handler se non ancora inizializzato.
        // Clears any pending reset so the 3 s countdown restarts for the new selection instead of
        // firing early from an older tap.
        hnd.removeCallbacks(resetSelected); // Azzera qualunque rimasuglio di altre chiamate.
        hnd.postDelayed(resetSelected, 3000);
      }
    }
  };

  /**
   * Un processo che deseleziona tutti i punti in prospettiva
   */
  private final Runnable resetSelected = () -> unselectAllPoints();
  /** Thread in background per il caricamento dei dati */
  private Thread asLoad;
  /** Motore di localizzazione */
  private LocationEngine locationEngine;
  /** Istante dell'ultimo aggiornamento dei dati da posizione */
  private long lastLocTs = 0;
  /** true se l'utente ha già ricevuto il suggerimento di premere ancora indietro */
  private static boolean backPressed = false;

  /**
   * Il listener anonimo di posizionamento del localizzatore GPS
   */
  protected LocationEngineCallback<LocationEngineResult> locUpd = new LocationEngineCallback<LocationEngineResult>() {

    @Override
    public void onSuccess(final LocationEngineResult result) {
      Location location = result.getLastLocation();
      // Null locations are ignored, and fixes arriving within LOC_TS_TIMEOUT of the last reload
      // are dropped.
      if (location != null && tsOkForUpdate()) {
        ARActivitySkel.this.startRefreshData(location);
        updateTs();
      }
    }

    @Override
    public void onFailure(final Exception exception) {
      // errori di localizzazione ignorati.
    }

  };

  /**
   * Un test che calcola se sia già passato abbastanza tempo dall'ultimo aggiornamento, per essere certi
   * che il thread possa essere riproposto.
   *
   * @return true, se può andare. false, altrimenti
   */
  private boolean tsOkForUpdate() {
    // With lastLocTs at 0 this is always true, which is how refreshData forces an immediate
    // reload.
    return lastLocTs < (System.currentTimeMillis() - LOC_TS_TIMEOUT);
  }

  private void updateTs() {
    lastLocTs = System.currentTimeMillis();
  }

  /**
   * Controlla se possa essere legittimamente avviata l'attività, richiedendo i permessi mancanti.
   * @param fact   l'activity che dovrà fungere da contesto per l'operazione
   * @return true se tutti i permessi sono concessi, altrimenti false
   */
  private static boolean canStart(final FragmentActivity fact) {
    final String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA};
    for (int i = 0; i < perms.length; i++) {
      // If any permission is missing, all three are requested together with code 6606 and the
      // start is refused. The caller has to try again after the user grants them.
      if (ContextCompat.checkSelfPermission(fact, perms[i]) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(fact, perms, 6606);
        return false;
      }
    }
    return true;
  }

  /**
   * Avvio in modalità "slug".
   *  @param fact   l'activity che dovrà fungere da contesto per l'operazione
   * @param loc    una location
   * @param c      comprensorio di riferimento
   * @param cached true se solo cache, altrimenti false
   */
  public static boolean startForSlug(final FragmentActivity fact, final Location loc, final MComprensorio c, final boolean cached) {
    if (canStart(fact)) {
      final Intent qvIntent = new Intent(fact, App.navigation.getARActivity());
      qvIntent.putExtra("location", new MyLatLng(loc));
      qvIntent.putExtra("mode", "slug");
      qvIntent.putExtra("comprensorio", c);
      // callDomain is null when no comprensorio is given.
      qvIntent.putExtra("callDomain", c == null ? null : c.url());
      qvIntent.putExtra("cached", cached);
      fact.startActivity(qvIntent);
      return true;
    }
    return false;
  }

  /**
   * La location di partenza, passata come extra dell'intent.
   *
   * @return La location iniziale.
   */
  protected Location getStaticLocation() {
    // Requires the "location" extra, which startForSlug always sets.
    final MyLatLng lan = (MyLatLng) getIntent().getExtras().getSerializable("location");
    return LocationFactory.createLocation(lan.getLatitude(), lan.getLongitude());
  }

  /**
   * Modalità cache dell'activity (true se in modalità offline)
   *
   * @return true se in modalità cache, altrimenti false
   */
  protected boolean getCached() {
    return getIntent().getBooleanExtra("cached", false);
  }

  /**
   * Il dominio da utilizzare per le chiamate al georouter.
   *
   * @return il dominio passato come extra, oppure null.
   */
  protected String getCallDomain() {
    return getIntent().getStringExtra("callDomain");
  }

  /**
   * Restituisce il comprensorio passato come extra dell'intent.
   *
   * @return comprensorio o null
   */
  protected MComprensorio getComprensorio() {
    return (MComprensorio) getIntent().getSerializableExtra("comprensorio");
  }

  /**
   * La dimensione del marker
   *
   * @return la dimensione del marker
   */
  public int getMarkerSize() {
    return markerSize;
  }

  /**
   * Colore del testo del marker
   *
   * @return colore del testo del marker
   */
  public int getMarkerTextColor() {
    return markerTextColor;
  }

  /**
   * Il renderer in uso per il radar.
   */
  protected PointRenderer radarRenderer;

  /**
   * Restituisce il renderer per il radar corrente.
   *
   * @return il renderer per il radar corrente.
   */
  public PointRenderer getRadarRenderer() {
    return radarRenderer;
  }

  /**
   * Il renderer in uso per la realtà aumentata.
   */
  protected PointRenderer arRenderer;

  /**
   * Restituisce il renderer per la realtà aumentata corrente.
   *
   * @return il renderer per la realtà aumentata corrente.
   */
  public PointRenderer getArRenderer() {
    return arRenderer;
  }

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    // Must run before setContentView, which happens inside initLayout.
    requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    locationEngine = LocationEngineProvider.getBestLocationEngine(this);
    // Order matters: initLayout creates the toolbar and views that initAB and initAREngine use,
    // and initResources sets the marker values before any loading.
    initLayout();
    initAB();
    initResources();
    initAREngine(getStaticLocation());

    asLoad = null;
    // le viste condividono le liste dei punti, che vengono aggiornate in seguito.
    eyView.setPoints(arPoints);
    rdView.setPoints(radarPoints);

    // Sensor listening starts in onResume and stops in onPause.
    compass = new OrientationManager(this, OrientationManager.AxisMode.MODE_AR, orientationListener);
    if (AppConfig.ANALYTICS_REPORT) AnalyticsHelper.recAROpen();
  }

  /**
   * Carica la toolbar come action bar e imposta il titolo dell'app.
   */
  protected void initAB() {
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    try {
      // 180 of 255 makes the toolbar partly transparent over the camera. A missing background is
      // tolerated.
      findViewById(R.id.toolbar).getBackground().setAlpha(180);
    } catch (Exception e) {
      // sfondo della toolbar non disponibile.
    }
    ABSHelper.setTitleWithFont(this, AppTheme.fontBold, AppConfig.APP_NAME);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  /**
   * Prepara le viste del layout ar_activity:
   * - la vista di background della camera
   * - la vista di foreground dei punti di interesse
   * - la vista del radar
   */
  protected void initLayout() {
    setContentView(R.layout.ar_activity);

    final FrameLayout rootFrame = (FrameLayout) findViewById(R.id.rootFrame);
    camView = new CameraView(this);
    // Add order sets stacking: the camera is at the bottom and the points view is drawn above it.
    rootFrame.addView(camView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    eyView = new EyeView(this);
    rootFrame.addView(eyView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    final FrameLayout radarFrame = new FrameLayout(this);
    rdView = new RadarView(this);
    rdView.setBackgroundResource(R.drawable.bkg_small);
    radarFrame.addView(rdView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    final int radarSize = (int) getResources().getDimension(R.dimen.ar_radar_size);
    final FrameLayout radarContainer = (FrameLayout) findViewById(R.id.radarFrame);
    radarContainer.addView(radarFrame,
        new FrameLayout.LayoutParams(radarSize, radarSize, Gravity.BOTTOM | Gravity.RIGHT));
  }

  /**
   * Legge dimensione e colore del testo dei marker.
   */
  protected void initResources() {
    markerSize = getResources().getDimensionPixelSize(R.dimen.ar_marker_size);
    markerTextColor = getResources().getColor(R.color.quasinero);
  }

  /**
   * Inizializza le viste di realtà aumentata e radar e i renderer.
   *
   * @param location la location da usare
   */
  private void initAREngine(Location location) {
    hnd = new Handler(getMainLooper());
    // No distance cutoff for now. The radar range is narrowed after each load to its farthest
    // point.
    eyView.setMaxDistance(Double.MAX_VALUE);
    rdView.setMaxDistance(Double.MAX_VALUE);
    eyView.setLocation(location);
    rdView.setLocation(location);
    eyView.setOnPointPressedListener(pointSelectorListener);
    // qui il renderer è disegnato a mano.
    arRenderer = pointRenderer;
    radarRenderer = new SimplePointRenderer();
    rdView.setRotableBackground(R.drawable.arrow);
  }

  protected void startLocationEngine() {
    // Requests a fix every 1 s on the main looper. Reloads are still throttled to one per
    // LOC_TS_TIMEOUT.
    locationEngine.requestLocationUpdates(new LocationEngineRequest.Builder(1000)
        .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
        .build(), locUpd, this.getMainLooper());
  }

  protected void stopLocationEngine() {
    locationEngine.removeLocationUpdates(locUpd);
  }

  /**
   * Carica le risorse della categoria AR e produce i punti per la realtà aumentata e per il radar.
   *
   * @param th           il thread di caricamento
   * @param startAt      la location di partenza
   * @return la coppia (punti di realtà aumentata, punti radar)
   */
  protected Pair<List<Point>, List<Point>> loadData(final Thread th, final Location startAt) {
    // arItems feed the AR view and radarItems feed the radar.
    final List<Point> arItems = new ArrayList<>();
    final List<Point> radarItems = new ArrayList<>();

    List<MCategory> listCat;
    if (AppConfig.IS_GEOROUTER) {
      listCat = GRInterface.getCategoryList(this, GRInterface.GRResourceType.POI, getCached(),
          getCallDomain());
    } else {
      listCat = GPInterface.getCategoryList(this, GRInterface.GRResourceType.POI, getCached(),
          getComprensorio(), false);
    }
    MCategory cat = null;
    // A null category list or no match for AR_SLUG leaves both lists empty. The returned pair is
    // never null.
    if (listCat != null) {
      // si localizza una categoria, che sia una categoria di AR.
      for (MCategory cit : listCat) {
        if (AppConfig.AR_SLUG.equals(cit.slug)) {
          cat = cit;
          break;
        }
      }
    }
    // Si è individuata una sorgente dati?
    if (cat != null) {
      List<MBase> li;
      if (AppConfig.IS_GEOROUTER) {
        li = GRInterface.getBaseResourceList(this, cat, getCached(),
            getCallDomain());
      } else {
        li = GPInterface.getBaseResourceList(this, cat, getCached(),
            getComprensorio());
      }
      if (li != null) {
        radarItems.addAll(ARDataHelper.forgeARRadarItems(this, li));
        // Category icons are sized to the same ar_marker_size used for the markers.
        arItems.addAll(ARDataHelper.forgeARItems(this, li, cat.getIcon(getResources().getDimensionPixelSize(R.dimen.ar_marker_size),
            getCached(), this)));
      }
    }
    return new Pair<>(arItems, radarItems);
  }

  @Override
  protected void onResume() {
    super.onResume();
    startLocationEngine();
    // Resets the throttle so every resume reloads data from the last known location.
    refreshData();
    compass.startSensor();
    if (rdView != null) {
      rdView.startView();
    }
    if (eyView != null) {
      eyView.startView();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    compass.stopSensor();
    stopLocationEngine();
    camView.stopCamera();
    rdView.stopView();
    eyView.stopView();
  }

  /**
   * Deseleziona tutti i punti di realtà aumentata.
   */
  private void unselectAllPoints() {
    for (final Point per : arPoints) {
      per.setSelected(false);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Cattura un'istanza di locazione su cui basarsi per fornire l'aggiornamento di dati.
   */
  protected void refreshData() {
    // azzera l'ultimo aggiornamento e richiede l'ultima posizione nota.
    lastLocTs = 0;
    // The result arrives through locUpd like regular updates, and with the timestamp at 0 it
    // passes the throttle.
    locationEngine.getLastLocation(locUpd);
  }

  /**
   * Costruisce un nuovo thread che carica i dati aggiornati a partire dall'ultima location ricevuta.
   *
   * @param location   la location da usare
   */
  protected synchronized void startRefreshData(final Location location) {
    if (asLoad != null) {
      // interrompe il caricamento precedente, per non mescolare i dati.
      asLoad.interrupt();
      asLoad = null;
    }
    // Hidden again on the UI thread once the loaded points are applied.
    setProgressVisible(true);
    asLoad = new Thread(() -> {
      final Pair<List<Point>, List<Point>> loadedPoints = loadData(asLoad, location);
      // a load interrupted by a newer one leaves the points to it
      if (Thread.currentThread().isInterrupted()) return;
      // The shared lists are replaced on the UI thread, where the views read them.
      runOnUiThread(() -> {
        // Checked because loadData is overridable and may return null.
        if (loadedPoints != null) {
          synchronized (arPoints) {
            arPoints.clear();
            // Altitudes are corrected against this location before the points become visible.
            ARDataHelper.correctAltitude(loadedPoints.first, location);
            arPoints.addAll(loadedPoints.first);
          }
          synchronized (radarPoints) {
            radarPoints.clear();
            radarPoints.addAll(loadedPoints.second);
          }
          // An altitude of 0 is treated as unknown. The viewer is placed 1 m above the points'
          // average, so an average of 250 m gives 251 m.
          if (location.getAltitude() == 0) {
            location.setAltitude(ARDataHelper.extractAverageAltitude(loadedPoints.first) + 1);
          }
          eyView.setPosition(location);
          rdView.setPosition(location);
          // Radar range shrinks to the farthest radar point.
          rdView.setMaxDistance(ARDataHelper.extractMaxDistance(loadedPoints.second));
        }
        setProgressVisible(false);
      });
    });
    asLoad.start();
  }

  @Override
  public void onBackPressed() {
    // The first back press shows a hint, and a second press within 3 s closes the activity. The
    // flag is static, so it is shared by all instances.
    if (!backPressed) {
      Toast.makeText(this, R.string.ar_press_back_again, Toast.LENGTH_SHORT).show();
      backPressed = true;
      // Created on the main thread, so the reset runs on the main looper.
      new Handler().postDelayed(() -> backPressed = false, 3000);
    } else {
      finish();
    }
  }

  /**
   * Apre il dettaglio dell'oggetto correlato al punto toccato, se è una risorsa MBase.
   *
   * @param refObj    l'oggetto sotteso al punto
   */
  protected void dispatchDetail(Object refObj) {
    // Objects that are not MBase are ignored.
    if (refObj instanceof MBase) {
      final MBase source = (MBase) refObj;
      startActivity(App.navigation.forgePointDetailIntent(this, source, getCached(), getComprensorio(), null));
    }
  }

  /**
   * Indica all'utente che c'è un'elaborazione in corso.
   *
   * @param visible true se deve apparire il simbolo
   */
  public void setProgressVisible(boolean visible) {
    // GONE frees the progress bar's space in the toolbar while hidden.
    findViewById(R.id.toolbar_progress_bar).setVisibility(visible ? View.VISIBLE : View.GONE);
  }
}
