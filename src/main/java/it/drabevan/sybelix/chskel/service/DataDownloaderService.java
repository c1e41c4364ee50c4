package it.drabevan.sybelix.chskel.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.sybelix.chskel.R;
import it.drabevan.sybelix.chskel.data.AppConfig;
import it.drabevan.sybelix.chskel.data.LocalStorage;
import it.drabevan.sybelix.grlib.GPInterface;
import it.drabevan.sybelix.grlib.GRCache;
import it.drabevan.sybelix.grlib.GRInterface;
import it.drabevan.sybelix.grlib.GRInterface.GRResourceType;
import it.drabevan.sybelix.grlib.model.MBase;
import it.drabevan.sybelix.grlib.model.MCategory;
import it.drabevan.sybelix.grlib.model.MComprensorio;
import it.drabevan.sybelix.grlib.model.MTrack;
import it.drabevan.sybelix.grlib.model.lites.MTourLite;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service in charge of downloading data (POIs, accomodations, services, tracks) for offline use.
 * 
 */
public class DataDownloaderService extends Service
{
	public static final int notiID_map = 200;

	/**
	 * One ID serves the progress notification and the final one, so the result replaces the
	 * progress bar.
	 */
	protected static final int notiID = 200;
	/**
	 * Used as the channel ID on API 26 and later.
	 */
	public static final String notiCHANNEL = "GeoRouterAppSkel";
	public static final String BundleIdentifier = "it.drabevan.sybelix.chskel.DataDownloaderService.args";
	protected Bundle args;
	protected NotificationManager notMG;

	/**
	 * Kept for building the cancel action of the notification.
	 */
	protected Intent currentIntent=null;
	protected Thread asT;
	protected Notification.Builder notB;

	/*
	 * "Deposit boxes" for transferring route's data
	 */
	protected static MBase tmpTrack;
	protected static MTourLite tmpTour;
	/**
	 * This run's track and tour, taken from the deposit boxes when the work starts, so that args
	 * forged later for another download leave them alone.
	 */
	protected MBase track;
	protected MTourLite tour;


	public static Bundle forgePOIArgs(MComprensorio comp){
		Bundle args = new Bundle();
		args.putString("content", "pois");
		args.putSerializable("comprensorio", comp);
		// Clears the static track and tour fields so a later non-track download never reads a
		// track left over from an earlier call.
		tmpTrack = null;
		tmpTour = null;
		return args;
	}

	public static Bundle forgeAccomodationArgs(MComprensorio comp){
		Bundle args = new Bundle();
		args.putString("content", "accomodations");
		args.putSerializable("comprensorio", comp);
		tmpTrack = null;
		tmpTour = null;
		return args;
	}

	public static Bundle forgeServiceArgs(MComprensorio comp){
		Bundle args = new Bundle();
		args.putString("content", "service");
		args.putSerializable("comprensorio", comp);
		tmpTrack = null;
		tmpTour = null;
		return args;
	}

	/**
	 * The track and its optional tour travel to the service in static fields, not in the Bundle.
	 * The service takes them when its work starts. Any forge call made after this one, and before
	 * that moment, overwrites or clears them.
	 */
	public static Bundle forgeTrackArgs(MBase track, MTourLite tourIn, MComprensorio comp){
		Bundle args = new Bundle();
		args.putString("content", "track");
		//"Transporting" the track to the service through a static field.
		tmpTrack = track;
		//Same for an optional parent Tour.
		tmpTour = tourIn;
		args.putSerializable("comprensorio", comp);
		return args;
	}

	/**
	 * Retrieves title of the data being downloaded, for showing in the notification
	 * @return Title of the downloaded data
	 */
	protected String getDataTitle(){
		// A "track" title needs the track that forgeTrackArgs set. Any content value without a case
		// shows the default label.
		switch (args.getString("content", "")){
			case "pois":
				return this.getString(R.string.pois_lbl);

			case "accomodations":
				return this.getString(R.string.accomodations_lbl);

			case "service":
				return this.getString(R.string.services_lbl);

			case "track":
				return track.name;

			default:
				return "???";
		}
	}


	/**
	 * May be null when the args were forged with a null comprensorio. Callers check for null
	 * before any comprensorio-specific step.
	 */
	protected MComprensorio getComprensorio(){
		return (MComprensorio)args.getSerializable("comprensorio");
	}

	/**
	 * A comprensorio's own URL takes precedence over the app-wide main domain.
	 */
	protected String getCallDomain(){
		MComprensorio comp = getComprensorio();
		if (comp!=null){ return comp.url(); }

		if(AppConfig.IS_GEOROUTER){
			return GRInterface.getMainDomain();
		}else{
			return GPInterface.getMainDomain();
		}
	}

	/**
	 * Without a comprensorio, GeoRouter calls carry no authentication, while GP calls use the main
	 * authentication.
	 */
	protected String getCallAuth(){
		MComprensorio comp = getComprensorio();
		if (comp!=null){ return comp.token; }

		if(AppConfig.IS_GEOROUTER){
			return null;
		}else{
			return GPInterface.getMainAuthentication();
		}
	}


