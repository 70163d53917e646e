/*
 * Runs a small maze game on a 7-column by 5-row grid of tiles centered in the layout. The mole
 * starts in a random cell of the bottom row, and the hole sits above a random column of the top
 * row. Tapping a tile next to the mole reveals it: if it is open, the mole animates there and the
 * open tile's neighbours become tappable; if it is an obstacle, a blocked sound plays. Entering
 * the top-row cell under the hole animates the mole into it and, 1.2 s later, replaces the
 * fragment with a fresh maze. Drawables are dropped on stop and redrawn from `revealed` on resume.
 */
package com.lanlazo.moletunnel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Random;

public class FragmentHome extends Fragment {
	private static final String	LOG_TAG = "DevLog";
	
	Context	context;

	Resources resources;
	RelativeLayout topGameLayout;
	View view;
	boolean resInitialized=false;
	boolean firstRun=true;
	MediaPlayer effect=null;
	boolean	block=false;
	/**
	 * `holeAt` is a column from 0 to 6, and since the top row holds cells 0 to 6 it is also the
	 * index of the cell under the hole.
	 */
	int screenHeight, screenWidth, holeAt, startPosition, currentPosition;
	int	blockSize=100;
	Random rand = new Random();
	final Handler 		handler = new Handler();
	
	int cols=7;
	int rows=5;
	/**
	 * Cells are numbered row-major: index = row*cols + col, from 0 to 34.
	 */
	ImageView paths[] = new ImageView[cols * rows];
	ImageView hole, mole;
	String thisPackageName;
	
	boolean revealed[] = new boolean[cols*rows];
	int[] obst = {7, 8, 9, 11, 12, 13, 15, 16, 19, 20, 22, 23, 24, 26};
	/**
	 * Each of the 17 slots holds either -1, which matches no cell, or an even cell index 2*slot.
	 */
	int obstacles[];

	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		

		
		view= inflater.inflate(R.layout.empty_layout, container, false);
		topGameLayout=view.findViewById(R.id.cleanLayoutTop);
		
		topGameLayout.post(new Runnable() { public void run() { 
			
		initialize();
		
	}});
		
