package amo.castie.xbox.playstation;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import amo.billing.BillingClientLifecycle;

// The upgrade screen: buys the licence or a pack through the app's billing connection. The main
// screen's purchase observer applies whatever was bought.
public class amoUpgrade extends AppCompatActivity {
    private BillingClientLifecycle billingLifecycle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amoupgrade);
        billingLifecycle = ((CastieLoader) getApplication()).getBillingClientLifecycle();
        // Connects if no other screen has.
        getLifecycle().addObserver(billingLifecycle);
    }

    // The onClick of each product button; its tag is the product id.
    public void buy(View button) {
        if (billingLifecycle.launchBillingFlow(this, (String) button.getTag()).getResponseCode() != 0) {
            Toast.makeText(this, R.string.up_unavailable, Toast.LENGTH_SHORT).show();
        }
    }
}