	@Override
	public void onCreate(){
		super.onCreate();
		notMG = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Only the first start command for this instance is handled; later starts while args is
		// set are ignored. The intent must carry a Bundle under BundleIdentifier, built by one of
		// the forge methods.
		if (args==null){
			args = intent.getBundleExtra(BundleIdentifier);

			// The LocalStorage busy flag allows a single download across the app. It is cleared on
			// failure and in onDestroy.
			if (!LocalStorage.isSomethingDownloading() && HardwareHelper.isDeviceOnline(this)){
				LocalStorage.setSomethingDownloading(args.getString("content"));

				if (asT==null){
					currentIntent = intent;
					track = tmpTrack;
					tour = tmpTour;
					startWork();
				}
			}else{
				//Destroy itself, since another download is in progress, or there is no Internet
				stopSelf();
			}
		}

		// Not sticky: if the process is killed, the system does not restart the service with a
		// null intent.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Prepares the Notification and starts the main thread
	 * (defined in {@link it.drabevan.sybelix.chskel.service.DataDownloaderService#runThread(NotificationManager,Notification.Builder)}).
	 */
	protected void startWork(){
		//Setups the listener at detection of an Internet change (i.e. if no more online, it leaves)
		this.registerReceiver(this.connectivityUpdateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code, so
		// the cancel action carries this run's intent.
		PendingIntent abortIntent = PendingIntent.getActivity(this, 0, AbortReceiver.getServiceAbort(this, currentIntent), PendingIntent.FLAG_CANCEL_CURRENT);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the channel object with the unique ID.
			NotificationChannel mChannel;
			// Low importance keeps the progress notification silent. Registering an existing
			// channel ID again is a no-op for its importance.
			mChannel = new NotificationChannel(notiCHANNEL, AppConfig.APP_NAME, NotificationManager.IMPORTANCE_LOW);

			// Register the channel with the system. You can't change the importance
			// or other notification behaviors after this.
			notMG.createNotificationChannel(mChannel);
		}

		notB = new Notification.Builder(this)
				.setContentTitle(AppConfig.APP_NAME)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentText(String.format(this.getString(R.string.dw_not_doing), "'"+this.getDataTitle()+"'"))
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, this.getString(android.R.string.cancel), abortIntent)
				.setOngoing(true)
				.setProgress(100, 0, true)
			;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notB.setChannelId(notiCHANNEL);
		}

		notMG.notify(notiID, notB.build());

		runThread(notMG, notB);
	}

	/**
	 * Creates the main {@link Thread} (contained inside {@link #asT}) doing the main job of the service.
	 * It will be started by {@link it.drabevan.sybelix.chskel.service.DataDownloaderService#startWork()}.
	 * @param notMG the {@link NotificationManager} for controlling the notification
	 * @param notBp the {@link Notification.Builder} of the progress notification
	 */
	private void runThread(final NotificationManager notMG, final Notification.Builder notBp){
		// Progress reaches the notification only when it is at least 2 points above the last shown
		// value, which limits how often the notification is rebuilt. The starting value of -1
		// makes a first call of 5 pass (5 > 0). Calls with -1 never pass, so the bar stays
		// indeterminate until a real value arrives. Values that go backwards are ignored: after 10
		// is shown, 11 is skipped and 12 is shown.
		final MutableInt lastProgress = new MutableInt(-1);

		asT = new Thread(() -> {
			DownloaderServiceCallback callback = new DownloaderServiceCallback() {
				public boolean abortTask(){
					// Set by the connectivity receiver when the device goes offline, or by
					// onDestroy.
					return asT.isInterrupted();
				}

				public void setProgress(int newProgress){
					if (newProgress>lastProgress.intValue()+1){
						notBp.setProgress(100, newProgress, false);
						notMG.notify(notiID, notBp.build());
						lastProgress.setValue(newProgress);
					}
				}
			};

			int CONTENT_POIS = 0;
			int CONTENT_ACCOMODATIONS = 1;
			int CONTENT_SERVICES = 2;
			int CONTENT_TRACK = 3;

			// Tri-state result. null means no result: the type is unsupported or an exception
			// escaped, and the notification is cancelled silently. false shows the failure
			// notification. true records the installed content and shows the completion
			// notification.
			Boolean downSuccessful = null;

			try{
				//Determining what to download
				int contentType = -1;
				// "service" and "services" both select the services download; an unmatched value
				// leaves -1, which reports failure.
				switch(args.getString("content", "")){
					case "pois":
						contentType = CONTENT_POIS;
						break;

					case "accomodations":
						contentType = CONTENT_ACCOMODATIONS;
						break;

					case "service":
					case "services":
						contentType = CONTENT_SERVICES;
						break;

					case "track":
						contentType = CONTENT_TRACK;
						break;
				}

				/*
				 * Calling all appropriated methods for each category of information...
				 */
				if (contentType==CONTENT_POIS){
					if(AppConfig.IS_GEOROUTER){
						downSuccessful = runPOIsTask(callback);
					}else{
						downSuccessful = runPOIsTaskGP(callback);
					}
				}else if (contentType==CONTENT_ACCOMODATIONS){
					if(AppConfig.IS_GEOROUTER){
						downSuccessful = runAccomodationsTask(callback);
					}else{
						downSuccessful = runAccomodationsTaskGP(callback);
					}
				}else if (contentType==CONTENT_SERVICES){
					if(AppConfig.IS_GEOROUTER){
						//Not supported: no result
						downSuccessful = null;
					}else{
						downSuccessful = runServicesTaskGP(callback);
					}
				}else if (contentType==CONTENT_TRACK) {
					if (AppConfig.IS_GEOROUTER) {
						downSuccessful = runTrackTask(callback);
					} else {
						downSuccessful = runTrackTaskGP(callback);
					}
				}else{
					downSuccessful = false;
				}
			}catch(Exception e){
				downSuccessful = null;
			}

			if (downSuccessful==null){
				notMG.cancel(notiID);
			}else{
				Notification.Builder newNotB;
				if (downSuccessful){
					// The comprensorio is recorded as installed whenever any content download
					// succeeds.
					if (this.getComprensorio()!=null){
						LocalStorage.setInstalledComprensorio(getComprensorio());
					}

					/*
					 * Records the installed content; for tracks, also starts the download of the maps on a specific
					 * background Service.
					 */
					switch(args.getString("content", "")){
						case "pois":
							LocalStorage.setInstalledPOIs(true, getComprensorio());
							break;

						case "accomodations":
							LocalStorage.setInstalledAccomodations(true, getComprensorio());
							break;

						case "service":
							LocalStorage.setInstalledServices(true, getComprensorio());
							break;

						case "track":
							// A track that is part of a tour also records the tour as installed.
							if (tour!=null){
								//If this track belongs (as a part) to a Tour, records the Tour as well
								LocalStorage.setInstalledTour(tour, getComprensorio());
							}
							LocalStorage.setInstalledTrack(track, getComprensorio());
							// "track_full" is present only because the track task put it into args
							// before returning true.
							LocalStorage.startMapDownload(this, (MTrack)args.getSerializable("track_full"), getComprensorio());
							break;
					}

					newNotB = new Notification.Builder(this)
							.setContentTitle(AppConfig.APP_NAME)
							.setContentText(String.format(this.getString(R.string.dw_not_done), "'"+this.getDataTitle()+"'"))
							.setSmallIcon(R.drawable.not_done)
							.setProgress(0, 0, false)
							.setOngoing(false)
						;
				}else{
					// Failure clears the busy flag at once. On success it stays set until stopSelf
					// triggers onDestroy.
					LocalStorage.setSomethingDownloading(null);

					newNotB = new Notification.Builder(this)
							.setContentTitle(AppConfig.APP_NAME)
							.setContentText(String.format(this.getString(R.string.dw_not_failed), "'"+this.getDataTitle()+"'"))
							.setSmallIcon(R.drawable.not_failed)
							.setProgress(0, 0, false)
							.setOngoing(false)
						;
				}

				if (LocalStorage.offlineNotification!=null){
					// A failing hook is swallowed so the final notification is still posted.
					try {
						LocalStorage.offlineNotification.run();
					} catch(Exception ex){ }
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					newNotB.setChannelId(DataDownloaderService.notiCHANNEL);
				}

				// The ongoing progress notification is replaced under the same ID by a non-ongoing
				// one, so the user can dismiss it.
				notMG.cancel(notiID);
				notMG.notify(notiID, newNotB.build());
			}

			// Cleared before stopSelf so onDestroy does not interrupt a thread that has already
			// finished.
			asT = null;
			stopSelf();
		});

		asT.start();
	}


	/**
	 * Listens for connectivity changes, interrupting the download when the device goes offline
	 */
	private final BroadcastReceiver connectivityUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent)
		{
			// CONNECTIVITY_ACTION is sticky, so registering delivers the last broadcast right
			// away. That replay is skipped so only real changes are acted on.
			if (! isInitialStickyBroadcast()) {
				boolean online = HardwareHelper.isDeviceOnline(context);
				// The interrupt is only a flag. The download loops poll it through abortTask()
				// once per resource, so the current request finishes first.
				if (!online && asT!=null){ asT.interrupt(); }
			}
		}
	};


	@Override
	public void onDestroy(){
		// Read into a local so the null check and interrupt act on the same reference while the
		// worker may be clearing the field.
		Thread thread = asT;
		if (thread!=null){ thread.interrupt(); }
		LocalStorage.setSomethingDownloading(null);
		// Only a start that began the work registered the receiver.
		if (currentIntent!=null){ this.unregisterReceiver(this.connectivityUpdateReceiver); }
		super.onDestroy();
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Common callback interface to convey between the methods performing the initial access and the caller (here, the
	 * updating of a UI Notification).
	 */
	protected interface DownloaderServiceCallback {
		boolean abortTask();
		void setProgress(int perc);
	}

	private static int progressPerc(int current, int max){
		// Casts to float so the division is not integer division: progressPerc(1, 4) is 25, while
		// 1/4 in ints would be 0.
		return progressPerc((float)current, max);
	}

	/**
	 * The result is truncated toward zero, e.g. 2/3 gives 66. Callers call this only inside loops
	 * over a non-empty list, so max is never 0 here.
	 */
	private static int progressPerc(float current, int max){
		return (int)(current/max*100);
	}

	/*
	 * Component-wide operations (with cached duplication to be made available offline)
	 */

	protected void runComprensorioTask(DownloaderServiceCallback callback){
		// Skipped when the comprensorio is already offline. getComprensorio() must be non-null
		// here; callers check.
		if (!LocalStorage.isComprensorioOffline(getComprensorio().pk)){
			MComprensorio comp = getComprensorio();
			String cacheKey = "comprensorio_"+comp.pk;

			JSONObject resultMeta = GRInterface.getCanaleMetaRPC(comp.pk);

			resultMeta = GRCache.pushInCacheRPC(DataDownloaderService.this, cacheKey,
					GRInterface.getRPCBase(GRInterface.getMainDomain()),
					resultMeta
			);

			try {
				// A failure anywhere in the gallery lookup is logged only. The metadata is already
				// cached, and progress still moves to 5.
				JSONObject photoGalleryResult = resultMeta.getJSONObject("result").optJSONObject("fields");
				String galleryName = photoGalleryResult.optString("app_gallery");

				JSONArray photoList = GRCache.pushInCacheRPC(DataDownloaderService.this, cacheKey,
						GRInterface.getRPCBase(GRInterface.getMainDomain()),
						GRInterface.getGalleryRPC(galleryName)
				).getJSONObject("result").getJSONArray("public_photos");

				if (photoList.length() > 0) {
					// Only the first public photo of the gallery is cached, as the comprensorio
					// image.
					String mainPhotoName = photoList.getString(0);
					JSONObject mainPhotoQuery = GRInterface.getImageRPC(mainPhotoName);

					String mainPhotoUrl = GRCache.pushInCacheRPC(DataDownloaderService.this, cacheKey,
							GRInterface.getRPCBase(GRInterface.getMainDomain()),
							mainPhotoQuery
					).getJSONObject("result").getJSONObject("fields").getString("image_url");

					//Caches the gallery's first image under the "_app" variant of its URL.
					GRCache.pushInCacheRaw(DataDownloaderService.this, cacheKey, mainPhotoUrl.replace("_roadbook", "_app"),
							getImageWithFallbacks(mainPhotoUrl));
				}
			}catch(Exception e){
				e.printStackTrace();
			}


			callback.setProgress(5);
		}
	}


	/*
	 * GEOROUTER DOWNLOADS:
	 */

	/**
	 * Downloads a list of POIs (points of interest).
	 *
	 * @param callback the {@link it.drabevan.sybelix.chskel.service.DataDownloaderService.DownloaderServiceCallback} to send progress
	 *                 details to the caller {@link Thread}.
	 *
	 * @return true if the procedure ended, false when an interruption occurred.
	 */
	protected boolean runPOIsTask(DownloaderServiceCallback callback){
		// -1 never passes the progress threshold, so the bar stays indeterminate during setup.
		callback.setProgress(-1);

		final String urlPrefix = "pois";

		if (getComprensorio()!=null){ runComprensorioTask(callback); }

		JSONObject query = GRInterface.getCategoryListRPC(GRResourceType.POI);
		query = GRCache.pushInCacheRPC(this, urlPrefix,
				GRInterface.getRPCBase(getCallDomain()),
				query
			);

		List<MCategory> categoriesList = GRInterface.getCategoryList(this, GRResourceType.POI, true, getCallDomain());
		int catCount = 0;
		// An empty category list skips the loop and still counts as a completed download.
		for (MCategory currentCat:categoriesList){
			callback.setProgress(progressPerc(catCount, categoriesList.size()));

			GRCache.pushInCacheRaw(DataDownloaderService.this, urlPrefix, currentCat.icon);

			String currentListUrl = GRInterface.getBaseSimpleResourceListURL(getCallDomain(), currentCat);
			GRCache.pushInCacheJSON(DataDownloaderService.this, urlPrefix, currentListUrl);

			List<MBase> resourceList = GRInterface.getBaseResourceList(this, currentCat, true, getCallDomain());
			float resCount = 0;
			for (MBase currentPoi:resourceList){
				// Progress is recomputed before each resource from the category index and the
				// resource index.
				callback.setProgress(progressPerc(catCount + (resCount/resourceList.size()), categoriesList.size()));
				// On abort, everything cached under this prefix is discarded, so a partial
				// download is never kept.
				if (callback.abortTask()){
					GRCache.cleanCache(DataDownloaderService.this, urlPrefix);
					return false;
				}

				query = GRInterface.getResourceRPC(currentCat.resourceType, currentPoi.pk);
				query = GRCache.pushInCacheRPC(this, urlPrefix,
						GRInterface.getRPCBase(getCallDomain()),
						query
					);

				// Errors on a single resource are logged and the loop moves on, so one broken
				// entry does not stop the download.
				try {
					JSONObject poiResult = query.getJSONObject("result").getJSONObject("fields");

					// optString yields "null" both for a missing key and for a JSON null, so both
					// cases are skipped.
					if (!poiResult.optString("image_url", "null").equals("null")){
						GRCache.pushInCacheRaw(DataDownloaderService.this, urlPrefix,
								poiResult.getString("image_url"),
								getImageWithFallbacks(poiResult.getString("image_url"))
						);
					}

					//Pushing to cache all images available in the results's gallery
					if (!poiResult.optString("gallery", "null").equals("null")){
						String galleryName = poiResult.getString("gallery");

						JSONArray photoList = GRCache.pushInCacheRPC(DataDownloaderService.this, urlPrefix,
								GRInterface.getRPCBase(getCallDomain()),
								GRInterface.getGalleryRPC(galleryName)
							).getJSONObject("result").getJSONArray("public_photos");

						for (int j=0; j<photoList.length(); j++){
							JSONObject photoQuery = GRInterface.getImageRPC(photoList.getString(j));

							String photoUrl = GRCache.pushInCacheRPC(DataDownloaderService.this, urlPrefix,
									GRInterface.getRPCBase(getCallDomain()),
									photoQuery
								).getJSONObject("result").getJSONObject("fields").getString("image_url");

							GRCache.pushInCacheRaw(DataDownloaderService.this, urlPrefix, photoUrl, getImageWithFallbacks(photoUrl));
						}
					}
				}catch(Exception ex){ ex.printStackTrace(); }

				resCount++;
			}

			catCount++;
		}

		//If here, all resources were processed...
		return true;
	}


	protected boolean runAccomodationsTask(DownloaderServiceCallback callback){
		callback.setProgress(-1);

		final String urlPrefix = "accomodations";

		if (getComprensorio()!=null){ runComprensorioTask(callback); }

		JSONObject query = GRInterface.getCategoryListRPC(GRResourceType.ACCOMODATION);
		query = GRCache.pushInCacheRPC(this, urlPrefix,
				GRInterface.getRPCBase(getCallDomain()),
				query
			);

		List<MCategory> categoriesList = GRInterface.getCategoryList(this, GRResourceType.ACCOMODATION, true, getCallDomain());
		int catCount = 0;
		for (MCategory currentCat:categoriesList){
			callback.setProgress(progressPerc(catCount, categoriesList.size()));

			GRCache.pushInCacheRaw(DataDownloaderService.this, urlPrefix, currentCat.icon);

			String currentListUrl = GRInterface.getBaseSimpleResourceListURL(getCallDomain(), currentCat);
			GRCache.pushInCacheJSON(DataDownloaderService.this, urlPrefix, currentListUrl);

			List<MBase> resourceList = GRInterface.getBaseResourceList(this, currentCat, true, getCallDomain());
			float resCount = 0;
			// Same flow as the POI task, but cached under the "accomodations" prefix.
			for (MBase currentPoi:resourceList){
				callback.setProgress(progressPerc(catCount + (resCount/resourceList.size()), categoriesList.size()));
				if (callback.abortTask()){
					GRCache.cleanCache(DataDownloaderService.this, urlPrefix);
					return false;
				}

				query = GRInterface.getResourceRPC(currentCat.resourceType, currentPoi.pk);
				query = GRCache.pushInCacheRPC(this, urlPrefix,
						GRInterface.getRPCBase(getCallDomain()),
						query
					);

				try {
					JSONObject poiResult = query.getJSONObject("result").getJSONObject("fields");

					if (!poiResult.optString("image_url", "null").equals("null")){
						GRCache.pushInCacheRaw(DataDownloaderService.this, urlPrefix,
								poiResult.getString("image_url"),
								getImageWithFallbacks(poiResult.getString("image_url"))
						);
					}

					//Pushing to cache all images available in the results's gallery
					if (!poiResult.optString("gallery", "null").equals("null")){
						String galleryName = poiResult.getString("gallery");

						JSONArray photoList = GRCache.pushInCacheRPC(DataDownloaderService.this, urlPrefix,
								GRInterface.getRPCBase(getCallDomain()),
								GRInterface.getGalleryRPC(galleryName)
							).getJSONObject("result").getJSONArray("public_photos");

						for (int j=0; j<photoList.length(); j++){
							JSONObject photoQuery = GRInterface.getImageRPC(photoList.getString(j));

							String photoUrl = GRCache.pushInCacheRPC(DataDownloaderService.this, urlPrefix,
									GRInterface.getRPCBase(getCallDomain()),
									photoQuery
								).getJSONObject("result").getJSONObject("fields").getString("image_url");

							GRCache.pushInCacheRaw(DataDownloaderService.this, urlPrefix, photoUrl, getImageWithFallbacks(photoUrl));
						}
					}
				}catch(Exception ex){ ex.printStackTrace(); }

				resCount++;
			}

			catCount++;
		}

		//If here, all resources were processed...
		return true;
	}


	protected void runTourTask(DownloaderServiceCallback callback){
		// tour must be non-null; callers check. An already offline tour is not downloaded
		// again.
		if (!LocalStorage.isTourOffline(tour.pk, getComprensorio())){
			MTourLite theTour = tour;
			String urlPrefix = "tour_"+theTour.pk;

			JSONObject result = GRCache.pushInCacheJSON(DataDownloaderService.this, urlPrefix, GRInterface.getTourURL(getCallDomain(), theTour.pk));
			callback.setProgress(5);

			//Inserting the images in the "exported tracks lists"
			JSONObject properties = result.optJSONArray("features").optJSONObject(0).optJSONObject("properties");

			if (properties.optJSONObject("exported_statictracks").length()>0){
				JSONObject list = properties.optJSONObject("exported_statictracks");

				Iterator<String> keys = list.keys();
				while(keys.hasNext()){
					JSONObject currTrack = list.optJSONObject(keys.next());

					// Tracks with a null main image are skipped.
					if (!currTrack.isNull("main_image_url")){
						GRCache.pushInCacheRaw(DataDownloaderService.this, urlPrefix, currTrack.optString("main_image_url"));
					}
				}
			}

			if (properties.optJSONObject("exported_tracks").length()>0){
				JSONObject list = properties.optJSONObject("exported_tracks");

				Iterator<String> keys = list.keys();
				while(keys.hasNext()){
					JSONObject currTrack = list.optJSONObject(keys.next());

					if (!currTrack.isNull("main_image_url")){
						GRCache.pushInCacheRaw(DataDownloaderService.this, urlPrefix, currTrack.optString("main_image_url"));
					}
				}
			}

			if (!properties.isNull("gpx_url")){
				GRCache.pushInCacheRaw(DataDownloaderService.this, urlPrefix, properties.optString("gpx_url"));
			}

			if (!properties.isNull("main_image_url")){
				GRCache.pushInCacheRaw(DataDownloaderService.this, urlPrefix, properties.optString("main_image_url"));
			}

			callback.setProgress(10);
		}
	}


	/**
	 * Downloads a track from the server, making it available offline. Several
	 * of its sub-components (among others, photos and cover) are downloaded as well.
	 *
	 * @param callback the {@link it.drabevan.sybelix.chskel.service.DataDownloaderService.DownloaderServiceCallback} to send progress
	 *                 details to the caller {@link Thread}.
	 *
	 * @return always true.
	 */
	protected boolean runTrackTask(DownloaderServiceCallback callback){
		// Returns true even when the image and gallery steps fail, since those errors are only
		// logged.
		callback.setProgress(-1);

		if (getComprensorio()!=null){ runComprensorioTask(callback); }

		//Downloads associated Tour's data, if existing
		if (tour!=null){ runTourTask(callback); }

		MBase theTrack = track;
		String urlPrefix = "route_"+theTrack.pk;

		// The category object itself is cached under the literal key "category" within this
		// track's prefix.
		GRCache.pushInCacheRaw(DataDownloaderService.this, urlPrefix, "category", theTrack.category);
		GRCache.pushInCacheRaw(DataDownloaderService.this, urlPrefix, theTrack.category.icon);

		callback.setProgress(20);
		JSONObject query = GRInterface.getResourceRPC(theTrack.category.resourceType, theTrack.pk);
		query = GRCache.pushInCacheRPC(DataDownloaderService.this, urlPrefix,
				GRInterface.getRPCBase(getCallDomain()),
				query
			);

		callback.setProgress(60);

		try {
			JSONObject trackResult = query.getJSONObject("result").getJSONObject("fields");
			// The alternate profile URL is cached as part of the track's data.
			GRCache.pushInCacheRaw(DataDownloaderService.this, urlPrefix,
					GRInterface.getAltProfileURL(theTrack.category.resourceType, theTrack.pk, theTrack.slug, getCallDomain()));

			if (!trackResult.optString("image_url", "null").equals("null")){
				GRCache.pushInCacheRaw(DataDownloaderService.this, urlPrefix,
						trackResult.getString("image_url"),
						getImageWithFallbacks(trackResult.getString("image_url"))
				);
			}

			//Pushing to cache all images available in the results's gallery
			if (!trackResult.optString("gallery", "null").equals("null")){
				String galleryName = trackResult.getString("gallery");

				JSONArray photoList = GRCache.pushInCacheRPC(DataDownloaderService.this, urlPrefix,
						GRInterface.getRPCBase(getCallDomain()),
						GRInterface.getGalleryRPC(galleryName)
					).getJSONObject("result").getJSONArray("public_photos");

				for (int j=0; j<photoList.length(); j++){
					JSONObject photoQuery = GRInterface.getImageRPC(photoList.getString(j));

					String photoUrl = GRCache.pushInCacheRPC(DataDownloaderService.this, urlPrefix,
							GRInterface.getRPCBase(getCallDomain()),
							photoQuery
						).getJSONObject("result").getJSONObject("fields").getString("image_url");

					GRCache.pushInCacheRaw(DataDownloaderService.this, urlPrefix, photoUrl, getImageWithFallbacks(photoUrl));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		callback.setProgress(80);

		//-- Inserts the entire track in the Bundle...
		args.putSerializable("track_full", GRInterface.getResource(DataDownloaderService.this, theTrack.category, theTrack.pk, true, getCallDomain()));

		callback.setProgress(95);

		return true;
	}


	/*
	 * GP DOWNLOADS:
	 */

	protected void runComprensorioTaskGP(DownloaderServiceCallback callback){
		// Same skip rule as runComprensorioTask: only runs when the comprensorio is not yet
		// offline.
		if (!LocalStorage.isComprensorioOffline(getComprensorio().pk)){
			MComprensorio comp = getComprensorio();
			String cacheKey = "comprensorio_"+comp.pk;

			// The local net list always uses the GP main domain and authentication, not the
			// comprensorio's.
			GRCache.pushInCacheJSONArray(DataDownloaderService.this, cacheKey,
					GPInterface.getLocalNetListURL(GPInterface.getMainDomain()), GPInterface.getMainAuthentication());

			try {
				//Caching the image of this Comprensorio
				if (StringUtils.isNotEmpty(comp.image)){
					GRCache.pushInCacheRaw(DataDownloaderService.this, cacheKey, comp.image);
				}

				//Caching the metadata of the canale
				GRCache.pushInCacheJSON(DataDownloaderService.this, cacheKey,
						GPInterface.getCanaleMetaURL(comp.url()), comp.token);
			}catch(Exception e){
				e.printStackTrace();
			}

			callback.setProgress(5);
		}
	}


	/**
	 * Downloads a list of POIs (points of interest).
	 *
	 * @param callback the {@link it.drabevan.sybelix.chskel.service.DataDownloaderService.DownloaderServiceCallback} to send progress
	 *                 details to the caller {@link Thread}.
	 *
	 * @return true if the procedure ended, false when an interruption occurred.
	 */
	protected boolean runPOIsTaskGP(DownloaderServiceCallback callback){
		callback.setProgress(-1);

		final String urlPrefix = "pois";

		if (getComprensorio()!=null){ runComprensorioTaskGP(callback); }

		GRCache.pushInCacheJSONArray(DataDownloaderService.this, urlPrefix,
				GPInterface.getCategoryListURL(getCallDomain(), GRResourceType.POI), getCallAuth());

		List<MCategory> categoriesList = GPInterface.getCategoryList(this, GRResourceType.POI, true, getComprensorio(), false);
		int catCount = 0;
		for (MCategory currentCat:categoriesList){
			callback.setProgress(progressPerc(catCount, categoriesList.size()));

			GRCache.pushInCacheRaw(DataDownloaderService.this, urlPrefix, currentCat.icon);

			GRCache.pushInCacheJSONArray(DataDownloaderService.this, urlPrefix,
					GPInterface.getResourceListURL(getCallDomain(), currentCat), getCallAuth());

			List<MBase> resourceList = GPInterface.getBaseResourceList(this, currentCat, true, getComprensorio());
			float resCount = 0;
			for (MBase currentPoi:resourceList){
				callback.setProgress(progressPerc(catCount + (resCount/resourceList.size()), categoriesList.size()));
				if (callback.abortTask()){
					GRCache.cleanCache(DataDownloaderService.this, urlPrefix);
					return false;
				}

				// The resource JSON is fetched and cached in one call. Its images come from
				// "cover_image" and the "gallery" entries.
				JSONObject curr = GRCache.pushInCacheJSON(DataDownloaderService.this, urlPrefix,
						GPInterface.getResourceURL(getCallDomain(), currentCat.resourceType, currentPoi.pk), getCallAuth());

				try {
					//Caching the resource's main image...
					if (!curr.isNull("cover_image")){
						GRCache.pushInCacheRaw(this, urlPrefix,
								curr.optString("cover_image"),
								getImage(curr.optString("cover_image"))
							);
					}

					//Caching the entire gallery of photos
					if (curr.optJSONArray("gallery").length()>0){
						JSONArray gallery = curr.optJSONArray("gallery");

						for (int i=0; i<gallery.length(); i++){
							GRCache.pushInCacheRaw(this, urlPrefix,
									gallery.optJSONObject(i).optString("image"),
									getImage(gallery.optJSONObject(i).optString("image"))
								);
						}
					}
				}catch(Exception ex){ ex.printStackTrace(); }

				resCount++;
			}

			catCount++;
		}

		//If here, all resources were processed...
		return true;
	}


	protected boolean runAccomodationsTaskGP(DownloaderServiceCallback callback){
		callback.setProgress(-1);

		final String urlPrefix = "accomodations";

		if (getComprensorio()!=null){ runComprensorioTaskGP(callback); }

		GRCache.pushInCacheJSONArray(DataDownloaderService.this, urlPrefix,
				GPInterface.getCategoryListURL(getCallDomain(), GRResourceType.ACCOMODATION), getCallAuth());

		List<MCategory> categoriesList = GPInterface.getCategoryList(this, GRResourceType.ACCOMODATION, true, getComprensorio(), false);
		int catCount = 0;
		for (MCategory currentCat:categoriesList){
			callback.setProgress(progressPerc(catCount, categoriesList.size()));

			GRCache.pushInCacheRaw(DataDownloaderService.this, urlPrefix, currentCat.icon);

			GRCache.pushInCacheJSONArray(DataDownloaderService.this, urlPrefix,
					GPInterface.getResourceListURL(getCallDomain(), currentCat), getCallAuth());

			List<MBase> resourceList = GPInterface.getBaseResourceList(this, currentCat, true, getComprensorio());
			float resCount = 0;
			for (MBase currentPoi:resourceList){
				callback.setProgress(progressPerc(catCount + (resCount/resourceList.size()), categoriesList.size()));
				if (callback.abortTask()){
					GRCache.cleanCache(DataDownloaderService.this, urlPrefix);
					return false;
				}

				JSONObject curr = GRCache.pushInCacheJSON(DataDownloaderService.this, urlPrefix,
						GPInterface.getResourceURL(getCallDomain(), currentCat.resourceType, currentPoi.pk), getCallAuth());

				try {
					//Caching the resource's main image...
					if (!curr.isNull("cover_image")){
						GRCache.pushInCacheRaw(this, urlPrefix,
								curr.optString("cover_image"),
								getImage(curr.optString("cover_image"))
							);
					}

					//Caching the entire gallery of photos
					if (curr.optJSONArray("gallery").length()>0){
						JSONArray gallery = curr.optJSONArray("gallery");

						for (int i=0; i<gallery.length(); i++){
							GRCache.pushInCacheRaw(this, urlPrefix,
									gallery.optJSONObject(i).optString("image"),
									getImage(gallery.optJSONObject(i).optString("image"))
								);
						}
					}
				}catch(Exception ex){ ex.printStackTrace(); }

				resCount++;
			}

			catCount++;
		}

		//If here, all resources were processed...
		return true;
	}


	protected boolean runServicesTaskGP(DownloaderServiceCallback callback){
		callback.setProgress(-1);

		final String urlPrefix = "services";

		if (getComprensorio()!=null){ runComprensorioTaskGP(callback); }

		GRCache.pushInCacheJSONArray(DataDownloaderService.this, urlPrefix,
				GPInterface.getCategoryListURL(getCallDomain(), GRResourceType.SERVICE), getCallAuth());

		List<MCategory> categoriesList = GPInterface.getCategoryList(this, GRResourceType.SERVICE, true, getComprensorio(), false);
		int catCount = 0;
		for (MCategory currentCat:categoriesList){
			callback.setProgress(progressPerc(catCount, categoriesList.size()));

			GRCache.pushInCacheRaw(DataDownloaderService.this, urlPrefix, currentCat.icon);

			GRCache.pushInCacheJSONArray(DataDownloaderService.this, urlPrefix,
					GPInterface.getResourceListURL(getCallDomain(), currentCat), getCallAuth());

			List<MBase> resourceList = GPInterface.getBaseResourceList(this, currentCat, true, getComprensorio());
			float resCount = 0;
			for (MBase currentPoi:resourceList){
				callback.setProgress(progressPerc(catCount + (resCount/resourceList.size()), categoriesList.size()));
				if (callback.abortTask()){
					GRCache.cleanCache(DataDownloaderService.this, urlPrefix);
					return false;
				}

				JSONObject curr = GRCache.pushInCacheJSON(DataDownloaderService.this, urlPrefix,
						GPInterface.getResourceURL(getCallDomain(), currentCat.resourceType, currentPoi.pk), getCallAuth());

				try {
					//Caching the resource's main image...
					if (!curr.isNull("cover_image")){
						GRCache.pushInCacheRaw(this, urlPrefix,
								curr.optString("cover_image"),
								getImage(curr.optString("cover_image"))
						);
					}

					//Caching the entire gallery of photos
					if (curr.optJSONArray("gallery").length()>0){
						JSONArray gallery = curr.optJSONArray("gallery");

						for (int i=0; i<gallery.length(); i++){
							GRCache.pushInCacheRaw(this, urlPrefix,
									gallery.optJSONObject(i).optString("image"),
									getImage(gallery.optJSONObject(i).optString("image"))
							);
						}
					}
				}catch(Exception ex){ ex.printStackTrace(); }

				resCount++;
			}

			catCount++;
		}

		//If here, all resources were processed...
		return true;
	}


	protected void runTourTaskGP(DownloaderServiceCallback callback){
		// All errors here are logged and progress still reaches 10, so a tour failure never fails
		// the track download.
		if (!LocalStorage.isTourOffline(tour.pk, getComprensorio())){
			try {
				MTourLite theTour = tour;
				String urlPrefix = "tour_" + theTour.pk;

				String urlPath = GPInterface.getResourceURL(getCallDomain(), GRResourceType.TOUR, theTour.pk);

				// Fetched directly, not through pushInCacheJSON, so the JSON can be trimmed before
				// it is cached.
				JSONObject result = new JSONObject(IOUtils.toString(GRCache.doCall(urlPath, getCallAuth())));

				//Empties "geometryText" to make this JSON lighter, then caches it.
				result.putOpt("geometryText", "");
				GRCache.pushInCacheRaw(DataDownloaderService.this, urlPrefix, urlPath, result.toString().getBytes());

				callback.setProgress(5);

				if (!result.isNull("cover_image")){
					GRCache.pushInCacheRaw(this, urlPrefix,
							result.optString("cover_image"),
							getImage(result.optString("cover_image"))
						);
				}

				// Only each track's "cover" image is cached; the track data themselves are not.
				JSONArray trackList = result.optJSONArray("tracks");

				for (int i=0; i<trackList.length(); i++){
					JSONObject curr = trackList.optJSONObject(i);

					if (!curr.isNull("cover")){
						GRCache.pushInCacheRaw(this, urlPrefix,
								curr.optString("cover"),
								getImage(curr.optString("cover"))
							);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}

			callback.setProgress(10);
		}
	}


	/**
	 * Unlike runTrackTask, this returns false when the track JSON or the full resource cannot be
	 * fetched. Image errors are only logged and do not affect the result.
	 */
	protected boolean runTrackTaskGP(DownloaderServiceCallback callback){
		callback.setProgress(-1);

		//Retrieving Comprensorio's data
		if (getComprensorio()!=null){ runComprensorioTaskGP(callback); }

		//Downloads associated Tour's data, if existing
		if (tour!=null){ runTourTaskGP(callback); }

		MBase theTrack = track;
		String urlPrefix = "route_"+theTrack.pk;

		//Storing the JSON representing category
		GRCache.pushInCacheRaw(DataDownloaderService.this, urlPrefix, "category", theTrack.category);
		//Storing the category's icon
		GRCache.pushInCacheRaw(DataDownloaderService.this, urlPrefix, theTrack.category.icon);

		callback.setProgress(20);
		try {
			String urlPath = GPInterface.getResourceURL(getCallDomain(), theTrack.category.resourceType, theTrack.pk);

			JSONObject result = new JSONObject(IOUtils.toString(GRCache.doCall(urlPath, getCallAuth())));
			//Empties "geometryText" to make this JSON lighter, then caches it.
			result.putOpt("geometryText", "");
			GRCache.pushInCacheRaw(DataDownloaderService.this, urlPrefix, urlPath, IOUtils.toByteArray(result.toString()));

			callback.setProgress(60);

			//Caching the image of the elevation profile...
			try {
				if (!result.isNull("elevation_profile_img")){
					GRCache.pushInCacheRaw(this, urlPrefix,
							result.optString("elevation_profile_img"),
							getImage(result.optString("elevation_profile_img"))
						);
				}

				try {
					//Caching the resource's main image...
					if (!result.isNull("cover_image")){
						GRCache.pushInCacheRaw(this, urlPrefix,
								result.optString("cover_image"),
								getImage(result.optString("cover_image"))
							);
					}

					//Caching the entire gallery of photos
					if (result.optJSONArray("gallery").length()>0){
						JSONArray gallery = result.optJSONArray("gallery");

						for (int i=0; i<gallery.length(); i++){
							GRCache.pushInCacheRaw(this, urlPrefix,
									gallery.optJSONObject(i).optString("image"),
									getImage(gallery.optJSONObject(i).optString("image"))
								);
						}
					}
				}catch(Exception ex){ ex.printStackTrace(); }
			}catch(Exception ex){ ex.printStackTrace(); }

			callback.setProgress(80);

			//-- Inserts the entire track in the Bundle
			args.putSerializable("track_full", GPInterface.getResource(DataDownloaderService.this, theTrack.category, theTrack.pk, true, getComprensorio()));

			callback.setProgress(95);

			//If here, all files downloaded successfully...
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * When the image requested is a Georouter's (not necessarily cropped), tries to obtain an higher quality version by replacing the
	 * "roadbook" keyword (when not possible, falls back to the original version).
	 * @param src URL of the image.
	 * @return Downloaded image.
	 */
	public static byte[] getImageWithFallbacks(String src){
		byte[] data = null;
		try
		{
			// Tries the "_display" variant first, then the original URL. Any URL without
			// "_roadbook" is fetched as given, twice at most.
			String srcHQ = src.replace("_roadbook", "_display");

			ImageLoader imageLoader = ImageLoader.getInstance();
			// loadImageSync blocks; this runs on the worker thread.
			Bitmap myBitmap = imageLoader.loadImageSync(srcHQ);
			if (myBitmap==null){ myBitmap = imageLoader.loadImageSync(src); }

			if (myBitmap!=null){
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// Images are re-encoded as JPEG at quality 80, so cached bytes are JPEG whatever
				// the source format. null is returned when no bitmap loads or an exception occurs.
				myBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
				data = stream.toByteArray();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Same as getImageWithFallbacks, without trying a variant URL: JPEG at quality 80, or null on
	 * failure.
	 */
	public static byte[] getImage(String src){
		byte[] data = null;
		try
		{
			ImageLoader imageLoader = ImageLoader.getInstance();
			Bitmap myBitmap = imageLoader.loadImageSync(src);

			if (myBitmap!=null){
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				myBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
				data = stream.toByteArray();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return data;
	}

}