		return view;
		
	}
	
	public void onResume() {
		super.onResume();
		if(!firstRun){
			initResources();
		}
		firstRun=false;							
	}
	
	/**
	 * Resources are freed on stop rather than pause, so the maze keeps its images while only
	 * partly hidden.
	 */
	public void onStop(){
		
		super.onStop();		
		if(resInitialized)freeResources();
						
	}
	
	public void freeResources(){
		if(effect!=null){
			if(effect.isPlaying())
			effect.stop();
			effect.release();
			effect=null;		
		}
		
		// Clearing the drawables lets the bitmaps be freed; `setup` restores them from `revealed`
		// and the obstacles.
		for(int i =0;i< paths.length;i++){
			paths[i].setImageDrawable(null);
			paths[i].setBackgroundDrawable(null);
		}
		topGameLayout.setBackgroundDrawable(null);
		mole.setImageDrawable(null);
		hole.setImageDrawable(null);
		
		resInitialized=false;
		
	}
	
	public void initResources(){
		
		setup();
		
		resInitialized=true;
		
	}
	
	public void initialize(){
		screenWidth=topGameLayout.getWidth();
		screenHeight=topGameLayout.getHeight();
		
		Log.i("xxxxxxxx SH/SW ", screenHeight+"/"+screenWidth);	

		context=getActivity();
		resources=getResources();
		thisPackageName = context.getPackageName();
		
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();         
        Point size = new Point();    
        display.getSize(size);                            
            
		Log.i("xxxxxxxx DH/DW ", size.y+"/"+size.x);	    
		// Five rows plus one spare block leave half a block of margin above and below; for
		// example, a height of 720 gives 120-pixel blocks, with rows starting at y = 60.
		blockSize=topGameLayout.getHeight()/(rows+1);

		holeAt=rand.nextInt(cols);				
		// Offsetting by `paths.length - cols` (35-7 = 28) puts the start in cells 28 to 34, the
		// bottom row.
		startPosition=rand.nextInt(cols)+paths.length-cols;
             
		hole  = new ImageView(context);

		topGameLayout.addView(hole);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(blockSize, blockSize);										
		hole.setLayoutParams(params);
		// The hole keeps y 0, so it overlaps the upper half of the top-row tile in column
		// `holeAt`.
		hole.setX(screenWidth/2-(cols*blockSize)/2+holeAt*blockSize);
		
		for(int i=0;i< paths.length;i++){
			paths[i]=new ImageView(context);
			paths[i].setTag(i);
			
			params = new RelativeLayout.LayoutParams(blockSize, blockSize);										
			paths[i].setLayoutParams(params);

			topGameLayout.addView(paths[i]);
			
			// The grid's left edge is `screenWidth/2 - cols*blockSize/2`; for example, width 1280
			// and block 120 give 220, so cell 10 (row 1, column 3) sits at x = 580 and y = 180.
			paths[i].setX((screenWidth/2-(cols*blockSize)/2)+(i%cols)*blockSize);
			paths[i].setY((i/cols)*blockSize+blockSize/2);
			
		}
		
		mole  = new ImageView(context);
		
		params = new RelativeLayout.LayoutParams(blockSize, blockSize);										
		mole.setLayoutParams(params);	
		
		topGameLayout.addView(mole);
		// The mole copies the start tile's position, which is already set in the loop above.
		mole.setX(paths[startPosition].getX());
		mole.setY(paths[startPosition].getY());	
		
		currentPosition=startPosition;
		
		obstacles = new  int[17];
		
		generateObstacles();

		// The start cell counts as revealed, so setup draws its tile at once, without the shaded
		// background. A new maze starts a new record.
		revealed = new boolean[cols*rows];
		revealed[startPosition]=true;
		
		// This keeps the hole drawn above the tiles and the mole added after it.
		hole.bringToFront();
		
		topGameLayout.invalidate();
		
    	addListeners();

    	initResources();	
		
	}
	
	/**
	 * Draws what freeResources releases: the background, the mole, the hole, the tile of each
	 * cell revealed so far and the shaded background of the others.
	 */
	public void setup(){
		  Bitmap bmp=BitmapFactory.decodeResource(getResources(), R.drawable.bg);
		 
          // The background bitmap is scaled to a fifth of the height in width and the full height,
          // then repeated in both directions.
          Bitmap sb=Bitmap.createScaledBitmap(bmp,(screenHeight/5), screenHeight, false);
		 BitmapDrawable bitmapDrawable = new BitmapDrawable(sb);
		 bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

		topGameLayout.setBackgroundDrawable(bitmapDrawable);
		
		hole.setImageResource(R.drawable.kopiec);
		mole.setImageResource(R.drawable.mole);
		
		for(int i=0;i< paths.length;i++){
			if(revealed[i]){
				paths[i].setImageResource( path(paths[i]));
				paths[i].setBackgroundDrawable(null);
			}
			else{
				GradientDrawable gd = new GradientDrawable();
				gd.setColor(Color.argb(35, 0, 0, 0));
				paths[i].setBackgroundDrawable(gd);
				gd.setStroke(1, 0x30000000);
				paths[i].invalidate();
			}
		}
	}	
	
	/**
	 * Attaches the tap handler to the up, left, right and down neighbours, skipping sides off the
	 * grid. For example, cell 28 (column 0, bottom row) gets only 21 and 29. A blocked tap does
	 * not clear these, so they stay tappable.
	 */
	public void addListeners(){
	
	    	if((currentPosition)>=cols)paths[currentPosition-cols].setOnClickListener(click);	    			    			    			    			    		
	    	if(currentPosition%cols!=0)paths[currentPosition-1].setOnClickListener(click);
	    	
	    	if((currentPosition)%cols!=cols-1)paths[currentPosition+1].setOnClickListener(click);
	    			    			    			    		
			if((currentPosition)<paths.length-cols)paths[currentPosition+cols].setOnClickListener(click);

	}	
	
	 public boolean isObstacle(int position){
		 
		 // A linear scan; slots holding -1 never match, because cell indices are at least 0.
		 for(int i = 0;i<obstacles.length;i++) if(position==obstacles[i])return true;  

		 return false;
	 }
	 
	 /**
	  * Slot i gets cell 2*i on a coin flip, then any cell in the top or bottom row is cleared, so
	  * the start and hole rows stay open. That leaves possible obstacles at odd columns of rows 1
	  * and 3 and at even columns of row 2. Cell `x+2*cols` (14, 16, 18 or 20) is then forced open
	  * in row 2; cell x is in row 0 and is already clear.
	  */
	 public void generateObstacles(){
		 
			for(int i=0;i<obstacles.length;i++){
			
				if(rand.nextInt(2)==0){
					obstacles[i]=-1;
				}
				else{
					obstacles[i]=i*2;	
				}

				if(obstacles[i]/cols==0||obstacles[i]/cols==rows-1){
					obstacles[i]=-1;	
				}
			}	
			
			int x=rand.nextInt(4)*2;

			for(int i=0; i<obstacles.length;i++){
				if (obstacles[i]==x||obstacles[i]==x+2*cols){
					obstacles[i]=-1;			
				}
			} 
	 }
	 
	 /**
	  * Chooses the tile image for a cell and rotates the view to match. Obstacle cells keep a rock
	  * image. For other cells, `arr` marks the open sides (0 left, 1 up, 2 right, 3 down) and
	  * `count` is the number of closed sides. For example, a cell open only to the left and right
	  * has arr {1,-1,1,-1} and count 2, and gets `up_down` rotated 90.
	  */
	 public int path(ImageView way){
		 int nb = (Integer)way.getTag();
		 int res= getResources().getIdentifier("rock_1", "drawable", thisPackageName);
			// Rows 0 and 1 use the second rock image.
			if(nb/cols<2){
				res= getResources().getIdentifier("rock_2", "drawable", thisPackageName);
			}
		 int count = 4;
		 int arr[] = {-1,-1,-1,-1};
		 int k=0;
		 for(int i = 0; i<obstacles.length; i++) if (nb!=obstacles[i]) k++;
		 Log.i("xxxxxxxx", blockSize+"/"+screenHeight+"/"+screenWidth);
		 // `k` reaches `obstacles.length` only when no slot equals `nb`, that is, when the cell is
		 // not an obstacle.
		 if(k==obstacles.length){

				if(nb/cols!=0&&!isObstacle(nb-cols)){
					arr[1]=1;
					count--;
				}
				if(nb%cols!=0&&!isObstacle(nb-1)){
					arr[0]=1;
					count--;
				}
			
				if(nb/cols!=rows-1&&!isObstacle(cols+nb)){
					arr[3]=1;
					count--;
				}
				if(nb%(cols)!=cols-1&&!isObstacle(nb+1)){
					arr[2]=1;
					count--;
				}
			
				// The cell under the hole is also open upward, into the hole.
				if (nb==holeAt) {
					arr[1]=1;
					count--;
				}
				
				Log.i("xxcount/ nb/colsnb%cols", count+"/"+nb/cols+"/"+nb%(cols));
			switch (count){
			case 0:	res= getResources().getIdentifier("four", "drawable", thisPackageName);
				break;
			// With one closed side i, the three-way tile is rotated i*90 degrees.
			case 1:	for (int i=0 ;i<4;i++){ 
						if (arr[i]==-1){
							res= getResources().getIdentifier("tri", "drawable", thisPackageName);
							way.setRotation(i*90);
						}
					}
				break;
			case 2:	if(arr[0]==-1&&arr[2]==-1){
							res= getResources().getIdentifier("up_down", "drawable", thisPackageName);
						}
						else if(arr[1]==-1&&arr[3]==-1){
							res= getResources().getIdentifier("up_down", "drawable", thisPackageName);
							way.setRotation(90);
						}
						else {
							// A corner tile is closed on two adjacent sides: the pair (i, i+1)
							// rotates by i*90, and the pair left plus down rotates by 270.
							for (int i=0 ;i<3;i++){ 
								if (arr[i]==-1&&arr[i+1]==-1){
									res= getResources().getIdentifier("l", "drawable", thisPackageName);
									way.setRotation(i*90);	
								}
								else if(arr[0]==-1&&arr[3]==-1){
									res= getResources().getIdentifier("l", "drawable", thisPackageName);
									way.setRotation(270);
								}
							} 
						}
					break;
			// With one open side i, the dead-end tile is rotated i*90 degrees.
			case 3:	for (int i=0 ;i<4;i++){ 
						if (arr[i]!=-1){
							res= getResources().getIdentifier("one", "drawable", thisPackageName);
							way.setRotation(i*90);
						}
					}
				break;		
			}
		 }
		 
		 return res;
	 }
	 
	 public void finalizing(){
			
			FragmentManager fm = getFragmentManager();
			// A screen that is gone, or under the gifts, builds a new maze when it is shown again.
			if(!isAdded()) return;
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.gameLayout , new FragmentHome());
			// Allowing state loss keeps the commit from throwing if the delayed call lands after
			// the activity has saved its state.
			ft.commitAllowingStateLoss();			
	 }	 
	  
	 View.OnClickListener click = new View.OnClickListener() {
       public void onClick(final View v) {
       ImageView tile= (ImageView)v;
       
       // The tag is the cell index set in `initialize`.
       if(!isObstacle((Integer)v.getTag())){
    	   
            	    currentPosition=(Integer)v.getTag();
	          
	    			for (int i=0;i<paths.length;i++){
	    				// All handlers are cleared during the 300 ms move so a second tap cannot
	    				// start another move; `addListeners` restores them when the move ends on a
	    				// cell other than the hole.
	    				paths[i].setOnClickListener(null);
	    			}	
	    			        
	    	ObjectAnimator animx= ObjectAnimator.ofFloat(mole, "x", mole.getX(),v.getX()); 
	    	ObjectAnimator animy= ObjectAnimator.ofFloat(mole, "y", mole.getY(),v.getY());

	    	animx.setDuration(300);
	    	animy.setDuration(300);

	        animx.addListener(new AnimatorListenerAdapter(){
	        	@Override
	        	public void onAnimationEnd(Animator animation) {
	        		super.onAnimationEnd(animation);
	        		// `holeAt` equals the top-row cell under the hole, so this is true only on
	        		// reaching that cell.
	        		if(holeAt==currentPosition){
	        	
	        			ObjectAnimator animx= ObjectAnimator.ofFloat(mole, "x", mole.getX(),hole.getX()); 
	        	    	// The mole stops a sixth of a block above the hole image.
	        	    	ObjectAnimator animy= ObjectAnimator.ofFloat(mole, "y", mole.getY(),hole.getY()-blockSize/6);

	        	    	animx.setDuration(300);
	        	    	animy.setDuration(300);
	        	    	
	        	    	animx.start();
	        	    	animy.start();
	        	    	// The previous player is released before a new one is created, so at most
	        	    	// one is held at a time.
	        	    	if(effect!=null) effect.release();
	        	    	effect = MediaPlayer.create(context, R.raw.freedom);
	        			if(effect!=null){ 
	                        effect.start();
	        			}
	            		// The 1200 ms delay outlasts the 300 ms slide so the mole is seen entering
	            		// the hole before the new maze replaces it.
	            		handler.postDelayed(new Runnable() {
	            			public void run() {
	            				finalizing();
	            			}
	            		},1200);        	    	 
	        		}
	        		else {
	        			if(effect!=null) effect.release();
	        			effect = MediaPlayer.create(context, R.raw.move);
	        			if(effect!=null){ 
	                    effect.start();
	        			}
	            		addListeners();
	        		}
	             	 
	        	}
	        });

	        animx.start();
	        animy.start();
         }
       else {      
           
           	if(effect!=null) effect.release();
           	// Picks `block_0` or `block_1` at random for a tap on an obstacle; the mole does not
           	// move.
           	effect = MediaPlayer.create(context, resources.getIdentifier("block_"+rand.nextInt(2), "raw", thisPackageName));
            
   			if(effect!=null){ 
            effect.start();
   			}  	        
       }
       tile.setImageResource(path(tile));
       tile.setBackgroundDrawable(null);
       // Marking the cell lets `setup` redraw its tile after a stop and restart, instead of
       // shading it again.
       revealed[(Integer)tile.getTag()]=true;
       
       }
      
   };  
    
}
