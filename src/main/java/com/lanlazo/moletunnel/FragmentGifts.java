/*
 * Lays out a 4-row by 5-column grid of 20 closed gift images on a red background, once the layout
 * has been measured. The first touch on a gift shows the icon of an app taken in order from a
 * shuffled list. Later taps on that gift open the app if it is installed, or else its store
 * listing. The package list and the closed-gift images are each shuffled once per `initialize`,
 * and `packageInc` walks the shuffled list, one step for each gift that is revealed.
 */
package com.lanlazo.moletunnel;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Random;

public class FragmentGifts extends Fragment {
	private static final String	LOG_TAG = "DevLog";
	
	Context	context;

	Resources resources;
	RelativeLayout topLayout;
	boolean resInitialized=false;
	boolean firstRun=true;
	boolean touchBlock=false;
	int screenHeight, screenWidth;
	String thisPackageName;
	Random rand;
	int elementSide;
	/**
	 * One view per grid cell; there are 20 of them, the same count as `giftIncs` and `packages`.
	 */
	ImageView elements[] = new ImageView[20];
	/**
	 * Suffixes of the `gift_N` drawables for the closed gifts; `mixIncs` shuffles them so the
	 * closed images come in a random order.
	 */
	int giftIncs[] = {0, 1, 2, 3, 4, 5, 6, 7 , 8 , 9 , 10 , 11, 12, 13, 14, 15, 16, 17, 18 , 19};
	/**
	 * Each name is used twice: as the suffix of the revealed drawable `gift_<name>`, and as the
	 * suffix of the package id `com.lanlazo.<name>`.
	 */
	String packages[] = {
				"surpriseeggsgame",			// 0
				"gamesforgirls",			// 1
				"gamesforboys",				// 2
				"toddlercargames",			// 3
				"toddlerdrawingandcoloring",//	4
				"toddlercars",				// 5
				"olaoloplayer",				// 6
				"freegamesforkids",			// 7
				"toddlercarpuzzle",			// 8
				"toddleranimalsounds",		// 9
				"fruitconnect",				// 10
				"drawingcoloring",			// 11
				"toddlermusicgame",			// 12
				"abcanimalsmemory",			// 13
				"animalsoundsandpictures",	// 14
				"carsoundsandpictures",		// 15
				"findtheway",				// 16
				"matchshapes",				// 17
				"trafficlights",			// 18
				"christmasadventure"		// 19
	};

	/**
	 * Index of the next `packages` entry to reveal. Each tile reveals at most once, so for 20
	 * tiles it reaches 20 only after the last reveal.
	 */
	int packageInc=0;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		View view= inflater.inflate(R.layout.empty_layout, container, false);
		topLayout=view.findViewById(R.id.cleanLayoutTop);
		
		// Deferring to `post` runs `initialize` after the layout pass. Without it, `getHeight` and
		// `getWidth` would return 0, and every gift would be 0 pixels wide.
		topLayout.post(new Runnable() { public void run() { 
			
		initialize();
		
	}});
		
