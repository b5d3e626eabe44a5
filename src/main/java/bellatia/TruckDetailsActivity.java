/*
 * Shows one truck's title and descriptions, taken from the extras that the map's info-window click
 * puts in the launching intent. onCreate reads the three strings and fills the placeholders of an
 * HTML template with them. It puts the name in the title view, and the short description, a blank
 * line and the long description in the text view.
 */
package bellatia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class TruckDetailsActivity extends ActionBarActivity {
	
	/**
	 * The {title}, {shortdescription} and {description} placeholders are replaced in onCreate.
	 */
	private String htmlStr = "<html>"+
			" <head>"+
			" </head>"+
			" <style>"+
			" body{"+
			" background-color:#dc8e4a;"+
			" font-family: 'Bebas Neue', Arial, Helvetica, sans-serif;"+
			"}"+

			"#container{"+
			" display: block;"+
			" margin-left: 20px;"+
			" margin-right: 20px;"+
			" } </style>" +
			" <body>" +
			" <div id=\"container\">"+
			" <h1>{title}</h1>"+
			" <h3>{shortdescription}</h3><p>"+
			" {description}" +
			" </p> </div>" +
			" </body>"+
			" </html>";
	
	private TextView titleView;
	private TextView textView;
	private String mTruckDescription;
	private String mTruckShortDescription;
	private String mTruckName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_truck_details);
      
        textView = (TextView) findViewById(R.id.textview); 
        titleView = (TextView) findViewById(R.id.titleview); 
        
        Intent intent = getIntent();
        
        Bundle extras = intent.getExtras();
        // These keys must match the plain bundle keys set in MapViewActivity's click handler; a
        // key that is absent gives null.
        mTruckDescription = extras.getString("POST_LONG_DESCRIPTION");
        mTruckShortDescription = extras.getString("POST_SHORT_DESCRIPTION");
        mTruckName = extras.getString("POST_TITLE");
        
        // String.replace throws NullPointerException for a null replacement, so all three extras
        // must be present.
        htmlStr = htmlStr.replace("{title}", mTruckName);
        htmlStr = htmlStr.replace("{shortdescription}", mTruckShortDescription);
        htmlStr = htmlStr.replace("{description}", mTruckDescription);
        
        titleView.setText(mTruckName);
        // For example, short "Tacos" and long "Open at noon" show as Tacos, an empty line, then
        // Open at noon.
        textView.setText(mTruckShortDescription +"\n\n" +mTruckDescription);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_truck_details, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed and nothing else happens.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
