/*
 * Runs a slideshow of the flipper's child views, advancing every five seconds with one-second
 * slide animations. A single button pauses or resumes it. The playing flag mirrors whether the
 * flipper is auto-advancing, decides which way the button toggles and matches the button image to
 * that state.
 */
package com.valnozo.android.shared;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

public class STTour extends STScreen {

	private ViewFlipper flipper; 
	
	private Button pauseButton;
	private STDelegate myDelegate;
	private boolean playing;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	
		myDelegate = STDelegate.getInstance(this.getApplicationContext());

		super.onCreate(savedInstanceState);

		setContentView(R.layout.sttour);
		
		pauseButton = (Button)findViewById(R.id.stPause);
		pauseButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	
		    	// Pausing stops auto-advance and shows the play image. Resuming advances one slide
		    	// at once and restarts the timer, so the viewer does not wait a full interval
		    	// after pressing play.
		    	if(playing){
		    		flipper.stopFlipping();
		    		pauseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.play));
		    		playing = false;
		    	}else{
		  
		    		 flipper.showNext();
		    		 flipper.startFlipping();
		    		pauseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.pause));
		    		playing = true;
		    	}
		    	
		    	
		    }
		});
		
		progressBar = (ProgressBar)findViewById(R.id.stProgress);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(ProgressBar.INVISIBLE);
		
		flipper = (ViewFlipper) findViewById(R.id.viewFlipper1);
		
		flipper.setInAnimation(this, android.R.anim.slide_in_left);
		flipper.setOutAnimation(this, android.R.anim.slide_out_right);
		
		
		// The animations loaded from platform resources are read back so their duration can be set
		// to 1000 ms, replacing the duration the resource declares.
		Animation myAnimationIn = flipper.getInAnimation();        
		myAnimationIn.setDuration(1000);
		
		Animation myAnimationOut = flipper.getOutAnimation();        
		myAnimationOut.setDuration(1000);
		
		
		// The flipper shows a new slide every 5000 ms. Flipping starts here, so playing starts
		// true to keep the button toggle in step.
		flipper.setFlipInterval(5000);
        flipper.startFlipping();
        playing = true;
        
	}
	
	
	 /*
	 * do the options menu forking. Some things appear within a trip, others outside.
	 */
    @Override
   	public boolean onCreateOptionsMenu(Menu menu) {

   		MenuInflater inflater = getMenuInflater();
   		
   		if(myDelegate.isInTrip() && (myDelegate.getCurrentTripId() != null)){
   			inflater.inflate(R.menu.main_menu, menu);
   		}else{
   			inflater.inflate(R.menu.notrip_menu, menu);
   		}
   		
   		return true;
   	}
    
    
    /*
     * STScreen methods
     */
    
	@Override
	public void closePage() {
		this.finish();
		
	}

	@Override
	public void closeApp() {
        setResult(STConstants.CLOSE_APP, new Intent()); 
        this.finish();
	}

	@Override
	public void backToStart() {
        setResult(STConstants.BACK_TO_START); 
        this.finish();
		
	}

	
	
}
