/*
 * Shows a map of trucks near the user, with a banner ad. onCreateView reads the AppInstance from
 * its arguments and reloads the stored login. It then builds a location client when Play services
 * are present and posts setUpMapIfNeeded to the main thread. setUpMap installs the info-window
 * handler and posts a task that centres the camera and starts LongOperation, which polls
 * TruckService in the background. Its onPostExecute calls setupPosts, which adds one marker per
 * post, each with a downloaded icon, and records it in mHash so a tapped window can open
 * TruckDetailsActivity. Location callbacks copy coordinates into the shared AppInstance and
 * recentre the map.
 */
package bellatia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class MapViewActivity extends Fragment  implements
	GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{

 
	public static final String POST_TITLE =				"android.bellatia.Post";
	public static final String POST_LONG_DESCRIPTION = 	"android.bellatia.Post";
	public static final String POST_SHORT_DESCRIPTION = "android.bellatia.Post";
    /**
     * Bundle key under which newInstance stores the AppInstance and onCreateView reads it back.
     */
    private static final String APPINSTANCE_KEY = 		"appinstance_key";
    // A setting, so that a run or a test can point the app at a replacement service on this machine.
    private static final String ICON_URL = System.getProperty("bellatia.icon_url", "http://trucks.example/");
	
	
	/**
	 * Default camera centre that setMapLocation uses when no coordinates are known.
	 */
	static final LatLng LEXINGTON = new LatLng(38.038106, -84.491724);
	
	// Location updates intervals in milliseconds
	private static int UPDATE_INTERVAL = 10000; // 10 sec
	private static int FATEST_INTERVAL = 5000; // 5 sec
	private static int DISPLACEMENT = 10;
	/**
	 * Request code handed to the Play services error dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;
	/**
	 * Null until setUpMapIfNeeded obtains the map; displayLocation checks it before moving the
	 * camera.
	 */
	private GoogleMap mMap; 
	
	/**
	 * Set from the container in onCreateView. The client builder, ShowAlert and getLocation all
	 * use it, so none of them may run before the view is created.
	 */
	Context thiscontext;
	ArrayList<Post> posts = null;
	/**
	 * Written by displayLocation and getLocation and read by LongOperation as the search centre;
	 * both stay 0 until a location arrives.
	 */
	private double latitude;
	private double longitude;
	private Location mLastLocation;
	/**
	 * Maps each marker added in setupPosts to its post, so an info-window click can find the
	 * post's texts.
	 */
	public HashMap<Marker,Post> mHash;
	private AppInstance mAppInstance;
	private MapViewActivity pthis;
	private GoogleApiClient mGoogleApiClient;	
	private LocationRequest mLocationRequest;
    private boolean mRequestingLocationUpdates = false;
 
    /**
     * Platform listener that getLocation registers with the network and GPS providers.
     */
    private final LocationListener locationListener = new LocationListener() {

        public void onLocationChanged(Location location) {
        	updateMyCurrentLoc(location);
            // displayLocation asks the fused provider for its last location; it does not use the
            // fix passed in here.
            displayLocation();
        }

        public void onProviderDisabled(String provider) {
        	updateMyCurrentLoc(null);
        }

        public void onProviderEnabled(String provider) {

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
    
 ///////////////////////GOOGLE LOCATION SERVICES///////////////////////////////
    @Override
    public void onStart() {
        super.onStart();
        // The client exists only when checkPlayServices succeeded. The outcome of connect arrives
        // later in onConnected or onConnectionFailed.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }
    
    @Override
    public void onStop() {
        // Paired with the connect in onStart, so the client is connected only while the fragment
        // is started.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }
    
	@Override
	public void onResume() {
	    super.onResume();
	}
	
    /**
     * Registers this fragment for both connection callbacks and requests only the location
     * services API; connecting is left to onStart.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(thiscontext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
    }
    
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(thiscontext);
        if (resultCode != ConnectionResult.SUCCESS) {
            // A user-recoverable result shows the system's resolution dialog. Either way false is
            // returned, so no client is built for this view.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this.getActivity(),
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } 
            return false;
        }
        return true;
    }
    
    
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // The error code is only shown to the user; no reconnect is attempted here.
        ShowAlert("Location Services", "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }
    
    @Override
    public void onConnected(Bundle arg0) {
    	// Once connected, the fused provider can report a last location, so the map is centred
    	// straight away.
    	displayLocation();
    }

    @Override
    public void onConnectionSuspended(int arg0) {
        // Reconnects whatever the suspension cause.
        mGoogleApiClient.connect();
    }
    
    private void displayLocation() {

        // getLastLocation gives null when the device has no recent fix, which leads to the alert
        // branch.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation != null) {
            latitude = mLastLocation.getLatitude();
            longitude = mLastLocation.getLongitude();    
            // setMapLocation reads these AppInstance fields, so they must be set before it is
            // called.
            mAppInstance.location_lat = latitude; 
            mAppInstance.location_long = longitude;
            // The client may connect before the map is obtained; in that case setUpMap centres the
            // map later from the same values.
            if (mMap != null) {
                setMapLocation();
            }
        } else {
        	ShowAlert("Location Services", "(Couldn't get the location. Make sure location is enabled on the device)");
        }
    }
    
    private void updateMyCurrentLoc(Location location) {
    	
 
	}

    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        // The fragment must be placed in a container, since its context comes from there.
        thiscontext = container.getContext();
        
        final View rootView = inflater.inflate(
                R.layout.fragment_map_view, container, false);
 
        // Lifting all thread-policy checks lets the icon downloads in setupPosts, which runs on
        // the main thread, go ahead.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy); 
        
        AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        
        // GET THE APPLICATION SETTINGS
        mAppInstance = (AppInstance)getArguments().getSerializable(APPINSTANCE_KEY);
        if(mAppInstance != null) {
        	// Replaces contact and post from the stored login when both stored values are present.
        	mAppInstance.Load(getActivity().getApplicationContext());
        }
        
	// First we need to check availability of play services   
	if (checkPlayServices()) {
                // Building the GoogleApi client
                buildGoogleApiClient();
            }     
        
	
	// Created before map setup is posted, so the map exists before setupPosts adds to it.
	mHash = new HashMap<Marker, Post>();
	
         Runnable myRunnable = new Runnable() {
             public void run() {
            	 
                setUpMapIfNeeded();                  	 
            }
          };
          
          Handler mainHandler = new Handler(Looper.getMainLooper());
          // Map setup runs on a later main-thread turn, after this method has returned the
          // inflated view.
          mainHandler.post(myRunnable);
          
        return rootView;
    }

    
    /**
     * Factory that puts the AppInstance into the argument bundle that onCreateView reads.
     */
    public static MapViewActivity newInstance(AppInstance appInstance) {
    	
    	MapViewActivity fragment = new MapViewActivity();
        Bundle bundle = new Bundle();
        bundle.putSerializable(APPINSTANCE_KEY, appInstance);
        fragment.setArguments(bundle);
        return fragment;
        
    }
    
    
    
	/**
	 * Only the first call that gets a non-null map runs setUpMap. Once mMap is set, later calls,
	 * such as the one at the end of setupPosts, do nothing.
	 */
	private void setUpMapIfNeeded() {      
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
                // Try to obtain the map from the SupportMapFragment.
             
                SupportMapFragment smf = (SupportMapFragment)  this.getChildFragmentManager().findFragmentById(R.id.mapp);
              
                mMap = smf.getMap();
                
                // Check if we were successful in obtaining the map.
                if (mMap != null) {
                    setUpMap();
                }
        }
    }
	
	
	  
	////////////////ALERT//////////////////////////////////////////////////////////////////	
	public void ShowAlert(String title, String message) 
	{
		// The dialog is built on thiscontext, so this may only be called after onCreateView. The
		// OK button has no action of its own and just closes the dialog.
		AlertDialog alertDialog = new AlertDialog.Builder(thiscontext).create();
        
        // Setting Dialog Title
        alertDialog.setTitle(title);
 
        // Setting Dialog Message
        alertDialog.setMessage(message);
 
        
        // Setting OK Button
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
 
        // Showing Alert Message
        alertDialog.show();
	}
	
	
	    /**
	     * Prefers the network provider: it registers locationListener for updates at least 2 ms
	     * and 1 m apart and reads that provider's last known fix. Only when that gives null is GPS
	     * tried the same way. Any fix found is also stored in latitude and longitude. Returns null
	     * when both providers are off or neither has a fix.
	     */
	    public Location getLocation() {
	        Location location = null;
	        
	        try {
	            LocationManager locationManager = (LocationManager) thiscontext
	                    .getSystemService(Context.LOCATION_SERVICE);

	            // getting GPS status
	            boolean isGPSEnabled = locationManager
	                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
          

	            // getting network status
	            boolean isNetworkEnabled = locationManager
	                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

	            if (!isGPSEnabled && !isNetworkEnabled) {
	                // no network provider is enabled
	            	
	            } else {
	               
	                if (isNetworkEnabled) {
	                    locationManager.requestLocationUpdates(
	                            LocationManager.NETWORK_PROVIDER,
	                            2, 
	                            1,
	                            locationListener);
	                    
	                    if (locationManager != null) {
	                        location = locationManager
	                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	                        if (location != null) {
	                            latitude = location.getLatitude();
	                            longitude = location.getLongitude();
	                        }
	                    }
	                }
	                
	                
	                // Fall back to GPS when the network gave no location
	                if (isGPSEnabled) {
	                    if (location == null) {
	                        locationManager.requestLocationUpdates(
	                                LocationManager.GPS_PROVIDER,
	                                2, 
	                                1,
	                                locationListener);
		                    
	                        if (locationManager != null) {
	                            location = locationManager
	                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
	                             if (location != null) {
	                                latitude = location.getLatitude();
	                                longitude = location.getLongitude();
	                            }
	                        }
	                    }
	                }
	            }

	        } catch (Exception e) {
	            // Any failure, such as a SecurityException when location permission is missing, is
	            // only printed; whatever location was found before it is returned.
	            e.printStackTrace();
	        }

	        return location;
	    }
	
	
	
	/**
	 * Wires the info-window click to the details screen, then defers centring the map and fetching
	 * trucks.
	 */
	private void setUpMap() 
	{

		
		
		
		 // Set listener for info window events.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
            		
            	// mHash holds only markers added by setupPosts; any other marker gives null here.
            	final Post lPost = mHash.get(marker);
             
            	// The details screen reads the three plain bundle keys set just below.
            	Intent intent = new Intent(getActivity(), TruckDetailsActivity.class);
                intent.putExtra(POST_LONG_DESCRIPTION, lPost.description_long);
                intent.putExtra(POST_SHORT_DESCRIPTION, lPost.description);
                intent.putExtra(POST_TITLE, lPost.title);
                
                Bundle extras = new Bundle();
                extras.putString("POST_LONG_DESCRIPTION", lPost.description_long);
		extras.putString("POST_SHORT_DESCRIPTION", lPost.description);
		extras.putString("POST_TITLE", lPost.title);
                intent.putExtras(extras);
                startActivity(intent);
             
            }
        });
        
		
        // LongOperation must be started from the main thread, so it is posted there together with
        // the camera move.
        Runnable myRunnable = new Runnable() {
            public void run() {
            	 
            	setMapLocation();
            		// doInBackground ignores the string argument.
            		new LongOperation().execute("");
               
            }
        };
        
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(myRunnable);
        
	}
	
	private void setMapLocation()
	{
		// Zero in either coordinate counts as no location yet, since AppInstance starts at 0. Then
		// LEXINGTON is shown at zoom 12. A real fix such as 38.05, -84.50 is shown closer, at zoom
		// 13.
		if((mAppInstance.location_lat == 0) || (mAppInstance.location_long == 0))
    	{
    		 mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LEXINGTON, 12));
    	} else {
    		LatLng latlng = new LatLng(mAppInstance.location_lat, mAppInstance.location_long);
    		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 13));
    	}
	}
	
	/**
	 * Called from onPostExecute on the main thread, so markers can be added directly.
	 */
	private void setupPosts() 
	{
		if(posts != null) 
		{
			for (int i = 0; i < posts.size(); i++) {
				
				Post post = posts.get(i);
				LatLng loc  = new LatLng(post.latitude, post.longitude);
				// The marker's info window shows the post's title and its short description.
				Marker  marker = mMap.addMarker(new MarkerOptions()
	            .position(loc).title(post.title).snippet(post.description)); 
				
				Bitmap _bmp;
				
				try {
					URL _url = new URL(ICON_URL + post.icon_file);
					InputStream _in = _url.openConnection().getInputStream();
					// decodeStream gives null for data that is not an image, which leads to the
					// default-icon branch.
					_bmp = BitmapFactory.decodeStream(_in);
					_in.close();
					if(_bmp != null)
					{
						int width = _bmp.getWidth();
						int height = _bmp.getHeight();
					
						// Doubles each side without filtering; for example, a 32×32 icon becomes
						// 64×64.
						_bmp = Bitmap.createScaledBitmap(_bmp, width * 2, height * 2, false);
					} else {
						_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.default_truck);  
					}
					
				} catch (MalformedURLException e) {
				 
					_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.default_truck);  
				} catch (IOException e) {
	 
					_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.default_truck);  
				}
				
				marker.setIcon(BitmapDescriptorFactory
				        .fromBitmap(_bmp));
				
				// Lets the info-window click handler look up the post behind this marker.
				mHash.put(marker, post);
			}
			
            setUpMapIfNeeded();

		}
		
		// posts is still null only when every one of LongOperation's tries gave null. An empty
		// list shows no markers and no alert.
		if(posts == null) {
			ShowAlert("Unable to retrieve Trucks","Unable to retrieve Truck List.  Please try again.");
		}
		
	}
	
	
	/**
	 * Fetches the trucks off the main thread and then calls setupPosts on it; the result string
	 * carries no data.
	 */
	private class LongOperation extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {

			int tries = 0;
			int maxTries = 50;
			
			// Calls the service up to 50 times in a row with no pause and stops at the first
			// non-null list. The search centre is whatever latitude and longitude hold at that
			// moment, or 0 and 0 if no location has arrived.
			while (posts == null && tries < maxTries){
				posts = TruckService.GetVisibleTrucks(latitude, longitude, 10000);
				tries++;
			}

			return "T";
		}

		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the main thread, where map markers may be added.
			setupPosts();
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}
}