		return view;
		
	}
	
	public void onActivityCreated(Bundle savedInstanceState){
		 super.onActivityCreated(savedInstanceState);
		   
	}
	
	public void onResume() {
		super.onResume();
		// The first resume is skipped because `initialize` calls `initResources` itself; only
		// later resumes, after a pause, run it here.
		if(!firstRun){
			initResources();
		}
		firstRun=false;							
	}
	
	public void onPause(){
		
		super.onPause();		
		if(resInitialized)freeResources();
						
	}
	
	public void initResources(){
		resInitialized=true;
		
		setup();
		
	}
	
	public void freeResources(){
		
		resInitialized=false;
		
	}
	
	public void initialize(){

		rand = new Random();
		
		context=getActivity();
		resources=getResources();
		thisPackageName = context.getPackageName();
		
		topLayout.setBackgroundColor( 0xFFA32C28);
		
		screenHeight=topLayout.getHeight();
		screenWidth=topLayout.getWidth();
		// Four rows of square tiles fill the height; for example, a height of 800 gives 200-pixel
		// gifts.
		elementSide=screenHeight/4;

		// `rand` must already exist here, because `mixArray` draws from it.
		mixArray();
		
		final View.OnTouchListener        giftTouchListener = new View.OnTouchListener() {
			@Override
		    public boolean onTouch( View v, MotionEvent event ) {
				if(!touchBlock){
		        switch ( event.getActionMasked() ) {
		            case MotionEvent.ACTION_DOWN :
		                
		                ( (ImageView)v ).setImageResource( resources.getIdentifier("gift_"+packages[packageInc], "drawable", thisPackageName));
		                v.setTag(packages[packageInc]);
		                // Removing the touch listener makes this a one-time reveal; the click
		                // listener set next handles later taps.
		                v.setOnTouchListener(null);
		                v.setOnClickListener(new View.OnClickListener() {
		                    @Override
		                    public void onClick(View v) {
		                        // The tag holds the bare package suffix set at reveal time.
		                        String currentPackageName = "com.lanlazo."+v.getTag().toString();

		                        if ( isAppInstalled( currentPackageName ) ) {
		                            PackageManager pm = context.getPackageManager();
		                            Intent intent = pm.getLaunchIntentForPackage(currentPackageName);
		                            // The launch intent comes from the installed package's own
		                            // launcher entry.
		                            startActivity(intent);
		                        } else {
		                            Intent i = new Intent( Intent.ACTION_VIEW);
		                            i.setData( Uri.parse("market://details?id=" + currentPackageName ) );
		                            try {
		                                startActivity( i );
		                            } catch ( ActivityNotFoundException e ) {
		                                // Without a store app the tap does nothing.
		                            }
		                        }
		                    }
		                });
		               	                        
		                packageInc++;
		                break;
		
		        }
		        }
		        // Every event is consumed, so the view's own click handling never sees these
		        // gestures.
		        return true;
		    }
		};
		mixIncs();	
		int cols=0, rows=0;
		// Centers five columns horizontally; for example, a width of 1280 with 200-pixel tiles
		// gives (1280-1000)/2 = 140.
		int xOffset = ( screenWidth - 5*elementSide)/2;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(elementSide, elementSide);					
		for (int i=0; i < elements.length;i++){
			elements[i] = new ImageView(context);
			elements[i].setLayoutParams(params);					
			// Row-major placement: i=7 lands at column 2, row 1, which is x = 140+400 and y = 200
			// in the example above.
			elements[i].setX(xOffset+cols*elementSide);
			elements[i].setY(rows*elementSide);
			elements[i].setImageResource(  resources.getIdentifier("gift_"+giftIncs[i], "drawable", thisPackageName));
			elements[i].setOnTouchListener(giftTouchListener );
			cols++;
			// Wrapping after five columns turns 20 tiles into exactly 4 rows, which matches
			// `elementSide` being a quarter of the height.
			if(cols==5){
				rows++;
				cols=0;
			}
			
			topLayout.addView(elements[i]);

		}
		
		initResources();		
	}

	public void setup(){
		
	}
	
	/**
	 * An in-place Fisher–Yates shuffle: each pass swaps position i with a random index from 0 to
	 * i, so every ordering is equally likely.
	 */
	public void mixArray(){
	     for (int i = packages.length - 1; i > 0; i--) {
	            int index = rand.nextInt(i + 1);
	            // Simple swap
	            String a = packages[index];
	            packages[index] = packages[i];
	            packages[i] = a;
	        }
	}
	public void mixIncs(){
	     for (int i = giftIncs.length - 1; i > 0; i--) {
	            int index = rand.nextInt(i + 1);
	            // Simple swap
	            int a = giftIncs[index];
	            giftIncs[index] = giftIncs[i];
	            giftIncs[i] = a;
	        }
	}	
    /**
     * `getPackageInfo` throws `NameNotFoundException` for a package that is not installed, and
     * that exception is turned into false here.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
           pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
           installed = true;
        } catch (PackageManager.NameNotFoundException e) {
           installed = false;
        }
        return installed;
     }	
}
