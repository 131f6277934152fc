package amo.castie.xbox.playstation;

import android.os.Bundle;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;

// The help screen: shown on the first run and from the menus; the button opens the online help.
public class Help extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        findViewById(R.id.scr_help_online).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CastieGUI.loadWebUrl("http://streamhub.example/site/support.html");
                finish();
            }
        });
    }
}
