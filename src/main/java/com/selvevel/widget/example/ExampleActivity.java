/*
 * Shows the compass-clinometer layout and hands its view an orientation listener created in
 * onCreate. The listener is started in onResume and stopped in onPause, so orientation updates run
 * only while the activity is in the foreground.
 */
package com.selvevel.widget.example;

import android.app.Activity;
import android.os.Bundle;

import com.selvevel.widget.CompassClino;
import com.selvevel.widget.R;
import com.selvevel.widget.util.OrientationListener;

public class ExampleActivity extends Activity
{
	private CompassClino m_compassClino;
	private OrientationListener m_orientationListener;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compass_clino);

        m_compassClino = findViewById(R.id.compassClino1);
        m_orientationListener = new OrientationListener(this);
        m_compassClino.setOrientationListener(m_orientationListener);
        
    }
    
    @Override
	protected void onResume()
    {
		super.onResume();
		m_orientationListener.requestUpdates();
	}
    
    @Override
	protected void onPause()
    {
		super.onPause();
		// Stopping here pairs each requestUpdates call from onResume with a stopUpdates call.
		m_orientationListener.stopUpdates();
	}
}
