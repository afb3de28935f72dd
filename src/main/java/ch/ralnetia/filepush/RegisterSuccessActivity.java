/*
 * Confirms a finished registration. Its button opens MainActivity and closes this screen, and Back
 * moves the whole task to the background instead of returning to registration.
 */
package ch.ralnetia.filepush;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockActivity;

public class RegisterSuccessActivity extends SherlockActivity {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_success);

		Button finishButton = (Button) findViewById(R.id.btn_finish_registering);
		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent filepushIntent = new Intent();
				filepushIntent.setClass(getApplicationContext(),
						MainActivity.class);
				startActivity(filepushIntent);
				finish();
			}
		});

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back returns true here, so the default finish never runs; other keys keep the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		    moveTaskToBack(true);
		} else {
		    result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
