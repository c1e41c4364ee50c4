/*
 * Reloads map data after the camera settles. On each idle event the new camera is compared with
 * the last one, and if the rounded zoom changed or the target moved more than 75 m, a delayed job
 * is posted on the map view. The job interrupts the previous loader thread and calls runUpdate on
 * a new background thread. It then posts processToMap and updateRunning(false) back to the main
 * looper. okForRunning gates idle handling and refreshes; quitAll detaches the listener and drops
 * the map and callback.
 */
package it.drabevan.android.midalib.mapbox.overlays;

import android.os.Handler;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import it.drabevan.android.midalib.mapbox.MapData;
import it.drabevan.android.midalib.mapbox.MapViewHelper;

public class LazyLoaderOverlay implements MapboxMap.OnCameraIdleListener {
	/**
	 * Reposting resets this delay each time, so idle events closer together than 350 ms produce a
	 * single load.
	 */
	private static final int START_DELAY = 350; // ms
	private static final double SCROLL_THRESHOLD = 75.d;	// meter
	
	private MapViewHelper mapView;
	/**
	 * False between pause and resume; a load that finishes while paused does not reach
	 * processToMap.
	 */
	private boolean okForRunning;
	/**
	 * A worker clears this field only while it is still the current thread, so a finished old
	 * worker never wipes out a newer one.
	 */
	private Thread loaderThread;
	private CameraPosition lastCameraPos;

	public interface LazyLoaderListener{
		public void updateRunning(boolean running);
		public MapData runUpdate(LatLngBounds bounds, CameraPosition cameraPosition);
	}
	private LazyLoaderListener callback;
	
	public LazyLoaderOverlay(MapViewHelper mapView, LazyLoaderListener callback) {
		loaderThread = null;
		okForRunning = true;
		this.mapView = mapView;
		this.lastCameraPos = null;
		this.callback = callback;
      	mapView.getRealMap().addOnCameraIdleListener(this);
	}
	
	public void resume() {
		okForRunning = true;
		startRefresh();
	}
	public void pause() {
		okForRunning = false;
		quitCurrent();
	}
	@Override
	public void onCameraIdle(){
        if(mapView==null)
        	return;
		if(!okForRunning)
			return;
		CameraPosition newPos = mapView.getCameraPosition();
		if(!isSameCameraPosition(lastCameraPos, newPos)){
			startRefresh();
		}
		// Updated even when nothing reloads, so drift is measured from the previous idle position
		// rather than from the last load.
		lastCameraPos = newPos;
	}
	
	public void startRefresh() {
		if(!okForRunning)
			return;
		if(mapView==null || mapView.getMapView()==null)
			return;
		// Removing before posting restarts the delay instead of queuing a second job.
		mapView.getMapView().removeCallbacks(updateJob);
		mapView.getMapView().postDelayed(updateJob, START_DELAY);
	}
	
	public void quitCurrent(){
		// Copied to a local so the null check and the interrupt see the same thread, even if the
		// worker clears the field in between.
		Thread loaderThread = this.loaderThread;
		if (loaderThread != null)
			loaderThread.interrupt();
	}
	public void quitAll(){
		quitCurrent();
		if(mapView!=null && mapView.getMapView()!=null){
			mapView.getMapView().removeCallbacks(updateJob);
			// The listener is removed only while the map view exists; callback is dropped in any
			// case, so a pending updateJob returns early.
			mapView.getRealMap().removeOnCameraIdleListener(this);
			mapView = null;
		}
		callback = null;
	}
	
	private final Runnable updateJob = new Runnable() {
		public synchronized void run() {
			// Stop previous job (if is running)
			if (loaderThread != null){
				loaderThread.interrupt();
				loaderThread = null;
			}
			if(mapView==null || callback==null)
				return;
			// Read here, before the worker starts, so the background thread uses fixed values.
			final CameraPosition cameraPosition = mapView.getCameraPosition();
			final LatLngBounds visibleArea = mapView.getVisibleArea();
			if(callback!=null)
				callback.updateRunning(true);
			
			// Run new job
			loaderThread = new Thread(() -> {
				if (cameraPosition == null || visibleArea==null || callback==null){
					if(callback!=null)
						new Handler(mapView.getContext().getMainLooper()).post(() -> { if(callback!=null) callback.updateRunning(false); });
					Thread.currentThread().interrupt();
					if(loaderThread == Thread.currentThread())
						loaderThread = null;
					return;
				}

				// Run data generation
				MapData processMapData = callback.runUpdate(visibleArea, cameraPosition);

		        // Process to map
				if(processMapData!=null && mapView!=null && okForRunning){
					new Handler(mapView.getContext().getMainLooper()).post(() -> { if(mapView!=null) mapView.processToMap(processMapData); });
				}
		        if(mapView!=null && callback!=null)
		      	  new Handler(mapView.getContext().getMainLooper()).post(() -> { if(callback!=null) callback.updateRunning(false); });
		        if(loaderThread == Thread.currentThread())
		        	loaderThread = null;
		    });
			loaderThread.start();
		}
	};
	/**
	 * A null c1 (no earlier position) counts as different, so the first idle triggers a load. E.g.
	 * zoom 12.4 vs 12.6 rounds to 12 vs 13, which is different; 12.1 vs 12.4 with targets 50 m
	 * apart counts as the same.
	 */
	private static boolean isSameCameraPosition(CameraPosition c1, CameraPosition c2){
		if(c1==null)
			return false;
		if(c2==null)
			return true;
		if (Math.round(c1.zoom) != Math.round(c2.zoom))
			return false;
		return c1.target.equals(c2.target) || c1.target.distanceTo(c2.target)<=SCROLL_THRESHOLD;
	}
}
